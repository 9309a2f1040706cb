/*
 * Stand-in of the SDK's rule match result: a detail id and the rule name it now matches.
 */
package kd.sdk.tmc.bei.util;

public class MatchResultBean {

    private final Object id;
    private final String newRuleName;

    public MatchResultBean(Object id, String newRuleName) {
        this.id = id;
        this.newRuleName = newRuleName;
    }

    public Object getId() {
        return id;
    }

    public String getNewRuleName() {
        return newRuleName;
    }
}
