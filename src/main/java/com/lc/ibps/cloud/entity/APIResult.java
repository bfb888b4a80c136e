/*
 * Mutable result holder carrying a numeric state code and a cause text, both set through setters.
 */
package com.lc.ibps.cloud.entity;

/**
 * 服务返回的结果：状态码与原因
 */
public class APIResult<T> {
    private int state;
    private String cause;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }
}
