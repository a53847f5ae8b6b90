/*
 * Loads a two-dimensional field of peak values from a NetCDF file into the inherited grid array,
 * records where the largest and smallest valid values sit, and then converts, subsamples or
 * exports the grid. readData must run first. It fills grid, lons, lats, nLon, nLat and zRange_,
 * and the other instance methods read or rewrite those fields in place. Cells are stored
 * longitude-major as grid[lonIndex*nLat + latIndex], and missing cells become NaN so later passes
 * can skip them. Exports write a new flow-depth NetCDF file, a copy of the source with shifted
 * longitudes, a GeoTIFF through netCDF-Java, or an ASCII raster; static helpers do bilinear
 * regridding.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.pmel.sgt.dm.SGTData;
import gov.priretec.pmel.sgt.dm.SGTGrid;
import gov.priretec.pmel.sgt.dm.SimpleGrid;
import gov.priretec.pmel.util.Range2D;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.logging.Level;

import ucar.ma2.Array;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;
import ucar.nc2.dt.grid.GeoGrid;
import ucar.nc2.dt.grid.GridDataset;
import ucar.nc2.geotiff.GeoTiffCWM;

/**
 * Implementing Cloneable lets copy() duplicate the grid through clone().
 */
public class MOSTMaxGrid extends GeoGrid2D implements Cloneable {
    
    /**
     * Column and row strides chosen by subsampleToMaxSize; 1 means every point is kept.
     */
    private int skipX = 1;
    private int skipY = 1;
    
    private String varName;
    
    /**
     * These are the row (latitude) and column (longitude) indices of the extremes, set by readData
     * or setMinMaxIndices; they stay -1 after a read that finds no valid cell.
     */
    private int maxI; //index of max amplitude (i: latitude, j: longitude)
    private int maxJ;
    private int minI; //index of minimum max amplitude
    private int minJ;
    /**
     * Static, so each readData call overwrites it for every instance; it falls back to -1.0e34
     * when the variable has no missing_value attribute.
     */
    private static double missing_value = -1.0e34;
    
    //maximum inundation area
    private double inunArea = 0.0;

    /**
     * Incremented by findIndex for every rejected lookup, across all calls and all instances;
     * nothing here resets it.
     */
    private static int countnan =0; //this keeps track over all grids
    
    public MOSTMaxGrid() {
        super();
    }
    
    
    
