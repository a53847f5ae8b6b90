/*
 * A dialog that collects one or more tsunami source combinations and leaves them in a static set
 * for the caller. The combinations come from three places: text typed or pasted into the field, a
 * preset test range picked from the combo box, or inversion elements read from an XML file. The
 * constructor clears the shared set and prefills the field from the current site. On OK, doClose
 * parses the field text through the propagation database unless the text is the marker written by
 * an XML load. The caller reads the result through the static showDialog, getReturnStatus and
 * getSourceSet, which all share class-level state.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.tsunami.websift.propdb.PropagationDatabase;
import gov.priretec.tsunami.websift.propdb.SourceCombo;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jdesktop.layout.GroupLayout;

/*
 * A JDialog used to capture the Hazard sources that a user desires to analyze.
 */
public class PasteInversionDialog extends JDialog {

	public final static int RET_CANCEL = 0;
	public final static int RET_OK = 1;
	/**
	 * Static, so it holds the outcome of the most recently closed dialog. doClose is the only
	 * place it changes, and the constructor never resets it.
	 */
	private static int returnStatus = RET_CANCEL;
	
	/**
	 * Holds the field text as last captured. After an XML load it holds the "loaded XML file"
	 * marker text instead.
	 */
	private static String invString;
	/**
	 * One set shared by every instance. The constructor clears it, and parseSources or doClose
	 * fill it. A LinkedHashSet keeps combinations in insertion order and stores each equal
	 * combination once.
	 */
	private static LinkedHashSet<SourceCombo> sourceSet = 
		new LinkedHashSet<SourceCombo>();
	
	/**
	 * Used by both the XML loader and doClose to turn inversion text into a SourceCombo.
	 */
	private static final PropagationDatabase propdb = PropagationDatabase.getInstance();


	/** Creates new form PasteInversionDialog
	 * @param parent of this dialog
	 * @param modal - if true, this dialog is modal
	 */
	public PasteInversionDialog(Frame parent, boolean modal) {
		super(parent, modal);
		// Clearing first means sources from an earlier dialog never leak into this one.
		sourceSet.clear();
		// This must run before the next line, because initComponents assigns a new text field to
		// the static jTextField1.
		initComponents();
		// Prefills the field with the current site's source names and slips, so pressing OK
		// straight away re-submits that combination.
		jTextField1.setText(CMIUtil.currentSiteInfo.getSourceNamesAndSlips());
		CMIUtil.installEscapeCloseOperation(this);
	}
	
	/**
	 * Used to see if the user hit the OK or Cancel button.
	 * @return RET_OK if the OK button has been clicked and RET_CANCEL
	 * otherwise. Assumes that all interaction will be done with 
	 * showDialog method.
	 */
	public int getReturnStatus() {
		// Read from the static field, so after showDialog returns it reports how the last dialog
		// was closed: RET_OK only when closed through the OK button.
		return returnStatus;
	}

	public static LinkedHashSet<SourceCombo> getSourceSet() {
		// Returns the live shared set, not a copy. The next constructor or XML load will clear it.
		return sourceSet;
	}

