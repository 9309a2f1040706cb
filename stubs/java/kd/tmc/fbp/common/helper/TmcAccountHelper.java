/*
 * Stand-in of the foundation module's bank account helper.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class TmcAccountHelper {

    /** The id of the organisation that created the bank account, or null without an account. */
    public static Long getCreateOrgByBankAcct(DynamicObject accountBank) {
        return accountBank == null ? null : accountBank.getLong("createorg");
    }
}
