/*
 * A modal Swing dialog that edits the application's settings, which are kept in a
 * java.util.prefs.Preferences node and mirrored in static fields of CMIUtil. The constructor
 * builds the widgets, fills the log-level list and then calls loadPrefs. loadPrefs reads every key
 * into CMIUtil, seeding defaults, creating the directory tree and unpacking sample grids when
 * needed, and then pushes the values into the widgets. Widget listeners write edits straight back
 * to CMIUtil, and several also call savePrefs at once; OK gathers the proxy fields and the
 * database list before saving. The dialog also listens to its SiftShare parent and stores the open
 * and current site directories.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.tsunami.websift.ee.UniqueListModel;

import java.awt.Component;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Preferences dialog for ComMIT.  
 */
public class PrefsDialog extends JDialog implements PropertyChangeListener {

    /** Return status - cancelled. */
    public static final int RET_CANCEL = 0;
    /** Return status - OK button. */
    public static final int RET_OK = 1;
    /**
     * Set to RET_OK or RET_CANCEL only by the two buttons, so closing the window any other way
     * leaves whatever value the last button press stored.
     */
    private int returnStatus = RET_CANCEL;

    /**
     * Preferences node supplied by the caller; every read and write in this class goes through it,
     * and only savePrefs flushes it.
     */
    private final Preferences preferences;
    /**
     * Backs propDbList; loadPrefs fills it from DATABASE_LOC, the list buttons reorder and edit
     * it, and updateDatabaseLocation joins it back into DATABASE_LOC in display order.
     */
    private final UniqueListModel<String> listModel;
    
    /**
     * DefaultFormatter overwrites typed characters by default; with overwrite mode off, typing in
     * the tsunamicast server field inserts text instead of replacing the character at the caret.
     */
    private DefaultFormatter nonOverstrikeFormatter;
    private DefaultFormatterFactory nonOverstrikeFormatterFactory;
    
    /**
     * The parent window, used to refresh its event editor after OK, to apply the log level in
     * savePrefs, to read the current site, and to filter events in propertyChange.
     */
    private final SiftShare siftShare;
    
