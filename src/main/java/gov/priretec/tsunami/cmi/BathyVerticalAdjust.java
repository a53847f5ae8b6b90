/*
 * Edit › Bathymetry › Adjust Vertical Datum: adds a constant offset (metres, positive makes the
 * water deeper) to every depth of a site grid, writes the result as a new grid file and puts it
 * into the site.
 */
package gov.priretec.tsunami.cmi;

import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class BathyVerticalAdjust extends BathyEditTool {
    private final JTextField offsetTextField = new JTextField("0.0", 8);

    public BathyVerticalAdjust(java.awt.Frame parent, SiteInfo site) {
        super(parent, "Bathymetry Vertical Datum Tool", "vadj");
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        fields.add(new JLabel("Offset added to depths [m]:"));
        fields.add(offsetTextField);
        init(parent, site, "Adjust", fields);
    }

    @Override
    BathyGrid edit(BathyGrid bg, File out) throws IOException {
        return adjust(bg, parse(offsetTextField), out);
    }

    /** Writes to out the grid with offset added to each depth. */
    static BathyGrid adjust(BathyGrid bg, double offset, File out) throws IOException {
        double[][] d = depths(bg);
        for (double[] col : d) {
            for (int j = 0; j < col.length; j++) {
                col[j] += offset;
            }
        }
        return BathyGrid.createNew(out, bg.getXArray(), bg.getYArray(), d);
    }
}
