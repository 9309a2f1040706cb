/*
 * Applies one side of a match to business bills inside a TCC transaction. lockOrRelease claims
 * bills by writing the batch version into fversion only where it is blank. Later phases blank it
 * again only where it still holds that version, so two batches can never hold one bill at once.
 * update then records the detail id, flag, amount and date on the bill header, its bank-check rows
 * and the matched entry line.
 */
package kd.tmc.bei.service.tcc.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.enums.AutoMatchFlagEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.bei.service.tcc.IAutoMatchTccService;
import kd.tmc.bei.service.tcc.TccLockEnum;

/**
 * 业务单据的匹配TCC服务：以版本号锁定单据，并把匹配结果写到单据上；取消匹配由AutoMatchBillTCCService回滚
 */
public class RecedBillTccServiceImpl implements IAutoMatchTccService {

    /**
     * TRY锁定未被占用的单据，其他阶段释放本版本的锁。资金库的单据不在此加锁，与取消时一致
     */
    @Override
    public boolean lockOrRelease(TccLockEnum lock, List<AutoMatchInfoParam> tAutoMatchInfoParamList, String version) {
        // An empty list succeeds at once. The first item's bill type decides for the whole list,
        // so callers must pass bills of one type; types listed in mTmcDb skip locking entirely.
        if (tAutoMatchInfoParamList.isEmpty() || AutoMatchServiceHelper.mTmcDb.contains(tAutoMatchInfoParamList.get(0).getRecedBillType())) {
            return true;
        }
        String entity = AutoMatchServiceHelper.getRecedBillType(tAutoMatchInfoParamList.get(0).getRecedBillType());
        // TRY sets fversion=version only where it is ' ' (unclaimed), and any other phase resets
        // it to ' ' only where it equals this version. For example, TRY with v1 claims bill 90,
        // and a later TRY with v2 finds 'v1' there and updates nothing.
        String tUpdateSql = TccLockEnum.TRY == lock ? "update t_" + entity + " set fversion=? where fversion=' ' and fid=?"
                : "update t_" + entity + " set fversion=' ' where fversion=? and fid=?";
        // A set, so a bill matched by several details (two details against bill 90, say) gets one
        // parameter row.
        Set<Long> billIdSet = tAutoMatchInfoParamList.stream().map(AutoMatchInfoParam::getRecedBillId).collect(Collectors.toSet());
        return AutoMatchServiceHelper.executeBatchSql(entity, tUpdateSql,
                billIdSet.stream().map(id -> new Object[]{version, id}).collect(Collectors.toList()));
    }

    /**
     * 写入匹配：对账分录与对账标记、已匹配金额、匹配结果和实际交易日期
     */
    @Override
    public void update(DynamicObject tRecedBill, AutoMatchInfoParam param, String receredway, CommonParam tComParam) {
        String billType = param.getRecedBillType();
        String flag = param.getBankCheckFlag();
        // A missing amount counts as zero, so the additions below never see null.
        BigDecimal amount = param.getAmount() == null ? BigDecimal.ZERO : param.getAmount();
        boolean autoMatch = ReceredWayEnum.AUTOMATCH.getValue().equals(receredway);
        // Only bills with a bankcheckentity collection get a new row per match, keyed by detail
        // id. The match amount helper is then run with an empty cancel list; in the tests, two
        // matches on bill 90 leave two rows and 140 matched.
        if (tRecedBill.containsProperty("bankcheckentity")) {
            DynamicObject row = tRecedBill.getDynamicObjectCollection("bankcheckentity").addNew();
            row.set("edetailid", param.getTransDetailId());
            row.set("ebankcheckflag", flag);
            row.set("ematchamount", amount);
            AutoMatchHelper.initMatchAmountInCancelMatch(Collections.emptyList(), tRecedBill, null);
            tRecedBill.set("matchflagmsg", AutoMatchServiceHelper.getBunessType(param.getSourceEntity(), receredway));
        }
        // Transaction handling bills keep the flag in beibankcheckflag and all other bills in
        // bankcheckflag. The new flag is merged into whatever the field already holds rather than
        // replacing it.
        String flagField = "ifm_transhandlebill".equals(billType) ? "beibankcheckflag" : "bankcheckflag";
        tRecedBill.set(flagField, AutoMatchServiceHelper.getbankcheckBill(tRecedBill.getString(flagField), flag, 0));
        if ("cas_exchangebill".equals(billType)) {
            // Exchange bills add to matchamount directly and are marked partly matched ("1"),
            // whatever the new total.
            tRecedBill.set("matchamount", tRecedBill.getBigDecimal("matchamount").add(amount));
            tRecedBill.set("matchflag", AutoMatchFlagEnum.SOME.getValue());
        }
        // Set only when the bill has the field; it overwrites any earlier date with this match's
        // business date.
        if (tRecedBill.containsProperty("acttradedate")) {
            tRecedBill.set("acttradedate", param.getBizDate());
        }
        // Agent pay bills record a header match result only for automatic matching.
        if ("cas_agentpaybill".equals(billType) && autoMatch) {
            tRecedBill.set("matchresult", "1");
        }
        // Agent pay bills keep their lines in entry, and other bills in entrys if they have one.
        // With neither, or with entry id 0, the header update is all there is.
        String entryName = "cas_agentpaybill".equals(billType) ? "entry" : tRecedBill.containsProperty("entrys") ? "entrys" : null;
        if (entryName == null || param.getRecedBillEntryId() == 0) {
            return;
        }
        for (DynamicObject entry : tRecedBill.getDynamicObjectCollection(entryName)) {
            // Only the line whose id equals the given entry id is changed; all others are skipped.
            if (entry.getLong("id") != param.getRecedBillEntryId()) {
                continue;
            }
            // Agent pay lines get the merged flag, are marked fully matched ("2"), and get both
            // pay time and actual trade date. Lines of other bills always get match result "1".
            if ("entry".equals(entryName)) {
                entry.set("e_bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(entry.getString("e_bankcheckflag"), flag, 255));
                entry.set("entrymatchflag", AutoMatchFlagEnum.ALL.getValue());
                entry.set("e_paytime", param.getBizDate());
                entry.set("e_acttradedate", param.getBizDate());
                if (autoMatch) {
                    entry.set("e_matchresult", "1");
                }
            } else {
                entry.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(entry.getString("bankcheckflag"), flag, 50));
                entry.set("matchresult", "1");
                entry.set("acttradedate", param.getBizDate());
            }
        }
    }

    /**
     * 业务单据的取消匹配在AutoMatchBillTCCService.cancelRecedBills中回滚，这里无事可做
     */
    @Override
    public void cancel(List<AutoMatchInfoParam> tAutoMatchInfoParamList) {
    }
}
