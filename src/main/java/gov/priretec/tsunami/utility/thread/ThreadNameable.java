package gov.priretec.tsunami.utility.thread;

/** 
 * An object that can tell which name its thread should get.
 */
public interface ThreadNameable {

    /**
     * Get the preferred thread name
     * @return the preferred thread name
     */
    String getPreferredThreadName();
}
