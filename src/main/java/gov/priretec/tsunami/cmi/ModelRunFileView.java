/*
 * Customizes a Swing file chooser for model run directories, meaning directories that hold a
 * non-empty most3_facts_nc.in. These directories are reported as not traversable, so the chooser
 * treats each one as a single item instead of opening it. Each gets an icon showing whether a
 * runup result file exists, a display name without its "_run2d" suffix and a type description. For
 * all other files the methods return null, which keeps the chooser's default behaviour. The
 * companion filter accepts only directories.
 */
package gov.priretec.tsunami.cmi;

import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

class ModelRunFileView extends FileView {

	private static final Icon emptyRunIcon = loadIcon("images/ModelNoResults16.png");
	private static final Icon resultsRunIcon = loadIcon("images/ModelResults16.png");

	@Override
	public Boolean isTraversable(File f) {
		// Ordinary directories stay navigable; only run directories are treated as leaves.
		return !isModelRunDirectory(f);
	}

	@Override
	public Icon getIcon(File f) {
		if (isModelRunDirectory(f)) {
			return hasModelResults(f) ? resultsRunIcon : emptyRunIcon;
		}
		return null;
	}

	@Override
	public String getName(File f) {
		if (f.getName().endsWith("_run2d") && isModelRunDirectory(f)) {
			// The "$" anchor strips only a trailing suffix, so "hilo_run2d" displays as "hilo".
			return f.getName().replaceFirst("_run2d$", "");
		}
		return null;
	}

	@Override
	public String getTypeDescription(File f) {
		return (isModelRunDirectory(f) ? "MOST model run" : null);
	}

	/**
	 * Return true if it's a model run directory, which must contain
	 * a non-empty most3_facts_nc.in file.
	 */
	public static boolean isModelRunDirectory(File f) {
		// File.length() is 0 for a file that does not exist, so a missing parameter file and an
		// empty one are both rejected.
		return (f != null && f.isDirectory() &&
				new File(f, "most3_facts_nc.in").length() > 0);
	}

	private boolean hasModelResults(File f) {
		String name = getName(f);
		// The stripped display name is used when there is one: "hilo_run2d" and "hilo" both look
		// for "hilo_source001_runup_ha.nc" inside the directory.
		return (new File(f, (name != null ? name : f.getName()) + "_source001_runup_ha.nc")).isFile();
	}

	public static FileFilter getModelRunFileFilter() {
		return new FileFilter() {

			@Override
			public boolean accept(File f) {
				// Allow only directories
				return (f != null && f.isDirectory());
			}

			@Override
			public String getDescription() {
				return "Model run";
			}
		};
	}

	private static Icon loadIcon(String s) {
		return new ImageIcon(ModelRunFileView.class.getResource(s));
	}
}
