/*
 * Answers the question for cas_agentpaybill through one shared instance created when the class
 * loads.
 */
package kd.tmc.bei.business.service.factory.impl;

import kd.tmc.bei.business.service.factory.IBankCheckFlagFromBei;

/**
 * 代发付款单的对账标记是否来自银企
 */
public class AgentBankCheckFlagImpl implements IBankCheckFlagFromBei {

    private static final AgentBankCheckFlagImpl INSTANCE = new AgentBankCheckFlagImpl();

    public static AgentBankCheckFlagImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public Boolean bankCheckFlagFromBei(Long id) {
        // True only when the agent pay bill exists and its bankcheckflag is not empty.
        return IBankCheckFlagFromBei.hasFlag("cas_agentpaybill", "bankcheckflag", id);
    }
}
