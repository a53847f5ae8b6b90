/*
 * Edit › Bathymetry › Subsample Bathymetry: keeps every n-th longitude and latitude of a site grid
 * (starting with the first), writes the coarser grid as a new file and puts it into the site.
 */
package gov.priretec.tsunami.cmi;

import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class BathySubsample extends BathyEditTool {
    private final JTextField strideTextField = new JTextField("2", 8);
    private final JLabel sizeLabel = new JLabel();

    public BathySubsample(java.awt.Frame parent, SiteInfo site) {
        super(parent, "Bathymetry Subsample Tool", "sub");
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        fields.add(new JLabel("Grid size:"));
        fields.add(sizeLabel);
        fields.add(new JLabel("Keep every n-th point, n:"));
        fields.add(strideTextField);
        init(parent, site, "Subsample", fields);
    }

    @Override
    void gridChanged() {
        sizeLabel.setText(bathyGrid.getXArray().length + " x " + bathyGrid.getYArray().length);
    }

    @Override
    BathyGrid edit(BathyGrid bg, File out) throws IOException {
        return subsample(bg, (int) parse(strideTextField), out);
    }

    /** Writes to out the grid of every n-th longitude and latitude of bg. */
    static BathyGrid subsample(BathyGrid bg, int n, File out) throws IOException {
        if (n < 1) {
            throw new IllegalArgumentException("n must be 1 or more");
        }
        double[] lons = bg.getXArray(), lats = bg.getYArray();
        double[][] d = depths(bg);
        int nx = (lons.length - 1) / n + 1, ny = (lats.length - 1) / n + 1;
        double[] lons2 = new double[nx], lats2 = new double[ny];
        double[][] d2 = new double[nx][ny];
        for (int i = 0; i < nx; i++) {
            lons2[i] = lons[i * n];
            for (int j = 0; j < ny; j++) {
                lats2[j] = lats[j * n];
                d2[i][j] = d[i * n][j * n];
            }
        }
        return BathyGrid.createNew(out, lons2, lats2, d2);
    }
}
