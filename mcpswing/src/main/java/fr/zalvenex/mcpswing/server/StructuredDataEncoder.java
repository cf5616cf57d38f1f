/*
 * Turns tool and action results into plain maps, lists and JSON values before Jackson writes them.
 * Records become maps of their components in declaration order, maps and collections are encoded
 * entry by entry, arrays become lists, enums their name, and null values are kept. Any other
 * object, such as an application's own combo-box item or table cell, becomes its String.valueOf
 * text, so writing a result never fails on a class Jackson cannot serialize.
 */
package fr.zalvenex.mcpswing.server;

import java.lang.reflect.Array;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StructuredDataEncoder {
    private StructuredDataEncoder() {
    }

    public static Object encode(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Enum<?> enumValue) {
            return enumValue.name();
        }
        if (value instanceof Record record) {
            Map<String, Object> encoded = new LinkedHashMap<>();
            for (RecordComponent component : record.getClass().getRecordComponents()) {
                try {
                    encoded.put(component.getName(), encode(component.getAccessor().invoke(record)));
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Cannot read record component " + component.getName() + ".", exception);
                }
            }
            return encoded;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> encoded = new LinkedHashMap<>();
            map.forEach((key, entry) -> encoded.put(String.valueOf(key), encode(entry)));
            return encoded;
        }
        if (value instanceof Collection<?> collection) {
            List<Object> encoded = new ArrayList<>();
            collection.forEach(element -> encoded.add(encode(element)));
            return encoded;
        }
        if (value.getClass().isArray()) {
            List<Object> encoded = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                encoded.add(encode(Array.get(value, i)));
            }
            return encoded;
        }
        return String.valueOf(value);
    }
}
