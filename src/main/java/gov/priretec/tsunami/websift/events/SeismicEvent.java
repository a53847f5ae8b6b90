/*
 * Holds one earthquake's magnitude, epicenter, depth, UTC origin time, basin, country and optional
 * focal mechanism, and renders it as text or as an XML event element. Constructors set the time to
 * the epoch in GMT, and setters fill in the rest. setLongitude keeps longitudes in 0-360 form, and
 * getEpicenterString shows them as E or W. equals treats events close in time and position as the
 * same event, which is why hashCode is constant. The static formatters are shared by every
 * instance, and sortEventsByTime orders vectors newest first.
 */
package gov.priretec.tsunami.websift.events;

import gov.priretec.tsunami.websift.propdb.Point3D;
import gov.priretec.tsunami.websift.propdb.SourceScenario;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public class SeismicEvent extends BaseEvent implements Serializable {

    private double longitude = 180.0;
    private double latitude = 0.0;
    /**
     * A negative value makes isProject true and toString print only the name.
     */
    private double Mw = -1.0;
    private double depth = 0.0;
    private GregorianCalendar eventTime;
    private BasinBoundaries.Basin basin = BasinBoundaries.Basin.UNKNOWN;
    private String country = "";

    private String xmlFileName;

    private static final double Re = 6371.22; // in km
    private static final double D2R = Math.PI / 180.0;
    public static final int SEED = 851;
    /**
     * Shared by all instances and set to GMT in each constructor and in toString, so getTime
     * prints UTC.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
    /**
     * Prints at least one and at most two decimals: 9 prints as 9.0, and 9.05 as 9.05.
     */
    private static final DecimalFormat dfx = new DecimalFormat("0.0#");
    private static final DecimalFormat dfxxx = new DecimalFormat("0.000");

    // earthquake focal mechanisms
    private boolean focalMechanism = false;
    private double node1Strike = 0.0;
    private double node1Rake = 0.0;
    private double node1Dip = 0.0;
    private double node2Strike = 0.0;
    private double node2Rake = 0.0;
    private double node2Dip = 0.0;

    private boolean hypothetical = false;

    public SeismicEvent() {
        this(-1.0, 180.0, 0.0);
    }

    public SeismicEvent(double mag, double lon, double lat) {
        this(mag, lon, lat, false);
    }

    // also used for creating hypothetical events
    public SeismicEvent(double mag, double lon, double lat, boolean hypothetical) {
        // Starts at the epoch in GMT, so an event without setTime still has a defined instant.
        eventTime = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        eventTime.setTimeInMillis(0);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));

        this.Mw = mag;
        // Stored as given; unlike setLongitude, the constructor does not shift negative
        // longitudes.
        this.longitude = lon;
        this.latitude = lat;
        this.hypothetical = hypothetical;
    }

    public void setBasin(BasinBoundaries.Basin b) {
        this.basin = b;
    }

    public BasinBoundaries.Basin getBasin() {
        return basin;
    }

    public void setFocalMechanism() {
        this.focalMechanism = true;
    }

    public boolean getFocalMechanism() {
        return this.focalMechanism;
    }

    public double getNode1Strike() {
        return node1Strike;
    }

    public void setNode1Strike(double node1Strike) {
        this.node1Strike = node1Strike;
    }

    public double getNode1Rake() {
        return node1Rake;
    }

    public void setNode1Rake(double node1Rake) {
        this.node1Rake = node1Rake;
    }

    public double getNode1Dip() {
        return node1Dip;
    }

    public void setNode1Dip(double node1Dip) {
        this.node1Dip = node1Dip;
    }

    public double getNode2Strike() {
        return node2Strike;
    }

    public void setNode2Strike(double node2Strike) {
        this.node2Strike = node2Strike;
    }

    public double getNode2Rake() {
        return node2Rake;
    }

    public void setNode2Rake(double node2Rake) {
        this.node2Rake = node2Rake;
    }

    public double getNode2Dip() {
        return node2Dip;
    }

    public void setNode2Dip(double node2Dip) {
        this.node2Dip = node2Dip;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double lon) {
        longitude = lon;
        // Shifts by 360 only once: -30 becomes 330.
        if (longitude < 0) {
            longitude += 360.0;
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double lat) {
        latitude = lat;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    // s must be 1 or more words seperated by single spaces
    public static String properNounCapitalize(String s) {

        String t = s.trim();
        if (t.length() == 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        // Each word gets an upper-case first letter and a lower-case rest, except the exact word
        // "and": "NEW YORK and vicinity" becomes "New York and Vicinity". Empty tokens from
        // repeated spaces add nothing but keep their separators, so the spacing is preserved.
        String[] sarr = t.split(" ");
        String spc = "";
        for (int i = 0; i < sarr.length; i++) {
            sb.append(spc);
            if (sarr[i].equals("and")) {
                sb.append(sarr[i]);
            } else if (sarr[i].length() > 0) {
                sb.append(sarr[i].substring(0, 1).toUpperCase());
                sb.append(sarr[i].substring(1).toLowerCase());
            }
            spc = " ";
        }
        return sb.toString();
    }

    public Point3D getEpicenter() {
        // z is always 0; depth is not carried into the point.
        return new Point3D(longitude, latitude, 0.0);
    }

    // p.z is ignored
    public void setEpicenter(Point3D p) {
        longitude = p.x;
        latitude = p.y;
    }

    public double getMagnitude() {
        return Mw;
    }

    public void setMagnitude(double mag) {
        this.Mw = mag;
    }

    public void setDepth(double d) {
        depth = d;
    }

    public double getDepth() {
        return depth;
    }

    public void setFileName(String name) {
        xmlFileName = name;
    }

    public String getFileName() {
        return xmlFileName;
    }

    public void setHypothetical(boolean b) {
        hypothetical = b;
    }

    public boolean isHypothetical() {
        return hypothetical;
    }

    public void setTime(int year, int month, int day, int hh, int mm, int ss) {
        // Calendar months are 0-based, so callers pass 1-12; fields not set here, such as
        // milliseconds, keep their previous values.
        eventTime.set(year, month - 1, day, hh, mm, ss);
    }

    public void setTime(Calendar cal) {
        eventTime.setTime(cal.getTime());
    }

    public GregorianCalendar getCalendar() {
        // Returns the live calendar, so changes made by the caller change this event's time.
        return eventTime;
    }

    public long getDate() {
        return eventTime.getTimeInMillis();
    }

    public String getTime() {
        return df.format(eventTime.getTime());
    }

    public String getFileTime() {

        SimpleDateFormat ftdf = new SimpleDateFormat("yyyyMMMdd");
        ftdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The MMM month name follows the default locale, e.g. 2011Mar11 in English.
        return ftdf.format(eventTime.getTime()) + "_" + id;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (!(that instanceof SeismicEvent)) {
            return false;
        }
        SeismicEvent that_se = (SeismicEvent) that;
        // Events match when they are under 180000 ms (3 minutes) apart and under 0.8 degrees apart
        // in both latitude and longitude: two reports 2 minutes and 0.5 degrees apart are equal.
        return (Math.abs(this.getDate() - that_se.getDate()) < 180000 &&
                Math.abs(this.getLatitude() - that_se.getLatitude()) < 0.8 &&
                Math.abs(this.getLongitude() - that_se.getLongitude()) < 0.8);
    }

    @Override 
    public int hashCode() {
        // Every event hashes to SEED, so hash-based collections agree with equals but put all
        // events in one bucket.
        int result = SEED;
        // equals() matches events within a time and position tolerance, so no
        // field can contribute here without giving equal events different hashes

        // Treatment for field depending on the type:
        //   for booleans: ? 0 : 1
        //   for bytes, char, short & int: (int) c
        //   for long: (int) (f ^ (f >>> 32))
        //   for floats: Float.floatToIntBits(f)
        //   for doubles: Long.valueOf(Double.doubleToLongBits(f)).hashCode()
        //   for object references: f != null ? f.hashCode() : 0
        //   for arrays: handled individually
        return result;
    }

    // Returns distance (in km) from the current event to a specified lat/lon
    public double distanceFrom(double lat1, double lon1) {
        // Uses the spherical law of cosines for the central angle; note the argument order is
        // latitude, then longitude.
        double theta = (Math.sin(lat1 * D2R) * Math.sin(latitude * D2R)) + (Math.cos(lat1 * D2R) * Math.cos(latitude * D2R) * Math.cos((lon1 - longitude) * D2R));
        // Rounding can push the cosine just past 1 or -1, which would make acos return NaN;
        // clamping keeps identical points at 0 km.
        theta = Math.max(-1d, Math.min(1d, theta));
        theta = Math.acos(theta);
        // Example: two points on the equator one degree apart give 0.01745 rad, about 111.2 km.
        return Re * theta;
    }

    public String Print2() {
        // Fields are unpadded and the month is 1-based, e.g. "Current event: 11 3 2011 5:46:24
        // (UTC) Mw: 9.0 epicenter: ...".
        return "Current event: " + eventTime.get(GregorianCalendar.DAY_OF_MONTH) + " " +
                (eventTime.get(GregorianCalendar.MONTH) + 1) + " " +
                (eventTime.get(GregorianCalendar.YEAR)) + " " +
                (eventTime.get(GregorianCalendar.HOUR_OF_DAY)) + ":" +
                (eventTime.get(GregorianCalendar.MINUTE)) + ":" +
                (eventTime.get(GregorianCalendar.SECOND)) + " (UTC) Mw: " + dfx.format(Mw) +
                " epicenter: " + dfxxx.format(longitude) + ", " + dfxxx.format(latitude);
    }

    public String getEpicenterString() {
        StringBuilder sb = new StringBuilder();
        // print the latitude (N,S)
        if (latitude > 0.0) {
            sb.append(dfxxx.format(latitude)).append('\u00b0').append(" N, ");
        } else {
            sb.append(dfxxx.format(-latitude)).append('\u00b0').append(" S, ");
        }
        // print the longitude (E,W)
        if (longitude > 180.0) {
            sb.append(dfxxx.format(360.0 - longitude)).append('\u00b0').append(" W");
        } else if (longitude < 0.0) {
            sb.append(dfxxx.format(-longitude)).append('\u00b0').append(" W");
        } else {
            sb.append(dfxxx.format(longitude)).append('\u00b0').append(" E");
        }
        return sb.toString();
    }

    public String Print() {
        return toString();
    }

    public boolean isProject() {
        // A negative magnitude marks a project rather than a real event; the no-argument
        // constructor creates one.
        return (getMagnitude() < 0.0);
    }

    @Override
    public String toString() {
        if (isProject()) {
            return getName();
        }

        StringBuilder sb = new StringBuilder();

        // Set again here because the formatter is shared and static.
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        sb.append(df.format(eventTime.getTime()) + " (UTC)  Mw: " + dfx.format(Mw));
        sb.append(" Ep: ").append(getEpicenterString());
        // Zero depth, which the NGDC parser always sets, is left out.
        if (depth != 0.0) {
            sb.append(" Dep: " + dfx.format(depth) + " [km]");
        }
        if (country.length() != 0) {
            sb.append(" \"" + country + "\"");
        }
        return sb.toString();
    }

    // escapes markup characters in free text written into the XML
    private static String escapeXml(String s) {
        // & is replaced first, so the ampersands of the later entities are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public String toXML() {

        StringBuilder sb = new StringBuilder();
        sb.append("<event type=\"epicenter\" eventid=\"" + id + "\" uri=\"\">\n");
        sb.append("  <hypocenter>\n");
        // Coordinates and magnitude use Double.toString rather than the display formatters, so
        // full precision is written.
        sb.append("    <latitude units=\"degrees_north\">" + latitude + "</latitude>\n");
        sb.append("    <longitude units=\"degrees_east\">" + longitude + "</longitude>\n");
        // The month is written 1-based to match setTime's input.
        sb.append("    <origin_time year=\"" + eventTime.get(GregorianCalendar.YEAR) +
                "\" month=\"" + (eventTime.get(GregorianCalendar.MONTH) + 1) +
                "\" day=\"" + eventTime.get(GregorianCalendar.DAY_OF_MONTH) +
                "\" hour=\"" + eventTime.get(GregorianCalendar.HOUR_OF_DAY) +
                "\" min=\"" + eventTime.get(GregorianCalendar.MINUTE) +
                "\" secs=\"" + eventTime.get(GregorianCalendar.SECOND) + "\"/>\n");

        sb.append("    <moment magnitude=\"" + Mw + "\"/>\n");
        sb.append("    <depth units=\"kilometers\">" + depth + "</depth>\n");
        sb.append("  </hypocenter>\n");

        // event name annotation
        if (name != null && name.length() != 0) {
            sb.append("  <annotation>\n");
            sb.append("    <eventname>" + escapeXml(name) + "</eventname>\n");
            sb.append("  </annotation>\n");
        }

        for (SourceScenario ss : this.getScenarioList()) {

            // The scenario type's enum name in lower case becomes the element tag, e.g. SEISMIC
            // gives <seismic>.
            String tag = ss.getType().name().toLowerCase();
            sb.append(String.format("  <inversion><%1$s>%2$s</%1$s>",
                    tag, ss.getSourceNamesAndSlips()));
            if (ss.getUser() != null && ss.getUser().length() != 0) {
                sb.append("  <usr>").append(escapeXml(ss.getUser())).append("</usr>\n");
            }
            if (ss.getNotes() != null && ss.getNotes().length() != 0) {
                sb.append("  <notes>").append(escapeXml(ss.getNotes())).append("</notes>\n");
            }
            sb.append(" </inversion>\n");
        }

        sb.append("</event>\n");

        return sb.toString();
    }

    // sort  (descending, newest first)
    public static void sortEventsByTime(Vector<SeismicEvent> se) {
        // Collections.sort is stable, so events with the same time keep their relative order.
        Collections.sort(se, new timeComparator());
    }

    private static class timeComparator implements Comparator<SeismicEvent> {

        @Override
        public int compare(SeismicEvent o1, SeismicEvent o2) {
            int i = 0;
            // Comparing the longs directly avoids the int overflow that subtracting the millis
            // could cause.
            if (o1.getCalendar().getTimeInMillis() > o2.getCalendar().getTimeInMillis()) {
                i = -1;
            } else if (o1.getCalendar().getTimeInMillis() < o2.getCalendar().getTimeInMillis()) {
                i = +1;
            } else {
                i = 0;
            }
            return i;
        }
    }
}
