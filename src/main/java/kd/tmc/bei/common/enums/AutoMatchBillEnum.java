/*
 * Lists the business bill entities that can be received or paid automatically after matching, each
 * with the operation key that does it and the one that undoes it. Receipt-side bills use
 * rec/cancelrec and payment-side bills use pay/cancelpay.
 */
package kd.tmc.bei.common.enums;

/**
 * 可自动收付款的业务单据：实体、自动收付款操作、取消收付款操作
 */
public enum AutoMatchBillEnum {

    RECBILL("cas_recbill", "rec", "cancelrec"),
    PAYBILL("cas_paybill", "pay", "cancelpay"),
    AGENTPAYBILL("cas_agentpaybill", "pay", "cancelpay"),
    TRANSUPBILL("fca_transupbill", "rec", "cancelrec"),
    TRANSDOWNBILL("fca_transdownbill", "pay", "cancelpay"),
    EXCHANGEBILL("cas_exchangebill", "pay", "cancelpay"),
    TRANSHANDLEBILL("ifm_transhandlebill", "pay", "cancelpay");

    private final String name;
    private final String autoRecPayOperateKey;
    private final String cancelPayOpKey;

    AutoMatchBillEnum(String name, String autoRecPayOperateKey, String cancelPayOpKey) {
        this.name = name;
        this.autoRecPayOperateKey = autoRecPayOperateKey;
        this.cancelPayOpKey = cancelPayOpKey;
    }

    public String getName() {
        return name;
    }

    public String getAutoRecPayOperateKey() {
        return autoRecPayOperateKey;
    }

    public String getCancelPayOpKey() {
        return cancelPayOpKey;
    }

    /**
     * 实体对应的枚举，没有时为null
     */
    public static AutoMatchBillEnum getByName(String name) {
        // Linear scan over the seven constants. A null or unknown entity name matches none and
        // yields null, so "cas_exchangebill" gives EXCHANGEBILL while "bei_transdetail_cas" gives
        // null.
        for (AutoMatchBillEnum bill : values()) {
            if (bill.name.equals(name)) {
                return bill;
            }
        }
        return null;
    }
}
