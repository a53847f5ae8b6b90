/*
 * The Model › New Model Site wizard. Page 1 asks for the model run name; page 2 for the A, B and C
 * grids, each either an existing grid file or the west/east/south/north extents and resolution
 * (arc-seconds) of a grid the model server makes, with a map of the land masses on which the
 * boxes are drawn and dragged. Finishing hands these settings to Result (the wizard's deferred
 * result), which fetches the missing grids and creates the site, while page 3 shows its progress.
 * showWizard returns the new site, or null when the wizard was cancelled or failed.
 */
package gov.priretec.tsunami.cmi;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.netbeans.spi.wizard.ResultProgressHandle;

public class NewModelRunWizard {
    private static final String[] GRIDS = {"A", "B", "C"};
    private static final String[] RES = {"120", "30", "6"};
    private final ArrayList<Area> land;
    private JDialog dialog;
    private final JTextField nameField = new JTextField(24);
    private final JTextField[][] gridFields = new JTextField[3][6]; // file, west, east, south, north, resolution
    private final JComboBox<String> dragGrid = new JComboBox<String>(GRIDS);
    private final JLabel messageLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar();
    private final JButton backButton = new JButton("< Back"), nextButton = new JButton("Next >"),
            finishButton = new JButton("Finish"), cancelButton = new JButton("Cancel");
    private final CardLayout cards = new CardLayout();
    private final JPanel pages = new JPanel(cards);
    private int page = 0;
    private volatile SiteInfo newSite = null;
    private volatile Thread worker = null;

    public NewModelRunWizard(TreeMap<Integer, ArrayList<Area>> landMasses) {
        land = (landMasses == null || landMasses.isEmpty()) ? new ArrayList<Area>() : landMasses.firstEntry().getValue();
    }

