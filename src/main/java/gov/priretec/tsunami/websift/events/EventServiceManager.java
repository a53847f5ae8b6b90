package gov.priretec.tsunami.websift.events;

import gov.priretec.tsunami.websift.propdb.SourceScenario;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

/**
 * An EventParser subclass that fetches events over HTTP from a remote Atlas web service, and
 * interfaces with the service to send back data or settings when necessary for functions that,
 * in a single-machine configuration, are executed using local files and/or database operations.
 * It can be used without modification simply supplying it with the URL to the desired web service.
 */
public class EventServiceManager extends EventParser
{
    private final URL eventServiceURL;

    public EventServiceManager( URL _eventServiceURL )
    {
        this.eventServiceURL = _eventServiceURL;
    }

    /**
     * Returns a list of result events after applying search settings,
     * and sets this instance's event list to return the new list in
     * subsequent calls.
     * @param searchSettings Dictionary of filtering options/settings (used to filter events by date, mag, etc)
     */
    @Override
    public Vector<SeismicEvent> getEvents( Properties searchSettings )
    {
        try
        {
            events.clear();
            log.info("SiftServlet> parsing events from web service: "+eventServiceURL.toString());
            parseEvents(eventServiceURL.toString());
        }
        catch ( Exception e )
        {
            log.warning("SiftServlet> XML parse error on web service result: "+e.getMessage());
            e.printStackTrace();
        }
        // always filter results according to magnitude, date, etc
        Vector<SeismicEvent> filteredEvents = new Vector<SeismicEvent>();
        for (SeismicEvent e : events) {
            if (eventMatchesFilter(e, searchSettings)) {
                filteredEvents.add(e);
            }
        }
        events  = filteredEvents;
        SeismicEvent.sortEventsByTime(events);
        return events;
    }

    @Override
    public String getEventLocation( SeismicEvent evt )
    {
        URL evturl = getEventURL(evt);
        return (evturl != null ? evturl.toString() : null);
    }

    /**
     * Return a URL to the event XML page for the given event.
     * @param evt The SeismicEvent to find a URL for.
     * @return the URL for evt, or null if it is malformed
     */
    public URL getEventURL( SeismicEvent evt )
    {
        try
        {
            return new URL(eventServiceURL, "event/"+evt.getID()+"/webservice");
        }
        catch ( MalformedURLException ex )
        {
            return null;
        }
    }

    /**
     * Shared by saveEventName and saveEventInversion to POST data to the web service.
     * @param serviceurl URL to send the data to
     * @param xmltext XML body to send
     * @return returned XML text representing the response
     * @throws IOException
     */
    protected String writeToService( URL serviceurl, String xmltext )
    		throws IOException
    {
        String rv;
        if (!eventServiceURL.getProtocol().equals("http"))
        {
            throw new IOException("eventServiceURL must be http");
        }
        HttpURLConnection service = (HttpURLConnection)(serviceurl.openConnection());
        service.setRequestMethod("POST");
        service.setRequestProperty("Content-Type", "application/xml");
        service.setDoOutput(true);
        DataOutputStream outstream = new DataOutputStream(service.getOutputStream());
        outstream.writeBytes("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>");
        outstream.writeBytes(xmltext);
        outstream.flush();
        outstream.close();

        // get response
        BufferedReader rvreader = new BufferedReader(new InputStreamReader(service.getInputStream()));
        StringBuilder sb = new StringBuilder();
        try
        {
            while ((rv = rvreader.readLine()) != null)
            {
                sb.append(rv);
            }
        }
        finally
        {
            rvreader.close();
            service.disconnect();
        }
        return sb.toString();
    }
    
    /**
     * Saves the given SeismicEvent's name to the Atlas event service.
     * @param event The SeismicEvent object that represents the event whose name is to be set
     * @return true if the transaction succeeds, false otherwise
     */
    @Override
    public boolean saveEventName( SeismicEvent event )
    {
        log.info("SiftServlet> saving event name "+event.getName()+" to Atlas service");
        try
        {
            String outxml = String.format(
                    "<event eventid=\"%s\"><annotation><eventname>%s</eventname></annotation></event>", 
                    escapeXml(event.getID()), escapeXml(event.getName()));
            writeToService(getEventURL(event), outxml);
            return true;
        }
        catch ( IOException ex )
        {
            log.warning("SiftServlet> IO error writing to Atlas service: "+ex.toString());
            return false;
        }
    }

    private void xmlTag( StringBuilder outbuf, String tagname, String value )
    {
        if (value != null && value.length() > 0)
        {
            outbuf.append(String.format("<%1$s>%2$s</%1$s>", tagname, escapeXml(value)));
        }
    }

    /**
     * Saves the given inversion information to the Atlas event service.
     * @param event The SeismicEvent object that represents this event
     * @param si The new source scenario
     * @return true if the transaction succeeded
     */
    @Override
    public boolean saveEventInversion( SeismicEvent event, SourceScenario si )
    {
        log.info("SiftServlet> saving inversion to Atlas service");
        StringBuilder outxmlbuf = new StringBuilder();

        // check parameters
        if ( si == null)
        {
            return false;
        }

        outxmlbuf.append(String.format("<event eventid=\"%s\"><inversion>", escapeXml(event.getID())));

        xmlTag(outxmlbuf, "usr", si.getUser());
        xmlTag(outxmlbuf, "sourcecombination", si.getSourceNamesAndSlips());
        xmlTag(outxmlbuf, "notes", si.getNotes());

        outxmlbuf.append("</inversion></event>");
        try
        {
            writeToService(getEventURL(event), outxmlbuf.toString());
            return true;
        }
        catch ( IOException ex )
        {
            log.warning("SiftServlet> IO error writing to Atlas service: "+ex.toString());
            return false;
        }
    }

    /**
     * Builds a filter query based on the given event filter settings.
     * @param searchSettings Dictionary of filtering options
     * @return query string parameters, each prefixed with '&'
     */
    private String getSearchQuery( Properties searchSettings )
    {
        StringBuilder buf = new StringBuilder();
        if (searchSettings.getProperty("filter_min_magnitude","").length() != 0)
        {
            buf.append(String.format("&min_magnitude=%s", searchSettings.getProperty("filter_min_magnitude")));
        }
        if (searchSettings.getProperty("filter_begin_date","").length() != 0)
        {
            buf.append(String.format("&begin_date=%s", searchSettings.getProperty("filter_begin_date")));
        }
        if (searchSettings.getProperty("filter_end_date","").length() != 0)
        {
            buf.append(String.format("&end_date=%s", searchSettings.getProperty("filter_end_date")));
        }
        if (searchSettings.getProperty("filter_event_provider","").length() != 0)
        {
            buf.append(String.format("&provider=%s", searchSettings.getProperty("filter_event_provider")));
        }
        if (Boolean.parseBoolean(searchSettings.getProperty("all_named_events")))
        {
            buf.append("&all_named=on");
        }
        return buf.toString();
    }
}
