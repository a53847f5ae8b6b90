/*
 * Runs one complete model job from start to finish. It writes a single unit source into a
 * temporary propagation folder and loads that folder into the shared propagation database. It
 * builds a three-grid site and points the model executable at a launcher script written into the
 * temporary folder. A ModelRunner with one listener is given a combination of that source, then
 * started and joined. The listener only records stop events, so the checks read the output counts
 * and the output file from the site afterwards.
 */
package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.*;

import gov.priretec.tsunami.stubs.most.Launchers;
import gov.priretec.tsunami.websift.propdb.PropagationDatabase;
import gov.priretec.tsunami.websift.propdb.SourceCombo;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The model run job: ModelRunner builds the initial condition, runs the inundation model stand-in, reads its results. */
class ModelRunnerTest {

    @TempDir
    Path tmp;

    @Test
    void runsTheModelToItsLastOutputStep() throws Exception {
        File prop = tmp.resolve("prop").toFile();
        prop.mkdir();
        LinCombModuleTest.writeSource(prop, 1, 0.1);
        PropagationDatabase db = PropagationDatabase.getInstance();
        // The database is a process-wide singleton shared with other test classes, so it is
        // cleared before this folder is read into it.
        db.clearUnitSources();
        CMIUtil.updateInfoSZ(prop.getPath(), null);
        SiteInfo site = ModelRuns.site(tmp.toFile(), "hilo");
        site.setTimeStep(10);
        // With 18 total steps and output every 3 steps, the run should produce 18 / 3 = 6 output
        // timesteps, which is what the two count checks below expect.
        site.setTotalNumberTimeStep(18);
        site.setNumberTimeStepsAGrid(1);
        site.setNumberTimeStepsBGrid(1);
        site.setNumberTimeStepsBetweenOutput(3);
        CMIUtil.MOST_EXEC = Launchers.write(tmp.toFile(), Launchers.INUNDATION).getPath();

        // The listener may be called from the runner's own thread while this thread reads the
        // list, so a copy-on-write list is used.
        List<ModelEvent> stops = new CopyOnWriteArrayList<>();
        ModelRunner runner = new ModelRunner(site, List.of(new ModelListener() {
            public void modelStarted(ModelEvent evt) {
            }

            public void modelStopped(ModelEvent evt) {
                stops.add(evt);
            }

            public void modelUpdate(ModelEvent evt) {
            }
        }));
        runner.setLinearCombinator(new LinCombModule(site, new SourceCombo("2.0*ac1a", db), null));
        // The join is capped at 60 s; if the run is still going by then, the stop count check
        // fails instead of the test hanging.
        runner.start().join(60000);

        assertEquals(1, stops.size());
        // The run's log text is the failure message, so a failed run shows why it failed.
        assertEquals(ModelEvent.MODEL_COMPLETED, stops.get(0).getStatus(), stops.get(0).getLogText());
        assertEquals(6, site.getNumberOutputTimesteps());
        assertEquals(6, site.getTimestepsAvailable());
        assertTrue(new MOSTMaxGrid().readData(site.getSiftOutputFile().getPath(), "max_amp_c"));
    }
}
