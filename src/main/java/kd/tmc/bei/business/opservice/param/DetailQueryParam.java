/*
 * Carries the date range of a transaction-detail query. EBDetailQueryService treats both dates as
 * inclusive, and both must be set before it runs.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;

/**
 * 交易明细查询参数：查询的日期范围
 */
public class DetailQueryParam {

    private Date beginDate;
    private Date endDate;

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
