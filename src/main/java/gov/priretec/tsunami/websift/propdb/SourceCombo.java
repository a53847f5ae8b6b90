package gov.priretec.tsunami.websift.propdb;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * A combination of unit sources, each with its own slip (alpha) value.
 */
public class SourceCombo implements Serializable {

    private Vector<UnitSource> sourceVector; // list of unit sources
    private static DecimalFormat dfxx = new DecimalFormat("0.00"); // for
    // printing slip
    private double totalMo; // sum of the seismic moments of the sources

    /**
     * Makes an empty SourceCombo.
     */
    public SourceCombo() {

        sourceVector = new Vector<UnitSource>();
        totalMo = 0.;

    }

    /**
     * Constructs a SourceCombo from selected UnitSources. The total moment is
     * the sum of the moments of the sources.
     *
     * @param sources
     */
    public SourceCombo(List<UnitSource> sources) {
        this();
        for (UnitSource us : sources) {
            addSource(us);
        }
    }

    /**
     * Make a SourceCombo from an string describing the source combination.
     *
     * @param sourceComboString
     * @param propdb The repository from which source combination objects should
     * be obtained.
     * @throws PropagationDatabaseException If can't parse the string or name of
     * unit source is missing from propagation database.
     */
    public SourceCombo(String sourceComboString, PropagationDatabase propdb) throws PropagationDatabaseException {
        this();

        if (sourceComboString == null) {
            return;
        }

        String[] sa = sourceComboString.split("(?<!\\*)\\+|(?<!\\*)(?=-)");
        for (int i = 0; i < sa.length; i++) {
            if (sa[i].trim().equals("")) {
                continue;
            }

            String[] slipAndSource = sa[i].split("\\*");

            if (slipAndSource.length != 2) {
                throw new PropagationDatabaseException("Can't parse source combination " + sa[i]);
            }

            String slipStr;
            String usStr;

            // figure out which string is the slip: should be a number
            if (slipAndSource[0].matches("\\s*[-+]?[0-9.]+\\s*")) {
                slipStr = slipAndSource[0].trim();
                usStr = slipAndSource[1].trim();
            } else if (slipAndSource[1].matches("\\s*[-+]?[0-9.]+\\s*")) {
                slipStr = slipAndSource[1].trim();
                usStr = slipAndSource[0].trim();
            } else {
                throw new PropagationDatabaseException("Can't parse source combination part " + sa[i]);
            }

            // add the unit source to this combination
            UnitSource us = propdb.getUnitSource(UnitSource.getStandardName(usStr));
            if (us == null) {
                throw new PropagationDatabaseException("unit source " + usStr + " not in propagation database");
            }
            us = us.copy();
            us.setAlpha(Double.parseDouble(slipStr));
            addSource(us);
        }
    } // SourceCombo from string constructor

    /**
     * Make a new SourceCombo from one that may have come from another
     * repository. The sources in this SourceCombo must be found in the
     * specified propdb. The purpose of this is because a SourceCombo retrieved
     * from a remote database will contain unit source objects that are not
     * found in the local propagation database.
     *
     * @param sc SourceCombo to copy
     * @param propdb Database from which source combination objects should be
     * obtained. All the unit sources from sc must be in this database.
     * @throws PropagationDatabaseException If any unit source in sc is not in
     * local propdb.
     */
    public SourceCombo(SourceCombo sc, PropagationDatabase propdb) throws PropagationDatabaseException {

        this();

        for (UnitSource us : sc.getSources()) {
            UnitSource localSrc = propdb.getUnitSource(us.getName());
            if (localSrc == null) {
                throw new PropagationDatabaseException("unit source " + us.getName() + " not in local propagation database");
            }
            localSrc.setAlpha(us.getAlpha());
            addSource(localSrc);
        }

    } // SourceComboconstructor

    /**
     * @return number of UnitSource objects in this SourceCombo.
     */
    public int getNumberOfSources() {

        return sourceVector.size();
    }

