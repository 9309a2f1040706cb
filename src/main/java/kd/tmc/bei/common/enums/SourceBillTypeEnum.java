/*
 * Entity names of the business bill types a transaction detail can come from. Unlike
 * AutoMatchBillEnum, it has no exchange bill.
 */
package kd.tmc.bei.common.enums;

/**
 * 业务单据类型
 */
public enum SourceBillTypeEnum {

    RECBILL("cas_recbill"),
    PAYBILL("cas_paybill"),
    AGENTPAYBILL("cas_agentpaybill"),
    TRANSUPBILL("fca_transupbill"),
    TRANSDOWNBILL("fca_transdownbill"),
    TRANSHANDLEBILL("ifm_transhandlebill");

    private final String value;

    SourceBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
