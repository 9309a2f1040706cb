/*
 * Stand-in of the host platform's saving: each object is written to its tables, its split table
 * row included; its entries replace the stored ones. New objects and entry rows get ids. An empty
 * string is stored as a single blank.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Object id = assignId(object);
            DynamicObjectType type = object.getDataEntityType();
            for (String table : type.ownTables()) {
                write(type, table, object.getValues(), "fid", id);
            }
            type.getEntries().forEach((name, entryType) -> {
                String table = entryType.ownTables().get(0);
                DB.executeBatch(DBRouteConst.TMC, "delete from " + table + " where fid=?", List.<Object[]>of(new Object[]{id}));
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                for (int seq = 0; seq < rows.size(); seq++) {
                    write(entryType, table, rows.get(seq).getValues(), "fentryid", assignId(rows.get(seq)), "fid", id, "fseq", seq + 1);
                }
            });
        }
        return objects;
    }

    private static Object assignId(DynamicObject object) {
        Object id = object.getPkValue();
        if (id == null || ((Number) id).longValue() == 0L) {
            Row row = DB.queryDataSet("id", DBRouteConst.TMC, "select next value for kd_id as id").next();
            id = row.getLong("id");
            object.getValues().put(object.getDataEntityType().getPkColumn(), id);
        }
        return id;
    }

    private static void write(DynamicObjectType type, String table, Map<String, Object> values, Object... keyValues) {
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            columns.add((String) keyValues[i]);
            params.add(keyValues[i + 1]);
        }
        values.forEach((column, value) -> {
            if (table.equals(type.table(column)) && !columns.contains(column)) {
                columns.add(column);
                params.add((value == null || "".equals(value)) && type.isString(column) ? " " : value);
            }
        });
        String marks = String.join(",", Collections.nCopies(columns.size(), "?"));
        DB.executeBatch(DBRouteConst.TMC, "merge into " + table + " (" + String.join(",", columns) + ") key(" + columns.get(0)
                + ") values(" + marks + ")", List.<Object[]>of(params.toArray()));
    }
}
