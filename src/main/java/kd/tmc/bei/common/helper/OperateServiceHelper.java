/*
 * Pass-through to the platform's OperationServiceHelper that runs a named operation on the bills
 * of an entity, given their ids and an option set.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 单据操作帮助类
 */
public class OperateServiceHelper {

    public static OperationResult execOperate(String operation, String entity, Object[] ids, OperateOption option) {
        return OperationServiceHelper.executeOperate(operation, entity, ids, option);
    }
}
