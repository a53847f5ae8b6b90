package gov.priretec.tsunami.websift.events;

import gov.priretec.tsunami.websift.propdb.SourceScenario;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

/**
 * subclass of EventParser for loading and saving events from local XML files on disk.
 */
public class EventFileManager extends EventParser
{
    /**
     * @param eventDirectories Paths to one or more local directories containing sift-*-N.xml files
     */
    public EventFileManager( String[] eventDirectories )
    {
        eventPaths = eventDirectories;
    }

    /**
     * Convenience constructor taking a single string of paths.
     * @param eventDirectory List of whitespace-separated paths to one or more local directories containing sift-*-N.xml files
     */
    public EventFileManager( String eventDirectory )
    {
        this( eventDirectory.split("\\s") );
    }

    private String[] eventPaths = null;

    /** A map storing the filename of the latest version of each parsed event file, or null. */
    private Map<String,File> parsedEventFiles = null;

    /**
     * Searches the configured event paths and returns a map of event ids to the latest event files from the search.
     * @return map of event ids to their latest event file.
     * @throws IOException 
     */
    private Map<String,File> getEventFilenameMap() throws IOException {
    	Map<String,Integer> eventids = new HashMap<>();
        Map<String,File> eventfiles = new HashMap<>();
        for (String evtpathname : eventPaths) {
        	File evtdir = new File(evtpathname);
        	Pattern filepattern = Pattern.compile("sift-(\\w+)-(\\d+).xml", Pattern.CASE_INSENSITIVE);
        	File[] evfiles = evtdir.listFiles();
        	if (evfiles == null) continue;
        	for (File evfile : evfiles) {
        		Matcher filematch = filepattern.matcher(evfile.getName()); 
        		if (filematch.matches() && evfile.isFile()) {
        			int update = Integer.parseInt(filematch.group(2));
        			String evid = filematch.group(1);
        			if (!eventids.containsKey(evid) || update > eventids.get(evid)) {
        				eventids.put(evid, update);
        				eventfiles.put(evid, evfile);
        			}
        		}
        	}
        }
        return eventfiles;
    }

    /**
     * Returns list of all events, sorted by descending event time.
     * @param searchSettings Dictionary of filtering options/settings (used to filter events by date, mag, etc)
     * @return Vector of SeismicEvent objects matching searchSettings
     */
    @Override
    public Vector<SeismicEvent> getEvents( Properties searchSettings ) throws IOException
    {
        // find the latest file for each event
        Map<String,File> currenteventfiles = getEventFilenameMap();
        
        // reparse all files if the set of files changed
        if (
        		parsedEventFiles == null || 
        		!currenteventfiles.equals(parsedEventFiles) ||
        		(events.size() == 0 && currenteventfiles.size() > 0)
        ) {
        	events.clear();
            for (File evfile : currenteventfiles.values()) {
                try {
                	parseEvents(evfile.toString());
                } catch (SAXException e) {
                    log.warning("SiftServlet> XML error parsing "+evfile.getName()+" - skipped.");
                }
            }
            SeismicEvent.sortEventsByTime(events);    // sort descending by time
            parsedEventFiles = currenteventfiles;
        }

        if (searchSettings != null) {
            Vector<SeismicEvent> filteredevents = new Vector<SeismicEvent>(events.capacity());
            for (SeismicEvent se : events) {
                if (eventMatchesFilter(se, searchSettings)) filteredevents.add(se);
            }
            return filteredevents;
        } else {
            // no filter
            return this.events;
        }
    }
    
    /**
     * Forces the next getEvents() call to rescan and parse events from the file system.
     */
    @Override
    public void forceParse() {
    	super.forceParse();
    	parsedEventFiles = null;
    }

    /**
     * Gets the path of the XML file for the given event.
     * @param evt The event to use to find the file path.
     * @return The file path that contains evt's event element, or null if not found.
     */
    @Override
    public String getEventLocation( SeismicEvent evt )
    {
    	String evid = evt.getID().replaceFirst("-\\d+$", "");
    	File eventFile = parsedEventFiles != null ? parsedEventFiles.get(evid) : null;
        return eventFile != null ? eventFile.getPath() : null;
    }

    /**
     * Writes the event name for se back to its original event file.
     * @param se SeismicEvent object representing the event.
     * @return true on success, false if the file could not be read or written.
     */
    @Override
    public boolean saveEventName( SeismicEvent se )
    {
        // write event name back to XML file
        boolean eventNameSet = false;
        String name = escapeXml(se.getName());
        String location = getEventLocation(se);
        if (location == null) return false;
        File file = new File(location);

        String inputLine = "";
        
        // read the XML file
        StringBuffer sb = new StringBuffer();
        try {
            // open an input stream
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                // read lines from the file, append them to a stringbuffer
                while ((inputLine = br.readLine()) != null) {
                    sb.append(inputLine).append('\n');
                }
            }
            inputLine = sb.toString();
        } catch (Exception ex) {
            // fail
            ex.printStackTrace();
            return false;
        }

        if (inputLine.length() == 0)
            return false;

        // find the annotations section start tag
        int idx = sb.indexOf("<annotation>");

        if (idx == -1) {
            // there are no annotations, so insert it
            int i = sb.indexOf("</xml>");
            sb.insert(i, "<annotation><eventname>"+ name + "</eventname></annotation>");
        } else {
            // there are annotations, so look for an eventname element
            int edx = sb.indexOf("<eventname>");
            if (edx == -1) {
                // inserting annotation which wasn't there before
                sb.insert(idx+12, "<eventname>"+name+"</eventname>");
            } else {
                // found annotation, look for end tag
                int e2dx = sb.indexOf("</eventname>");
                // replace
                sb.replace(edx+11,e2dx, name);
            }
        }
        // we're done manipulating, write the buffer contents to the file
        try {
            PrintWriter pw = new PrintWriter(file);
            pw.print(sb.toString());
            pw.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Saving inversions to local event files is not supported.
     * @param se The SeismicEvent object that represents the event to update
     * @param source The source combination information for the new selection
     * @return always false
     */
    @Override
    public boolean saveEventInversion( SeismicEvent se, SourceScenario source )
    {
        boolean eventNameSet = false;
        return eventNameSet;
    }
}
