/*
 * Pairs a height with its time in hours from an event; both start at the same -1.e34 and -999
 * values that BuoyDatum starts with.
 */
package gov.priretec.tsunami.websift.dart;

import java.io.Serializable;

public class TimeseriesDatum implements Serializable {  
    private double height=-1.e34;
    private double hrsFromEvent=-999;
    
    public TimeseriesDatum() {
    }
    
    public TimeseriesDatum(double t, double h) {
        hrsFromEvent=t;
        height=h;
    }
    
    public double getHrsFromEvent() { return hrsFromEvent;}
    public void setHrsFromEvent(double t) {hrsFromEvent=t;}
    public double getHeight() {return height;}
    public void setHeight(double h) { height=h;}            
}
