/*
 * Edit › Bathymetry › Smooth Bathymetry: smooths the depths of a site grid inside an area (the
 * whole grid, typed extents, or a box dragged on a map while the tool is open) with a number of
 * passes of a 3 x 3 moving average, writes the result as a new grid file and puts it into the site.
 */
package gov.priretec.tsunami.cmi;

import java.awt.GridLayout;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class BathySmoothTool extends BathyEditTool {
    private final JTextField westTextField = new JTextField(8), eastTextField = new JTextField(8),
            southTextField = new JTextField(8), northTextField = new JTextField(8),
            passesTextField = new JTextField("1", 8);

    public BathySmoothTool(java.awt.Frame parent, SiteInfo site) {
        super(parent, "Bathymetry Smoothing Tool", "smooth");
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        fields.add(new JLabel("West longitude:"));
        fields.add(westTextField);
        fields.add(new JLabel("East longitude:"));
        fields.add(eastTextField);
        fields.add(new JLabel("South latitude:"));
        fields.add(southTextField);
        fields.add(new JLabel("North latitude:"));
        fields.add(northTextField);
        fields.add(new JLabel("Smoothing passes:"));
        fields.add(passesTextField);
        init(parent, site, "Smooth", fields);
    }

    @Override
    void gridChanged() {
        setExtent(bathyGrid.getGridBox());
    }

    private void setExtent(Point2D.Double[] extent) {
        westTextField.setText(String.valueOf(extent[0].x));
        eastTextField.setText(String.valueOf(extent[1].x));
        southTextField.setText(String.valueOf(extent[0].y));
        northTextField.setText(String.valueOf(extent[3].y));
    }

    @Override
    public void setSelectedExtent(int gridIdent, Point2D.Double[] extent) {
        setGrid(gridIdent);
        setExtent(extent);
    }

    @Override
    BathyGrid edit(BathyGrid bg, File out) throws IOException {
        return smooth(bg, parse(westTextField), parse(eastTextField), parse(southTextField),
                parse(northTextField), (int) parse(passesTextField), out);
    }

    /**
     * Replaces each depth inside the area by the mean of the valid depths of its 3 x 3
     * neighbourhood, passes times, and writes the grid to out.
     */
    static BathyGrid smooth(BathyGrid bg, double west, double east, double south, double north,
            int passes, File out) throws IOException {
        double[] lons = bg.getXArray(), lats = bg.getYArray();
        double[][] d = depths(bg);
        for (int p = 0; p < passes; p++) {
            double[][] prev = new double[d.length][];
            for (int i = 0; i < d.length; i++) {
                prev[i] = d[i].clone();
            }
            for (int i = 0; i < lons.length; i++) {
                for (int j = 0; j < lats.length; j++) {
                    if (lons[i] < west || lons[i] > east || lats[j] < south || lats[j] > north
                            || Double.isNaN(prev[i][j])) {
                        continue;
                    }
                    double sum = 0;
                    int n = 0;
                    for (int a = Math.max(0, i - 1); a <= Math.min(lons.length - 1, i + 1); a++) {
                        for (int b = Math.max(0, j - 1); b <= Math.min(lats.length - 1, j + 1); b++) {
                            if (!Double.isNaN(prev[a][b])) {
                                sum += prev[a][b];
                                n++;
                            }
                        }
                    }
                    d[i][j] = sum / n;
                }
            }
        }
        return BathyGrid.createNew(out, lons, lats, d);
    }
}
