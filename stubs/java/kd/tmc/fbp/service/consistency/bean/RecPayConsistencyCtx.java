/*
 * Stand-in of the foundation module's receipt/payment consistency context: the details whose match
 * with bills of one receipt/payment entity is to be undone.
 */
package kd.tmc.fbp.service.consistency.bean;

import java.util.List;

public class RecPayConsistencyCtx {

    private List<Object> transDetailIds;
    private String transDetailName;
    private String recPayName;

    public List<Object> getTransDetailIds() {
        return transDetailIds;
    }

    public void setTransDetailIds(List<Object> transDetailIds) {
        this.transDetailIds = transDetailIds;
    }

    public String getTransDetailName() {
        return transDetailName;
    }

    public void setTransDetailName(String transDetailName) {
        this.transDetailName = transDetailName;
    }

    public String getRecPayName() {
        return recPayName;
    }

    public void setRecPayName(String recPayName) {
        this.recPayName = recPayName;
    }
}
