/*
 * Keeps bank transaction details in step with auto-matching through try, confirm and cancel steps.
 * lockOrRelease moves rows of t_bei_transdetail between status values by SQL, using the version
 * column as an optimistic lock: TRY claims an unlocked row, and CONFIRM or CANCEL only touch rows
 * still holding that same version, so TRY must come first. update writes the match results onto
 * the loaded details and saves them. cancel undoes those writes, including on other details merged
 * into the same received bills. Both defer extension-plugin field write-back to a commit listener.
 */
package kd.tmc.bei.service.tcc.impl;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.isv.ISVService;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.sdk.tmc.bei.extpoint.transdetail.IAutoMatchWriteBackInterface;
import kd.sdk.tmc.bei.util.MatchResultBean;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.bei.service.tcc.IAutoMatchTccService;
import kd.tmc.bei.service.tcc.TccLockEnum;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TransDetailTccServiceImpl implements IAutoMatchTccService {
    /**
     * Pay-bill variants that getRecedBillType folds into cas_paybill, so their ids are queried
     * against the cas_paybill entity.
     */
    private static final Set<String> RecedBillType = Sets.newHashSet("cas_paybill_synonym", "cas_paybill_cash", "cas_paybill_spanmainpart", "cas_paybill_dcep");
    /**
     * Only bill types in this set (after folding) are checked for audit status in
     * getAutoRecPayMap; params of other types never set autorecorpay.
     */
    private static final Set<String> RecPayBillType = Sets.newHashSet("cas_paybill", "cas_recbill", "cas_agentpaybill", "fca_transdownbill", "fca_transupbill", "cas_exchangebill", "ifm_transhandlebill");
    private static final Log LOGGER = LogFactory.getLog(TransDetailTccServiceImpl.class);

    @Override
    public boolean lockOrRelease(TccLockEnum lock, List<AutoMatchInfoParam> tAutoMatchInfoParamList, String version) {
        LOGGER.info("TransDetailTccServiceImpl,tAutoMatchInfoParamList:{},version:{}", tAutoMatchInfoParamList, version);

        String tUpdateSql = "";
        if (TccLockEnum.TRY == lock) {
            // TRY only claims a row that is unclaimed (status '0', blank version), so a row
            // already claimed by another version is left as it is.
            tUpdateSql = "update t_bei_transdetail set freceredtype='1',fversion=? where freceredtype='0' and fversion=' ' and fid=?";
        } else if (TccLockEnum.CANCEL == lock) {
            // CANCEL returns the row to '0' and frees it, but only while it still carries the
            // version set by TRY.
            tUpdateSql = "update t_bei_transdetail set freceredtype='0',fversion=' ' where freceredtype ='1' and fversion=? and fid=?";
        } else if (TccLockEnum.CONFIRM == lock) {
            // CONFIRM only frees the version and keeps the status that TRY set.
            tUpdateSql = "update t_bei_transdetail set fversion=' ' where  fversion=? and fid=?";
        } else if (TccLockEnum.REVERSE_TRY == lock) {
            //自动冲销尝试锁  将收付状态从3转为1
            tUpdateSql = "update t_bei_transdetail set freceredtype='1',fversion=? where freceredtype='3' and fversion=' ' and fid=?";
        } else if (TccLockEnum.REVERSE_CONFIRM == lock) {
            //自动冲销确认锁  乐观锁名称清空
            tUpdateSql = "update t_bei_transdetail set fversion=' ' where  fversion=? and fid=?";
        } else if (TccLockEnum.REVERSE_CANCEL == lock) {
            //自动冲销回滚锁  将收付状态从1转为3
            tUpdateSql = "update t_bei_transdetail set freceredtype='3',fversion=' ' where freceredtype ='1' and fversion=? and fid=?";
        }
        // Several params can point at one detail, so ids are deduplicated to update each row once.
        Set<Long> billIdSet = tAutoMatchInfoParamList.stream()
                .map(AutoMatchInfoParam::getTransDetailId)
                .collect(Collectors.toSet());
        // Each row binds version then id, in the order of the two placeholders in every statement.
        List<Object[]> paramList = billIdSet.stream()
                .map(id -> new Object[]{version, id})
                .collect(Collectors.toList());

        return AutoMatchServiceHelper.executeBatchSql("bei_transdetail_cas", tUpdateSql, paramList);

    }

    @Override
    public void update(DynamicObject tRecedBill, AutoMatchInfoParam tAutoMatchInfoParam, String receredway, CommonParam tComParam) {
        List<AutoMatchInfoParam> tAutoMatchInfoParamList = AutoMatchServiceHelper.getAutoMatchInfoList(tComParam);
        // When no such id set was put in the common param this is null, and getAutoRecPayMap then
        // returns an empty map.
        Set<Object> autoRecPayBizBillIdSet = (Set<Object>) tComParam.get("autoRecPayBizBillId");
        Map<String, List<Long>> tAutoRecPayMap = getAutoRecPayMap(autoRecPayBizBillIdSet, tAutoMatchInfoParamList);
        Map<Object, String> tRuleNameMap = getRuleNameMap(tComParam);
        // Grouping by detail id gives the ids to load, and gives each loaded detail the list of
        // bills it was matched to.
        Map<Long, List<AutoMatchInfoParam>> tAutoMatchInfoParamMap = tAutoMatchInfoParamList.stream().collect(Collectors.groupingBy(AutoMatchInfoParam::getTransDetailId));

        final DynamicObject[] transDetails = BusinessDataServiceHelper.load(tAutoMatchInfoParamMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        for (DynamicObject detail : transDetails) {

            // 修改流水上的字段
            updateTransDetail(true, detail, receredway, tRuleNameMap.get(detail.getLong("id")));
            updateConfirmAmount(detail, receredway, tAutoMatchInfoParamMap.get(detail.getLong("id")));
            // 构造收款单关联数据
            tAutoMatchInfoParamMap.get(detail.getLong("id")).forEach(item -> {
                //设置代收代付标识为是
                if (tAutoRecPayMap.containsKey(item.getRecedBillType()) &&
                        tAutoRecPayMap.get(item.getRecedBillType()).contains(item.getRecedBillId())) {
                    // Set only when the bill is among the audited ids that getAutoRecPayMap
                    // returned for its type.
                    detail.set("autorecorpay", "1");
                }
                //设置流水上的是否银企标识,这里只有银企对账的时候用到
                if (ReceredWayEnum.BEIPAY.getValue().equals(receredway)) {
                    detail.set("bankcheckflag", item.getBankCheckFlag());
                }
                // For DIFFERMATCH and SINGLEMATCH the linked entry records zero; other ways record
                // the param's amount.
                BigDecimal amount = Arrays.asList(ReceredWayEnum.DIFFERMATCH.getValue(), ReceredWayEnum.SINGLEMATCH.getValue()).contains(receredway) ? BigDecimal.ZERO : item.getAmount();
                AutoMatchHelper.setRecedBillEntry(detail, item.getRecedBillType(), item.getRecedBillNumber(), item.getRecedBillId(),
                        item.getRecedBillEntryId(), item.getTraceType(), amount, item.getThisOpnumber(), item.getDirection());

            });

        }
        // Plugin write-back waits for the commit listener, so it runs only when the transaction
        // commits and is skipped on rollback.
        SaveServiceHelper.save(transDetails);
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                if (!rollbacked) {
                    updateExtDetails(transDetails, true, tAutoMatchInfoParamMap);
                }
            }
        });
    }

    @Override
    public void cancel(List<AutoMatchInfoParam> tAutoMatchInfoParamList) {
        LOGGER.info("TransDetailTccServiceImpl cancel");
        Map<Long, List<AutoMatchInfoParam>> tAutoMatchInfoParamMap = tAutoMatchInfoParamList.stream().collect(Collectors.groupingBy(AutoMatchInfoParam::getTransDetailId));
        final DynamicObject[] transDetails = BusinessDataServiceHelper.load(tAutoMatchInfoParamMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));

        // Bill numbers of hand-merged details must be read before updateTransDetail deletes their
        // received-bill entries below.
        List<String> recedbillnumberSet = AutoMatchHelper.getRecedBillNumber(Arrays.stream(transDetails).filter(dataEntity -> ReceredWayEnum.HANDMERGE.getValue().equals(dataEntity.getString("receredway"))).toArray(DynamicObject[]::new));
        for (DynamicObject detail : transDetails) {
            updateTransDetail(false, detail, detail.getString("receredway"), null);
        }
        List<DynamicObject> detailList = new ArrayList<>(Arrays.asList(transDetails));
        if (!EmptyUtil.isEmpty(recedbillnumberSet) && !recedbillnumberSet.isEmpty()) {
            Set<Long> detailIds = new HashSet<>(recedbillnumberSet.size());
            // Finds every detail whose received-bill entries reference one of those numbers, i.e.
            // others merged into the same bills.
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryDetailId", "bei_transdetail_cas", "id", new QFilter[]{new QFilter("recedbillentry.e_recedbillnumber", "in", recedbillnumberSet)}, null)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    detailIds.add(row.getLong("id"));
                }
            }
            if (detailIds.size() > 0) {
                // removeAll only changes detailIds, dropping details that were already loaded and
                // reset above.
                detailIds.removeAll(tAutoMatchInfoParamMap.keySet());
                if (detailIds.size() > 0) {
                    final DynamicObject[] details = BusinessDataServiceHelper.load(detailIds.toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
                    if (details.length > 0) {
                        for (DynamicObject detail : details) {
                            updateTransDetail(false, detail, detail.getString("receredway"), null);
                        }
                        detailList.addAll(Arrays.asList(details));
                    }
                }
            }
        }
        //取消智能匹配规则的匹配
        List<MatchResultBean> matchResultBeanList = RecPayRuleMatchUtil.match(detailList.stream().map(DataEntityBase::getPkValue).toArray());
        // If an id comes back twice, the later rule name wins; ids absent from the result get a
        // null rulename.
        Map<Object, String> matchResultMap = matchResultBeanList.stream().collect(Collectors.toMap(MatchResultBean::getId, MatchResultBean::getNewRuleName, (k, v) -> v));
        for (DynamicObject detail : detailList) {
            detail.set("rulename", matchResultMap.get(detail.getPkValue()));
        }
        SaveServiceHelper.save(detailList.toArray(new DynamicObject[0]));
        Object[] transIds = detailList.stream().map(t -> t.getLong("id")).toArray();
        // The extra merged details found above are included in the operation as well.
        OperationServiceHelper.executeOperate("cancelmatchdone", "bei_transdetail_cas", transIds, OperateOption.create());
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                if (!rollbacked) {
                    // Only the details named in the params go to the plugins; the extra merged
                    // details do not.
                    updateExtDetails(transDetails, false, tAutoMatchInfoParamMap);
                }
            }
        });
    }

    /**
     * Marks the whole amount as confirmed: creditamount when EmptyUtil sees it as non-empty,
     * otherwise debitamount; e.g. credit 500 gives confirmed 500, unconfirmed 0.
     */
    private void updateConfirmAmount(DynamicObject detail, String receredway, List<AutoMatchInfoParam> params) {
        BigDecimal amount;
        if (EmptyUtil.isNoEmpty(detail.getBigDecimal("creditamount"))) {
            amount = detail.getBigDecimal("creditamount");
        } else {
            amount = detail.getBigDecimal("debitamount");
        }
        detail.set("confirmamount", amount);
        detail.set("unconfirmamount", BigDecimal.ZERO);
    }

    /**
     * true applies a match and false undoes it; the receredway branch below then sets flags for
     * the way the detail was or is being matched.
     */
    private static void updateTransDetail(boolean isDoExecute, DynamicObject detail, String receredway, String rulename) {
        //匹配
        if (isDoExecute) {
            detail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
            detail.set("receredway", receredway);
            detail.set("rulename", rulename);
        }
        //取消
        else {
            // A hand-linked detail keeps its isreced value on cancel.
            if (!detail.getBoolean("ishandlink")) {
                detail.set("isreced", false);
            }
            // Moves the confirmed amount back to unconfirmed, e.g. confirmed 500 becomes confirmed
            // 0 and unconfirmed 500.
            BigDecimal confirmAmount = detail.getBigDecimal("confirmamount");
            detail.set("confirmamount",  BigDecimal.ZERO);
            detail.set("unconfirmamount",  confirmAmount);
            //这里进入的一定是未收付
            detail.set("receredtype", ReceredtypeEnum.Pending.getValue());
            detail.set("ishandlink", false);
            detail.set("receredway", null);
            detail.set("recedbillnumber", null);
            detail.set("rulename", null);
            detail.set("autorecorpay", "0");
            AutoMatchHelper.deleteRecedBillEntry(detail);
        }

        // Hand-type ways set ishandlink only on match; on cancel it was already reset to false
        // above.
        if (Arrays.asList(ReceredWayEnum.HANDMATCH.getValue(), ReceredWayEnum.DIFFERMATCH.getValue(),
                ReceredWayEnum.REVERSEMATCH.getValue(), ReceredWayEnum.SINGLEMATCH.getValue()).contains(receredway)) {
            if (isDoExecute) {
                detail.set("ishandlink", true);
            }
        } else if (ReceredWayEnum.AUTOMATCH.getValue().equals(receredway)) {
            if (isDoExecute) {
                detail.set("smartmatch", MatchStatusEnum.SMARTMATCH.getValue());
            } else {
                detail.set("smartmatch", MatchStatusEnum.UNSMARTMATCH.getValue());
            }
        } else if (ReceredWayEnum.BEIPAY.getValue().equals(receredway) && isDoExecute) {
            detail.set("iskdretflag", "1");
        }
    }

    /**
     * Maps each received-bill type to the ids of its bills that are in the given id set and are
     * audited. E.g. a param of type cas_paybill_cash with id 7 in the set is queried as
     * cas_paybill; if bill 7 is audited, the entry is cas_paybill_cash -> [7].
     */
    private static Map<String, List<Long>> getAutoRecPayMap(Set<Object> autoRecPayBizBillIdSet, List<AutoMatchInfoParam> tAutoMatchInfoParamList) {
        Map<String, List<Long>> tAutoRecPayMap = new HashMap<>(2);
        if (autoRecPayBizBillIdSet != null) {
            Map<String, List<Long>> tRecedBillsIdMap = tAutoMatchInfoParamList.stream().filter(o -> autoRecPayBizBillIdSet.contains(o.getRecedBillId())).collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType, Collectors.mapping(AutoMatchInfoParam::getRecedBillId, Collectors.toList())));
            for (Map.Entry<String, List<Long>> tRecedBillsEntry : tRecedBillsIdMap.entrySet()) {
                // The map keeps the original type as its key so update can look it up by the
                // param's own type.
                String key = getRecedBillType(tRecedBillsEntry.getKey());
                if (!RecPayBillType.contains(key)) {
                    continue;
                }
                DynamicObjectCollection tRecedBills = QueryServiceHelper.query(key, "id", new QFilter("id", "in", tRecedBillsEntry.getValue()).and("billstatus", "=", BillStatusEnum.AUDIT.getValue()).toArray());
                tAutoRecPayMap.put(tRecedBillsEntry.getKey(), tRecedBills.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
            }
        }
        return tAutoRecPayMap;
    }

    private static String getRecedBillType(String key) {
        if (RecedBillType.contains(key)) {
            return "cas_paybill";
        }
        return key;
    }

    /**
     * Reads the rulename map from the common param; both null and the text "null" count as absent.
     * A value that is not a map fails the cast, and the error is logged and an empty map returned.
     */
    private static Map<Object, String> getRuleNameMap(CommonParam tComParam) {
        Map<Object, String> tRuleNameMap = new HashMap<>(0);
        try {
            Object rulename = tComParam.get("rulename");
            if (!"null".equals(rulename) && rulename != null) {
                tRuleNameMap.putAll((Map<Object, String>) rulename);
            }
        } catch (Exception e) {
            LOGGER.error("获取getRuleNameMap：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return tRuleNameMap;
    }

    /**
     * Collects only the details a plugin changed and saves them in one call. Errors are logged and
     * not rethrown, since this runs after the match has committed.
     */
    private void updateExtDetails(DynamicObject[] transDetails, boolean isDoExecute, Map<Long, List<AutoMatchInfoParam>> paramMap) {
        List<DynamicObject> extDetails = new ArrayList<>();
        try {
            for (DynamicObject detail : transDetails) {
                DynamicObject extDetail = updateExtDetail(isDoExecute, detail, paramMap.get(detail.getLong("id")));
                if (null != extDetail) {
                    extDetails.add(extDetail);
                }
            }
            if (EmptyUtil.isNoEmpty(extDetails)) {
                SaveServiceHelper.save(extDetails.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            LOGGER.error("updateExtDetails exception: ", e);
        }
    }

    /**
     * Asks the extension plugins for field values and applies only the first map returned. Returns
     * null when there is nothing to apply, so updateExtDetails does not save the detail again.
     */
    private DynamicObject updateExtDetail(boolean isDoExecute, DynamicObject detail, List<AutoMatchInfoParam> params) {
        List<kd.sdk.tmc.bei.util.AutoMatchInfoParam> sdkParams = this.transDetailParamToSdkParam(params);
        PluginProxy<IAutoMatchWriteBackInterface> pluginProxy = PluginProxy.create(IAutoMatchWriteBackInterface.class, "kd.sdk.tmc.bei.extpoint.transdetail.IAutoMatchWriteBackInterface");
        List<Map<String, Object>> extFieldMaps = pluginProxy.callReplace((p) -> {
            return p.writeBackFieldExt(sdkParams, isDoExecute);
        });
        if (EmptyUtil.isNoEmpty(extFieldMaps)) {
            Map<String, Object> extFieldMap = extFieldMaps.get(0);
            if (extFieldMap != null && !extFieldMap.isEmpty()) {
                String isv = ISVService.getISVInfo().getId();
                LOGGER.info("kd.sdk.tmc.bei.extpoint.transdetail.IAutoMatchWriteBackInterface.writeBackFieldExt extFieldMap：{}, isv:{}", extFieldMap, isv);
                for (Map.Entry<String, Object> entry : extFieldMap.entrySet()) {
                    String fieldName = entry.getKey();
                    // Only fields whose names start with the current ISV id and that exist on the
                    // detail are written; other keys are ignored.
                    if (fieldName.startsWith(isv) && detail.containsProperty(fieldName)) {
                        detail.set(entry.getKey(), entry.getValue());
                    }
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
        return detail;
    }

    /**
     * Copies each param into the SDK param type, field by field, in the order its constructor
     * takes them.
     */
    private List<kd.sdk.tmc.bei.util.AutoMatchInfoParam> transDetailParamToSdkParam(List<AutoMatchInfoParam> autoMatchInfoList) {
        return autoMatchInfoList.stream().map((v) -> {
            return new kd.sdk.tmc.bei.util.AutoMatchInfoParam(v.getSourceEntity(), v.getTransDetailNumber(), v.getTransDetailId(), v.getRecedBillType(), v.getRecedBillNumber(), v.getRecedBillId(), v.getRecedBillEntryId(), v.getCurrency(), v.getTraceType(), v.getAmount(), v.getBankCheckFlag(), v.getBizDate(), v.getThisOpnumber(), v.getDirection());
        }).collect(Collectors.toList());
    }
}
