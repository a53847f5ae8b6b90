package gov.priretec.tsunami.websift.ee;

import gov.priretec.tsunami.websift.propdb.SourceCombo;
import gov.priretec.tsunami.websift.propdb.UnitSource;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/** A Table model class for interacting with a unit source combination
 * @see javax.swing.table.TableModel
 * 
 */
public class SourceTableModel extends AbstractTableModel {
  // The number of columns in the table:
  protected static int NUM_COLUMNS = 3;
  // The start number of Rows for a table editor:
  protected static int START_NUM_ROWS = 0;
  // The current number of rows in the table
  protected int numRows = 0;
  // determines what columns are editable in a table
  // a simple mechanism, not robust at all. See isCellEditable
  // method to see how it works
  private int[] editableColumns = { 2 };
  protected Vector<UnitSource> data = null;
  private SourceCombo sourceCombo = null;
  private DecimalFormat dfx = new DecimalFormat("0.0");

  public SourceTableModel() {
    super();
    sourceCombo = new SourceCombo();
    data = sourceCombo.getSources();
  }


  public String getColumnName(int column) {
    switch (column) {
    case 0:
      return "Name";
    case 1:
      return "% Mag";
    case 2:
      return "Alpha";
    default:
      return "";
    }
  }

  public int getColumnCount() {
    return NUM_COLUMNS;
  }

  public synchronized int getRowCount() {
    if (numRows < START_NUM_ROWS) {
      return START_NUM_ROWS;
    }
    return numRows;
  }

  public boolean isCellEditable(int row, int col) {
    boolean isEditable = false;
    for (int i = 0; i < editableColumns.length; i++) {
      if (col == editableColumns[i]) {
        isEditable = true;
      }
    }
    return isEditable;
  }

  public void setEditableColumns(int[] ic) {
    editableColumns = ic;
  }

  public Class getColumnClass(int c) {
    Class cl = null;
    switch (c) {
    case 0:
      cl = String.class;
      break;
    case 1:
      cl = String.class;
      break;
    case 2:
      cl = Double.class;
      break;
    } // end of switch
    return cl;
  }

  public void setValueAt(Object value, int row, int col) {
    try {
      UnitSource s = data.elementAt(row);
      switch (col) {
      case 2:
        s.setAlpha((Double) value);
        sourceCombo.sourcesChanged();
        break;
      }
      fireTableDataChanged();
    } catch (Exception e) {
    }
  }

  public synchronized Object getValueAt(int row, int column) {
    try {
      UnitSource s = data.elementAt(row);

      switch (column) {
      case 0:
        return s.getName();
      case 1:
        return dfx.format(s.getFraction());
      case 2:
        Double d = s.getAlpha();
        return d;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
    return "";
  }

  public Vector getData() {
    return (data);
  }

  public double getMomentMagnitude() {
    return (sourceCombo.getMomentMagnitude());
  }

  /** get this model's current sourceCombo */
  public SourceCombo getSourceCombo() {
    return (sourceCombo);
  }

  /** set the {@link SourceCombo} field used by this class to manipulate source combos */
  public void setSourceCombo(SourceCombo sc) {
    sourceCombo = sc;
    data = sourceCombo.getSources();
    Collections.sort(data);
    numRows = data.size();
    fireTableDataChanged();
  }

  /** add a unit source to this model. If the source is
   * already present, nothing is done */
  public synchronized void addSource(UnitSource aSource) {
    if (data.indexOf(aSource) != -1) {
      return;
    }
    sourceCombo.addSource(aSource);
    Collections.sort(data);
    numRows++;
    fireTableDataChanged();

  }
  
  /** return the row for a given named source name or -1 if name not found</br>
   * @return row, zero based, for specified source or -1 if its not present
   */
  public int getRow(String sourceName) {
    int ret = -1;
    for (int i=0; i<numRows; i++) {
      UnitSource us = data.get(i);
      if (sourceName.equals(us.getName())) {
        ret = i;
      }
    }
    return ret;
  }

  public synchronized void addSourceOld(UnitSource aSource) {
    String sn = aSource.getName();
    UnitSource p = null;
    int index = -1;
    boolean found = false;
    boolean addedRow = false;
    int i = 0;
    while (!found && i < numRows) {
      p = data.elementAt(i);
      if (p.getName().equals(sn)) {
        found = true;
        index = i;
      } else {
        i++;
      }
    }
    if (found) {
      data.setElementAt(aSource, index);
      sourceCombo.sourcesChanged();
    } else {
      numRows++;
      addedRow = true;
      index = numRows - 1;
      sourceCombo.addSource(aSource);
    }
    if (addedRow) {
      fireTableRowsInserted(index, index);
    } else {
      fireTableRowsUpdated(index, index);
    }
  }

  public synchronized void deleteSource(String sn) {
    UnitSource p = null;
    for (int i = 0; i < numRows; i++) {
      p = data.elementAt(i);
      if (p.getName().equals(sn)) {
        sourceCombo.removeSource(p);
        numRows--;
        this.fireTableRowsDeleted(i, i);
      }
    }
  }

  public synchronized void clear() {
    data.clear();
    if (this.numRows > 0) {
      this.fireTableRowsDeleted(0, this.numRows - 1);
    }
    numRows = 0;
  }

}
