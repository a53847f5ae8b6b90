package gov.priretec.tsunami.websift.ee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.priretec.tsunami.websift.propdb.PropagationDatabase;
import gov.priretec.tsunami.websift.propdb.SourceCombo;
import gov.priretec.tsunami.websift.propdb.UncompressedPropFileWriter;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventEditor2Test {

    @TempDir
    File dir;

    /** writes a small uncompressed propagation file of unit source ts1{column} at lon, lat */
    private void propFile(String column, double lon, double lat) throws Exception {
        UncompressedPropFileWriter w = new UncompressedPropFileWriter(
                new File(dir, "ts_001_" + column + "_ha.nc"), PropagationDatabase.ModelVariable.HA);
        w.addGlobalAttribute("Source_Zone_Code", "ts");
        w.addGlobalAttribute("Source_Row", 1);
        w.addGlobalAttribute("Source_Column", column);
        String[] names = {"Source_Longitude", "Source_Latitude", "Slip", "Strike", "Dip", "Depth",
            "Source_Length", "Source_Width", "Rake"};
        double[] values = {lon, lat, 1, 0, 15, 5, 100, 50, 90};
        for (int i = 0; i < names.length; i++) {
            w.addGlobalAttribute(names[i], values[i]);
        }
        w.setDimensions(new double[]{199, 200}, new double[]{9, 10}, new double[]{0, 60});
        w.create();
        w.close();
    }

    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T t = find((Container) child, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** double-clicks the map at a lon/lat */
    private static void doubleClick(MapCanvas map, double lon, double lat) {
        Rectangle2D.Double ext = map.getWindowExtents();
        int x = (int) Math.round((lon - ext.x) / ext.width * map.getWidth());
        int y = (int) Math.round((ext.y + ext.height - lat) / ext.height * map.getHeight());
        map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 2, false));
    }

    @Test
    void sourcesSelectedOnTheMapWithAlphaSetInTheTableMakeTheReportedCombination() throws Exception {
        propFile("a", 200.0, 10.0);
        propFile("b", 200.6, 9.6);
        SwingUtilities.invokeAndWait(() -> {
            try {
                EventEditor2 ee = new EventEditor2();
                ee.setDatabaseLocations(dir.getPath(), false);
                JFrame f = new JFrame();
                f.add(ee);
                f.setSize(1000, 800);
                f.setVisible(true);
                f.validate();
                ee.zoomTo(196, 204, 6, 14);

                doubleClick(ee.getMap(), 200.0, 10.0);
                doubleClick(ee.getMap(), 200.6, 9.6);
                JTable table = find(ee, JTable.class);
                assertEquals(2, table.getRowCount());
                assertTrue(table.editCellAt(0, 2));
                ((JTextField) table.getEditorComponent()).setText("2.5");
                assertTrue(table.getCellEditor().stopCellEditing());

                SourceCombo sc = ee.getActiveSourceCombo();
                // ts1b keeps half the moment of Mw 7.5: 10^(1.5*(7.5+10.7))/2 / (4e11*100*50*1e10*100)
                assertEquals("2.500*ts1a+0.499*ts1b", sc.getSourceNames());
                assertEquals(sc.getMomentMagnitude(), ee.getMagnitude(), 1e-9);
                assertNotEquals(7.5, ee.getMagnitude(), 0.1);
                assertTrue(new File(dir, "info_sz.dat").exists());
                f.dispose();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