    /*
     * Returns a string with the names and slips of the sources in this combo.
     */
    public String getSourceNames() {
        if (sourceVector.size() == 0) {
            return "";
        }
        Collections.sort(sourceVector);
        String plus = "";

        StringBuilder names = new StringBuilder();
        for (UnitSource us : sourceVector) {
            // a negative slip carries its own sign
            if (us.getAlpha() < 0.0) {
                plus = "";
            }
            names.append(String.format(Locale.ROOT, "%s%.3f*%s", plus, us.getAlpha(), us.getName()));
            plus = "+";
        }

        return names.toString();
    }

    /**
     * Get simple version of source combination.
     *
     * @return getSimpleName(getSourceNames())
     */
    public String getSimpleName() {
        if (sourceVector.isEmpty()) {
            return "";
        }
        return getSimpleName(this.getSourceNames());
    }

    /**
     * Converts a source names and slips string (eg "1.000*ak32h+1.000*ak33h")
     * to a simpler form giving the zone and the range of columns and rows
     * (eg "ak32h-33h"). The idea is to make a more human-readable source
     * combination name, presumably for inclusion in a label or an event list.
     *
     * @param sourceNamesAndSlips Source combination in form such as
     * 1.000*ak32h+1.000*ak33h.
     * @return Simplified name, or a blank string if no sources were found.
     */
    public static String getSimpleName(String sourceNamesAndSlips) {

        StringBuilder description = new StringBuilder();
        String[] sa = sourceNamesAndSlips.split("\\+");
        ArrayList<String> sourceNames = new ArrayList<String>();

        for (int i = 0; i < sa.length; i++) {
            String[] slipAndSource = sa[i].split("\\*");
            String us;

            if (slipAndSource.length == 2) {
                try {
                    Double.parseDouble(slipAndSource[0].trim());
                    // source name is second
                    us = UnitSource.getStandardName(slipAndSource[1].trim());
                } catch (NumberFormatException nfe) {
                    Double.parseDouble(slipAndSource[1].trim());
                    // source name is in first string
                    us = UnitSource.getStandardName(slipAndSource[0].trim());
                }
                sourceNames.add(us);
            }
        }
        if (sourceNames.isEmpty()){
            // No sources to describe, return blank
            return "";
        }

        description.append(sourceNames.get(0).substring(0, 2)); // hard coded zone length!

        int startColNum = 100000, endColNum = 0;
        char startRowLetter = Character.MAX_VALUE, endRowLetter = 97;

        for (String aName : sourceNames){
            String zone = aName.substring(0, 2);
            String nLetter = aName.substring(aName.length() - 1);
            // nNumber sometimes has letters based on the zone (WC11a),
            // so catch possible exception based on lack of consistency
            // in the database.
            int nNumber = 0;
            try {
                nNumber = Integer.parseInt(aName.replaceAll(zone, "").replaceAll(nLetter, ""));
            } catch (NumberFormatException e) {
                nNumber = 0;
            }
            startColNum = startColNum < nNumber ? startColNum : nNumber;
            endColNum = endColNum > nNumber ? endColNum : nNumber;

            // use the char ascii codes as pseudo numbers
            startRowLetter = startRowLetter < nLetter.charAt(0) ? startRowLetter : nLetter.charAt(0);
            endRowLetter = endRowLetter > nLetter.charAt(0) ? endRowLetter : nLetter.charAt(0);
        }

        description.append(startColNum);
        description.append(startRowLetter);

        // Don't add range if start and ending letters are the same
        if (startColNum != endColNum || startRowLetter != endRowLetter){
            description.append("-");
            description.append(endColNum);
            description.append(endRowLetter);
        }

        return description.toString();

    } // getSimpleName()

    /**
     * Add a new UnitSource to this SourceCombo. The new UnitSource is added to
     * the Vector and the fractions of all sources are recalculated.
     */
    public void addSource(UnitSource s) {
        sourceVector.add(s);
        sourcesChanged();
    }

    /**
     * Remove one of the sources from this SourceCombo.
     */
    public void removeSource(UnitSource s) {
        sourceVector.remove(s);
        sourcesChanged();
    }

