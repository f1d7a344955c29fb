// Stand-in for the host server's class: a failure of the persistence layer.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    public DataAccessException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
