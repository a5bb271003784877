/*
 * Unchecked exception for missing or unreadable files and archives.
 */
package com.oracle.wsee.scj.ce.util;

public class SCJException extends RuntimeException {
    public SCJException(String msg) {
        super(msg);
    }

    public SCJException(String msg,Throwable e) {
        super(msg,e);
    }
}