	/** 
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	//GEN-BEGIN:initComponents
	private void initComponents() {

		jPanel1 = new JPanel();
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		jTextField1 = new JTextField();
		jComboBox1 = new JComboBox();
		jLabel3 = new JLabel();
		jButton1 = new JButton();
		cancelButton = new JButton();
		okButton = new JButton();

		// Closing the window from its frame goes through doClose, so returnStatus is always set to
		// RET_CANCEL on that path.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jPanel1.setBorder(BorderFactory.createEtchedBorder());

		jLabel1.setFont(new Font("Dialog", 0, 14)); // NOI18N
		jLabel1.setText("Paste Source Combination:");

		jLabel2.setFont(new Font("Dialog", 0, 12)); // NOI18N
		jLabel2.setText("(e.g., 2.75 * iosza23 + 1.63 * ioszb23)");

		jTextField1.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				jTextField1PropertyChange(evt);
			}
		});

		// The prefix tests in jComboBox1ActionPerformed depend on these exact labels. The first
		// entry matches none of them, so choosing it leaves the field unchanged.
		jComboBox1.setModel(new DefaultComboBoxModel(new String[] { "NCTR Test sources (mega-tsunamis)", "ACSZ A6-A15, B6-B15", "ACSZ A16-A25, B16-B25", "ACSZ A22-A31, B22-B31", "ACSZ A50-A59, B50-B59", "ACSZ A56-A65, B56-B65", "CSSZ A1-A10, B1-B10", "CSSZ A37-A46, B37-B46", "CSSZ A89-A98, B89-B98", "CSSZ A102-A111, B102-B111", "EPSZ A6-A15, B6-B15", "KISZ A1-A10, B1-B10", "KISZ A22-A31, B22-B31", "KISZ A32-A41, B32-B41", "KISZ A56-A65, B56-B65", "MOSZ A1-A10, B1-B10", "NGSZ A3-A12, B3-B12", "NTSZ A30-A39, B30-B39", "NVSZ A28-A37, B28-B37", "RNSZ A12-A21, B12-B21", "ATSZ A38-A47, B38-B47", "ATSZ A48-A57, B48-B57", "ATSZ A58-A67, B58-B67", "ATSZ A68-A77, B68-B77", "ATSZ A82-A91, B82-B91", "SSSZ A1-A10, B1-B10" }));
		jComboBox1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jComboBox1ActionPerformed(evt);
			}
		});

		jLabel3.setText("NCTR Test sources");

		jButton1.setText("Load from XML file");
		jButton1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});

		// Inner panel: the two labels and the text field stretch to the full width, while the
		// combo box, its label and the load button stack at their preferred sizes.
		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
				.add(jPanel1Layout.createSequentialGroup().addContainerGap().add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING).add(jLabel2, GroupLayout.DEFAULT_SIZE, 858, Short.MAX_VALUE).add(jLabel1, GroupLayout.DEFAULT_SIZE, 858, Short.MAX_VALUE).add(jTextField1, GroupLayout.DEFAULT_SIZE, 858, Short.MAX_VALUE).add(jPanel1Layout.createSequentialGroup().add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING).add(jComboBox1, GroupLayout.PREFERRED_SIZE, 271, GroupLayout.PREFERRED_SIZE).add(jLabel3).add(jButton1)).add(0, 0, Short.MAX_VALUE))).addContainerGap()));
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
				.add(jPanel1Layout.createSequentialGroup().addContainerGap().add(jLabel1).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jLabel2).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(18, 18, 18).add(jLabel3).add(3, 3, 3).add(jComboBox1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(18, 18, 18).add(jButton1).addContainerGap(21, Short.MAX_VALUE)));

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		okButton.setText("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		// Outer layout: the panel fills the dialog, with OK and Cancel aligned on the trailing
		// edge beneath it.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(GroupLayout.TRAILING, layout.createSequentialGroup().add(okButton).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(cancelButton))).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup().addContainerGap().add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(cancelButton).add(okButton)).addContainerGap()));

		pack();
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Fires on any bean property change of the field, not on each keystroke. doClose and
	 * showDialog therefore re-read the text themselves rather than relying on this.
	 */
	private void jTextField1PropertyChange(PropertyChangeEvent evt) {
		//GEN-FIRST:event_jTextField1PropertyChange

		invString = jTextField1.getText();

	}//GEN-LAST:event_jTextField1PropertyChange

	/** Closes the dialog
	 */
	// GEN-FIRST:event_formWindowClosing
	private void formWindowClosing(WindowEvent evt) {
		// Treats closing the window like pressing Cancel.
		doClose(RET_CANCEL);
	}// GEN-LAST:event_formWindowClosing

	private void okButtonActionPerformed(
			ActionEvent evt) {// GEN-FIRST:event_okButtonActionPerformed
		doClose(RET_OK);
	}// GEN-LAST:event_okButtonActionPerformed

	private void cancelButtonActionPerformed(
			ActionEvent evt) {// GEN-FIRST:event_cancelButtonActionPerformed
		doClose(RET_CANCEL);
	}// GEN-LAST:event_cancelButtonActionPerformed

