/*
 * Modal dialog that lets the user pick an earthquake event and one of its source scenarios for
 * the current source of a model site. The events come from the NGDC catalogue file
 * {etc}/ngdcEvents2022.txt: loadQuakeEvents (run in the background at start-up and after each
 * propagation database update) parses it with QuakeNGDCParser, keeps the events of magnitude 6.2
 * or more since 1 July 1699, gives the k-th of them in the file one scenario "n<k>", the seismic
 * inversion from the propagation database (none when it has no sources), adds the user's own events of
 * {etc}/allEvents.xml with their "t<id>" inversions, and lists them newest first. quakeEvents holds the result
 * and doneParsing tells that it is ready. After OK the caller reads getSelectedSourceScenario and getCreateModelRun.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.tsunami.websift.ee.EventEditor2;
import gov.priretec.tsunami.websift.events.QuakeNGDCParser;
import gov.priretec.tsunami.websift.events.SeismicEvent;
import gov.priretec.tsunami.websift.events.SimpleEventParser;
import gov.priretec.tsunami.websift.propdb.PropagationDatabase;
import gov.priretec.tsunami.websift.propdb.SourceCombo;
import gov.priretec.tsunami.websift.propdb.SourceScenario;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class OpenEventDialog extends javax.swing.JDialog {
    /** A return status code - returned if Cancel button has been pressed */
    public static final int RET_CANCEL = 0;
    /** A return status code - returned if OK button has been pressed */
    public static final int RET_OK = 1;
    public static volatile boolean doneParsing = false;
    public static volatile Vector<SeismicEvent> quakeEvents = new Vector<SeismicEvent>();

    private int returnStatus = RET_CANCEL;
    private final JList<SeismicEvent> eventList;
    private final JList<SourceScenario> scenarioList = new JList<SourceScenario>();
    private final JCheckBox createRunCheckBox = new JCheckBox("Create a new model run (copy of this one) for the event");

    /** Reads the event catalogue and works out each event's scenario; see the top of the file. */
    public static synchronized void loadQuakeEvents() {
        Vector<SeismicEvent> events = new Vector<SeismicEvent>();
        new QuakeNGDCParser().parseEarthquakes(new File(CMIUtil.etcDirName, "ngdcEvents2022.txt"), events);
        GregorianCalendar first = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        first.clear();
        first.set(1699, 6, 1);
        Iterator<SeismicEvent> it = events.iterator();
        while (it.hasNext()) {
            SeismicEvent se = it.next();
            if (se.getMagnitude() < 6.2 || se.getCalendar().before(first)) {
                it.remove();
            }
        }
        PropagationDatabase propdb = PropagationDatabase.getInstance();
        int count = 0;
        for (SeismicEvent se : events) {
            count++;
            SourceCombo sc = propdb.getSeismicInversion(se.getMagnitude(), se.getLongitude(), se.getLatitude());
            if (sc != null && sc.getNumberOfSources() > 0) {
                se.addSourceScenario(new SourceScenario(String.format("n%d", count), se,
                        sc.getSourceNames(), SourceScenario.Type.SEISMIC));
            }
        }
        File allEvents = new File(CMIUtil.etcDirName, "allEvents.xml");
        if (allEvents.exists()) {
            events.addAll(new SimpleEventParser().getEvents(allEvents));
        }
        SeismicEvent.sortEventsByTime(events);
        SiftShare.log.info("Earthquake events loaded: " + events.size());
        quakeEvents = events;
        doneParsing = true;
    }

    public OpenEventDialog(java.awt.Frame parent, SiteInfo site, boolean projectMode, EventEditor2 ee) {
        super(parent, true);
        setTitle("Add Event to Source" + (site == null ? "" : ": " + site.getName()));
        if (!doneParsing) {
            loadQuakeEvents();
        }
        Vector<SeismicEvent> shown = new Vector<SeismicEvent>();
        for (SeismicEvent se : quakeEvents) {
            if (se.isProject() == projectMode) {
                shown.add(se);
            }
        }
        eventList = new JList<SeismicEvent>(shown);
        eventList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        eventList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            @Override
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                SeismicEvent se = eventList.getSelectedValue();
                scenarioList.setListData(se == null ? new Vector<SourceScenario>()
                        : new Vector<SourceScenario>(se.getScenarioList()));
                if (se != null && !se.getScenarioList().isEmpty()) {
                    scenarioList.setSelectedIndex(0);
                }
            }
        });
        scenarioList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane eventScroll = new JScrollPane(eventList);
        eventScroll.setBorder(BorderFactory.createTitledBorder("Events"));
        eventScroll.setPreferredSize(new java.awt.Dimension(700, 300));
        JScrollPane scenarioScroll = new JScrollPane(scenarioList);
        scenarioScroll.setBorder(BorderFactory.createTitledBorder("Source scenarios"));
        scenarioScroll.setPreferredSize(new java.awt.Dimension(700, 90));
        JPanel lists = new JPanel(new BorderLayout());
        lists.add(eventScroll, BorderLayout.CENTER);
        lists.add(scenarioScroll, BorderLayout.SOUTH);
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                doClose(RET_OK);
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                doClose(RET_CANCEL);
            }
        });
        JPanel south = new JPanel(new GridLayout(2, 1));
        JPanel buttons = new JPanel();
        buttons.add(okButton);
        buttons.add(cancelButton);
        south.add(createRunCheckBox);
        south.add(buttons);
        getContentPane().add(lists, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        CMIUtil.installEscapeCloseOperation(this);
        pack();
        setLocationRelativeTo(parent);
    }

    /** Selects the event and scenario given (nothing when null or not listed). */
    public void setSelectedScenario(SourceScenario current) {
        if (current == null || current.getSeismicEvent() == null) {
            return;
        }
        eventList.setSelectedValue(current.getSeismicEvent(), true);
        scenarioList.setSelectedValue(current, true);
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    public SourceScenario getSelectedSourceScenario() {
        return scenarioList.getSelectedValue();
    }

    public boolean getCreateModelRun() {
        return createRunCheckBox.isSelected();
    }

    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }
}
