/*
 * Checks that StructuredDataEncoder.encode turns a map of a list of records into plain values,
 * comparing against a hand-built tree and then checking the record's key order on its own.
 */
package fr.zalvenex.mcpswing.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.zalvenex.mcpswing.runtime.model.InteractionMode;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StructuredDataEncoderTest {
    /**
     * Its components reach the enum, plain-object, null and primitive-array branches of the
     * encoder.
     */
    record Row(InteractionMode mode, Object cell, String missing, int[] counts) {
    }

    @Test
    void turnsRecordsEnumsArraysAndApplicationObjectsIntoPlainValues() {
        // An object with no Jackson mapping, which must come out as its toString text.
        Object applicationItem = new Object() {
            @Override
            public String toString() {
                return "Paris (75)";
            }
        };
        Object encoded = StructuredDataEncoder.encode(Map.of("rows", List.of(new Row(InteractionMode.EVENT, applicationItem, null, new int[] {1, 2}))));

        Map<String, Object> row = new LinkedHashMap<>();
        row.put("mode", "EVENT");
        row.put("cell", "Paris (75)");
        row.put("missing", null);
        // The int[] {1, 2} becomes the boxed list [1, 2].
        row.put("counts", Arrays.asList(1, 2));
        assertEquals(Map.of("rows", List.of(row)), encoded);
        // Map equality ignores order, so the record's keys are compared separately against
        // component declaration order.
        assertEquals(List.of("mode", "cell", "missing", "counts"), List.copyOf(((Map<?, ?>) ((List<?>) ((Map<?, ?>) encoded).get("rows")).get(0)).keySet()));
    }
}
