/*
 * Does the host platform's part for each job, and no more: loads a SQL data file into the database
 * that kd.db.url names and calls the job's start class as the platform would.
 */
package kd.tmc.bei.example;

import java.io.Reader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.h2.tools.RunScript;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.bei.service.AutoMatchBillTCCService;
import kd.tmc.bei.service.AutoMatchDetailTCCService;
import kd.tmc.bei.service.TransDetailMatchService;
import kd.tmc.fbp.service.consistency.bean.RecPayConsistencyCtx;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.mservice.MQ.BalanceScheduleConsumer;
import kd.tmc.bei.mservice.MQ.DetailScheduleConsumer;
import kd.tmc.bei.mservice.MQ.MatchScheduleConsumer;
import kd.tmc.bei.service.UpdateBalanceEndDateService;

/**
 * Plays the host for each job: main turns the command-line words into the input that job expects
 * and calls it directly, printing each outcome.
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        // args[0] picks the job. Too few arguments throw ArrayIndexOutOfBoundsException, and a bad
        // number or date throws while it is parsed.
        switch (args[0]) {
            case "load":
                load(args[1]);
                break;
            case "upgrade":
                // The data is loaded before the upgrade step so that it finds rows to work on.
                load(args[1]);
                upgrade();
                break;
            case "balance":
                BalanceQueryInfo balanceQueryInfo = new BalanceQueryInfo();
                // Arguments are the request id, the bank account id and the currency id. Only the
                // ids are set here.
                balanceQueryInfo.setRequestId(Long.parseLong(args[1]));
                balanceQueryInfo.setBankAcctId(Long.valueOf(args[2]));
                balanceQueryInfo.setCurrencyId(Long.valueOf(args[3]));
                deliver(new BalanceScheduleConsumer(), balanceQueryInfo);
                break;
            case "detail":
                Map<String, Object> param = new HashMap<>();
                param.put("requestid", Long.valueOf(args[1]));
                param.put("accountbank", Long.valueOf(args[2]));
                param.put("currency", Long.valueOf(args[3]));
                // Dates must be written as yyyy-mm-dd for java.sql.Date.valueOf. downloadFromBank
                // goes in as the raw string.
                param.put("begindate", java.sql.Date.valueOf(args[4]));
                param.put("enddate", java.sql.Date.valueOf(args[5]));
                param.put("downloadFromBank", args[6]);
                deliver(new DetailScheduleConsumer(), param);
                break;
            case "ofd2pdf":
                // The message is a bare Long id.
                deliver(new MatchScheduleConsumer(), Long.valueOf(args[1]));
                break;
            case "match":
            case "unmatch":
                // Arguments are the version, then the received way, then zero or more items. With
                // exactly three arguments the item list is empty.
                coordinate("match".equals(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
                break;
            case "cancelmatch":
                RecPayConsistencyCtx context = new RecPayConsistencyCtx();
                context.setRecPayName(args[1]);
                // The transaction-detail entity is fixed, and every argument after the first is a
                // detail id.
                context.setTransDetailName("bei_transdetail_cas");
                context.setTransDetailIds(Arrays.stream(args, 2, args.length).map(Long::valueOf).collect(Collectors.toList()));
                new TransDetailMatchService().cancelMatch(context);
                System.out.println("cancelMatch: ok");
                break;
            default:
                throw new IllegalArgumentException("unknown command " + args[0]);
        }
    }

    /** Delivers the message as the platform's MQ does, with an acker that prints the outcome. */
    private static void deliver(MessageConsumer consumer, Object message) {
        // Every message carries the same id, so each ack or discard line prints example-message.
        consumer.onMessage(message, "example-message", false, new MessageAcker() {
            @Override
            public void ack(String messageId) {
                System.out.println("ack " + messageId);
            }

            @Override
            public void discard(String messageId) {
                System.out.println("discard " + messageId);
            }
        });
    }

    /**
     * Runs the match or unmatch branches as the distributed-transaction coordinator does: every Try,
     * then every confirm, or every cancel once a Try fails, each phase of each branch in its own
     * transaction. The bill branch goes first, since its unmatch reads how each detail was matched
     * before the detail branch resets it. Items are detailId:billType:billId:amount[:billEntryId[:bankCheckFlag]]; unmatch
     * deletes the draft bills of rule or hand details when -DisDeleteWork=true.
     */
    private static void coordinate(boolean doExecute, String version, String receredway, String[] items) {
        List<AutoMatchInfoParam> infos = new ArrayList<>();
        for (String item : items) {
            // An item with fewer than four parts throws ArrayIndexOutOfBoundsException.
            // "101:cas_paybill:202:50.00" gives entry id 0 and no bank check flag.
            String[] part = item.split(":");
            AutoMatchInfoParam info = new AutoMatchInfoParam();
            info.setSourceEntity("bei_transdetail");
            info.setTransDetailId(Long.valueOf(part[0]));
            info.setRecedBillType(part[1]);
            info.setRecedBillId(Long.valueOf(part[2]));
            // The bill is loaded under its mapped type, so a payment-bill variant is read as
            // cas_paybill.
            info.setRecedBillNumber(BusinessDataServiceHelper.loadSingle(info.getRecedBillId(), AutoMatchServiceHelper.getRecedBillType(part[1])).getString("billno"));
            info.setAmount(new BigDecimal(part[3]));
            info.setRecedBillEntryId(part.length > 4 ? Long.valueOf(part[4]) : 0L);
            info.setBankCheckFlag(part.length > 5 ? part[5] : null);
            // The business date comes from the stored detail, not from the item.
            info.setBizDate(BusinessDataServiceHelper.loadSingle(info.getTransDetailId(), "bei_transdetail").getDate("bizdate"));
            infos.add(info);
        }
        CommonParam param = new CommonParam();
        param.put("DoExecute", String.valueOf(doExecute));
        param.put("version", version);
        // The version also serves as the idempotency key, so two runs with the same version share
        // one key.
        param.put("idempotentKey", version);
        param.put("receredway", receredway);
        // Reads the isDeleteWork system property and passes the text "false" when it is unset.
        param.put("isDeleteWork", System.getProperty("isDeleteWork", "false"));
        param.put(AutoMatchServiceHelper.AUTO_MATCH_INFO_LIST, infos);
        List<TCCAdapterService> branches = List.of(new AutoMatchBillTCCService(), new AutoMatchDetailTCCService());
        boolean tried = true;
        for (TCCAdapterService branch : branches) {
            // Because of the short-circuit, once a Try fails no later branch runs its Try, yet
            // every branch is then cancelled.
            tried = tried && phase("Try", branch, () -> branch.Try(param));
        }
        for (TCCAdapterService branch : branches) {
            if (tried) {
                // Results of confirm and cancel are not checked, so a failing branch does not stop
                // the next one.
                phase("confirm", branch, () -> branch.confirm(param, null));
            } else {
                phase("cancel", branch, () -> branch.cancel(param));
            }
        }
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions, which the branch methods may throw.
     */
    private interface Phase {
        void run() throws Exception;
    }

    private static boolean phase(String name, TCCAdapterService branch, Phase phase) {
        // Each phase gets its own new transaction, closed when the block ends.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                phase.run();
                System.out.println(branch.getClass().getSimpleName() + " " + name + ": ok");
                return true;
            } catch (Exception e) {
                // Marks the rollback before the handle closes, so a failed phase's writes are
                // undone. Only Exception is caught, so an Error still propagates.
                tx.markRollback();
                System.out.println(branch.getClass().getSimpleName() + " " + name + ": failed, " + e.getMessage());
                return false;
            }
        }
    }

    private static void load(String file) throws Exception {
        try (Reader reader = Files.newBufferedReader(Paths.get(file))) {
            // H2's RunScript runs the file's SQL on the connection that DB provides, and the
            // reader is closed afterwards.
            DB.execute(connection -> RunScript.execute(connection, reader));
        }
    }

    /** Calls the upgrade step as the upgrade tool does, then waits for its background task. */
    private static void upgrade() throws InterruptedException {
        System.out.println(new UpdateBalanceEndDateService().afterExecuteSqlWithResult("1.0", "1", "tmc", "example.sql"));
        // Only threads alive at this moment are checked. With none named that way the method
        // returns at once, and a thread started later is not awaited.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("UpdateBalanceEndDateService".equals(thread.getName())) {
                thread.join();
            }
        }
    }
}
