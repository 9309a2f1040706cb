/*
 * Stand-in of the foundation module's data mutex: the locks held are rows of t_mutex.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;

public class MutexServiceHelper {

    /** Releases the locks of the objects of the entity taken for the operation. */
    public static void batchRelease(List<String> ids, String entity, String operation) {
        DB.executeBatch(DBRouteConst.TMC, "delete from t_mutex where fobjid=? and fentity=? and foperation=?",
                ids.stream().map(id -> new Object[]{id, entity, operation}).collect(Collectors.toList()));
    }
}
