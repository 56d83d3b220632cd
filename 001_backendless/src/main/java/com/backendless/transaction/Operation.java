package com.backendless.transaction;

/**
 * One operation of a transaction: its kind, the table it works on, the id its result is known by,
 * and its payload.
 */
public abstract class Operation<T> {

    private OperationType operationType;
    private String table;
    private String opResultId;

    public Operation() {
    }

    public Operation(OperationType operationType, String table, String opResultId) {
        this.operationType = operationType;
        this.table = table;
        this.opResultId = opResultId;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public String getTable() {
        return table;
    }

    public String getOpResultId() {
        return opResultId;
    }

    public abstract T getPayload();

    public abstract void setPayload(T payload);
}
