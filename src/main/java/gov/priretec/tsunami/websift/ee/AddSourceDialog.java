/*
 * Lets the user split the map's unit sources into an available list and a selected list, and load
 * extra propagation files. updateSources fills both lists from the map by each source's active
 * flag and sorts them. The arrow and delete-all buttons move sources between the lists, set their
 * active flag and pass each name to map.setActive. The dialog also listens to the map: an action
 * event whose command is a source name moves that source to the other list. While the dialog
 * itself is moving sources, updateStatus is ADJUSTING and such events are ignored.
 */
package gov.priretec.tsunami.websift.ee;

import gov.priretec.tsunami.websift.propdb.PropagationDatabase;
import gov.priretec.tsunami.websift.propdb.UnitSource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 *
 * Dialog to add standard and custom unit propagation (.nc) files
 */
public class AddSourceDialog extends javax.swing.JDialog implements ActionListener {

   /**
    * These are the values for updateStatus: WAITING lets actionPerformed handle map events, and
    * ADJUSTING makes it return at once.
    */
   private static final int WAITING = 0;
   private static final int ADJUSTING = 1;

   private int updateStatus = WAITING;

   private gov.priretec.tsunami.websift.ee.MapCanvas map;

   /**
    * Sources that are not active, shown in jList1.
    */
   private UniqueListModel<UnitSource> availListModel;

   /**
    * Start folder for the custom-source file chooser, set through addPropFolder.
    */
   private String propFolder = "";

   /**
    * The list returned by map.getSources on the last updateSources call.
    */
   private ArrayList<UnitSource> boxes;

   /**
    * Active sources, shown in jList2.
    */
   private UniqueListModel<UnitSource> selectedListModel;

   /** Creates new form AddSourceDialog */
   public AddSourceDialog(java.awt.Frame parent, MapCanvas mp, boolean modal) {
      super(parent, modal);
      // initComponents fills the lists with placeholder items. updateSources below replaces those
      // models and reads map, so map must be assigned before it runs.
      initComponents();

      java.awt.event.WindowListener l = new java.awt.event.WindowAdapter() {

         @Override
         public void windowClosing(java.awt.event.WindowEvent e) {
            // Closing from the title bar takes the same path as the Close button.
            doClose();
         }
      };
      addWindowListener(l);
      this.map = mp;
      updateSources();
      // Registered last, once both list models exist, because actionPerformed reads them.
      map.addActionListener(this);
   }

   public void updateSources() {
      ArrayList<UnitSource> availVec = new ArrayList<UnitSource>();
      ArrayList<UnitSource> selVec = new ArrayList<UnitSource>();

      boxes = map.getSources();
      for (int i = 0; i < boxes.size(); i++) {
         // The lists hold what copy() returns; each later move tells the map by name through
         // map.setActive.
         UnitSource aSource = boxes.get(i).copy();
         if (aSource.isActive()) {
            selVec.add(aSource);
         } else {
            availVec.add(aSource);
         }
      }

      // Both lists are sorted by UnitSource's natural order.
      Collections.sort(availVec);
      Collections.sort(selVec);
      availListModel = new UniqueListModel<UnitSource>(availVec);
      selectedListModel = new UniqueListModel<UnitSource>(selVec);
      // Replaces the placeholder models set in initComponents.
      jList1.setModel(availListModel);
      jList2.setModel(selectedListModel);
   }

   /** This method is called from within the constructor to
    * initialize the form.
    */
        private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jList1 = new javax.swing.JList();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        jList2 = new javax.swing.JList();
        jLabel2 = new javax.swing.JLabel();
        closeButton = new javax.swing.JButton();
        browseButton = new javax.swing.JButton();
        jButton3 = new javax.swing.JButton();
        jCheckBox1 = new javax.swing.JCheckBox();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Available");

        // Placeholder entries only; updateSources swaps in the real model during construction.
        jList1.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane1.setViewportView(jList1);