    /** Creates new form PrefsDialog. */
    public PrefsDialog(SiftShare parent, boolean modal, Preferences prefs) {
        // The parent is also the dialog's owner, so the dialog is positioned and stacked relative
        // to it.
        super(parent, modal);
        siftShare = parent;
        preferences = prefs;
        listModel = new UniqueListModel<String>();
        
        // The formatter and its factory must exist before initComponents, because initComponents
        // installs this factory on tsunamicastServerField; building them later would hand that
        // field a null factory.
        nonOverstrikeFormatter = new DefaultFormatter();
        nonOverstrikeFormatter.setOverwriteMode(false);
        nonOverstrikeFormatterFactory = new DefaultFormatterFactory(nonOverstrikeFormatter);
        
        // initComponents creates every widget field, so nothing below that touches a widget may
        // run before it.
        initComponents();
        CMIUtil.installEscapeCloseOperation(this);
        // Replaces the port field's default formatter so its value is parsed as a Number, which
        // proxyFieldChange casts; the "####" pattern has no grouping, so 8080 shows as "8080"
        // rather than with a separator.
        NumberFormatter portFormat =  new NumberFormatter(new DecimalFormat("####"));
        proxyPortTextField.setFormatterFactory(new DefaultFormatterFactory(portFormat));
        propDbList.setModel(listModel);
        // Levels run from ALL to OFF in order of increasing severity, nine entries in all, which
        // matches the combo's maximum row count of 9 so the list opens without a scroll bar.
        Vector<Level> levels = new Vector<Level>();
        levels.add(Level.ALL);
        levels.add(Level.FINEST);
        levels.add(Level.FINER);
        levels.add(Level.FINE);
        levels.add(Level.CONFIG);
        levels.add(Level.INFO);
        levels.add(Level.WARNING);
        levels.add(Level.SEVERE);
        levels.add(Level.OFF);
        levelComboBox.setModel(new DefaultComboBoxModel<Level>(levels));
        // Level.parse throws IllegalArgumentException for a name it cannot read, so an unreadable
        // stored name falls back to INFO. JComboBox.setSelectedItem always fires an action event,
        // so this selection also runs levelComboBoxActionPerformed and writes the level's name
        // back to CMIUtil.logLevel.
        try {
            levelComboBox.setSelectedItem(Level.parse(CMIUtil.logLevel==null? Level.INFO.toString() : CMIUtil.logLevel));
        } catch (IllegalArgumentException ex) {
            levelComboBox.setSelectedItem(Level.INFO);
        }
        // Runs last because it fills listModel and selects items in both combo boxes, whose models
        // are only installed above.
        loadPrefs();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents

        // Builds the three tabs and the OK and Cancel buttons; each widget's listener just
        // forwards to a handler method, so behaviour lives in those handlers rather than here.
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jPanel1 = new javax.swing.JPanel();
        commitDirButton = new javax.swing.JButton();
        commitDirTextField = new javax.swing.JFormattedTextField();
        gridsDirButton = new javax.swing.JButton();
        gridsDirTextField = new javax.swing.JFormattedTextField();
        scratchDirButton = new javax.swing.JButton();
        scratchDirTextField = new javax.swing.JFormattedTextField();
        mostExecButton = new javax.swing.JButton();
        mostExecTextField = new javax.swing.JFormattedTextField();
        mostDownloadButton = new javax.swing.JButton();
        commitServerButton = new javax.swing.JButton();
        commitServerTextField = new javax.swing.JFormattedTextField();
        jLabel1 = new javax.swing.JLabel();
        levelComboBox = new javax.swing.JComboBox();
        jLabel2 = new javax.swing.JLabel();
        exitCheckBox = new javax.swing.JCheckBox();
        tsunamicastServerField = new javax.swing.JFormattedTextField();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        numArrowsFormattedTextField = new javax.swing.JFormattedTextField();
        graphicsComboBox = new javax.swing.JComboBox();
        graphicsLabel = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        propDbList = new javax.swing.JList();
        javax.swing.JLabel jLabel3 = new javax.swing.JLabel();
        addDirButton = new javax.swing.JButton();
        addOpenDAPButton = new javax.swing.JButton();
        deleteButton = new javax.swing.JButton();
        upButton = new javax.swing.JButton();
        downButton = new javax.swing.JButton();
        nctrDefaultsButton = new javax.swing.JButton();
        globalPropCheckBox = new javax.swing.JCheckBox();
        jPanel3 = new javax.swing.JPanel();
        proxyPasswordField = new javax.swing.JPasswordField();
        javax.swing.JLabel jLabel7 = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();
        proxyCheckBox = new javax.swing.JCheckBox();
        javax.swing.JLabel jLabel8 = new javax.swing.JLabel();
        proxyUserTextField = new javax.swing.JFormattedTextField();
        proxyServerTextField = new javax.swing.JFormattedTextField();
        proxyPortTextField = new javax.swing.JFormattedTextField();
        cancelButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();

        // Closing from the title bar disposes the dialog without passing through either button
        // handler, so returnStatus is left unchanged.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("ComMIT Preferences");

        commitDirButton.setText("ComMIT Directory");
        commitDirButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                commitDirButtonActionPerformed(evt);
            }
        });

        // The directory fields are read-only; their values change only through the chooser
        // buttons, whose setValue call fires the property listener that copies the path into
        // CMIUtil.
        commitDirTextField.setEditable(false);
        // This listener is not filtered by property name, so it runs on every property change of
        // the field; the handler's null check covers changes that arrive before any value is set.
        commitDirTextField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                commitDirTextFieldPropertyChange(evt);
            }
        });

        gridsDirButton.setText("Grids Directory");
        gridsDirButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                gridsDirButtonActionPerformed(evt);
            }
        });

        gridsDirTextField.setEditable(false);
        gridsDirTextField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                gridsDirTextFieldPropertyChange(evt);
            }
        });

        scratchDirButton.setText("Scratch Directory");
        scratchDirButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                scratchDirButtonActionPerformed(evt);
            }
        });

        scratchDirTextField.setEditable(false);
        scratchDirTextField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                scratchDirTextFieldPropertyChange(evt);
            }
        });

        mostExecButton.setText("Most Executable");
        mostExecButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mostExecButtonActionPerformed(evt);
            }
        });

        mostExecTextField.setEditable(false);
        mostExecTextField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                mostExecTextFieldPropertyChange(evt);
            }
        });

        mostDownloadButton.setText("Download now");
        mostDownloadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mostDownloadButtonActionPerformed(evt);
            }
        });

        commitServerButton.setText("ComMIT Server");
        commitServerButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                commitServerButtonActionPerformed(evt);
            }
        });

        // No listener is attached; the text changes only through setComMITServerAddress and
        // loadPrefs.
        commitServerTextField.setEditable(false);

        jLabel1.setText("Debug log level:");

        // Nine rows fit the nine logging levels the constructor installs.
        levelComboBox.setMaximumRowCount(9);
        levelComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                levelComboBoxActionPerformed(evt);
            }
        });

        jLabel2.setText("Confirm on exit:");

        exitCheckBox.setSelected(true);
        exitCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitCheckBoxActionPerformed(evt);
            }
        });

        // Only the Enter key (an action event) copies this field into CMIUtil; text typed without
        // Enter is still picked up when OK is pressed.
        tsunamicastServerField.setFormatterFactory(nonOverstrikeFormatterFactory);
        tsunamicastServerField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tsunamicastServerFieldActionPerformed(evt);
            }
        });

        jLabel4.setText("TWeb Server");

        jLabel5.setText("Max number of arrows: ");
        jLabel5.setToolTipText("Maximum number of arrows in each dimension for vector plots");

        numArrowsFormattedTextField.setColumns(5);
        // An integer NumberFormatter makes getValue return a Number, which the property handler
        // converts with intValue.
        numArrowsFormattedTextField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(java.text.NumberFormat.getIntegerInstance())));
        numArrowsFormattedTextField.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        // setText runs before the listener below is attached, so this initial text triggers no
        // handler; loadPrefs later replaces it with the stored value through setValue.
        numArrowsFormattedTextField.setText("120");
        numArrowsFormattedTextField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                numArrowsFormattedTextFieldPropertyChange(evt);
            }
        });

        // The selected index, 0 to 3, is stored as CMIUtil.graphicsres; setSelectedIndex(1) runs
        // before the listener is attached, so it saves nothing.
        graphicsComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Low", "Medium", "High", "Full" }));
        graphicsComboBox.setSelectedIndex(1);
        graphicsComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                graphicsComboBoxActionPerformed(evt);
            }
        });

        graphicsLabel.setText("Graphics Resolution: ");

        // General tab: the action buttons share one stretched column so they have equal widths,
        // and the matching fields fill the column to their right; the remaining rows pair labels
        // with their controls.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(commitServerButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(mostExecButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(scratchDirButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(gridsDirButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(commitDirButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(jLabel4)
                                .addGap(8, 8, 8)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(commitDirTextField, GroupLayout.DEFAULT_SIZE, 682, Short.MAX_VALUE)
                            .addComponent(gridsDirTextField, GroupLayout.DEFAULT_SIZE, 682, Short.MAX_VALUE)
                            .addComponent(scratchDirTextField, GroupLayout.DEFAULT_SIZE, 682, Short.MAX_VALUE)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(mostExecTextField, GroupLayout.DEFAULT_SIZE, 533, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(mostDownloadButton))
                            .addComponent(commitServerTextField, GroupLayout.DEFAULT_SIZE, 682, Short.MAX_VALUE)
                            .addComponent(tsunamicastServerField, GroupLayout.DEFAULT_SIZE, 682, Short.MAX_VALUE)))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(jLabel2)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(exitCheckBox))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(jLabel5)
                                .addGap(18, 18, 18)
                                .addComponent(numArrowsFormattedTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(graphicsLabel)
                                .addGap(18, 18, 18)
                                .addComponent(graphicsComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(jLabel1)
                                .addGap(18, 18, 18)
                                .addComponent(levelComboBox, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE))).addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(commitDirButton)
                    .addComponent(commitDirTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(gridsDirButton)
                    .addComponent(gridsDirTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(scratchDirButton)
                    .addComponent(scratchDirTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(mostExecButton)
                    .addComponent(mostExecTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(mostDownloadButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(commitServerButton)
                    .addComponent(commitServerTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(tsunamicastServerField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4))
                .addGap(28, 28, 28)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(levelComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(exitCheckBox))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel5)
                    .addComponent(numArrowsFormattedTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(graphicsComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(graphicsLabel))
                .addContainerGap(7, Short.MAX_VALUE))
        );

        // Tab order, left to right, is General, Propagation Database, Network.
        jTabbedPane1.addTab("General", jPanel1);

        // The custom renderer greys out the "(default server)" placeholder and prefixes it with
        // the server address.
        propDbList.setCellRenderer(new UnitSourceListCellRenderer());
        propDbList.setDragEnabled(true);
        jScrollPane1.setViewportView(propDbList);

        jLabel3.setText("Database Locations:");

        addDirButton.setText("Add Local Directory");
        addDirButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addDirButtonActionPerformed(evt);
            }
        });

        addOpenDAPButton.setText("Add Remote Server");
        addOpenDAPButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addOpenDAPButtonActionPerformed(evt);
            }
        });

        deleteButton.setText("Delete");
        deleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteButtonActionPerformed(evt);
            }
        });

        // The icon must be on the classpath at this path, because ImageIcon's URL constructor
        // fails when getResource returns null.
        upButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/gov/priretec/tsunami/cmi/images/Up24.gif")));
        upButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                upButtonActionPerformed(evt);
            }
        });

        downButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/gov/priretec/tsunami/cmi/images/Down24.gif")));
        downButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                downButtonActionPerformed(evt);
            }
        });

        nctrDefaultsButton.setText("Reset to Defaults");
        nctrDefaultsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                nctrDefaultsButtonActionPerformed(evt);
            }
        });

        // Starts selected; loadPrefs then sets it from the PROPGLOBAL preference.
        globalPropCheckBox.setSelected(true);
        globalPropCheckBox.setText("Use Global PropDB");
        globalPropCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                globalPropCheckBoxActionPerformed(evt);
            }
        });

        // Database tab: the list buttons stack in a column to the left of the scrolling list, with
        // the global checkbox underneath.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel3)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addGap(53, 53, 53)
                                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                    .addComponent(downButton, GroupLayout.Alignment.LEADING, 0, 0, Short.MAX_VALUE)
                                    .addComponent(upButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 42, Short.MAX_VALUE)))
                            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                .addComponent(nctrDefaultsButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(deleteButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(addOpenDAPButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(addDirButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 686, Short.MAX_VALUE))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(globalPropCheckBox)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(jScrollPane1, GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.LEADING, jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabel3)
                        .addGap(18, 18, 18)
                        .addComponent(addDirButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(addOpenDAPButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(deleteButton)
                        .addGap(18, 18, 18)
                        .addComponent(upButton, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(downButton, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(nctrDefaultsButton)))
                .addGap(18, 18, 18)
                .addComponent(globalPropCheckBox)
                .addContainerGap(94, Short.MAX_VALUE))
        );

        jTabbedPane1.addTab("Propagation Database", jPanel2);

        // The proxy fields start read-only; proxyCheckBoxActionPerformed and loadPrefs make them
        // editable only while the proxy checkbox is ticked.
        proxyPasswordField.setEditable(false);
        proxyPasswordField.setText("abc123");
        proxyPasswordField.setToolTipText("Proxy Server password");
        // A JPasswordField is not a formatted field and has no "value" property, so it uses an
        // action listener and updates the proxy only when Enter is pressed.
        proxyPasswordField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                proxyPasswordFieldActionPerformed(evt);
            }
        });

        jLabel7.setText("Use Proxy Server:");

        jLabel11.setText("Password:");

        jLabel9.setText("Proxy Port:");

        jLabel10.setText("User Name:");

        // Zero insets keep the bare checkbox aligned with the label beside it.
        proxyCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        proxyCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                proxyCheckBoxActionPerformed(evt);
            }
        });

        jLabel8.setText("Proxy Server:");

        proxyUserTextField.setEditable(false);
        // The placeholder texts in the proxy fields are replaced by loadPrefs through
        // setTextField.
        proxyUserTextField.setText("yourProxyUserName");
        proxyUserTextField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                proxyUserTextFieldPropertyChange(evt);
            }
        });

        proxyServerTextField.setEditable(false);
        proxyServerTextField.setText("your.proxy.server");
        proxyServerTextField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                proxyServerTextFieldPropertyChange(evt);
            }
        });

        proxyPortTextField.setEditable(false);
        proxyPortTextField.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        // This text is set before the constructor installs the port formatter; loadPrefs then sets
        // the stored port as an Integer value.
        proxyPortTextField.setText("85");
        proxyPortTextField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                proxyPortTextFieldPropertyChange(evt);
            }
        });

        // Network tab: right-aligned labels in one column and the proxy inputs in the next.
        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabel8)
                    .addComponent(jLabel7)
                    .addComponent(jLabel9)
                    .addComponent(jLabel10)
                    .addComponent(jLabel11))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(proxyCheckBox)
                    .addComponent(proxyServerTextField, GroupLayout.PREFERRED_SIZE, 298, GroupLayout.PREFERRED_SIZE)
                    .addComponent(proxyPortTextField, GroupLayout.PREFERRED_SIZE, 41, GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                        .addComponent(proxyPasswordField, GroupLayout.Alignment.LEADING)
                        .addComponent(proxyUserTextField, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)))
                .addContainerGap(440, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel7)
                    .addComponent(proxyCheckBox))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel8)
                    .addComponent(proxyServerTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel9)
                    .addComponent(proxyPortTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel10, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)
                    .addComponent(proxyUserTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel11)
                    .addComponent(proxyPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(244, Short.MAX_VALUE))
        );

        jTabbedPane1.addTab("Network", jPanel3);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        // Main content: the tabbed pane above, with OK and Cancel aligned to the right beneath it.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jTabbedPane1)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(okButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(cancelButton)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(12, 12, 12)
                .addComponent(jTabbedPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(okButton))
                .addContainerGap(18, Short.MAX_VALUE))
        );

        // Sizes the dialog to the layouts' preferred sizes.
        pack();
    }//GEN-END:initComponents
    
    /** Ok. */
    private void okButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        // Order matters: proxyFieldChange does nothing once the dialog is hidden, so it must run
        // before setVisible(false); updateDatabaseLocation must come before savePrefs so the saved
        // DATABASE_LOC matches the list; the event editor refresh runs last, after every CMIUtil
        // value is final.
        returnStatus = RET_OK;
        CMIUtil.tsunamiCastAddress = tsunamicastServerField.getText();
        proxyFieldChange();
        updateDatabaseLocation();
        savePrefs();
        setVisible(false);
        siftShare.updateEventEditor(true);
    }//GEN-LAST:event_okButtonActionPerformed
    
    /** Cancel. */
    private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        // Only hides the dialog. Values that listeners already copied into CMIUtil, and anything
        // handlers already saved, stay in effect; list edits also remain in listModel and are
        // saved by a later OK on the same dialog.
        returnStatus = RET_CANCEL;
        setVisible(false);
    }//GEN-LAST:event_cancelButtonActionPerformed
    
    // add a local directory to the list of propagation directories 
    private void addDirButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addDirButtonActionPerformed
        // The chooser opens at the base directory; a null result means the user cancelled.
        File toAdd = setDirectory(CMIUtil.baseDirName);
        
        // Add the file location to the list to be searched, only if operation successful 
        SiftShare.log.fine("directory to add: " + toAdd);
        
        if (toAdd == null) return;
            
        // Local directories are inserted at the top of the list and selected, whereas remote
        // servers are appended at the bottom.
        listModel.add(0, toAdd.getPath());
        propDbList.setSelectedIndex(0);
        deleteButton.setEnabled(true);
        try {
            // The canonical path, with symbolic links and ".." segments resolved, is what is shown
            // and passed on, even though the list holds the path as chosen.
            String fileName = toAdd.getCanonicalPath();
            int result = JOptionPane.showConfirmDialog(PrefsDialog.this, 
                                   "Check this directory for propagation files?\n  " + 
                                   fileName + "\nThis may take time.", 
                                   "Add Propagation Database Directory", 
                                   JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            // OK_OPTION and YES_OPTION have the same value in JOptionPane, so this branch is the
            // "Yes" answer.
            if (result == JOptionPane.OK_OPTION) {
                // add this new prop db directory to the info_sz.dat
                final IndeterminateProgressMonitor pm = new IndeterminateProgressMonitor(PrefsDialog.this,
                              "updating local propagation database directory (info_sz.dat) ...");
                // The monitor is placed 30 pixels right of and 50 below the dialog's corner and
                // kept on top so the dialog cannot hide it.
                pm.setLocation(getLocation().x + 30, getLocation().y + 50);
                pm.setAlwaysOnTop(true);
                pm.setVisible(true);
                // The worker's construct step runs CMIUtil.updateInfoSZ with the monitor for
                // progress, and its finished step closes the monitor; fileName is captured by the
                // anonymous class, so it must stay effectively final.
                SwingWorker propWorker = new SwingWorker() {
                    @Override
                    public Object construct() {
                        CMIUtil.updateInfoSZ(fileName, pm);
                        return null;
                    }
                    @Override
                    public void finished() {
                        pm.closeMe();
                    }
                };
                pm.setSwingWorker(propWorker);
                propWorker.start();     
            }
        } catch (IOException ex) {
            // When the canonical path cannot be read, the entry already added to the list stays;
            // only the metadata update is skipped.
            SiftShare.log.log(Level.WARNING, "can't getCanonicalPath", ex);
        }
    }//GEN-LAST:event_addDirButtonActionPerformed
    
    // add a OPeNDAP server to the list of propagation directories to try
    private void addOpenDAPButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addOpenDAPButtonActionPerformed
        // A result of 1 is the only case that appends entries; the URLs go to the end of the list
        // in the order the dialog returns them.
        if (OpenDAPDialog.showDialog(this, true) == 1) {
            for (String s : OpenDAPDialog.getEnteredURLs())
                listModel.addElement(s);
        }
        
        // Enabled even if nothing was added, because the list may already hold entries.
        deleteButton.setEnabled(true);
    }//GEN-LAST:event_addOpenDAPButtonActionPerformed
    
    // delete currently selected items in the list of propagation directories
    private void deleteButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_deleteButtonActionPerformed
        // The selection is read again after each removal because removing a row shifts the indices
        // after it; the first selected row is removed each time. Example: rows 1 and 3 selected,
        // removing row 1 moves the other to 2, which the next pass removes; an empty selection
        // skips the loop.
        for (int[] sel = propDbList.getSelectedIndices(); sel.length > 0; sel = propDbList.getSelectedIndices())
            listModel.remove(sel[0]);
        
        // With the list empty there is nothing to delete, so the button is disabled until an add
        // or reset enables it again.
        if (listModel.getSize() == 0)
            deleteButton.setEnabled(false);
    }//GEN-LAST:event_deleteButtonActionPerformed
    
    // move up current selected item in JList
    private void upButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_upButtonActionPerformed
        // getSelectedIndex returns the lowest selected row, or -1 when none, so only that row
        // moves; -1 and 0 (already at the top) return unchanged.
        int index = propDbList.getSelectedIndex();
        if (index <= 0) return;
        String obj = listModel.remove(index);
        // Example: the row at index 2 is removed and reinserted at 1, and the selection moves with
        // it so repeated clicks keep moving the same entry.
        listModel.add(index - 1, obj);
        propDbList.setSelectedIndex(index - 1);
    }//GEN-LAST:event_upButtonActionPerformed
    
    // move down current selected item in JList
    private void downButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_downButtonActionPerformed
        int index = propDbList.getSelectedIndex();
        // Returns when nothing is selected or the row is already last; otherwise the row swaps
        // with the one below it, mirroring upButtonActionPerformed.
        if (index < 0 || index == listModel.getSize() - 1)
            return;
        String obj = listModel.remove(index);
        listModel.add(index + 1, obj);
        propDbList.setSelectedIndex(index + 1);
    }//GEN-LAST:event_downButtonActionPerformed
    
    // reset to default propagation database locations
    private void nctrDefaultsButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_nctrDefaultsButtonActionPerformed
        // The defaults are the local prop directory followed by the "(default server)"
        // placeholder, the same pair loadPrefs uses when DATABASE_LOC is not stored.
        listModel.clear();
        listModel.addElement(CMIUtil.propDirName);
        listModel.addElement("(default server)");
        deleteButton.setEnabled(true);
    }//GEN-LAST:event_nctrDefaultsButtonActionPerformed
    
    // password text field has been changed
    private void proxyPasswordFieldActionPerformed(ActionEvent evt) {//GEN-FIRST:event_proxyPasswordFieldActionPerformed
        // Pushes all four proxy fields to CMIUtil, not only the password.
        proxyFieldChange();
    }//GEN-LAST:event_proxyPasswordFieldActionPerformed
    
    // toggle checkbox for using proxy server
    private void proxyCheckBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_proxyCheckBoxActionPerformed
        // Only the enabled flag goes to CMIUtil here; the server, port, user and password reach
        // CMIUtil through proxyFieldChange.
        boolean isProxy = proxyCheckBox.isSelected();
        CMIUtil.setProxyEnabled(isProxy);
        proxyServerTextField.setEditable( isProxy );
        proxyPortTextField.setEditable( isProxy );
        proxyUserTextField.setEditable( isProxy);
        proxyPasswordField.setEditable( isProxy );
    }//GEN-LAST:event_proxyCheckBoxActionPerformed
    
    
    // proxy username text field change property
    private void proxyUserTextFieldPropertyChange(PropertyChangeEvent evt) {//GEN-FIRST:event_proxyUserTextFieldPropertyChange
        // Filtering on "value" matters because the field also fires other properties, such as
        // "editable" when the checkbox toggles it, and those must not reapply the proxy.
        if ( evt.getPropertyName().equals("value") )
            proxyFieldChange();
    }//GEN-LAST:event_proxyUserTextFieldPropertyChange
    
    // proxy server text field property change
    private void proxyServerTextFieldPropertyChange(PropertyChangeEvent evt) {//GEN-FIRST:event_proxyServerTextFieldPropertyChange
        if ( evt.getPropertyName().equals("value") )
            proxyFieldChange();
    }//GEN-LAST:event_proxyServerTextFieldPropertyChange
    
    // proxy port text field property change
    private void proxyPortTextFieldPropertyChange(PropertyChangeEvent evt) {//GEN-FIRST:event_proxyPortTextFieldPropertyChange
        if ( evt.getPropertyName().equals("value"))
            proxyFieldChange();
    }//GEN-LAST:event_proxyPortTextFieldPropertyChange
    
    private void exitCheckBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_exitCheckBoxActionPerformed
        // Persists at once through the preferences node, ahead of any savePrefs, although the node
        // is flushed only in savePrefs.
        if (exitCheckBox.isSelected()) {
            CMIUtil.showExitDialog = true;
        } else {
            CMIUtil.showExitDialog = false;
        }
        preferences.putBoolean("EXIT_DIALOG", CMIUtil.showExitDialog);
    }//GEN-LAST:event_exitCheckBoxActionPerformed
    
    // selected a log level
    private void levelComboBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_levelComboBoxActionPerformed
        // Only records the name; the logger picks it up when savePrefs calls
        // siftShare.setLogLevel, which happens on OK and in the handlers that save at once.
        Level level = (Level)levelComboBox.getSelectedItem();
        CMIUtil.logLevel = level.getName();
    }//GEN-LAST:event_levelComboBoxActionPerformed

    // ComMIT directory text field change property
    private void commitDirTextFieldPropertyChange(PropertyChangeEvent evt) {//GEN-FIRST:event_commitDirTextFieldPropertyChange
        // The cast holds because both setDirectoryName and loadPrefs set String values; null means
        // no value has been set yet.
        String val = (String)commitDirTextField.getValue();
        if ( val == null ) return;
        CMIUtil.baseDirName = val;
    }//GEN-LAST:event_commitDirTextFieldPropertyChange
    
    // bathymetry grids directory text field change property
    private void gridsDirTextFieldPropertyChange(PropertyChangeEvent evt) {//GEN-FIRST:event_gridsDirTextFieldPropertyChange
        String val = (String)gridsDirTextField.getValue();
        if ( val == null ) return;
        CMIUtil.gridsDirName = val;
    }//GEN-LAST:event_gridsDirTextFieldPropertyChange
    
    // scratch directory text field change property
    private void scratchDirTextFieldPropertyChange(PropertyChangeEvent evt) {//GEN-FIRST:event_scratchDirTextFieldPropertyChange
        // Unlike the other directory fields, the scratch path must already exist. A missing path
        // shows an error and restores the current workingDirName, and that restore fires another
        // change which is checked the same way. loadPrefs creates the directories before filling
        // this field.
        String val = (String)scratchDirTextField.getValue();
        if ( val == null ) return;
        File f = new File(val);
        if ( f.exists() ) CMIUtil.workingDirName = val;
        else {
            JOptionPane.showMessageDialog( this, "Directory " + val + " does not exist.",
                               "Error", JOptionPane.ERROR_MESSAGE);
            scratchDirTextField.setValue(CMIUtil.workingDirName);
        }
    }//GEN-LAST:event_scratchDirTextFieldPropertyChange
    
    // most text field change property
    private void mostExecTextFieldPropertyChange(PropertyChangeEvent evt) {//GEN-FIRST:event_mostExecTextFieldPropertyChange
        // Accepts any path without checking it, unlike the scratch field.
        String val = (String)mostExecTextField.getValue();
        if ( val == null ) return;
        CMIUtil.MOST_EXEC = val;
    }//GEN-LAST:event_mostExecTextFieldPropertyChange
    
    // set ComMIT base directory
    private void commitDirButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_commitDirButtonActionPerformed
        // setDirectoryName starts the chooser at the current value and sets the field, whose
        // property listener stores the path in CMIUtil; the returned string is not used here.
        setDirectoryName( commitDirTextField, CMIUtil.baseDirName );
    }//GEN-LAST:event_commitDirButtonActionPerformed
    
    
    // set bathymetry grids directory
    private void gridsDirButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_gridsDirButtonActionPerformed
        setDirectoryName(gridsDirTextField, CMIUtil.gridsDirName);
    }//GEN-LAST:event_gridsDirButtonActionPerformed
    
    // set scratch/working directory
    private void scratchDirButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_scratchDirButtonActionPerformed
        setDirectoryName( scratchDirTextField, CMIUtil.workingDirName );
    }//GEN-LAST:event_scratchDirButtonActionPerformed
    
    // set MOST model executable
    private void mostExecButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mostExecButtonActionPerformed
        // The chooser starts in the folder of the current executable.
        setExec( mostExecTextField, CMIUtil.MOST_EXEC );
    }//GEN-LAST:event_mostExecButtonActionPerformed
    
    private void mostDownloadButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mostDownloadButtonActionPerformed
        // The completion callback reads CMIUtil.MOST_EXEC back into the field, so the field shows
        // whatever path is stored there once the download finishes; setValue also runs the field's
        // listener, which writes that path back.
        final MostExecDownloader med = new MostExecDownloader(this,this);
        final Component prefsDlg = this;
        med.setCompletionCallback(new Runnable() {
            @Override
            public void run() {
                PrefsDialog.this.mostExecTextField.setValue(CMIUtil.MOST_EXEC);
                JOptionPane.showMessageDialog(prefsDlg, 
                        "The MOST model was successfully updated.",
                        "Update completed", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        med.downloadMOST();
    }//GEN-LAST:event_mostDownloadButtonActionPerformed
    
    private void commitServerButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_commitServerButtonActionPerformed
        // The selector starts from the current address and offline flag; its result is read right
        // after setVisible returns.
        ComMITServerSelector dlg = new ComMITServerSelector(this,CMIUtil.commitServerAddress,CMIUtil.workOffline);
        dlg.setLocationRelativeTo(this);
        dlg.setVisible(true);
        
        String s = dlg.getSelectedServerAddress();
        // A null address leaves the server settings unchanged.
        if (s != null)
            setComMITServerAddress(s, dlg.getWorkOffline());
    }//GEN-LAST:event_commitServerButtonActionPerformed
    
    /**
     * Public so that code outside this dialog can set the server; it saves at once. workOffline is
     * kept only in CMIUtil, because savePrefs has no key for it, and the field shows a suffix such
     * as "... (working offline)" when it is set.
     */
    public void setComMITServerAddress(String s, boolean workOffline) {
        CMIUtil.commitServerAddress = s;
        CMIUtil.workOffline = workOffline;
        if (commitServerTextField != null)
            commitServerTextField.setText(s+(workOffline?" (working offline)":""));
        savePrefs();
    }
    
    private void tsunamicastServerFieldActionPerformed(ActionEvent evt) {//GEN-FIRST:event_tsunamicastServerFieldActionPerformed
        // Copies the text when Enter is pressed; okButtonActionPerformed copies it again, so typed
        // text reaches CMIUtil either way.
        CMIUtil.tsunamiCastAddress = tsunamicastServerField.getText();
    }//GEN-LAST:event_tsunamicastServerFieldActionPerformed
    
    private void numArrowsFormattedTextFieldPropertyChange(PropertyChangeEvent evt) {//GEN-FIRST:event_numArrowsFormattedTextFieldPropertyChange
        if ( evt.getPropertyName().equals("value") ) {
            // The value is a Long after a user edit through the integer formatter and an Integer
            // when loadPrefs sets it; intValue handles both. The value is saved at once.
            CMIUtil.maxNumArrows = ((Number)numArrowsFormattedTextField.getValue()).intValue();
            savePrefs();
        }
    }//GEN-LAST:event_numArrowsFormattedTextFieldPropertyChange
    
    private void graphicsComboBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_graphicsComboBoxActionPerformed
        // The index, 0 for Low to 3 for Full, sets ResultGraphicsPanel's maximum grid display
        // size, which the log line reports, and is saved at once.
        CMIUtil.graphicsres = graphicsComboBox.getSelectedIndex();
        ResultGraphicsPanel.setMaxGridDisplaySize( CMIUtil.graphicsres );
        SiftShare.log.info("Setting graphics resolution to: "+ CMIUtil.graphicsres+" (max dim: "+ResultGraphicsPanel.MAX_GRID_DISPLAY_SIZE+")");
        savePrefs();
    }//GEN-LAST:event_graphicsComboBoxActionPerformed
    
    private void globalPropCheckBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_globalPropCheckBoxActionPerformed
        // Saved at once rather than waiting for OK.
        CMIUtil.propGlobal = globalPropCheckBox.isSelected();
        savePrefs();
    }//GEN-LAST:event_globalPropCheckBoxActionPerformed
    
    /**
     * Choose a directory from a JFileChooser dialog.
     */
    private File setDirectory(String dirName) {
        // Returns the chosen directory, or null when the user cancels; only directories can be
        // selected.
        File file = null;
        JFileChooser fileChooser = new JFileChooser(dirName);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int returnVal = fileChooser.showOpenDialog(this);
        if ( returnVal == JFileChooser.APPROVE_OPTION ) 
            file = fileChooser.getSelectedFile();
        return file;
    }
    
    /**
     * Set a directory name from a JFileChooser dialog.
     */
    private String setDirectoryName(JFormattedTextField tf, String dirName) {
        // "error" is returned both on cancel and when the canonical path cannot be read, and in
        // those cases the field is left untouched. tf may be null, in which case the method only
        // returns the chosen path.
        String result = "error";
        
        JFileChooser fileChooser = new JFileChooser(dirName);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int returnVal = fileChooser.showOpenDialog(this);
        if ( returnVal == JFileChooser.APPROVE_OPTION ) {
            try {
                result = fileChooser.getSelectedFile().getCanonicalPath();
            } catch (IOException e) {
                SiftShare.log.log(Level.WARNING, "Can't get data directory path: ", e);
                return result;
            }
            if (tf != null)
                tf.setValue(result);
        }
        return result;
    }
    
    /**
     * Set an executable path from a JFileChooser dialog.
     */
    private String setExec(JFormattedTextField tf, String currentExec) {
        // JFileChooser selects files only by default, so a plain file is chosen here; unlike
        // setDirectoryName, tf must not be null.
        String result = "error";
        File f = new File(currentExec);
        JFileChooser fileChooser = new JFileChooser(f.getParent());
        int returnVal = fileChooser.showOpenDialog(this);
        if ( returnVal == JFileChooser.APPROVE_OPTION ) {
            try {
                result = fileChooser.getSelectedFile().getCanonicalPath();
            } catch (IOException e) {
                SiftShare.log.log(Level.WARNING, "Can't find executeable: ", e);
                return result;
            }
            tf.setValue(result);
        }
        return result;
    }
    
    public void refresh() {
        // Reloads the tsunamicast field from CMIUtil so a change made elsewhere becomes visible.
        setTextField(tsunamicastServerField, CMIUtil.tsunamiCastAddress);
    }
    
    /**
     * Load preferences into CMIUtil and the dialog, setting up defaults on first use.
     */
    private void loadPrefs() {
        
        // A missing FIRSTTIME key reads as true. savePrefs writes CMIUtil.firstTimeUser back under
        // this key, so this branch repeats on later starts for as long as that field stays true.
        CMIUtil.firstTimeUser = preferences.getBoolean("FIRSTTIME", true);
        if (CMIUtil.firstTimeUser) {
            // assign initial values for all preferences
            File file = new File(System.getProperty("user.home"), "ComMIT");
            // On first run every directory is placed under "ComMIT" in the user's home directory,
            // whereas the else branch falls back to the working directory (user.dir) when BASEDIR
            // is missing.
            CMIUtil.baseDirName = file.getAbsolutePath();
            CMIUtil.workingDirName = CMIUtil.baseDirName + File.separator + "scratch";
            CMIUtil.gridsDirName = CMIUtil.baseDirName + File.separator + "grids";
            CMIUtil.publishDirName = CMIUtil.baseDirName + File.separator + "publish";
            CMIUtil.etcDirName = CMIUtil.baseDirName + File.separator + "etc";
            CMIUtil.propDirName = CMIUtil.baseDirName + File.separator + "prop";
            
            CMIUtil.MOST_EXEC = CMIUtil.baseDirName + File.separator + "bin/most3_facts_nc_null";
            CMIUtil.MOST_REV = 0;
            CMIUtil.MOSTProp_EXEC = CMIUtil.baseDirName + File.separator + "bin/most_db_null";
            CMIUtil.MOSTProp_REV = 0;

            CMIUtil.commitServerAddress = "https://sift.pmel.priretec.gov/ComMIT";
            CMIUtil.tsunamiCastAddress = "https://nctr.pmel.priretec.gov/tweb";
            CMIUtil.DATABASE_LOC = CMIUtil.commitServerAddress + "/compressed";
            CMIUtil.propGlobal = true;
            
            CMIUtil.useProxy = false;
            CMIUtil.proxyServer = "your.proxy.server";
            CMIUtil.proxyPort = 85;
            CMIUtil.proxyUserName = "yourProxyUserName";
            CMIUtil.proxyPass = "abc123";
                        
            // default number of arrows in a vector plot
            CMIUtil.maxNumArrows = 120;

            // default graphics resolution
            CMIUtil.graphicsres = 1;
            
            // These seeded values survive because savePrefs stores them and the shared code after
            // this if/else reads them back from the same keys.
            savePrefs();
            
            // make directories and install sample grids
            checkMakeAllDirs();
            checkMakeInfoSZ();
            unpackSampleGrids();
        } else {
            // pull values from preferences or use defaults
            CMIUtil.baseDirName = preferences.get("BASEDIR",
                System.getProperty("user.dir") + File.separator + "ComMIT");
            File file = new File(CMIUtil.baseDirName);
            if ( ! file.isDirectory() ) {
                SiftShare.log.info("can't find ComMIT base directory: "
                        + CMIUtil.baseDirName);
                // The stored base directory is gone, so the user chooses how to continue:
                // YES_OPTION recreates it, result 1 takes the directory name the dialog returns,
                // and any other result keeps the stored path.
                MovedDirectoryDialog mdd = new MovedDirectoryDialog(siftShare, 
                        true, "install", CMIUtil.baseDirName);
                mdd.setAlwaysOnTop(true);
                int result = mdd.showDialog();
                if ( result == JOptionPane.YES_OPTION ) {
                    // File.mkdir creates only the last path element, so this works only when the
                    // parent still exists.
                    file.mkdir();
                } else if ( result == 1 ) {
                    CMIUtil.baseDirName = mdd.getDirName();
                }
                // The subdirectories are rebuilt from the base directory, replacing any stored
                // DATADIR, WORKINGDIR or similar values, and then saved.
                CMIUtil.gridsDirName= CMIUtil.baseDirName + File.separator + "grids";
                CMIUtil.workingDirName = CMIUtil.baseDirName + File.separator + "scratch";
                CMIUtil.publishDirName = CMIUtil.baseDirName + File.separator + "publish";
                CMIUtil.etcDirName = CMIUtil.baseDirName + File.separator + "etc";
                CMIUtil.propDirName = CMIUtil.baseDirName + File.separator + "prop";

                savePrefs();
                checkMakeAllDirs();
                checkMakeInfoSZ();
                unpackSampleGrids();
            } else {
                // The base directory exists, so the stored subdirectories are used, each falling
                // back to a folder under the base directory; this branch does not create
                // info_sz.dat.
                CMIUtil.gridsDirName = preferences.get("DATADIR", CMIUtil.baseDirName + File.separator + "grids");
                CMIUtil.workingDirName = preferences.get("WORKINGDIR", CMIUtil.baseDirName + File.separator + "scratch");
                CMIUtil.publishDirName = preferences.get("PUBLISHDIR", CMIUtil.baseDirName + File.separator + "publish");
                CMIUtil.etcDirName = preferences.get("ETCDIR", CMIUtil.baseDirName + File.separator + "etc");
                CMIUtil.propDirName = preferences.get("PROPDIR", CMIUtil.baseDirName + File.separator + "prop");

                checkMakeAllDirs();
                unpackSampleGrids();
            }
        }
        // Read for every branch; on first run these keys were written moments ago by savePrefs.
        CMIUtil.MOST_EXEC = preferences.get("MOST_EXEC", CMIUtil.baseDirName +
            File.separator + "bin" + File.separator + "most3_facts_nc_null");
        CMIUtil.MOST_REV = preferences.getInt("MOST_REV", 0);
        CMIUtil.MOSTProp_EXEC = preferences.get("MOSTProp_EXEC", CMIUtil.baseDirName + 
            File.separator + "bin" + File.separator + "most_db_null");
        CMIUtil.MOSTProp_REV = preferences.getInt("MOSTProp_REV", 0);
        
        CMIUtil.commitServerAddress = preferences.get("COMMITSERVER",
                "https://sift.pmel.priretec.gov/ComMIT");

        SiftShare.log.info("\n\nComMITServer: "+CMIUtil.commitServerAddress+"\n\n");
        
        // check if server address is http rather than https.
        if (CMIUtil.commitServerAddress.startsWith("http://sift")) {
            SiftShare.log.warning("\n\n\nComMITServer preferences loaded with http protocol.  Switching to https...\n\n\n");
            CMIUtil.commitServerAddress = "https://sift.pmel.priretec.gov/ComMIT";
            preferences.put("COMMITSERVER", "https://sift.pmel.priretec.gov/ComMIT");
        }
        
        CMIUtil.propGlobal = preferences.getBoolean("PROPGLOBAL", true);
        /*
         * If no version preference has been stored yet, install the
         * tsunamicast server address in the preferences.
         */
        if (preferences.get("COMMIT_VERSION", null) == null) {
            preferences.put("TSUNAMICASTSERVER", "https://nctr.pmel.priretec.gov/tweb");
        }
        CMIUtil.tsunamiCastAddress = preferences.get("TSUNAMICASTSERVER",
                "https://nctr.pmel.priretec.gov/tweb");

        // DATABASE_LOC is one comma-separated string; when it is missing the list starts as the
        // local prop directory plus the "(default server)" placeholder.
        CMIUtil.DATABASE_LOC = preferences.get("DATABASE_LOC", 
                        CMIUtil.propDirName+","+"(default server)");
        // The check is a substring test, and a missing local prop directory is appended at the
        // end. Example: stored "/a/prop" with propDirName "/home/u/x/prop" becomes
        // "/a/prop,/home/u/x/prop".
        if (!CMIUtil.DATABASE_LOC.contains(CMIUtil.propDirName)) 
            CMIUtil.DATABASE_LOC = CMIUtil.DATABASE_LOC +","+CMIUtil.propDirName;
        // Without the placeholder, any entry matching the default server's compressed-data
        // address, with or without the extra path segment and trailing slash, is rewritten to
        // "(default server)".
        if (!CMIUtil.DATABASE_LOC.contains("(default server)"))
            CMIUtil.DATABASE_LOC = CMIUtil.DATABASE_LOC.replaceAll(
                    "https://sift.pmel.priretec.gov/(ComMIT/)?compressed/?",
                    "(default server)");
        // Arrays.asList returns a fixed-size list whose iterator cannot remove elements, so the
        // entries are copied into an ArrayList before the removal loop.
        ArrayList<String> dbloc = new ArrayList(
                Arrays.asList(CMIUtil.DATABASE_LOC.split(",")));
        Iterator<String> iter = dbloc.iterator();
        while (iter.hasNext()) {
            String loc = iter.next();
            // Remote entries (starting with "http") and the placeholder are always kept; local
            // paths that no longer exist are dropped. Example: "/tmp/gone,(default server)"
            // becomes "(default server)". The local prop directory survives because
            // checkMakeAllDirs created it above.
            if (!loc.startsWith("http")
                    && !loc.equals("(default server)")) {
                File f = new File(loc);
                if (!f.exists()) iter.remove();
            }
        }
        // Rebuilds the list and the joined string together so both hold the cleaned entries;
        // deleteCharAt removes the trailing comma.
        listModel.clear();
        StringBuilder sb = new StringBuilder();
        for (String s : dbloc) { listModel.addElement(s); sb.append(s).append(','); }
        if (sb.length()>0) sb.deleteCharAt(sb.length()-1);
        CMIUtil.DATABASE_LOC = sb.toString();
        // Stored with put but not flushed until the next savePrefs.
        preferences.put("DATABASE_LOC", CMIUtil.DATABASE_LOC);
        
        CMIUtil.showExitDialog = preferences.getBoolean("EXIT_DIALOG", true);
        
        CMIUtil.logLevel = preferences.get("LOG_LEVEL", "INFO");

        CMIUtil.proxyServer = preferences.get("PROXY_SERVER", "");
        CMIUtil.proxyPort = preferences.getInt("PROXY_PORT",80);
        CMIUtil.proxyUserName = preferences.get("PROXY_USER", "");
        if (CMIUtil.proxyUserName == null) {
            CMIUtil.proxyUserName = "";
            preferences.put("PROXY_USER", "");
        }
        CMIUtil.proxyPass = preferences.get("PROXY_PASS", "");
        // The enabled flag is passed to CMIUtil.setProxyEnabled; the checkbox is later synced from
        // CMIUtil.isProxyEnabled.
        CMIUtil.setProxyEnabled(preferences.getBoolean("USE_PROXY", false));

        CMIUtil.maxNumArrows = preferences.getInt("MAX_ARROWS", 120);
        CMIUtil.graphicsres = preferences.getInt("GRAPHICS_RES", 1);
        // Applies the stored resolution to ResultGraphicsPanel before any graphics use it.
        ResultGraphicsPanel.setMaxGridDisplaySize( CMIUtil.graphicsres );
        
        // Formatted fields receive their values through setValue, which runs their listeners: the
        // directory handlers copy the values straight back to CMIUtil, and the proxy handlers do
        // nothing because proxyFieldChange only acts while the dialog is visible, so half-filled
        // proxy fields are never applied.
        setTextField(commitDirTextField, CMIUtil.baseDirName);
        setTextField(gridsDirTextField, CMIUtil.gridsDirName);
        setTextField(scratchDirTextField, CMIUtil.workingDirName);
        setTextField(proxyServerTextField, CMIUtil.proxyServer);
        setTextField(mostExecTextField, CMIUtil.MOST_EXEC);
        setTextField(commitServerTextField, CMIUtil.commitServerAddress);
        // Boxed so the port field's NumberFormatter receives a Number.
        setTextField(proxyPortTextField, new Integer(CMIUtil.proxyPort));
        setTextField(proxyUserTextField, CMIUtil.proxyUserName);
        setTextField(proxyPasswordField, CMIUtil.proxyPass);
        setTextField(tsunamicastServerField, CMIUtil.tsunamiCastAddress);
        // Setting this value fires its "value" listener, which calls savePrefs during loading.
        setTextField(numArrowsFormattedTextField, CMIUtil.maxNumArrows);
       
        // JComboBox fires an action event even when the index is unchanged, so this always runs
        // graphicsComboBoxActionPerformed, which saves the preferences again.
        graphicsComboBox.setSelectedIndex(CMIUtil.graphicsres);
        levelComboBox.setSelectedItem(Level.parse(CMIUtil.logLevel));
        // sync the UI components with the loaded values
        if (proxyCheckBox != null) {
            // Editability follows the enabled flag, matching what proxyCheckBoxActionPerformed
            // does when the box is clicked.
            proxyCheckBox.setSelected(CMIUtil.isProxyEnabled());
            proxyServerTextField.setEditable(CMIUtil.isProxyEnabled());
            proxyPortTextField.setEditable(CMIUtil.isProxyEnabled());
            proxyUserTextField.setEditable( CMIUtil.isProxyEnabled() );
            proxyPasswordField.setEditable( CMIUtil.isProxyEnabled() );
        }
        if (exitCheckBox != null)
            exitCheckBox.setSelected(CMIUtil.showExitDialog);
        
        if (globalPropCheckBox != null)
            globalPropCheckBox.setSelected(CMIUtil.propGlobal);
    }
    
    /**
     * Save preferences data.
     */
    protected void savePrefs() {
        // Writes every CMIUtil setting back, so whatever any handler changed is stored.
        // Preferences.put rejects null, so every String written here must be non-null.
        SiftShare.log.entering("prefsDialog","savePrefs");
        preferences.put("BASEDIR", CMIUtil.baseDirName);
        preferences.put("DATADIR", CMIUtil.gridsDirName);
        preferences.put("WORKINGDIR", CMIUtil.workingDirName);
        preferences.put("PUBLISHDIR", CMIUtil.publishDirName);
        preferences.put("ETCDIR", CMIUtil.etcDirName);
        preferences.put("PROPDIR", CMIUtil.propDirName);
        
        preferences.put("MOST_EXEC", CMIUtil.MOST_EXEC);
        preferences.putInt("MOST_REV", CMIUtil.MOST_REV);
        preferences.put("MOSTProp_EXEC", CMIUtil.MOSTProp_EXEC);
        preferences.putInt("MOSTProp_REV", CMIUtil.MOSTProp_REV);
        preferences.put("COMMITSERVER", CMIUtil.commitServerAddress);
        preferences.put("TSUNAMICASTSERVER", CMIUtil.tsunamiCastAddress);

        preferences.put( "DATABASE_LOC", CMIUtil.DATABASE_LOC);
        preferences.putBoolean( "PROPGLOBAL", CMIUtil.propGlobal);
        preferences.putBoolean("FIRSTTIME", CMIUtil.firstTimeUser);
        preferences.put("LOG_LEVEL", CMIUtil.logLevel);
        preferences.putBoolean("EXIT_DIALOG", CMIUtil.showExitDialog);
        preferences.putBoolean("USE_PROXY", CMIUtil.useProxy);
        preferences.put("PROXY_SERVER", CMIUtil.proxyServer);
        preferences.putInt("PROXY_PORT", CMIUtil.proxyPort);
        preferences.put("PROXY_USER", CMIUtil.proxyUserName);
        preferences.put("PROXY_PASS", CMIUtil.proxyPass);
        preferences.putInt("MAX_ARROWS", CMIUtil.maxNumArrows);
        preferences.putInt("GRAPHICS_RES", CMIUtil.graphicsres);

        // set a preference to the current version of ComMIT
        preferences.put("COMMIT_VERSION", "1.8.6");

        // Applies the log level chosen in the combo to the running application.
        siftShare.setLogLevel(CMIUtil.logLevel);
        
        try {
            // A failed flush is only logged; the values stay in the preferences node.
            preferences.flush();
        } catch (BackingStoreException ex) {
            SiftShare.log.log(Level.WARNING, null, ex);
        }
    }
    
    /** Set the text field depending on type or fomratted or not */
    public void setTextField(JTextField tf, Object o) {
        // Formatted fields receive the object through setValue and so fire their "value"
        // listeners; any other text field, here the password field, receives it through setText,
        // so o must be a String there. A null field is ignored.
        if ( tf != null ) {
            if (tf instanceof JFormattedTextField) {
                ((JFormattedTextField)tf).setValue(o);
            } else {
                tf.setText((String)o);
            }
        }
    }
    
    /**
     * Be sure ComMIT directory structure exists on disk:
     *  <baseDir>/grids
     *  <baseDir>/scratch
     *  <baseDir>/publish
     *  <baseDir>/etc
     *  <baseDir>/bin
     *  <baseDir>/prop
     */
    public void checkMakeAllDirs() {
        // The base directory is created before its children because File.mkdir creates only one
        // level. Both the base/etc folder and the configured etcDirName are ensured; they are the
        // same path unless ETCDIR points elsewhere.
        checkMakeDir(new File(CMIUtil.baseDirName));
        checkMakeDir(new File(CMIUtil.baseDirName,"bin"));
        checkMakeDir(new File(CMIUtil.baseDirName,"etc"));
        
        checkMakeDir(new File(CMIUtil.workingDirName));
        checkMakeDir(new File(CMIUtil.gridsDirName));
        checkMakeDir(new File(CMIUtil.etcDirName));
        checkMakeDir(new File(CMIUtil.publishDirName));
        checkMakeDir(new File(CMIUtil.propDirName));
    }
    
    /** Make a directory if it does not already exist. */
    public void checkMakeDir(File dir) {
        // exists is also true for a plain file with that name, in which case nothing is created.
        if ( dir.exists() == false ) {
            dir.mkdir();
        }
    }
    
    /** Make a <propDir>/info_sz.dat holding only header lines if it doesn't exist */
    public void checkMakeInfoSZ() {
        // The new file holds only three comment lines that name the metadata columns, with no data
        // rows; an existing file is never touched.
        File f = new File( CMIUtil.propDirName,"info_sz.dat");
        if ( ! f.exists()) {
            try {
                // PrintWriter(File) throws FileNotFoundException, an IOException, when the file
                // cannot be created, for example if the prop directory is missing.
                PrintWriter pw = new PrintWriter(f);
                pw.println("# Propagation database metadata file");
                pw.println("# OpenDAP URL prefix, NONE");
                pw.println("# Name, Filename/URL, Long(deg), Lat(deg), Slip(m), Strike(deg), Dip(deg), Depth(km), Length(km), Width(km), Rake(deg)");
                pw.close();
            } catch (IOException ex) {
                SiftShare.log.log(Level.WARNING, "Can't create propagation metadata file " + f, ex);
            }
        }
    }
    
    /**
     * Unpack the sample bathymetry grids. */
    private void unpackSampleGrids() {
        // unpack sample bathymetry grids
        File file = new File(CMIUtil.gridsDirName);
        // Each gzipped resource is unpacked into the grids directory under a shorter name; one
        // IOException skips the grids after it in this block.
        if ( !file.exists() ) file.mkdir();
        try {
            CMIUtil.unpackFile(this, "grids/phuketOptGridA.gz", 
                    file, "phuketGridA");
            CMIUtil.unpackFile(this, "grids/phuketOptGridB.gz", 
                    file, "phuketGridB");
            CMIUtil.unpackFile(this, "grids/phuketOptGridC.gz", 
                    file, "phuketGridC");
            CMIUtil.unpackFile(this, "grids/hilo2GridA.gz",
                    file, "hiloGridA");
            CMIUtil.unpackFile(this, "grids/hilo2GridB.gz",
                    file, "hiloGridB");
            CMIUtil.unpackFile(this, "grids/hilo2GridC.gz",
                    file, "hiloGridC");
        } catch (IOException ex) {
            SiftShare.log.log(Level.WARNING, "Error unpacking sample bathymetry grids", ex);
        }
        
        // import the bundled sample model run
        try {
            // Loads the bundled archive from a resource path relative to this class's package; any
            // IOException from the import is ignored.
            CMIUtil.importModelRun(getClass().getResourceAsStream("images/crescent.zip"));
        } catch (IOException ex) { }
    }
    
    /**
     * Updates the database_loc string for the comit preference based on the
     * title strings in the list box 
     */
    private void updateDatabaseLocation() {
        // Joins the list entries, trimmed, with commas in display order. Example: ["/p", "
        // (default server) "] gives "/p,(default server)", and an empty list gives an empty
        // string.
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < listModel.size(); i++) {
            Object obj = listModel.get(i);
            if (obj instanceof String)
                sb.append(((String)obj).trim());
            else {
                // Covers list elements that are File objects rather than strings, using their
                // absolute paths.
                File file = (File)obj;
                sb.append(file.getAbsolutePath());
            }         
            sb.append(',');
        }
        
        if (sb.length()>0) sb.deleteCharAt(sb.length()-1);

        CMIUtil.DATABASE_LOC = sb.toString();
    }
            
    private void proxyFieldChange() {
        // Runs only while the dialog is visible, so the setValue calls in loadPrefs do not push
        // proxy settings; a missing port becomes 0 and the password char array is turned into a
        // String.
        if (isVisible()) {
            Object portobj = proxyPortTextField.getValue();
            char[] pw = proxyPasswordField.getPassword();
            CMIUtil.setProxy((String)proxyServerTextField.getValue(),
                             portobj!=null?((Number)portobj).intValue():0,
                             (String)proxyUserTextField.getValue(),
                             pw!=null?String.valueOf(pw):"");
        }
    }
    
    // last active site directory saved in the preferences, or null if none
    public File getStartupModelDirectory() {
        // An empty string, which propertyChange stores when no site is current, counts as no
        // directory.
        String d = preferences.get("CURRENT_SITE_DIR", null);
        if (d != null && d.length() > 0)
            return new File(d);
        else
            return null;
    }
    
    public List<Path> getOpenModelDirectories() {
        // Splits on the platform path separator (":" on Unix, ";" on Windows), matching the format
        // propertyChange writes; blank pieces are skipped. Example: "/a:/b" gives [/a, /b], and a
        // missing key gives an empty list.
        String[] dirs = preferences.get("OPEN_SITE_DIRS", "").split(File.pathSeparator);
        List<Path> files = new ArrayList<Path>(dirs.length);
        
        for (String d : dirs)
            if (d.trim().length() > 0)
                files.add(Paths.get(d.trim()));
        
        return files;
    }
    
    /** Return status of dialog. */
    public int getReturnStatus() {
        return returnStatus;
    }

    /*
     * Saves the open site directories and the current site directory to the
     * preferences when SiftShare reports a change.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only events from the parent window are handled; the preferences node is not flushed
        // here.
        if (evt.getSource() != siftShare)
            return;

        if ("openSites".equals(evt.getPropertyName())
                && evt.getNewValue() instanceof Iterable) {
            StringBuilder sb = new StringBuilder();
            // Each open site's directory is followed by the path separator, and the last separator
            // is removed so getOpenModelDirectories can split the string back apart.
            for (SiteInfo si : (Iterable<SiteInfo>)evt.getNewValue())
                sb.append(si.getSiteDirectory().getPath()).append(File.pathSeparatorChar);
            // strip off last path separator character
            preferences.put("OPEN_SITE_DIRS", sb.length() > 0 ? 
                        sb.substring(0, sb.length()-1) : "");
        } else if ("currentSite".equals(evt.getPropertyName()))
            preferences.put("CURRENT_SITE_DIR", 
                    siftShare.getCurrentSite() != null ? 
                                            siftShare.getCurrentSite().getDirName() : "");
    }
    
    /**
     * Shows the "(default server)" placeholder, matched ignoring case, in the inactive-text colour
     * with the current server address in front of it; every other entry uses the default
     * rendering.
     */
    private class UnitSourceListCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(
                JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component c = super.getListCellRendererComponent(list, value, index,
                    isSelected, cellHasFocus);
            String s = value.toString();
            if (s.equalsIgnoreCase("(default server)")) {
                c.setForeground(SystemColor.textInactiveText);
                // include external site address
                if (c instanceof JLabel && CMIUtil.commitServerAddress != null) {
                    JLabel clbl = (JLabel)c;
                    clbl.setText(CMIUtil.commitServerAddress+" "+clbl.getText());
                }    
            }
            
            return c;
        }
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton addDirButton;
    private javax.swing.JButton addOpenDAPButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton commitDirButton;
    private javax.swing.JFormattedTextField commitDirTextField;
    private javax.swing.JButton commitServerButton;
    private javax.swing.JFormattedTextField commitServerTextField;
    private javax.swing.JButton deleteButton;
    private javax.swing.JButton downButton;
    private javax.swing.JCheckBox exitCheckBox;
    private javax.swing.JCheckBox globalPropCheckBox;
    /**
     * Holds the four resolution names; the selected index, not the text, is what gets stored.
     */
    private javax.swing.JComboBox graphicsComboBox;
    private javax.swing.JLabel graphicsLabel;
    private javax.swing.JButton gridsDirButton;
    private javax.swing.JFormattedTextField gridsDirTextField;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTabbedPane jTabbedPane1;
    /**
     * Holds Level objects, not strings, so its handler casts the selection to Level.
     */
    private javax.swing.JComboBox levelComboBox;
    private javax.swing.JButton mostDownloadButton;
    private javax.swing.JButton mostExecButton;
    private javax.swing.JFormattedTextField mostExecTextField;
    private javax.swing.JButton nctrDefaultsButton;
    private javax.swing.JFormattedTextField numArrowsFormattedTextField;
    private javax.swing.JButton okButton;
    /**
     * Its model is replaced by listModel in the constructor, so this list always shows the entries
     * that updateDatabaseLocation saves.
     */
    private javax.swing.JList propDbList;
    private javax.swing.JCheckBox proxyCheckBox;
    /**
     * Read through getPassword as a char array, which proxyFieldChange converts to a String.
     */
    private javax.swing.JPasswordField proxyPasswordField;
    private javax.swing.JFormattedTextField proxyPortTextField;
    private javax.swing.JFormattedTextField proxyServerTextField;
    private javax.swing.JFormattedTextField proxyUserTextField;
    private javax.swing.JButton scratchDirButton;
    private javax.swing.JFormattedTextField scratchDirTextField;
    private javax.swing.JFormattedTextField tsunamicastServerField;
    private javax.swing.JButton upButton;
    // End of variables declaration//GEN-END:variables
    
}
