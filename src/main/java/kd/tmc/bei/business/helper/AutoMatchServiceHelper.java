/*
 * Shared by the match TCC branches. It reads the match list out of the CommonParam, maps
 * payment-bill variants to cas_paybill, runs batch SQL on the TMC route, picks the bills to
 * receive or pay automatically, and edits the comma-separated bank check flags. It holds no state
 * beyond constants.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.db.DB;
import kd.bos.kdtx.common.CommonParam;
import kd.tmc.bei.common.enums.AutoMatchBillEnum;
import kd.tmc.bei.common.enums.AutoMatchFlagEnum;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 匹配TCC分支的公共方法
 */
public class AutoMatchServiceHelper {

    /**
     * 公共参数中匹配记录列表的键
     */
    public static final String AUTO_MATCH_INFO_LIST = "autoMatchInfoList";

    /**
     * 付款单的各种变体，按付款单处理
     */
    private static final Set<String> PAY_BILL_TYPES = new HashSet<>(Arrays.asList("cas_paybill_synonym", "cas_paybill_cash",
            "cas_paybill_spanmainpart", "cas_paybill_dcep"));

    /**
     * 存放在资金库（而不是出纳库）的业务单据
     */
    public static final List<String> mTmcDb = Arrays.asList("fca_transupbill", "fca_transdownbill", "ifm_transhandlebill");

    public static CommonParam getCommonParam(Object param) {
        // A param that is not a CommonParam throws ClassCastException.
        return (CommonParam) param;
    }

    @SuppressWarnings("unchecked")
    public static List<AutoMatchInfoParam> getAutoMatchInfoList(CommonParam commonParam) {
        List<AutoMatchInfoParam> list = (List<AutoMatchInfoParam>) commonParam.get(AUTO_MATCH_INFO_LIST);
        // A missing list gives a fresh empty list that is not stored back, so items added to it
        // are lost.
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * 批量执行更新语句，每条语句都更新到数据时返回true
     */
    public static boolean executeBatchSql(String entity, String sql, List<Object[]> paramList) {
        int[] counts = DB.executeBatch(DBRouteConst.TMC, sql, paramList);
        // True only when every statement reports more than 0 rows. An empty parameter list gives
        // true, and a driver that returns a negative count such as SUCCESS_NO_INFO counts as a
        // failure.
        return Arrays.stream(counts).allMatch(count -> count > 0);
    }

    /**
     * 接收单据类型对应的实体，付款单变体为cas_paybill
     */
    public static String getRecedBillType(String recedBillType) {
        // cas_paybill_cash maps to cas_paybill. Any type not in the set is returned as it is.
        return PAY_BILL_TYPES.contains(recedBillType) ? "cas_paybill" : recedBillType;
    }

    /**
     * 按单据类型取给定id中要自动收付（匹配时为已审核）或取消收付（取消匹配时为已收付）的单据id
     */
    public static Map<String, List<Long>> getAutoRecPayMap(Set<Object> billIds, Map<String, Map<Long, DynamicObject>> billsMap, boolean isMatch) {
        Map<String, List<Long>> autoRecPayMap = new HashMap<>(2);
        // A null id set gives an empty map.
        if (billIds == null) {
            return autoRecPayMap;
        }
        // Matching looks for audited bills, cancelling for paid ones.
        String status = isMatch ? BillStatusEnum.AUDIT.getValue() : BillStatusEnum.PAY.getValue();
        billsMap.forEach((type, bills) -> {
            // Ids are compared with Set.contains against Long values, so a set holding ids of
            // another type, such as String, matches nothing.
            List<Long> ids = bills.values().stream().filter(bill -> billIds.contains(bill.getLong("id")) && status.equals(bill.getString("billstatus")))
                    .map(bill -> bill.getLong("id")).collect(Collectors.toList());
            // A type is kept only when AutoMatchBillEnum knows its mapped type and at least one of
            // its bills qualifies. The map key stays the original type, so cas_paybill_cash is the
            // key and not cas_paybill.
            if (AutoMatchBillEnum.getByName(getRecedBillType(type)) != null && !ids.isEmpty()) {
                autoRecPayMap.put(type, ids);
            }
        });
        return autoRecPayMap;
    }

    /**
     * 取消外币兑换单的匹配：去掉本次的对账标记，按剩余已匹配金额重置匹配标识
     */
    public static void cancelExchangeBill(DynamicObject bill, String traceType, String bankCheckFlag, Date bizDate) {
        // Removes the given flags, then passes the rest through getbankcheckBill with nothing to
        // add, only to cut the result to 255 characters.
        bill.set("bankcheckflag", getbankcheckBill(dealBankcheckflag(bill.getString("bankcheckflag"), bankCheckFlag), "", 255));
        // The flag is SOME while any matched amount remains, otherwise NONE. This method never
        // sets ALL.
        bill.set("matchflag", bill.getBigDecimal("matchamount").signum() > 0 ? AutoMatchFlagEnum.SOME.getValue() : AutoMatchFlagEnum.NONE.getValue());
    }

    /**
     * 在对账标记后追加标记，逗号分隔；maxLength大于0时截取到该长度
     */
    public static String getbankcheckBill(String flags, String addFlag, int maxLength) {
        // Empty parts are dropped and each part is trimmed: "A,B" plus "C" gives "A,B,C", and a
        // null flags plus "C" gives "C".
        String joined = Stream.of(flags, addFlag).filter(EmptyUtil::isNoEmpty).map(String::trim).collect(Collectors.joining(","));
        // A maxLength of 0 or less means no cut. The cut counts characters and can end in the
        // middle of a flag.
        return maxLength > 0 && joined.length() > maxLength ? joined.substring(0, maxLength) : joined;
    }

    /**
     * 从对账标记中去掉要取消的标记（逗号分隔，忽略大小写）
     */
    public static String dealBankcheckflag(String flags, String removeFlags) {
        if (EmptyUtil.isEmpty(flags)) {
            // Empty or null flags give an empty string, whatever is being removed.
            return "";
        }
        List<String> removes = EmptyUtil.isEmpty(removeFlags) ? new ArrayList<>() : Arrays.asList(removeFlags.toLowerCase().split(","));
        // Case is ignored on both sides: "A,b,C" without "B" gives "A,C". Only the whole flags
        // string is trimmed, not each part, so "A, b" keeps " b".
        return Arrays.stream(flags.trim().split(",")).filter(flag -> !removes.contains(flag.toLowerCase())).collect(Collectors.joining(","));
    }

    /**
     * 来源实体的业务类型：收款或付款
     */
    public static String getBunessType(String sourceEntity, String receredWay) {
        // The result depends on sourceEntity alone: only bei_intelrec gives rec, and anything
        // else, null included, gives pay.
        return "bei_intelrec".equals(sourceEntity) ? "rec" : "pay";
    }
}
