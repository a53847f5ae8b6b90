/*
 * Reads events from one XML file through the inherited parseEvents and hands them back sorted
 * newest first.
 */
package gov.priretec.tsunami.websift.events;

import gov.priretec.tsunami.websift.propdb.SourceScenario;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

public class SimpleEventParser extends EventParser {

    private static Logger log = Logger.getLogger("gov.priretec.tsunami");

    @Override
    public String getEventLocation(SeismicEvent evt) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Vector<SeismicEvent> getEvents(Properties searchSettings) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Vector<SeismicEvent> getEvents(File allEventsFile) {
        // Clears the inherited vector first, so the result holds only this file's events.
        events.clear();
        try {

            try {
                // A parse or I/O error is only logged, and the vector is still sorted and returned
                // as it stands.
                parseEvents(allEventsFile.getPath());
            } catch (IOException ex) {
                log.log(Level.WARNING, ex.getMessage(), ex);
            }

        } catch (SAXException se) {
            log.log(Level.WARNING, se.getMessage(), se);
        }

        SeismicEvent.sortEventsByTime(events);
        // Returns the inherited vector itself, so a later call clears and refills the vector an
        // earlier caller holds.
        return events;
    }

    @Override
    public boolean saveEventInversion(SeismicEvent event, SourceScenario newSource) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean saveEventName(SeismicEvent event) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
