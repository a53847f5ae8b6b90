/*
 * The "Model Parameters" panel of the Model Setup tab: shows the MOST parameters of the current
 * model site (set through "currentSite" property changes; blank and disabled when there is none)
 * and, on Apply, writes the edited values through the SiteInfo setters, which rewrite the model
 * input file. Defaults resets them with SiteInfo.setDefaultParameters. The largest stable time
 * step of the site's grids is shown beside the time step.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.pmel.util.Point2D;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MOSTInputPanel extends JPanel implements PropertyChangeListener {
    /**
     * Null when no model site is current; load and the Defaults handler check it, and apply is
     * reached only through the Apply button, which load enables only when a site is set.
     */
    private SiteInfo site = null;
    private final JTextField minAmpField = new JTextField(10), minDepthField = new JTextField(10),
            dryLandField = new JTextField(10), frictionField = new JTextField(10),
            maxEtaField = new JTextField(10), timeStepField = new JTextField(10),
            totalStepsField = new JTextField(10), aGridStepsField = new JTextField(10),
            bGridStepsField = new JTextField(10), outputStepsField = new JTextField(10),
            startStepsField = new JTextField(10), strideField = new JTextField(10);
    /**
     * Longitude and latitude pairs, one per grid: grid number g + 1 uses index 2g for longitude
     * and 2g + 1 for latitude, so grid 2 uses entries 2 and 3.
     */
    private final JTextField[] tsFields = new JTextField[6];
    private final JCheckBox runupCheckBox = new JCheckBox("Allow runup (inundation)");
    private final JLabel maxTimeStepLabel = new JLabel(), runTimeLabel = new JLabel();
    private final JButton applyButton = new JButton("Apply"), defaultsButton = new JButton("Defaults");

    public MOSTInputPanel() {
        super(new BorderLayout());
        JPanel form = new JPanel();
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        form.setBorder(BorderFactory.createTitledBorder("Model Parameters"));
        row(form, "Minimum amplitude of input offshore wave [m]", minAmpField, null);
        row(form, "Input minimum depth for offshore [m]", minDepthField, null);
        row(form, "Input \"dry land\" depth for inundation [m]", dryLandField, null);
        row(form, "Input friction coefficient [n**2]", frictionField, null);
        // An empty label makes row add only the line, so the checkbox stands without a caption
        // above it.
        row(form, "", runupCheckBox, null);
        row(form, "Max wave height (meters) before blowup", maxEtaField, null);
        // The label beside the time step shows the site's largest stable time step; load fills it.
        row(form, "Input time step [sec]", timeStepField, maxTimeStepLabel);
        // The label beside the step count shows the total run time in hours; load fills it.
        row(form, "Input amount of steps", totalStepsField, runTimeLabel);
        row(form, "Compute \"A\" arrays every n-th time step, n=", aGridStepsField, null);
        row(form, "Compute \"B\" arrays every n-th time step, n=", bGridStepsField, null);
        row(form, "Input number of steps between snapshots", outputStepsField, null);
        row(form, "...Starting from", startStepsField, null);
        row(form, "...Saving grid every n-th node, n=", strideField, null);
        for (int g = 0; g < 3; g++) {
            tsFields[2 * g] = new JTextField(10);
            tsFields[2 * g + 1] = new JTextField(10);
            row(form, BathyGrid.getGridLetter(g + 1) + " grid time series point (lon, lat)",
                    tsFields[2 * g], tsFields[2 * g + 1]);
        }
        applyButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                apply();
            }
        });
        defaultsButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (site != null) {
                    site.setDefaultParameters();
                    load();
                }
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(applyButton);
        buttons.add(defaultsButton);
        // The form sits at NORTH so its rows keep their preferred height, and the buttons fill the
        // space below it.
        add(form, BorderLayout.NORTH);
        add(buttons, BorderLayout.CENTER);
        // With no site yet, this leaves every field blank and disabled until the first
        // "currentSite" event arrives.
        load();
    }

    /** the label, then the field and extra below it: the window's pane is narrow and doesn't scroll sideways */
    private static void row(JPanel form, String label, JComponent field, JComponent extra) {
        JPanel line = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 1));
        // BoxLayout lines children up by their alignmentX; JLabels are left-aligned by default, so
        // the rows must be too, or they would shift against their labels.
        line.setAlignmentX(LEFT_ALIGNMENT);
        line.add(field);
        if (extra != null) {
            line.add(extra);
        }
        if (!label.isEmpty()) {
            form.add(new JLabel(label));
        }
        form.add(line);
    }

    /**
     * load clears and enables or disables only the fields listed here, so a new text field must be
     * added to this list as well; the runup checkbox is handled separately.
     */
    private JTextField[] allFields() {
        return new JTextField[]{minAmpField, minDepthField, dryLandField, frictionField, maxEtaField,
            timeStepField, totalStepsField, aGridStepsField, bGridStepsField, outputStepsField,
            startStepsField, strideField, tsFields[0], tsFields[1], tsFields[2], tsFields[3],
            tsFields[4], tsFields[5]};
    }

    /** Fills the fields from the site, or blanks them without one. */
    private void load() {
        // Every field is cleared first, so no value from the previously shown site stays on
        // screen, even when the new site is null.
        boolean on = site != null;
        for (JTextField f : allFields()) {
            f.setEnabled(on);
            f.setText("");
        }
        runupCheckBox.setEnabled(on);
        applyButton.setEnabled(on);
        defaultsButton.setEnabled(on);
        maxTimeStepLabel.setText("");
        runTimeLabel.setText("");
        if (!on) {
            return;
        }
        minAmpField.setText(String.valueOf(site.getMinimumAmplitude()));
        minDepthField.setText(String.valueOf(site.getMinimumDepth()));
        dryLandField.setText(String.valueOf(site.getDryLandDepth()));
        frictionField.setText(String.valueOf(site.getFriction()));
        runupCheckBox.setSelected(site.isAllowRunup());
        maxEtaField.setText(String.valueOf(site.getMaxEta()));
        timeStepField.setText(String.valueOf(site.getTimeStep()));
        totalStepsField.setText(String.valueOf(site.getTotalNumberTimeStep()));
        aGridStepsField.setText(String.valueOf(site.getNumberTimeStepsAGrid()));
        bGridStepsField.setText(String.valueOf(site.getNumberTimeStepsBGrid()));
        outputStepsField.setText(String.valueOf(site.getNumberTimeStepsBetweenOutput()));
        startStepsField.setText(String.valueOf(site.getNumberTimeStepsStart()));
        strideField.setText(String.valueOf(site.getNumberStride()));
        for (int g = 0; g < 3; g++) {
            // The point's x is shown as the longitude and its y as the latitude, matching the pair
            // layout of tsFields.
            Point2D.Double p = site.getTimeseriesLocation(g + 1);
            tsFields[2 * g].setText(String.valueOf(p.x));
            tsFields[2 * g + 1].setText(String.valueOf(p.y));
        }
        maxTimeStepLabel.setText(String.format("max %.2f s", site.getMaxTimeStep()));
        // Run time is steps times time step divided by 3600; for example, 36000 steps of 0.5 s
        // give 18000 s, shown as "5.00 hours".
        runTimeLabel.setText(String.format("%.2f hours", site.getTotalNumberTimeStep() * site.getTimeStep() / 3600.0));
    }

    /** Writes the fields to the site through its setters. */
    private void apply() {
        try {
            // Every field is parsed once before any setter runs, so a single bad entry stops the
            // whole Apply before the site is changed at all.
            for (JTextField f : new JTextField[]{minAmpField, minDepthField, dryLandField, frictionField,
                maxEtaField, timeStepField, tsFields[0], tsFields[1], tsFields[2], tsFields[3], tsFields[4], tsFields[5]}) {
                Double.parseDouble(f.getText().trim());
            }
            // The step fields are parsed as integers, so text such as "10.0" is rejected here, not
            // rounded.
            for (JTextField f : new JTextField[]{totalStepsField, aGridStepsField, bGridStepsField,
                outputStepsField, startStepsField, strideField}) {
                Integer.parseInt(f.getText().trim());
            }
            site.setMinimumAmplitude(Double.parseDouble(minAmpField.getText().trim()));
            site.setMinimumDepth(Double.parseDouble(minDepthField.getText().trim()));
            site.setDryLandDepth(Double.parseDouble(dryLandField.getText().trim()));
            site.setFriction(Double.parseDouble(frictionField.getText().trim()));
            site.setAllowRunup(runupCheckBox.isSelected());
            site.setMaxEta(Double.parseDouble(maxEtaField.getText().trim()));
            site.setTimeStep(Double.parseDouble(timeStepField.getText().trim()));
            site.setTotalNumberTimeStep(Integer.parseInt(totalStepsField.getText().trim()));
            site.setNumberTimeStepsAGrid(Integer.parseInt(aGridStepsField.getText().trim()));
            site.setNumberTimeStepsBGrid(Integer.parseInt(bGridStepsField.getText().trim()));
            site.setNumberTimeStepsBetweenOutput(Integer.parseInt(outputStepsField.getText().trim()));
            site.setNumberTimeStepsStart(Integer.parseInt(startStepsField.getText().trim()));
            site.setNumberStride(Integer.parseInt(strideField.getText().trim()));
            for (int g = 0; g < 3; g++) {
                // setTimeseriesLocation returns false when the point is outside that grid; the
                // warning names that grid, and the loop goes on, so the other values and the other
                // grids' points stay applied.
                if (!site.setTimeseriesLocation(g + 1, Double.parseDouble(tsFields[2 * g].getText().trim()),
                        Double.parseDouble(tsFields[2 * g + 1].getText().trim()))) {
                    JOptionPane.showMessageDialog(this, "The time series point must lie inside the "
                            + BathyGrid.getGridLetter(g + 1) + " grid.", "Model Parameters", JOptionPane.WARNING_MESSAGE);
                }
            }
        } catch (NumberFormatException ex) {
            // The parser's message normally quotes the rejected text, so the user can tell which
            // entry failed; the fields keep the edited text, since load is skipped.
            JOptionPane.showMessageDialog(this, "Not a number: " + ex.getMessage(), "Model Parameters",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Reloading shows the values the site actually stored, including any point it refused, and
        // recomputes the maximum time step and run time labels from them.
        load();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("currentSite".equals(evt.getPropertyName())) {
            // The new value may be null when no site is current; load then blanks and disables the
            // panel.
            site = (SiteInfo) evt.getNewValue();
            load();
        }
    }
}
