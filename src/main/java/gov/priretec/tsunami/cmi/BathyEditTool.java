/*
 * Common window of the Edit › Bathymetry tools that rewrite a whole site grid (BathySmoothTool,
 * BathySubsample, BathyLonsTool, BathyVerticalAdjust): a grid selector, the tool's own fields, the
 * output file name and a log. The button writes the changed copy of the chosen grid next to it
 * (through BathyGrid.createNew, in the subclass's edit) and puts it into the site with
 * setBathyGrid, as BathyCropTool does. It follows "currentSite" and "selectedGrid" changes.
 */
package gov.priretec.tsunami.cmi;

import java.awt.BorderLayout;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

abstract class BathyEditTool extends AbstractGridTool {
    protected SiteInfo siteInfo;
    protected BathyGrid bathyGrid;
    protected int gridIdent = 1;
    private final String suffix;
    protected final GridSelectorPanel gridSelectorPanel = new GridSelectorPanel();
    protected final JTextField outfileTextField = new JTextField(30);
    protected final JTextArea logTextArea = new JTextArea(6, 40);

    BathyEditTool(java.awt.Frame parent, String title, String suffix) {
        super(parent);
        this.suffix = suffix;
        setTitle(title);
    }

    /** Lays out the window around the subclass's fields and loads the site; ends its constructor. */
    void init(java.awt.Frame parent, SiteInfo site, String goText, JComponent fields) {
        JPanel top = new JPanel(new BorderLayout(4, 4));
        top.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        top.add(gridSelectorPanel, BorderLayout.NORTH);
        top.add(fields, BorderLayout.CENTER);
        JPanel out = new JPanel(new BorderLayout(4, 4));
        out.add(new JLabel("Output filename:"), BorderLayout.WEST);
        out.add(outfileTextField, BorderLayout.CENTER);
        top.add(out, BorderLayout.SOUTH);
        logTextArea.setEditable(false);
        JButton goButton = new JButton(goText);
        goButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                go();
            }
        });
        JButton cancelButton = new JButton("Quit");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(goButton);
        buttons.add(cancelButton);
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(logTextArea), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSite(site);
        gridSelectorPanel.addPropertyChangeListener("selectedGrid", this);
        pack();
        setLocationRelativeTo(parent);
    }

    /** Writes the changed copy of bg to out and returns it. */
    abstract BathyGrid edit(BathyGrid bg, File out) throws IOException;

    /** Called when another grid is chosen, to refill the tool's fields. */
    void gridChanged() {
    }

    private void setSite(SiteInfo site) {
        siteInfo = site;
        logTextArea.setText("");
        if (site != null) {
            setGrid(gridIdent);
        }
    }

    void setGrid(int ident) {
        gridIdent = ident;
        gridSelectorPanel.setSelectedGrid(ident);
        try {
            bathyGrid = siteInfo.getBathyGrid(ident);
        } catch (IOException ex) {
            SiftShare.log.log(Level.SEVERE, null, ex);
            bathyGrid = null;
            return;
        }
        File f = bathyGrid.getGridFile();
        String base = bathyGrid.stripFromEnd(f.getName(), ".");
        File out = new File(f.getParentFile(), base + "_" + suffix + ".most");
        for (int ver = 1; out.exists(); ver++) {
            out = new File(f.getParentFile(), String.format("%s_%s_ver%02d.most", base, suffix, ver));
        }
        outfileTextField.setText(out.getName());
        gridChanged();
    }

    @Override
    public void setSelectedExtent(int gridIdent, Point2D.Double[] extent) {
        setGrid(gridIdent);
    }

    private void go() {
        if (siteInfo == null || bathyGrid == null) {
            return;
        }
        try {
            File out = new File(bathyGrid.getGridFile().getParentFile(), outfileTextField.getText().trim());
            BathyGrid bg = edit(bathyGrid, out);
            logTextArea.append(getTitle() + ": " + bathyGrid.getFileName() + " -> " + out.getName() + "\n");
            siteInfo.setBathyGrid(gridIdent, bg);
            setGrid(gridIdent);
        } catch (IOException | IllegalArgumentException ex) {
            logTextArea.append("Error: " + ex.getMessage() + "\n");
            SiftShare.log.log(Level.SEVERE, null, ex);
        }
    }

    /** The grid's depths (positive down) in the [lon][lat] order BathyGrid.createNew takes. */
    static double[][] depths(BathyGrid bg) {
        double[] lons = bg.getXArray(), lats = bg.getYArray(), z = bg.getZArray();
        double[][] d = new double[lons.length][lats.length];
        for (int i = 0; i < lons.length; i++) {
            for (int j = 0; j < lats.length; j++) {
                d[i][j] = -1.0 * z[lats.length * i + j];
            }
        }
        return d;
    }

    static double parse(JTextField f) {
        return Double.parseDouble(f.getText().trim());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("currentSite".equals(evt.getPropertyName())) {
            setSite((SiteInfo) evt.getNewValue());
        } else if (evt.getSource() == gridSelectorPanel && siteInfo != null
                && gridSelectorPanel.getSelectedGrid() != gridIdent) {
            setGrid(gridSelectorPanel.getSelectedGrid());
        }
    }
}
