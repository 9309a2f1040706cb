/*
 * Carries one page of a detail download: the page's rows and their ids, the total count, the
 * progress percentage and any error text. The lists are filled in place through their getters.
 */
package kd.tmc.bei.business.opservice.result;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;

/**
 * 交易明细下载结果：本页的明细及其id、总条数、进度（未在下载时为0）和错误信息
 */
public class TransDetailResult {

    private String errMsg = "";
    private int totalCount;
    /**
     * Percentage from 0 to 100 as downTransDetails computes it.
     */
    private int progress;
    /**
     * No setter exists, so this stays false.
     */
    private boolean timeOut;
    /**
     * Created with the object and returned as the same list, which is how downTransDetails adds
     * rows to it.
     */
    private List<String> detailIds = new ArrayList<>();
    private List<Detail> details = new ArrayList<>();

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isTimeOut() {
        return timeOut;
    }

    public List<String> getDetailIds() {
        return detailIds;
    }

    public List<Detail> getDetails() {
        return details;
    }
}
