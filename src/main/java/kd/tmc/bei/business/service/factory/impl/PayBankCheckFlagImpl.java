/*
 * Answers the question for cas_paybill through one shared instance created when the class loads.
 */
package kd.tmc.bei.business.service.factory.impl;

import kd.tmc.bei.business.service.factory.IBankCheckFlagFromBei;

/**
 * 付款单的对账标记是否来自银企
 */
public class PayBankCheckFlagImpl implements IBankCheckFlagFromBei {

    private static final PayBankCheckFlagImpl INSTANCE = new PayBankCheckFlagImpl();

    public static PayBankCheckFlagImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public Boolean bankCheckFlagFromBei(Long id) {
        // Checks cas_paybill itself. Its variants map to this entity only through
        // AutoMatchServiceHelper.
        return IBankCheckFlagFromBei.hasFlag("cas_paybill", "bankcheckflag", id);
    }
}
