/*
 * Checked exception for propagation database errors; only the message-and-cause constructor is
 * public, the others package-private.
 */
package gov.priretec.tsunami.websift.propdb;

/**
 * Custom exception for PropagationDatabase
 */
public class PropagationDatabaseException extends Exception {
    PropagationDatabaseException(String msg) {
        super(msg);
    }
    public PropagationDatabaseException(String msg, Throwable cause) {
        super(msg,cause);
    }
    PropagationDatabaseException(Throwable cause) {
        super(cause);
    }
}
