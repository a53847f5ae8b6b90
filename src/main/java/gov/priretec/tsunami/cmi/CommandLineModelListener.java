/*
 * Implements ModelListener by logging each model event's log text through SiftShare.log, with
 * start and stop at FINE and updates at INFO; events whose log text is null are not logged.
 */
package gov.priretec.tsunami.cmi;

import java.util.logging.Level;

public class CommandLineModelListener implements ModelListener {

    @Override
    public void modelStarted(ModelEvent me) {
        if(me.getLogText() != null)
           SiftShare.log.log(Level.FINE, "model started: {0}", me.getLogText());
    }

    @Override
    public void modelStopped(ModelEvent me) {
        if(me.getLogText() != null)
            SiftShare.log.log(Level.FINE, "model stopped: {0}", me.getLogText());
    }

    @Override
    public void modelUpdate(ModelEvent me) {
        if(me.getLogText() != null) {
            SiftShare.log.log(Level.INFO, "model update: {0}", me.getLogText());
        }
    }
}
