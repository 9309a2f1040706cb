/*
 * Singleton that answers whether a transfer-up bill's bank check flag came from the
 * bank-enterprise side. It calls the interface's shared hasFlag check with entity fca_transupbill
 * and field bankcheckflag.
 */
package kd.tmc.bei.business.service.factory.impl;

import kd.tmc.bei.business.service.factory.IBankCheckFlagFromBei;

/**
 * 上划单的对账标记是否来自银企
 */
public class TransUpBankCheckFlagImpl implements IBankCheckFlagFromBei {

    private static final TransUpBankCheckFlagImpl INSTANCE = new TransUpBankCheckFlagImpl();

    public static TransUpBankCheckFlagImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public Boolean bankCheckFlagFromBei(Long id) {
        return IBankCheckFlagFromBei.hasFlag("fca_transupbill", "bankcheckflag", id);
    }
}
