/*
 * Calls the bank gateway for balances and transaction details and saves what it returns.
 * queryBatchBalance keeps one balance record per account, currency and day, and overwrites its
 * amount on each call. downTransDetails fetches one page per call and moves the page number and
 * last-page flag on the passed DetailQueryInfo, so a caller repeats the call with the same object
 * until it reports the last page. Only IllegalArgumentException is turned into an error message;
 * any other exception reaches the caller.
 */
package kd.tmc.bei.business.ebservice.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.webapi.BankGateway;
import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;

/**
 * 银行服务：向银企网关查询余额和交易明细，并保存结果
 */
public class EBBankService {

    /**
     * 查询账户币种的当日余额，保存为余额记录；返回网关的错误信息，成功时为空
     */
    public BalanceResult queryBatchBalance(BalanceQueryInfo queryInfo, DynamicObject[] queryRequests) {
        // The error message starts empty and stays empty on success.
        BalanceResult result = new BalanceResult();
        try {
            DynamicObject bankAcct = queryInfo.getBankAcct();
            DynamicObject currency = queryInfo.getCurrency();
            // A missing account or currency throws here and ends up as the result's error message,
            // before any gateway call.
            checkAccount(bankAcct, currency);
            // The lookup and any new record use the same today value, so repeated queries on that
            // day update one record instead of adding more.
            Date today = DateUtils.getDataFormat(new Date(), true);
            DynamicObject balance = BusinessDataServiceHelper.loadSingle("bei_bankbalance", "id,amount",
                    new QFilter("accountbank", "=", bankAcct.getPkValue()).and("currency", "=", currency.getPkValue())
                            .and("bizdate", "=", today).toArray());
            // No record for that day yet, so a new one is filled with account, currency and date
            // before the amount is set.
            if (balance == null) {
                balance = new DynamicObject(EntityMetadataCache.getDataEntityType("bei_bankbalance"));
                balance.set("accountbank", bankAcct);
                balance.set("currency", currency);
                balance.set("bizdate", today);
            }
            // The gateway is queried by the account and currency numbers, not their ids.
            balance.set("amount", BankGateway.queryBalance(bankAcct.getString("number"), currency.getString("number")));
            SaveServiceHelper.save(new DynamicObject[]{balance});
        } catch (IllegalArgumentException e) {
            // Falls back to the exception's toString when it has no message, so the error text is
            // never null here.
            result.setErrMsg(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return result;
    }

    /**
     * 下载一页交易明细（页码随之加一），新明细保存为待处理的交易明细
     */
    public TransDetailResult downTransDetails(DetailQueryInfo queryInfo, DynamicObject[] queryRequests) {
        TransDetailResult result = new TransDetailResult();
        try {
            DynamicObject bankAcct = queryInfo.getBankAcct();
            DynamicObject currency = queryInfo.getCurr();
            checkAccount(bankAcct, currency);
            String acctNo = bankAcct.getString("number");
            String currencyNo = currency.getString("number");
            int pageNum = queryInfo.getPageNum();
            int total = BankGateway.countDetails(acctNo, currencyNo, queryInfo.getBeginDate(), queryInfo.getEndDate());
            List<Detail> details = BankGateway.queryDetails(acctNo, currencyNo, queryInfo.getBeginDate(), queryInfo.getEndDate(), pageNum);
            // The page number advances before the rows are saved, so a failure while saving still
            // leaves the next call on the following page.
            queryInfo.setPageNum(pageNum + 1);
            // The long cast keeps the product from overflowing int. With 45 rows and 20 per page:
            // page 1 gives 20, page 2 gives 40, page 3 gives 60, which is at least 45, so only
            // page 3 is marked last.
            queryInfo.setLastPage((long) pageNum * BankGateway.pageSize() >= total);
            result.setTotalCount(total);
            // Same example: page 1 gives 2000/45 = 44, page 2 gives 88, and page 3 gives 133,
            // which is capped at 100. A total of 0 gives 0 and avoids dividing by zero.
            result.setProgress(total == 0 ? 0 : (int) Math.min(100L, 100L * pageNum * BankGateway.pageSize() / total));
            // Collects the ids of this page that are already stored for the account and currency.
            Set<String> stored = new HashSet<>();
            for (DynamicObject detail : BusinessDataServiceHelper.load("bei_transdetail", "detailid",
                    new QFilter("accountbank", "=", bankAcct.getPkValue()).and("currency", "=", currency.getPkValue())
                            .and("detailid", "in", details.stream().map(Detail::getDetailId).collect(Collectors.toList())).toArray())) {
                stored.add(detail.getString("detailid"));
            }
            List<DynamicObject> newDetails = new ArrayList<>();
            for (Detail detail : details) {
                result.getDetailIds().add(detail.getDetailId());
                result.getDetails().add(detail);
                // Set.add returns false for an id that is already stored or that appeared earlier
                // on this page, so each id is saved once. Every row still goes into the result
                // lists.
                if (stored.add(detail.getDetailId())) {
                    DynamicObject transDetail = new DynamicObject(EntityMetadataCache.getDataEntityType("bei_transdetail"));
                    transDetail.set("accountbank", bankAcct);
                    transDetail.set("currency", currency);
                    transDetail.set("bizdate", detail.getBizDate());
                    transDetail.set("detailid", detail.getDetailId());
                    transDetail.set("uniqueseq", detail.getUniqueSeq());
                    transDetail.set("description", detail.getDescription());
                    transDetail.set("debitamount", detail.getDebitAmount());
                    transDetail.set("creditamount", detail.getCreditAmount());
                    // The unconfirmed amount is the credit amount when it is nonzero, otherwise
                    // the debit amount: credit 0 and debit 80 gives 80.
                    transDetail.set("unconfirmamount", detail.getCreditAmount().signum() != 0 ? detail.getCreditAmount() : detail.getDebitAmount());
                    newDetails.add(transDetail);
                }
            }
            // Runs even when the page had no new rows, with an empty array.
            SaveServiceHelper.save(newDetails.toArray(new DynamicObject[0]));
            queryInfo.setSuccess(true);
        } catch (IllegalArgumentException e) {
            // Marks the query as failed so the caller can tell an error from an empty page.
            queryInfo.setSuccess(false);
            result.setErrMsg(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return result;
    }

    /**
     * Shared precondition of both queries. The exception it throws is the one each query catches.
     */
    private static void checkAccount(DynamicObject bankAcct, DynamicObject currency) {
        if (bankAcct == null || currency == null) {
            throw new IllegalArgumentException("银行账户或币种为空。");
        }
    }
}
