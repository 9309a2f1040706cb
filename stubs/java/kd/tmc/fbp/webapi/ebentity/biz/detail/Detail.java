/*
 * Stand-in of the foundation module's bank transaction detail, as the bank gateway returns it.
 */
package kd.tmc.fbp.webapi.ebentity.biz.detail;

import java.math.BigDecimal;
import java.util.Date;

public class Detail {

    private final String detailId;
    private final String uniqueSeq;
    private final Date bizDate;
    private final BigDecimal debitAmount;
    private final BigDecimal creditAmount;
    private final String description;

    public Detail(String detailId, String uniqueSeq, Date bizDate, BigDecimal debitAmount, BigDecimal creditAmount, String description) {
        this.detailId = detailId;
        this.uniqueSeq = uniqueSeq;
        this.bizDate = bizDate;
        this.debitAmount = debitAmount;
        this.creditAmount = creditAmount;
        this.description = description;
    }

    public String getDetailId() {
        return detailId;
    }

    public String getUniqueSeq() {
        return uniqueSeq;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public BigDecimal getDebitAmount() {
        return debitAmount;
    }

    public BigDecimal getCreditAmount() {
        return creditAmount;
    }

    public String getDescription() {
        return description;
    }
}
