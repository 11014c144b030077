/*
 * Builds Results: code 0 with message "success", or code -1 with the given message.
 */
package com.example.dfu_tool.util;

public class ResultUtil {
    public static final int SUCCESS = 0;
    public static final int ERROR = -1;

    public static Result success() {
        return new Result(SUCCESS, "success");
    }

    public static Result error(String msg) {
        return new Result(ERROR, msg);
    }
}
