/*
 * Stand-in of the host platform's metadata cache: an entity's type is read from the columns of its
 * tables. An entity stored under another entity's tables is named in STORED_AS.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.tmc.fbp.common.constant.DBRouteConst;

public final class EntityMetadataCache {

    private static final Map<String, String> STORED_AS = Map.of("bei_transdetail_cas", "bei_transdetail");
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static DynamicObjectType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, EntityMetadataCache::read);
    }

    private static DynamicObjectType read(String entity) {
        String table = "t_" + STORED_AS.getOrDefault(entity, entity);
        DynamicObjectType type = new DynamicObjectType(entity, "fid");
        String sql = "select lower(table_name) t, lower(column_name) c, data_type d from information_schema.columns"
                + " where table_schema='PUBLIC' and (table_name=? or table_name like ? escape '!') order by ordinal_position";
        for (Row row : DB.queryDataSet("metadata", DBRouteConst.TMC, sql,
                new Object[]{table.toUpperCase(), table.toUpperCase().replace("_", "!_") + "!_%"})) {
            String owner = (String) row.get("t");
            String column = (String) row.get("c");
            if (owner.equals(table) || owner.equals(table + "_e") && !column.equals("fid")) {
                type.addColumn(owner, column, (String) row.get("d"));
            } else if (!column.equals("fid") && !column.equals("fseq")) {
                type.getEntries().computeIfAbsent(owner.substring(table.length() + 1), entry -> new DynamicObjectType(entry, "fentryid"))
                        .addColumn(owner, column, (String) row.get("d"));
            }
        }
        if (type.ownTables().isEmpty()) {
            throw new IllegalArgumentException("no table for entity " + entity);
        }
        return type;
    }
}
