/*
 * Reads a plate-boundary KML file line by line and turns its coordinate lists into four colored
 * outline shapes kept in one static list. loadPlates drives parsePlates and records success in a
 * static flag, and getPlates hands back that same list, so callers should load before reading it.
 * Each load appends four more shapes rather than replacing earlier ones.
 */
package gov.priretec.tsunami.websift.ee;

import java.awt.Color;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helper class to parse and manage tectonic plate boundary data.
 *
 */
public class PlateBoundaries {
	private static Logger log = Logger.getLogger("gov.priretec.tsunami");
	/**
	 * Filled only by parsePlates, in the fixed order green, blue, red, white; getPlates returns
	 * this list itself, not a copy.
	 */
	private static ArrayList<TopoShape> shapeList = new ArrayList();
	/**
	 * Never reset to false, so once any load has succeeded loadPlates keeps returning true.
	 */
	private static boolean dataValid = false;

	public static boolean loadPlates(File f) {
		try {
			parsePlates(f);
			dataValid = true;

		} catch (IOException ioe) {
			log.log(Level.SEVERE, "Can't parse kml file: " + f, ioe);
		}
		return dataValid;
	}

	public static ArrayList<TopoShape> getPlates() {
		return shapeList;
	}

	private static void parsePlates(File f) throws IOException {
		Path2D.Float greenLines = new Path2D.Float();
		Path2D.Float blueLines = new Path2D.Float();
		Path2D.Float redLines = new Path2D.Float();
		Path2D.Float whiteLines = new Path2D.Float();
		// Coordinates that come before any style marker go to the green path; each marker line
		// switches the target path for all coordinate lines that follow it.
		Path2D.Float pp = greenLines;

		try (BufferedReader br = new BufferedReader(new FileReader(f))) {
			String line;
			ArrayList<Point2D.Double> pts = new ArrayList();
			while ((line = br.readLine()) != null) {
				if (line.contains("#LineStyle00"))
					pp = redLines;
				if (line.contains("#LineStyle01"))
					pp = greenLines;
				if (line.contains("#LineStyle071"))
					pp = blueLines;
				if (line.contains("#LineStyle054"))
					pp = whiteLines;
				// Points are read only from the line holding the opening tag, each whitespace
				// token split by commas; tokens without exactly three parts are skipped.
				if (line.contains("<coordinates>")) {
					String[] sarr = line.split("\\s+");
					pts.clear();
					boolean add360 = false;
					for (String s : sarr) {
						String[] triplet = s.split(",");
						if (triplet.length == 3) {
							try {
								double x = Double.parseDouble(triplet[0]);
								double y = Double.parseDouble(triplet[1]);
								pts.add(new Point2D.Double(x, y));
								if (x < 0.)
									add360 = true;
							} catch (NumberFormatException nfe) {
								log.log(Level.SEVERE, "trouble parsing plates", nfe);
							}
						}
					}
					// If any longitude in this list is negative, every point in the list gets 360
					// added, e.g. -170 becomes 190.
					if (add360) {
						for (Point2D.Double pt : pts)
							pt.x = pt.x + 360.;
					}
					if (pts.size() > 0) {
						Point2D.Double pt = pts.get(0);
						// moveTo starts a new subpath for each coordinates element, so separate
						// boundary lines are not joined to the previous one.
						pp.moveTo(pt.x, pt.y);
						for (int i = 1; i < pts.size(); i++) {
							pt = pts.get(i);
							pp.lineTo(pt.x, pt.y);
						}
					}
				}
			}
		}
		TopoShape ts = new TopoShape(greenLines);
		ts.setDraw(true);
		ts.setDrawColor(Color.GREEN);
		shapeList.add(ts);
		ts = new TopoShape(blueLines);
		ts.setDraw(true);
		ts.setDrawColor(Color.BLUE);
		shapeList.add(ts);
		ts = new TopoShape(redLines);
		ts.setDraw(true);
		ts.setDrawColor(Color.RED);
		shapeList.add(ts);
		ts = new TopoShape(whiteLines);
		ts.setDraw(true);
		ts.setDrawColor(Color.WHITE);
		shapeList.add(ts);
	}

}
