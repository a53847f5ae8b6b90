/*
 * Draws a focal-mechanism beach ball for a moment tensor onto a Canvas, using a lower-hemisphere
 * equal-area projection in unit-circle coordinates that Options maps to pixels. getPolygons
 * subtracts the mean of the tensor's T, N and P eigenvalues, then samples the boundary curve of
 * the filled region at 360 angles. It splits the curve where it jumps across the rim, merges
 * touching pieces and closes each piece along the rim. render first enlarges the Options to make
 * room for the optional strike/dip/rake labels, then paints in layers: background disc, filled
 * polygons, nodal-plane lines, outline, axis markers and labels.
 */
package gov.priretec.tsunami.cmt.view;

import gov.priretec.tsunami.cmt.seismic.Plane;
import gov.priretec.tsunami.cmt.seismic.Tensor;
import gov.priretec.tsunami.cmt.seismic.Vector;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BeachBallView {
	/**
	 * Default options used by the instance render method; the static render never reads this
	 * field.
	 */
	final Options options;

	public BeachBallView(Options opt) {
		options = opt;
	}

	private static final double D2R = Math.PI / 180.0;
	/**
	 * Stands in for zero in orEpsilon and serves as the tolerance for near-zero components and
	 * near-vertical dips.
	 */
	private static final double EPSILON = 1e-16;
	/**
	 * Largest x and y gap, in unit-circle coordinates, between one polygon's last point and the
	 * next polygon's first point for the two to be joined.
	 */
	private static final double MERGE_THRESHOLD = 0.02;
	/**
	 * Takeoff angle, in radians, that both neighbouring samples must exceed before a near-opposite
	 * azimuth jump is treated as a crossing of the rim.
	 */
	private static final double SPLIT_THRESHOLD = 1.4835298641951802;

	/**
	 * Wraps an angle into [0, 2π) by repeated shifts, e.g. -π/2 becomes 3π/2 and 7π becomes π
	 * after three subtractions.
	 */
	private static double zeroTo2Pi(double value) {
		double twoPi = Math.PI * 2;
		while (value < 0) {
			value += twoPi;
		}
		while (value >= twoPi) {
			value -= twoPi;
		}
		return value;
	}

	/**
	 * Precomputed cosines and sines of one principal axis's azimuth and plunge. Only the
	 * eigenvalue is mutable, because getPolygons shifts it by the mean eigenvalue.
	 */
	private static class AxisCache {
		double eigenvalue;
		final double ca;
		final double sa;
		final double cp;
		final double sp;

		private AxisCache(double eigenvalue, double azimuth, double ca, double sa, double plunge, double cp, double sp) {
			this.eigenvalue = eigenvalue;
			this.ca = ca;
			this.sa = sa;
			this.cp = cp;
			this.sp = sp;
		}
	}

	/**
	 * Converts the vector's azimuth with π/2 minus its value. An axis with negative plunge is
	 * replaced by the opposite direction, so the cached plunge is never negative.
	 */
	private static AxisCache axisCache(Vector axis) {
		double azimuth = Math.PI / 2 - axis.azimuth();
		double plunge = axis.plunge();
		if (plunge < 0) {
			plunge *= -1;
			azimuth += Math.PI;
		}
		azimuth = zeroTo2Pi(azimuth);
		return new AxisCache(axis.eigenvalue(), azimuth, Math.cos(azimuth), Math.sin(azimuth), plunge, Math.cos(plunge),
				Math.sin(plunge));
	}

	private static class Line {
		final ArrayList<Double> x;
		final ArrayList<Double> y;

		private Line(double[] x, double[] y) {
			this(Arrays.stream(x).mapToObj(d -> d).collect(Collectors.toList()),
					Arrays.stream(y).mapToObj(d -> d).collect(Collectors.toList()));
		}

		private Line(List<Double> x, List<Double> y) {
			this.x = new ArrayList<>(x);
			this.y = new ArrayList<>(y);
		}
	}

	/**
	 * A piece of the nodal boundary in unit-circle coordinates, together with the sampled
	 * directions at which it starts and ends; completePolygon uses those ends to close it along
	 * the rim.
	 */
	private static class Polygon {
		ArrayList<Double> x = new ArrayList<>();
		ArrayList<Double> y = new ArrayList<>();
		Az startAz;
		Az endAz;
	}

	private static class Point {
		final double x;
		final double y;

		private Point(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * One sampled direction, as a map azimuth and a takeoff angle in radians.
	 */
	private static class Az {
		final double az;
		final double takeoff;

		private Az(double az, double takeoff) {
			this.az = az;
			this.takeoff = takeoff;

		}
	}

	/**
	 * A piece holding all 360 samples is already a closed curve and is returned unchanged.
	 * Otherwise rim points are appended in 1° steps from the end azimuth back to the start
	 * azimuth, and the list is mutated in place.
	 */
	private static Polygon completePolygon(Polygon polygon) {
		if (polygon.x.size() == 360)
			return polygon;
		double az1 = polygon.startAz.az;
		double az2 = polygon.endAz.az;
		ArrayList<Double> x = polygon.x;
		ArrayList<Double> y = polygon.y;

		// Shifts one azimuth by 2π so the rim walk takes the shorter arc, e.g. start 350°, end
		// 10°: az1 becomes -10° and points are added at 9°, 8° and so on down to about -9°.
		if ((az1 - az2) > Math.PI)
			az1 -= Math.PI * 2;
		if ((az2 - az1) > Math.PI)
			az1 += Math.PI * 2;

		// close the polygon along the outer circle of the projection
		if (az1 < az2) {
			for (double az = (az2 - D2R); az > az1; az -= D2R) {
				x.add(Math.sin(az));
				y.add(Math.cos(az));
			}
		} else {
			for (double az = az2 + D2R; az < az1; az += D2R) {
				x.add(Math.sin(az));
				y.add(Math.cos(az));
			}
		}

		return polygon;
	}

	/**
	 * Keeps the ratios finite and non-zero. If the T eigenvalue is 0, the quotient is infinite or
	 * NaN, and EPSILON is used instead.
	 */
	private static final double orEpsilon(double v) {
		return Double.isFinite(v) && v != 0.0 ? v : EPSILON;
	}

	private static PolyList getPolygons(Tensor tensor) {
		AxisCache tAxis = axisCache(tensor.T);
		AxisCache nAxis = axisCache(tensor.N);
		AxisCache pAxis = axisCache(tensor.P);

		List<Az> azimuths = new ArrayList<>();
		PolyList polygons = new PolyList();

		// Removes the mean so that flattening and isotropy are computed from the deviatoric
		// eigenvalues, while meanValue keeps the isotropic part.
		double meanValue = (tAxis.eigenvalue + nAxis.eigenvalue + pAxis.eigenvalue) / 3.0;
		tAxis.eigenvalue -= meanValue;
		nAxis.eigenvalue -= meanValue;
		pAxis.eigenvalue -= meanValue;

		double flattening = orEpsilon(-nAxis.eigenvalue / tAxis.eigenvalue);
		double isotropy = orEpsilon(meanValue / tAxis.eigenvalue);

		boolean swapColors = false;

		// Samples the boundary at each whole degree of phi, the angle around the T axis between
		// the N and P directions, giving 360 directions.
		for (int i = 0; i < 360; i++) {

			double phi = i * D2R;
			double sinPhi = Math.sin(phi);
			double cosPhi = Math.cos(phi);
			// sin²(alphaN) is the squared sine of the angle from the T axis to the boundary at
			// this phi. Values a rounding step above 1 are clamped to 1.
			double sin2AlphaN = (2 + 2 * isotropy) / (3 + (1 - 2 * flattening) * Math.cos(2 * phi));
			if (Math.abs(1 - sin2AlphaN) <= EPSILON) {
				sin2AlphaN = 1; 
			}

			// The swap persists for all later samples and toggles again if the ratio exceeds 1
			// once more, so swapColors records whether an odd number of swaps happened.
			if (sin2AlphaN > 1) {
				// no real solution around T: swap T and P and invert the colors
				AxisCache tmp = tAxis;
				tAxis = pAxis;
				pAxis = tmp;
				swapColors = !swapColors;

				flattening = orEpsilon(-nAxis.eigenvalue / tAxis.eigenvalue);
				isotropy = orEpsilon(meanValue / tAxis.eigenvalue);

				sin2AlphaN = (2 + 2 * isotropy) / (3 + (1 - 2 * flattening) * Math.cos(2 * phi));
			}

			double alphaN = Math.asin(Math.sqrt(sin2AlphaN));
			double sinA = Math.sin(alphaN);
			double cosA = Math.cos(alphaN);

			// Rebuilds the boundary direction in geographic components by combining the T, N and P
			// unit axes, weighted by cos(alphaN), sin(alphaN)·sin(phi) and sin(alphaN)·cos(phi).
			double zComp = cosA * tAxis.sp + sinA * sinPhi * nAxis.sp + sinA * cosPhi * pAxis.sp;
			double northComp = cosA * tAxis.cp * tAxis.ca + sinA * sinPhi * nAxis.cp * nAxis.ca
					+ sinA * cosPhi * pAxis.cp * pAxis.ca;
			double eastComp = cosA * tAxis.cp * tAxis.sa + sinA * sinPhi * nAxis.cp * nAxis.sa
					+ sinA * cosPhi * pAxis.cp * pAxis.sa;

			double az = 0.0;
			double takeoff = 0.0;

			// A direction with no horizontal part points straight along the vertical and is given
			// azimuth 0 and takeoff 0.
			if (Math.abs(northComp) < EPSILON && Math.abs(eastComp) < EPSILON) {
				az = 0.0;
				takeoff = 0.0;
			} else {
				az = zeroTo2Pi(Math.atan2(eastComp, northComp));
				takeoff = Math.acos(zComp / Math.sqrt(zComp * zComp + northComp * northComp + eastComp * eastComp));

				// Upper-hemisphere directions are flipped to their antipode so every point lands
				// inside the lower-hemisphere projection.
				if (takeoff > Math.PI / 2.0) {
					az = zeroTo2Pi(az + Math.PI);
					takeoff = Math.PI - takeoff;
				}
			}
			azimuths.add(new Az(az, takeoff));
		}

		Polygon polygon = null;

		for (int i = 0; i < azimuths.size(); i++) {

			Az az = azimuths.get(i);
			// Equal-area radius: a takeoff of 0 maps to the centre and π/2 maps to r = 1 on the
			// rim.
			double r = Math.sqrt(2) * Math.sin(az.takeoff / 2);
			double x = r * Math.sin(az.az);
			double y = r * Math.cos(az.az);

			if (polygon != null) {

				// split where the curve jumps across the projection near the rim
				Az azp = azimuths.get(i == 0 ? azimuths.size() - 1 : i - 1);
				// A jump to a nearly opposite azimuth while both samples lie close to the rim
				// means the curve left the circle and re-entered on the far side, so the current
				// piece ends here.
				if (Math.abs(Math.abs(az.az - azp.az) - Math.PI) < 0.17453292519943295 &&
						az.takeoff > SPLIT_THRESHOLD && azp.takeoff > SPLIT_THRESHOLD) {
					
					if (polygon != null) {
						polygon.endAz = azp;
						polygons.add(polygon);
						polygon = null;
					}
				}
			}
			if (polygon == null) {
				
				polygon = new Polygon();
				polygon.startAz = az;
			}
			
			polygon.x.add(x);
			polygon.y.add(y);
		} 
		// After the loop a piece is always open, because at least one sample started one, and its
		// end is the last sample.
		polygon.endAz = azimuths.get(azimuths.size() - 1);
		polygons.add(polygon);

		polygons = mergePolygons(polygons);
		polygons.forEach(BeachBallView::completePolygon);
		polygons.swapColors = swapColors;
		return polygons;
	}

	/**
	 * Joins each piece to the following one, wrapping from last to first, when its last point lies
	 * within MERGE_THRESHOLD of the next piece's first point. The merged piece takes over the
	 * later end direction.
	 */
	private static PolyList mergePolygons(PolyList polygons) {
		if (polygons.size() == 1)
			return polygons;

		for (int i = 0; i < polygons.size(); i++) {
			int nextI = i == polygons.size() - 1 ? 0 : i + 1;

			Polygon p1 = polygons.get(i);
			ArrayList<Double> p1x = p1.x;
			ArrayList<Double> p1y = p1.y;

			Polygon p2 = polygons.get(nextI);
			ArrayList<Double> p2x = p2.x;
			ArrayList<Double> p2y = p2.y;

			if (Math.abs(p1x.get(p1x.size() - 1) - p2x.get(0)) < MERGE_THRESHOLD &&
					Math.abs(p1y.get(p1y.size() - 1) - p2y.get(0)) < MERGE_THRESHOLD) {
				p1x.addAll(p2x);
				p1y.addAll(p2y);
				p1.endAz = p2.endAz;
				polygons.remove(nextI);
			}
		}
		return polygons;
	}

	public void render(Canvas canvas, Tensor tensor) {
		render(canvas, tensor, options);
	}

	/**
	 * Layer order matters. The background disc comes first and the polygons are drawn over it. The
	 * outline circle is redrawn after the polygons and plane lines so the rim stays visible.
	 * Markers and labels come last so nothing covers them.
	 */
	public static void render(Canvas canvas, Tensor tensor, Options opt) {
		canvas.clear();

		Options base = opt;

		List<Map<String, Object>> azimuthLabels = new ArrayList<>();
		if (base.isLabelPlanes()) {
			// Each label map starts with azimuth, font and text. computeAzimuthLabel later adds
			// align, size, tick, x and y to the same map, which is why the map is reused when
			// drawing.
			Arrays.asList(tensor.NP1(), tensor.NP2()).forEach(np -> {
				double azimuth = np.strike() * D2R;
				String text = "(" + String.format("%.0f", np.strike()) + ", "
						+ String.format("%.0f", np.dip())
						+ ", " + String.format("%.0f", np.rake()) + ")";
				azimuthLabels.add(new HashMap<String, Object>() {
					private static final long serialVersionUID = 8271322233850813020L;
					{
						put("azimuth", azimuth);
						put("font", base.getLabelPlanesFont());
						put("text", text);
					}
				});
			});
		}

		// Each label may widen or heighten the drawing area and shift its origin, and the next
		// label is measured against the grown options.
		Options current = base;
		for (Map<String, Object> l : azimuthLabels) {
			current = makeRoomForAzimuthLabel(canvas, l, current);
		}

		PolyList polygons = getPolygons(tensor);

		// When the T/P roles were swapped an odd number of times, background and fill colours are
		// exchanged so the shaded region keeps its meaning.
		if (polygons.swapColors) {
			Color tmp = current.getBgColor();
			current = current.withBgColor(current.getFillColor());
			current = current.withFillColor(tmp);
		}

		final Options options = current;

		double x = options.projectX(0);
		double y = options.projectY(0);
		// Diameter is twice the radius; the filled disc paints the areas no polygon covers.
		canvas.circle(x, y, options.getRadius() * 2, options.getLineColor(), options.getBgColor());

		polygons.forEach(p -> canvas.polygon(
				p.x.stream().mapToDouble(v -> options.projectX(v)).toArray(),
				p.y.stream().mapToDouble(v -> options.projectY(v)).toArray(),
				options.getLineColor(),
				options.getFillColor()));

		if (options.isPlotPlanes()) {
			Arrays.asList(tensor.NP1(), tensor.NP2()).forEach(np -> {
				Line line = getPlaneLine(np);
				canvas.line(
						line.x.stream().mapToDouble(v -> options.projectX(v)).toArray(),
						line.y.stream().mapToDouble(v -> options.projectY(v)).toArray(),
						options.getLineColor());
			});

		}

		canvas.circle(x, y, options.getRadius() * 2, options.getLineColor(), null);
		if (options.isLabelAxes()) {
			labelAxis(canvas, tensor.P, "P", options);
			labelAxis(canvas, tensor.T, "T", options);
		}
		// P is drawn with a black fill and white outline, and T with a white fill and black
		// outline.
		if (options.isPlotAxes()) {
			Point point = getVectorPoint(tensor.P);
			canvas.circle(
					options.projectX(point.x),
					options.projectY(point.y),
					options.getAxisSize(), Color.WHITE, Color.BLACK);
			point = getVectorPoint(tensor.T);
			canvas.circle(
					options.projectX(point.x),
					options.projectY(point.y),
					options.getAxisSize(), Color.BLACK, Color.WHITE);
		}

		azimuthLabels.forEach(l -> labelAzimuth(canvas, l, options));
	}

	private static void labelAxis(Canvas canvas, Vector axis, String text, Options options) {
		Point point = getVectorPoint(axis);
		canvas.text(text,
				options.getLabelAxesFont(),
				options.projectX(point.x),
				options.projectY(point.y), null, Color.BLACK, "center");
	}

	private static void labelAzimuth(Canvas canvas, Map<String, Object> label, Options options) {
		if (!label.containsKey("size")) {
			label = computeAzimuthLabel(canvas, label, options);
		}
		Line tick = (Line) label.get("tick");
		canvas.line(
				tick.x.stream().mapToDouble(v -> options.projectX(v)).toArray(),
				tick.y.stream().mapToDouble(v -> options.projectY(v)).toArray(), Color.BLACK);
		canvas.text((String) label.get("text"),
				(Font) label.get("font"),
				options.projectX((Double) label.get("x")), options.projectY((Double) label.get("y")),
				null, Color.BLACK, (String) label.get("align"));
	}

	/**
	 * Places the label at the rim point in the strike direction (plunge 0). Text right of centre
	 * is left-aligned and text left of centre is right-aligned. With radius 100, the tick runs
	 * from the rim out to 1.05 and the text anchor sits at 1.1 in unit coordinates.
	 */
	private static Map<String, Object> computeAzimuthLabel(Canvas canvas, Map<String, Object> label, Options options) {
		Point point = getPoint((Double) label.get("azimuth"), 0);

		double x = point.x;
		double y = point.y;

		String align = x < 0 ? "right" : "left";
		Rectangle2D size = canvas.measureText((String) label.get("text"), (Font) label.get("font"));

		double labelOffset = (options.getRadius() + 10) / options.getRadius();
		double tickLength = (options.getRadius() + 5) / options.getRadius();

		label.put("align", align);
		label.put("size", size);
		label.put("tick", new Line(new double[] { x, x * tickLength }, new double[] { y, y * tickLength }));
		label.put("x", x * labelOffset);
		label.put("y", y * labelOffset);

		// Labels below centre are pushed further out by half the text height scaled by |y|, e.g.
		// radius 100, y = -1 and height 20 give a factor of 1.2.
		if (y < 0) {
			label.put("y", y * (options.getRadius() + 10 + Math.abs(y) * size.getHeight() / 2) / options.getRadius());

		}
		return label;
	}

	/**
	 * Computes how far the label's text box extends past each edge of the current drawing area, in
	 * pixels. It returns options whose width and height grow by those overflows and whose X0 and
	 * Y0 shift by the left and top amounts.
	 */
	private static Options makeRoomForAzimuthLabel(Canvas canvas, Map<String, Object> labelIn, Options opt) {
		Options options = opt;
		Map<String, Object> label = labelIn;
		if (!label.containsKey("size")) {
			label = computeAzimuthLabel(canvas, label, options);
		}

		double x = options.projectX((Double) label.get("x"));
		double y = options.projectY((Double) label.get("y"));
		Rectangle2D size = (Rectangle2D) label.get("size");

		double bottom = 0.0;
		double left = 0.0;
		double right = 0.0;
		double top = 0.0;

		bottom = y - size.getHeight();
		top = y + size.getHeight();

		if (label.get("align").equals("left")) {
			left = x;
			right = x + size.getWidth();
		} else {
			left = x - size.getWidth();
			right = x;
		}

		if (bottom < 0) {
			bottom = Math.abs(bottom);
		} else {
			bottom = 0;
		}
		

		if (top > options.getHeight()) {
			top -= options.getHeight();
		} else {
			top = 0;
		}
		

		if (left < 0) {
			left = Math.abs(left);
		} else {
			left = 0;
		}
		

		if (right > options.getWidth()) {
			right -= options.getWidth();
		} else {
			right = 0;
		}
		

		options = options.withWidth(options.getWidth() + left + right);
		options = options.withX0(options.getX0() + left);
		options = options.withHeight(options.getHeight() + top + bottom);
		options = options.withY0(options.getY0() + top);

		return options;
	}

	/**
	 * Uses the same π/2-minus-azimuth conversion as axisCache, so markers line up with the
	 * projected polygons.
	 */
	private static Point getVectorPoint(Vector vector) {
		return getPoint(Math.PI / 2 - vector.azimuth(), vector.plunge());
	}

	private static Point getPoint(double azimuth, double plunge) {
		double az = azimuth;
		double p = plunge;
		if (p < 0) {
			p *= -1;
			az += Math.PI;
		}
		az = zeroTo2Pi(az);
		// sqrt(1 - sin p) is the same equal-area radius written in terms of plunge: plunge 0 lies
		// on the rim and plunge π/2 at the centre.
		double r = Math.sqrt(1 - Math.sin(p));
		return new Point(r * Math.sin(az), r * Math.cos(az));
	}

	/**
	 * Polygon list carrying the colour-swap flag from getPolygons to render.
	 */
	private static class PolyList extends ArrayList<Polygon> {
		private static final long serialVersionUID = -2377675737326210154L;
		boolean swapColors = false;

	}

	private static Line getPlaneLine(Plane np) {
		double strike = np.strike() * D2R;
		double dip = np.dip() * D2R;

		ArrayList<Double> x = new ArrayList<>();
		ArrayList<Double> y = new ArrayList<>();

		// A vertical plane projects as a straight diameter from the strike direction to the
		// opposite rim point.
		boolean vertical = Math.abs(dip - (Math.PI / 2)) < EPSILON;

		if (vertical) {
			x.add(Math.sin(strike));
			x.add(Math.sin(strike + Math.PI));
			y.add(Math.cos(strike));
			y.add(Math.cos(strike + Math.PI));
		} else {
			double tanDip = Math.tan(dip);
			int count = 0;
			// Walks 180° along the strike from one rim point to the other in 1° steps. At offset j
			// the apparent dip is atan(tan(dip)·sin j), which is 0 at the ends and equals the true
			// dip at 90°.
			for (double j = 1.7453292519943296e-05; j <= Math.PI; j = count * D2R) {
				dip = Math.atan(tanDip * Math.sin(j));
				Point point = getPoint(strike + j, dip);
				x.add(point.x);
				y.add(point.y);
				count++;
			}
		}
		return new Line(x, y);
	}

}
