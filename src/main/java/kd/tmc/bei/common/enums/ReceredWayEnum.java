/*
 * String codes "1" to "11" for how a transaction detail was received or paid.
 * RecedBillTccServiceImpl checks for AUTOMATCH ("4") to decide whether to set match results.
 */
package kd.tmc.bei.common.enums;

/**
 * 交易明细的收付方式
 */
public enum ReceredWayEnum {

    RULE("1"),
    HAND("2"),
    HANDMERGE("3"),
    AUTOMATCH("4"),
    HANDMATCH("5"),
    BEIPAY("6"),
    DIFFERMATCH("7"),
    REVERSEMATCH("8"),
    SINGLEMATCH("9"),
    AUTOWRITEOFF("10"),
    HANDWRITEOFF("11");

    private final String value;

    ReceredWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
