/*
 * Runs the business-bill branch of a distributed TCC transaction that links bank transaction
 * details to the bills they were matched against. Try locks the bills through a per-bill-type
 * service from TccServiceFactory, and cancel releases those locks. Confirm either applies a match
 * or undoes one. A match updates the bills, saves the detail-to-bill link relations and releases
 * the locks. An unmatch rolls back bill fields, deletes generated draft bills and deletes the link
 * relations. Each phase reads its input from the CommonParam built by AutoMatchServiceHelper, and
 * the DoExecute flag chooses between match and unmatch. Automatic receive/pay operations, and
 * their reversal, wait in commit listeners and each runs in its own new transaction once the
 * surrounding one commits.
 */
package kd.tmc.bei.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.helper.CasBotpHelper;
import kd.tmc.bei.business.helper.IdempotentHelper;
import kd.tmc.bei.business.helper.MatchAmountDealHelper;
import kd.tmc.bei.business.opservice.helper.DealTheSameNameTransHelper;
import kd.tmc.bei.business.service.factory.IBankCheckFlagFromBei;
import kd.tmc.bei.business.service.factory.impl.AgentBankCheckFlagImpl;
import kd.tmc.bei.business.service.factory.impl.PayBankCheckFlagImpl;
import kd.tmc.bei.business.service.factory.impl.TransDownBankCheckFlagImpl;
import kd.tmc.bei.business.service.factory.impl.TransHandleBankCheckFlagImpl;
import kd.tmc.bei.business.service.factory.impl.TransUpBankCheckFlagImpl;
import kd.tmc.bei.common.constants.DBRouteConst;
import kd.tmc.bei.common.enums.AutoMatchBillEnum;
import kd.tmc.bei.common.enums.AutoMatchFlagEnum;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.enums.SourceBillTypeEnum;
import kd.tmc.bei.common.helper.OperateServiceHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.bei.service.tcc.IAutoMatchTccService;
import kd.tmc.bei.service.tcc.TccLockEnum;
import kd.tmc.bei.service.tcc.TccServiceFactory;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 交易明细匹配业务单据的TCC分支事务：try锁定、确认匹配/取消匹配、cancel释放
 */
public class AutoMatchBillTCCService extends TCCAdapterService {

    /**
     * Shared by all phases. The auto receive/pay listeners log operation failures here instead of
     * throwing, so this log is the only trace those failures leave.
     */
    private static final Log LOGGER = LogFactory.getLog(AutoMatchService.class);

    /**
     * Received-way values of a detail that was matched against existing bills. In cancelRecedBills
     * a detail with one of these values, or with ishandlink set, is undone by rolling back bill
     * fields rather than by deleting bills.
     */
    private static final List<String> MATCH_RECEIVED_WAY_LIST = Arrays.asList(
            ReceredWayEnum.AUTOMATCH.getValue(),
            ReceredWayEnum.HANDMATCH.getValue(),
            ReceredWayEnum.BEIPAY.getValue(),
            ReceredWayEnum.DIFFERMATCH.getValue(),
            ReceredWayEnum.REVERSEMATCH.getValue(),
            ReceredWayEnum.SINGLEMATCH.getValue(),
            ReceredWayEnum.AUTOWRITEOFF.getValue(),
            ReceredWayEnum.HANDWRITEOFF.getValue()
    );

    /**
     * Received-way values of a detail whose bills were generated from it. When isDeleteWork is
     * true and ishandlink is false, such a detail has its draft bills deleted instead of rolled
     * back. These details are also the ones handed to the same-name transfer undo.
     */
    private static final List<String> RECEIVED_WAY_LIST = Arrays.asList(
            ReceredWayEnum.RULE.getValue(),
            ReceredWayEnum.HAND.getValue(),
            ReceredWayEnum.HANDMERGE.getValue()
    );

    /**
     * Only a match (DoExecute true) takes locks, because an unmatch has nothing to reserve. A
     * false result from lockOrRelease aborts the branch with a business exception, so the
     * coordinator sees the try fail and a batch already matching the same bills is not
     * overwritten. The version string goes unchanged to the per-type services.
     */
    @Override
    public void Try(Object param) throws Exception {
        CommonParam commonParam = AutoMatchServiceHelper.getCommonParam(param);
        boolean doExecute = Boolean.parseBoolean(commonParam.getString("DoExecute"));
        if (doExecute) {
            List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(commonParam);
            if (!lockOrRelease(TccLockEnum.TRY, autoMatchInfoList, commonParam.getString("version"))) {
                throw new KDBizException(ResManager.loadKDString("该批次匹配的业务单据已经在匹配中，请稍后重试。", "AutoMatchService_1", "tmc-bei-mservice", new Object[0]));
            }
        }
    }

