/*
 * Checked exception that carries only a message string and no cause.
 */
package com.quataza.app.exceptions;

public class PersistenceException extends Exception {

    public PersistenceException(String message) {
        super(message);
    }

}
