/*
 * Holds the error text of a balance query, which is empty until an error is set.
 */
package kd.tmc.bei.business.opservice.result;

/**
 * 余额查询结果：错误信息，成功时为空
 */
public class BalanceResult {

    /**
     * Starts empty rather than null, so success reads as an empty message. setErrMsg can still
     * store null.
     */
    private String errMsg = "";

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
