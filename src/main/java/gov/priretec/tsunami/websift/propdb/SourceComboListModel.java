package gov.priretec.tsunami.websift.propdb;

import java.util.Vector;

import javax.swing.AbstractListModel;

/**
 * Light wrapper around a Vector<SourceCombo>, a ListModel used to
 * display the values in the vector.
 * @see SourceCombo
 */
public class SourceComboListModel extends AbstractListModel {
  private Vector<SourceCombo> scv = new Vector<SourceCombo>();

  public void add( SourceCombo sc ) {
    scv.add( sc );
  }

  /**
   * Get number of elements in the vector.
   * @see AbstractListModel#getSize
   */
  @Override
  public int getSize() {
    return scv.size();
  }

  /**
   * Get an element in the vector.
   * @see AbstractListModel#getElementAt
   */
  @Override
  public Object getElementAt(int index) {
    return scv.get(index);
  }

}
