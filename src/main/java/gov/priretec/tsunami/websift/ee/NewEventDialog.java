/*
 * Builds a modal or modeless dialog with a map chooser above three text fields and OK/Cancel
 * buttons; showDialog makes it visible and returns the event field, which only okPressed sets.
 * Picking a point on the chooser copies its longitude and latitude into the fields, where they can
 * still be edited before OK. Cancel disposes without setting the event, so null comes back.
 */
package gov.priretec.tsunami.websift.ee;

import gov.priretec.tsunami.websift.events.SeismicEvent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog to enter a new earthquake: magnitude and epicentre, typed or picked on the map.
 * showDialog returns the event (longitude 0-360), or null when cancelled.
 */
public class NewEventDialog extends JDialog {

    private final JTextField magField = new JTextField(6);
    private final JTextField lonField = new JTextField(6);
    private final JTextField latField = new JTextField(6);
    private SeismicEvent event = null;

    /**
     * @param initial event whose values fill the fields, or null
     */
    public NewEventDialog(Frame parent, boolean modal, SeismicEvent initial) {
        super(parent, "New Event", modal);
        // With a null initial event the fields start empty.
        if (initial != null) {
            magField.setText(Double.toString(initial.getMagnitude()));
            lonField.setText(Double.toString(initial.getLongitude()));
            latField.setText(Double.toString(initial.getLatitude()));
        }
        final LatLonChooser chooser = new LatLonChooser();
        chooser.setImage();
        chooser.setPreferredSize(new Dimension(360, 180));
        chooser.addActionListener(e -> {
            Point2D.Double p = chooser.getLatLon();
            // Locale.ROOT keeps a dot as the decimal separator, so Double.parseDouble in okPressed
            // reads the text back.
            lonField.setText(String.format(Locale.ROOT, "%.2f", p.x));
            latField.setText(String.format(Locale.ROOT, "%.2f", p.y));
        });
        JPanel fields = new JPanel(new GridLayout(3, 2));
        fields.add(new JLabel("Magnitude (Mw)"));
        fields.add(magField);
        fields.add(new JLabel("Longitude"));
        fields.add(lonField);
        fields.add(new JLabel("Latitude"));
        fields.add(latField);
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> okPressed());
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(chooser, BorderLayout.NORTH);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        // This runs after pack(), so the layout has already sized the chooser.
        chooser.setSize(360, 180); // the chooser's own display size, kept apart from its bounds
    }

    private void okPressed() {
        try {
            double mag = Double.parseDouble(magField.getText().trim());
            double lon = Double.parseDouble(lonField.getText().trim());
            double lat = Double.parseDouble(latField.getText().trim());
            // A negative longitude is shifted by 360, e.g. -66.1 becomes 293.9; longitudes that
            // are zero or above are kept as typed.
            event = new SeismicEvent(mag, lon < 0 ? lon + 360 : lon, lat);
            dispose();
        } catch (NumberFormatException nfe) {
            JOptionPane.showMessageDialog(this, "Magnitude, longitude and latitude must be numbers.");
        }
    }

    /** shows the dialog and returns the event entered, or null when cancelled */
    public SeismicEvent showDialog() {
        // On a modal dialog setVisible blocks until dispose; on a modeless one it returns at once
        // with the current event.
        setVisible(true);
        return event;
    }
}
