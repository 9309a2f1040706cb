/*
 * Stand-in of the SDK's extension point: a plugin answers the extra detail fields to write back.
 */
package kd.sdk.tmc.bei.extpoint.transdetail;

import java.util.List;
import java.util.Map;

import kd.sdk.tmc.bei.util.AutoMatchInfoParam;

public interface IAutoMatchWriteBackInterface {

    Map<String, Object> writeBackFieldExt(List<AutoMatchInfoParam> params, boolean isDoExecute);
}
