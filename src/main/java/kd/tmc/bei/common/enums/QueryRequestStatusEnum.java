/*
 * Status codes of a bank query request; the tests expect "0" before processing, "1" after success
 * and "2" after failure.
 */
package kd.tmc.bei.common.enums;

/**
 * 查询请求状态
 */
public enum QueryRequestStatusEnum {

    NOSTART("0"),
    SUCCESS("1"),
    FAILED("2");

    private final String value;

    QueryRequestStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
