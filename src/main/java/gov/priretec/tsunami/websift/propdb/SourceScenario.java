package gov.priretec.tsunami.websift.propdb;

import gov.priretec.tsunami.websift.events.SeismicEvent;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Immutable value object combining an earthquake, a triggered tsunami
 * (described by a source combination), and a string identifying it in the
 * context of a collection of sources (an inversion, or a set of DARTs),
 * and a type.
 * @see SeismicEvent
 */
public final class SourceScenario implements
        Serializable, Comparable<SourceScenario> {
    private final SeismicEvent event;
    private final String id;
    private final String name;
    private final String sourceNamesAndSlips;
    private final Type type;
    private final String notes;
    private final String user;  // authenticated user who added scenario to db
    private final long timestamp; // created timestamp
    private final SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
    private boolean published = false;  // inserted by the db
    /** published, revoked Dates pairs */
    private List<Date[]> publishHistory = new ArrayList<Date[]>(); 
    private boolean authoritative = false;  // inserted by the db
    private String authority = null;
    private Date authDate = null;  // dates of authority changes

    public static enum Type {
        DART, MANUAL, CONTRIB, SEISMIC, UNSPECIFIED, UNKNOWN
    };

    public SourceScenario(String id, String name, SeismicEvent event,
            String sc, Type type, String user, String notes, long timestamp) {
        sourceNamesAndSlips = parseSNAS(sc);
        this.id = id;
        this.name = name;
        this.event = event;
        this.type = type;
        this.user = user;
        this.notes = notes;
        this.timestamp = timestamp;
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public SourceScenario(String id, SeismicEvent event, String sc, Type type) {
        this(id, "", event, sc, type, "", "", 0);
    }

    /**
     * Parses input sc and removes extraneous spaces and decimal places, for
     * better compatibility with db manager. Where possible, parses out just the
     * name and slip values and ignores any additional characters.
     * Parts that are not a slip and source pair are skipped; a blank string is
     * returned if neither side of a pair is a number.
     *
     * @param sourceComboString
     * @return the normalized source names and slips
     */
    public static String parseSNAS(String sourceComboString) {
        StringBuilder sb = new StringBuilder();
        String plus = "";
        if (sourceComboString == null) {
            return "";
        }

        String[] sa = sourceComboString.split("(?<!\\*)\\+|(?<!\\*)(?=-)");
        for (int i = 0; i < sa.length; i++) {
            if (sa[i].trim().equals("")) {
                continue;
            }

            String[] slipAndSource = sa[i].split("\\*");

            if (slipAndSource.length != 2) {
                continue;
            }

            String slipStr;
            String usStr;

            // figure out which string is the slip: should be a number
            if (slipAndSource[0].matches("^\\s*[-+]?[0-9.]+\\s*")) {
                slipStr = slipAndSource[0].trim();
                usStr = slipAndSource[1].trim();
            } else if (slipAndSource[1].matches("^\\s*[-+]?[0-9.]+\\s*")) {
                slipStr = slipAndSource[1].trim();
                usStr = slipAndSource[0].trim();
            } else {
                return "";
            }

            sb.append(String.format(Locale.ROOT, "%s%2.3f*%s",
                    plus, Double.parseDouble(slipStr), usStr));
            plus = "+";
        }

        return sb.toString();
    }

    /**
     * @return SeismicEvent used in calculation.
     */
    public SeismicEvent getSeismicEvent() {
        return event;
    }

    /**
     * Time source scenario was created.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Get String representation of the timestamp in format
     * dd MMM yyyy HH:mm:ss (UTC)
     *
     * @return
     */
    public String getTimestampString() {
        return df.format(new Date(timestamp));
    }

    /**
     * @return All the source names and slip values in this SourceCombo.
     * @see SourceCombo#getSourceNames()
     */
    public String getSourceNamesAndSlips() {
        return sourceNamesAndSlips;
    }

    /**
     * @return Source Scenario type: SEISMIC, DART, etc.
     */
    public Type getType() {
        return type;
    }

    /**
     * @return Authenticated user who created source scenario, if user is quasi
     * anonymous, SIFT code name or blank string if its an inserted source
     * scenario by a registered SIFT application.
     */
    public String getUser() {
        return user;
    }

    /**
     * @return Notes entered by user who created source scenario.
     */
    public String getNotes() {
        return notes;
    }

    /**
     * @return The database ID for this source scenario
     */
    public String getID() {
        return id;
    }

    /**
     * Sort by type, then timestamp, most recent first
     *
     * @param aSS
     * @return
     */
    @Override
    public int compareTo(SourceScenario aSS) {
        int i = 0;
        int typeCmp = type.compareTo(aSS.getType());
        if (aSS.getTimestamp() > timestamp) {
            i = 1;
        } else if (aSS.getTimestamp() < timestamp) {
            i = -1;
        } else {
            i = 0;
        }
        return (typeCmp != 0 ? typeCmp : i);
    }

    /**
     * @returns true if and only if this and that are of the same class and
     * compareTo returns 0. Required for contains() and indexOf() of
     * SourceScenarioListModel to work as expected.
     */
    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (!(that instanceof SourceScenario)) {
            return false;
        }
        return compareTo((SourceScenario) that) == 0;
    }

    /**
     * Auto-generated hashCode()
     */
    @Override
    public int hashCode() {
        int result = 851 + (int) (timestamp ^ (timestamp >>> 32));
        result = 59 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    /**
     * Provides an overview: name [type]: source names and slips
     * @return A short summary of the scenario in the form described above.
     */
    @Override
    public String toString() {
        return name + " [" + type + "]: " + sourceNamesAndSlips;
    }

    // TODO Consider how to manage the following sets of attributes from the
    //      propagation database.

    /**
     * @param published Date of the first publication of this source scenario
     * by the database.
     */
    public void setPublished(Date published) {
        if (published != null && published.before(new Date())) {
            this.published = true;
            addPublishRecord(published, null);
        } else {
            this.published = false;
        }
    }

    /**
     * @return True if this scenario is currently published.
     */
    public boolean isPublished() {
        return published;
    }

    /**
     * Add a record for a time period of public accessibility.
     * @param published The date when this scenario was (re-)published.
     * @param revoked   The date when public access was revoked, or
     *  null if not yet revoked.
     */
    public void addPublishRecord(Date published, Date revoked) {
        publishHistory.add(new Date[]{published, revoked});
    }

    /**
     * Replace the publish history of this scenario with the given records.
     */
    public void setPublishHistory(List<Date[]> publishHistory) {
        this.publishHistory.clear();
        this.publishHistory.addAll(publishHistory);
    }

    /**
     * Set whether this Source Scenario is authoritative.  This is set by 
     * the propagation database and returned with the model propagation file.
     * @param isAuthoritative
     */
    public void setAuthoritative(boolean isAuthoritative) {
        this.authoritative = isAuthoritative;
    }

    /**
     * Whether or not this Source Scenario is marked as authoritative
     * for the region of the seismic event.
     * @return True for should consider displaying this Source Scenario as
     * authoritative.
     */
    public boolean isAuthoritative() {
        return authoritative;
    }

    /**
     *
     * @param author The authority behind identifying this scenario as
     * Authoritative
     */
    public void setAuthority(String author){
        authority = author;
    }

    /**
     *
     * @return The authority behind identifying this scenario as
     * Authoritative
     */
    public String getAuthority(){
        return authority;
    }

    /**
     *
     * @param setDate The date the scenario was marked Authoritative
     */
    public void setAuthoritativeDate(Date setDate){
        authDate = setDate;
    }

    /**
     *
     * @return The date the scenario was marked Authoritative
     */
    public Date getAuthoritativeDate(){
        return authDate;
    }

} // Source Scenario
