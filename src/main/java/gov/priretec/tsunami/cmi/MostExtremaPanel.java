/*
 * Displays the map of maximum values in a panel topped by a toolbar with a grid selector, a
 * selector for the quantity shown, read-only fields for value, depth, longitude and latitude, a
 * currents toggle and a vector-scale spinner. The constructor builds the widgets and then creates
 * the SMaxImagePanel, links it to the grid selector and gives it a back-reference. The image panel
 * then pushes values into the text fields through the public setters. Toolbar events pass the
 * chosen quantity, vector scale and vector visibility to the image panel.
 */
package gov.priretec.tsunami.cmi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpinnerListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MostExtremaPanel extends JPanel {

  private final SMaxImagePanel sMaxImagePanel;
  /**
   * Coordinates are shown with four decimals, and extrema and depth with two.
   */
  protected DecimalFormat dfxxxx = new DecimalFormat("0.0000");
  protected DecimalFormat dfxx = new DecimalFormat("0.00");

  // Variables declaration - do not modify
  private JLabel depthLabel;
  private JTextField depthTextField;
  private GridSelectorPanel gridSelectorPanel1;
  private JComboBox jComboBox1;
  private JLabel jLabel1;
  private JLabel jLabel2;
  private JLabel jLabel6;
  private JToolBar.Separator jSeparator1;
  private JToolBar.Separator jSeparator3;
  private JToolBar.Separator jSeparator4;
  private JSpinner jSpinner1;
  private JToolBar jToolBar1;
  private JTextField latTextField;
  private JTextField lonTextField;
  private JPanel maxPanel;
  private JTextField valueTextField;
  private JButton vectorsButton;
  // End of variables declaration

  public MostExtremaPanel() {

    initComponents();

    // The list model starts at "0.1", so setting "10.0" fires the change listener while
    // sMaxImagePanel is still null; the listener's null check depends on this order.
    jSpinner1.getModel().setValue("10.0");

    // this must follow initComponents()!
    sMaxImagePanel = new SMaxImagePanel();
    // link grid selector panel to map panel
    sMaxImagePanel.setGridSelectorControl(gridSelectorPanel1);

    maxPanel.add(sMaxImagePanel, BorderLayout.CENTER);
    sMaxImagePanel.setMEP(this);
  }

  public SMaxImagePanel getSMaxImagePanel() {
    return sMaxImagePanel;
  }

  public void setLongitude(double lon) {
    lonTextField.setText(dfxxxx.format(lon));
  }

  public void setLatitude(double lat) {
    latTextField.setText(dfxxxx.format(lat));
  }

  public void setExtrema(double x) {
    valueTextField.setText(dfxx.format(x));
  }

  public void setDepth(double d) {
    depthTextField.setText(dfxx.format(d));
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {
    maxPanel = new JPanel();
    jToolBar1 = new JToolBar();
    gridSelectorPanel1 = new GridSelectorPanel();
    jComboBox1 = new JComboBox<>();
    valueTextField = new JTextField();
    jSeparator4 = new JToolBar.Separator();
    depthLabel = new JLabel();
    depthTextField = new JTextField();
    jLabel1 = new JLabel();
    lonTextField = new JTextField();
    jLabel2 = new JLabel();
    latTextField = new JTextField();
    jSeparator1 = new JToolBar.Separator();
    vectorsButton = new JButton();
    jSeparator3 = new JToolBar.Separator();
    jSpinner1 = new JSpinner();
    jLabel6 = new JLabel();

    setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
    setLayout(new BorderLayout());

    maxPanel.setLayout(new BorderLayout());

    jToolBar1.setFloatable(false);
    jToolBar1.setRollover(true);
    jToolBar1.setMinimumSize(new Dimension(1092, 39));
    gridSelectorPanel1.setMinimumSize(new Dimension(180, 35));
    jToolBar1.add(gridSelectorPanel1);

    // The item order sets the index passed to setExtrema: 0 max amplitude, 1 flow depth, 2 min
    // amplitude, 3 max speed.
    jComboBox1.setModel(new DefaultComboBoxModel<>(new String[] { "Max Amp [cm]:", "Flow Depth [cm]:", "Min Amp [cm]:", "Max Speed [cm/s]:" }));
    jComboBox1.setMaximumSize(new Dimension(168, 32));
    jComboBox1.setMinimumSize(new Dimension(168, 27));
    jComboBox1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jComboBox1ActionPerformed(evt);
      }
    });
    jToolBar1.add(jComboBox1);

    // The sample texts in these read-only fields only fill the space until the image panel calls
    // the setters.
    valueTextField.setEditable(false);
    valueTextField.setBackground(new Color(204, 204, 204));
    valueTextField.setColumns(8);
    valueTextField.setText("123.12");
    valueTextField.setMaximumSize(new Dimension(110, 28));
    valueTextField.setMinimumSize(new Dimension(110, 28));
    valueTextField.setPreferredSize(new Dimension(80, 28));
    jToolBar1.add(valueTextField);
    jToolBar1.add(jSeparator4);

    depthLabel.setText(", Depth [m]:");
    jToolBar1.add(depthLabel);

    depthTextField.setEditable(false);
    depthTextField.setBackground(new Color(204, 204, 204));
    depthTextField.setText("-5,000.00");
    depthTextField.setMaximumSize(new Dimension(110, 28));
    depthTextField.setMinimumSize(new Dimension(110, 28));
    jToolBar1.add(depthTextField);

    jLabel1.setText("Lon:");
    jToolBar1.add(jLabel1);

    lonTextField.setEditable(false);
    lonTextField.setBackground(new Color(204, 204, 204));
    lonTextField.setText("-12.34567");
    lonTextField.setMaximumSize(new Dimension(110, 28));
    lonTextField.setMinimumSize(new Dimension(110, 28));
    jToolBar1.add(lonTextField);

    jLabel2.setText("Lat:");
    jToolBar1.add(jLabel2);

    latTextField.setEditable(false);
    latTextField.setBackground(new Color(204, 204, 204));
    latTextField.setText("123.45678");
    latTextField.setMaximumSize(new Dimension(110, 28));
    latTextField.setMinimumSize(new Dimension(110, 28));
    jToolBar1.add(latTextField);
    jToolBar1.add(jSeparator1);

    vectorsButton.setText("Currents");
    vectorsButton.setFocusable(false);
    // The values 0 and 3 are SwingConstants.CENTER and BOTTOM, so the text is centred below any
    // icon.
    vectorsButton.setHorizontalTextPosition(0);
    vectorsButton.setVerticalTextPosition(3);
    vectorsButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        vectorsButtonActionPerformed(evt);
      }
    });
    jToolBar1.add(vectorsButton);
    jToolBar1.add(jSeparator3);

    // Values are strings, so the change handler parses them; this array must stay identical to
    // vals in vectorsButtonActionPerformed.
    jSpinner1.setModel(new SpinnerListModel(
        new String[] { "0.1", "0.2", "0.5", "1.0", "2.0", "5.0", "10.0", "20.0", "50.0", "100.0", "200.0", "500.0", "1000.0" }));
    jSpinner1.setMaximumSize(new Dimension(90, 28));
    jSpinner1.setPreferredSize(new Dimension(90, 28));
    jSpinner1.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent evt) {
        jSpinner1StateChanged(evt);
      }
    });
    jToolBar1.add(jSpinner1);

    jLabel6.setIcon(new ImageIcon(getClass().getResource("/gov/priretec/tsunami/cmi/images/arrow.png")));
    jLabel6.setText("[cm/s]");
    jToolBar1.add(jLabel6);

    maxPanel.add(jToolBar1, BorderLayout.PAGE_START);

    add(maxPanel, BorderLayout.CENTER);
  }

  /**
   * The selected index picks which extremum the image panel renders.
   */
  private void jComboBox1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBox1ActionPerformed
    int i = jComboBox1.getSelectedIndex();
    sMaxImagePanel.setExtrema(i);
  }//GEN-LAST:event_jComboBox1ActionPerformed

  /**
   * The scale is inversely proportional to the chosen speed: for "10.0" it becomes 0.085 / 10 =
   * 0.0085, so a larger value draws shorter arrows.
   */
  private void jSpinner1StateChanged(ChangeEvent evt) {//GEN-FIRST:event_jSpinner1StateChanged
    String val = (String) (jSpinner1.getValue());
    double dval = Double.parseDouble(val);
    if (sMaxImagePanel != null) {
      sMaxImagePanel.setVectorScale(0.085 / dval);
    }
  }//GEN-LAST:event_jSpinner1StateChanged

  /**
   * The button label also stores the toggle state: "Currents" means vectors are hidden and "Hide"
   * means they are shown. Both branches reread the grid so the map redraws.
   */
  private void vectorsButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_vectorsButtonActionPerformed
    if (vectorsButton.getText().equals("Currents")) {
      vectorsButton.setText("Hide");
      sMaxImagePanel.showVectors();
      // select the largest scale value that does not exceed the current maximum
      String[] vals = { "0.1", "0.2", "0.5", "1.0", "2.0", "5.0", "10.0", "20.0", "50.0", "100.0", "200.0", "500.0", "1000.0" };
      double m = sMaxImagePanel.getMax();
      // Finds the first value above the maximum and steps back one index. For a maximum of 37,
      // index 8 ("50.0") is the first above it, so "20.0" is chosen. A maximum of 1000 or more
      // reaches the array length and picks "1000.0", and anything below 0.2 picks "0.1". Setting
      // the spinner fires its listener, which updates the vector scale.
      for (int i = 1; i <= vals.length; i++) {
        if (i == vals.length || Double.parseDouble(vals[i]) > m) {
          i--;
          jSpinner1.setValue(vals[i]);
          break;
        }
      }
      sMaxImagePanel.readGrid();
    } else {
      vectorsButton.setText("Currents");
      sMaxImagePanel.hideVectors();
      sMaxImagePanel.readGrid();
    }
  }//GEN-LAST:event_vectorsButtonActionPerformed
}
