package com.example.dfu_tool.util;

/**
 * What a DfuUtils method returns to the JavaScript caller; the host turns it into JSON.
 */
public class Result {
    private final int code;
    private final String msg;

    public Result(int code, String msg) {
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
