/*
 * Shows one unit source's parameters as name/value rows; setSource retitles the window with the
 * source name, clears the table, adds thirteen rows read from the source's getters, and repacks.
 */
package gov.priretec.tsunami.websift.ee;

import gov.priretec.tsunami.websift.propdb.UnitSource;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Window showing the seismic parameters of one unit source.
 */
public class SourceInfoFrame extends JFrame {

    private final DefaultTableModel model = new DefaultTableModel(new Object[]{"Parameter", "Value"}, 0);

    public SourceInfoFrame() {
        super("Seismic Info");
        // Hiding keeps the frame, so setSource can refill and show it again.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        getContentPane().add(new JScrollPane(new JTable(model)));
    }

    public void setSource(UnitSource us) {
        setTitle("Seismic Info: " + us.getName());
        model.setRowCount(0);
        // Magnitude is derived from alpha through the seismic moment; File is the cropped file
        // when one is set, else the original.
        Object[][] rows = {
            {"Name", us.getName()},
            {"Longitude (deg)", us.getLongitude()},
            {"Latitude (deg)", us.getLatitude()},
            {"Slip (m)", us.getSlip()},
            {"Strike (deg)", us.getStrike()},
            {"Dip (deg)", us.getDip()},
            {"Depth (km)", us.getDepth()},
            {"Length (km)", us.getLength()},
            {"Width (km)", us.getWidth()},
            {"Rake (deg)", us.getRake()},
            {"Alpha", us.getAlpha()},
            {"Magnitude (Mw)", us.getMagnitude()},
            {"File", us.getFileName()}};
        for (Object[] row : rows) {
            model.addRow(row);
        }
        pack();
    }
}
