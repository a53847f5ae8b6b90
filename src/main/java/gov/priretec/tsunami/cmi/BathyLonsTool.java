/*
 * Edit › Bathymetry › Shift Longitude: rewrites a site grid's longitudes from 0…360 to −180…180
 * (when its last longitude is east of 180) or from −180…180 to 0…360 (when its first longitude is
 * negative), as a new grid file that the site then uses. The depths stay as they are.
 */
package gov.priretec.tsunami.cmi;

import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class BathyLonsTool extends BathyEditTool {
    private final JLabel rangeLabel = new JLabel();
    private final JRadioButton to0360Button = new JRadioButton("0 … 360");
    private final JRadioButton to180Button = new JRadioButton("−180 … 180");

    public BathyLonsTool(java.awt.Frame parent, SiteInfo site) {
        super(parent, "Bathymetry Longitude Tool", "lons");
        ButtonGroup group = new ButtonGroup();
        group.add(to0360Button);
        group.add(to180Button);
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        fields.add(new JLabel("Longitudes now:"));
        fields.add(rangeLabel);
        fields.add(new JLabel("Convert to:"));
        JPanel choice = new JPanel();
        choice.add(to0360Button);
        choice.add(to180Button);
        fields.add(choice);
        init(parent, site, "Shift", fields);
    }

    @Override
    void gridChanged() {
        double[] lons = bathyGrid.getXArray();
        rangeLabel.setText(lons[0] + " … " + lons[lons.length - 1]);
        (lons[0] < 0 ? to0360Button : to180Button).setSelected(true);
    }

    @Override
    BathyGrid edit(BathyGrid bg, File out) throws IOException {
        return shiftLons(bg, to0360Button.isSelected(), out);
    }

    /** Writes to out the grid with its longitudes moved into 0…360 or −180…180. */
    static BathyGrid shiftLons(BathyGrid bg, boolean to0360, File out) throws IOException {
        double[] lons = bg.getXArray().clone();
        double shift = 0;
        if (to0360 && lons[0] < 0) {
            shift = 360;
        } else if (!to0360 && lons[lons.length - 1] > 180) {
            shift = -360;
        }
        if (shift == 0) {
            throw new IllegalArgumentException("The longitudes are already in that range");
        }
        for (int i = 0; i < lons.length; i++) {
            lons[i] += shift;
        }
        return BathyGrid.createNew(out, lons, bg.getYArray(), depths(bg));
    }
}