    @Override
    public DtxResponse confirm(Object param, Object lastReturn) throws Exception {
        CommonParam commonParam = AutoMatchServiceHelper.getCommonParam(param);
        // The suffix keeps this branch's idempotency record apart from any other record built on
        // the same base key.
        String idempotentKey = commonParam.getString("idempotentKey") + ":bizBill";
        // An empty status or FAIL means the work was never done or failed, so it runs again.
        // DEALING means another confirm is running, so this call is rejected below. SUCCESS skips
        // the work and returns null, so a repeated confirm from the coordinator changes nothing.
        String status = IdempotentHelper.checkIdempotentStatus(idempotentKey);
        // 判断当前交易明细是否幂等
        if (EmptyUtil.isEmpty(status) || IdempotentHelper.Status.FAIL.name().equals(status)) {
            try {
                // DEALING is written before any work starts, so a concurrent retry lands in the
                // rejection branch instead of running the update a second time.
                IdempotentHelper.setIdempotentStatus(idempotentKey, IdempotentHelper.Status.DEALING.name());
                List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(commonParam);
                boolean doExecute = Boolean.parseBoolean(commonParam.getString("DoExecute"));
                LOGGER.info("AutoMatchBillTCCService.confirm doExecute:{}, autoMatchInfoList:{}", doExecute, autoMatchInfoList);
                if (doExecute) {
                    // Bills are updated and saved before the locks are released, so no other batch
                    // can take them while they are being written. The autoRecPayBizBillId entry
                    // must hold a Set, or the cast fails and the confirm is marked FAIL.
                    updateRecedBills(autoMatchInfoList, commonParam.getString("receredway"), (Set<Object>) commonParam.get("autoRecPayBizBillId"));
                    lockOrRelease(TccLockEnum.CONFIRM, autoMatchInfoList, commonParam.getString("version"));
                } else {
                    // isDeleteWork decides whether draft bills generated from rule or hand details
                    // are deleted, as cancelRecedBills shows.
                    boolean isDeleteWork =Boolean.parseBoolean(commonParam.getString("isDeleteWork"));
                    cancelRecedBills(autoMatchInfoList, commonParam.getString("receredway"),isDeleteWork);
                }
            } catch (Exception e) {
                // Any failure sets the status to FAIL, so a later confirm retry may run again.
                // Only the message is rethrown, and the coordinator still sees the confirm fail.
                IdempotentHelper.setIdempotentStatus(idempotentKey, IdempotentHelper.Status.FAIL.name());
                LOGGER.error(e);
                throw new KDBizException(e.getMessage());
            }
            // Reached only when no exception was thrown. The status is set for the unmatch path as
            // well as the match path.
            IdempotentHelper.setIdempotentStatus(idempotentKey, IdempotentHelper.Status.SUCCESS.name());
        } else if (IdempotentHelper.Status.DEALING.name().equals(status)) {
            throw new KDBizException(ResManager.loadKDString("当前交易明细匹配分支事物确认中，请稍后检查结果。", "AutoMatchService_3", "tmc-bei-mservice", new Object[0]));
        }
        // This branch hands no payload back to the coordinator.
        return null;
    }

    @Override
    public void cancel(Object param) throws Exception {
        CommonParam commonParam = AutoMatchServiceHelper.getCommonParam(param);
        boolean doExecute = Boolean.parseBoolean(commonParam.getString("DoExecute"));
        if (doExecute) {
            List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(commonParam);
            // Bill types listed in AutoMatchServiceHelper.mTmcDb are dropped before the release,
            // so cancel releases locks only for the remaining types.
            autoMatchInfoList = autoMatchInfoList.stream().filter(o -> !AutoMatchServiceHelper.mTmcDb.contains(o.getRecedBillType()))
                    .collect(Collectors.toList());
            lockOrRelease(TccLockEnum.CANCEL, autoMatchInfoList, commonParam.getString("version"));
        }
    }

