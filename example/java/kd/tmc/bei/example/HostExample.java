/*
 * Does the host platform's part for each job, and no more: loads a SQL data file into the database
 * that kd.db.url names and calls the job's start class as the platform would.
 */
package kd.tmc.bei.example;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.h2.tools.RunScript;

import kd.bos.db.DB;
import kd.tmc.bei.service.UpdateBalanceEndDateService;

public class HostExample {

    public static void main(String[] args) throws Exception {
        switch (args[0]) {
            case "load":
                load(args[1]);
                break;
            case "upgrade":
                load(args[1]);
                upgrade();
                break;
            default:
                throw new IllegalArgumentException("unknown command " + args[0]);
        }
    }

    private static void load(String file) throws Exception {
        try (Reader reader = Files.newBufferedReader(Paths.get(file))) {
            DB.execute(connection -> RunScript.execute(connection, reader));
        }
    }

    /** Calls the upgrade step as the upgrade tool does, then waits for its background task. */
    private static void upgrade() throws InterruptedException {
        System.out.println(new UpdateBalanceEndDateService().afterExecuteSqlWithResult("1.0", "1", "tmc", "example.sql"));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("UpdateBalanceEndDateService".equals(thread.getName())) {
                thread.join();
            }
        }
    }
}
