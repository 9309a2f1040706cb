/*
 * Upgrade step that fills in the end date of historical bank balance rows after the upgrade SQL
 * has run. The work is handed to a background thread and the result is returned at once, so the
 * closing log message means only that the task was submitted. The task finds each bank account
 * that still has balance rows without an end date and handles one account at a time. Each row gets
 * the business date of the next later row for the same account and currency.
 */
package kd.tmc.bei.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.ListUtils;

/**
 * 余额表结束日期历史数据升级
 */

public class UpdateBalanceEndDateService implements IUpgradeService {


    private final static Log logger = LogFactory.getLog(UpdateBalanceEndDateService.class);

    /**
     * 数据库脚本执行之后，异步为余额表历史数据补充结束日期
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The result is set at warning level; only an exception while submitting the task marks it
        // unsuccessful, because errors inside the thread are not caught by this try.
        result.setEl("warning");
        result.setLog("kd.tmc.bei.service.UpdateBalanceEndDateService");
        result.setLog(ResManager.loadKDString("开始执行余额结束日期历史数据升级","UpdateBalanceEndDateService_0",
                "tmc-bei-mservice"));
        try {
            ThreadPools.executeOnceIncludeRequestContext("UpdateBalanceEndDateService",() -> {
                logger.info("UpdateBalanceEndDateService异步线程开始执行：starttime" + System.currentTimeMillis());
                //group by 得到去重账户，一次循环处理一个账户
                String sql = "select faccountbankid as accountbank from t_bei_bankbalance where faccountbankid>0 and fcurrencyid>0 and fbizdate is not null and fenddate is null";
                DataSet accountDs = DB.queryDataSet("UpdateBalanceEndDateService.getAccontBank", DBRouteConst.TMC, sql).
                        groupBy(new String[]{"accountbank"}).
                        finish();
                int i = 0;
                try {
                    for (Row account : accountDs) {
                        Long accountId = account.getLong("accountbank");
                        dealOneAccount(accountId);
                        i++;
                    }
                } finally {
                    accountDs.close();
                }
                logger.info("UpdateBalanceEndDateService.updateAccountSize:  " + i);
                logger.info("UpdateBalanceEndDateService异步线程开始执行：endtime" + System.currentTimeMillis());
            });
            result.setLog(ResManager.loadKDString("结束执行余额结束日期历史数据升级","UpdateBalanceEndDateService_1",
                    "tmc-bei-mservice"));
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.info(e.getMessage());
            logger.info(result.getErrorInfo());
        }
        return result;
    }

    /**
     * 处理一个账户 将账户币种分组 order by bizdate 给结束日期赋值
     * @param accountId 账户id
     */
    private void dealOneAccount(Long accountId){
        long startTime = System.currentTimeMillis();
        logger.info("UpdateBalanceEndDateService.dealOneAccount begin accountId:" + accountId);
        // All dated rows of the account are loaded, including rows that already have an end date,
        // newest first within each currency.
        String sql = "select fid,faccountbankid,fcurrencyid,fbizdate,fenddate from t_bei_bankbalance where fcurrencyid>0 and fbizdate is not null and faccountbankid=? order by faccountbankid,fcurrencyid,fbizdate desc";
        DataSet balanceDs = DB.queryDataSet("UpdateBalanceEndDateService.dealOneAccount", DBRouteConst.TMC, sql,new Object[]{accountId});
        //需要更新 循环为每条数据的结束日期赋值
        String updateSql = "update t_bei_bankbalance set fenddate=? where fid=?";
        Map<String,Date> endMap=new HashMap<>(2);
        // The newest row of each account and currency has no later row, so it gets this far-future
        // date.
        Date maxDate=DateUtils.stringToDate("9999-12-31","yyyy-MM-dd");
        // count runs on a copy so that balanceDs can still be iterated below; the count sizes the
        // parameter list.
        DataSet countDs = balanceDs.copy();
        int size = countDs.count("fid", false);
        countDs.close();
        List<Object[]> paramsList = new ArrayList<>(size);
        // Each row takes the date stored by the row before it, then stores its own; rows of one
        // currency dated 3 Mar, 1 Mar and 27 Feb get 9999-12-31, 3 Mar and 1 Mar.
        for(Row balance:balanceDs){
            // Including the currency in the key makes each currency's chain restart at maxDate.
            String key=balance.getLong("faccountbankid")+"#"+balance.getLong("fcurrencyid");
            Date endDate = endMap.getOrDefault(key, maxDate);
            Object[] paramArr = new Object[]{endDate,balance.getLong("fid")};
            paramsList.add(paramArr);
            endMap.put(key,balance.getDate("fbizdate"));
        }
        balanceDs.close();

        // All batches for one account run in one new transaction, rolled back as a whole when one
        // fails; a rethrown error leaves the lambda, so the remaining accounts are not processed.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                //防止每次量太大，分批执行 3000一批
                List<List<Object[]>> paramsSplitList = ListUtils.splitList(paramsList, 3000L);
                for(List<Object[]> paList:paramsSplitList){
                    DB.executeBatch(DBRouteConst.TMC,updateSql,paList);
                }
            } catch (Throwable e) {
                txHandle.markRollback();
                throw e;
            }
        }

        logger.info("UpdateBalanceEndDateService.dealOneAccount end accountId:  " + accountId+"updateRowSize:  " + size+"cost time:  " + (System.currentTimeMillis()-startTime));

    }


}
