/*
 * A checked exception whose text is just the server's error message, which toString returns
 * without the class name.
 */
package com.obdanex.exceptions;

public class ServerException extends Exception {

    private static final long serialVersionUID = 5120374398410574526L;
    private String error;

    public ServerException(String serverError) {
        this.error = serverError;
    }

    @Override
    public String toString() {
        return (this.error);
    }

}
