/*
 * Holds one DART station's identity, position and a list of time-stamped readings, and finds the
 * span of qualifying readings inside an event window. Readings are appended with addBuoyData.
 * hasEventData, updateDatum and findBuoyDatum each sort that list by timestamp before scanning it,
 * and all of them lock on the buoy. hasEventData stores the first and last matching times, which
 * getStartEventTime, getEndEventTime and hasData then report, so it must run before those mean
 * anything. Buoys order by their distance from the epicenter, which callers set separately.
 */
package gov.priretec.tsunami.websift.dart;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 *
 * A class that provides information for a DART buoy.
  */
public class Buoy implements Serializable, Comparable<Buoy>
{
    private String stationID;
    private String name;
    private double latitude;
    private double longitude;
    /**
     * Kept in insertion order until one of the searching methods sorts it in place by timestamp;
     * getBuoyData hands out this same list, not a copy.
     */
    private final ArrayList<BuoyDatum> buoyData = new ArrayList<BuoyDatum>();
    private static final DecimalFormat fmt = new DecimalFormat("0.000");
    private Date sEventTime;
    private Date eEventTime;
    private Ellipse2D.Double userCircle;
    private Point2D.Double userPt;
    private boolean isSelected=false;
    /**
     * Negative until setDistanceFromEpicenter is called, so a buoy with no distance set sorts
     * ahead of every buoy that has one.
     */
    private double distanceFromEpicenter=-1.0d;
    private long deploymentDate=0;
    private long recoveryDate=0;

    public Buoy() {
        stationID="none";
        name="none";
        // 9999 lies outside every valid latitude and longitude, so it marks a buoy with no
        // position.
        latitude=9999;
        longitude=9999;
        sEventTime=null;
        eEventTime=null;
    }
    
    public Buoy(String sid,String buoyName,double lat,double lon, String netname){
        stationID=sid;
        name=buoyName;
        latitude=lat;
        // Longitudes are kept as 0 to 360 east; for example -155.0 becomes 205.0, while 170.0 is
        // kept as it is.
        if (lon<0) {
            longitude=360.0d+lon;
        } else {
            longitude=lon;
        }
        sEventTime=null;
        eEventTime=null;

    }

    public synchronized void addBuoyData(BuoyDatum newData) {
        buoyData.add(newData);
    }

    // set selection status.
    public void setSelected(boolean b) {isSelected=b;}
    public void setSelectedOn() {isSelected=true;}
    public void setSelectedOff() {isSelected=false;}
    public boolean isSelected() {return isSelected;}

    // does it have data for this event?
    public boolean hasData() {
        return ((eEventTime!=null) && (sEventTime!=null));
    }


    // part of plotting buoy data.
    public void setUserPt(Point2D.Double p) {
        // The circle is 5 by 5 units with its top-left corner at the given point. The same Point2D
        // object is then stored and shifted by x plus 4 and y minus 1, so the caller's point
        // changes too.
        userCircle=new Ellipse2D.Double(p.x, p.y, 5, 5);
        userPt=p;
        userPt.x=userPt.x+4;
        userPt.y=userPt.y-1;
    }
    public Ellipse2D.Double getUserCircle() { return userCircle;}
    public Point2D.Double getUserPt() { return userPt;}

    public void setDistanceFromEpicenter(double d) { distanceFromEpicenter=d;}
    public double getDistanceFromEpicenter() { return distanceFromEpicenter;}

    // buoy specific info.
    public synchronized String getStationID() { return stationID;}
    public synchronized double getLongitude() { return longitude;}
    public synchronized double getLatitude() { return latitude;}
    public void setDeploymentDate(long l) { deploymentDate=l;}
    public long getDeploymentDate() { return deploymentDate;}
    public void setRecoveryDate(long l) { recoveryDate=l;}
    public long getRecoveryDate() { return recoveryDate;}
    
    public synchronized Date getStartEventTime() { return sEventTime;}
    public synchronized Date getEndEventTime() {return eEventTime;}
    public synchronized ArrayList<BuoyDatum> getBuoyData() {return buoyData;}

    /** time of first and last data of type > 1 between startTime and endTime */
    public synchronized boolean hasEventData(Date startTime,Date endTime) {
        // The earliest and latest matches are found by explicit comparison, so the result does not
        // depend on the sort. Both bounds are cleared first, so a window with no match leaves
        // hasData false. Example: readings at 10:00 type 1, 10:05 type 2 and 10:10 type 3, with a
        // 09:00 to 11:00 window, give 10:05 and 10:10. A reading exactly on either bound is
        // excluded because after and before are strict.
        Collections.sort(buoyData);
        sEventTime=null;
        eEventTime=null;
        for (BuoyDatum buoyDatum : buoyData) {
            if ((buoyDatum.getType() > 1)
                    && (buoyDatum.getDate().after(startTime))
                    && buoyDatum.getDate().before(endTime)) {
                if ((sEventTime == null) || sEventTime.after(buoyDatum.getDate())) {
                    sEventTime = buoyDatum.getDate();
                }
                if ((eEventTime == null) || eEventTime.before(buoyDatum.getDate())) {
                    eEventTime = buoyDatum.getDate();
                }
            }
        }
        return hasData();
    }

    /**
     * @param tempDatum
     * @param h1 height stored at index 1
     * @param h2 height stored at index 2
     * @return 
     */
    public synchronized boolean updateDatum(BuoyDatum tempDatum, double h1, double h2) {
        boolean isUpdated=false;
        Collections.sort(buoyData);
        for (BuoyDatum buoyDatum : buoyData) {
            // Matching uses the millisecond timestamp alone; type is not checked, and only the
            // first match is changed.
            if (buoyDatum.compareTo(tempDatum) == 0) {
                buoyDatum.setHeight(1,h1);
                buoyDatum.setHeight(2,h2);
                isUpdated=true;
                break;
            } 
        }
        return isUpdated;
    }

    /** find datum with seconds=tempSecs and type > 1 */
    public synchronized BuoyDatum findBuoyDatum(long tempSecs) {
        Collections.sort(buoyData);
        for (BuoyDatum buoyDatum : buoyData) {
            // getSeconds truncates to whole seconds, so any reading within that second can match;
            // after the sort, the earliest such reading with type above 1 is returned, and null
            // means there is none.
            if ((buoyDatum.getSeconds() == tempSecs) && (buoyDatum.getType() > 1)) {
                return buoyDatum;
            }
        }
        return null;
    }
    
    public String toString(){
        return "\nBuoy ID:"+stationID+" Name: "+name+" Latitude: "+
        fmt.format(latitude)+" Longitude: "+fmt.format(longitude)+" Lines of data: "+buoyData.size();
    }

    public int compareTo(Buoy o) {
        int result = -1;
        double otherDist = o.getDistanceFromEpicenter();
        if (otherDist < distanceFromEpicenter) {
            result = 1;
        } else if (otherDist > distanceFromEpicenter) {
            result = -1;
        } else {
            result = 0;
        }
        return result;
    }
}
