package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.kdtx.common.CommonParam;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.common.constant.DBRouteConst;

/**
 * 匹配TCC分支的公共方法
 */
public class AutoMatchServiceHelper {

    /**
     * 公共参数中匹配记录列表的键
     */
    public static final String AUTO_MATCH_INFO_LIST = "autoMatchInfoList";

    /**
     * 付款单的各种变体，按付款单处理
     */
    private static final Set<String> PAY_BILL_TYPES = new HashSet<>(Arrays.asList("cas_paybill_synonym", "cas_paybill_cash",
            "cas_paybill_spanmainpart", "cas_paybill_dcep"));

    public static CommonParam getCommonParam(Object param) {
        return (CommonParam) param;
    }

    @SuppressWarnings("unchecked")
    public static List<AutoMatchInfoParam> getAutoMatchInfoList(CommonParam commonParam) {
        List<AutoMatchInfoParam> list = (List<AutoMatchInfoParam>) commonParam.get(AUTO_MATCH_INFO_LIST);
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * 批量执行更新语句，每条语句都更新到数据时返回true
     */
    public static boolean executeBatchSql(String entity, String sql, List<Object[]> paramList) {
        int[] counts = DB.executeBatch(DBRouteConst.TMC, sql, paramList);
        return Arrays.stream(counts).allMatch(count -> count > 0);
    }

    /**
     * 接收单据类型对应的实体，付款单变体为cas_paybill
     */
    public static String getRecedBillType(String recedBillType) {
        return PAY_BILL_TYPES.contains(recedBillType) ? "cas_paybill" : recedBillType;
    }
}
