/*
 * Stand-in of the foundation module's operations, handing on to the platform's.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operation, String entity, DynamicObject[] objects, OperateOption option) {
        return OperationServiceHelper.executeOperate(operation, entity, objects, option);
    }

    public static String decodeErrorMsg(OperationResult result) {
        return result.getMessage();
    }
}
