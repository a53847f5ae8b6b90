/*
 * Shows an animated tsunami wave-amplitude map over bathymetry, with optional velocity arrows, a
 * timeseries marker, a gauge marker and depth contours with a coastline. readGrid loads the
 * selected site's bathymetry and the "ha" grid (plus "ua"/"va" when vectors are on), puts each on
 * a named graph layer, clips the layers to one grid's extent and refreshes the labels. Time-step
 * property events reload every open grid at the new step, and model events, run on the dispatch
 * thread, re-read or extend the grids while a model runs and after it stops. mostGrid, uGrid,
 * vGrid and timeStep are shared by all these paths, and the time label stays empty until readGrid
 * has created mostGrid.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.pmel.sgt.CartesianGraph;
import gov.priretec.pmel.sgt.ContourLevels;
import gov.priretec.pmel.sgt.DefaultContourLineAttribute;
import gov.priretec.pmel.sgt.GridAttribute;
import gov.priretec.pmel.sgt.Layer;
import gov.priretec.pmel.sgt.LineAttribute;
import gov.priretec.pmel.sgt.PointAttribute;
import gov.priretec.pmel.sgt.SGLabel;
import gov.priretec.pmel.sgt.VectorAttribute;
import gov.priretec.pmel.sgt.dm.SGTGrid;
import gov.priretec.pmel.sgt.dm.SGTVector;
import gov.priretec.pmel.sgt.dm.SimpleLine;
import gov.priretec.pmel.sgt.dm.SimplePoint;
import gov.priretec.pmel.util.Point2D;
import gov.priretec.pmel.util.Range2D;
import gov.priretec.tsunami.websift.propdb.PropagationDatabase;
import gov.priretec.tsunami.websift.propdb.PropagationDatabaseException;
import gov.priretec.tsunami.websift.propdb.SourceCombo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public final class SAnimPanel extends ResultGraphicsPanel {

	/**
	 * Shows the step number and the elapsed time; filled in by updateTimeLabel.
	 */
	private final SGLabel timeLabel;
	/**
	 * Source names, with snasLabel2 taking the second half when updatePlotLabels splits a long
	 * string.
	 */
	private final SGLabel snasLabel;
	private final SGLabel snasLabel2;

	private MOSTGrid mostGrid = null; // amplitude grid
	private MOSTGrid uGrid = null; // u velocity grid
	private MOSTGrid vGrid = null; // v velocity grid
	/**
	 * Pairs uGrid and vGrid for the vectors layer; null whenever vectors are hidden.
	 */
	private SGTVector vector = null;
	/**
	 * Only read by readGrid, so showVectors and hideVectors take effect on the next readGrid call.
	 */
	private boolean showVectors = false;
	
	private BathyGrid bathyGrid = null;
	/**
	 * Timeseries marker; it stays at the origin until readGrid or a timeseriesLocation event moves
	 * it.
	 */
	private SimplePoint sp;
	/**
	 * Gauge marker, placed at the stored gauge location only when the results panel reports grid
	 * 3.
	 */
	private SimplePoint gp;
	private PointAttribute pa;
	private PointAttribute pag;
	private VectorAttribute va;
	/**
	 * Stored by setGaugeLocation and only copied onto gp inside readGrid.
	 */
	private double gaugeLon = 0.0;
	private double gaugeLat = 0.0;
	private boolean plotContours = true;
	private MostResultsPanel mrp;
	/**
	 * Zero-based index of the step on display; the label shows it plus one.
	 */
	private int timeStep;
	
	//the following are used to display nice elapsed time
	private static final GregorianCalendar calendar = new GregorianCalendar(0, 0, 0, 0, 0, 0);
	/**
	 * HH wraps at 24 hours, so with the lenient calendar 90000 s (25 h) formats as 01:00:00.
	 */
	private static final SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
	
	private static final Color TS_MARK_COLOR = new Color(129, 252, 0);

	//these are the color map types
	private static final int CMLINEAR = 0;
	private static final int CMLOG = 1;

	/**
	 * Read by createPopupMenu to preselect the matching radio item.
	 */
	private int colorMapType = CMLINEAR;
	
	public SAnimPanel() {
		
		// explicitly set plotting order
		getLayer("topo");
		getLayer("amp");
		getLayer("bathy");
		getLayer("zero");
		getLayer("vectors");
		getLayer("gauge");
		getLayer("tslayer");
	
		// Starts at ySize - 0.36; updatePlotLabels raises it to ySize - 0.32 when the names are
		// split over two lines.
		snasLabel = new SGLabel("snas label", "", 0.11,
				new Point2D.Double(xSize / 2, ySize - 0.36), 1,
				1);
		snasLabel.setFont(AXIS_FONT);
		snasLabel2 = new SGLabel("snas label2", "", 0.11,
				new Point2D.Double(xSize / 2, ySize - 0.43), 1,
				1);
		snasLabel2.setFont(AXIS_FONT);

		timeLabel = new SGLabel("time label", "", 0.15,
				new Point2D.Double(xSize / 2, ySize - 0.54), 1,
				1);
		timeLabel.setFont(AXIS_FONT);

		addLabel(snasLabel);
		addLabel(snasLabel2);
		addLabel(timeLabel);
		
		sp = new SimplePoint(0.0, 0.0, "tspt");

		pa = new PointAttribute(44, TS_MARK_COLOR);
		pa.setMarkHeightP(0.3);
		
		gp = new SimplePoint(0.0, 0.0, "gaugePoint");
		pag = new PointAttribute(49,	new Color(0, 0, 0));
		pag.setMarkHeightP(0.3);
		
		va = new VectorAttribute(0.0085, Color.BLACK);
		va.setHeadScale(0.5);
		va.setVectorStyle(2);

		colorBar = new ColorBar(0);
		colorBar.setBackground(Color.WHITE);
		colorBar.setColorMap(cmap);
		colorBar.setStringYOffset(3);
		add(colorBar, BorderLayout.EAST);
		// Listens on the plot pane so that double clicks can be mapped to map coordinates.
		getPane().addMouseListener(new TimeseriesMouseHandler(this));
		setFocusable(true);
	}
	
	public void showVectors() {
		showVectors = true;
	}
	
	public void hideVectors() {
		showVectors = false;
	}

	public void setVectorScale(double s) {
		// Changes the attribute object already bound to the vectors layer, so the new scale shows
		// on the next redraw.
		va.setVectorScale(s);
	}

	/**
	 *  Reads the grids
	 */
	@Override
	public void readGrid() {
		SiteInfo siteInfo = getCurrentSite();
		int gridNum = getGridSelectorControl().getSelectedGrid();
		SiftShare.log.entering("entering SAnimPanel", "entering readGrid");
		// Closes the grids from the previous read before new ones are opened.
		closeFile();
		// With no site selected, clearData runs and no grid is read.
		if (siteInfo == null) {
			clearData();
			return;
		}

		BathyGrid bg = null;
		try {
			bg = siteInfo.getBathyGrid(gridNum);
			bg = bg.subsampleToMaxSize(MAX_GRID_DISPLAY_SIZE);
		} catch (IOException ex) {
			SiftShare.log.log(Level.WARNING, "IO error reading bathymetry", ex);
			bathyGrid = null;
		}
		if (bg != null) {
			bathyGrid = bg;
			// The same values serve as contour levels and as the enumerated bands of the
			// topography color map.
			double[] dv = {0.001, 0.01, 5.0, 10.0, 15.0, 20.0, 25.0, 50.0, 75.0, 
				100.0, 200.0, 300.0, 400.0, 500.0,	600.0, 
				700.0, 800.0, 900.0, 1000.0, 1500.0, 2000.0, 2500.0, 3000.0};
			ContourLevels cl = ContourLevels.getDefault(dv);
			EnumeratedColorMap mp = ColorMaps.getTopographyPalm_Springs_5ColorMap();
			mp.setEnumeratedValues(dv);
			GridAttribute tga = new GridAttribute(cl);
			tga.setColorMap(mp);
			tga.setStyle(0);
				
			getCartesianGraph("topo").setData(bathyGrid, tga);
			plotContours(plotContours, false);
		}
		// The amplitude grid is opened whether or not the bathymetry could be read.
		mostGrid = new MOSTGrid(
				siteInfo.getOutputFile(gridNum, "ha").getPath());
		//read the velocity grids
		if (showVectors) {
			uGrid = new MOSTGrid(siteInfo.getOutputFile(gridNum, "ua").getPath(), "ua");
			vGrid = new MOSTGrid(siteInfo.getOutputFile(gridNum, "va").getPath(), "va");
			vector = new SGTVector(uGrid, vGrid);
			// Data for the current step is read before subsampling, so the arrow count is capped
			// at CMIUtil.maxNumArrows.
			uGrid.readData(timeStep);
			vGrid.readData(timeStep);
			uGrid.subsampleToMaxSize(CMIUtil.maxNumArrows);
			vGrid.subsampleToMaxSize(CMIUtil.maxNumArrows);		
			getCartesianGraph("vectors").setData(vector, va);

		} else {
			getCartesianGraph("vectors").setRenderer(null);
			uGrid = null;
			vGrid = null;
			vector = null;
		}
			
		// If amplitude data for this step cannot be read, the bathymetry supplies the extent; if
		// both are missing, clipping and axes keep their earlier state.
		SGTGrid axGrd = mostGrid.readData(timeStep) ? mostGrid : bathyGrid;
		
		getCartesianGraph("amp").setData(mostGrid, ga);
		if (axGrd != null) {
			getCartesianGraph("amp").setClip(axGrd.getXRange(), axGrd.getYRange());
			getCartesianGraph("vectors").setClip(axGrd.getXRange(), axGrd.getYRange());
			getCartesianGraph("topo").setClip(axGrd.getXRange(), axGrd.getYRange());
			setAxes(axGrd);
		}

		//get the timeseries and gauge locations from the MostResultsPanel
		if(mrp == null)
			mrp = (MostResultsPanel)SwingUtilities.getAncestorOfClass(
				MostResultsPanel.class, this);
		if(mrp != null) {
			Point2D.Double tspt = mrp.getTimeseriesLocation();
			sp.setX(tspt.x);
			sp.setY(tspt.y);
			getCartesianGraph("tslayer").setData(sp, pa);
			// Any other grid parks the gauge marker at the origin.
			if(mrp.getGridShowing() == 3) {
				gp.setX(gaugeLon);
				gp.setY(gaugeLat);
			} else {
				gp.setX(0.0);
				gp.setY(0.0);
			}
			getCartesianGraph("gauge").setData(gp, pag);
		}

		plotBoxes();
		updatePlotLabels(siteInfo);
		colorBar.repaint();
	}
	
	private void updatePlotLabels(SiteInfo siteInfo) {
		
		String snas = siteInfo.getSourceNamesAndSlips();
		try {
			// Turns the stored source-and-slip string into source names; on a database failure the
			// raw string is kept.
			SourceCombo sc = new SourceCombo(snas, PropagationDatabase.getInstance());
			snas = sc.getSourceNames();
		} catch (PropagationDatabaseException ex) {
			SiftShare.log.warning("Custom source, not in PropDB: " + snas);
		}
		titleLabel.setText(siteInfo.getName() + ": Wave Amplitude [cm]");
		double snasY = ySize - 0.36;
		if (snas != null) {
			// All whitespace is removed, so the 80-character test counts visible characters only.
			snas = snas.replaceAll("\\s", "");
			int idx;
			// A string over 80 characters is split just after the first "+" at or past its
			// midpoint; for 90 characters with "+" at index 50, the search starts at 45, idx is 51
			// and the first line keeps characters 0 to 50. With no such "+", idx is 0 and the
			// string stays on one line.
			if (snas.length() > 80 && (idx = snas.indexOf("+", snas.length()/2)+1) > 0) {
				snasY = ySize - 0.32;
				snasLabel.setLocationP(new Point2D.Double(xSize / 2, ySize - 0.32));				
				snasLabel.setText(snas.substring(0, idx));
				snasLabel2.setText(snas.substring(idx));

			} else {
				snasLabel.setLocationP(new Point2D.Double(xSize / 2, ySize - 0.36));
				snasLabel.setText(snas);
				snasLabel2.setText("");
			}

		} else {
			snasLabel.setText("");
			snasLabel2.setText("");
		}

		// The final positions are applied here; snasY is ySize - 0.32 only in the split case.
		snasLabel.setLocationP(new Point2D.Double(xSize / 2, snasY));
		snasLabel2.setLocationP(new Point2D.Double(xSize / 2, ySize - 0.43));
		timeLabel.setLocationP(new Point2D.Double(xSize / 2, ySize - 0.54));

		updateTimeLabel();
	}
	
	public MOSTGrid getMostGrid() {
		 return mostGrid; 
	}
	
	/**
	 * Controls contour plotting according to parameter. If this method is
	 * called with argument false, the contour layers will be removed. Else,
	 * contours and the coastline will be plotted for the current depth range.
	 * 
	 * @param p
	 *            If true, plot the contours.
	 * @param drawImmediately
	 *            If true, mark the pane as modified so it is redrawn.
	 */
	public void plotContours(boolean p, boolean drawImmediately) {
		plotContours = p;
		if (plotContours) {
			if (bathyGrid != null) {
				// Levels run from start to end in steps of delta, skipping exactly zero; for -3 to
				// 3 by 1 they are -3, -2, -1, 1, 2, 3.
				Range2D cr = ColorMaps.normalizeBathymetryRange(bathyGrid.getZRange());
				ContourLevels cl = new ContourLevels();	
				double val = 0;
				for(val = cr.start; val <= cr.end; val += cr.delta) {
					if(val != 0.0)
						cl.addLevel(val);
				}
				// The extra levels are negated before being added.
				ArrayList<Double> addLevels = ColorMaps.getAdditionalLevels(cr.delta);
				for(double l : addLevels)
					cl.addLevel(-1.0 * l);
				
				GridAttribute bga = new GridAttribute(cl);
				DefaultContourLineAttribute cla = new DefaultContourLineAttribute();
				cla.setLabelHeightP(.15);
				cla.setLabelFont(CONTOUR_LABEL_FONT);
				bga.getContourLevels().setDefaultContourLineAttribute(cla);
				
				bga.setColorMap(ColorMaps.createSeaMap(bathyGrid.getZRange()));
				bga.setStyle(2);
				getCartesianGraph("bathy").setData(bathyGrid, bga);
								
				// Cell edges are midpoints between points, and the two ends are pushed out by half
				// a step, so x = {0, 1, 2} gives edges {-0.5, 0.5, 1.5, 2.5}; each axis needs at
				// least two points.
				double[] x = bathyGrid.getXArray();
				double[] y = bathyGrid.getYArray();

				// add arrays of cell edges to hold contours
				int nx = x.length, ny = y.length;
				double[] xEdge = new double[nx + 1];
				double[] yEdge = new double[ny + 1];

				for (int i = 1; i < nx; i++) 
					xEdge[i] = (x[i - 1] + x[i]) * 0.5;

				for (int j = 1; j < ny; j++) 
					yEdge[j] = (y[j - 1] + y[j]) * 0.5;

				xEdge[0] = x[0] + 0.5 * (x[0] - x[1]);
				xEdge[xEdge.length - 1] = x[nx - 1] - 0.5 * (x[nx - 2] - x[nx - 1]);
				yEdge[0] = y[0] + 0.5 * (y[0] - y[1]);
				yEdge[yEdge.length - 1] = y[ny - 1] - 0.5 * (y[ny - 2] - y[ny - 1]);

				double zc = 0.001; // coastline threshold level
				// find where z crosses the zc level along edges of grid
				double[] z = bathyGrid.getZArray();
				int[][] c = new int[nx][ny];
				double hat;
				for (int i = 0; i < nx; i++) {
					for (int j = 0; j < ny; j++) {
						// z is stored with y varying fastest, hence index j + i * ny.
						hat = z[j + i * ny];
						// Each point is marked 1 at or below the 0.001 threshold and -1 above it;
						// NaN counts as above.
						if (Double.isNaN(hat))
							c[i][j] = -1;
						else if (zc >= hat)
							c[i][j] = 1;
						else
							c[i][j] = -1;
					}
				}
				
				// use double[] sized for the worst case,
				// regardless of how many points we actually use

				int count = 0;
				int npts = nx * ny;
				// Each point adds at most two segments of three entries each, so the buffers cover
				// the worst case and are trimmed to count afterwards.
				double[] xc = new double[3 * (2 * npts + nx + ny)];
				double[] yc = new double[3 * (2 * npts + nx + ny)];
				for (int i = 0; i < nx; i++) {
					for (int j = 0; j < ny; j++) {
						// for level crossings, draw coastline segments
						// as separate line elements separated by NaN
						if (i < nx - 1 && c[i][j] + c[i + 1][j] == 0) {
							xc[count] = xEdge[i + 1];
							yc[count] = yEdge[j];
							xc[count + 1] = xEdge[i + 1];
							yc[count + 1] = yEdge[j + 1];
							// The NaN entry breaks the line so that each segment is drawn on its
							// own.
							xc[count + 2] = Double.NaN;
							yc[count + 2] = Double.NaN;
							count += 3;
						}
						// The same test between y neighbours gives a horizontal segment on the
						// shared edge yEdge[j + 1].
						if (j < ny - 1 && c[i][j] + c[i][j + 1] == 0) {
							xc[count] = xEdge[i + 1];
							yc[count] = yEdge[j + 1];
							xc[count + 1] = xEdge[i];
							yc[count + 1] = yEdge[j + 1];
							xc[count + 2] = Double.NaN;
							yc[count + 2] = Double.NaN;
							count += 3;
						}
					}
				}
				LineAttribute lAttr = new LineAttribute();
				lAttr.setColor(Color.DARK_GRAY);
				lAttr.setStyle(6);
				float[] dashes = { 12.0f };
				lAttr.setDashArray(dashes);
				lAttr.setCapStyle(1);
				double[] xout = Arrays.copyOf(xc, count);
				double[] yout = Arrays.copyOf(yc, count);
				SimpleLine line = new SimpleLine(xout, yout, "Coastline");
				getCartesianGraph("zero").setData(line, lAttr);
			}
		} else {
			// Removing the renderers hides both layers, while bathyGrid is kept so contours can be
			// rebuilt later.
			getCartesianGraph("bathy").setRenderer(null);
			getCartesianGraph("zero").setRenderer(null);
		}
		// readGrid passes false and leaves the redraw to its own later steps.
		if (drawImmediately)
			getPane().setModified(true, "contours changed");
	}

	/**
	 * @return Returns true if the contour layer is showing; false otherwise.
	 */
	public boolean contoursPlotted() {
		return plotContours;
	}

	private String eventHours(int t) {
		String result = null;
		calendar.clear();
		// The time is truncated to whole seconds, so 3725.9 s becomes 01:02:05; mostGrid must be
		// non-null, which updateTimeLabel checks before calling.
		calendar.set(GregorianCalendar.SECOND, (int) mostGrid.getTime(t));
		result = df.format(calendar.getTime());
		return result;
	}
	
	public void closeFile() {
		// The fields keep their references after closing; readGrid replaces them.
		if (mostGrid != null)
		mostGrid.close();
		if (uGrid != null) uGrid.close();
		if (vGrid != null) vGrid.close();
	}

	public void showTopography(boolean b) {
		if (b) {
			// Index 0 puts the topography layer first in the pane, and the amplitude map and color
			// bar get the current cmap again.
			getPane().add(getLayer("topo"), 0);
			titleLabel.setColor(Color.BLACK);
			ga.setColorMap(cmap);
			colorBar.setColorMap(cmap);
			colorBar.invalidate();
		} else getPane().remove(getLayer("topo"));
	}
	
	public void setGaugeLocation(double lon, double lat) {
		gaugeLon = lon;
		gaugeLat = lat;
	}
	
	/**  This sets the color map to be a red-blue linear colormap
	 *
	 */
	public void setColorMapDefault() {
		setColorMap(ColorMaps.createRedBlueMap());
		colorMapType = CMLINEAR;
	}

	/**  This sets the color map to be a red-blue log colormap
	 *
	 */
	public void setColorMapLog() {
		EnumeratedColorMap c = ColorMaps.createRedBlueMap();
		// The values are symmetric about zero and spaced roughly logarithmically, giving fine
		// bands near zero and coarse ones out to ±1000.
		c.setEnumeratedValues(new double[]{-1000.0, -900.0, -800.0, -700.0, -600.0, -500.0, -450.0, -400.0, -350.0, -300.0, -250.0, -200.0, -150.0, -100.0, -50.0, -20.0, -10.0, -5.0, -2.0, -1.0, -0.5, -0.2, -0.1, -0.05, -0.02, -0.01, 0.0, 0.01, 0.02, 0.05, 0.1, 0.2, 0.5, 1.0, 2.0, 5.0, 10.0, 20.0, 50.0, 100.0, 150.0, 200.0, 250.0, 300.0, 350.0, 400.0, 450.0, 500.0, 600.0, 700.0, 800.0, 900.0, 1000.0});
		setColorMap(c);
		colorMapType = CMLOG;
	}

	private void updateTimeLabel() {
		// The label is empty when no grid is loaded or the grid has no steps; otherwise step 0 of
		// 120 shows as "Time step: 1 of 120".
		int tscount = mostGrid != null ? mostGrid.getNumberOfTimeSteps() : 0;
		String ttl = tscount > 0 ? String.format("Time step: %d of %d   ---   hrs:min:sec after event: %s", 
				timeStep + 1, tscount, eventHours(timeStep)) : "";
		timeLabel.setText(ttl);
	}
	
	/**
	 * This class responds to mouse double clicks on the amplitude map and tells
	 * the timeseries panel to show the timeseries at that location.
	 */
	private class TimeseriesMouseHandler extends MouseAdapter {
	
		final SAnimPanel panel;
		public TimeseriesMouseHandler(SAnimPanel p) {
			panel = p;
		}
		@Override
		public void mouseEntered(MouseEvent event) {
			requestFocusInWindow();
		}
		@Override
		public void mouseClicked(MouseEvent event) {
			// Only a left-button double click moves the timeseries location; every click still
			// requests focus.
			if(event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2) {
				Layer layer = getLayer("amp");
				CartesianGraph graph = getCartesianGraph("amp");
				// Pixel coordinates are converted to physical and then to user coordinates through
				// the amplitude layer and graph.
				double x = graph.getXPtoU(layer.getXDtoP(event.getX()));
				double y = graph.getYPtoU(layer.getYDtoP(event.getY()));
				if(mrp == null) mrp = (MostResultsPanel)SwingUtilities.getAncestorOfClass(
						MostResultsPanel.class, panel);
				if (mrp != null) {
					Point2D.Double pt = new Point2D.Double(x,y);
					mrp.setTimeseriesLocation(pt);
				}
			}
			requestFocusInWindow();
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		String propname = event.getPropertyName();
		if("timeStep".equals(propname)) {
			// Each open grid loads the new step; an IO failure is logged and the label is still
			// updated.
			timeStep = ((Number)event.getNewValue()).intValue();
			try {
				if (mostGrid != null) mostGrid.loadTimeStep(timeStep);
				if (uGrid != null) uGrid.loadTimeStep(timeStep);
				if (vGrid != null) vGrid.loadTimeStep(timeStep);
			} catch (IOException ex) {
				SiftShare.log.log(Level.WARNING, null, ex);
			}
			updateTimeLabel();
		} else if("timeseriesLocation".equals(propname)) {
			if(sp != null) {
				// A null location hides the marker by giving it NaN coordinates.
				if(event.getNewValue() == null) {
					sp.setX(Double.NaN);
					sp.setY(Double.NaN);
				} else {
					Point2D.Double pt = (Point2D.Double)event.getNewValue();
					sp.setX(pt.x);
					sp.setY(pt.y);
					SiftShare.log.log(Level.FINE, "Setting ts location: {0}", pt);
				}
			}
		}
		// The superclass sees every event, including those handled here.
		super.propertyChange(event);
	}

	@Override
	protected JPopupMenu createPopupMenu() {
		JPopupMenu menu = super.createPopupMenu();
		JMenuItem citem =  new JRadioButtonMenuItem(new AbstractAction("Linear Scale Colormap") {
			@Override
			public void actionPerformed(ActionEvent e) {
				setColorMapDefault();
			}
		});
		JMenuItem ritem = new JRadioButtonMenuItem(new AbstractAction("Log Scale Colormap"){
			@Override
			public void actionPerformed(ActionEvent e) {
				setColorMapLog();
			}
		});

		JMenuItem depthitem = new JCheckBoxMenuItem(new AbstractAction("Show Depth Contours"){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Toggles the contours based on the current state rather than on the check box,
				// and redraws at once.
				if (plotContours)
					plotContours(false, true);
				else
					plotContours(true, true);
			}
		});
		
		// The group makes the linear and log items exclusive.
		ButtonGroup bg = new ButtonGroup();
		citem.setSelected(colorMapType == CMLINEAR);
		ritem.setSelected(colorMapType == CMLOG);
		bg.add(citem);
		bg.add(ritem); 

		menu.addSeparator();
		menu.add(citem);
		menu.add(ritem);
		menu.addSeparator();
		depthitem.setSelected(plotContours);
		menu.add(depthitem);

		return menu;
	}
	
	@Override
	public void modelStarted(final ModelEvent me) {
		CMIUtil.runOnDispatchThread(new Runnable() {
			@Override
			public void run() {
				updateResults(true);
			}
		});
	}

	@Override
	public void modelUpdate(final ModelEvent me) {
		CMIUtil.runOnDispatchThread(new Runnable() {
			@Override
			public void run() {
				// Events for any site other than the current one are ignored.
				if (!me.getSourceModel().equals(getCurrentSite()))
					return;
				// On the first such update the grids are read in full; after that only their time
				// axes are extended and the label refreshed.
				if (me.getStatus() == 101 && me.getTimesteps() > 0) {
					if(mostGrid == null)
						readGrid();
					else {
						mostGrid.updateTimeAxis();
						if (uGrid != null) uGrid.updateTimeAxis();
						if (vGrid != null) vGrid.updateTimeAxis();
						updateTimeLabel();
					}
				}
			}
		});
	}


	@Override
	public void modelStopped(final ModelEvent me) {
		CMIUtil.runOnDispatchThread(new Runnable() {
			@Override
			public void run() {
				// With no time steps the grids are read again from scratch; otherwise only their
				// time axes are extended.
				if (me.getTimesteps() == 0) {
					SiftShare.log.fine("rec modelStopped");
					readGrid();
				} else {
					if (mostGrid != null) mostGrid.updateTimeAxis();
					if (uGrid != null) uGrid.updateTimeAxis();
					if (vGrid != null) vGrid.updateTimeAxis();
				}
				updateTimeLabel();
			}
		});
	}

	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	public void removeActionListener(ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}

	protected void fireActionPerformed(String command) {
		Object[] listeners = listenerList.getListenerList();
		ActionEvent e = null;

		// The listener list stores class and listener pairs, so it is walked backwards two at a
		// time and the last listener added is notified first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ActionListener.class) {
				// One event is created on first need and shared by all listeners.
				if (e == null) {
					String actionCommand = command;
					e = new ActionEvent(this,
							ActionEvent.ACTION_PERFORMED, actionCommand);
				}
				((ActionListener) listeners[i + 1]).actionPerformed(e);
			}
		}
	}
}
