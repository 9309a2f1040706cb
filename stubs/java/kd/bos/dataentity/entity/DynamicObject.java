/*
 * Stand-in of the host platform's data object: values by column of its type, entries as collections.
 * Setting a reference to another object keeps that object's id.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, DynamicObjectCollection> entries = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        type.getEntries().forEach((name, entryType) -> entries.put(name, new DynamicObjectCollection(entryType)));
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The values by column, as stored. */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String property) {
        return entries.containsKey(property) || type.column(property) != null;
    }

    public Object get(String property) {
        if (entries.containsKey(property)) {
            return entries.get(property);
        }
        return values.get(column(property));
    }

    public void set(String property, Object value) {
        if (entries.containsKey(property)) {
            entries.get(property).clear();
            if (value != null) {
                entries.get(property).addAll((DynamicObjectCollection) value);
            }
            return;
        }
        // A referenced object is stored as its primary key, so get later returns that id rather
        // than the object, unlike the platform's DynamicObject, which returns the referenced
        // object.
        values.put(column(property), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
    }

    private String column(String property) {
        String column = type.column(property);
        if (column == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + property);
        }
        return column;
    }

    @Override
    public Object getPkValue() {
        return values.get(type.getPkColumn());
    }

    public String getString(String property) {
        Object value = get(property);
        return value == null ? null : value.toString();
    }

    public long getLong(String property) {
        Object value = get(property);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public boolean getBoolean(String property) {
        Object value = get(property);
        return value instanceof Boolean ? (Boolean) value : "1".equals(value) || "true".equalsIgnoreCase(String.valueOf(value));
    }

    public BigDecimal getBigDecimal(String property) {
        Object value = get(property);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public Date getDate(String property) {
        return (Date) get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        return entries.get(property);
    }
}
