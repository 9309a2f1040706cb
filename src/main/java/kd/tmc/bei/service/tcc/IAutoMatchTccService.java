package kd.tmc.bei.service.tcc;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

/**
 * 匹配TCC分支的单据服务：加锁/释放、写入匹配结果、撤销匹配
 */
public interface IAutoMatchTccService {

    /**
     * 按锁阶段锁定或释放所列单据，全部成功时返回true
     */
    boolean lockOrRelease(TccLockEnum lock, List<AutoMatchInfoParam> tAutoMatchInfoParamList, String version);

    /**
     * 将匹配结果写到单据上
     */
    void update(DynamicObject tRecedBill, AutoMatchInfoParam tAutoMatchInfoParam, String receredway, CommonParam tComParam);

    /**
     * 撤销所列匹配记录的匹配
     */
    void cancel(List<AutoMatchInfoParam> tAutoMatchInfoParamList);
}