        // Arrow icons load from the classpath: the right arrow moves items to Selected and the
        // left arrow moves them back to Available.
        jButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/gov/priretec/tsunami/websift/ee/images/rt_arrow.png"))); // NOI18N
        jButton1.setMargin(new java.awt.Insets(2, 2, 2, 2));
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jButton2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/gov/priretec/tsunami/websift/ee/images/lf_arrow.png"))); // NOI18N
        jButton2.setMargin(new java.awt.Insets(2, 2, 2, 2));
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jList2.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane2.setViewportView(jList2);

        jLabel2.setText("Selected");

        // Lays out the two lists side by side, Available on the left, with the arrow buttons
        // stacked between them.
        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(57, 57, 57)
                        .add(jLabel1))
                    .add(jScrollPane1))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                            .add(jButton2)
                            .add(jButton1))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jScrollPane2))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                        .add(jLabel2)
                        .add(78, 78, 78)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(jLabel2)
                            .add(jLabel1))
                        .add(6, 6, 6)
                        .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                            .add(jScrollPane2)
                            .add(jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 407, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(177, 177, 177)
                        .add(jButton1)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jButton2)))
                .addContainerGap())
        );

        closeButton.setText("Close");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        browseButton.setText("Add Custom Source");
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });

        jButton3.setText("Delete all Sources");
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        jCheckBox1.setText("Cities");
        jCheckBox1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBox1ActionPerformed(evt);
            }
        });

        // The list panel fills the top, and the Cities box, the two source buttons and Close form
        // a row along the bottom.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(jCheckBox1)
                .add(18, 18, 18)
                .add(browseButton)
                .add(18, 18, 18)
                .add(jButton3)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 32, Short.MAX_VALUE)
                .add(closeButton)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(jPanel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(closeButton)
                    .add(browseButton)
                    .add(jButton3)
                    .add(jCheckBox1))
                .addContainerGap())
        );

        pack();
    }

    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
        removeFromSelected();
    }

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        addToSelected();
    }

    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        doClose();
    }

    private void browseButtonActionPerformed(java.awt.event.ActionEvent evt) {
        int yes = JOptionPane.YES_OPTION;
        // OK_OPTION and YES_OPTION share the value 0, so pressing OK passes the check below;
        // Cancel or closing the prompt ends here.
        int answer = JOptionPane.showConfirmDialog(this, "This will temporarily add a custom source to ComMIT.\nTo permanently add, copy it to the ComMIT/prop folder", "Adding Custom Propagation File", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (answer == yes) {
            JFileChooser chooser = new JFileChooser(propFolder);
            chooser.setDialogTitle("Load Custom Propagation File");
            // Only .nc files are listed, but directories can also be picked, and several items can
            // be chosen at once.
            chooser.setFileFilter(new FileNameExtensionFilter("MOST Prop files", "nc"));
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            chooser.setMultiSelectionEnabled(true);
            int result = chooser.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                File[] fs = chooser.getSelectedFiles();
                for (int i = 0; i < fs.length; i++) {
                    UnitSource us = null;
                    try {
                        // Each item is first opened as a File. If that throws IOException, the
                        // String-path constructor is tried, and if that also fails the item is
                        // skipped without a message.
                        us = new UnitSource(new File(fs[i].getAbsolutePath()));
                    } catch (IOException ignore) {
                        try {
                            us = new UnitSource(fs[i].getAbsolutePath());
                        } catch (IOException e) {
                        }
                    }
                    if (us != null) {
                        // The source goes into the shared database, and the map reloads its full
                        // source list from it. The new source is then marked active on the map and
                        // added to Selected; the Available list is not rebuilt.
                        PropagationDatabase propdb = PropagationDatabase.getInstance();
                        propdb.addUnitSource(us);
                        map.setSources(propdb.getUnitSources());
                        map.setActive(us.getName());
                        selectedListModel.insertElement(us);
                    }
                }
            }
        }
    }

    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {
        removeAllFromSelected();
    }

    private void jCheckBox1ActionPerformed(java.awt.event.ActionEvent evt) {
        // Shows or hides cities on the map to match the box.
        if (jCheckBox1.isSelected()) {
            map.useCities(true);
        } else {
            map.useCities(false);
        }
    }

    private void updateActiveSources() {
    }

   private void addToSelected() {
      // Sources are inserted into Selected first and then removed from Available in one call after
      // the loop. This keeps the selected indices valid while reading; removing inside the loop
      // would shift the later items.
      int[] indices = jList1.getSelectedIndices();
      // ADJUSTING makes actionPerformed ignore any event the map sends back while setActive is
      // being called here.
      updateStatus = ADJUSTING;
      for (int i = 0; i < indices.length; i++) {
         UnitSource aSource = availListModel.get(indices[i]);
         aSource.setActive(true);
         map.setActive(aSource.getName());
         selectedListModel.insertElement(aSource);
      }
      availListModel.removeIndices(indices);
      // Keeps the selection at the same position, so repeated clicks walk down the list. Example:
      // moving index 2 out of a five-item list leaves four items, so the item formerly at index 3
      // is now selected at index 2. Moving the last item selects nothing.
      if (indices.length > 0 && availListModel.getSize() > indices[0]) {
         jList1.setSelectedIndex(indices[0]);
      }
      updateStatus = WAITING;
   }

   /**
    * Only sets the start folder for later choosers, so it must be called before Add Custom Source
    * is pressed to take effect.
    */
   public void addPropFolder(String propFolder) {
      this.propFolder = propFolder;
   }

   private void removeFromSelected() {
      // Mirror of addToSelected: sources are made inactive and moved from Selected back to
      // Available.
      int[] indices = jList2.getSelectedIndices();
      updateStatus = ADJUSTING;
      for (int i = 0; i < indices.length; i++) {
         UnitSource aSource = selectedListModel.get(indices[i]);
         aSource.setActive(false);
         map.setActive(aSource.getName());
         availListModel.insertElement(aSource);
      }
      selectedListModel.removeIndices(indices);
      if (indices.length > 0 && selectedListModel.getSize() > indices[0]) {
         jList2.setSelectedIndex(indices[0]);
      }
      updateStatus = WAITING;
   }

   private void removeAllFromSelected() {
      // Every index from 0 to size-1 is gathered and removed once after the loop, so the size read
      // in the loop condition stays fixed; an empty Selected list does nothing.
      int[] indices = new int[selectedListModel.getSize()];
      updateStatus = ADJUSTING;
      for (int i = 0; i < selectedListModel.getSize(); i++) {
         UnitSource aSource = selectedListModel.getElementAt(i);
         aSource.setActive(false);
         map.setActive(aSource.getName());
         availListModel.insertElement(aSource);
         indices[i] = i;
      }
      selectedListModel.removeIndices(indices);
      updateStatus = WAITING;
   }

   private void doClose() {
      setVisible(false);
      dispose();
   }

   public void actionPerformed(ActionEvent e) {
      if (updateStatus == ADJUSTING) {
         return;
      }
      // The action command is taken as a source name. Selected is searched first, and a match
      // there is made inactive and moved to Available. Otherwise a match in Available is made
      // active and moved to Selected. Only the first match moves, only the lists and flags change,
      // and a name found in neither list is ignored.
      String sn = e.getActionCommand();
      for (int i = 0; i < selectedListModel.size(); i++) {
         UnitSource aSource = selectedListModel.get(i);
         if (aSource.getName().equals(sn)) {
            aSource.setActive(false);
            availListModel.insertElement(aSource);
            selectedListModel.remove(i);
            return;
         }
      }
      for (int i = 0; i < availListModel.size(); i++) {
         UnitSource aSource = availListModel.get(i);
         if (aSource.getName().equals(sn)) {
            aSource.setActive(true);
            selectedListModel.insertElement(aSource);
            availListModel.remove(i);
            return;
         }
      }

   }
   /**
    * Components created in initComponents; jList1 shows the available sources and jList2 the
    * selected ones.
    */
   private javax.swing.JButton browseButton;
   private javax.swing.JButton closeButton;
   private javax.swing.JButton jButton1;
   private javax.swing.JButton jButton2;
   private javax.swing.JButton jButton3;
   private javax.swing.JCheckBox jCheckBox1;
   private javax.swing.JLabel jLabel1;
   private javax.swing.JLabel jLabel2;
   private javax.swing.JList jList1;
   private javax.swing.JList jList2;
   private javax.swing.JPanel jPanel1;
   private javax.swing.JScrollPane jScrollPane1;
   private javax.swing.JScrollPane jScrollPane2;
}
