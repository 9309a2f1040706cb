/*
 * Deletes stored transaction details that the bank no longer returns for one account and currency,
 * within the date range of the DetailQueryParam given at construction. Stored details are loaded,
 * filtered in memory against the ids the bank returned, and removed in a single delete operation.
 */
package kd.tmc.bei.business.ebservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.opservice.param.DetailQueryParam;

/**
 * 交易明细查询服务
 */
public class EBDetailQueryService {

    private final DetailQueryParam queryParam;

    public EBDetailQueryService(DetailQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    /**
     * 删除账户币种在查询日期范围内、银行已不再返回的交易明细：明细id和唯一流水号都不在返回之列
     */
    public void deleteNoExistDetail(DynamicObject bankAcct, DynamicObject currency, List<String> detailIds, List<String> uniqueSeqIds) {
        List<Object> noExistIds = new ArrayList<>();
        // Loads every detail of the account and currency with no date condition, so the date range
        // is applied per row below.
        for (DynamicObject detail : BusinessDataServiceHelper.load("bei_transdetail", "id,bizdate,detailid,uniqueseq",
                new QFilter("accountbank", "=", bankAcct.getPkValue()).and("currency", "=", currency.getPkValue()).toArray())) {
            // Both ends count as inside the range: with a range of the 1st to the 31st, details
            // dated on the 1st and on the 31st are candidates. A null begin or end date makes
            // Date.before or Date.after throw.
            boolean inRange = !detail.getDate("bizdate").before(queryParam.getBeginDate()) && !detail.getDate("bizdate").after(queryParam.getEndDate());
            // A detail survives if either its detail id or its unique sequence is still among the
            // bank's values, so a row is deleted only when both are missing.
            if (inRange && !detailIds.contains(detail.getString("detailid")) && !uniqueSeqIds.contains(detail.getString("uniqueseq"))) {
                noExistIds.add(detail.getPkValue());
            }
        }
        // The delete operation runs only when at least one row qualifies.
        if (!noExistIds.isEmpty()) {
            OperationServiceHelper.executeOperate("delete", "bei_transdetail", noExistIds.toArray(), OperateOption.create());
        }
    }
}
