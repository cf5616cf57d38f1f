/*
 * Lets table models expose a per-row business key and their column identifiers for inspection.
 */
package fr.zalvenex.mcpswing.runtime.table;

import java.util.List;

/**
 * Implemented by table models to expose stable inspection metadata.
 */
public interface InspectableSwingTableModel {
    String businessKeyName();

    String businessKeyAt(int rowIndex);

    List<String> columnIdentifiers();
}
