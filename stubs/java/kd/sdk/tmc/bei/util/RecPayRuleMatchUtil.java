/*
 * Stand-in of the product's receive/pay rule engine, which is not here: no rule is configured in
 * it, so it matches no detail and every detail it is asked about is left without a rule name.
 */
package kd.sdk.tmc.bei.util;

import java.util.ArrayList;
import java.util.List;

public class RecPayRuleMatchUtil {

    public static List<MatchResultBean> match(Object[] detailIds) {
        return new ArrayList<>();
    }
}
