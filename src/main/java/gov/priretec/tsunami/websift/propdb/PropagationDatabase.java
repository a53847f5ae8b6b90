/*
 * Keeps one shared registry of unit propagation sources, keyed by source name. The registry is
 * filled in three ways: by scanning directories for files ending "ha.nc", by reading
 * comma-delimited index files from a local directory or an HTTP URL, or by adding sources
 * directly. Each scanned directory gets a DirectoryMonitor that reports back to this object
 * through actionPerformed, which keeps the registry and the local index file in step with the
 * files on disk. Callers build SourceCombo objects from the registry, either from a textual linear
 * combination or by picking the sources nearest a quake location by great-circle distance, with
 * the number picked set by magnitude.
 */
package gov.priretec.tsunami.websift.propdb;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Represents a collection of precomputed propagations from various points 
 * along a particular coastline~source region.  This class serves as a container
 * for UnitSources and facilitates te creation of SourceCombos from those
 * UnitSources.
 */
public final class PropagationDatabase implements ActionListener {

    /**
     * Built eagerly, and the constructor is private, so getInstance hands every caller this same
     * object and registry.
     */
    private final static PropagationDatabase _instance = new PropagationDatabase();
    
    /**
     * LinkedHashMap keeps insertion order, which is the order of rows written to the index file
     * and of lists returned by getUnitSources. When a name arrives twice, addOrCombineSource,
     * addDatabaseLocation and addUnitSource all keep the first entry.
     */
    private final Map<String, UnitSource> unitSources = new LinkedHashMap<String, UnitSource>();
    /**
     * Keyed by the directory path string exactly as passed in. A present key means the directory
     * was already scanned, so scanPropFiles skips it unless the index file has gone missing;
     * removing the key lets a later scan pick the directory up again.
     */
    private final Map<String, DirectoryMonitor> dirMonitors = new HashMap<String, DirectoryMonitor>();
    
    /**
     * Static and public, so setLogger swaps the logger for all users of this class, not just the
     * singleton.
     */
    public static Logger propdbLogger = Logger.getLogger("gov.priretec.tsunami");
    /**
     * Target written by updateInfoSzFile; while null, no index file is written.
     */
    private File infoSzFile;
    
    //Radius of the Earth in km, needed for some calculations
    private static final double Re = 6371.22;
    //pi/180, easy conversion from deg to rad 

    private final static double D2R = Math.PI / 180.;
        
    public enum ModelVariable { HA, UA, VA };

    private PropagationDatabase() {
    }
    
    /**
     * Always returns the single eagerly created instance.
     */
    public static PropagationDatabase getInstance() {
        return _instance;
    }

    /**
     * A null array is ignored; otherwise this does the same as scanPropFiles.
     */
    public void setSourceDirs (String[] sourceDirs) {
        if (sourceDirs!=null)
            scanPropFiles(sourceDirs);
    }
    
    public Logger getLogger() {
        return propdbLogger;
    }

    public void setLogger(Logger l) {
        propdbLogger = l;
    }

