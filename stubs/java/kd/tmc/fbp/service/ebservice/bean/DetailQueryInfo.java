/*
 * Stand-in of the foundation module's transaction-detail query: what to ask the bank for, the page
 * to ask for next (from 1), and whether the download goes on.
 */
package kd.tmc.fbp.service.ebservice.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class DetailQueryInfo {

    private DynamicObject bankAcct;
    private DynamicObject curr;
    private Date beginDate;
    private Date endDate;
    private boolean asyncTask;
    private boolean downloadFromBank;
    private boolean schedule;
    private Long requestId;
    private Long orgId;
    private boolean success = true;
    private boolean lastPage;
    private int pageNum = 1;

    public DynamicObject getBankAcct() {
        return bankAcct;
    }

    public void setBankAcct(DynamicObject bankAcct) {
        this.bankAcct = bankAcct;
    }

    public DynamicObject getCurr() {
        return curr;
    }

    public void setCurr(DynamicObject curr) {
        this.curr = curr;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setAsyncTask(boolean asyncTask) {
        this.asyncTask = asyncTask;
    }

    public boolean isDownloadFromBank() {
        return downloadFromBank;
    }

    public void setDownloadFromBank(boolean downloadFromBank) {
        this.downloadFromBank = downloadFromBank;
    }

    public void setSchedule(boolean schedule) {
        this.schedule = schedule;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }
}
