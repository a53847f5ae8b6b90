package gov.priretec.tsunami.cmi;

import gov.priretec.pmel.sgt.ContourLevels;
import gov.priretec.pmel.sgt.DefaultContourLineAttribute;
import gov.priretec.pmel.sgt.GridAttribute;
import gov.priretec.pmel.sgt.SGLabel;
import gov.priretec.pmel.util.Point2D;
import gov.priretec.pmel.util.Range2D;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.filechooser.FileFilter;

/**
 * Graphics panel that shows bathymetry grids as a topography layer and
 * a bathymetry layer.
 */
public final class SBathyGridsPanel extends ResultGraphicsPanel {

	/**
	 * Informative text at bottom of grid drawing area
	 */
	private final SGLabel infoLabel;
	
	/**
	 * Style of plot: 4 for contour map, 3 for raster map
	 */
	private int plotStyle = 4;

	/**
	 * Cached reference to currently displayed Grid
	 */
	private BathyGrid currentGrid;
	
	
	
	/**
	 * Create and intialize 
	 */
	public SBathyGridsPanel() {
		super();
		// construct the bathymetry and topography layers
		getLayer("bathymetry");
		getLayer("topography");
		// construct info label
		infoLabel = new SGLabel(
				"info label", "",
				0.14, new Point2D.Double(xSize/2, ySize-0.35), 
				1, 1);
		this.addLabel(infoLabel);
	}

	/**
	 * Read the currently selected grid and display
	 */
	@Override
	public void readGrid() {
		if(getCurrentSite() == null) return;
		// read grid - results in a sub sampled BathyGrid
		Range2D zr = null;
		try {
			currentGrid = getCurrentSite().getBathyGrid(
					getGridSelectorControl().getSelectedGrid()).
					subsampleToMaxSize(MAX_GRID_DISPLAY_SIZE);
			// compute max and min of grid data
			zr = currentGrid.getZRange();
			SiftShare.log.info("Bathy range: " + zr);
		} catch (IOException ex) {
			SiftShare.log.log(Level.SEVERE,"error loading grid bathymetry",ex);
			return;
		}           
		// Set the title for this grid, include the name of the site
		// and the letter of the grid
		String gridTitle = String.format("%s %s-Grid Bathymetry [m]",
				getCurrentSite().getName(),
				BathyGrid.getGridLetter(getGridSelectorControl().getSelectedGrid()));
		setTitle(gridTitle);                          
		try {
			infoLabel.setText(currentGrid.getGridFile().getCanonicalPath());
		} catch (IOException ex) {
			SiftShare.log.warning(ex.toString());
			infoLabel.setText(currentGrid.getGridFile().toString());
		}		
		setAxes(currentGrid);
		infoLabel.setLocationP(new Point2D.Double(xSize/2, ySize-0.35));
		// Create the contour levels.
		double[] dv = {0.001, 0.01, 5, 10, 15, 20, 25, 50, 75, 100, 200, 300, 400, 
				500, 600, 700, 800, 900, 1000, 1500, 2000, 2500, 3000, 3500, 4000};
		ContourLevels cl = ContourLevels.getDefault(dv);
		// shows the contour line
		DefaultContourLineAttribute cla = cl.getDefaultContourLineAttribute(); 
		cla.setColor(new Color(1,1,1,64));
		cla.setLabelColor(new Color(1,1,1,64));
		cla.setWidth(0.1f);
		cla.setLabelHeightP(0.15);        
		// construct a topography grid attribute
		GridAttribute bga = new GridAttribute(cl);
		// Create a color palette
		EnumeratedColorMap mp = ColorMaps.getTopographyPalm_Springs_5ColorMap();
		mp.setEnumeratedValues(dv);    // set levels 
		bga.setColorMap(mp);
		bga.setStyle(plotStyle);
		// assign the Grid to the topography graph
		getCartesianGraph("topography").setData(currentGrid, bga);
		// Plot bathymetry.
		Range2D cr = ColorMaps.normalizeBathymetryRange(currentGrid.getZRange());
		ContourLevels bcl = ContourLevels.getDefault(cr);
		ArrayList<Double> addLevels = ColorMaps.getAdditionalLevels(cr.delta);
		for(double l: addLevels) {
			bcl.addLevel(-1*l);
		}    
		// Create the bathymetry grid attribute
		GridAttribute ga = new GridAttribute(bcl);
		// Set the HeightP of the Label
		DefaultContourLineAttribute dcla = new DefaultContourLineAttribute();
		dcla.setLabelHeightP(0.15);
		dcla.setLabelFont(CONTOUR_LABEL_FONT);
		ga.getContourLevels().setDefaultContourLineAttribute(dcla);
		ga.setColorMap(ColorMaps.createSeaMap(cr));
		ga.setStyle(plotStyle);
		if(plotStyle == 3) {
		}
		// set its data on the Bathymetry graph
		getCartesianGraph("bathymetry").setData(currentGrid, ga);
		plotBoxes();
		resetZoom();
	}
	
