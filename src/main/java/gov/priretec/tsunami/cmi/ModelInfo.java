/*
 * Abstract description of a model: its name and its number of output timesteps.
 */
package gov.priretec.tsunami.cmi;

public abstract class ModelInfo  {

   
    public abstract int getNumberOutputTimesteps() ;
        
    public abstract String getName();

   
    
}
