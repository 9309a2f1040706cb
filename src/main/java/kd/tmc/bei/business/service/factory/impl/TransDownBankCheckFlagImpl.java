/*
 * Answers the question for fca_transdownbill through one shared instance created when the class
 * loads.
 */
package kd.tmc.bei.business.service.factory.impl;

import kd.tmc.bei.business.service.factory.IBankCheckFlagFromBei;

/**
 * 下拨单的对账标记是否来自银企
 */
public class TransDownBankCheckFlagImpl implements IBankCheckFlagFromBei {

    private static final TransDownBankCheckFlagImpl INSTANCE = new TransDownBankCheckFlagImpl();

    public static TransDownBankCheckFlagImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public Boolean bankCheckFlagFromBei(Long id) {
        // fca_transdownbill is one of the bills listed as kept in the TMC database.
        return IBankCheckFlagFromBei.hasFlag("fca_transdownbill", "bankcheckflag", id);
    }
}
