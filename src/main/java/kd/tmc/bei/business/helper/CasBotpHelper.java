/*
 * Writes and deletes rows of t_botp_relation that link a source bill to a target bill. The route's
 * string form is stored in froute on insert and required on delete, so a relation is deleted only
 * through the same route it was saved with.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 交易明细（源单）与业务单据（目标单）的关联关系
 */
public class CasBotpHelper {

    /**
     * 在给定库中保存源单到目标单的关联，每对为（源单id，目标单id）
     */
    public static void batchSaveRelation(DBRoute route, String sourceEntity, String targetEntity, List<Pair<Long, Long>> pairs) {
        // One insert per pair, sent as a single batch. An empty list gives an empty batch.
        DB.executeBatch(route, "insert into t_botp_relation(froute,fsourceentity,fsourceid,ftargetentity,ftargetid) values(?,?,?,?,?)",
                pairs.stream().map(pair -> new Object[]{route.toString(), sourceEntity, pair.getLeft(), targetEntity, pair.getRight()})
                        .collect(Collectors.toList()));
    }

    /**
     * 删除给定库中单据与所列实体单据的关联：isTarget为false时id是源单，实体是目标单，反之亦然
     */
    public static void deleteRation(DBRoute route, Object id, boolean isTarget, String[] entities) {
        // No entities means nothing to delete, and it avoids building an empty IN list.
        if (entities.length == 0) {
            return;
        }
        List<Object> params = new ArrayList<>(List.of(route.toString(), id));
        Collections.addAll(params, (Object[]) entities);
        // With isTarget false and entities {a, b}, this builds "delete from t_botp_relation where
        // froute=? and fsourceid=? and ftargetentity in (?,?)" with the parameters route, id, a
        // and b. The order of params must match the placeholders.
        String sql = "delete from t_botp_relation where froute=? and " + (isTarget ? "ftargetid=? and fsourceentity" : "fsourceid=? and ftargetentity")
                + " in (" + String.join(",", Collections.nCopies(entities.length, "?")) + ")";
        // The single delete is sent as a batch of one.
        DB.executeBatch(route, sql, List.<Object[]>of(params.toArray()));
    }
}
