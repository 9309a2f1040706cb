/*
 * Stand-in of the host platform's data loading: whole objects, with their split table and entries,
 * read from the database. The field list is not needed for that and is ignored.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.constant.DBRouteConst;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        StringBuilder sql = new StringBuilder("select fid from ").append(type.ownTables().get(0)).append(" where 1=1");
        List<Object> params = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            sql.append(" and ").append(filter.toSql(type, params));
        }
        List<DynamicObject> objects = new ArrayList<>();
        for (Row row : DB.queryDataSet("load", DBRouteConst.TMC, sql.append(" order by fid").toString(), params.toArray())) {
            DynamicObject object = new DynamicObject(type);
            for (String table : type.ownTables()) {
                rows(table, "", row.get("fid")).forEach(values -> object.getValues().putAll(values));
            }
            type.getEntries().forEach((name, entryType) -> {
                DynamicObjectCollection entry = object.getDynamicObjectCollection(name);
                for (Map<String, Object> values : rows(entryType.ownTables().get(0), " order by fseq", row.get("fid"))) {
                    entry.addNew().getValues().putAll(values);
                }
            });
            objects.add(object);
        }
        return objects.toArray(new DynamicObject[0]);
    }

    private static List<Map<String, Object>> rows(String table, String orderBy, Object id) {
        List<Map<String, Object>> rows = new ArrayList<>();
        DB.queryDataSet("load", DBRouteConst.TMC, "select * from " + table + " where fid=?" + orderBy, new Object[]{id})
                .forEach(row -> rows.add(row.getValues()));
        return rows;
    }

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return load(type.getName(), null, new QFilter("id", "in", ids).toArray());
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] objects = load(entity, selectFields, filters);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingle(Object id, String entity) {
        return loadSingle(entity, null, new QFilter("id", "=", id).toArray());
    }

    public static DynamicObject loadSingleFromCache(Object id, String entity) {
        // Reads the database on every call, unlike the platform, which serves the object from its
        // cache, so a change saved elsewhere shows up here at once.
        return loadSingle(id, entity);
    }
}
