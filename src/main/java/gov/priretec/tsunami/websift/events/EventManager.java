package gov.priretec.tsunami.websift.events;

import gov.priretec.tsunami.websift.propdb.SourceScenario;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Abstract base class for fetching events for use with TsunamiFaultInv webapp.
 * This class is implemented by EventFileManager and EventServiceManager to obtain
 * events from a local file or remote Atlas web service.
 */
public abstract class EventManager
{
    protected Vector<SeismicEvent> events = new Vector<SeismicEvent>();

    /** Local logger object */
    protected static Logger log = Logger.getLogger("gov.priretec.tsunami.websift.propdb");

    /**
     * Used so the client (SiftServlet) can share its logger with all related
     * classes.
     * @param logger Logger instance to use from here on
     */
    public static void setLogger( Logger logger )
    {
        log = logger;
    }

    /**
     * Returns a list of all events matching searchSettings
     * @param searchSettings Dictionary of filtering options/settings (used to filter events by date, mag, etc)
     * @return Vector of SeismicEvent objects matching searchSettings
     * @throws java.io.IOException 
     */
    public abstract Vector<SeismicEvent> getEvents( Properties searchSettings )
    		throws IOException;

    /**
     * Return a list of all events, sorted by descending time.
     * @return Vector of SeismicEvent objects contained by this object
     * @throws java.io.IOException 
     */
    public Vector<SeismicEvent> getEvents()
    		throws IOException
    {
        return getEvents(null);
    }

    /**
     * Clears the cached events so they are parsed again.
     */
    public void forceParse()
    {
        // now parse any new events, and reparse any other events (clear cache)
        events.clear();
    }

    /**
     * Returns a string representing the location of the given event, either a
     * URL (when loading from web service) or the path to a local file.
     * @param se The SeismicEvent to be mapped to a file or URL
     * @return A string naming the event's file or URL.
     */
    public abstract String getEventLocation( SeismicEvent se );

    public abstract boolean saveEventName( SeismicEvent se );

    /**
     * Saves the given inversion information to the file
     * @param se The SeismicEvent object that represents this event
     * @param ss The new source scenario
     * @return true if the event is successfully saved
     */
    public abstract boolean saveEventInversion( SeismicEvent se, SourceScenario ss );

    /**
     * Default behavior for determining whether the newest event is ready
     * for display in the UI; returns null by default.
     * @return null
     */
    public SeismicEvent newEventCheck()
    {
        return null;
    }

    /**
     * Returns the first event in the list, which is the most recent event by
     * date, or null if there are no events in this EventManager.
     * @return The most recent SeismicEvent, or null if no events are found.
     */
    public SeismicEvent getMostRecentEvent()
    {
    	try {
    		Vector<SeismicEvent> allEvents = getEvents();
    		return allEvents.isEmpty() ? null : allEvents.firstElement();
    	} catch (IOException ex) {
            ex.printStackTrace();
    		return null;
    	}
    }
    /**
     * Returns true if #event meets the conditions specified in
     * #event_setup_props.
     * @param event SeismicEvent object to filter
     * @param event_setup_props Dictionary filter options
     * @return true if #event meets the conditions specified in #event_setup_props
     */
    static boolean eventMatchesFilter( SeismicEvent event, Properties event_setup_props )
    {
        // if properties are null, default to true
        if (event_setup_props == null) return true;

        Calendar now = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));

        // specified min-magnitude
        try {
            if (event_setup_props.getProperty("filter_min_magnitude","").length() != 0) {
                // got magnitude filter - check event magnitude, and check if event is older than 2 weeks
                double mag = Double.parseDouble(event_setup_props.getProperty("filter_min_magnitude"));
                if (event.getMagnitude() < mag
                        && now.getTimeInMillis() - event.getDate() > 1000L*60*60*24*14) return false;
            }
        } catch (NumberFormatException ex) {
            // do nothing, exclude the filter
        }
        //
        // specified date range
        try {
            String d1 = event_setup_props.getProperty("filter_begin_date","");
            String d2 = event_setup_props.getProperty("filter_end_date","");
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

            Date evdate = event.getCalendar().getTime();
            if ((d1.length() == 0 || !evdate.before(df.parse(d1)))
                    && (d2.length() == 0 || !evdate.after(df.parse(d2)))) {
                return true;
            }
        } catch (ParseException ex) {
            // unparseable date filter, accept the event
            return true;
        }
        return false;
    }
}
