package com.melnelor.bdf.util.exception;

/** Stand-in for the framework's unchecked base exception. */
public class BaseException extends RuntimeException {

    public BaseException(String message) {
        super(message);
    }
}
