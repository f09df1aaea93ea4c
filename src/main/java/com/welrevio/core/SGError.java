/*
 * Immutable pair of a string error code and a message. The int constructor turns the code into a
 * string, and the message-only constructor uses the default code "10001" and turns a null message
 * into "null".
 */
package com.welrevio.core;

public class SGError {
    public SGError(int code, String errMsg) {
        this.code = "" + code;
        this.errMsg = errMsg;
    }

    public SGError(String code, String errMsg) {
        this.code = code;
        this.errMsg = errMsg;
    }

    public SGError(String errMsg) {
        this.code = "10001";
        this.errMsg = "" + errMsg;
    }

    public final String code;
    public final String errMsg;

    @Override
    public String toString() {
        return "code:" + code + "  errMsg:" + errMsg;
    }
}
