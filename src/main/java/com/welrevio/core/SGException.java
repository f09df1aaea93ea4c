/*
 * Throwable that carries the same string code and message as SGError and converts to and from it.
 * getMessage and toString report errMsg rather than the Throwable's own text.
 */
package com.welrevio.core;

public class SGException extends Throwable {

    public SGException(int code, String errMsg) {
        super(errMsg);
        this.code = "" + code;
        this.errMsg = errMsg;
    }

    public SGException(String code, String errMsg) {
        super(errMsg);
        this.code = code;
        this.errMsg = errMsg;
    }

    public SGException(String errMsg) {
        super(errMsg);
        this.code = "10001";
        this.errMsg = "" + errMsg;
    }

    /**
     * Wraps any throwable under code "10001". If getMessage itself throws, toString is used
     * instead, and a null message becomes the text "null".
     */
    public SGException(Throwable throwable) {
        super(throwable);
        String str = "";
        try {
            str = "" + throwable.getMessage();
        } catch (Throwable e) {
            str = throwable.toString();
        }
        this.code = "10001";
        this.errMsg = str;
    }

    public SGException(SGError error) {
        super(error.errMsg);
        this.code = error.code;
        this.errMsg = error.errMsg;
    }

    @Override
    public String toString() {
        return "code:" + code + "  errMsg:" + errMsg;
    }

    @Override
    public String getMessage() {
        return errMsg;
    }

    public String getCode() {
        return code;
    }

    /**
     * Builds a new SGError on every call from the current code and message.
     */
    public SGError getError() {
        return new SGError(code, errMsg);
    }

    public final String code;

    public final String errMsg;
}
