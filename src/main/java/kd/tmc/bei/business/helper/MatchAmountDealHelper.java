/*
 * Adjusts matched amounts and match details on a business bill in memory. The caller saves the
 * bill.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.common.enums.AutoMatchFlagEnum;

/**
 * 业务单据匹配金额与匹配信息的处理
 */
public class MatchAmountDealHelper {

    /**
     * 外币兑换单扣回交易明细的金额（收入金额，没有时为支出金额）
     */
    public static void matchExchangeBill(DynamicObject bill, DynamicObject transDetail) {
        // Uses the credit amount when it is nonzero, otherwise the debit amount: matchamount 100
        // with credit 0 and debit 40 leaves 60. The result is not kept from going below zero.
        BigDecimal amount = transDetail.getBigDecimal("creditamount").signum() != 0 ? transDetail.getBigDecimal("creditamount")
                : transDetail.getBigDecimal("debitamount");
        bill.set("matchamount", bill.getBigDecimal("matchamount").subtract(amount));
    }

    /**
     * 清除业务单据上的匹配信息，给定分录时该分录重置为未匹配
     */
    public static void dealCancelMatchInfo(String businessType, BigDecimal amount, Long entryId, DynamicObject bill, String receredWay) {
        // Bills without this field are left alone, not failed.
        if (bill.containsProperty("matchflagmsg")) {
            bill.set("matchflagmsg", null);
        }
        // An entryId of 0 means no entry to reset. A null entryId throws when it is unboxed for
        // the comparison.
        if (entryId != 0 && bill.containsProperty("entry")) {
            bill.getDynamicObjectCollection("entry").stream().filter(entry -> entry.getLong("id") == entryId)
                    .forEach(entry -> entry.set("entrymatchflag", AutoMatchFlagEnum.NONE.getValue()));
        }
    }
}
