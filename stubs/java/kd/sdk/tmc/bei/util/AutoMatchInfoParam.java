/*
 * Stand-in of the SDK's match row, handed to extension plugins.
 */
package kd.sdk.tmc.bei.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AutoMatchInfoParam {

    private final List<Object> values;

    public AutoMatchInfoParam(String sourceEntity, String transDetailNumber, Long transDetailId, String recedBillType,
            String recedBillNumber, Long recedBillId, Long recedBillEntryId, Long currency, String traceType,
            BigDecimal amount, String bankCheckFlag, Date bizDate, String thisOpnumber, String direction) {
        values = Arrays.asList(sourceEntity, transDetailNumber, transDetailId, recedBillType, recedBillNumber, recedBillId,
                recedBillEntryId, currency, traceType, amount, bankCheckFlag, bizDate, thisOpnumber, direction);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
