package gov.priretec.tsunami.cmi;

import java.awt.Frame;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;

/**
 * Base window of the bathymetry tools: a non-modal dialog that follows the current model run
 * ("currentSite" property changes) and takes the region the user drags on a map.
 */
public abstract class AbstractGridTool extends JDialog implements PropertyChangeListener {

    public AbstractGridTool(Frame parent) {
        super(parent, false);
    }

    /**
     * @param gridIdent 1, 2 or 3 for the A, B or C grid
     * @param extent the SW, SE, NE and NW corners (lon, lat) of the region
     */
    public abstract void setSelectedExtent(int gridIdent, Point2D.Double[] extent);
}
