/*
 * Represents one DART reading: a GMT timestamp, an integer type, three heights, and the hours
 * between the reading and an event time. A reading is built from a whitespace-separated text line,
 * from raw milliseconds, or from explicit fields. The field-based and text constructors pass
 * through set, which also clears the milliseconds. Equality, hashing and ordering all use the
 * timestamp alone, and that is what lets Buoy sort and search its list by time. Static helpers
 * turn arrays of readings into parallel arrays of heights or epoch seconds, or filter them by
 * type.
 */
package gov.priretec.tsunami.websift.dart;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Java class for a DART buoy datapoint.
 */
public class BuoyDatum implements Serializable, Comparable<BuoyDatum>
{
    /**
     * Stays 9 only for the no-argument and millisecond constructors; the others overwrite it.
     */
    private int type=9;
    // height[0]=main height; 1 and 2 are additional heights
    private final double[] height={-1.e34,-1.e34,-1.e34};
    private double hrsFromEvent=-999;
    /**
     * GMT, so parsed fields and the text written by toString are taken as GMT rather than local
     * time.
     */
    private final Calendar datumDate=new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    private static final DecimalFormat fmt2=new DecimalFormat("00");    
    private static final DecimalFormat fmt3=new DecimalFormat("#.000");

    public BuoyDatum() {
    }
    
    public BuoyDatum(String line, Long eventTime) {
        int year=1970;
        int month=1;
        int day=1;
        int hr=0;
        int min=0;
        int sec=0;
        // These defaults stand for any field the line does not supply.
        int type=1;
        double h0=-1.e34;
        double h1=-1.e34;
        double h2=-1.e34;

        // Parsing stops at the first bad or missing field. Earlier fields keep their parsed values
        // and later ones keep the defaults above. For example, a seven-field line leaves all three
        // heights at -1.e34. A line with leading whitespace yields an empty first token and keeps
        // every default.
        String[] arr=line.split("\\s+");
        try {
            year=Integer.parseInt(arr[0]);
            month=Integer.parseInt(arr[1]);
            day=Integer.parseInt(arr[2]);
            hr=Integer.parseInt(arr[3]);
            min=Integer.parseInt(arr[4]);
            sec=Integer.parseInt(arr[5]);
            type=Integer.parseInt(arr[6]);
            h0=Double.parseDouble(arr[7]);
            h1=Double.parseDouble(arr[8]);
            h2=Double.parseDouble(arr[9]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {}
        set(year,month,day,hr,min,sec,type,h0,h1,h2);
        if (eventTime != null) {
            // Example: a reading 5,400,000 ms after the event gives 1.5 hours; readings before the
            // event give negative hours.
            hrsFromEvent=(datumDate.getTimeInMillis()-eventTime)/(3600.d*1000.d);            
        }

    }
    
    public BuoyDatum(long datumTime, long eventTime) {
        datumDate.setTimeInMillis(datumTime);
        // Type stays 9 and all three heights stay at -1.e34 for readings built this way.
        hrsFromEvent=(datumDate.getTimeInMillis()-eventTime)/(3600.d*1000.d);            
    }

    public BuoyDatum(int year, int month, int day, int hh, int mm, int ss, int type, double height) {
        set(year, month, day, hh, mm, ss, type, height, -1.E34, -1.E34);
    }

    private void set(int year, int month, int day, int hh, int mm, int ss, int type, double height,
            double h1, double h2) {
        // Calendar months start at 0, so the 1-based month from the caller is reduced by one.
        datumDate.set(year, month-1, day, hh, mm, ss);
        // drop the milliseconds left over from the calendar's creation time
        datumDate.set(Calendar.MILLISECOND, 0);
        this.type=type;
        this.height[0]=height;
        this.height[1]=h1;
        this.height[2]=h2;
    }
    
    public void setHeight(int heighttype, double height) {
        // heighttype must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
        this.height[heighttype]=height;
    }
    public double getHeight(int heighttype) {return height[heighttype];}
    public double getHeight() {return getHeight(0);}
    public double getHeight1() {return getHeight(1);}
    public double getHeight2() {return getHeight(2);}
    public Date getDate() { return datumDate.getTime();}
    public int getMinutes() {return datumDate.get(Calendar.MINUTE);}
    public int getCalendarSec() {return datumDate.get(Calendar.SECOND);}
    /**
     * Returns the reading's own calendar, so changing it moves this reading's timestamp.
     */
    public Calendar getCalendar(){ return datumDate;}
    public long getSeconds(){return datumDate.getTimeInMillis()/1000L;}    
    public void setEventDate(long millis) { hrsFromEvent=(datumDate.getTimeInMillis()-millis)/(3600.d*1000.d);            }
    public double getHoursFromEvent() {return hrsFromEvent;} // datumDate-eventDate
    public int getType() {return type;}
    
    /**
     * The #.000 pattern drops the leading zero, so 0.5 is written as .500, which
     * Double.parseDouble still reads back.
     */
    public String toString() {
        // writes datum in the same column order as read by the String constructor.
       return datumDate.get(Calendar.YEAR)+" "+fmt2.format(datumDate.get(Calendar.MONTH)+1)+" "+
           fmt2.format(datumDate.get(Calendar.DATE))+" "+fmt2.format(datumDate.get(Calendar.HOUR_OF_DAY))+
           " "+fmt2.format(datumDate.get(Calendar.MINUTE))+" "+fmt2.format(datumDate.get(Calendar.SECOND))+
           " "+getType()+" "+fmt3.format(getHeight(0));        
    }
    public String toString2() {
        return toString()+" "+fmt3.format(getHeight(1))+" "+fmt3.format(getHeight(2));
    }

    public boolean equals(Object obj) {
        if ( !(obj instanceof BuoyDatum) ) {return false;}
        // Only the millisecond timestamp counts, so readings of different types at the same
        // instant are equal; hashCode uses the same Date, so it agrees with equals.
        return getDate().getTime()==((BuoyDatum) obj).getDate().getTime();
    }

    public int hashCode() {
        return getDate().hashCode();
    }

    public int compareTo(BuoyDatum other){
        if (getDate().getTime()==other.getDate().getTime()) return(0);
        return (getDate().getTime()<other.getDate().getTime()?-1:1);
    }

    /** convenience methods */
    public static double[] getHeightArray(BuoyDatum[] arr, int heighttype) {
        double[] r=new double[arr.length];
        for (int i=0; i < arr.length; i++) {
            r[i]=arr[i].getHeight(heighttype);
        }
        return r;
    }
    public static long[] getEpochSecondsArray(BuoyDatum[] arr) {
        long[] r=new long[arr.length];
        for (int i=0; i< arr.length; i++) {r[i]=arr[i].getSeconds();}
        return r;
    }
    public static double[] getEpochSecondsDoubleArray(BuoyDatum[] arr) {
        double[] r=new double[arr.length];
        for (int i=0; i< arr.length; i++) {
            r[i]=arr[i].getSeconds();
        }
        return r;
    }
    /**
     * Keeps the input order and returns an empty array when nothing matches.
     */
    public static BuoyDatum[] filterByType(BuoyDatum[] arr, int type) {
        ArrayList<BuoyDatum> r=new ArrayList<BuoyDatum>();
        for (int i=0; i< arr.length; i++) {
            if (arr[i].getType() == type) r.add(arr[i]);
        }
        return r.toArray(new BuoyDatum[r.size()]);
    }

}
