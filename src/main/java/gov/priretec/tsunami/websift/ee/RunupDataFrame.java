/*
 * Lists observed run-ups in a four-column table (event, lon, lat, height); setRunups replaces
 * every row with one per run-up, in list order.
 */
package gov.priretec.tsunami.websift.ee;

import gov.priretec.tsunami.websift.events.Runup;

import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Window listing the data of run-ups clicked on the map.
 */
public class RunupDataFrame extends JFrame {

    private final DefaultTableModel model = new DefaultTableModel(
            new Object[]{"Event", "Lon", "Lat", "Height (m)"}, 0);

    public RunupDataFrame() {
        super("Observed Runups");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().add(new JScrollPane(new JTable(model)));
    }

    public void setRunups(ArrayList<Runup> runups) {
        // Clearing first means repeated calls show only the latest list.
        model.setRowCount(0);
        for (Runup r : runups) {
            model.addRow(new Object[]{r.getEvent_id(), r.getLongitude(), r.getLatitude(), r.getRunupHeight()});
        }
        // Repacking fits the window to the new rows.
        pack();
    }
}
