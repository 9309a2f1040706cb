/*
 * Stand-in of the foundation module's received states of a detail: '0' pending, '3' accounted.
 */
package kd.tmc.fbp.common.enums;

public enum ReceredtypeEnum {

    Pending("0"),
    ACCOUNTED("3");

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
