/*
 * Singleton that answers whether a transaction handling bill's bank check flag came from the
 * bank-enterprise side. It calls the interface's shared hasFlag check with entity
 * ifm_transhandlebill and field beibankcheckflag.
 */
package kd.tmc.bei.business.service.factory.impl;

import kd.tmc.bei.business.service.factory.IBankCheckFlagFromBei;

/**
 * 交易处理单的对账标记是否来自银企
 */
public class TransHandleBankCheckFlagImpl implements IBankCheckFlagFromBei {

    private static final TransHandleBankCheckFlagImpl INSTANCE = new TransHandleBankCheckFlagImpl();

    public static TransHandleBankCheckFlagImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public Boolean bankCheckFlagFromBei(Long id) {
        return IBankCheckFlagFromBei.hasFlag("ifm_transhandlebill", "beibankcheckflag", id);
    }
}
