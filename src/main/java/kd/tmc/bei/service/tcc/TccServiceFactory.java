/*
 * Picks the TCC service for an entity and returns a new instance on each call.
 */
package kd.tmc.bei.service.tcc;

import kd.tmc.bei.common.enums.AutoMatchBillEnum;
import kd.tmc.bei.service.tcc.impl.RecedBillTccServiceImpl;
import kd.tmc.bei.service.tcc.impl.TransDetailTccServiceImpl;

/**
 * 按实体取匹配TCC分支的单据服务
 */
public class TccServiceFactory {

    /**
     * 实体对应的服务，没有时为null
     */
    public static IAutoMatchTccService getMatchAutoBiz(String entity) {
        // The transaction-detail entity is checked first.
        if ("bei_transdetail_cas".equals(entity)) {
            return new TransDetailTccServiceImpl();
        }
        // Any bill listed in AutoMatchBillEnum shares one service; any other name yields null.
        if (AutoMatchBillEnum.getByName(entity) != null) {
            return new RecedBillTccServiceImpl();
        }
        return null;
    }
}
