/*
 * Stand-in of the foundation module's data loading, handing on to the platform's.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectFields, filters);
    }

    public static DynamicObject loadSingle(Object id, String entity, String selectFields) {
        return BusinessDataServiceHelper.loadSingle(entity, selectFields, new QFilter("id", "=", id).toArray());
    }
}