    /**
     * One failing file is logged and skipped, so the rest of the directory is still read. The
     * index file is rewritten only when at least one merge actually changed the registry.
     */
    public final void scanPropFiles(String[] sourceDirs) {
        int changesMade = 0;
        // An index file that is set but missing on disk forces every listed directory to be
        // rescanned, even ones already monitored, so the file can be regenerated.
        boolean updateNow = (infoSzFile!=null && !infoSzFile.exists());
        for (String spath : sourceDirs) {
            if (updateNow || !dirMonitors.containsKey(spath)) {
                File dir = new File(spath);
                if (dir.exists()) {
                    FilenameFilter haFilter = new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return (name.endsWith("ha.nc"));
                        }
                    };
                    for (File file : dir.listFiles(haFilter)) {
                         try {
                            UnitSource newSource = new UnitSource(file);
                            if (addOrCombineSource(newSource)) {
                                changesMade++;
                            }
                        } catch(IOException ex) {
                            propdbLogger.log(Level.WARNING,"IO exception reading source file {0}: {1}",new Object[]{file.getPath(),ex.getMessage()});
                        }
                    }
                    // The monitor is registered only after the scan finishes. On a forced rescan
                    // it replaces the monitor already held for that path.
                    dirMonitors.put(spath,new DirectoryMonitor(new File(spath),this));
                } else {
                    // The doubled apostrophe is the MessageFormat escape for a single quote in the
                    // logged text.
                    propdbLogger.log(Level.WARNING,"source directory doesn''t exist: {0}",spath);
                }
            }
        }
        if (changesMade>0 && infoSzFile!=null) {
            propdbLogger.log(Level.INFO,changesMade+" propagation database files changed; updating index file.");
            updateInfoSzFile();
        }
    }
    
    /**
     * If sources are already loaded, the new file is written at once so it matches the current
     * registry.
     */
    public void setIndexFile(File infosz) {
        infoSzFile = infosz;
        if (!unitSources.isEmpty())
            updateInfoSzFile();
    }
    
    public File getIndexFile() {return infoSzFile;}
    
    /**
     * Overwrites the whole file. Header lines start with "#", which readDatabaseInfo skips, and
     * each data row has 11 fields, matching the layout with slip that readDatabaseInfo parses. An
     * IOException is printed, not propagated.
     */
    private void updateInfoSzFile() {
        if (infoSzFile==null) return;
        String timestamp = new SimpleDateFormat().format(Calendar.getInstance().getTime());
        try {
            PrintWriter writer = new PrintWriter(infoSzFile);
            writer.println("# Propagation database metadata file");
            writer.println("# Generated from source files: "+timestamp);
            writer.print("# Source database directories: ");
            for (String dir : dirMonitors.keySet()) {
                writer.print(" "+dir);
            }
            // The leading newline ends the directory line that was started with print.
            writer.println("\n# Name, Filename/URL, Long(deg), Lat(deg), Slip(m), Strike(deg), Dip(deg), Depth(km), Length(km), Width(km), Rake(deg)");
            for (UnitSource us : unitSources.values()) {
                // Longitude, latitude and strike are written with nine decimals; the other numbers
                // use the default six. When a source has no plain file name, the compressed file
                // name fills the column.
                writer.printf("%s, %s, %.9f, %.9f, %f, %.9f, %f, %f, %f, %f, %f\n",
                        us.getName(),
                        us.getFileName()!=null ? us.getFileName() : us.getCompressedFileName(),
                        us.getLongitude(),
                        us.getLatitude(),
                        us.getSlip(),
                        us.getStrike(),
                        us.getDip(),
                        us.getDepth(),
                        us.getLength(),
                        us.getWidth(),
                        us.getRake());
            }
            writer.close();
        } catch (IOException e) { e.printStackTrace(); }
        
    }
    
    @Override
    public void actionPerformed(ActionEvent evt) {
        // The command is comma separated as kind, directory, file name. Index 2 is read before the
        // kind is checked, so every command must carry at least three fields. For example,
        // "added,/data/db,x1ha.nc" gives fileName "/data/db/x1ha.nc" on a system that uses "/" as
        // separator.
        String command = evt.getActionCommand();
        String sa[] = command.split(",");
        String fileName = sa[1]+File.separator+sa[2];
        propdbLogger.log(Level.INFO,"Source file change: {0}",command);
        // An already registered name keeps its existing entry, so a "changed" event can only fill
        // in a missing file name. It does not reload the entry's parameters.
        if ((command.startsWith("added") || command.startsWith("changed")) && fileName.endsWith("ha.nc")) {
            try {
                UnitSource aSource = new UnitSource(new File(fileName));
                addOrCombineSource(aSource);
                updateInfoSzFile();
            } catch (IOException ex) {
                propdbLogger.log(Level.WARNING,"Exception reading new source",ex);
            }
        } else if (command.startsWith("deleted") && fileName.endsWith("ha.nc")) {
            // A deleted file clears whichever file-name fields equal its path, and a source is
            // dropped once neither a plain nor a compressed file name remains. The index file is
            // not rewritten on this path.
            Iterator<UnitSource> iter = unitSources.values().iterator();
            while (iter.hasNext()) {
                UnitSource aSource = iter.next();
                if (fileName.equals(aSource.getCompressedFileName())) {
                    aSource.setCompressedFileName(null);                            
                }
                if (fileName.equals(aSource.getFileName())) {
                    aSource.setFileName(null);                            
                }
                if (aSource.getFileName()==null && aSource.getCompressedFileName()==null) {
                    iter.remove();
                }
            }
        } else if (command.startsWith("noexist")) {
            //remove all sources with this dir
            String dir = sa[1];
            Iterator<UnitSource> iter = unitSources.values().iterator();
            while (iter.hasNext()) {
                UnitSource aSource = iter.next();
                // Matching checks whether the directory string appears anywhere in the stored
                // path, not just at its start.
                if (aSource.getFileName()!=null && aSource.getFileName().indexOf(dir)!=-1) {
                    aSource.setFileName(null);
                }
                if (aSource.getCompressedFileName()!=null && aSource.getCompressedFileName().indexOf(dir)!=-1) {
                    aSource.setCompressedFileName(null);
                }
                if (aSource.getFileName()==null && aSource.getCompressedFileName()==null) {
                    iter.remove();
                }
            }
            // Dropping the monitor lets a later scanPropFiles call rescan this directory.
            dirMonitors.remove(dir);
        }
    }
    
    /**
     * A new name is inserted as is. For a known name, only one missing field is filled: the plain
     * file name first, otherwise the compressed one. Existing values are never overwritten. The
     * return value tells scanPropFiles whether to count a change.
     */
    private boolean addOrCombineSource(UnitSource newSource) {
        UnitSource existing = unitSources.get(newSource.getName());
        boolean changed = false;
        if (existing!=null) {
            if (newSource.getFileName()!=null && existing.getFileName()==null) {
                existing.setFileName(newSource.getFileName());
                changed = true;
            } else if (newSource.getCompressedFileName()!=null && existing.getCompressedFileName()==null) {
                existing.setCompressedFileName(newSource.getCompressedFileName());
                changed = true;
            }
        } else {
            unitSources.put(newSource.getName(), newSource);
            changed = true;
        }
        return changed;
    }
    
    /**
     * Get reference to internal map; changes will be reflected in internal map
     * @return 
     */
    public Map<String,UnitSource> getUnitSourceMap() {return unitSources;}
    
    /**
     * A snapshot, so changes to the list do not reach the registry, though the UnitSource objects
     * in it are shared.
     */
    public ArrayList<UnitSource> getUnitSources() {
        return new ArrayList<>(unitSources.values());
    }
    
    public UnitSource getUnitSource(String sourceName) {
        // Null when no source has this name; getSourceCombo relies on that to skip unknown names.
        return unitSources.get(sourceName);
    }


    /**
     * Creates a SourceCombo from a string like: [alpha*]s+[alpha*]s+...+[alpha*]s
     * where s is a source Name, and alpha is a double value
     * asterisk is required when alpha is first in pair, so that source name is not
     * mistaken the alpha value
     * @param linearCombo the definition as a string
     * @return copies of UnitSources, with alpha values taken from linearCombo
     */
    public SourceCombo getSourceCombo(String linearCombo) {
         SourceCombo sc = new SourceCombo();
         if (linearCombo==null) return sc;
         // Splits at every "+" and just before every "-", except right after "*", so a sign stays
         // with its factor. For example, "a1-0.5*b1+2*c1" gives "a1", "-0.5*b1" and "2*c1", while
         // "b1*-2" stays whole.
         final String[] sa = linearCombo.split("(?<!\\*)\\+|(?<!\\*)(?=-)");
         for (int i = 0; i < sa.length ; i++) {
            String[] slipAndSource = sa[i].split("\\*");
            // A bare name gets alpha 1. Pieces with more than one "*" fail the length check below
            // and are dropped.
            if (slipAndSource.length==1) slipAndSource = new String[] {"1", slipAndSource[0]};
            if (slipAndSource.length==2) {
                double alpha;
                UnitSource us;
                // Tries alpha*name first. If the first part is not a number, it falls back to
                // name*alpha, so "b1*0.5" also works. If neither part parses, the fallback's
                // NumberFormatException reaches the caller.
                try {
                    alpha = Double.parseDouble(slipAndSource[0].trim());
                    us = getUnitSource(slipAndSource[1].trim());
                } catch (NumberFormatException nfe) {
                    alpha = Double.parseDouble(slipAndSource[1].trim());
                    us = getUnitSource(slipAndSource[0].trim());
                }
                // Unknown names are left out of the combo. The copy keeps alpha off the registry's
                // own instance.
                if (us!=null) {
                    us = us.copy();
                    us.setAlpha(alpha);
                    sc.addSource(us);
                }
            }
        }
        return sc;
    }

    /**
     * Replaces the whole registry. If the collection holds a name twice, the later source wins
     * through Map.put.
     */
    public void setUnitSources(Collection<UnitSource> sources) {
        unitSources.clear();
        for (UnitSource aSource : sources) {
            unitSources.put(aSource.getName(), aSource);
        }
    }
    
    /**
     * Removes all unit sources
     */
    public void clearUnitSources() {
        unitSources.clear();
    }

    /**
     * reads in the info file from a stream and points all unit sources within to
     * their cropped versions, adding any cropped sources not already present.
     * 
     * @param is
     * @throws IOException 
     */
    public void useCroppedSources(InputStream is) throws IOException {

        propdbLogger.entering("PropagationDatabase","useCroppedSources");
        // The empty path leaves file names exactly as written in the stream. readDatabaseInfo also
        // closes the stream when it reaches its end.
        List<UnitSource> csv = readDatabaseInfo(is,"",false);
        //assumes that unit source name is the same between this object and the cropped database
        synchronized (unitSources) {
            for (UnitSource us : csv) {
                UnitSource existing = getUnitSource(us.getName());
                if (!us.isCropped()) {
                    propdbLogger.log(Level.WARNING,"Unit source {0} not marked as cropped in local database", us);
                }
                // A name not yet known is added whole. For a known name, only its cropped file
                // name is set, taken from the parsed source's plain file name.
                if (existing==null) {
                    propdbLogger.log(Level.FINEST, "extra cropped source: {0}",us.getName());
                    unitSources.put(us.getName(),us);
                } else {
                    propdbLogger.log(Level.FINER,"cropped source: {0}",us.getName());
                    existing.setCroppedFileName(us.getFileName());
                }
            }
        }
        propdbLogger.exiting("PropagationDatabase","useCroppedSources");
    }
    
    /**
     * Clears the cropped file names and removes sources that have no
     * uncropped file.
     */
    public void removeCroppedSources() {
        propdbLogger.entering("PropagationDatabase", "removeCroppedSources");
        // Every cropped name is cleared. Sources with no plain file name, such as extras added by
        // useCroppedSources from cropped rows, are removed.
        synchronized (unitSources) {
            Iterator<UnitSource> bi = unitSources.values().iterator();
            while (bi.hasNext()) {
                UnitSource src = bi.next();
                src.setCroppedFileName(null);
                if (src.getFileName()==null) {
                    bi.remove();
                }
            }
        }
        propdbLogger.exiting("PropagationDatabase", "removeCroppedSources");
    }

    
    public void setDatabaseLocations(List<String>v, boolean global)  throws IOException {
        setDatabaseLocations(v, null, global);
    }

    public void setDatabaseLocations(List<String>dblocs, String proxy, boolean global)  throws IOException {
        // Clears the registry first, so the listed locations replace anything loaded before. They
        // are read in list order, so the first location wins when names repeat.
        unitSources.clear();
        for (String urlName : dblocs) {
            addDatabaseLocation(urlName, proxy, global);
        }
        Collections.sort(new ArrayList(unitSources.values()));
    }

    public void addDatabaseLocation(String location) throws IOException {
        addDatabaseLocation(location, null, null, false);
    }
    public void addDatabaseLocation(String location, boolean global) throws IOException {
        addDatabaseLocation(location, null, null, global);
    }
    public void addDatabaseLocation(String location, String proxy, boolean global) throws IOException {
        addDatabaseLocation(location, proxy, null, global);
    }
    
    /**
     * Where location is either an http url or a local directory, this method will attempt to read the
     * info_sz.dat file and pull out metadata for all of the propagation files.
     * 
     * @param location
     * @param proxy
     * @param reqValue
     * @param global 
     */
    public void addDatabaseLocation(String location, String proxy, String reqValue, boolean global) throws IOException {
        propdbLogger.log(Level.INFO,"adding sources from prop database: {0} proxy: {1}", new Object[] {location,proxy});
        // Collections.EMPTY_LIST is immutable. It is replaced by a mutable ArrayList from
        // readDatabaseInfo before the duplicate-removal loop below, which runs only when the list
        // is non-empty.
        List<UnitSource> newSources = Collections.EMPTY_LIST;
        if (location.startsWith("http")) {
            //assumes info_sz.dat is found directly under the url
            //does not assume path to propagation files is same
            String qparams = global ? "?global=true" : "";
            URL url = new URL(location+"/info_sz.dat"+qparams);
            propdbLogger.info("url: "+url);
            HttpURLConnection conn = null;
            InputStream inStream = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                if (proxy!=null) {
                    if (reqValue!=null) {
                        conn.setRequestProperty(proxy, reqValue);
                    } else {
                        conn.setRequestProperty("Proxy-Authorization", proxy);
                    }
                }
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);
                inStream = conn.getInputStream();
                String encoding = conn.getContentEncoding();
                if (encoding!=null && encoding.equalsIgnoreCase("gzip")) {
                    propdbLogger.info("reading info_sz.dat with gzip");
                    inStream = new GZIPInputStream(inStream);
                } else if (encoding!=null && encoding.equalsIgnoreCase("deflate")) {
                    propdbLogger.info("reading info_sz.dat with deflate");
                    // Inflater(true) reads raw deflate data with no zlib header or checksum.
                    inStream = new InflaterInputStream(inStream, new Inflater(true));
                } else {
                    propdbLogger.info("reading info_sz.dat uncompressed");
                }
                
                newSources = readDatabaseInfo(inStream,"",false);
            } finally {
                if (inStream!=null) {
                    inStream.close();
                }
            }
        } else { //assume it is a local directory
            // A readable local info_sz.dat is parsed first. If it is missing or yields no rows, a
            // writable directory becomes the index location: it is scanned and the index is
            // written. The scan adds its sources straight to the registry, so newSources stays
            // empty on that path.
            File localf = new File(location+File.separator+"info_sz.dat");
            if (localf.canRead()) {
                newSources = readDatabaseInfo(new FileInputStream(localf),"",false);
            } 
            if (newSources.isEmpty()) {
                File locdir = new File(location);
                if (locdir.canWrite()) {
                    // This replaces any index file set earlier.
                    infoSzFile = localf;
                    scanPropFiles(new String[]{location});
                    updateInfoSzFile();
                }
            }
        }
            
        // Duplicates are removed before anything is inserted, so existing entries win. For
        // example, with a1 already registered and new rows a1 and b1, only b1 is added.
        if (newSources.size()>0) {
            synchronized (unitSources) {
                Iterator<UnitSource> it = newSources.iterator();
                while (it.hasNext()) {
                    UnitSource addSource = it.next();
                    if (unitSources.containsKey(addSource.getName())) {
                        propdbLogger.log(Level.INFO,"duplicate found: {0} (using old UnitSource)",addSource.getName());
                        it.remove();
                    }
                }
                for (UnitSource aSource : newSources) {
                    unitSources.put(aSource.getName(), aSource);
                }
            }
        }
        
        propdbLogger.log(Level.INFO,"unit sources available: {0}",unitSources.size());

    }

    /**
     * Adds a UnitSource to the current database
     * @param aSource 
     */
    public void addUnitSource(UnitSource aSource) {
        // The first source under a name is kept; a later one with the same name is only logged.
        synchronized (unitSources) {
            if (unitSources.containsKey(aSource.getName())) {
                propdbLogger.log(Level.INFO,"dpublicate found: {0} (using old UnitSource)",aSource.getName());
            } else {
                unitSources.put(aSource.getName(), aSource);
            }
        }
    }
    
    
    /**
     * returns a new set of sources based on the comma delimited text read from is
     * @param is
     * @param path
     * @param checkSource
     * @return
     * @throws IOException 
     */
    private ArrayList<UnitSource> readDatabaseInfo(InputStream is, String path, boolean checkSource) throws IOException {
        ArrayList<UnitSource> result = new ArrayList<>();
        String sn="",fn="",zone="";
        double lon=0.,lat=0.,
            slip=0.,strike=0.,dip=0.,
            depth=0.,length=0.,width=0.,rake=0.;
        boolean cropped = false;
        BufferedReader br = new BufferedReader(new InputStreamReader(is));

        String inputLine;
        while((inputLine = br.readLine()) != null) { 
            // Thread.interrupted also clears the interrupt flag. The partial result is thrown
            // away, so callers see an empty list, as if the stream held no rows.
            if (Thread.interrupted()) {
                propdbLogger.fine("thread interrupted while reading database; no data returned");
                result.clear();
                result.trimToSize();
                return result;
            }
            if (inputLine.startsWith("#")) continue;
            String[] lineArray = inputLine.split(",");
            //index 1 is the propagation file name; the remaining fields are
            //the source attributes like position, slip and strike
            if (lineArray.length==10 || lineArray.length==7 ||
                lineArray.length==11 || lineArray.length==12) { 
                // Defaults are reset on every row because the variables are shared across
                // iterations: slip 1, length 100, width 50, rake 90 when the layout lacks them.
                cropped = false;
                //pull apart lineArray and throw in vars
                slip=1.;
                length=100;
                width=50;
                rake=90;
                int count=0;
                sn = lineArray[count++].trim(); 
                fn = lineArray[count++].trim(); 
                lon = Double.parseDouble(lineArray[count++].trim());
                // Longitudes are kept in 0–360, so -170 becomes 190.
                if (lon < 0.) lon += 360.;
                lat = Double.parseDouble(lineArray[count++].trim());
                if (lineArray.length==11 || lineArray.length==12) {
                    slip = Double.parseDouble(lineArray[count++].trim());
                }
                strike = Double.parseDouble(lineArray[count++].trim());
                dip= Double.parseDouble(lineArray[count++].trim());
                depth      = Double.parseDouble(lineArray[count++].trim());
                if (lineArray.length==10 || lineArray.length==11 || lineArray.length==12) {
                    length=Double.parseDouble(lineArray[count++].trim());
                    width=Double.parseDouble(lineArray[count++].trim());
                    rake=Double.parseDouble(lineArray[count++].trim());
                }
                if (lineArray.length==12) {
                    // Only an exact "c" marks the row as cropped; any other value means uncropped.
                    cropped = lineArray[count++].trim().equals("c");
                }
                boolean addNewSource = true;
                // Existence is tested on the name before the path prefix is added. All calls in
                // this class pass false.
                if (checkSource) {
                    File testFile = new File(path+File.separator+fn);
                    if (!testFile.exists()) {
                        addNewSource = false;
                        propdbLogger.log(Level.INFO,"Propagation file not found, and checkSource required, not adding source: {0}", 
                                sn);
                    }
                } 
                if (addNewSource) {
                    // An empty path leaves the file name unchanged.
                    if (path.length()!=0) fn = path + File.separator + fn;
                    // A cropped row gets no plain file name. Its name goes to the cropped file
                    // name instead.
                    UnitSource aSource = new UnitSource(sn,
                        cropped ? null : fn,
                        lon,lat,
                        slip,
                        strike,
                        dip,
                        depth,
                        length,
                        width,
                        rake);
                    if (cropped) {
                        aSource.setCroppedFileName(fn);
                    }
                    result.add(aSource);
                }
            }
        }
        is.close();
        return result;    
    }
    
    
    /**
     * Returns a SourceCombo (list of UnitSources) based on seismic inversion
     * assignments of UnitSources to various magnitudes and locations.  The
     * centroid location of an ISC ReviewedEvent would be appropriate input
     * parameters here.<BR>
     * Note that the slip value of the individual UnitSources are not modified
     * from their values in the propagation database (all source slip values
     * relative to Kraken-compute slip values should be 1 meter unless specified).
     * It is the responsibility of the caller to correctly normalize the sum
     * of the source list to equal the magnitude fed into this method, or to
     * change the individual source slip values directly.
     * 
     * @param magnitude
     * @param longitude
     * @param latitude
     * @return 
     */
    public SourceCombo getSeismicInversion(double magnitude, double longitude, double latitude) {

        SourceCombo sc = new SourceCombo();
        
        ArrayList<UnitSource> sources = new ArrayList<>();
        sources.addAll(unitSources.values());
        // Fewer than three sources gives an empty combo.
        if (sources.size()<3) return sc;

        // Sorting sets the distance on the registry's own UnitSource objects, since the list holds
        // the same references.
        sortSourcesByDistance(sources, longitude, latitude);
        //Solitary quake, return the closest UnitSource
        UnitSource closest = sources.get(0);
        if (closest==null) return sc;

        closest.getNameNumber();

        String slet = closest.getNameLetter();
        boolean outerRise = false;
        if (slet.equals("c") || slet.equals("d"))
            outerRise = true;
        
        int nrows = 1, ncols = 1;
        // Magnitudes up to 8.1 get only the closest source. Larger ones choose a grid of rows by
        // columns; for example, 8.7 falls in (8.6, 8.8] and gives 4 rows and 2 columns.
        if (magnitude <= 8.1) {
            sc.addSource(closest.copy());
            sc.setMomentMagnitude(magnitude);
            return sc;
        } else 
        if (magnitude > 8.1 && magnitude <=8.3) {
            nrows = 2;
            ncols = 1;
        } else if (magnitude > 8.3 && magnitude <=8.4) {
            nrows = 3;
            ncols = 1;
        } else if (magnitude > 8.4 && magnitude <=8.6) {
            nrows = 3;
            ncols = 2;
        } else if (magnitude > 8.6 && magnitude <=8.8) {
            nrows = 4;
            ncols = 2;
        } else if (magnitude > 8.8 && magnitude <=9.1) {
            nrows = 5;
            ncols = 3;
        } else if (magnitude > 9.1 && magnitude <=9.2) {
            nrows = 6;
            ncols = 3;
        } else if (magnitude > 9.2 && magnitude <=9.3) {
            nrows = 7;
            ncols = 3;
        } else if (magnitude > 9.3) {
            nrows = 8;
            ncols = 3;
        }
        //find the x number of closest number source rows
        HashSet<Integer> rows = new HashSet<>();
        int count = 1;
        UnitSource source = sources.get(count);
        // Distinct row numbers are collected from the nearest sources until nrows are found or 30
        // candidates have been seen. Running out of sources first returns the still-empty combo.
        while (rows.size()<nrows && count<30) {
            rows.add(source.getNameNumber());
            if (sources.size() == count) return sc;
            source = sources.get(count++);
        }
        //now fill up sc
        for (Integer r : rows) {
            //neighbouring column letters are chosen from the letter of the closest source
            String let = "y", let2 = "z";

            // Each member name is built as zone, row number, letter. With an outer-rise closest
            // source, each row takes its own letter and, when more than one column is wanted, the
            // other of c and d. So even ncols 3 yields at most two per row.
            if (outerRise) {
                source = getUnitSource(String.format("%s%d%s", closest.getZone(), r,slet));
                if (source!=null) sc.addSource(source.copy());
                if (ncols > 1) {
                    if (slet.equals("c"))
                        source = getUnitSource(String.format("%s%dd", closest.getZone(), r));
                    else 
                        source = getUnitSource(String.format("%s%dc", closest.getZone(), r));
                    if (source!=null) sc.addSource(source.copy());
                }
            } else {            //if subduction thrust, get the alphabet^2 solns of the nrows of closest depth
            
                source = getUnitSource(String.format("%s%d%s", closest.getZone(), r,slet));
                if (source!=null) sc.addSource(source.copy());
                // For two columns, the partner letter comes from the table: b→a, a→b, z→a, y→z.
                // Any other letter keeps the default "y". For example, closest letter "a" at 8.7
                // pairs each row's "a" source with its "b" source.
                if (ncols == 2) {
                    //least closest from between the nrows grabs the next letter up 
                    switch (slet) {
                        case "b": let = "a";
                            break;
                        case "a": let = "b";
                            break;
                        case "z": let = "a";
                            break;
                        case "y": let = "z";
                            break;
                    }
                    source = getUnitSource(String.format("%s%d%s", closest.getZone(), r,let));
                    if (source!=null) sc.addSource(source.copy());
                }
                if (ncols == 3) {
                    // For three columns, two partner letters come from the table, and unlisted
                    // letters keep the defaults "y" and "z". Names absent from the registry are
                    // skipped, so the combo can hold fewer than rows × columns sources.
                    switch(slet) {
                        case "b": let = "a";
                            let2 = "z";
                            break;
                        case "a": let = "b";
                            let2 = "z";
                            break;
                        case "z": let = "b";
                            let2 = "a";
                            break;
                        case "y": let = "a";
                            let2 = "z";
                            break;
                    }
                    source = getUnitSource(String.format("%s%d%s", closest.getZone(), r,let));
                    if (source!=null) sc.addSource(source.copy());
                    source = getUnitSource(String.format("%s%d%s", closest.getZone(), r,let2));
                    if (source!=null) sc.addSource(source.copy());
                }
            }
        }

        // Only the magnitude is stored; slips keep their database values.
        sc.setMomentMagnitude(magnitude);
        return sc;
    }

        
    /**
     * The source count is chosen by magnitude: 1 up to 7.8, 2 up to 8.1, 4 up to 8.3, 6 up to 8.5,
     * and 8 above. It then takes that many nearest sources among those whose letter is a, b or z,
     * with no row or column grouping.
     */
    public SourceCombo getSeismicInversion_orig(double magnitude, double longitude, double latitude) {

        SourceCombo sc = new SourceCombo();

        int numberOfSources = 1;
        if (magnitude > 7.8 && magnitude <= 8.1) {
            numberOfSources = 2;
        } else if (magnitude > 8.1 && magnitude <=8.3) {
            numberOfSources = 4;
        } else if (magnitude > 8.3 && magnitude <=8.5) {
            numberOfSources = 6;
        } else if (magnitude > 8.5) {
            numberOfSources = 8;
        }

        if (unitSources.size() < numberOfSources) 
            return sc;

        ArrayList<UnitSource> sources = new ArrayList<>();
        for (UnitSource u : unitSources.values()) {
            String c = u.getNameLetter();
            if (c.equals("a") || c.equals("b") || c.equals("z")) {
                sources.add(u);
            }
        }

        sortSourcesByDistance(sources, longitude, latitude);
        
        for (int i=0;i<numberOfSources;i++) {
            sc.addSource(sources.get(i).copy());
        }
        sc.setMomentMagnitude(magnitude);
        return sc;
    }

    
    
    /**
     * Returns the first source, in registry order, that has the same zone and row number but a
     * different letter. Returns null if there is none.
     */
    public UnitSource findPair(UnitSource us) {
        UnitSource pairSource = null;
        Iterator<UnitSource> iter = unitSources.values().iterator();
        
        while (iter.hasNext()) {
            pairSource = iter.next();
            if (pairSource.getZone().equals(us.getZone())
                && pairSource.getNameNumber()==us.getNameNumber())
                if (!pairSource.getNameLetter().equals(us.getNameLetter()))
                    return pairSource;
        }
        
        return null;
    }

    
    
