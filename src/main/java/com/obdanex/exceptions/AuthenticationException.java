/*
 * Checked exception that wraps one AuthenticationError and returns that error's message from
 * toString, which throws NullPointerException if the error is null.
 */
package com.obdanex.exceptions;

public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 431825952151577286L;
    private AuthenticationError error;

    public AuthenticationException(AuthenticationError authenticationError) {
        this.error = authenticationError;
    }

    @Override
    public String toString() {
        return this.error.getMessage();
    }

}
