package gov.priretec.tsunami.websift.ee;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Cell editor for a unit source's alpha in the source table: shows the value as 0.000 and gives
 * back a Double; editing does not stop while the text is not a number.
 */
public class SourceTableAlphaEditor extends DefaultCellEditor {

    private final JTextField field;
    private final DecimalFormat df = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.ROOT));

    public SourceTableAlphaEditor() {
        super(new JTextField());
        field = (JTextField) getComponent();
        field.setHorizontalAlignment(SwingConstants.TRAILING);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
            int row, int column) {
        super.getTableCellEditorComponent(table, value, isSelected, row, column);
        field.setText(value == null ? "" : df.format(value));
        return field;
    }

    @Override
    public Object getCellEditorValue() {
        return Double.valueOf(field.getText().trim());
    }

    @Override
    public boolean stopCellEditing() {
        try {
            getCellEditorValue();
        } catch (NumberFormatException e) {
            return false;
        }
        return super.stopCellEditing();
    }
}
