package gov.priretec.tsunami.cmi;

import java.util.EventListener;

/**
 * Interface for listeners to model events.
 */
public interface ModelListener extends EventListener {
    
    public void modelStarted (ModelEvent evt);
    public void modelStopped (ModelEvent evt);
    public void modelUpdate (ModelEvent evt);
}