/**
 * Uses the spherical law of cosines with arguments in latitude-then-longitude order. For example,
 * two equator points 1° apart give cos θ = cos 1°, θ ≈ 0.017453 rad, and about 111.2 km.
 */
public static double distanceBetween(double lat1,double lon1,double lat2,double lon2) {
    //Returns great-circle distance in km.
    double theta = Math.sin(lat1*D2R) * Math.sin(lat2*D2R) +
            Math.cos(lat1*D2R) * Math.cos(lat2*D2R) * 
            Math.cos((lon1 - lon2)*D2R);
    // Rounding can push the cosine just past ±1, where acos would return NaN; clamping avoids
    // that.
    theta = Math.max(-1d, Math.min(1d, theta));
    theta =  Math.acos(theta);
    return Re * theta;
}
    
/**
 * Takes lon before lat, unlike distanceBetween, and swaps them in the call. Collections.sort is
 * stable, so sources at equal distance keep their input order.
 */
public static void sortSourcesByDistance(List<UnitSource> sources, double lon, double lat) {
    for (UnitSource aSource : sources) {
        aSource.setDistanceFromSource(distanceBetween(aSource.getLatitude(),aSource.getLongitude(),lat,lon));
    }
    Collections.sort(sources, new distComparator());
}   


/**
 * Orders by ascending stored distance and returns 0 for equal distances.
 */
private static class distComparator implements Comparator<UnitSource> {
        @Override
        public int compare(UnitSource o1, UnitSource o2) {
            int i = 0;
            if (o1.getDistanceFromSource() < o2.getDistanceFromSource()) {
                i = -1;
            } else if (o1.getDistanceFromSource() > o2.getDistanceFromSource()) {
                i = 1;
            }
            return i;
        }
    }
    
}
