/*
 * Loads a bathymetry grid from a netCDF file, an Esri ASCII raster or the MOST text format, and
 * derives new grids, exports and a CFL time-step estimate from it. Construction reads only the
 * axes through readGridHeaders. That leaves either an open netCDF handle or a reader positioned at
 * the first data row. readBathymetryGrid then fills the depth array from that open source and
 * closes it, and getZArray and getZRange call it lazily. Depths are kept in one flat array laid
 * out longitude-major, with cell (i, j) at index nLat*i + j, and every reader, writer and
 * calculation here uses that layout.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.pmel.sgt.dm.SGTData;
import gov.priretec.pmel.sgt.dm.SGTGrid;
import gov.priretec.pmel.sgt.dm.SimpleGrid;
import gov.priretec.pmel.util.Range2D;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import ucar.ma2.Array;
import ucar.ma2.ArrayFloat;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.MAMath;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;
import ucar.nc2.dt.grid.GeoGrid;
import ucar.nc2.dt.grid.GridDataset;
import ucar.nc2.geotiff.GeoTiffCWM;

public class BathyGrid extends GeoGrid2D implements Cloneable {
    /**
     * Grid levels: getGridLetter and parseGridIdentifier map A, B and C to and from these values,
     * while PGRID (0) has no letter.
     */
    public static final int CGRID = 3; // innermost grid
    public static final int BGRID = 2;
    public static final int AGRID = 1;
    public static final int PGRID = 0;
    
    public static final int INNERMOST_GRID = CGRID;
    public static final int OUTERMOST_GRID = AGRID;

    
    // bathy file handling
    private File bathyFile = null;
    /**
     * Multiplier applied to every value read from the file. It is -1 for netCDF and MOST sources
     * and stays 1 for Esri ASCII rasters; saveAsNetCDF multiplies by it again, so invert=false
     * writes values with the file's own sign.
     */
    private double bathymetryInvert = 1.0;
    /**
     * Reader left open by the text header parsers, positioned just after the header so
     * readBathymetryGrid can continue with the data rows; null once the content is read or a read
     * fails.
     */
    private BufferedReader openFile = null;
    /**
     * netCDF handle kept open between the header read and the content read; null for text files
     * and after the content is read.
     */
    private NetcdfFile nc = null;
    /**
     * Results of computeMaxTimeStep, kept until maxDeltaTCalculated is set; maxDeltaTX and
     * maxDeltaTY are the lon and lat indices of the limiting cell.
     */
    private double maxDeltaT;
    private double maxDeltaTDepth;
    private int maxDeltaTX;
    private int maxDeltaTY;
    private boolean maxDeltaTCalculated = false;
    
  // holds subsampled bathymetry when large originals are loaded. Save  
  // for possible re-use to avoid re-reading and re-subsampling each time    
    private BathyGrid subsampledCache = null;
    /**
     * The maxDimension the cache was built for; a call with a different limit rebuilds the cache
     * and replaces it.
     */
    private int subsampledDimension = 0;

    /**
     * Value marking missing cells in Esri rasters. NaN means none was given, and because NaN never
     * compares equal, no cell is then treated as missing.
     */
    private float nodata = Float.NaN;

    /**
     * Reads both the headers and the depth values during construction.
     */
    public BathyGrid(File bathyf) throws IOException {
        this(bathyf, true);
    }
    /**
     * With readBathyContent false only the axes are read; depths load on the first getZArray or
     * getZRange call, from the source left open here.
     */
    public BathyGrid(File bathyf, boolean readBathyContent) throws IOException {
        bathyFile = bathyf;
        fileName = id_ = bathyf.getPath();
        readGridHeaders();
        if (readBathyContent) {
            readBathymetryGrid();
        }
    }
    
   // Cloning a grid. This will avoid having to read it from disk if
   // it's already been read
    public BathyGrid(BathyGrid g) {
        // Copies arrays obtained through g's getters, so g's depths are loaded from disk first if
        // they were not yet read; x and y ranges are recomputed from the copied axes.
        this.bathyFile = new File(g.getGridFile(), ""); // clone ok
        grid = g.getZArray().clone();
        Range2D rd = g.getZRange();
        zRange_ = new Range2D(rd.start, rd.end); // Range2D doesn't implement clone
        lats = g.getYArray().clone();
        lons = g.getXArray().clone();
        nLon = lons.length;
        nLat = lats.length;
        xRange_ = getRange(lons);
        yRange_ = getRange(lats);
    }
    
   // Used in subsampling large bathymetry grids
   private BathyGrid(double[] lons, double[] lats, double[] depths, File bathyFile) {
   	    // Takes the arrays as given, without copying; depths must already follow the nLat*i + j
   	    // layout for these axis lengths.
   	    this.lons = lons;
        this.lats = lats;
        this.grid = depths;
        this.nLon = lons.length;
        this.nLat = lats.length;
        this.bathyFile = bathyFile;
        this.id_ = bathyFile.getPath();
        
        // The depth range is taken over the raw values before the axes are normalized; NaN fails
        // both comparisons, so it never becomes the minimum or maximum.
        double minDepth = Double.POSITIVE_INFINITY;
        double maxDepth = Double.NEGATIVE_INFINITY;
        for (int i=0; i < grid.length; i++) {
            if(minDepth > grid[i]) minDepth = grid[i];
            if(maxDepth < grid[i]) maxDepth = grid[i];
        }  
        
        // in case the grid has a wraparound problem, normalize lons to -180:180
        // normalize lats to north at the top, south at the bottom
        normalizeLons();
        flipLat();
        
        zRange_ = new Range2D(minDepth, maxDepth);
        xRange_ = getRange(lons);
        yRange_ = getRange(lats);        
    }

    // create a new bathymetry grid in MOST format from given data. Used for
    // exporting new grids that have been flipped or subsampled
    public static BathyGrid createNew(File file, double[] lons, double[] lats, 
            double[][] depths) throws IOException {
        // US locale and no grouping keep the output parseable by Double.parseDouble in
        // readMOSTFormatHeader; coordinates keep up to 8 fraction digits and depths 3.
        NumberFormat coordFormat = NumberFormat.getNumberInstance(Locale.US);
        coordFormat.setMaximumFractionDigits(8);
        coordFormat.setGroupingUsed(false);
        NumberFormat depthFormat = NumberFormat.getNumberInstance(Locale.US);
        depthFormat.setMaximumFractionDigits(3);
        depthFormat.setGroupingUsed(false);
        
        FileWriter pw = new FileWriter(file);
        try {
            // Header line holds the two axis lengths, e.g. " 3 2" for three longitudes and two
            // latitudes.
            pw.write(" " + lons.length + " " + lats.length + "\n");
            // longitudes first
            for (int i = 0; i < lons.length; i++) {
                pw.write(coordFormat.format(lons[i]));
                pw.write('\n');
            }
            // latitudes next
            for (int j = lats.length - 1; j >= 0; j--) {
                pw.write(coordFormat.format(lats[j]));
                pw.write('\n');
            }
            // zs next, a row of lons at a time
            for (int j = lats.length - 1; j >= 0; j--) {
                for (int i = 0; i < lons.length; i++) {
                    pw.write(' ');
                    pw.write(depthFormat.format(depths[i][j]));
                }
                pw.write('\n');
            }
        } finally {
            pw.close();
        }
        // Reopens the written file as a full grid, headers and depths, so the result goes through
        // the same parsing as any loaded file.
        return new BathyGrid(file);
    }
    
    // Look for additional versions of this bathy file that are identical
    // except for added stuff at the end. Example: the original grid file is
    // cacsbathgrid.most. This may have processed versions ssl21, lr, ud
    // Returns list of the versions, including the original file
    public List<String> getVersions() {
       List<String> result = new ArrayList<String>();
       String base = bathyFile.getName();
       // Strips from the last dot, then each known suffix once, in this order. For example,
       // "cacsud.most" becomes "cacsud" and then "cacs", and the glob "cacs*" in the same
       // directory matches the original and its derived files.
       base = stripFromEnd(base, ".");
       if (base.endsWith("ssl21")) {
           base = stripFromEnd(base, "ssl21");
       }
       if (base.endsWith("ssl")) {
           base = stripFromEnd(base, "ssl");
       }
       if (base.endsWith("lr")) {
           base = stripFromEnd(base, "lr");
       }
       if (base.endsWith("ud")) {
           base = stripFromEnd(base, "ud");
       }
       if (base.endsWith("pos")) {
           base = stripFromEnd(base, "pos");
       }
       // Listing errors are swallowed, so the result may be partial or empty instead of an
       // exception.
       try (DirectoryStream<Path> stream = 
       		Files.newDirectoryStream(bathyFile.getParentFile().toPath(), base + "*")) {
               for (Path entry: stream) {
               result.add(entry.toString());
           }
       } catch (DirectoryIteratorException | IOException ignore) {
           // I/O error encountered during the iteration, ignore
       }
       return result;
    }
    public String stripFromEnd(String s, String endString) {
        // Cuts at the last occurrence of endString even when it is not at the end; getVersions
        // checks endsWith before every call except the "." one.
        int end = s.lastIndexOf(endString);
        return (end == -1) ? s : s.substring(0, end);
    }
    
    public BathyGrid ssfilt() throws IOException {
       // Runs SSFilter over this grid with parameters 2.1 and 0.0 and logs the count it returns;
       // the values are then written as a new MOST file with "ssl21" before ".most", e.g.
       // cacs.most becomes cacsssl21.most.
       int numpts = SSFilter.filterBathymetry(this, 2.1, 0.0);
       SiftShare.log.info("SSFilter: Number of points changed: " + numpts); 
            
       double[][] newd = new double[lons.length][lats.length];
       for (int i = 0; i < lons.length; i++) {
           for (int j = 0; j < lats.length; j++) {
               // Negation undoes the -1 applied on reading, so for MOST and netCDF sources the new
               // file keeps the source file's sign.
               newd[i][j] = -1.0*grid[lats.length*i + j];
           }
       }
       // create new name based on old name. E.g. cacs.most->cacsssl21.most
       String fileName = bathyFile.getName();
       int idx = fileName.lastIndexOf('.');
       if (idx == -1) {
           fileName += ("ssl21.most");
       } else {
           fileName = fileName.substring(0, idx) + "ssl21.most"; // remove ext
       }
       File file = new File(bathyFile.getParent(), fileName);
       return createNew(file, lons, lats, newd);
    }
    public BathyGrid flipUpDown() throws IOException {
       // Makes sure the depths are present; it returns at once if they already are.
       readBathymetryGrid();
       double[][] ud = new double[lons.length][lats.length];
       for (int i = 0; i < lons.length; i++) {
           for (int j = 0; j < lats.length; j++) {
               // Row j goes to nLat-1-j, reversing values along latitude while the lats axis is
               // written unchanged; with nLat 4, row 0 goes to 3 and row 3 to 0.
               ud[i][lats.length - j - 1] = -1.0 * grid[lats.length * i + j];
           }
       }
       // create new name based on old name. E.g. cacs.most->cacsud.most
       String fileName = bathyFile.getName();
       int idx = fileName.lastIndexOf('.');
       if (idx == -1) {
            fileName += ("ud.most");
       } else {
           fileName = fileName.substring(0, idx) + "ud.most"; // remove ext
       }
       File file = new File(bathyFile.getParent(), fileName);
       return createNew(file, lons, lats, ud);
    }
    public BathyGrid flipLeftRight() throws IOException {
       readBathymetryGrid();
        double[][] ud = new double[lons.length][lats.length];
       for (int i = 0; i < lons.length; i++) {
           for (int j = 0; j < lats.length; j++) {
               // Column i goes to nLon-1-i, reversing values along longitude while the lons axis
               // is unchanged; the output name gains "lr".
               ud[lons.length - i - 1][j] = -1.0 * grid[lats.length * i + j];
           }
       }
       String fileName = bathyFile.getName();
       int idx = fileName.lastIndexOf('.');
       if (idx == -1) {
            fileName += ("lr.most");
       } else {
           fileName = fileName.substring(0, idx) + "lr.most"; // remove ext
       }
       File file = new File(bathyFile.getParent(), fileName);
       return createNew(file, lons, lats, ud);
    }
    
    public BathyGrid invert() throws IOException {
       readBathymetryGrid();
        double[][] ud = new double[lons.length][lats.length];
       for (int i = 0; i < lons.length; i++) {
           for (int j = 0; j < lats.length; j++) {
               // Values are written without the negation used by the other exports, so a source
               // read with bathymetryInvert -1 comes back with every sign flipped. For example, a
               // file depth of 100 is stored as -100 and written as -100; the output name gains
               // "pos".
               ud[i][j] = grid[lats.length * i + j];
           }
       }
       // create new name based on old name. E.g. cacs.most->cacspos.most
       String fileName = bathyFile.getName();
       int idx = fileName.lastIndexOf('.');
       if (idx == -1) {
            fileName += ("pos.most");
       } else {
           fileName = fileName.substring(0, idx) + "pos.most"; // remove ext
       }
       File file = new File(bathyFile.getParent(), fileName);
       return createNew(file, lons, lats, ud);
    }

    
    // convert integer grid identifier (PGRID, AGRID, BGRID, CGRID) to a
    // string so we can create things like "BBC"
    public static String getGridLetter(int gridIdentifier) {
        // PGRID and any other unknown value fall to the default, e.g. 0 gives "0".
        switch (gridIdentifier) {
            case AGRID: return "A";
            case BGRID: return "B";
            case CGRID: return "C";
            default: return Integer.toString(gridIdentifier);
        }
    }
    
    // given a letter A-C, return the associated integer value as in
    // AGRID, BGRID, CGRID
    public static int parseGridIdentifier(String strGridId) {
        // Only the first character counts, case-insensitively, so "b" and "Bgrid" both give BGRID;
        // anything else gives -1, and an empty string throws from charAt.
        switch (Character.toUpperCase(strGridId.charAt(0))) {
            case 'A':
                return AGRID;
            case 'B':
                return BGRID;
            case 'C':
                return CGRID;
            default:
                return -1;
        }
    }
    
    /**
     * Returns the bathymetry file name
     */
    public String getFileName() {
        return (bathyFile != null) ? bathyFile.getName() : null;
    }
    public String getFilePath() {
        return (bathyFile != null) ? bathyFile.getPath() : null;
    }
    
    private boolean isBathyLoaded() {
        if (grid == null) {
            return false; // grid hasn't been loaded at all            
        }
        // Counts as loaded only when the array exists and its length equals nLon*nLat; after
        // subsampleToMaxSize nulls it, the next read goes back to the file.
        return (grid.length == (nLon * nLat));
    }
    
    public void saveAsNetCDF(File ncFile, boolean invert) throws IOException {
        // Define netCDF dimensions, variables, and attributes
        NetcdfFileWriter ncfw = 
        NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, 
                                    ncFile.getPath(), null);
        // All dimensions, variables and attributes must be defined before create(); values can
        // only be written after it.
        Dimension lonDim = ncfw.addDimension(null, "lon", lons.length);
        Dimension latDim = ncfw.addDimension(null, "lat", lats.length);
        
        ArrayList<Dimension> dimList = new ArrayList<Dimension>();
        dimList.add(lonDim);
        Variable lonVar = ncfw.addVariable(null, "lon", 
                                             DataType.DOUBLE, dimList);
        dimList.clear();
        dimList.add(latDim);
        Variable latVar = ncfw.addVariable(null, "lat", 
                                             DataType.DOUBLE, dimList);
        dimList.clear();
        dimList.add(latDim);
        dimList.add(lonDim);
        // bathy is dimensioned (lat, lon), latitude-major, which is the transpose of the in-memory
        // layout, so the loops below copy grid[nLat*i + j] into depsarr(j, i).
        Variable bathVar = ncfw.addVariable(null, "bathy", 
                                             DataType.FLOAT, dimList);

       
        // Add element Attributes
        lonVar.addAttribute(new Attribute("long_name", "Longitude"));
        lonVar.addAttribute(new Attribute("units", "degrees_east"));
        latVar.addAttribute(new Attribute("long_name", "Latitude"));
        latVar.addAttribute(new Attribute("units", "degrees_north"));
        bathVar.addAttribute(new Attribute("long_name", "Grid Bathymetry"));
        bathVar.addAttribute(new Attribute("units", "meters"));
        bathVar.addAttribute(new Attribute("_FillValue", -1.0e34f));
        bathVar.addAttribute(new Attribute("missing_value", -1.0e34f));
        
        // Global Attributes
        ncfw.addGroupAttribute(null, new Attribute("Conventions", "CF1.0"));
        ncfw.addGroupAttribute(null, new Attribute("title", "MOST bathymetry grid"));
        
        //  Create netCDF file
        ncfw.create();
        
        //  Populate the netCDF elements
        try {
            ncfw.write(lonVar, Array.factory(lons));
            ncfw.write(latVar, Array.factory(lats));
        
            int nLon = getXSize();
            int nLat = getYSize();
            ArrayFloat.D2 depsarr = new ArrayFloat.D2(lats.length, lons.length);
            // With invert false, the stored value times bathymetryInvert restores the file's own
            // sign; with invert true it is negated. For example, a MOST depth of 100 is stored as
            // -100 and written as 100 or -100.
            if (invert) {
               for (int j = 0; j < nLat; j++) {
                   for (int i = 0; i < nLon; i++) {
                       depsarr.set(j, i, (float)(-1.0 * bathymetryInvert * grid[nLat * i + j]));
                   }
               }    
            } else {
               for (int j = 0; j < nLat; j++) {
                   for (int i = 0; i < nLon; i++) {
                       depsarr.set(j, i, (float)(bathymetryInvert * grid[nLat * i + j]));
                   }
               }    
            }
            
            ncfw.write(bathVar, depsarr);
        } catch (InvalidRangeException ex) {
            SiftShare.log.log(Level.SEVERE, "Error creating bathy netcdf file", ex);
            throw new IOException(ex);
        } finally {
            // close runs even when a write fails, releasing the file before the IOException
            // propagates.
            ncfw.close();
        }
    }

     public void saveAsGeoTIFF(File gtFile) throws IOException {
       // write a netCDF copy next to the target (extension replaced by ".nc")
       // so the Unidata libraries can convert it to GeoTIFF
        String filename = gtFile.getPath().replaceFirst("[.][^./\\\\]+$", "") + ".nc"; 
        File ncFile = new File(filename);
        // Written with invert=true, so the GeoTIFF carries values with the opposite sign to the
        // source file; the .nc copy stays next to the target afterwards.
        saveAsNetCDF(ncFile, true);
        GridDataset gridDs = GridDataset.open(filename);
        try {
            GeoGrid g = gridDs.findGridByName("bathy");

            GeoTiffCWM gtw = new GeoTiffCWM(gtFile.getCanonicalPath());
            try {
                SiftShare.log.info("Saving GeoTIFF... grid: " + g.getInfo() + 
                        " to file: " + gtFile.getCanonicalPath());
                // Only the first time and level slice is written; an IllegalArgumentException from
                // the writer is rethrown as an IOException.
                gtw.writeGrid(gridDs, g, g.readYXData(0, 0), false);
            } catch (IllegalArgumentException iae) {
                throw new IOException(iae);
            } finally {
                gtw.close();
            }
        } finally {
            gridDs.close();
        }
     }
     
    /**
     * Tries netCDF first, and any exception there, including missing lon or lat variables, falls
     * back to text parsing. For text, the first line is peeked with mark/reset: a leading "ncols"
     * selects the Esri parser, and anything else selects the MOST parser. The reader stays open in
     * openFile so that readBathymetryGrid can read the data rows.
     */
    private void readGridHeaders() throws IOException {
        try {
            nc = NetcdfFile.open(bathyFile.getPath());
            lons = toDoubleArray(nc.findVariable("lon").read());
            lats = toDoubleArray(nc.findVariable("lat").read());
            nLon = lons.length;
            nLat = lats.length;

            // netCDF values are negated on read, the same as MOST values.
            bathymetryInvert = -1.0;
        } catch (Exception ignore) {
           //The file is not a Netcdf file so assume it is ASCII
            if (nc != null) {
                nc.close();
                nc = null;
            }
            FileReader fr = new FileReader(bathyFile);
            BufferedReader br = new BufferedReader(fr);
            try {
                // Marking before the first read lets reset rewind the stream, so the chosen parser
                // reads the first line again itself.
                br.mark(4096);
                String inputLine;
                if((inputLine = br.readLine()) != null) {
                    br.reset();
                    if(inputLine.toLowerCase().startsWith("ncols"))
                        readAsciiRasterHeader(br);
                    else
                        readMOSTFormatHeader(br);
                }
                else{
                    throw new IOException("no content found in input file");
                }
            } catch (IOException | RuntimeException e) {
                // The reader is closed only on failure; on success it is kept for the data rows.
                br.close();
                throw e;
            }
            //Save the open reader
            openFile = br;
        }
        // try to prevent projected coordinates from working and giving bad results:
        if ( (lons[0] > 390.0) || (lons[0] < -360.0) ) {
            throw new IOException("This grid file appears to be in projected coordinates (eg UTM, State Plane). Please use geodetic (latitude/longitude) coordinates.");
        }
        // Axes are reordered and normalized by the parent class after parsing, and the ranges are
        // computed from the final axes.
        flipLat();
        normalizeLons();
        xRange_ = getRange(lons);
        yRange_ = getRange(lats);
        SiftShare.log.log(Level.INFO, "Loaded bathymetry file: {0}\nnLon: {1} nLat: {2}\nxRange: {3} yRange:{4}", 
                new Object[]{bathyFile.toString(),lons.length, lats.length, xRange_, yRange_});   
    }
    
    // Determine subsample rate needed to keep nx and ny under limit, then use it to 
    // return a new BathyGrid containing a representative sample of 
    // input grid
    public BathyGrid subsampleToMaxSize(int maxDimension) {
        // The cache is used only for the same limit; the no-subsampling case returns this and is
        // not cached.
        if ((maxDimension == subsampledDimension) && (subsampledCache != null)) {
            return subsampledCache;
        }
        int skipX = 1;
        int skipY = 1;
        // Finds the smallest skip with nLon/skip at or below the limit. With nLon 2500 and limit
        // 1000 the quotients are 2500, 1250 and 833, so skipX is 3.
        while ((nLon / skipX) > maxDimension) {
            skipX++;
        }
        while ((nLat / skipY) > maxDimension) {
            skipY++;
        }
        if ((skipX == 1) && (skipY == 1)) {
            SiftShare.log.fine("no subsample required, nx: " +
                    nLon + ", ny: " + nLat + ", limit: " + maxDimension);
            return this; // no subsampling needed
        }
        // subsample needed: new size is size/skip factor (with integer division),
        // plus the very first point
        int numX = (nLon - 1) / skipX + 1;
        int numY = (nLat - 1) / skipY + 1;
        
        double[] newdeps = new double[numX*numY];
        // getZArray loads the depths first if they are not in memory.
        double[] zarr = getZArray();
        int count = 0;
        // Keeps cells where both indices fall on the skip grid; iterating i outer and j inner
        // fills newdeps in the same nLat*i + j layout for the new sizes.
        for (int i = 0; i < nLon; i++) {
            for (int j = 0; j < nLat; j++) {
                if (((i % skipX) == 0) && ((j % skipY) == 0)) {
                    newdeps[count] = zarr[nLat*i + j];
                    count++;
                }
            }
        }
        
        double[] newlons = new double[numX];
        count = 0;
        for (int i = 0; i < nLon; i+=skipX) {
            newlons[count] = lons[i];
            count++;
        }
        double[] newlats = new double[numY];
        count = 0;
        for (int i = 0; i < nLat; i+=skipY) {
            newlats[count] = lats[i];
            count++;
        }
        SiftShare.log.log(Level.INFO, "subsampled grid from nx: {0}, ny: {1}" + 
                " to nx: {2}, ny: {3} (max: {4})", 
                new Object[]{nLon, nLat, numX, numY, maxDimension});
        BathyGrid newbg = new BathyGrid(newlons, newlats, newdeps, bathyFile);
        subsampledCache = newbg;
        subsampledDimension = maxDimension;
        // Releasing the full array means a later getZArray on this object rereads the whole file
        // through readGridHeaders.
        grid = null; // can't keep holding on to this huge grid
        return newbg;
    }

    public File getGridFile() {
        return bathyFile;
    }
    /**
     * Reads the depths once from the source left open by readGridHeaders. If neither source is
     * open, it rereads the headers first. On success it closes the source; any failure nulls grid,
     * closes both sources and rethrows, so the next call starts again from the headers.
     */
    private void readBathymetryGrid() throws IOException {
        if (isBathyLoaded()) {
            return;
        }
        double minDepth = Double.POSITIVE_INFINITY;
        double maxDepth = Double.NEGATIVE_INFINITY;
        this.grid = new double[nLat*nLon];
        try {
        
        if(openFile == null && nc == null)
            readGridHeaders();

        //Extract the grid (as a Double array) from a .nc file if the reader is null
        if(nc != null){
            // Candidate names are tried in this order, and the first one present in the file is
            // used.
            Variable ba = getNetcdfVar(new String[]{"bathy", "depth", 
            	"Band1", "bathymetry", "original_bathy", "z", "elevation", 
            	"altitude"}); 
            if (ba == null) {
                throw new IOException("Can't find bathy variable name in file");
            }
            Array data = ba.read();

            // netCDF data is latitude-major (index nLon*j + i). Each value is moved to nLat*i + j,
            // with rows reversed when flipLat is set, and multiplied by bathymetryInvert.
            if(flipLat){
                for(int j = 0; j< nLat; j++){
                    for(int i = 0; i<nLon ; i++){
                        grid[nLat*i + (nLat-1-j)] = bathymetryInvert*data.getDouble(nLon*j+i);
                    }
                }
            }
            else {
                for(int j= 0; j< nLat; j++){
                    for(int i =0; i< nLon; i++){
                        grid[nLat*i+j] = bathymetryInvert*data.getDouble(nLon*j +i);
                    }
                }
            }
            // The range comes from the raw data; with a negative multiplier, min and max swap and
            // change sign, so raw 10..5000 gives -5000..-10.
            if(bathymetryInvert < 0.0){
                maxDepth = -MAMath.getMinimum(data);
                minDepth = -MAMath.getMaximum(data);
            }
            else{
                maxDepth = MAMath.getMaximum(data);
                minDepth = MAMath.getMinimum(data);
            }
            nc.close();
        } else {
            //Grid must be ASCII
            String line;
            double dv = 0.0;
            String[] lineArr;
            if (this.flipLat) {
                SiftShare.log.fine("flipping lats on z");
            }
            for (int j = 0; j < nLat; j++) {
                if((line = openFile.readLine()) != null){
                    // Each row must split into exactly nLon tokens; fewer tokens, more tokens or
                    // an unparsable token aborts the read.
                    lineArr = line.trim().split("\\s+");
                    if(lineArr.length != this.nLon){
                        throw new IOException("Error reading bathy grid.");
                    }
                    else{
                        try{
                            for(int i = 0; i < nLon; i++){
                                // The nodata comparison uses the float parse of the token;
                                // matching cells become NaN, and all others are scaled by
                                // bathymetryInvert.
                                dv = (Float.parseFloat(lineArr[i]) == nodata) ? Double.NaN
                                        : this.bathymetryInvert * Double.parseDouble(lineArr[i]);
                                // With flipLat set, file row j goes to latitude index j; otherwise
                                // it goes to nLat-1-j.
                                if (this.flipLat) {
                                    grid[nLat*i + j] = dv;
                                } else {
                                    grid[nLat*i + (nLat-1-j)] = dv;
                                }
                                // NaN fails both comparisons, so missing cells do not widen the
                                // range.
                                minDepth = (dv < minDepth) ? dv : minDepth;
                                maxDepth = (dv > maxDepth) ? dv : maxDepth;
                            }
                        }
                        catch(NumberFormatException nfe){
                            throw new IOException("Error reading bathy grid.");
                        }
                    }
                }
                else{
                    throw new IOException("Error reading bathy grid.");
                }
            }
        }
        } catch (IOException | RuntimeException e) {
            grid = null;
            if (openFile != null) {
                openFile.close();
                openFile = null;
            }
            if (nc != null) {
                nc.close();
                nc = null;
            }
            throw e;
        }
        // grid[0] and grid[nLat] are the first cells of the first two longitude columns.
        SiftShare.log.fine("Bathy file: " + bathyFile.getName() + " first bathy values of first two rows: " +
                this.grid[0] + ", " + this.grid[nLat]);

        zRange_ = new Range2D(minDepth, maxDepth);
        
        // Both sources are cleared, so each opening serves one content read; a later reload goes
        // through readGridHeaders.
        if(openFile != null){
            openFile.close();
        }
        openFile = null;
        nc = null;
    }

    private static double[] toDoubleArray(Array a) {
        // Copies values in the Array's own index order, so a multi-dimensional array comes back
        // flattened.
        double[] d = new double[(int) a.getSize()];
        for (int i = 0; i < d.length; i++) {
            d[i] = a.getDouble(i);
        }
        return d;
    }

    //Go through a list of possible bathy variable names and return the
    //variable with that name when it arrives. Return the first match
    //Log a warning if there are no matches found
    private Variable getNetcdfVar(String[] varnames){
        // Returns null with a warning when no name matches; readBathymetryGrid turns that into an
        // IOException.
        Variable var = null;
        //If the reader is null, then return null
        if(nc == null)
            return null;

        for(int i=0; i<varnames.length; i++){
            var = nc.findVariable(varnames[i]);
            if(var != null){
                break;
            }
        }
        
        if(var == null){
            SiftShare.log.warning("Can't find bathy variable name in file");
        }
        return var;
    }

    //Read the X,Y information from an ASCII format raster grid file (Esri grid)
    private void readAsciiRasterHeader(BufferedReader br) throws IOException {
        // Expects ncols, nrows, the x origin, the y origin and cellsize in that fixed order, each
        // as a keyword and a value, followed by an optional nodata_value line. The axes start at
        // the centre of the lower-left cell.
        String[] inputArray;
        String inputLine;
        
        if ((inputLine = br.readLine()) != null) {
            // The split limit of 2 keeps the value as one token, so Integer.parseInt fails if
            // extra tokens follow.
            inputArray = inputLine.split("\\s+", 2);
            if((inputArray.length != 2) || !inputArray[0].equalsIgnoreCase("ncols")) {
                throw new IOException("error reading ASCII raster grid file: expected 'ncols' token");
            }
            try {
                nLon = Integer.parseInt(inputArray[1]);
            } catch (NumberFormatException nfe) {
                throw new IOException("error reading ASCII raster grid file: invalid 'ncols' value: " + nfe.getMessage());
            }
        } else {
            throw new IOException("error reading ASCII raster grid file: unexpected EOF");
        }
    
        if ((inputLine = br.readLine()) != null) {
            inputArray = inputLine.split("\\s+", 2);
            if((inputArray.length != 2) || !inputArray[0].equalsIgnoreCase("nrows")) {
                throw new IOException("error reading ASCII raster grid file: expected 'nrows' token");
            }
            try {
                nLat = Integer.parseInt(inputArray[1]);
            } catch (NumberFormatException nfe) {
                throw new IOException("error reading ASCII raster grid file: invalid 'nrows' value: " + nfe.getMessage());
            }
        } else {
            throw new IOException("error reading ASCII raster grid file: unexpected EOF");
        }

        double xshift;
        if ((inputLine = br.readLine()) != null) {
            inputArray = inputLine.split("\\s+", 2);
            if ((inputArray.length == 2) && inputArray[0].equalsIgnoreCase("xllcorner")) {
                // Corner coordinates are shifted by half a cell to reach the first cell centre;
                // e.g. xllcorner 100 with cellsize 0.5 gives lons 100.25, 100.75 and so on.
                xshift = 0.5;
            } else if ((inputArray.length == 2) && inputArray[0].equalsIgnoreCase("xllcenter")) {
                xshift = 0.0;
            } else {
                throw new IOException("error reading ASCII raster grid file: expected 'xllcenter' or 'xllcorner' tokens");
            }
        } else {
            throw new IOException("error reading ASCII raster grid file: unexpected EOF");
        }
         
        double xllcorner;
        try {
            xllcorner = Double.parseDouble(inputArray[1]);
        } catch (NumberFormatException nfe) {
            throw new IOException(String.format("error reading ASCII raster grid file: invalid '%s' value: %s", inputArray[0], nfe.getMessage()));
        }
 
        double yshift;
        if ((inputLine = br.readLine()) != null) {
            inputArray = inputLine.split("\\s+", 2);
            if ((inputArray.length == 2) && inputArray[0].equalsIgnoreCase("yllcorner")) {
                yshift = 0.5;
            } else if ((inputArray.length == 2) && inputArray[0].equalsIgnoreCase("yllcenter")) {
                yshift = 0.0;
            } else {
                throw new IOException("error reading ASCII raster grid file: expected 'yllcenter' or 'yllcorner' tokens");
            }
        } else {
            throw new IOException("error reading ASCII raster grid file: unexpected EOF");
        }
         
        double yllcorner;
        try {
            yllcorner = Double.parseDouble(inputArray[1]);
        } catch (NumberFormatException nfe) {
            throw new IOException(String.format("error reading ASCII raster grid file: invalid '%s' value: %s", inputArray[0], nfe.getMessage()));
        }
         
        if ((inputLine = br.readLine()) != null) {
            // There is no split limit here, so the line must have exactly two tokens.
            inputArray = inputLine.split("\\s+");
            if ((inputArray.length != 2) || !inputArray[0].equalsIgnoreCase("cellsize")) {
                throw new IOException("error reading ASCII raster grid file: expected 'cellsize' token");
            }
            double cellsize;
            try {
                // cellsize is parsed as a float and then widened to double.
                cellsize = Float.parseFloat(inputArray[1]);
            } catch (NumberFormatException nfe) {
                throw new IOException(String.format("error reading ASCII raster grid file: invalid '%s' value: %s", inputArray[0], nfe.getMessage()));
            }
            
            xllcorner += xshift*cellsize;
            yllcorner += yshift*cellsize;

            lons = new double[nLon];
            lats = new double[nLat];
            // Both axes ascend from the lower-left centre in steps of cellsize.
            for(int i = 0; i < nLon; i ++)
                lons[i] = xllcorner + (i * cellsize);
            for(int i = 0; i < nLat; i ++)
                lats[i] = yllcorner + (i * cellsize);
        } else {
            throw new IOException("error reading ASCII raster grid file: unexpected EOF");
        }

        // optional nodata_value line; if absent, rewind to the first data row
        br.mark(16384);
        if ((inputLine = br.readLine()) != null) {
            inputArray = inputLine.split("\\s+", 2);
            if((inputArray.length != 2) || !inputArray[0].equalsIgnoreCase("nodata_value")) {
                br.reset();
            } else {
                // A malformed nodata value throws NumberFormatException, which readGridHeaders
                // rethrows after closing the reader.
                nodata = Float.parseFloat(inputArray[1]);
            }
        } else {
            throw new IOException("error reading ASCII raster grid file: unexpected EOF");
        }
    }
    
    // The original file format    
    private void readMOSTFormatHeader(BufferedReader br) throws IOException {
        bathymetryInvert = -1.0; // our grid files are down-positive
        String inputLine;
            // get dims from header. There should be at least 2 tokens (integers)
            if((inputLine = br.readLine()) != null) {
                try {
                   // The first two whitespace-separated integers are nLon and nLat; any further
                   // tokens on the line are ignored.
                   String[] inputArray = inputLine.trim().split("\\s+");
                   nLon = Integer.parseInt(inputArray[0]);
                   nLat = Integer.parseInt(inputArray[1]);
                } catch(NumberFormatException nfe) {
                    throw new IOException("This does not appear to be a MOST format file");
                }
            } else {
                throw new IOException("error reading MOST grid file: unexpected EOF");
            }

            // create & fill the lon, lat axes arrays
            lons = new double[nLon];
            lats = new double[nLat];
            // One longitude per line, in index order.
            for(int i = 0; i< nLon; i++){
                if((inputLine = br.readLine()) != null){
                    try{
                        lons[i] = Double.parseDouble(inputLine.trim());
                    }catch(NumberFormatException nfe){
                        throw new IOException("error parsing MOST grid axes: not in MOST format?");
                    }
                }
                else{
                    throw new IOException("error reading MOST grid axes: unexpected EOF");
                }
            }
            // Latitudes are filled from the last index down, matching the order createNew writes
            // them in.
            for(int i = nLat-1; i>= 0; i--){
                if((inputLine = br.readLine()) != null){
                    try{
                        lats[i] = Double.parseDouble(inputLine.trim());
                    }catch(NumberFormatException nfe){
                        throw new IOException("error parsing MOST grid axes: not in MOST format?");
                    }
                }
                else{
                    throw new IOException("error reading MOST grid axes: unexpected EOF");
                }
            }
    }
    
    // Look for location of maximum computed depth. Returns null if not found.
    // Returns double[] {lon,lat}
    public double[] getLonLatAtMaxDepth() {
        // Reads grid directly, so the depths must already be loaded. It matches zRange_.start, the
        // smallest stored value, which with the negated depths of MOST and netCDF files is the
        // deepest cell; the first match in longitude-major order wins.
        for (int i = 0; i < lons.length; i++) {
            for (int j = 0; j < lats.length; j++) {
                if (grid[lats.length*i + j] == zRange_.start) { // found
                    return new double[]{lons[i], lats[j]};
                }
            }
        }
        return null;
    }
    
    @Override
    public double[] getZArray(){
        try{
            // Errors are logged, not thrown, so callers may get null after a failed read.
            this.readBathymetryGrid();
        }catch(IOException ex){
            SiftShare.log.log(Level.SEVERE, null, ex);
        }
        return this.grid;
    }
    
    @Override
    public Range2D getZRange(){
        // Reads only while no range is known; once set, the range is returned without touching the
        // file.
        if(this.zRange_ == null){
            try{
                this.readBathymetryGrid();
                
            }catch(IOException ex){
                SiftShare.log.log(Level.SEVERE, null, ex);
            }
        }
        return this.zRange_;
    }

    @Override
    public String getTitle(){
        return bathyFile.toString();
    }
    
    @Override
    public SGTData copy() {
        SGTGrid newGrid;
        try {
            // Object.clone gives a shallow copy that shares the arrays and caches; an empty
            // SimpleGrid is the fallback if cloning throws.
            newGrid = (SGTGrid)clone();
        } catch(CloneNotSupportedException e) {
            newGrid = new SimpleGrid();
        }
        return newGrid;
    }
    
    // place a description of the Maximum TimeStep calculation in the argument,
    // and return the maximum timestep in seconds
    public double getMaxTimeStep(StringBuffer sb) {
        // The result is cached by maxDeltaTCalculated; later changes to the depths do not trigger
        // a recomputation.
        if (!maxDeltaTCalculated) {
            this.computeMaxTimeStep();
        }
        if (sb != null) {
            sb.append(String.format("  maximum delta-T (CFL): %.3f seconds\n" +
                    "  at depth: %.3f meters, grid location i = %d, j= %d\n", 
                    maxDeltaT, maxDeltaTDepth, maxDeltaTX, maxDeltaTY));
        }
        return maxDeltaT; // seconds
    }
    
    public double getMaxTimeStep() {
        return getMaxTimeStep(null);
    }
    
    public double getMaxTimeStepDepth() {
        if (!maxDeltaTCalculated) {
            this.computeMaxTimeStep();
        }
        return maxDeltaTDepth;
    }
    
    public int getMaxTimeStepX() {
        if (!maxDeltaTCalculated) {
            this.computeMaxTimeStep();
        }
        return maxDeltaTX;
    }
    public int getMaxTimeStepY() {
        if (!maxDeltaTCalculated) {
            this.computeMaxTimeStep();
        }
        return maxDeltaTY;
    }
    
    // Calculate the maximum stable time step using the deltaTx = (dx/(gH)^.5) CFL criterion
    private void computeMaxTimeStep() {
        // Only cells with negative stored depth count as water, and for each the step is dt = dx /
        // sqrt(g*H). Degrees convert at 111320 m each, with longitude spacing scaled by cos(lat).
        // For example, depth -4000 gives sqrt(39200) ≈ 198 m/s, and a 0.01° step at the equator is
        // 1113.2 m, so dt is about 5.62 s.
        double[] zarr = getZArray();
        // If no cell is negative, maxDeltaT stays at Float.MAX_VALUE and the location fields keep
        // their earlier values, 0 at first.
        maxDeltaT = Float.MAX_VALUE;
        // Loops stop one short of each axis end because the spacing uses i+1 and j+1, so the last
        // row and column never count.
        for(int j = 0; j< lats.length-1; j++){
            for(int i=0; i< lons.length-1; i++){
                double depth = zarr[lats.length*i + j];
                if(depth < 0){
                   double depfactor =  Math.sqrt(-1.0 * 9.8 * depth);
                   double deltaTx = Math.abs(lons[i+1] - lons[i]) * Math.cos(Math.PI/180 * lats[j]) * 111320/depfactor;
                   double deltaTy = Math.abs(lats[j+1] - lats[j]) * 111320/depfactor;
                   double deltaT = (deltaTx < deltaTy) ? deltaTx:deltaTy;
                   if(deltaT < maxDeltaT){
                       maxDeltaT = deltaT;
                       maxDeltaTDepth = depth;
                       maxDeltaTX = i;
                       maxDeltaTY = j;
                   }
                }
            }
        }
       maxDeltaTCalculated = true;
    }
        
    @Override
    public int hashCode() {
        // Hash and equality depend only on bathyFile, so a grid, its clones and its subsampled
        // copies compare equal whatever their contents.
        int hash = 7;
        hash = 97 * hash + (this.bathyFile != null ? this.bathyFile.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object other){
        return (other instanceof BathyGrid)
            ? ((BathyGrid) other).getGridFile().equals(this.getGridFile()) : false;
    }
}
