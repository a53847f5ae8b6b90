/*
 * Stand-in for ResultProgressHandle of the wizard library (org.netbeans.spi.wizard), which no
 * registry serves here: how a DeferredWizardResult reports its progress and its end.
 */
package org.netbeans.spi.wizard;

public interface ResultProgressHandle {

    void setBusy(String description);

    void setProgress(String description, int currentStep, int totalSteps);

    void failed(String message, boolean canNavigateBack);

    void finished(Object result);
}
