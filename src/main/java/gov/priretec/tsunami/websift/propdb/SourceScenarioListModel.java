package gov.priretec.tsunami.websift.propdb;

import java.util.ArrayList;

import javax.swing.AbstractListModel;

/**
 * Extends AbstractListModel to provide a ListModel for use in user interfaces.
 * Thin wrapper around an ArrayList<SourceScenario>.
 * @see SourceScenario
 */
public class SourceScenarioListModel extends AbstractListModel {

    private ArrayList<SourceScenario> scenarios = new ArrayList<SourceScenario>();

    public SourceScenarioListModel() {
        super();
    }

    public SourceScenarioListModel(ArrayList<SourceScenario> scenarioList) {
        scenarios = scenarioList;
    }

    /**
     * Add a SourceScenario to the list.
     * @param ss
     */
    public void add(SourceScenario ss) {
        scenarios.add(ss);
        fireIntervalAdded(this, scenarios.size() - 1, scenarios.size() - 1);
    }

    /**
     * @see AbstractListModel#getSize
     */
    @Override
    public int getSize() {
        return scenarios.size();
    }

    /**
     * @see AbstractListModel#getElementAt
     */
    @Override
    public Object getElementAt(int index) {
        return scenarios.get(index);
    }

    public ArrayList<SourceScenario> getScenarios() {
        return scenarios;
    }

    public void setScenarios(ArrayList<SourceScenario> scenarios) {
        int oldSize = this.scenarios.size();
        this.scenarios = scenarios;
        fireContentsChanged(this, 0, Math.max(oldSize, scenarios.size()) - 1);
    }

    public boolean contains(SourceScenario aScenario) {
        return scenarios.contains(aScenario);
    }

}
