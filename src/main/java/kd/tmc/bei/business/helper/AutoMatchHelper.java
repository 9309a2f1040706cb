/*
 * Edits the received-bill rows on a transaction detail and recomputes the matched amounts of a
 * business bill. Every method changes only the objects passed in and saves nothing, so the caller
 * must persist them.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.bei.common.enums.AutoMatchFlagEnum;

/**
 * 交易明细接收单据分录的维护
 */
public class AutoMatchHelper {

    /**
     * 在交易明细上登记一张接收单据，明细随之为已收付，接收单据编号为各分录编号
     */
    public static void setRecedBillEntry(DynamicObject detail, String recedBillType, String recedBillNumber, Long recedBillId,
            Long recedBillEntryId, String traceType, BigDecimal amount, String thisOpnumber, String direction) {
        DynamicObjectCollection entries = detail.getDynamicObjectCollection("recedbillentry");
        // addNew appends the row to the detail's collection. Earlier rows are kept.
        DynamicObject entry = entries.addNew();
        entry.set("e_recedbilltype", recedBillType);
        entry.set("e_recedbillnumber", recedBillNumber);
        entry.set("e_recedbillid", recedBillId);
        entry.set("e_recedbillentryid", recedBillEntryId);
        entry.set("e_tracetype", traceType);
        entry.set("e_amount", amount);
        entry.set("e_thisopnumber", thisOpnumber);
        entry.set("e_direction", direction);
        // Each call sets isreced to true and rebuilds the summary number from all rows: rows
        // numbered P1 and then P2 give "P1,P2".
        detail.set("isreced", true);
        detail.set("recedbillnumber", entries.stream().map(e -> e.getString("e_recedbillnumber")).collect(Collectors.joining(",")));
    }

    /**
     * 删除交易明细上的接收单据分录
     */
    public static void deleteRecedBillEntry(DynamicObject detail) {
        // Only the rows are removed. isreced and recedbillnumber keep their last values.
        detail.getDynamicObjectCollection("recedbillentry").clear();
    }

    /**
     * 交易明细接收单据分录上的单据编号
     */
    public static List<String> getRecedBillNumber(DynamicObject[] details) {
        // Numbers follow detail order and then row order. Duplicates are kept.
        List<String> numbers = new ArrayList<>();
        for (DynamicObject detail : details) {
            detail.getDynamicObjectCollection("recedbillentry").forEach(entry -> numbers.add(entry.getString("e_recedbillnumber")));
        }
        return numbers;
    }

    /**
     * 按对账分录重算业务单据的已匹配金额、未匹配金额和匹配标识，不计所列交易明细的分录
     */
    public static void initMatchAmountInCancelMatch(List<Long> transDetailIds, DynamicObject bill, String businessType) {
        // Bills without a matchamountpay field are left unchanged.
        if (!bill.containsProperty("matchamountpay")) {
            return;
        }
        // Sums the matched amounts of the bank check rows whose detail id is not being cancelled.
        // With actamount 100 and rows of 30 for detail 1 and 50 for detail 2, cancelling [2]
        // leaves matched 30 and unmatched 70.
        BigDecimal matched = bill.getDynamicObjectCollection("bankcheckentity").stream()
                .filter(row -> !transDetailIds.contains(row.getLong("edetailid")))
                .map(row -> row.getBigDecimal("ematchamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal unmatched = bill.getBigDecimal("actamount").subtract(matched);
        bill.set("matchamountpay", matched);
        bill.set("unmatchamountpay", unmatched);
        // Zero matched is tested first, so it gives NONE even when actamount is 0. In the example,
        // 30 matched with 70 left gives SOME, while 0 or less left gives ALL.
        bill.set("matchflag", (matched.signum() == 0 ? AutoMatchFlagEnum.NONE : unmatched.signum() > 0 ? AutoMatchFlagEnum.SOME : AutoMatchFlagEnum.ALL).getValue());
    }
}
