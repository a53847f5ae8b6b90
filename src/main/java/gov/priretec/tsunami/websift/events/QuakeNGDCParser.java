/*
 * Reads a tab-separated NGDC earthquake listing and turns each usable row into a SeismicEvent
 * appended to the caller's vector. parseEarthquakes splits each line and converts fields through
 * the lenient parseInt and parseDouble helpers. It drops rows with a validity below 3 or no
 * magnitude, and gives the kept events sequential IDs. main runs the parser, filters the results,
 * attaches propagation-database source scenarios and sets countries for events read by
 * SimpleEventParser.
 */
package gov.priretec.tsunami.websift.events;

import gov.priretec.tsunami.websift.propdb.PropagationDatabase;
import gov.priretec.tsunami.websift.propdb.SourceCombo;
import gov.priretec.tsunami.websift.propdb.SourceScenario;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QuakeNGDCParser {

    private static Logger log = Logger.getLogger("gov.priretec.tsunami");
    /**
     * Holds the most recently built event; each kept row replaces it.
     */
    private SeismicEvent event;
    
    public void QuakeNGDCParser() {
    }

    /**
     * Appends to events without clearing it, and on an IOException the events already added stay
     * in the vector.
     */
    public void parseEarthquakes(File f, Vector<SeismicEvent> events) {
    
        int yr;
        int mo;
        int da;
        int hr;
        int mn;
        int sc;
        String line = null;
        // Counts only kept rows, so IDs run 1, 2, 3 within one call however many rows are skipped.
        int count = 0;
        
        try(BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), "utf-8")))
        {
            String[] arr = null;
            while ((line = reader.readLine()) != null) {
                // String.split drops trailing empty strings, so a row whose last columns are blank
                // can end up with 16 or fewer fields and be ignored.
                arr = line.split("\t"); // split on tab

                // Longitude is column 16, so at least 17 fields are needed before any index is
                // read.
                if (arr.length > 16) {
                    // Blank or non-numeric date parts fall back to defaults: year 0, month and day
                    // 1, and time parts 0.
                    yr = parseInt(arr[1], 0); 
                    mo = parseInt(arr[2], 1);
                    da = parseInt(arr[3], 1); 
                    hr = parseInt(arr[4], 0);
                    mn = parseInt(arr[5], 0);
                    sc = parseInt(arr[6], 0);

                    // skip events of low validity
                    int validity = parseInt(arr[7], 1);
                    // A header row, whose column 7 is text, gets the default validity 1 and is
                    // dropped here.
                    if (validity < 3) {
                        continue;
                    }

                    // skip events without a magnitude
                    double mag = parseDouble(arr[9], Double.NaN);
                    if (Double.isNaN(mag)) {
                        continue;
                    }
                    String country = arr[13];
                    // Strips all double quotes from the country text.
                    country = country.replaceAll("\"", "");

                    // Blank or unreadable coordinates become 100 for latitude and 500 for
                    // longitude, and these values pass through unchanged.
                    double lat = parseDouble(arr[15], 100.0);
                    double lon = parseDouble(arr[16], 500.0);
                    // Western longitudes are moved into the 0-360 range, e.g. -155.5 becomes
                    // 204.5.
                    if (lon < 0.0) {
                        lon = 360.0 + lon;
                    }

                    count++;
                    event = new SeismicEvent(mag, lon, lat);
                    event.setCountry(country);
                    // No depth column is read; a depth of 0 also keeps depth out of toString.
                    event.setDepth(0.0);
                    // Months are passed 1-based; SeismicEvent.setTime subtracts one.
                    event.setTime(yr, mo, da, hr, mn, sc);
                    event.setID(String.format("%d", count));
                    events.add(event);
                }
            }

        } catch (IOException x) {
            // Handle file I/O exception...
            x.printStackTrace();
            log.log(Level.WARNING, "Error parsing NGDC events", x);
            // line still holds the row being read when the error happened, or the last row read.
            if (line != null) {
                log.info("line:" + line);
            }
        }

    }

    /**
     * Integer.parseInt does not trim, so " 5" returns the default while "5" returns 5; a null s
     * throws NullPointerException.
     */
    public int parseInt(String s, int defaultVal) {
        int retVal = defaultVal;
        if (s.length() > 0) {
            try {
                retVal = Integer.parseInt(s);
            } catch (NumberFormatException nfe) {
            }
        }
        return retVal;
    }

    /**
     * Unlike Integer.parseInt, Double.parseDouble ignores surrounding whitespace, so " 7.1" gives
     * 7.1; anything it cannot parse gives defaultVal.
     */
    public double parseDouble(String s, double defaultVal) {
        double retVal = defaultVal;
        if (s.length() > 0) {
            try {
                retVal = Double.parseDouble(s);
            } catch (NumberFormatException nfe) {
            }
        }
        return retVal;
    }

    public static void main(String[] args) {

        File testFile = new File("/Users/analyst/tsunami/devel/TsuCAT/TsuCAT/etc/ngdcEvents2022.txt");
        Vector<SeismicEvent> events = new Vector<SeismicEvent>();

        QuakeNGDCParser p = new QuakeNGDCParser(); 
        p.parseEarthquakes(testFile, events);
        
        System.out.println("size: " + events.size());
        for(SeismicEvent e : events) {
            System.out.println(e);
        }
        
        // Removing through the iterator avoids ConcurrentModificationException while filtering the
        // vector in place.
        Iterator<SeismicEvent> it = events.iterator();
        while (it.hasNext()) {
            SeismicEvent se = it.next();
            if (se.getMagnitude() < 6.2) {
                it.remove();
            }
        }

        // drop events before 1 Jul 1699
        GregorianCalendar cal = new GregorianCalendar(1699, 6, 1);
        Iterator<SeismicEvent> itt = events.iterator();
        while (itt.hasNext()) {
            SeismicEvent se = itt.next();
            // GregorianCalendar months are 0-based, so 6 is July; before compares instants, so the
            // two calendars' different time zones do not matter.
            if (se.getCalendar().before(cal)) {
                itt.remove();
            }
        }
        
        // fire up prop db
        PropagationDatabase propdb = PropagationDatabase.getInstance();
        try {
            propdb.addDatabaseLocation("/Users/analyst/Library/TsuCAT/etc", true);
        } catch (IOException ex) {
            PropagationDatabase.propdbLogger.log(Level.SEVERE, null, ex);
        }
                
        int count = 0;
        for (SeismicEvent se : events) {      
            count++;
            // Scenario IDs are n1, n2, ... following the order of the filtered vector.
            String ssID = String.format("n%d", count);            
            // The inversion is looked up from magnitude and epicenter alone.
            SourceCombo sourceCombo = propdb.getSeismicInversion(
            se.getMagnitude(), se.getLongitude(), se.getLatitude()); 
            SourceScenario ss = new SourceScenario(ssID, se,
                    sourceCombo.getSourceNames(), SourceScenario.Type.SEISMIC);
            se.addSourceScenario(ss);
        }
   
        
        // get(0) relies on each event having at least the scenario added in the loop above.
        for (SeismicEvent se : events) { 
            System.out.println("event: " + se.toString() + " sc: " +
                    se.getScenarioList().get(0).getSourceNamesAndSlips());
        }

          // test country boundaries
        CountryBoundaries.loadCountries(
                new File("/Users/analyst/ComMIT/etc/countryReducedAKandHI.kml")); 
        // ... set all event country values correctly ...
        File allEventsFile = new File("/Users/analyst/ComMIT/etc/allEvents.xml");
        SimpleEventParser eventParser = new SimpleEventParser();
        Vector<SeismicEvent> twebEvents = eventParser.getEvents(allEventsFile);
        for (SeismicEvent se : twebEvents) {
            // Countries computed from the boundary file replace those read from the XML file, in
            // upper case.
            se.setCountry(CountryBoundaries.getCountry(
                    se.getLongitude(), se.getLatitude()).toUpperCase());
        }

    }
}
