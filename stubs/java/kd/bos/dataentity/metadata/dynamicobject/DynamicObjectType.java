/*
 * Stand-in of the host platform's entity metadata, read from the database's columns: entity E lives
 * in table t_E (id in fid) and its split table t_E_e; field x in column fx, or fxid for a reference;
 * entry en in table t_E_en (id in fentryid, parent in fid, order in fseq).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType {

    private final String name;
    private final String pkColumn;
    /** column to the table that holds it */
    private final Map<String, String> tables = new LinkedHashMap<>();
    /** column to its SQL data type */
    private final Map<String, String> types = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name, String pkColumn) {
        this.name = name;
        this.pkColumn = pkColumn;
    }

    public String getName() {
        return name;
    }

    public List<DynamicProperty> getProperties() {
        List<DynamicProperty> properties = new ArrayList<>();
        tables.keySet().forEach(column -> properties.add(new DynamicProperty(column.equals(pkColumn) ? "id" : column.substring(1))));
        entries.keySet().forEach(entry -> properties.add(new DynamicProperty(entry)));
        return properties;
    }

    public void addColumn(String table, String column, String type) {
        tables.put(column, table);
        types.put(column, type);
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    /** The column of a field, or null when the entity has no such field. */
    public String column(String property) {
        if ("id".equals(property)) {
            return pkColumn;
        }
        String column = "f" + property.toLowerCase();
        return tables.containsKey(column) ? column : tables.containsKey(column + "id") ? column + "id" : null;
    }

    public String table(String column) {
        return tables.get(column);
    }

    public boolean isString(String column) {
        return types.get(column).startsWith("CHARACTER");
    }

    /** The tables of the entity itself, main table first. */
    public List<String> ownTables() {
        List<String> own = new ArrayList<>(new java.util.LinkedHashSet<>(tables.values()));
        own.sort((a, b) -> a.length() - b.length());
        return own;
    }
}
