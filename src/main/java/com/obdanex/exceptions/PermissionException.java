/*
 * Checked exception that holds a plain error text, returned unchanged by toString in place of the
 * usual class-name prefix.
 */
package com.obdanex.exceptions;

public class PermissionException extends Exception {

    private static final long serialVersionUID = 3237444740347224185L;
    private String error;

    public PermissionException(String fusionError) {
        this.error = fusionError;
    }

    @Override
    public String toString() {
        return (this.error);
    }

}