    /**
     * Reads varName from fileName and returns true only if at least one cell is not missing. On an
     * I/O or range error, or when every cell is missing, the grid becomes a 2x2 block of zeros
     * over lons and lats {0, 1}, so callers still get drawable data.
     */
    @SuppressWarnings({"empty-statement", "empty-statement", "empty-statement"})
    public boolean readData(final String fileName, String varName) {

        
        // The path is kept so that copyNetCDFforGIS can read the source file again later.
        this.id_ = fileName;
        this.fileName = fileName;
        this.varName = varName;

        boolean dataValid = false;
        // start and end begin at opposite infinities so the first valid value sets both; if no
        // valid value is found they stay there, and the read is marked invalid.
        double start = Double.POSITIVE_INFINITY;
        double end = Double.NEGATIVE_INFINITY;
        clearData();


        String lonName, latName;
        
        // The suffix of the variable name picks the matching coordinate pair; for example a name
        // ending in _b uses lonb and latb. If the chosen pair is absent, the code falls back to
        // plain lon and lat.
        if (varName.endsWith("_a")) {
            lonName = "lona";
            latName = "lata";
        } else if (varName.endsWith("_b")) {
            lonName = "lonb";
            latName = "latb";
        } else if (varName.endsWith("_c")) {
            lonName = "lonc";
            latName = "latc";
        } else {
            lonName = "grid_lon";
            latName = "grid_lat";
        }
        
        NetcdfFile nc = null;
        
        try {
            
            // open file
            nc = NetcdfFile.open(fileName);
            Variable dataVar = nc.findVariable(varName);
            if (dataVar==null) throw new IOException("no var: "+varName);
            
            // The variable is taken as [lat][lon]: shape[0] counts latitudes and shape[1] counts
            // longitudes.
            int [] shape = dataVar.getShape();
            // An all-zero origin together with the full shape reads the whole variable.
            int [] origin = new int [dataVar.getRank()];
            nLon = shape[1];
            nLat = shape[0];
            grid = new double [nLon*nLat];
            
            //get lon variable 
            Variable lonVar = nc.findVariable(lonName);
            if (lonVar == null) lonVar = nc.findVariable("lon");
            Variable latVar = nc.findVariable(latName);
            if (latVar == null) latVar = nc.findVariable("lat");
                
            // The cast requires the coordinate variables to be stored as doubles.
            lons = (double [])(double[]) lonVar.read().copyTo1DJavaArray();
            lats = (double [])(double[]) latVar.read().copyTo1DJavaArray();
              
            normalizeLons();
                
                
            // The ranges are computed after normalizeLons, so they reflect the adjusted
            // longitudes.
            xRange_ = getRange(lons);
            yRange_ = getRange(lats);
            SiftShare.log.info("max amp filename: " + fileName + " range, X: " + xRange_ + " Y: " + yRange_);
            
            // This initial range is replaced by the data's minimum and maximum whenever at least
            // one valid cell exists.
            zRange_ = new Range2D(-100.0, 100.0);

            missing_value = (double) nc.readAttributeDouble(dataVar, "missing_value", -1.0e34);

     
             
                // reduce() drops any length-1 dimensions; the cast expects a two-dimensional float
                // result.
                ArrayFloat.D2 data = (ArrayFloat.D2) nc.findVariable(varName).read(origin, shape).reduce();
                
                //reset these, just in case.
                minJ = -1;
                minI = -1;
                maxJ = -1;
                maxI = -1;
                
                double holder;
                // Longitude is the outer loop and latitude the inner one, and the comparisons are
                // strict, so on ties the first cell in this order keeps the min or max.
                for (int j = 0; j < nLon; j++) {
                    for (int i = 0; i < nLat; i++) {
                        // A value within 0.01 of missing_value becomes NaN and is left out of
                        // min/max tracking, so a stored fill of -1.0e34 counts as missing.
                        holder = data.get(i,j);
                        
                        //fill in the missing values as NaN and take care not to compare against them.
                        if (Math.abs(holder-missing_value) < 0.01) grid[j*nLat+i] = Double.NaN;
                        else {
                            grid[j*nLat+i] = holder;
                        
                            if (grid[j*nLat+i] < start) {
                                start = grid[j*nLat+i];
                                minI = i;
                                minJ = j;
                            }

                            // keep track of max Z for later
                            if (grid[j*nLat+i] > end) {
                                end = grid[j*nLat+i];
                                maxI = i;
                                maxJ = j;
                            }
                        } 
                    }
                }

                //Read in the maximum inundation area
                Variable inun = nc.findVariable("inundation");
                // inunArea keeps its previous value when either the variable or its attribute is
                // absent.
                if (inun != null) {
                    inunArea = nc.readAttributeDouble(inun,"MaxInundationArea", inunArea);
                }
            
            
            // If we get here, we've set all values in the data array to something.
            // Check if the values are reasonable.
            if (start == Double.POSITIVE_INFINITY && end == Double.NEGATIVE_INFINITY) {
                dataValid = false;
            } else {
                zRange_.start = start;
                zRange_.end = end;
                
                // The logged positions index lats by row (I) and lons by column (J).
                SiftShare.log.log(Level.INFO, "Grid Z range: {0} to {1}, max index: i={2} j={3} at pos: lat={4} lon={5}, min index: i={6} j={7} at pos; lat={8} lon={9}",
                        new Object[]{start, end, maxI, maxJ, lats[maxI], lons[maxJ], minI, minJ, lats[minI], lons[minJ]});
                dataValid = true;
                // Listeners are notified only when the read succeeded.
                changes_.firePropertyChange("dataModified", 0, grid.length);
            }
        } catch (InvalidRangeException | IOException ex) {
            SiftShare.log.log(Level.WARNING, "Error reading MOST max file: " + fileName, ex);
            dataValid = false;
        } finally {
            // An error while closing is swallowed, so it cannot replace the result already
            // computed.
            if (nc != null) {
                try {
                    nc.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        } 

        // If the data is no good, set up an empty grid so things don't freak
        // out too badly.
        if (!dataValid) {
            // Fallback 2x2 grid used whenever the read was rejected.
            nLon = 2;
            nLat = 2;
            lons = new double [] {0.0, 1.0};
            lats = new double [] {0.0, 1.0};
            grid = new double [] { 0.0, 0.0, 0.0, 0.0 };
        }

        return dataValid;
    } 

    
    /**
     * Arguments are minI, maxI, minJ, maxJ, then the range start and end. The non-short-circuit |
     * evaluates every test; if any index is negative, all four indices become 0 and the range
     * becomes 0..0. Listeners are notified in both cases.
     */
    public void setMinMaxIndices(int nI, int xI, int nJ, int xJ, double s, double e){
        if(nI<0|xI<0|nJ<0|xJ<0) {
            maxI=maxJ=minI=minJ= 0;
            zRange_.start=0.0; zRange_.end=0.0;
        }
        else {    
            minI=nI; maxI=xI; minJ=nJ; maxJ=xJ;
            zRange_.start=s; zRange_.end=e;
        }
    
        changes_.firePropertyChange("dataModified", 0, grid.length);
        
    }
    
    
    /**
     * Convert the grid value from cm/s to knots (nautical miles per hour).
     */
    public void currentsToKnots() {
        // The factor is 0.01 m/s divided by 0.514444 m/s per knot; for example 100 cm/s becomes
        // about 1.94 knots. NaN cells stay NaN.
        for (int j = 0; j < nLon; j++) {
            for (int i = 0; i < nLat; i++) {
                if (!Double.isNaN(grid[j*nLat+i]))
                    grid[j*nLat+i] *= 0.0194384;
            }
        }
        // The range is scaled by the same factor, so it matches the converted cells without a
        // rescan.
        zRange_.start *= 0.0194384;
        zRange_.end *= 0.0194384;
    }
    
    /**
     * Save this grid data as a flow depth NetCDF file.
     * @param ncFile The file to write the data to.
     * @throws IOException If there's a problem writing the file.
     */
    public void saveFlowDepthAsNetCDF(File ncFile)
            throws IOException {
        
        // Any existing target is removed first, and createNew then starts from an empty file.
        if (ncFile.exists()) ncFile.delete();
        NetcdfFileWriter ncfw = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3,
                ncFile.getPath(), null);
        try {
        
        // Every dimension, variable and attribute must be defined before create(); after that call
        // only data writes are made.
        Dimension lonDim = ncfw.addDimension(null, "lon", nLon);
        Dimension latDim = ncfw.addDimension(null, "lat", nLat);
        
        ArrayList<Dimension> dimList = new ArrayList<>();
        dimList.add(lonDim);
        Variable lonVar = ncfw.addVariable(null, "lon", DataType.DOUBLE, dimList);
        dimList.clear();
        dimList.add(latDim);
        Variable latVar = ncfw.addVariable(null, "lat", DataType.DOUBLE, dimList);
        
        dimList.clear();
        dimList.add(latDim);
        dimList.add(lonDim);
        // flow_depth is laid out [lat][lon], the transpose of the in-memory longitude-major grid.
        Variable bathVar = ncfw.addVariable(null, "flow_depth", DataType.FLOAT, dimList);
        
        lonVar.addAttribute(new Attribute("long_name", "Longitude"));
        lonVar.addAttribute(new Attribute("units", "degrees_east"));
        latVar.addAttribute(new Attribute("long_name", "Latitude"));
        latVar.addAttribute(new Attribute("units", "degrees_north"));
        bathVar.addAttribute(new Attribute("long_name", "Flow Depth"));
        bathVar.addAttribute(new Attribute("units", "centimeters"));
        bathVar.addAttribute(new Attribute("_FillValue", (float) -1.0e34));
        bathVar.addAttribute(new Attribute("missing_value", (float) -1.0e34));        
        // This links the data variable to the dimensionless crs variable defined below.
        bathVar.addAttribute(new Attribute("grid_mapping", "crs"));
        
        dimList.clear();  //don't know if this is needed:  crs doesn't need dims.
        // A scalar variable with an empty dimension list holds only attributes.
        Variable crsVar = ncfw.addVariable(null, "crs", DataType.INT, dimList);
        crsVar.addAttribute(new Attribute("grid_mapping_name", "latitude_longitude"));
        crsVar.addAttribute(new Attribute("longitude_of_prime_meridian",0d));
        crsVar.addAttribute(new Attribute("semi_major_axis",6378137d));
        crsVar.addAttribute(new Attribute("inverse_flattening",298.257223563));
        
        //WKT should be a single line, with no extra whitespace.  Have formatted for readability.
        crsVar.addAttribute(new Attribute("crs_wkt",
                "GEOGCS[\"WGS 84\","+
                "DATUM[\"WGS_1984\","+
                    "SPHEROID[\"WGS 84\",6378137,298.257223563,"+
                        "AUTHORITY[\"EPSG\",\"7030\"]],"+
                    "AUTHORITY[\"EPSG\",\"6326\"]],"+
                "PRIMEM[\"Greenwich\",0,"+
                    "AUTHORITY[\"EPSG\",\"8901\"]],"+
                "UNIT[\"degree\",0.0174532925199433,"+
                    "AUTHORITY[\"EPSG\",\"9122\"]],"+
                "AUTHORITY[\"EPSG\",\"4326\"]]"));
        // The same WKT text is stored under spatial_ref as well as under crs_wkt.
        crsVar.addAttribute(new Attribute("spatial_ref",
                "GEOGCS[\"WGS 84\","+
                "DATUM[\"WGS_1984\","+
                    "SPHEROID[\"WGS 84\",6378137,298.257223563,"+
                        "AUTHORITY[\"EPSG\",\"7030\"]],"+
                    "AUTHORITY[\"EPSG\",\"6326\"]],"+
                "PRIMEM[\"Greenwich\",0,"+
                    "AUTHORITY[\"EPSG\",\"8901\"]],"+
                "UNIT[\"degree\",0.0174532925199433,"+
                    "AUTHORITY[\"EPSG\",\"9122\"]],"+
                "AUTHORITY[\"EPSG\",\"4326\"]]"));
        
        ncfw.addGroupAttribute(null, new Attribute("Conventions", "COARDS"));
        ncfw.addGroupAttribute(null, new Attribute("title", "flow depth from MOST"));
        
        // This ends the definition phase; the writes below depend on it.
        ncfw.create();
        
        //put lons on -180 to 180.
        boolean decLon = false;
        // If any longitude exceeds 180, every value is shifted down by 360, so 190 becomes -170;
        // the lons field itself is left unchanged.
        double[] nxloc = new double[lons.length];
        for (int i = 0; i < lons.length; i++) {
            nxloc[i] = lons[i];
            if (lons[i] > 180) decLon = true;
        }
        if (decLon) {
            for (int i = 0; i < nxloc.length; i++) nxloc[i] = nxloc[i]-360.0;
        }
        
            try {
                ncfw.write(lonVar, Array.factory(nxloc));
                ncfw.write(latVar, Array.factory(lats));
            
                // Transposes into [lat][lon]: grid[nLat*i + j], with i the longitude index and j
                // the latitude index, becomes depsarr(j, i).
                ArrayFloat.D2 depsarr = new ArrayFloat.D2(nLat,nLon);
                for (int j=0; j<nLat; j++) {
                    for (int i=0; i<nLon; i++) {  
                       depsarr.set(j,i, (float) grid[nLat*i+j]);
                    }
                }
                ncfw.write(bathVar, depsarr);
            } catch (InvalidRangeException ex) {
                SiftShare.log.log(Level.SEVERE,"Error creating bathy netcdf file", ex);
                throw new IOException(ex);
            }
        } finally {
            // The writer is closed even when a write fails.
            ncfw.close();
        }
    }
    
    
    /**
     * Save a copy of the data file, but switch the lons to the -180 to 180 range
     * instead of 0 to 360.
     * 
     * @param ncfile the file to write the copy to
     * @throws IOException 
     */
     public void copyNetCDFforGIS(File ncfile) throws IOException {
         
        // Copies the file that readData loaded, then reads lona, lonb and lonc from the source and
        // rewrites them in the copy, so both files must contain all three variables.
        File infile = new File (this.fileName);
        Files.copy(infile.toPath(), ncfile.toPath(), 
                  StandardCopyOption.REPLACE_EXISTING);
                
        NetcdfFileWriter ncfw = NetcdfFileWriter.openExisting(ncfile.getPath());
        NetcdfFile nc = null;
        try {
        nc = NetcdfFile.open(this.fileName);
        
        //change lon(s) since outside of  -180 to 180 bounds on some GISs
        ArrayDouble.D1 lona = (ArrayDouble.D1) nc.findVariable("lona").read();
        boolean decLon = false;
        // Each of the three arrays is checked on its own, and only an array holding a value above
        // 180 is shifted; a shift subtracts 360 from every element of that array.
        for (int i = 0; i < lona.getSize(); i++)  
            if (lona.get(i)>180) {
                decLon = true; break;
            }
        if (decLon) {
            for (int i=0; i < lona.getSize(); i++) {
                double val = lona.get(i);
                lona.set(i, val-360.0);  //maybe it would just be quicker to subtract 360 from all >180
            }  
        }
        
        ArrayDouble.D1 lonb = (ArrayDouble.D1) nc.findVariable("lonb").read();
        decLon = false;
        for (int i = 0; i < lonb.getSize(); i++) 
            if (lonb.get(i)>180) decLon = true; 
        
        if (decLon) {
            for (int i=0; i < lonb.getSize(); i++) {
                double val = lonb.get(i);
                lonb.set(i, val-360.0);
            }          
        }
        
        ArrayDouble.D1 lonc = (ArrayDouble.D1) nc.findVariable("lonc").read();
        decLon = false; 
        for (int i = 0; i < lonc.getSize(); i++) 
            if (lonc.get(i)>180){
                decLon = true; break;
            }
        if (decLon) {
            for (int i=0; i < lonc.getSize(); i++) {
                double val = lonc.get(i);
                lonc.set(i, val-360.0);
            }  
        }
        
        // The variables are looked up in the copy, whose layout matches the source.
        Variable vara = ncfw.findVariable("lona");
        Variable varb = ncfw.findVariable("lonb");
        Variable varc = ncfw.findVariable("lonc");
        
        try{
            // With no origin given, each write replaces the whole variable.
            ncfw.write(vara,lona); 
            ncfw.write(varb,lonb);
            ncfw.write(varc,lonc);
        } catch (InvalidRangeException ex) {
            throw new IOException(ex);
        }
        } finally {
            // The nested finally closes the writer even if closing the reader throws.
            try {
                if (nc != null) nc.close();
            } finally {
                ncfw.close();
            }
        }
    }
    
    
    public String getVarName() {
        return varName;
    }
    
    
    
    /**   
     * Use UCAR code to save as a geotiff
     * @param infile source grid
     * @param gridname grid variable
     * @param outfile 
     * @throws IOException 
     */
    public void saveAsGeoTIFF(File infile, String gridname, File outfile) throws IOException {
        
        // Writes only the first time and level slice (0, 0) of the named grid, and rethrows the
        // writer's IllegalArgumentException as an IOException. Nested finally blocks close the
        // GeoTIFF writer first and the dataset last.
        GridDataset gridDs=ucar.nc2.dt.grid.GridDataset.open(infile.getPath());
        try {
        GeoGrid g = gridDs.findGridByName(gridname); 
 
        GeoTiffCWM gtw = new GeoTiffCWM(outfile.getCanonicalPath());
        try {
        
        SiftShare.log.info("Saving GeoTIFF... grid: "+ g.getInfo()+ " to file: " + outfile.getCanonicalPath());
        
        try{
            gtw.writeGrid(gridDs, g, g.readYXData(0,0), false);
        }catch (IllegalArgumentException iae) {
            throw new IOException(iae);
        }
        } finally {
        gtw.close();
        }
        } finally {
        gridDs.close();
        }
        
    }
    
    
    /**
     * Writes an ESRI ASCII grid: a header, then rows from north to south with NaN written as
     * -9999. Needs at least two longitudes and two latitudes, and uniform, equal spacing in both
     * directions; otherwise it throws IOException before the output file is opened.
     */
    public void saveAsASCIIRaster2(File file) throws IOException {
        double[] X = new double[nLon];
        double[] Y = new double[nLat];
        double[] Z = new double[nLon*nLat];

        // Same shift as in the NetCDF export: if any longitude exceeds 180, every X value loses
        // 360.
        boolean decLong = false;
        for (int i = 0; i < nLon; i++) {
            X[i] = lons[i];
            if (X[i] > 180) decLong = true;
        }
        if (decLong) {
            SiftShare.log.info("putting longitude on -180<lon<180");
            for (int i = 0; i < nLon; i++) X[i] = X[i]-360.0;
        }
        //flip latitude, if needed.  It would be better to do above saving too.
        if (lats[1] > lats[0]) {
            // Ascending latitudes are reversed so that row 0 is the northernmost; for example lats
            // {10, 11, 12} become Y {12, 11, 10}, and each column's values are mirrored to match.
            SiftShare.log.info("flipping  latitude");
            for (int i = 0; i < nLat; i++) Y[i] = lats[nLat-i-1];
            for (int j = 0; j < nLat; j++) {
                for (int i = 0; i < nLon; i++) {
                    Z[nLat*i+nLat-j-1] = grid[nLat*i+j];
                } 
            }
        } else {
            // Latitudes that already descend are copied unchanged.
            for (int i = 0; i < nLat; i++) Y[i] = lats[i];
            for (int j = 0; j < nLat; j++) {
                for (int i = 0; i < nLon; i++) {
                    Z[nLat*i+j] = grid[nLat*i+j];
                } 
            }
    
        }
        
        // The minimum and maximum spacings start from the first interval. Y steps are taken as the
        // upper row minus the next row, so they are positive for the descending Y.
        double dxmax = lons[1]-lons[0];
        double dxmin = lons[1]-lons[0];
        double dymax = Y[0]-Y[1];
        double dymin = Y[0]-Y[1];
        
        for (int i = 0; i < nLon-1; i++) {
            if (lons[i+1]-lons[i] > dxmax) dxmax = lons[i+1]-lons[i];
            if (lons[i+1]-lons[i] < dxmin) dxmin = lons[i+1]-lons[i];
        }
        
        for (int i = 0; i < nLat-1; i++){
            if (Y[i]-Y[i+1] > dymax) dymax = Y[i]-Y[i+1];
            if (Y[i]-Y[i+1] < dymin) dymin = Y[i]-Y[i+1];
        }
       
        SiftShare.log.info("dxmin: "+dxmin+" dxmax: "+dxmax+" dymin: "+dymin+" dymax: "+dymax);
        
        double[] Xn;
        double[] Yn;
        double[] Zn;
        int nx;
        int ny;
        double dx;
        
        // Only a regular square grid passes: all longitude steps equal, all latitude steps equal,
        // and the longitude step equal to the latitude step, each within 1e-7.
        if ((Math.abs(dxmin-dxmax) < 1.0e-7) && (Math.abs(dymin-dymax) < 1.0e-7) && (Math.abs(dxmin-dymax) < 1.0e-7)) {
            SiftShare.log.info("Not regridding.");    
            Xn = X;  Yn = Y;  Zn = Z; nx = nLon; ny = nLat;  dx = dxmin;
        } else throw new IOException("regridding with missing values unsupported.");
        
        PrintWriter pw = new PrintWriter(file);
        
        try{
            //header
            pw.printf("ncols %6d\n",nx);
            pw.printf("nrows %6d\n",ny);
            // Corners are cell edges, half a cell beyond the center of the first column and of the
            // last (southernmost) row; for example X[0] = -160 with dx = 0.01 gives xllcorner
            // -160.005. The cell size is dx, which the check above made equal to the latitude
            // step.
            pw.printf("xllcorner %3.10f\n",Xn[0]-0.5*dx);  
            pw.printf("yllcorner %2.10f\n",Yn[ny-1]-0.5*dx);
            pw.printf("cellsize %2.15f\n",dx);
            pw.printf("NODATA_value %5d\n", -9999);
        
        //data
            for (int j = 0; j < ny; j++) {
                for (int i = 0; i < nx; i++) {
                    // Zn is longitude-major, so ny*i + j walks along row j across all columns.
                    if (Double.isNaN(Zn[ny*i+j])) {
                        pw.printf(" -9999");
                    } else  pw.printf(" %2.2f", Zn[ny*i+j]);    
                }
                pw.printf("\n");
            }
        } finally {
            pw.close();
        }
            
    }

    /**
     * Helper routine for bilinear interpolation: tries find x array index position 
     * such that x[i-1] <= sx <= x[i], skipping NaN entries.
     * @param sx coordinate to find position for
     * @param x array of coordinates (monotonically increasing)
     * @return index such that x[i-1] <= sx <= x[i]; Integer.MIN_VALUE when out-of-range or NaN.
     */
    private static int findIndex(double [] x, double sx) {
    
        // Each rejected lookup also increments the shared countnan.
        if ((Double.isNaN(sx)) || (sx < x[0]) || (sx > x[x.length-1]))  {
            countnan++;
            return Integer.MIN_VALUE;
        }
        // Starting at 1 keeps i-1 a valid index. The scan returns the first non-NaN x[i] that is
        // at least sx; for example x = {0, 1, 2} gives 2 for sx = 1.5 and 1 for sx = 0.
        int i = 1;
        
        while (i < x.length)
         
        {
            if ((Double.isNaN(x[i])) || (x[i] < sx)) {
                i++;
            } else 
                break;
        }
        return i;
        
    } // findIndex


    /**
     * Bilinear interpolation ... given source data sz(sx,sy), 
     * CAVEAT: does not work if sz has missing values (from kml netcdf file for example).
     * 
     * resample at destination coordinates, dx & dy.
     * @param sx source X coordinates (ascending)
     * @param sy source Y coordinates (ascending)
     * @param sz source Z data (sz[&lt;sx-index&gt;*sy.length + &lt;sy-index&gt;])
     * @param dx destination X coordinates (ascending)
     * @param dy destination Y coordinates (ascending)
     * @param dz destination Z data (array size dx.length*dy.length)
     */
    public static void bilinearRegrid(double [] sx, double [] sy, double [] sz,
                double [] dx, double [] dy, double [] dz) {
          
    // Both size checks use the longitude-by-latitude product, matching the index
    // sx-index*sy.length + sy-index used below.
    if ((sx.length * sy.length != sz.length) || (dx.length * dy.length != dz.length)) {
        throw new IllegalArgumentException();
    }
        
        int sylen = sy.length;

        // Destination points outside the source, or falling in a zero-width interval, are skipped,
        // so their dz entries keep whatever value they already held.
        for (int dj = 0; dj < dy.length; dj++) {
            // search destintation y
            int sj = findIndex(sy, dy[dj]);
            if (sj < 0 || sy[sj] == sy[sj-1]) continue;
            // u is the fractional position between sy[sj-1] and sy[sj], from 0 to 1; t below is
            // the same measure along x.
            double u = (dy[dj] - sy[sj-1])/(sy[sj] - sy[sj-1]);
            
            for (int di = 0; di < dx.length; di++) {
                // search destintation x
                int si = findIndex(sx, dx[di]);
                if (si < 0 || sx[si] == sx[si-1]) continue;
                double t = (dx[di] - sx[si-1])/(sx[si]-sx[si-1]);

                // The four corner weights sum to 1; for example t = 0.25 and u = 0.5 give 0.125 to
                // (si, sj), 0.375 to (si-1, sj), 0.375 to (si-1, sj-1) and 0.125 to (si, sj-1). A
                // NaN corner makes the result NaN.
                dz[di*dy.length + dj] = 
                    + t*u*sz[si*sylen + sj]
                    + (1-t)*u*sz[(si-1)*sylen + sj]
                    + (1-t)*(1-u)*sz[(si-1)*sylen + (sj-1)]
                    + (t)*(1-u)*sz[si*sylen + (sj-1)];
            } // for all lons
        } // for all lats
    
    }
    

    /**
     * Keeps every skipX-th longitude and every skipY-th latitude, starting at index 0, so that
     * nLon/skipX and nLat/skipY do not exceed maxDimension. The arrays are replaced in place and
     * keep their longitude-major order.
     */
    public void subsampleToMaxSize(int maxDimension) {
            skipX = 1;
            skipY = 1;
            
            while (nLon / skipX> maxDimension) skipX++;
            while (nLat / skipY> maxDimension) skipY++;
            
            // Each stride grows until its axis fits; for example nLon = 1000 and maxDimension =
            // 300 give skipX = 4, since 1000/3 = 333 is still too large.
            if (skipX == 1 && skipY == 1) return;
            
            // This counts the kept indices 0, skip, 2*skip and so on; with nLon = 1000 and skipX =
            // 4 that is 999/4 + 1 = 250.
            int numX =  ((nLon - 1) / skipX) + 1;
            int numY =  ((nLat - 1) / skipY) + 1;
            
            SiftShare.log.log(Level.FINE, "Subsampling, maxDim: {0} nLon: {1} skipX: {2} numX: {3}", new Object [] {
                maxDimension, nLon, skipX, numX
            });
            
            double [] newdeps = new double [numX * numY];
           
            int count = 0;
            // Longitude is the outer loop and latitude the inner one, so kept values land at
            // newdeps[col*numY + row], the same layout used everywhere else.
            for (int i = 0; i < nLon; i++) {
                for (int j = 0; j < nLat; j++) {
                    if (i % skipX == 0 && j % skipY == 0) {
                        newdeps[count] = grid[i*nLat+j];
                        count++;
                    }
                }
            }
            
            double [] newlons = new double [numX];
            count = 0;
            for (int i = 0; i < nLon; i+=skipX) {
                newlons[count] = lons[i];
                count++;
            }
            
            double [] newlats = new double [numY];
            count = 0;
            for (int i = 0; i < nLat; i+=skipY) {
                newlats[count] = lats[i];
                count++;
            }            
            
            grid = newdeps;
            lons = newlons;
            lats = newlats;
            nLon = numX;
            nLat = numY;
    }
    
    public double getInunArea() { 
        return inunArea;
    }
    
    /**
     * Returns a meaningful value only after readData or setMinMaxIndices has set the indices; maxJ
     * indexes longitudes and maxI indexes latitudes.
     */
    public double getXOfMaxWave() {
        return lons[maxJ];
    }
    
    public double getYOfMaxWave() {
        return lats[maxI];
    }
    
    public double getXOfMinWave() {
        return lons[minJ];
    }
    
    public double getYOfMinWave() {
        return lats[minI];
    }
    
    /**
     * True when latitudes descend, meaning row 0 is the northernmost, as in an image; needs at
     * least two latitudes.
     */
    public boolean isImage() {
        return lats[0] > lats[1] ? true : false;
    }
    
        
    
    /**
     * Falls back to a new, empty SimpleGrid if cloning is refused.
     */
    @Override
    public SGTData copy() {
        SGTGrid newGrid;

        try {
            newGrid = (SGTGrid) clone();
        } catch (CloneNotSupportedException e) {
            newGrid = new SimpleGrid();
        }

        return newGrid;
    }
    
    
    /**
     * Reads one variable from a fixed file, prints its z range and writes the grid as an ASCII
     * raster.
     */
    public static void main(String [] args) {
        
        MOSTMaxGrid mg = new MOSTMaxGrid();
        mg.readData("/Users/user/ComMIT/scratch/hilo2/linCo_source001h_max.nc", "max_height");
        Range2D zr = mg.getZRange();
        System.out.println("max amp in grid: "+ zr.end + " min: " + zr.start);
        
        try {
            mg.saveAsASCIIRaster2(new File("/Users/user/ComMIT/pacific/westport_run2d/westport_maxC.asc"));
        } catch (IOException ex) {
            SiftShare.log.log(Level.SEVERE, null, ex);
        }
        
    }
}
