/*
 * Serializable value object for one pairing between a bank transaction detail and a business bill
 * or bill entry. It also carries the amount, check flag and business date that the match writes.
 * RecedBillTccServiceImpl reads it: lockOrRelease collects recedBillId values to lock, and update
 * copies the amount, flag and date onto the bill.
 */
package kd.tmc.bei.common.param;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 交易明细与接收单据（业务单据）的一条匹配记录
 */
public class AutoMatchInfoParam implements Serializable {

    /**
     * Fixed serial version, so serialized instances stay readable as long as the fields do not
     * change.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Passed with the receive/pay way to getBunessType to build the bill's matchflagmsg text.
     */
    private String sourceEntity;
    private String transDetailNumber;
    private Long transDetailId;
    /**
     * Entity name of the business bill. lockOrRelease reads it from the first item for the whole
     * list, and update uses it to pick the flag field and the entry collection.
     */
    private String recedBillType;
    private String recedBillNumber;
    /**
     * Defaults to 0 rather than null.
     */
    private Long recedBillId = 0L;
    /**
     * The default 0 means no entry line; update then changes only the header. Keep it non-null,
     * because update unboxes it in comparisons.
     */
    private Long recedBillEntryId = 0L;
    private Long currency;
    private String traceType;
    /**
     * Treated as zero by update when null.
     */
    private BigDecimal amount;
    /**
     * Merged into the bill's existing flag. In the tests, F1 and then F2 on one bill give "F1,F2".
     */
    private String bankCheckFlag;
    /**
     * Written by update to the bill's acttradedate and to the matched entry's date fields.
     */
    private Date bizDate;
    private String thisOpnumber;
    private String direction;
    private String differMatchSourceEntity;

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public String getTransDetailNumber() {
        return transDetailNumber;
    }

    public void setTransDetailNumber(String transDetailNumber) {
        this.transDetailNumber = transDetailNumber;
    }

    public Long getTransDetailId() {
        return transDetailId;
    }

    public void setTransDetailId(Long transDetailId) {
        this.transDetailId = transDetailId;
    }

    public String getRecedBillType() {
        return recedBillType;
    }

    public void setRecedBillType(String recedBillType) {
        this.recedBillType = recedBillType;
    }

    public String getRecedBillNumber() {
        return recedBillNumber;
    }

    public void setRecedBillNumber(String recedBillNumber) {
        this.recedBillNumber = recedBillNumber;
    }

    public Long getRecedBillId() {
        return recedBillId;
    }

    public void setRecedBillId(Long recedBillId) {
        this.recedBillId = recedBillId;
    }

    public Long getRecedBillEntryId() {
        return recedBillEntryId;
    }

    public void setRecedBillEntryId(Long recedBillEntryId) {
        this.recedBillEntryId = recedBillEntryId;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public String getTraceType() {
        return traceType;
    }

    public void setTraceType(String traceType) {
        this.traceType = traceType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public void setBankCheckFlag(String bankCheckFlag) {
        this.bankCheckFlag = bankCheckFlag;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public String getThisOpnumber() {
        return thisOpnumber;
    }

    public void setThisOpnumber(String thisOpnumber) {
        this.thisOpnumber = thisOpnumber;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getDifferMatchSourceEntity() {
        return differMatchSourceEntity;
    }

    public void setDifferMatchSourceEntity(String differMatchSourceEntity) {
        this.differMatchSourceEntity = differMatchSourceEntity;
    }

    @Override
    public String toString() {
        // Shows only the ids, bill type and amount; numbers, flag, dates and direction are left
        // out.
        return "AutoMatchInfoParam{transDetailId=" + transDetailId + ", recedBillType=" + recedBillType + ", recedBillId=" + recedBillId
                + ", recedBillEntryId=" + recedBillEntryId + ", amount=" + amount + "}";
    }
}
