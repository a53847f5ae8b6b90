/*
 * Event object passed to model listeners. Its source is the ModelInfo that produced it, and it
 * also carries a status code, a timestep count, and optional log text and message.
 */
package gov.priretec.tsunami.cmi;

import java.util.EventObject;

public class ModelEvent extends EventObject {
    
    /**
     * Status codes in the 100s mean a run is starting or in progress; codes in the 200s mean it
     * has completed, failed or been cancelled.
     */
    public static final int MODEL_STARTING  = 100;
    public static final int MODEL_RUNNING   = 101;
    public static final int MODEL_COMPLETED = 200;
    public static final int MODEL_ERROR = 201;
    /**
     * Fired when the model is cancelled.
     */
    public static final int MODEL_CANCELLED = 202;
   
    int timesteps;
    int status = 0;
    
    private String logText;
    private String message;
    
    /**
     * The timestep count defaults to 0.
     */
    ModelEvent(ModelInfo site, int status) {
        this(site, status,0);
    }
    
    ModelEvent(ModelInfo site, int status, int timesteps)  { 
        super(site);
        this.status = status;
        this.timesteps = timesteps;
    }
    
    public ModelInfo getSourceModel() {
        return (ModelInfo) getSource();
    }

    /**
     * @return the status
     */
    public int getStatus() {
        return status;
    }
    
    /**
     * @return the timesteps
     */
    public int getTimesteps() {
        return timesteps;
    }
    
    /**
     * @param st The log text
     */
    void setLogText(String st) {
        logText = st;
    }
    
    public String getLogText() {
        return logText;
    }
    
    void setMessage(String message ) { this.message = message; }
    
    public String getMessage() { return message; }
    
    @Override
    public String toString() {
        // Uses the source model's name; a message that was never set prints as null.
        return "ModelEvent " + getSourceModel().getName() + ": status " + getStatus() +
                " " + getMessage();
    }
}