    /**
     * Get a Vector of all the sources in this SourceCombo.
     *
     * @return Vector of UnitSource objects
     */
    public Vector<UnitSource> getSources() {

        return sourceVector;
    }

    /**
     * Get a UnitSource in this SourceCombo by name.
     *
     * @param name Name of UnitSource.
     * @return the UnitSource object if it's in this SourceCombo otherwise null.
     */
    public UnitSource getSource(String name) {
        name = UnitSource.getStandardName(name);
        for (UnitSource us : sourceVector) {
            if (us.getName().equals(name)) {
                return us;
            }
        }
        return null;
    }

    /**
     * @return UnitSource closest to epicenter.
     */
    public UnitSource getClosestSource() {
        if (sourceVector.size() > 0) {
            return sourceVector.get(0);
        } else {
            return null;
        }
    }

    /**
     * Check to see whether this SourceCombo contains a particular UnitSource or
     * not.
     *
     * @param name name of the source
     * @return true if name is in this SourceCombo
     */
    public boolean containsSource(String name) {
        boolean result = false;
        for (UnitSource us : sourceVector) {
            if (us.getName().equals(name)) {
                return true;
            }
        }
        return result;
    }

    /**
     * Removes all sources from this SourceCombo.
     */
    public void clearSources() {
        sourceVector.clear();
        sourcesChanged();
    }

    /**
     * Get the moment magnitude of the source combo. Formula from Hanks &
     * Kanamori (1979).
     *
     * @return moment magnitude, or 0 if the total moment is 0
     */
    public double getMomentMagnitude() {

        if (totalMo == 0.) {
            return 0.;
        } else {
            return 0.6666666666666666 * (Math.log(totalMo) / Math.log(10.)) - 10.7;
        }

    } // getMomentMagnitude

    /**
     * Set the sources in this SourceCombo to give a moment magnitude for the
     * overall source.
     *
     * New moment of each source = totalMo / number of sources.
     */
    public void setMomentMagnitude(double Mw) {
        if (!sourceVector.isEmpty()) {
            double fracMo = Math.pow(10., 1.5 * (Mw + 10.7)) / sourceVector.size();
            for (UnitSource us : sourceVector) {
                us.setSeismicMoment(fracMo);
            }
            sourcesChanged();
        }

    } // setMomentMagnitude

    /**
     * Set the alpha value of all the UnitSource objects in this SourceCombo.
     */
    public void setAlpha(double alpha) {

        for (UnitSource us : sourceVector) {
            us.setAlpha(alpha);
        }
        sourcesChanged();
    }

    /**
     * Calculate the centroid of the sources in the combination. Centroid
     * position = average of all constituent source positions. Returns (0, 0)
     * if there are no sources.
     *
     * @return Point2D.Double with x,y = lon,lat.
     */
    public Point2D.Double getCentroid() {
        Point2D.Double pt = new Point2D.Double();
        for (UnitSource us : sourceVector) {
            pt.x += us.getLongitude();
            pt.y += us.getLatitude();
        }
        if (sourceVector.size() > 0) {
            pt.x /= (double) sourceVector.size();
            pt.y /= (double) sourceVector.size();
        }
        return pt;
    }

    /**
     * Notify this object its sources have changed. Calculate the total Mo for
     * the source combination and the fraction of each source.
     * This is called whenever the sources change.
     */
    public void sourcesChanged() {
        totalMo = 0.;
        for (UnitSource us : sourceVector) {
            totalMo += us.getSeismicMoment();
        }
        for (UnitSource us : sourceVector) {
            us.setFraction(us.getSeismicMoment() / totalMo);
        }
    }

    /**
     * Override toString for easier display.
     */
    @Override
    public String toString() {
        return getSourceNames();
    } // toString

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SourceCombo)) {
            return false;
        }
        SourceCombo osc = (SourceCombo) o;
        return this.getSourceNames().equals(osc.getSourceNames());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 83 * hash + this.getSourceNames().hashCode();
        return hash;
    }

} // class SourceCombo
