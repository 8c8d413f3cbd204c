/*
 * Lists authentication failure kinds, each holding the user-facing message that
 * AuthenticationException returns from toString.
 */
package com.obdanex.exceptions;

public enum AuthenticationError {

    AUTHENTICATION_FAILED("There was a problem authenticating you to the remote server, please contact administration");

    private String message;

    AuthenticationError(String errorMessage) {
        this.message = errorMessage;
    }

    public String getMessage() {
        return message;
    }

}