    /** Shows the wizard in the given bounds and returns the site it made, or null. */
    public SiteInfo showWizard(Rectangle bounds) {
        dialog = new JDialog((java.awt.Frame) null, "New Model Site", true);
        JPanel namePage = new JPanel(new BorderLayout(4, 4));
        JPanel nameRow = new JPanel();
        nameRow.add(new JLabel("Model run name (no spaces):"));
        nameRow.add(nameField);
        namePage.add(nameRow, BorderLayout.NORTH);
        JPanel form = new JPanel(new GridLayout(0, 8, 4, 2));
        for (String h : new String[]{"Grid", "Existing grid file", "", "West", "East", "South", "North", "Res. [\"]"}) {
            form.add(new JLabel(h));
        }
        final MapPanel map = new MapPanel();
        for (int g = 0; g < 3; g++) {
            final int gg = g;
            form.add(new JLabel(GRIDS[g]));
            for (int k = 0; k < 6; k++) {
                gridFields[g][k] = new JTextField(k == 5 ? RES[g] : "", 8);
                gridFields[g][k].getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
                    public void insertUpdate(javax.swing.event.DocumentEvent e) { map.repaint(); }
                    public void removeUpdate(javax.swing.event.DocumentEvent e) { map.repaint(); }
                    public void changedUpdate(javax.swing.event.DocumentEvent e) { map.repaint(); }
                });
                form.add(gridFields[g][k]);
                if (k == 0) {
                    JButton browse = new JButton("Browse...");
                    browse.addActionListener(new java.awt.event.ActionListener() {
                        @Override
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                            JFileChooser fc = new JFileChooser(CMIUtil.gridsDirName);
                            if (fc.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
                                gridFields[gg][0].setText(fc.getSelectedFile().getPath());
                            }
                        }
                    });
                    form.add(browse);
                }
            }
        }
        JPanel gridsPage = new JPanel(new BorderLayout(4, 4));
        gridsPage.add(form, BorderLayout.NORTH);
        gridsPage.add(map, BorderLayout.CENTER);
        JPanel dragRow = new JPanel();
        dragRow.add(new JLabel("Dragging a box on the map sets the extents of grid"));
        dragRow.add(dragGrid);
        gridsPage.add(dragRow, BorderLayout.SOUTH);
        JPanel progressPage = new JPanel(new BorderLayout(4, 4));
        progressPage.add(progressBar, BorderLayout.NORTH);
        pages.add(namePage, "0");
        pages.add(gridsPage, "1");
        pages.add(progressPage, "2");
        pages.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        backButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showPage(page - 1);
            }
        });
        nextButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (checkName()) {
                    showPage(1);
                }
            }
        });
        finishButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (page == 2) {
                    dialog.setVisible(false);
                } else if (checkName() && checkGrids()) {
                    finish();
                }
            }
        });
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (worker != null) {
                    worker.interrupt();
                }
                newSite = null;
                dialog.setVisible(false);
            }
        });
        JPanel buttons = new JPanel();
        for (JButton b : new JButton[]{backButton, nextButton, finishButton, cancelButton}) {
            buttons.add(b);
        }
        JPanel south = new JPanel(new BorderLayout());
        south.add(messageLabel, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.EAST);
        dialog.getContentPane().add(pages, BorderLayout.CENTER);
        dialog.getContentPane().add(south, BorderLayout.SOUTH);
        dialog.setBounds(bounds);
        showPage(0);
        dialog.setVisible(true);
        dialog.dispose();
        return newSite;
    }

    private void showPage(int p) {
        page = p;
        cards.show(pages, String.valueOf(p));
        backButton.setEnabled(p == 1);
        nextButton.setEnabled(p == 0);
        finishButton.setEnabled(p > 0);
        messageLabel.setText(" ");
    }

    private boolean checkName() {
        String name = nameField.getText().trim();
        String msg = null;
        if (name.isEmpty() || name.indexOf(' ') >= 0) {
            msg = "Please enter a model run name without spaces.";
        } else if (new File(CMIUtil.workingDirName, name).exists()) {
            msg = "A model run named " + name + " already exists.";
        }
        messageLabel.setText(msg == null ? " " : msg);
        return msg == null;
    }

    /** A grid needs an existing file, or extents with west < east, south < north and a resolution. */
    private boolean checkGrids() {
        for (int g = 0; g < 3; g++) {
            String file = gridFields[g][0].getText().trim();
            if (!file.isEmpty() && new File(file).isFile()) {
                continue;
            }
            double[] v = extents(g);
            if (v == null || v[0] >= v[1] || v[2] >= v[3] || v[4] <= 0) {
                messageLabel.setText("Please give the " + GRIDS[g] + " grid a file or its extents and resolution.");
                return false;
            }
        }
        return true;
    }

    /** west, east, south, north, resolution of grid g, or null if one is not a number. */
    private double[] extents(int g) {
        double[] v = new double[5];
        try {
            for (int k = 0; k < 5; k++) {
                v[k] = Double.parseDouble(gridFields[g][k + 1].getText().trim());
            }
        } catch (NumberFormatException ex) {
            return null;
        }
        return v;
    }

    /** Builds the settings Result reads and runs it on a background thread. */
    private void finish() {
        final String name = nameField.getText().trim();
        final Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("model run name", name);
        new File(CMIUtil.gridsDirName).mkdirs();
        for (int g = 0; g < 3; g++) {
            String file = gridFields[g][0].getText().trim();
            if (file.isEmpty() || !new File(file).isFile()) {
                file = new File(CMIUtil.gridsDirName, name + "_" + GRIDS[g] + ".most").getPath();
                String[] keys = {"west extent", "east extent", "south extent", "north extent", "resolution"};
                for (int k = 0; k < 5; k++) {
                    settings.put(GRIDS[g] + " grid " + keys[k], gridFields[g][k + 1].getText().trim());
                }
            }
            settings.put(GRIDS[g] + " grid filename", new StringBuffer(file));
        }
        showPage(2);
        finishButton.setEnabled(false);
        backButton.setEnabled(false);
        progressBar.setIndeterminate(true);
        progressBar.setStringPainted(true);
        final ResultProgressHandle handle = new ResultProgressHandle() {
            @Override
            public void setBusy(final String description) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        progressBar.setIndeterminate(true);
                        progressBar.setString(description);
                    }
                });
            }

            @Override
            public void setProgress(final String description, final int currentStep, final int totalSteps) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        progressBar.setIndeterminate(false);
                        progressBar.setMaximum(totalSteps);
                        progressBar.setValue(currentStep);
                        progressBar.setString(description);
                    }
                });
            }

            @Override
            public void failed(final String message, final boolean canNavigateBack) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        showPage(canNavigateBack ? 1 : 2);
                        messageLabel.setText(message);
                    }
                });
            }

            @Override
            public void finished(final Object result) {
                try {
                    // the result holds the site made in the scratch folder under the run name
                    newSite = new SiteInfo(name, new File(CMIUtil.workingDirName, name));
                } catch (IOException ex) {
                    SiftShare.log.log(Level.SEVERE, "Can't open the new model site", ex);
                    failed("Can't open the new model site: " + ex.getMessage(), false);
                    return;
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        progressBar.setIndeterminate(false);
                        progressBar.setValue(progressBar.getMaximum());
                        progressBar.setString("Done");
                        messageLabel.setText("<html>" + String.valueOf(result).replace("\n", "<br>") + "</html>");
                        finishButton.setEnabled(true);
                    }
                });
            }
        };
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                new Result().start(settings, handle);
            }
        }, "new model site");
        worker.start();
    }

    /** Map of the land masses with the grid boxes; a drag sets the box of the grid chosen. */
    private class MapPanel extends JPanel {
        private java.awt.Point dragStart, dragEnd;

        MapPanel() {
            setBackground(new Color(200, 220, 255));
            setPreferredSize(new java.awt.Dimension(600, 300));
            MouseAdapter ma = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    dragStart = e.getPoint();
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    dragEnd = e.getPoint();
                    repaint();
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    if (dragStart != null && dragEnd != null) {
                        try {
                            AffineTransform inv = transform().createInverse();
                            java.awt.geom.Point2D a = inv.transform(dragStart, null), b = inv.transform(dragEnd, null);
                            int g = dragGrid.getSelectedIndex();
                            double[] v = {Math.min(a.getX(), b.getX()), Math.max(a.getX(), b.getX()),
                                Math.min(a.getY(), b.getY()), Math.max(a.getY(), b.getY())};
                            gridFields[g][0].setText("");
                            for (int k = 0; k < 4; k++) {
                                gridFields[g][k + 1].setText(CMIUtil.dfxxxx.format(v[k]));
                            }
                        } catch (java.awt.geom.NoninvertibleTransformException ignore) {
                        }
                    }
                    dragStart = dragEnd = null;
                    repaint();
                }
            };
            addMouseListener(ma);
            addMouseMotionListener(ma);
        }

        /** lon/lat to pixels: the world, with north up. */
        private AffineTransform transform() {
            Rectangle2D view = new Rectangle2D.Double(-180, -90, 360, 180);
            for (Area a : land) {
                view.add(a.getBounds2D());
            }
            double s = Math.min(getWidth() / view.getWidth(), getHeight() / view.getHeight());
            AffineTransform t = new AffineTransform();
            t.translate(0, getHeight());
            t.scale(s, -s);
            t.translate(-view.getX(), -view.getY());
            return t;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            AffineTransform t = transform();
            g2.setColor(new Color(150, 190, 120));
            for (Area a : land) {
                g2.fill(t.createTransformedShape(a));
            }
            Color[] colors = {Color.GREEN.darker(), Color.YELLOW.darker(), Color.RED};
            g2.setStroke(new BasicStroke(2f));
            for (int i = 0; i < 3; i++) {
                double[] v = extents(i);
                if (v != null) {
                    g2.setColor(colors[i]);
                    g2.draw(t.createTransformedShape(new Rectangle2D.Double(v[0], v[2], v[1] - v[0], v[3] - v[2])));
                }
            }
            if (dragStart != null && dragEnd != null) {
                g2.setColor(Color.BLACK);
                g2.drawRect(Math.min(dragStart.x, dragEnd.x), Math.min(dragStart.y, dragEnd.y),
                        Math.abs(dragEnd.x - dragStart.x), Math.abs(dragEnd.y - dragStart.y));
            }
        }
    }
}
