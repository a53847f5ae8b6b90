/*
 * Stand-in for DeferredWizardResult of the wizard library (org.netbeans.spi.wizard), which no
 * registry serves here: the work a wizard does when it finishes, run on a background thread.
 */
package org.netbeans.spi.wizard;

import java.util.Map;

public abstract class DeferredWizardResult {

    private final boolean canAbort;

    public DeferredWizardResult(boolean canAbort) {
        this.canAbort = canAbort;
    }

    /**
     * Does the work with the settings the wizard gathered, telling progress on the handle and
     * ending with its finished or failed.
     */
    public abstract void start(Map settings, ResultProgressHandle progress);
}
