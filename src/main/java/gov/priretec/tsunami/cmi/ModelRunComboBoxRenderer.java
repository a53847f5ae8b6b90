/*
 * Renders each entry of a Swing list or combo box as a label with an icon. A SiteInfo entry shows
 * its name and the results icon when its output is available. Any other entry shows its toString()
 * text, or nothing for null, with the empty-run icon. One JLabel instance is reconfigured and
 * returned for every cell.
 */
package gov.priretec.tsunami.cmi;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ModelRunComboBoxRenderer extends JLabel implements ListCellRenderer {

	private static final Icon emptyRunIcon = loadIcon("images/ModelNoResults16.png");
	private static final Icon resultsRunIcon = loadIcon("images/ModelResults16.png");

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		SiteInfo si = null;
		String s;
		if(value instanceof SiteInfo) {
			si = (SiteInfo)value;
			s = si.getName();
		} else {
			s = value == null ? "" : value.toString();
		}

		setText(s);
		// Non-SiteInfo values leave si null, so they always get the empty-run icon.
		setIcon(si != null && si.isOutputAvailable() ? resultsRunIcon : emptyRunIcon);
		if (isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}

		setFont(list.getFont());
		// A JLabel is not opaque by default, so the selection and list backgrounds set above would
		// not be painted without this.
		setOpaque(true);
		return this;
	}


	private static Icon loadIcon(String s) {
		return new ImageIcon(ModelRunComboBoxRenderer.class.getResource(s));
	}

}
