package gov.priretec.tsunami.websift.events;

import gov.priretec.tsunami.websift.propdb.SourceScenario;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An event with an id (the eventid of the event XML), a name and the source
 * scenarios (inversions) proposed for it, in the order they were added.
 */
public class BaseEvent implements Serializable {

    protected String id = "";
    protected String name = "";
    private final ArrayList<SourceScenario> scenarios = new ArrayList<SourceScenario>();

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id != null ? id : "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name != null ? name : "";
    }

    public ArrayList<SourceScenario> getScenarioList() {
        return scenarios;
    }

    public void addSourceScenario(SourceScenario ss) {
        scenarios.add(ss);
    }
}