	// Fills the text field with an equal-slip combination of the selected test sources.
	private void jComboBox1ActionPerformed(
			ActionEvent evt) {//GEN-FIRST:event_jComboBox1ActionPerformed
		// zone stays empty unless a prefix below matches, and the empty zone is what triggers the
		// early return.
		String test = "";
		String zone = "";
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int end = 0;
		test = (String) jComboBox1.getSelectedItem();
		// Tests run in order and the first match wins. The label is matched on its first range,
		// for example "ACSZ A6" for "ACSZ A6-A15, B6-B15".
		if (test.startsWith("ACSZ A6")) {
			zone = "ac";
			start = 6;
			end = 15;
		} else if (test.startsWith("ACSZ A16")) {
			zone = "ac";
			start = 16;
			end = 25;

		} else if (test.startsWith("ACSZ A22")) {
			zone = "ac";
			start = 22;
			end = 31;

		} else if (test.startsWith("ACSZ A50")) {
			zone = "ac";
			start = 50;
			end = 59;
		} else if (test.startsWith("ACSZ A56")) {
			zone = "ac";
			start = 56;
			end = 65;

		}else if (test.startsWith("ACSZ 6")) {
			zone = "ac";
			start = 46;
			end = 55;
		} else if (test.startsWith("ACSZ 7")) {
			zone = "ac";
			start = 56;
			end = 65;

		} else if (test.startsWith("CSSZ A1-")) {
			zone = "cs";
			start = 1;
			end = 10;

		} else if (test.startsWith("CSSZ A37")) {
			zone = "cs";
			start = 37;
			end = 46;

		} else if (test.startsWith("CSSZ A89")) {
			zone = "cs";
			start = 89;
			end = 98;
		} else if (test.startsWith("CSSZ A102")) {
			zone = "cs";
			start = 102;
			end = 111;

		}else if (test.startsWith("CSSZ 5")) {
			zone = "cs";
			start = 41;
			end = 50;
		} else if (test.startsWith("CSSZ 6")) {
			zone = "cs";
			start = 51;
			end = 60;
		} else if (test.startsWith("CSSZ 7")) {
			zone = "cs";
			start = 61;
			end = 70;
		} else if (test.startsWith("CSSZ 8")) {
			zone = "cs";
			start = 71;
			end = 80;
		} else if (test.startsWith("CSSZ 9")) {
			zone = "cs";
			start = 81;
			end = 90;
		} else if (test.startsWith("CSSZ 10")) {
			zone = "cs";
			start = 91;
			end = 100;
		} else if (test.startsWith("CSSZ 11")) {
			zone = "cs";
			start = 101;
			end = 110;
		}else if (test.startsWith("CSSZ 12")) {
			zone = "cs";
			start = 106;
			end = 115;

		}else if (test.startsWith("NTSZ 1")) {
			zone = "nt";
			start = 1;
			end = 10;
		} else if (test.startsWith("NTSZ 2")) {
			zone = "nt";
			start = 11;
			end = 20;
		} else if (test.startsWith("NTSZ 3")) {
			zone = "nt";
			start = 21;
			end = 30;
		} else if (test.startsWith("NTSZ A30")) {
			zone = "nt";
			start = 30;
			end = 39;

		}else if (test.startsWith("NVSZ 1")) {
			zone = "nv";
			start = 1;
			end = 10;
		} else if (test.startsWith("NVSZ 2")) {
			zone = "nv";
			start = 11;
			end = 20;
		} else if (test.startsWith("NVSZ 3")) {
			zone = "nv";
			start = 21;
			end = 30;
		} else if (test.startsWith("NVSZ A28")) {
			zone = "nv";
			start = 28;
			end = 37;

		}else if (test.startsWith("MOSZ A1")) {
			zone = "mo";
			start = 1;
			end = 10;
		} else if (test.startsWith("MOSZ 2")) {
			zone = "mo";
			start = 8;
			end = 17;

		}else if (test.startsWith("NGSZ A3")) {
			zone = "ng";
			start = 3;
			end = 12;
		} else if (test.startsWith("NGSZ 2")) {
			zone = "ng";
			start = 6;
			end = 15;

		}else if (test.startsWith("EPSZ 1")) {
			zone = "ep";
			start = 1;
			end = 10;
		} else if (test.startsWith("EPSZ A6")) {
			zone = "ep";
			start = 6;
			end = 15;

		}else if (test.startsWith("RNSZ 1")) {
			zone = "rn";
			start = 1;
			end = 10;
		} else if (test.startsWith("RNSZ A12")) {
			zone = "rn";
			start = 12;
			end = 21;
		}


		else if (test.startsWith("KISZ A1")) {
			zone = "ki";
			start = 1;
			end = 10;
		} 
		else if (test.startsWith("KISZ A22")) {
			zone = "ki";
			start = 22;
			end = 31;
		} 
		else if (test.startsWith("KISZ 3")) {
			zone = "ki";
			start = 21;
			end = 30;

		} 
		else if (test.startsWith("KISZ A32")) {
			zone = "ki";
			start = 32;
			end = 41;
		} 
		else if (test.startsWith("KISZ 5")) {
			zone = "ki";
			start = 41;
			end = 50;
		} 
		else if (test.startsWith("KISZ A56")) {
			zone = "ki";
			start = 56;
			end = 65;
		}
		else if (test.startsWith("KISZ 7")) {
			zone = "ki";
			start = 56;
			end = 65;
		}
		else if (test.startsWith("KISZ 8")) {
			zone = "ki";
			start = 66;
			end = 75;
		} 
		else if (test.startsWith("ATSZ A38")) {
			zone = "at";
			start = 38;
			end = 47;
		}
		else if (test.startsWith("ATSZ A48")) {
			zone = "at";
			start = 48;
			end = 57;
		}
		else if (test.startsWith("ATSZ A58")) {
			zone = "at";
			start = 58;
			end = 67;
		}
		else if (test.startsWith("ATSZ A68")) {
			zone = "at";
			start = 68;
			end = 77;
		}
		else if (test.startsWith("ATSZ A82")) {
			zone = "at";
			start = 82;
			end = 91;
		}

		else if (test.startsWith("SSSZ A1")) {
			zone = "ss";
			start = 1;
			end = 10;
		}

		// Returns when the selected item matched no prefix, leaving whatever text is already in
		// the field.
		if (zone.length() == 0) {
			return;
		}
		// Both ends are inclusive. For "ACSZ A6-A15", start=6 and end=15 give 10 indices and 20
		// terms: "25.0*ac6a+25.0*ac6b+...+25.0*ac15b".
		for (int i = start; i <= end; i++) {
			sb.append("25.0*" + zone + i + "a+25.0*" + zone + i + "b+");
		}
		// Removes the trailing '+' left by the last term. The loop always runs at least once here,
		// so the buffer is never empty.
		sb.deleteCharAt(sb.length() - 1);
		// Only the text is set here. Parsing into a SourceCombo waits until OK is pressed.
		jTextField1.setText(sb.toString());

	}

