/*
 * Stand-in of the host platform's operations: save saves and delete or deletework deletes. An
 * operation whose logic belongs to another product is only logged, and succeeds.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.DBRouteConst;

public class OperationServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(OperationServiceHelper.class);

    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects, OperateOption option) {
        if ("save".equals(operation)) {
            SaveServiceHelper.save(objects);
            return new OperationResult(true, "");
        }
        return executeOperate(operation, entity, Arrays.stream(objects).map(DynamicObject::getPkValue).toArray(), option);
    }

    public static OperationResult executeOperate(String operation, String entity, Object[] ids, OperateOption option) {
        if ("delete".equals(operation) || "deletework".equals(operation)) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            List<String> tables = new java.util.ArrayList<>(type.ownTables());
            type.getEntries().values().forEach(entry -> tables.addAll(entry.ownTables()));
            for (String table : tables) {
                DB.executeBatch(DBRouteConst.TMC, "delete from " + table + " where fid=?",
                        Arrays.stream(ids).map(id -> new Object[]{id}).collect(java.util.stream.Collectors.toList()));
            }
        } else {
            LOGGER.info("operation {} of {} on {}", operation, entity, Arrays.toString(ids));
        }
        // Success with an empty message is always returned, unlike the platform, whose operations
        // run their validations and can report failure.
        return new OperationResult(true, "");
    }
}
