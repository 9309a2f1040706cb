/*
 * Acts as the transaction-detail branch of a TCC distributed transaction that matches or unmatches
 * bank transaction details against business bills. Try locks the selected details through the
 * shared handler, picking the match or reverse lock from the DoExecute flag, and for matching it
 * also checks claim notices. Confirm does the real update or undo once per idempotent key and then
 * moves the lock to its confirm state. Cancel only moves the lock to its cancel state, and both
 * confirm and cancel end by freeing the receipt and payment mutex locks listed in the common
 * parameter.
 */
package kd.tmc.bei.service;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.helper.IdempotentHelper;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.bei.service.tcc.IAutoMatchTccService;
import kd.tmc.bei.service.tcc.TccLockEnum;
import kd.tmc.bei.service.tcc.TccServiceFactory;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AutoMatchDetailTCCService extends TCCAdapterService {

    private static final Log LOGGER = LogFactory.getLog(AutoMatchDetailTCCService.class);

    /**
     * Keys under which the common parameter carries the ids of receipt and payment records holding
     * mutex locks; releaseMutexLock reads both lists.
     */
    private static final String LOCKED_REC_IDS_KEY = "mutexLockedRecIds";
    private static final String LOCKED_PAY_IDS_KEY = "mutexLockedPayIds";

    /**
     * One handler, obtained for the bei_transdetail_cas key, serves Try, confirm and cancel, so
     * all three phases lock, update and release through the same implementation.
     */
    private IAutoMatchTccService autoMatchTccService = TccServiceFactory.getMatchAutoBiz("bei_transdetail_cas");

    /**
     * 尝试阶段：按匹配或反匹配对所选交易明细加锁
     *
     * @param param 分布式事务参数
     */
    @Override
    public void Try(Object param) throws Exception {

        CommonParam commonParam = AutoMatchServiceHelper.getCommonParam(param);
        List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(commonParam);
        String receivedWay = commonParam.getString("receredway");
        Set<String> recedBillType = autoMatchInfoList.stream().map(v -> v.getRecedBillType()).collect(Collectors.toSet());
        //单次匹配，不是交易明细匹配，提前返回
        if (ReceredWayEnum.SINGLEMATCH.getValue().equals(receivedWay) && !recedBillType.contains("bei_transdetail")) {
            // A single match whose bills include no bei_transdetail type returns before any lock
            // is taken.
            return;
        }
        //本次是匹配还是反匹配
        boolean doExecute = Boolean.parseBoolean(commonParam.getString("DoExecute"));

        //先判断这些单据是不是被加锁，如果被加锁，通知给界面。
        if (doExecute) {
            // Every lock call passes the same version value from the common parameter; a false
            // result means the details are already held by another match, and the branch is
            // refused.
            if (!autoMatchTccService.lockOrRelease(TccLockEnum.TRY, autoMatchInfoList, commonParam.getString("version"))) {
                throw new KDBizException(ResManager.loadKDString("该批次交易明细已经在匹配业务单据中，请稍后重试。", "AutoMatchService_0", "tmc-bei-mservice", new Object[0]));
            }
            //判断所选单据是否已被通知收/认领
            if (!checkClaimNoticed(autoMatchInfoList)) {
                throw new KDBizException(ResManager.loadKDString("该批次交易明细已进行通知认领，请取消通知认领后再执行操作。", "AutoMatchService_4", "tmc-bei-mservice", new Object[0]));
            }
        } else {
            if (!autoMatchTccService.lockOrRelease(TccLockEnum.REVERSE_TRY, autoMatchInfoList, commonParam.getString("version"))) {
                throw new KDBizException(ResManager.loadKDString("该批次交易明细已经在取消匹配业务单据中，请稍后重试。", "AutoMatchService_2", "tmc-bei-mservice", new Object[0]));
            }
        }
    }

    /**
     * 判断所选交易记录是否已被通知收/付认领，若已有认领通知单，不允许对交易记录做匹配操作
     *
     * @return true 不存在已通知认领的交易记录； false 存在已通知认领的交易记录
     */
    private boolean checkClaimNoticed(List<AutoMatchInfoParam> autoMatchInfoList) {
        // The update touches only rows whose claim notice bill number is a single blank, so a
        // detail already linked to a claim notice is left unchanged.
        String tUpdateSql = "update t_bei_transdetail_e set flastmodifytime = ? where fclaimnoticebillno = ' ' and fid=?";
        // The ids are collected into a Set, so a detail listed twice is updated once; each
        // parameter row is then {current time, id}, in placeholder order.
        Set<Long> billIdSet = autoMatchInfoList
                .stream()
                .map(AutoMatchInfoParam::getTransDetailId)
                .collect(Collectors.toSet());
        List<Object[]> paramList = billIdSet.stream()
                .map(id -> new Object[]{new Date(), id})
                .collect(Collectors.toList());
        // The helper's boolean is returned unchanged, and Try treats false as a claim-noticed
        // detail.
        return AutoMatchServiceHelper.executeBatchSql("bei_transdetail_cas", tUpdateSql, paramList);
    }

    /**
     * 匹配confirm
     */
    @Override
    public DtxResponse confirm(Object param, Object lastReturn) throws Exception {
        try {
            CommonParam commonParam = AutoMatchServiceHelper.getCommonParam(param);
            // The suffix keeps this branch's status apart from other branches; for example, base
            // key K is tracked as K:detail.
            String idempotentKey = commonParam.getString("idempotentKey") + ":detail";
            String status = IdempotentHelper.checkIdempotentStatus(idempotentKey);
            // Work runs only when there is no status yet or the last attempt failed, so a retry
            // repeats the work after a failure but not after a success.
            if (EmptyUtil.isEmpty(status) || IdempotentHelper.Status.FAIL.name().equals(status)) {
                try {
                    // DEALING is written before any update, so a repeated confirm sees the branch
                    // as in progress.
                    IdempotentHelper.setIdempotentStatus(idempotentKey, IdempotentHelper.Status.DEALING.name());
                    //要做匹配还是反匹配
                    boolean doExecute = Boolean.parseBoolean(commonParam.getString("DoExecute"));
                    List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(commonParam);
                    if (doExecute) {
                        String receredway = commonParam.getString("receredway");
                        autoMatchTccService.update(null, null, receredway, commonParam);
                        autoMatchTccService.lockOrRelease(TccLockEnum.CONFIRM, autoMatchInfoList, commonParam.getString("version"));
                    } else {
                        autoMatchTccService.cancel(autoMatchInfoList);
                        autoMatchTccService.lockOrRelease(TccLockEnum.REVERSE_CONFIRM, autoMatchInfoList, commonParam.getString("version"));
                    }
                } catch (Exception e) {
                    // Marking FAIL lets the next confirm retry, and the exception is rethrown
                    // carrying only its message.
                    IdempotentHelper.setIdempotentStatus(idempotentKey, IdempotentHelper.Status.FAIL.name());
                    LOGGER.error(e);
                    throw new KDBizException(e.getMessage());
                }
                IdempotentHelper.setIdempotentStatus(idempotentKey, IdempotentHelper.Status.SUCCESS.name());
            } else {
                //幂等处理中，需要友好提示
                if (IdempotentHelper.Status.DEALING.name().equals(status)) {
                    // A SUCCESS status falls through silently and returns null, while DEALING
                    // raises this notice.
                    throw new KDBizException(ResManager.loadKDString("当前交易明细匹配分支事物确认中，请稍后检查结果。", "AutoMatchService_3", "tmc-bei-mservice", new Object[0]));
                }
            }
        } finally {
            // This runs on every path, including the DEALING and SUCCESS cases, so mutex locks are
            // freed even when no work was done.
            releaseMutexLock(param);
        }
        return null;
    }

    /**
     * Cancel keeps no idempotent status; it only releases the TCC lock as CANCEL or
     * REVERSE_CANCEL, chosen by the same DoExecute flag that Try used.
     */
    @Override
    public void cancel(Object param) throws Exception {
        try {
            CommonParam commonParam = AutoMatchServiceHelper.getCommonParam(param);
            //要做匹配还是反匹配
            boolean doExecute = Boolean.parseBoolean(commonParam.getString("DoExecute"));
            List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(commonParam);
            if (doExecute) {
                autoMatchTccService.lockOrRelease(TccLockEnum.CANCEL, autoMatchInfoList, commonParam.getString("version"));
            } else {
                autoMatchTccService.lockOrRelease(TccLockEnum.REVERSE_CANCEL, autoMatchInfoList, commonParam.getString("version"));
            }
        } finally {
            releaseMutexLock(param);
        }
    }

    /**
     * 释放互斥锁
     *
     * @param param CommonParam
     */
    @SuppressWarnings("unchecked")
    private void releaseMutexLock(Object param) {
        try {
            CommonParam commonParam = AutoMatchServiceHelper.getCommonParam(param);
            List<String> recIds = (List<String>) commonParam.get(LOCKED_REC_IDS_KEY);
            List<String> payIds = (List<String>) commonParam.get(LOCKED_PAY_IDS_KEY);
            if (EmptyUtil.isNoEmpty(recIds)) {
                // Receipt ids are released on bei_intelrec and payment ids on bei_intelpay, both
                // under batchWork_bench; a null or empty list is skipped.
                MutexServiceHelper.batchRelease(recIds, "bei_intelrec", "batchWork_bench");
            }
            if (EmptyUtil.isNoEmpty(payIds)) {
                MutexServiceHelper.batchRelease(payIds, "bei_intelpay", "batchWork_bench");
            }
        } catch (Exception e) {
            // Failures are only logged, so a release problem never changes the outcome of confirm
            // or cancel.
            LOGGER.error("释放交易明细互斥锁异常", e);
        }
    }
}