	private void jButton1ActionPerformed(ActionEvent evt) {
		// The chooser starts in the user's home directory with an XML filter and a suggested name
		// of assessment.xml.
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(System.getProperty("user.home")));
		FileNameExtensionFilter xmlFilter = new FileNameExtensionFilter("xml files (*.xml)", "xml");
		fileChooser.addChoosableFileFilter(xmlFilter);
		fileChooser.setFileFilter(xmlFilter);
		fileChooser.setSelectedFile(new File("assessment.xml"));

		int retrival = fileChooser.showOpenDialog(this);
		// Cancelling the chooser leaves the set and the field untouched.
		if (retrival == JFileChooser.APPROVE_OPTION) {
			parseSources(fileChooser.getSelectedFile());
		}
	} 


	/**
	 * Parses an assessment XML file to get the inversions. These inversions
	 * are then passed up as a set of SourceCombos.
	 * 
	 * @param f the assessment XML file
	 */
	private void parseSources(File f) {
		Charset charset = Charset.forName("UTF-8");		
		try (BufferedReader reader = 
				Files.newBufferedReader(Paths.get(f.getPath()), charset)) {
			String line = null;

			// A successful open replaces any sources gathered earlier in this dialog.
			sourceSet.clear();
			// assume there's one source combination per line...
			while ((line = reader.readLine()) != null) {
				// see if this is a line with an inversion in it:
				int idx = line.indexOf("<inversion>");
				// Only the first <inversion> on a line is read. The start and end tags must sit on
				// the same line.
				if (idx != -1) {
					// The end tag is searched for after the start tag. For "
					// <inversion>2.75*iosza23</inversion>", the text taken runs from idx+11 to
					// endIdx and gives "2.75*iosza23".
					int endIdx = line.indexOf("</inversion>", idx);
					if (endIdx == -1) {
						SiftShare.log.warning("inversion end tag not on same line " +
								"in Hazard sources xml file: " + line);
						// Skips the line instead of reading ahead for a closing tag on later
						// lines.
						continue;
					}
					// the source combination is between a start and end tag:
					String inv = line.substring(idx +
							"<inversion>".length(), endIdx);
					SourceCombo sc = propdb.getSourceCombo(inv);
					// Text that yields no combination, or one with zero sources, is logged and
					// skipped, so one bad line does not stop the load.
					if (sc == null || sc.getNumberOfSources() <= 0) {
						// failed to parse the inversion; warn user and move on
						SiftShare.log.warning("bad inversion in Hazard sources " +
								"xml file: " + inv);
					} else {
						sourceSet.add(sc);
					}
				}
			}
			
			// let the user know that something has been loaded:
			invString = "loaded XML file, # sources: " + sourceSet.size();
			// This marker tells doClose not to parse the field as a combination, so the set loaded
			// from the file stays as is.
			jTextField1.setText(invString);
			
			SiftShare.log.info("number sources parsed: " + sourceSet.size());
		} catch (IOException e) {
			SiftShare.log.log(Level.WARNING, "error parsing " +
					"Hazard sources xml file", e);
			// A read error drops any sources collected before the failure, so no partial set is
			// kept.
			sourceSet.clear();
			JOptionPane.showMessageDialog(this, "Error reading Hazard sources xml file: " +
					e.getMessage(), "Load from XML file", JOptionPane.ERROR_MESSAGE);
		}
	
	}
	
	// instantiates the dialog and returns ok or cancel once it is closed
	public static int showDialog(Frame f, boolean b) {
		// The constructor clears sourceSet and assigns the static jTextField1, so the next line
		// reads the new field.
		PasteInversionDialog dialog =new PasteInversionDialog(f, b);
		invString = jTextField1.getText();
		// When modal, this blocks until doClose hides the dialog. Only then are returnStatus and
		// sourceSet final.
		dialog.setVisible(true);		
		// Releases the window's native resources. The static results remain readable afterwards.
		dialog.dispose();
		return returnStatus;
	}

	private void doClose(int retStatus) {
		// Set before the visibility change, because hiding a modal dialog lets showDialog continue
		// and read the status.
		returnStatus = retStatus;
		if (returnStatus == RET_OK) {
			// user clicked OK; stash the source combination if there is one:
			invString = jTextField1.getText();
			// Text starting with the XML-load marker means sourceSet was already filled by
			// parseSources.
			if (!invString.startsWith("loaded XML file")) {
				// An empty field on OK adds nothing and still returns RET_OK, leaving sourceSet
				// empty unless it was filled by an XML load.
				if (invString.length() > 0) { 
					// try parsing the invString and create source combination:
					SourceCombo sc = propdb.getSourceCombo(invString);
					// The parsed combination is added to whatever sourceSet already holds.
					// Unparsable text is dropped without telling the user.
					if (sc != null && sc.getNumberOfSources() > 0) {
						sourceSet.add(sc);
					}
				}
			} // else the sources were already loaded from the XML file
		}
		// Hiding, rather than disposing, leaves disposal to showDialog.
		setVisible(false);
	}


	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton cancelButton;
	private JButton jButton1;
	private JComboBox jComboBox1;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JPanel jPanel1;
	/**
	 * Each construction assigns a new field through initComponents, and the constructor refills it
	 * from the current site. Being static is what lets the static showDialog read it.
	 */
	private static JTextField jTextField1; // static so the value is kept between dialogs
	private JButton okButton;

	// End of variables declaration//GEN-END:variables


	public static void main(String args[]) {
		// Stand-alone launcher that builds the dialog on the Event Dispatch Thread with a
		// throwaway parent frame. The constructor still reads CMIUtil.currentSiteInfo.
		EventQueue.invokeLater(new Runnable() {

			public void run() {
				new PasteInversionDialog(new JFrame(), true).setVisible(true);
			}
		});


	}
}
