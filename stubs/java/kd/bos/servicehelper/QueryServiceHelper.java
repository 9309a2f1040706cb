/*
 * Stand-in of the host platform's queries: the matching objects, or their selected fields as rows.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection objects = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity));
        objects.addAll(List.of(BusinessDataServiceHelper.load(entity, selectFields, filters)));
        return objects;
    }

    /**
     * orderBys is ignored, unlike the platform, which sorts by it; rows come in id order, as load
     * returns them.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBys) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject object : BusinessDataServiceHelper.load(entity, selectFields, filters)) {
            Map<String, Object> values = new HashMap<>();
            for (String field : selectFields.split(",")) {
                values.put(field.trim().toLowerCase(), object.get(field.trim()));
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }
}
