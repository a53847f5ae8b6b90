/*
 * A horizontal strip with a "Grid:" label and three mutually exclusive radio buttons, A, B and C,
 * which stand for grid codes 1, 2 and 3. Each button's listener calls setSelectedGrid with its
 * code, so clicks and calls from other code take the same path. That path selects the button and
 * fires a "selectedGrid" property change only when the code differs from the remembered
 * lastSelection. getSelectedGrid reads the buttons themselves rather than that remembered code.
 */
package gov.priretec.tsunami.cmi;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 * This panel shows three radio buttons to show/select a grid: A, B or C.
 *
 */

public class GridSelectorPanel extends javax.swing.JPanel {
    
    // The last grid code that was chosen
    private int lastSelection;

    /** Creates new form GridSelectorPanel */
    public GridSelectorPanel() {
        initComponents();
        // lastSelection starts at 0, so this call always fires a change from 0 to 1 and brings the
        // field in line with the A button preselected in initComponents.
        setSelectedGrid(1);
    }


    private void initComponents() {

        ButtonGroup gridButtonGroup = new ButtonGroup();
        // Fixed 4-pixel-wide spacer that keeps the label off the panel's left edge.
        filler1 = new javax.swing.Box.Filler(new Dimension(4, 1), new Dimension(4, 1),
            new Dimension(4, 1));
        jLabel1 = new javax.swing.JLabel();
        aGridButton = new javax.swing.JRadioButton();
        bGridButton = new javax.swing.JRadioButton();
        cGridButton = new javax.swing.JRadioButton();

        setMaximumSize(new java.awt.Dimension(203, 35));
        setMinimumSize(new java.awt.Dimension(185, 35));
        setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.LINE_AXIS));

        add(filler1);

        jLabel1.setFont(jLabel1.getFont());
        jLabel1.setText("Grid: ");
        add(jLabel1);

        // The group lets only one of the three buttons be selected at a time; it is kept as a
        // local because nothing reads it after setup.
        gridButtonGroup.add(aGridButton);
        aGridButton.setFont(aGridButton.getFont());
        aGridButton.setSelected(true);
        aGridButton.setText("A");
        aGridButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                aGridButtonActionPerformed(evt);
            }
        });
        add(aGridButton);

        gridButtonGroup.add(bGridButton);
        bGridButton.setFont(bGridButton.getFont());
        bGridButton.setText("B");
        bGridButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bGridButtonActionPerformed(evt);
            }
        });
        add(bGridButton);

        gridButtonGroup.add(cGridButton);
        cGridButton.setFont(cGridButton.getFont());
        cGridButton.setText("C");
        cGridButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cGridButtonActionPerformed(evt);
            }
        });
        add(cGridButton);

    }


    private void aGridButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setSelectedGrid(1);
    }

    private void bGridButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setSelectedGrid(2);
    }

    private void cGridButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setSelectedGrid(3);
    }

    
    /**
     * Selects the indicated grid and fires a PropertyChangeEvent of type
     * "selectedGrid" to notify listeners.
     * @param gridCode the grid code: 1 (A), 2 (B) or 3 (C).
     */
    public void setSelectedGrid(int gridCode) {
        // Character.toLowerCase leaves the values 1, 2 and 3 unchanged, so those codes reach the
        // switch as given and any other value ends in the exception.
        gridCode = Character.toLowerCase(gridCode);
        JRadioButton btn;
        switch (gridCode) {
            case 1: btn = aGridButton; break;
            case 2: btn = bGridButton; break;
            case 3: btn = cGridButton; break;
            default: throw new IllegalArgumentException("expected AGRID, BGRID, or CGRID");
        }
        // Selecting through the button keeps the group consistent even when the call comes from
        // code rather than a click.
        btn.setSelected(true);
        // Clicking the button that is already selected, or setting the same code twice, changes
        // nothing and fires no event.
        if (lastSelection != gridCode) {
            int old = lastSelection;
            lastSelection = gridCode;
            firePropertyChange("selectedGrid", old, lastSelection);
        }
    }

    /**
     * Gets the currently selected grid code.
     * @return either 1 (A), 2 (B) or 3 (C).
     */
    public int getSelectedGrid() {
        // Reads the buttons, not lastSelection; if none is selected it falls back to 1, the same
        // default the constructor sets.
        if (aGridButton.isSelected()) {
            return 1;
        } else if (bGridButton.isSelected()) {
            return 2;
        } else if (cGridButton.isSelected()) {
            return 3;
        } else {
            return 1;
        }

    }

    @Override
    public void setEnabled(boolean enabled) {
        // JPanel.setEnabled does not pass the state down to child components, so each button is
        // switched explicitly.
        aGridButton.setEnabled(enabled);
        bGridButton.setEnabled(enabled);
        cGridButton.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    // Variables declaration - do not modify
    private javax.swing.JRadioButton aGridButton;
    private javax.swing.JRadioButton bGridButton;
    private javax.swing.JRadioButton cGridButton;
    private Box.Filler filler1;
    private javax.swing.JLabel jLabel1;
    // End of variables declaration

}