    /**
     * 锁定或释放接收单据
     */
    private boolean lockOrRelease(TccLockEnum lock, List<AutoMatchInfoParam> tAutoMatchInfoParamList, String version) {
        // Rows are grouped by raw received bill type because each type is locked through its own
        // service.
        Map<String, List<AutoMatchInfoParam>> tAutoMatchInfoParamMap = tAutoMatchInfoParamList.stream().collect(
                Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType));
        for (Map.Entry<String, List<AutoMatchInfoParam>> tAutoMatchInfoParamEntry : tAutoMatchInfoParamMap.entrySet()) {
            // The raw type key goes through getRecedBillType before the factory lookup.
            IAutoMatchTccService autoMatchServiceTcc = TccServiceFactory.getMatchAutoBiz(AutoMatchServiceHelper.getRecedBillType(tAutoMatchInfoParamEntry.getKey()));
            // A type with no service is skipped. Every other type is locked or released, and the
            // first type that fails makes the whole call fail.
            if (autoMatchServiceTcc != null && !autoMatchServiceTcc.lockOrRelease(lock, tAutoMatchInfoParamEntry.getValue(), version)) {
                return false;
            }
        }
        // With an empty list, when no type has a service, or when every type succeeded, the call
        // counts as a success.
        return true;
    }


    /**
     * 1、更新接收单据的属性字段并保存
     * 2、保存交易明细与业务单据的关联关系
     * 3、事务提交后执行自动收付款
     */
    public void updateRecedBills(List<AutoMatchInfoParam> tAutoMatchInfoParamList, String receredway, Set<Object> autoRecPayBizBillIdSet) {
        /*根据交易明细id分组,找到与交易明细匹配的记录*/
        Map<Long, List<AutoMatchInfoParam>> tAutoMatchInfoParamMap = tAutoMatchInfoParamList.stream().collect(
                Collectors.groupingBy(AutoMatchInfoParam::getTransDetailId));
        /*获取接收单列表*/
        Map<String, List<Long>> tRecedBillsIdMap = tAutoMatchInfoParamList.stream().collect(
                Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType,
                        Collectors.mapping(AutoMatchInfoParam::getRecedBillId, Collectors.toList())));
        /*获取接收单基本信息MAP*/
        Map<String, Map<Long, DynamicObject>> tRecedBillsMap = new HashMap<>(tRecedBillsIdMap.size());
        // Each bill type is loaded in one call. The result is keyed by the raw type key and then
        // by bill id. Every later step takes its bills from this map, so each bill is changed and
        // saved through the same in-memory instance.
        for (Map.Entry<String, List<Long>> tRecedBillsEntry : tRecedBillsIdMap.entrySet()) {
            String key = AutoMatchServiceHelper.getRecedBillType(tRecedBillsEntry.getKey());
            DynamicObject[] tRecedBills = BusinessDataServiceHelper.load(tRecedBillsEntry.getValue().toArray(),
                    EntityMetadataCache.getDataEntityType(key));
            // An id that no longer exists is simply missing from the inner map.
            tRecedBillsMap.put(tRecedBillsEntry.getKey(), Arrays.stream(tRecedBills).collect(Collectors.toMap(k -> (k.getLong("id")), v -> v)));
        }
        //单笔匹配
        if (ReceredWayEnum.SINGLEMATCH.getValue().equals(receredway) && tRecedBillsIdMap.containsKey("bei_transdetail")) {
            // When a single match has a transaction detail as its received side, the method stops
            // here after loading. Nothing is updated, saved, linked or auto-paid for the whole
            // batch.
            return;
        }
        // Works detail by detail and then type by type, so each update call sees one matching row
        // together with the loaded bill it targets.
        for (Map.Entry<Long, List<AutoMatchInfoParam>> tAutoMatchInfoParamEntry : tAutoMatchInfoParamMap.entrySet()) {
            Map<String, List<AutoMatchInfoParam>> tRecedBillTypeMap = tAutoMatchInfoParamEntry.getValue().stream().collect(
                    Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType));
            for (Map.Entry<String, List<AutoMatchInfoParam>> tRecedBillTypeEntry : tRecedBillTypeMap.entrySet()) {
                String recedBillType = tRecedBillTypeEntry.getKey();
                Map<Long, DynamicObject> tRecedBillsFromDBMap = tRecedBillsMap.get(recedBillType);
                IAutoMatchTccService autoMatchTccService = TccServiceFactory.getMatchAutoBiz(
                        AutoMatchServiceHelper.getRecedBillType(recedBillType));
                for (AutoMatchInfoParam tAutoMatchInfoParam : tRecedBillTypeEntry.getValue()) {
                    DynamicObject tRecedBill = tRecedBillsFromDBMap.get(tAutoMatchInfoParam.getRecedBillId());
                    if (autoMatchTccService != null) {
                        // The per-type service writes the match onto the loaded bill in memory. A
                        // type with no service leaves its bills unchanged, but they are still
                        // saved below.
                        autoMatchTccService.update(tRecedBill, tAutoMatchInfoParam, receredway, null);
                    }
                }
            }
        }
        for (Map.Entry<String, Map<Long, DynamicObject>> tRecedBillsEntry :
                tRecedBillsMap.entrySet()) {
            // Saves every loaded bill, one call per type, including bills of types that had no
            // update service.
            SaveServiceHelper.save(tRecedBillsEntry.getValue().values().toArray(new DynamicObject[0]));
        }

        // A single match stores no link relation between the detail and the bill.
        if (!ReceredWayEnum.SINGLEMATCH.getValue().equals(receredway)) {
            saveBotpRelation(tAutoMatchInfoParamList, receredway);
        }
        // 自动收付款业务操作
        Map<String, List<Long>> tAutoRecPayMap = AutoMatchServiceHelper.getAutoRecPayMap(autoRecPayBizBillIdSet, tRecedBillsMap, true);
        tAutoRecPayMap.entrySet().forEach(tAutoRecPayEntry -> {
            // The bill objects are selected now and captured by the listener, so the operation
            // works on these same instances after commit.
            DynamicObject[] dynamicObjects = tRecedBillsMap.get(tAutoRecPayEntry.getKey()).entrySet().stream().filter(o1 ->
                    tAutoRecPayEntry.getValue().contains(o1.getKey()))
                    .map(Map.Entry::getValue)
                    .toArray(DynamicObject[]::new);

            // The listener is registered on the current transaction, so the operation never runs
            // for a match that was rolled back.
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onEnded(boolean rollbacked) {
                    if (!rollbacked) {
                        // The new transaction isolates the operation. If it fails, only the auto
                        // receive/pay is rolled back and the committed match stays.
                        try (TXHandle tx = TX.requiresNew()) {
                            try {
                                LOGGER.info("匹配,已审核的业务单据auditAutoPayDOList:" + tAutoRecPayEntry.getValue());
                                OperateOption operateOption = OperateOption.create();
                                // The operation receives the isLock variable as the string true.
                                operateOption.setVariableValue("isLock", "true");
                                String entityKey = AutoMatchServiceHelper.getRecedBillType(tAutoRecPayEntry.getKey());
                                // The enum, found by the entity key from getRecedBillType,
                                // supplies both the entity name and the auto receive/pay operation
                                // key.
                                AutoMatchBillEnum autoMatchBillEnum = AutoMatchBillEnum.getByName(entityKey);
                                OperationResult operationResult = OperationServiceHelper.executeOperate(
                                        autoMatchBillEnum.getAutoRecPayOperateKey(),
                                        autoMatchBillEnum.getName(),
                                        dynamicObjects,
                                        operateOption);
                                // An unsuccessful result is only logged, and nothing is thrown.
                                if (!operationResult.isSuccess()) {
                                    LOGGER.info("[AutoMatchBillTCCService]匹配后自动收付款失败，实体：{}，操作：{}，错误信息：{}", autoMatchBillEnum.getName(),
                                            autoMatchBillEnum.getAutoRecPayOperateKey(), TmcOperateServiceHelper.decodeErrorMsg(operationResult));
                                }
                                LOGGER.info("===========匹配,已审核的业务单据,执行自动收付款操作成功");
                            } catch (Exception ex) {
                                LOGGER.error("执行自动收付款操作异常：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
                                // Only a thrown exception marks the new transaction for rollback.
                                // An unsuccessful OperationResult does not.
                                tx.markRollback();
                            }
                        }
                    }
                }
            });
        });
    }

    //保存交易明细与业务单据关联关系
    private static void saveBotpRelation(List<AutoMatchInfoParam> tAutoMatchInfoParamList, String receredway) {
        // A difference match saves one relation per row, with the row's differ-match source entity
        // as source. The route is TMC when the raw type is in mTmcDb, otherwise cas.
        if (ReceredWayEnum.DIFFERMATCH.getValue().equals(receredway)) {
            for (AutoMatchInfoParam autoMatchInfoParam : tAutoMatchInfoParamList) {
                Pair<Long, Long> srcTarId = Pair.of(autoMatchInfoParam.getTransDetailId(), autoMatchInfoParam.getRecedBillId());
                CasBotpHelper.batchSaveRelation(
                        AutoMatchServiceHelper.mTmcDb.contains(autoMatchInfoParam.getRecedBillType()) ? DBRouteConst.TMC : DBRouteConst.cas,
                        autoMatchInfoParam.getDifferMatchSourceEntity(),
                        autoMatchInfoParam.getRecedBillType(),
                        Collections.singletonList(srcTarId));
            }
        } else {
            // Every other way batches the pairs: first by source entity, then by the type from
            // getRecedBillType, with a list of (detail id, bill id) pairs at each leaf. Example:
            // rows (srcA, t1, detail 1, bill 10) and (srcA, t1, detail 2, bill 11) become one call
            // for srcA to t1 with pairs (1,10) and (2,11).
            Map<String, Map<String, List<Pair<Long, Long>>>> collect = tAutoMatchInfoParamList.stream().collect(Collectors.groupingBy(
                    AutoMatchInfoParam::getSourceEntity,
                    Collectors.groupingBy(
                            vk -> AutoMatchServiceHelper.getRecedBillType(vk.getRecedBillType()),
                            Collectors.mapping((vv -> Pair.of(vv.getTransDetailId(), vv.getRecedBillId())),
                                    Collectors.toList())
                    )
            ));
            collect.forEach((key, value) -> {
                value.forEach((key1, value1) -> {
                    // Here the route is chosen from the normalised type key, while the difference
                    // branch checks the raw type.
                    CasBotpHelper.batchSaveRelation(
                            AutoMatchServiceHelper.mTmcDb.contains(key1) ? DBRouteConst.TMC : DBRouteConst.cas,
                            key,
                            key1,
                            value1);
                });
            });
        }
    }

    /**
     * 1、回滚接收单据的匹配信息、对账标记和已匹配金额
     * 2、删除工作流时删除生单类型明细关联的暂存单据
     * 3、事务提交后对自动收付的单据执行取消收付款
     */
    public void cancelRecedBills(List<AutoMatchInfoParam> tAutoMatchInfoParamList, String receredWay, boolean isDeleteWork) {
        /*根据交易明细id分组,找到与交易明细匹配的记录*/
        Map<Long, List<AutoMatchInfoParam>> tAutoMatchInfoParamMap = tAutoMatchInfoParamList.stream().collect(
                Collectors.groupingBy(AutoMatchInfoParam::getTransDetailId));
        // Every detail id of the batch is passed down, so the matched-amount recalculation knows
        // all the details being unmatched together.
        List<Long> transDetailIds = new ArrayList<>(tAutoMatchInfoParamMap.keySet());
        /*获取交易明细基本信息MAP*/
        DynamicObject[] transDetails = BusinessDataServiceHelper.load(tAutoMatchInfoParamMap.keySet().toArray(),
                EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        // The details come from bei_transdetail_cas, indexed by id. Their ishandlink, receredway
        // and autorecorpay fields decide below how each one is undone.
        Map<Long, DynamicObject> transDetailsMap = Arrays.stream(transDetails).collect(Collectors.toMap(k -> (k.getLong("id")), v -> v));
        // Rows with bill id 0 point at no bill and are left out of the bill load and the type map.
        Map<String, List<Long>> tRecedBillsIdMap = tAutoMatchInfoParamList.stream().filter(o->o.getRecedBillId()!=0).collect(
                Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType,
                        Collectors.mapping(AutoMatchInfoParam::getRecedBillId, Collectors.toList())));
        /*获取接收单基本信息MAP*/
        Map<String, Map<Long, DynamicObject>> tRecedBillsMap = new HashMap<>(tRecedBillsIdMap.size());
        //接收单据为交易明细时直接返回
        if(tRecedBillsIdMap.containsKey("bei_transdetail"))
        {
            // If any received bill is itself a transaction detail, the whole cancel returns here
            // before anything changes.
            return;
        }
        // Same per-type load as in updateRecedBills, keyed by raw type and then by bill id.
        for (Map.Entry<String, List<Long>> tRecedBillsEntry : tRecedBillsIdMap.entrySet()) {
            String key = AutoMatchServiceHelper.getRecedBillType(tRecedBillsEntry.getKey());
            DynamicObject[] tRecedBills = BusinessDataServiceHelper.load(tRecedBillsEntry.getValue()
                            .toArray(),
                    EntityMetadataCache.getDataEntityType(key));
            tRecedBillsMap.put(tRecedBillsEntry.getKey(),
                    Arrays.stream(tRecedBills).collect(Collectors.toMap(k -> (k.getLong("id")), v -> v)));
        }
        //剔除生单类型的明细
        List<Long> tHandLinkDetailList = Arrays.stream(transDetails).filter(o -> o.getBoolean("ishandlink")
                || MATCH_RECEIVED_WAY_LIST.contains(o.getString("receredway"))).map(
                o -> o.getLong("id")).collect(Collectors.toList());
        //要删除的明细
        List<Long> tHandMergeDetailList = Arrays.stream(transDetails).filter(o -> !o.getBoolean("ishandlink")
                && RECEIVED_WAY_LIST.contains(o.getString("receredway"))).map(
                o -> o.getLong("id")).collect(Collectors.toList());
        //非删除工作流时全部按关联明细处理
        if (!isDeleteWork) {
            // Outside workflow deletion no bill is deleted: every detail of the merge list moves
            // into the link list and has its fields rolled back. A detail with ishandlink false
            // and a received way in neither list is in neither list and is not processed.
            tHandLinkDetailList.addAll(tHandMergeDetailList);
            tHandMergeDetailList.clear();
        }
        // Ids of bills whose detail had automatic receive/pay, so that operation can be reversed
        // after commit.
        Set<Object> autoRecPayBizBillIdSet = new HashSet<>();
        //删除工作流的逻辑
        if (isDeleteWork) {
            // Takes every loaded detail with a rule, hand or hand-merge way, whatever its
            // ishandlink value.
            List<DynamicObject> receredWayCollect = Arrays.asList(transDetails)
                    .stream()
                    .filter(o -> RECEIVED_WAY_LIST.contains(o.getString("receredway")))
                    .collect(Collectors.toList());
            dealCancleRuleSameNameTrans(tAutoMatchInfoParamList, receredWayCollect);
        }
        for (Long tHandLinkDetailid : tHandLinkDetailList) {
            DynamicObject transDetail = transDetailsMap.get(tHandLinkDetailid);
            List<AutoMatchInfoParam> autoMatchInfoParams = tAutoMatchInfoParamMap.get(tHandLinkDetailid);
            // autorecorpay is read from the detail. When it is set, every bill id in that detail's
            // rows is queued, whatever the bill type.
            if (transDetail.getBoolean("autorecorpay")) {
                autoRecPayBizBillIdSet.addAll(autoMatchInfoParams.stream()
                        .map(AutoMatchInfoParam::getRecedBillId).collect(Collectors.toSet()));
            }

            // Runs once per detail, with only that detail's rows, so bank check flags and match
            // info are undone against the right detail.
            doHandLinkDetail(autoMatchInfoParams, tRecedBillsMap, transDetail, transDetailIds, receredWay);
        }
        if (!tHandMergeDetailList.isEmpty()) {
            // Draft bills are deleted only after all field rollbacks are done.
            doDeleteBills(tHandMergeDetailList);
        }

        //自动收付款撤销操作
        Map<String, List<Long>> tAutoRecPayMap = AutoMatchServiceHelper.getAutoRecPayMap(autoRecPayBizBillIdSet, tRecedBillsMap, false);
        tAutoRecPayMap.forEach((key, value) -> {
            DynamicObject[] dynamicObjects = tRecedBillsMap.get(key).entrySet().stream().filter(o1 -> value.contains(o1.getKey()))
                    .map(Map.Entry::getValue)
                    .toArray(DynamicObject[]::new);

            // As in updateRecedBills, the reversal runs only after a commit, each time in a new
            // transaction, and its failure never undoes the committed unmatch.
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onEnded(boolean rollbacked) {
                    if (!rollbacked) {
                        try (TXHandle tx = TX.requiresNew()) {
                            try {
                                LOGGER.info("匹配,已收付款的业务单据auditAutoPayDOList:" + value);
                                OperateOption operateOption = OperateOption.create();
                                operateOption.setVariableValue("isLock", "true");
                                String entityKey = AutoMatchServiceHelper.getRecedBillType(key);
                                AutoMatchBillEnum autoMatchBillEnum = AutoMatchBillEnum.getByName(entityKey);
                                // Uses the cancel-pay operation key of the enum found by the
                                // normalised entity key.
                                OperationResult operationResult = OperationServiceHelper.executeOperate(
                                        autoMatchBillEnum.getCancelPayOpKey(),
                                        autoMatchBillEnum.getName(),
                                        dynamicObjects,
                                        operateOption);
                                if (!operationResult.isSuccess()) {
                                    LOGGER.info("[AutoMatchBillTCCService]取消匹配后自动取消收付款失败，实体：{}，操作：{}，错误信息：{}", autoMatchBillEnum.getName(), autoMatchBillEnum.getAutoRecPayOperateKey(), TmcOperateServiceHelper.decodeErrorMsg(operationResult));
                                }
                                LOGGER.info("===========匹配,已收付款的业务单据,执行自动取消收付款操作成功");
                            } catch (Exception ex) {
                                LOGGER.error("执行自动取消收付款操作异常：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
                                // A thrown exception rolls back only this reversal's transaction.
                                tx.markRollback();
                            }
                        }
                    }
                }
            });
        });
    }

    private void doDeleteBills(List<Long> ids) {
		// An empty or null list ends the method before any query.
		if (EmptyUtil.isEmpty(ids)) {
			return;
		}
		// Only the id and the received-bill entry fields are loaded, because the method needs
		// nothing but the linked bill ids and types.
		DynamicObject[] details = BusinessDataServiceHelper.load("bei_transdetail_cas",
				"id,recedbillentry.e_recedbillid,recedbillentry.e_recedbilltype", new QFilter[] {
						new QFilter("id", "in", ids) });
		Set<Long> billIds = new HashSet<>(8);
		// Map<实体名称, 单据ID>
		Map<String, Set<Long>> deleteInfo = new HashMap<>(8);
		for (DynamicObject detail : details) {
			for (DynamicObject oneEntryRow : detail.getDynamicObjectCollection("recedbillentry")) {
				long recedBillId = oneEntryRow.getLong("e_recedbillid");
				// A bill linked from several rows or details is collected once. The first row that
				// names it decides its entity.
				if (billIds.contains(recedBillId)) {
					continue;
				}
				billIds.add(recedBillId);
				// Variant payment bill keys are folded into cas_paybill, so they are queried and
				// deleted as one entity.
				String recedEntity = getEntityNameByString(oneEntryRow.getString("e_recedbilltype"));
				Set<Long> billIdSet = deleteInfo.get(recedEntity);
				if (EmptyUtil.isEmpty(billIdSet)) {
					billIdSet = new HashSet<>(8);
					deleteInfo.put(recedEntity, billIdSet);
				}
				billIdSet.add(recedBillId);
			}
		}
		for (Map.Entry<String, Set<Long>> one : deleteInfo.entrySet()) {
			String entityName = one.getKey();
			Set<Long> pks = one.getValue();
			// Filled from the query below with the ids that are still in SAVE status.
			Set<Long> realPks = new HashSet<>(pks.size());
			// 关联的单据可能已被删除或者状态已经为提交，只删除仍为暂存状态的单据
			try (DataSet ds = QueryServiceHelper.queryDataSet("doDeleteBills", entityName, "id",
					new QFilter[] { new QFilter("id", "in", pks),
							new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()) },
					null);) {
				while (ds.hasNext()) {
					Row row = ds.next();
					realPks.add(row.getLong("id"));
				}
			}
			// No operation call is made for an entity with no draft bill left.
			if(realPks.size()>0){
				// The deletion runs as the deletework operation with a fresh default option.
				OperateServiceHelper.execOperate("deletework", entityName, realPks.toArray(), OperateOption.create());
			}
		}

	}

	/**
	 * Maps the four split payment bill keys to cas_paybill; for example cas_paybill_dcep gives
	 * cas_paybill. Any other name, null included, comes back unchanged.
	 */
	String getEntityNameByString(String name) {
		// 付款单的拆分实体统一按付款单处理
		if (Arrays.asList("cas_paybill_synonym", "cas_paybill_spanmainpart", "cas_paybill_cash",
				"cas_paybill_dcep").contains(name)) {
			return "cas_paybill";
		}
		return name;
	}
    
    /**
     * Undoes the match for the rows of one transaction detail, one received bill type at a time.
     * It resets match results and bank check flags, clears match info, recomputes matched amounts
     * and saves each affected bill once. It then deletes the detail's link relations in the
     * database route that owns each type. tRecedBillsMap must hold an entry for every type in the
     * rows.
     */
    private void doHandLinkDetail(List<AutoMatchInfoParam> tAutoMatchInfoParamList, Map<String, Map<Long, DynamicObject>> tRecedBillsMap,
                                  DynamicObject transDetail, List<Long> transDetailIds, String receredWay) {
        Map<String, List<AutoMatchInfoParam>> tRecedBillTypeMap = tAutoMatchInfoParamList.stream().collect(
                Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType));
        for (Map.Entry<String, List<AutoMatchInfoParam>> tRecedBillTypeEntry : tRecedBillTypeMap.entrySet()) {
            String recedBillType = tRecedBillTypeEntry.getKey();
            Map<Long, DynamicObject> tRecedBillsFromDBMap = tRecedBillsMap.get(recedBillType);
            Set<DynamicObject> billSet = new HashSet<>(10);
            Set<Long> billIdSet = new HashSet<>(16);
            // Exchange bills use their own cancel helpers and skip the flag and match-info steps
            // of the other branch.
            boolean isExchangeBill = "cas_exchangebill".equals(recedBillType);
            //判断实体是否有对账标记字段
            boolean haveBankcheckflag = EntityMetadataCache.getDataEntityType(AutoMatchServiceHelper.getRecedBillType(recedBillType)).getProperties().stream().anyMatch(o -> "bankcheckflag".equals(o.getName()) || "bankcheckflag_tag".equals(o.getName()));
            // Types in mTmcDb count as having the flag, whatever their metadata says.
            if (AutoMatchServiceHelper.mTmcDb.contains(recedBillType)) {
                haveBankcheckflag = true;
            }
            // Entry-level types get a two-step field map (see getBillField). Every other type gets
            // an empty map, so only its header is handled.
            Map<String, String> tBillField = getBillField(recedBillType);
            for (AutoMatchInfoParam tAutoMatchInfoParam : tRecedBillTypeEntry.getValue()) {
                DynamicObject tRecedBill = tRecedBillsFromDBMap.get(tAutoMatchInfoParam.getRecedBillId());
                // A bill deleted since the match is skipped with a warning, so the confirm does
                // not fail.
                if (tRecedBill == null) {
                    LOGGER.warn("取消匹配时业务单据已不存在，跳过处理。接收单据类型：" + recedBillType + "，接收单据ID：" + tAutoMatchInfoParam.getRecedBillId());
                    continue;
                }
                // 同一单据被多行关联时,只保存一次
                if (!billIdSet.contains(tAutoMatchInfoParam.getRecedBillId())) {
                    billSet.add(tRecedBill);
                    billIdSet.add(tAutoMatchInfoParam.getRecedBillId());
                }
                if (isExchangeBill) {
                    // Amounts on the exchange bill are first settled against the detail. The
                    // bill's match is then cancelled with the row's trace type, flag and business
                    // date.
                    MatchAmountDealHelper.matchExchangeBill(tRecedBill, transDetail);
                    AutoMatchServiceHelper.cancelExchangeBill(tRecedBill,
                            tAutoMatchInfoParam.getTraceType(),
                            tAutoMatchInfoParam.getBankCheckFlag(),
                            tAutoMatchInfoParam.getBizDate());
                } else {
                    // Compares the detail's current way without regard to case. For a detail
                    // matched by bank payment, the bank check flags are left as they are.
                    boolean notBeiPay = !ReceredWayEnum.BEIPAY.getValue().equalsIgnoreCase(transDetail.getString("receredway"));
                    // Entry handling needs both an entry-level type and a non-zero entry id.
                    // Without either, only the header is reset.
                    if (tBillField.containsKey(recedBillType) && tAutoMatchInfoParam.getRecedBillEntryId() != 0) {
                        DynamicObject tRecedBillEntry = tRecedBill.getDynamicObjectCollection(tBillField.get(recedBillType)).stream()
                                .filter(item -> item.getLong("id") == tAutoMatchInfoParam.getRecedBillEntryId()).findFirst().orElse(null);
                        if (tRecedBillEntry == null) {
                            // A missing entry is logged and left alone, and the header is still
                            // processed.
                            LOGGER.error("单据编号：" + tRecedBill.getString("billno") + "，不存在ID为“" + tAutoMatchInfoParam.getRecedBillEntryId() + "”的分录，该数据将会被舍弃！");
                        } else {
                            updateRecedBillWithReceredWay(recedBillType, tRecedBill, tRecedBillEntry, transDetail.getString("receredway"), false);
                            if (haveBankcheckflag) {
                                /*处理分录的对账标记*/
                                String bankcheckflag = tBillField.get(tBillField.get(recedBillType));
                                if (Arrays.asList("cas_agentpaybill", "fca_transupbill", "fca_transdownbill").contains(recedBillType) && notBeiPay) {
                                    // The rebuilt flag is capped at 255 characters for the agent
                                    // pay bill and at 50 for the transfer bills, through
                                    // getbankcheckBill's length argument.
                                    int maxLength = "cas_agentpaybill".equals(recedBillType) ? 255 : 50;
                                    tRecedBillEntry.set(bankcheckflag, AutoMatchServiceHelper.getbankcheckBill(AutoMatchServiceHelper.dealBankcheckflag(tRecedBillEntry.getString(bankcheckflag), tAutoMatchInfoParam.getBankCheckFlag()), "", maxLength));
                                }
                            }
                        }
                    }
                    // The header is always reset, with a null entry, even when an entry was
                    // already reset above.
                    updateRecedBillWithReceredWay(recedBillType, tRecedBill, null, transDetail.getString("receredway"), false);
                    if (haveBankcheckflag) {
                        /*处理单据的对账标记*/
                        String bankcheckBill = "";
                        // The transfer handle bill keeps its flag in beibankcheckflag, capped at
                        // 1024.
                        if ("ifm_transhandlebill".equals(recedBillType)) {
                            bankcheckBill = tRecedBill.getString("beibankcheckflag");
                            tRecedBill.set("beibankcheckflag", AutoMatchServiceHelper.getbankcheckBill(AutoMatchServiceHelper.dealBankcheckflag(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag()), "", 1024));
                        } else {
                            // When the tag field exists, both new values come from the old tag
                            // value: bankcheckflag_tag with length 0 and bankcheckflag capped at
                            // 255.
                            if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o -> "bankcheckflag_tag".equals(o.getName()))) {
                                bankcheckBill = tRecedBill.getString("bankcheckflag_tag");
                                tRecedBill.set("bankcheckflag_tag", AutoMatchServiceHelper.getbankcheckBill(AutoMatchServiceHelper.dealBankcheckflag(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag()), "", 0));
                                tRecedBill.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(AutoMatchServiceHelper.dealBankcheckflag(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag()), "", 255));
                            }else if( tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o -> "bankcheckflag".equals(o.getName()))){
                                bankcheckBill = tRecedBill.getString("bankcheckflag");
                                tRecedBill.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(AutoMatchServiceHelper.dealBankcheckflag(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag()), "", 255));

                            }
                        }

                        // For agent pay, receipt and payment bills not matched by bank payment,
                        // every bank check entity row that carries one of the row's flags is
                        // removed. Example: flag A1,B2 removes rows whose ebankcheckflag is a1 or
                        // B2, since the comparison ignores case.
                        if (Arrays.asList(SourceBillTypeEnum.AGENTPAYBILL.getValue(), SourceBillTypeEnum.RECBILL.getValue(), SourceBillTypeEnum.PAYBILL.getValue())
                                .contains(AutoMatchServiceHelper.getRecedBillType(recedBillType)) && notBeiPay) {
                            String matchBankCheckFlag = tAutoMatchInfoParam.getBankCheckFlag();
                            DynamicObjectCollection dynamicObjectCollection = tRecedBill.getDynamicObjectCollection("bankcheckentity");
                            if (!EmptyUtil.isEmpty(matchBankCheckFlag)) {
                                for (String strFlag : matchBankCheckFlag.split(",")) {
                                    List<DynamicObject> eBankCheckFlag = dynamicObjectCollection.stream()
                                            .filter(o -> strFlag.equalsIgnoreCase(o.getString("ebankcheckflag"))).collect(Collectors.toList());
                                    dynamicObjectCollection.removeAll(eBankCheckFlag);
                                }
                            }
                        }
                    }
                    // The detail's way decides the business type. A difference match uses the
                    // differ-match source entity, any other way the normal source entity.
                    String oldReceredWay = transDetail.getString("receredway");
                    // 清除关联的交易明细的匹配信息
                    MatchAmountDealHelper.dealCancelMatchInfo(AutoMatchServiceHelper.getBunessType(
                            ReceredWayEnum.DIFFERMATCH.getValue().equals(oldReceredWay) ? tAutoMatchInfoParam.getDifferMatchSourceEntity() : tAutoMatchInfoParam.getSourceEntity(),
                                    oldReceredWay),
                            tAutoMatchInfoParam.getAmount(),
                            tAutoMatchInfoParam.getRecedBillEntryId(),
                            tRecedBill,
                            oldReceredWay);
                }

                // Applies to every bill that has the field, exchange bills included.
                String filedName = "acttradedate";
                if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o -> filedName.equals(o.getName()))) {
                    tRecedBill.set(filedName, tAutoMatchInfoParam.getBizDate());
                }
                //代付付款单（列表）
                if ("cas_agentpaybill".equals(recedBillType)) {
                    DynamicObjectCollection entry = tRecedBill.getDynamicObjectCollection("entry");
                    for (DynamicObject bill : entry) {
                        if (!AutoMatchFlagEnum.NONE.getValue().equals(bill.getString("entrymatchflag"))) {
                            bill.set("e_paytime", tAutoMatchInfoParam.getBizDate());
                        }
                    }
                }
                // Matched amounts are recomputed with all detail ids of the batch, and the
                // business type is taken with an empty way.
                AutoMatchHelper.initMatchAmountInCancelMatch(transDetailIds, tRecedBill, AutoMatchServiceHelper.getBunessType(tAutoMatchInfoParam.getSourceEntity(), ""));
                //代付付款单（列表）
                if ("cas_agentpaybill".equals(recedBillType)) {
                    // This runs after the recomputation, so it reads the entry match flags as that
                    // call left them. Entries marked none or partly matched lose e_acttradedate
                    // when they have the field.
                    DynamicObjectCollection entry = tRecedBill.getDynamicObjectCollection("entry");
                    for (DynamicObject bill : entry) {
                        if (AutoMatchFlagEnum.NONE.getValue().equals(bill.getString("entrymatchflag"))
                                || AutoMatchFlagEnum.SOME.getValue().equals(bill.getString("entrymatchflag"))) {
                            if (bill.containsProperty("e_acttradedate")) {
                                bill.set("e_acttradedate", null);
                            }
                        }
                    }
                }
            }
            if (!billSet.isEmpty()) {
                // Each bill is saved once per type, however many rows pointed at it.
                SaveServiceHelper.save(billSet.toArray(new DynamicObject[0]));
            }
        }

        // Raw type keys listed in mTmcDb.
        String[] inTmcDb = tRecedBillsMap.keySet().stream()
                .filter(AutoMatchServiceHelper.mTmcDb::contains)
                .toArray(String[]::new);
        // Type keys from getRecedBillType that are not in mTmcDb.
        String[] inCasDb = tRecedBillsMap.keySet().stream().map(t -> AutoMatchServiceHelper.getRecedBillType(t))
                .filter(o -> !AutoMatchServiceHelper.mTmcDb.contains(o))
                .toArray(String[]::new);
        // 按库删除交易明细与业务单据的关联关系
        tAutoMatchInfoParamList.stream().forEach(item -> {
            // When some type was left out of the cas list, relations are also deleted in the TMC
            // route. Example: keys cas_paybill and one mTmcDb type give inCasDb length 1 against
            // map size 2, so both routes are cleared. This runs once per row, for that row's
            // detail id.
            if (tRecedBillsMap.size() != inCasDb.length) {
                CasBotpHelper.deleteRation(DBRouteConst.TMC, item.getTransDetailId(), false, inTmcDb);
            }
            if (inCasDb.length > 0) {
                CasBotpHelper.deleteRation(DBRouteConst.cas, item.getTransDetailId(), false, inCasDb);
            }
        });
    }

    private Boolean bankCheckFlagIsFrom(String entityName, Long id) {
        Boolean isFromBei = Boolean.FALSE;
        entityName = AutoMatchServiceHelper.getRecedBillType(entityName);
        if (SourceBillTypeEnum.AGENTPAYBILL.getValue().equalsIgnoreCase(entityName)) {
            IBankCheckFlagFromBei instance = AgentBankCheckFlagImpl.getInstance();
            isFromBei = instance.bankCheckFlagFromBei(id);
        } else if (SourceBillTypeEnum.PAYBILL.getValue().equalsIgnoreCase(entityName)) {
            IBankCheckFlagFromBei instance = PayBankCheckFlagImpl.getInstance();
            isFromBei = instance.bankCheckFlagFromBei(id);
        } else if (SourceBillTypeEnum.TRANSDOWNBILL.getValue().equalsIgnoreCase(entityName)) {
            IBankCheckFlagFromBei instance = TransDownBankCheckFlagImpl.getInstance();
            isFromBei = instance.bankCheckFlagFromBei(id);
        } else if (SourceBillTypeEnum.TRANSUPBILL.getValue().equalsIgnoreCase(entityName)) {
            IBankCheckFlagFromBei instance = TransUpBankCheckFlagImpl.getInstance();
            isFromBei = instance.bankCheckFlagFromBei(id);
        } else if (SourceBillTypeEnum.TRANSHANDLEBILL.getValue().equalsIgnoreCase(entityName)) {
            IBankCheckFlagFromBei instance = TransHandleBankCheckFlagImpl.getInstance();
            isFromBei = instance.bankCheckFlagFromBei(id);
        }
        return isFromBei;
    }

    /**
     * Groups the batch's detail ids by source entity and passes the matching rule or hand details
     * to the same-name transfer undo. bei_intelpay is undone against cas_paybill and bei_intelrec
     * against cas_recbill. Other source entities are ignored. Errors are logged and swallowed, so
     * the rest of the unmatch goes on.
     */
    private void dealCancleRuleSameNameTrans(List<AutoMatchInfoParam> tAutoMatchInfoParamList,
                                                    List<DynamicObject> receredWayCollect) {
        Map<String, Set<Long>> tSourceEntityMap = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(
                        AutoMatchInfoParam::getSourceEntity,
                        Collectors.mapping(AutoMatchInfoParam::getTransDetailId, Collectors.toSet())));
        for (Map.Entry<String, Set<Long>> tSourceEntityEntry : tSourceEntityMap.entrySet()) {
            List<DynamicObject> collect = receredWayCollect.stream()
                    .filter(o -> tSourceEntityEntry.getValue().contains(o.getLong("id")))
                    .collect(Collectors.toList());
            // A source entity whose details have none of the deletion ways is skipped.
            if (collect.isEmpty()) {
                continue;
            }
            if ("bei_intelpay".equals(tSourceEntityEntry.getKey())) {
                try {
                    LOGGER.info("beginOperationTransaction dealCancleRuleSameNameTrans start");
                    DealTheSameNameTransHelper.dealCancleRuleSameNameTrans(collect, "cas_paybill");
                    LOGGER.info("beginOperationTransaction dealCancleRuleSameNameTrans end");
                } catch (Exception ex) {
                    LOGGER.error("同名转账异常" + ExceptionUtils.getExceptionStackTraceMessage(ex));
                }
            } else if ("bei_intelrec".equals(tSourceEntityEntry.getKey())) {
                try {
                    LOGGER.info("beginOperationTransaction dealCancleRuleSameNameTrans start");
                    DealTheSameNameTransHelper.dealCancleRuleSameNameTrans(collect, "cas_recbill");
                    LOGGER.info("beginOperationTransaction dealCancleRuleSameNameTrans end");
                } catch (Exception ex) {
                    LOGGER.error("同名转账异常" + ExceptionUtils.getExceptionStackTraceMessage(ex));
                }
            }
        }
    }

    /**
     * Builds a two-step lookup from bill type to entry collection, then from that collection to
     * its flag field. Example: cas_agentpaybill gives {cas_agentpaybill: entry, entry:
     * e_bankcheckflag}. fca_transupbill and fca_transdownbill give entrys then bankcheckflag. Any
     * other type gets an empty map.
     */
    private Map<String, String> getBillField(String billtype) {
        Map<String, String> tBillField = new HashMap<>(1);
        if ("fca_transupbill".equals(billtype) || "fca_transdownbill".equals(billtype)) {
            tBillField.put(billtype, "entrys");
            tBillField.put("entrys", "bankcheckflag");
        } else if ("cas_agentpaybill".equals(billtype)) {
            tBillField.put(billtype, "entry");
            tBillField.put("entry", "e_bankcheckflag");
        }
        return tBillField;
    }

    /**
     * Writes the match result flag, "1" when notCancel is true and "0" otherwise. The agent pay
     * bill changes only when the way is automatic match, on its header and on the entry if one is
     * given. Transfer up/down bills ignore the way and change only a given entry, and on cancel
     * also clear its actual trade date.
     */
    private void updateRecedBillWithReceredWay(String tRecedBillType, DynamicObject tRecedBill,
                                               DynamicObject tRecedBillEntry,
                                               String receredway, boolean notCancel) {
        if (ReceredWayEnum.AUTOMATCH.getValue().equals(receredway) && "cas_agentpaybill".equals(tRecedBillType)) {
            if (notCancel) {
                tRecedBill.set("matchresult", "1");
            } else {
                tRecedBill.set("matchresult", "0");
            }
            if (tRecedBillEntry != null) {
                if (notCancel) {
                    tRecedBillEntry.set("e_matchresult", "1");
                } else {
                    tRecedBillEntry.set("e_matchresult", "0");
                }
            }
        }

        // 分录不为空时更新上划/下拨单分录的匹配结果
        if (("fca_transupbill".equals(tRecedBillType) || "fca_transdownbill".equals(tRecedBillType)) && tRecedBillEntry != null) {
            if (notCancel) {
                tRecedBillEntry.set("matchresult", "1");
            } else {
                tRecedBillEntry.set("matchresult", "0");
                // Checked first because an entry may lack this field.
                if (tRecedBillEntry.containsProperty("acttradedate")) {
                    tRecedBillEntry.set("acttradedate", null);
                }
            }
        }
    }
}