	/**
	 * Save the panel image to a PNG file chosen by the user
	 */
	@Override
	public void saveImageToFile() {
		JFileChooser chooser = new JFileChooser(CMIUtil.workingDirName);
		chooser.setDialogTitle("Save image as (.png)");
		chooser.setFileFilter(new FileFilter() {
				public boolean accept(File f) {
					if (f.isDirectory()) {
						return true;
					}
					String name = f.getName();
					int idx = name.lastIndexOf('.');
					if (idx >0 && name.substring(idx+1,name.length()).equals("png") ) {
						return true;
					}
					return false;
				}
				public String getDescription() {
					return "PNG Files";
				}
		});
		int result = chooser.showSaveDialog(this);
		if( result == JFileChooser.APPROVE_OPTION) {
			savePanelImage(chooser.getSelectedFile(), false, false, true);
		}				
	}
	/**
	 * Called in response to a menu choice to save the current
	 * grid to NetCDF file.
	 */
	public void saveAsNetCDF() {	
		if(currentGrid == null || getCurrentSite() == null) return;
		String filename = currentGrid.getFileName().replaceFirst("[.][^.]+$", "") + ".nc";
		JFileChooser chooser = new JFileChooser(getCurrentSite().getDirName());
		chooser.setSelectedFile(new File(getCurrentSite().getDirName(),filename));
		chooser.setDialogTitle("Save as NetCDF (.nc)");
		chooser.setFileFilter(new FileFilter() {
				public boolean accept(File f) {
					if (f.isDirectory()) {
						return true;
					}
					String name = f.getName();
					int idx = name.lastIndexOf('.');
					if (idx >0 && name.substring(idx+1,name.length()).equals("nc") ) {
						return true;
					}
					return false;
				}
				public String getDescription() {
					return "NetCDF Files";
				}
		});
		int result = chooser.showSaveDialog(this);
		if( result == JFileChooser.APPROVE_OPTION) {
			try {
				currentGrid.saveAsNetCDF(chooser.getSelectedFile(), false);
			} catch (IOException ex) {
				SiftShare.log.log(Level.SEVERE,"Error saving bathy file to netCDF", ex);
			}
		}		
	}
	/**
	 * Called in response to a menu choice to save the current
	 * grid to GeoTIFF file.
	 */
	public void saveAsGeoTIFF() {	
		if(currentGrid == null || getCurrentSite() == null) return;
		String filename = currentGrid.getFileName().replaceFirst("[.][^.]+$", "") + ".tif";
		JFileChooser chooser = new JFileChooser(getCurrentSite().getDirName());
		chooser.setSelectedFile(new File(getCurrentSite().getDirName(),filename));
		chooser.setDialogTitle("Save as GeoTIFF (.tif)");
		chooser.setFileFilter(new FileFilter() {
				public boolean accept(File f) {
					if (f.isDirectory()) {
						return true;
					}
					String name = f.getName();
					int idx = name.lastIndexOf('.');
					if (idx >0 && name.substring(idx+1,name.length()).equals("tif") ) {
						return true;
					}
					return false;
				}
				public String getDescription() {
					return "GeoTIFF Files";
				}
		});
		int result = chooser.showSaveDialog(this);
		if( result == JFileChooser.APPROVE_OPTION) {
			try {
				currentGrid.saveAsGeoTIFF(chooser.getSelectedFile());
			} catch (IOException ex) {
				SiftShare.log.log(Level.SEVERE,"Error saving bathy file to GeoTIFF", ex);
			}
		}		
	}
	
	/**
	 * Overrides parent to add save and plot style options
	 * to the popup menu.
	 * @return the popup menu
	 */
	@Override
	protected JPopupMenu createPopupMenu() {
		// call the parent Method
		JPopupMenu menu = super.createPopupMenu();
		JMenuItem snitem = new JRadioButtonMenuItem(new AbstractAction("Save As NetCDF") {
            public void actionPerformed(ActionEvent e) {
            	saveAsNetCDF();
            }
        });
		JMenuItem sgitem = new JRadioButtonMenuItem(new AbstractAction("Save As GeoTIFF") {
            public void actionPerformed(ActionEvent e) {
            	saveAsGeoTIFF();
            }
        });
		JMenuItem citem = new JRadioButtonMenuItem(new AbstractAction("Contour map") {
            public void actionPerformed(ActionEvent e) {
            	plotStyle = 4;
            	readGrid();
            }
        });
		JMenuItem ritem = new JRadioButtonMenuItem(new AbstractAction("Raster map") {
            public void actionPerformed(ActionEvent e) {
            	plotStyle = 3;
            	readGrid();
            }
        });
		ButtonGroup bg = new ButtonGroup();
		citem.setSelected(plotStyle == 4);
		ritem.setSelected(plotStyle == 3);
		bg.add(citem);
		bg.add(ritem);
		menu.add(snitem);
		menu.add(sgitem);
		menu.addSeparator();
		menu.add(citem);
		menu.add(ritem);
		
		return menu;
	}
	
	
	
}
