/*
 * Holds a service reply as code and msg; fields a parser leaves unset stay 0 and null, and the
 * two-argument constructor builds replies locally.
 */
package com.iflytek.core_lib;

/**
 * 分诊服务的应答：code 为 0 表示成功，msg 为说明。
 */
public class ResponseBean {
    private int code;
    private String msg;

    public ResponseBean() {
    }

    public ResponseBean(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
