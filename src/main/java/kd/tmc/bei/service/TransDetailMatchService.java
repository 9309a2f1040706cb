/*
 * Undoes the match between bank transaction details and receipt or payment bills, in two steps
 * after validating the context. First, the bills whose bank check entries point at the given
 * detail ids are reset and their link records deleted, inside a transaction of their own. Then the
 * details themselves are reset to a pending, unconfirmed state and saved in the caller's
 * transaction. Because the first step commits separately, its changes stand even if the second
 * step fails.
 */
package kd.tmc.bei.service;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.CasBotpHelper;
import kd.tmc.bei.common.constants.DBRouteConst;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.consistency.bean.RecPayConsistencyCtx;

/**
 * 交易明细匹配服务
 */
public class TransDetailMatchService {
    
    /**
     * 取消匹配
     * @param context 上下文参数
     */
    public void cancelMatch(RecPayConsistencyCtx context) {
        // 校验上下文参数
        validateContext(context);

        // 处理收付款单据的取消匹配
        doRecPayCancelMatch(context);

        // 处理交易明细的取消匹配
        doTransDetailCancelMatch(context);
    }

    /**
     * 处理收付款单据的取消匹配
     * @param context 上下文参数
     */
    private void doRecPayCancelMatch(RecPayConsistencyCtx context) {
        // requiresNew gives the bill reset its own transaction, which commits when the handle
        // closes unless markRollback was called.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 查询要更新的收付款单据
                QFilter qFilter = new QFilter("bankcheckentity.edetailid", "in", context.getTransDetailIds());
                DynamicObject[] billArr = TmcDataServiceHelper.load(context.getRecPayName(),
                        "matchamountpay,matchflagmsg,bankcheckentity,matchflag,unmatchamountpay",
                        qFilter.toArray());

                // 如果没有找到数据，直接返回
                if (EmptyUtil.isEmpty(billArr)) {
                    // Returning here also skips the link deletion, and the handle closes without a
                    // rollback.
                    return;
                }

                // 更新收付款单据的相关字段为初始状态
                for (DynamicObject bill : billArr) {
                    // Each bill goes back to unmatched: flag 0, matched and unmatched amounts
                    // zero, and no check entries or message.
                    bill.set("bankcheckentity", null);
                    bill.set("matchflag", "0");
                    bill.set("matchamountpay", BigDecimal.ZERO);
                    bill.set("unmatchamountpay", BigDecimal.ZERO);
                    bill.set("matchflagmsg", null);
                }
                // 保存更新后的单据
                SaveServiceHelper.save(billArr);
                for (Object id : context.getTransDetailIds()) {
                    // Links are deleted per detail id on the cas route, limited to the bill type
                    // named by getRecPayName; this runs after save, so a failure here still rolls
                    // back the saved bills.
                    CasBotpHelper.deleteRation(DBRouteConst.cas, id, false, new String[]{context.getRecPayName()});
                }
            } catch (Exception e) {
                // Any failure marks the whole new transaction for rollback before rethrowing, so
                // bills and links change together or not at all.
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 处理交易明细的取消匹配
     * @param context 上下文参数
     */
    private void doTransDetailCancelMatch(RecPayConsistencyCtx context) {
        // 查询要处理的交易明细
        String entityName = context.getTransDetailName();
        DynamicObject[] transDetailArr = TmcDataServiceHelper.load(entityName,
                "id,isreced,confirmamount,confirmamount,unconfirmamount,receredtype,ishandlink,receredway,recedbillnumber," +
                        "rulename,autorecorpay,recedbillentry",
                new QFilter[]{new QFilter("id", "in", context.getTransDetailIds())});

        // 如果没有找到数据，直接返回
        if (EmptyUtil.isEmpty(transDetailArr)) {
            return;
        }

        // 更新交易明细的相关字段为初始状态
        for (DynamicObject detail : transDetailArr) {
            // ishandlink is read before it is reset further down, so manually linked details keep
            // their isreced flag.
            if (!detail.getBoolean("ishandlink")) {
                // 非手工关联时，重置是否已收款标志
                detail.set("isreced", false);
            }
            // 将确认金额转移到未确认金额
            BigDecimal confirmAmount = detail.getBigDecimal("confirmamount");
            detail.set("confirmamount", BigDecimal.ZERO);
            detail.set("unconfirmamount", detail.getBigDecimal("unconfirmamount").add(confirmAmount));
            // 重置收款类型为待处理
            detail.set("receredtype", ReceredtypeEnum.Pending.getValue());
             // 重置是否手工匹配标志
            detail.set("ishandlink", false);
            // 清空收款方式
            detail.set("receredway", null);
            // 清空收款单据编号
            detail.set("recedbillnumber", null);
            // 清空规则名称
            detail.set("rulename", null);
            // 重置自动收款标志
            detail.set("autorecorpay", "0");
            // 删除匹配的收款单据关联
            AutoMatchHelper.deleteRecedBillEntry(detail);
        }
        // 保存更新后的交易明细
        SaveServiceHelper.save(transDetailArr);
    }

    /**
     * 校验上下文参数
     * @param context 上下文参数
     * @throws KDBizException 如果校验不通过，抛出业务异常
     */
    private void validateContext(RecPayConsistencyCtx context) {
        // Only the context, its detail ids and the bill entity name are checked; any failure stops
        // the cancel before either step changes data.
        if (EmptyUtil.isEmpty(context)) {
            throw new KDBizException(ResManager.loadKDString("参数不能为空。", "TransDetailMatchService_0",
                    "tmc-bei-mservice"));
        }
        if (EmptyUtil.isEmpty(context.getTransDetailIds())) {
            throw new KDBizException(ResManager.loadKDString("交易明细ID不能为空。", "TransDetailMatchService_1",
                    "tmc-bei-mservice"));
        }
        if (EmptyUtil.isEmpty(context.getRecPayName())) {
            throw new KDBizException(ResManager.loadKDString("收付款单标识不能为空。", "TransDetailMatchService_2",
                    "tmc-bei-mservice"));
        }
    }
}
