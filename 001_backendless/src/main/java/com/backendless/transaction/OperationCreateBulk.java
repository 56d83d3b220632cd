/*
 * Holds the list of row maps for a bulk create operation; the four-argument constructor passes the
 * type, table and result id to Operation and stores the list as the payload without copying it.
 */
package com.backendless.transaction;

import java.util.List;
import java.util.Map;

public class OperationCreateBulk extends Operation<List<Map<String, Object>>> {

    private List<Map<String, Object>> payload;

    /**
     * Leaves the payload null until setPayload is called.
     */
    public OperationCreateBulk() {
    }

    public OperationCreateBulk(OperationType operationType, String table, String opResultId,
                               List<Map<String, Object>> payload) {
        super(operationType, table, opResultId);
        this.payload = payload;
    }

    @Override
    public List<Map<String, Object>> getPayload() {
        return payload;
    }

    @Override
    public void setPayload(List<Map<String, Object>> payload) {
        this.payload = payload;
    }
}
