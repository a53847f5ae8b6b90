/*
 * JFileChooser builds a fresh dialog through createDialog each time a dialog is shown, so a point
 * stored by setLocation is reapplied to every dialog this chooser opens; without one, the dialog
 * keeps the placement the superclass gives it.
 */
package gov.priretec.tsunami.cmi;

import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

/** File chooser whose dialog opens at the point given with setLocation. */
public class LocationFileChooser extends JFileChooser {

    private java.awt.Point location = null;

    public LocationFileChooser(String currentDirectoryPath) {
        super(currentDirectoryPath);
    }

    @Override
    public void setLocation(int x, int y) {
        super.setLocation(x, y);
        // The point is kept separately because the chooser component's own location has no effect
        // on where its dialog appears.
        location = new java.awt.Point(x, y);
    }

    @Override
    protected JDialog createDialog(Component parent) throws HeadlessException {
        JDialog dialog = super.createDialog(parent);
        if (location != null) {
            dialog.setLocation(location);
        }
        return dialog;
    }
}
