/*
 * Match state of a business bill, stored as a code from "0" (none) to "2" (all).
 */
package kd.tmc.bei.common.enums;

/**
 * 业务单据的匹配标识：未匹配、部分匹配、全部匹配
 */
public enum AutoMatchFlagEnum {

    NONE("0"),
    SOME("1"),
    ALL("2");

    private final String value;

    AutoMatchFlagEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
