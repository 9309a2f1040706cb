/*
 * Holds a balance request. The ids are filled from the incoming message, and the account and
 * currency objects are set later. queryBatchBalance reads only the objects and reports an error
 * while either is null.
 */
package kd.tmc.bei.business.opservice.queryinfo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 余额查询信息：消息带来的请求、账户和币种的id，以及加载后的账户和币种
 */
public class BalanceQueryInfo {

    /**
     * A primitive, so it defaults to 0. The two ids below are boxed and may be null.
     */
    private long requestId;
    private Long bankAcctId;
    private Long currencyId;
    private DynamicObject bankAcct;
    private DynamicObject currency;

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public Long getBankAcctId() {
        return bankAcctId;
    }

    public void setBankAcctId(Long bankAcctId) {
        this.bankAcctId = bankAcctId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public DynamicObject getBankAcct() {
        return bankAcct;
    }

    public void setBankAcct(DynamicObject bankAcct) {
        this.bankAcct = bankAcct;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }
}
