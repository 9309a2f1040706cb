/*
 * Cancels rule-generated same-name transfers by unlinking each transaction detail from the bills
 * of one entity. It works only on the cas route.
 */
package kd.tmc.bei.business.opservice.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.business.helper.CasBotpHelper;
import kd.tmc.bei.common.constants.DBRouteConst;

/**
 * 同名账户转账的处理
 */
public class DealTheSameNameTransHelper {

    /**
     * 取消规则生单的同名转账：删除交易明细与该实体单据的关联
     */
    public static void dealCancleRuleSameNameTrans(List<DynamicObject> transDetails, String entity) {
        for (DynamicObject transDetail : transDetails) {
            // isTarget false: the detail is the source and the entity is the target, one delete
            // per detail.
            CasBotpHelper.deleteRation(DBRouteConst.cas, transDetail.getPkValue(), false, new String[]{entity});
        }
    }
}
