/*
 * Stand-in of the host platform's upgrade step, called by the upgrade tool after its SQL has run.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
