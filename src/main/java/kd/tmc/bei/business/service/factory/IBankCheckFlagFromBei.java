/*
 * Tells whether a business bill's bank check flag came from the bank link. Each implementation
 * names one entity and delegates to hasFlag, which looks at the bankcheckflag field of the loaded
 * bill.
 */
package kd.tmc.bei.business.service.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 业务单据的对账标记是否来自银企
 */
public interface IBankCheckFlagFromBei {

    Boolean bankCheckFlagFromBei(Long id);

    /**
     * 单据存在且其对账标记字段有值
     */
    static Boolean hasFlag(String entity, String flagField, Long id) {
        // A bill that does not exist gives false, as does an empty flag.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
        return bill != null && EmptyUtil.isNoEmpty(bill.getString(flagField));
    }
}
