package gov.priretec.tsunami.websift.propdb;

import gov.priretec.tsunami.websift.dart.TimeseriesDatum;
import gov.priretec.tsunami.websift.propdb.PropagationDatabase.ModelVariable;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;

/**
 * Creates linear combination files for propagation database, including using a cache of linear combinations to reduce work.
 *
 * A cache of previously generated linear combinations is used to reduce the work needed to create a new linear combination file.
 * A requested linear combination is first checked against the cache; a cached file with the same source combination
 * and an exact or larger extent is reused instead of combining the unit sources again.
 * <p>
 * Note that if the requested linear combination cannot be found in the cache,
 * a new one is generated from the compressed unit sources
 * and added to the cache (if there is a cache directory).
 */
public class PropagationLinearCombination {

    private File cacheDir;

    private File outputDir;

    private String applicationName = null;

    private boolean requireExactExtent = true;

    /**
     * Linear Combination Cache: A cache of generated netcdf files from linear combinations.
     * This can greatly reduce the amount of work needed to get a linear combination from the database by reusing results.
     * The key is the model variable followed by the source combination names.
     * <p>
     * The cache is populated from a given directory ({@link #initLinearCombinationCache }).
     * When a new file is created ie from {@link #getCompressedLinearCombination } and a cache directory is set,
     * it is added to the cache.
     */
    private static final Map<String, List<File>> lincoCache  = new HashMap<String, List<File>>();

    private static Logger propdbLogger = PropagationDatabase.propdbLogger;
    
    private final static Map<ModelVariable, String> modelVariableFilename = new HashMap<ModelVariable, String>() {
        {
            put(ModelVariable.HA, "ha");
            put(ModelVariable.UA, "ua");
            put(ModelVariable.VA, "va");
        }
    };

    // attributes to not copy to new linco file:
    // quantization, most_output_conventions, number_of_fault_planes, history are done elsewhere
    // rectangle_* attributes are confusing since the output file is a linear combination of points from the rectangles
    private static final Set<String> doNotCopyAttrs = new HashSet<String>(Arrays.asList("quantization", "most_output_conventions",
            "number_of_fault_planes", "history",
            "rectangle_corner_longitudes", "rectangle_corner_latitudes", "rectangle_corner_depths",
            "rectangle_lower_edge_center_longitude", "rectangle_lower_edge_center_latitude", "rectangle_lower_edge_center_depth",
            "rectangle_upper_edge_center_longitude", "rectangle_upper_edge_center_latitude", "rectangle_upper_edge_center_depth",
            "rectangle_center_longitude", "rectangle_center_latitude", "rectangle_center_depth"));

    // attributes to not copy duplicates of to new linco file
    private static final Set<String> doNotIncludeDuplicates = new HashSet<String>(Arrays.asList("conventions", "title", "institution", "comments",
            "references", "most_propagation_version", "grid_name",
            "grid_axes_version", "grid_filename"));


    public PropagationLinearCombination() {
        setOutputDir(null);
    }

    /**
     * Sets an alternate logger to be used to report messages other than default propdbLogger.
     *
     * @param l
     */
    public void setLogger(Logger l) {
        propdbLogger = l;
    }

    /**
     * @return the cacheDir
     */
    public File getCacheDir() {
        return cacheDir;
    }

    /**
     * If present, linear combination files in the cache directory are searched to be a match for a requested linear combination.
     * If found, that file or a subset of it is returned instead of creating a new linear combination.
     *
     * @param cacheDir the linear combination cache directory to set. If null, the cache is cleared.
     */
    public void setCacheDir(File cacheDir) {
        if (cacheDir == null) {
            this.cacheDir = null;
            lincoCache.clear();
        } else if (!cacheDir.equals(this.cacheDir)) {
            this.cacheDir = cacheDir;
            initLinearCombinationCache();
        }
    }

    /**
     * Gets the directory that linear combinations will be written to if an output directory is not specified.
     * Note that if a cache directory is used, that directory will be used as output for new linear combinations.
     *
     * @return the output directory
     */
    public File getOutputDir() {
        return outputDir;
    }

    /**
     * Sets the default directory that linear combinations will be written to if an output directory is not specified.
     * Note that if a cache directory is used, that directory will be used as output for new linear combinations.
     *
     * @param outputDir the directory to set; if null, the system temporary directory is used
     */
    public final void setOutputDir(File outputDir) {
        this.outputDir = (outputDir != null) ? outputDir : new File(System.getProperty("java.io.tmpdir"));
    }
    
    /**
     * If an application name is set, will show as part of linear combination history attribute
     * @param applicationName the applicationName to set
     */
    public void setCallingApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }
    

    /**
     * Generates a timeseries list from an unit source at the specified location.
     * If there is a problem reading the source file, an exception is thrown.
     * @param source
     * @param lat
     * @param lon
     * @return the timeseries
     * @throws PropagationDatabaseException if there is a problem reading the source file
     */
    public List<TimeseriesDatum> getModelTimeseries(UnitSource source, double lat, double lon) throws PropagationDatabaseException {
        SourceCombo sc = new SourceCombo();
        sc.addSource(source);
        return getModelTimeseries(sc, lat, lon);
    }
    
    /**
     * Generates a linear combination from unit sources of a timeseries at the specified location.
     * The height timeseries of each compressed unit source is read at the location,
     * scaled by the source's alpha and summed.
     * <p>
     * If there is a problem reading the source file(s), an exception is thrown.
     * @param sources
     * @param lat
     * @param lon
     * @return the timeseries, with times in hours
     * @throws PropagationDatabaseException if a source has no compressed file or there is a problem reading the source file
     */
    public List<TimeseriesDatum> getModelTimeseries(SourceCombo sources, double lat, double lon) throws PropagationDatabaseException {
        List<TimeseriesDatum> data = new ArrayList<TimeseriesDatum>(1801);
        Range2D range = new Range2D(lon, lat, 0d, 0d);

        propdbLogger.entering("PropagationLinearCombination", "getModelTimeseries", sources.toString());

        for (UnitSource us : sources.getSources()) {
            String usf = us.getCompressedFileName();
            double alpha = us.getAlpha();
            if (usf == null) {
                throw new PropagationDatabaseException("A compressed source file is required for source " + us.getName());
            }
            CompressedPropFileReader propf = new CompressedPropFileReader(new File(usf), ModelVariable.HA, range);
            try {
                float[] heights;
                try {
                    heights = propf.getTimeseries(0, 0);
                } catch (IOException ex) {
                    throw new PropagationDatabaseException("Failed to load source " + us.getName(), ex);
                }

                if (data.isEmpty()) {
                    double[] times = propf.getTimeCoordinates();
                    for (int i = 0; i < times.length; i++) {
                        data.add(new TimeseriesDatum(times[i] / 3600d, heights[i]*alpha));
                    }
                } else {
                    for (int i = 0; i < Math.min(data.size(), heights.length); i++) {
                        TimeseriesDatum tsd = data.get(i);
                        tsd.setHeight(tsd.getHeight() + heights[i]*alpha);
                    }
                }
            } finally {
                propf.close();
            }
        }

        return data;
    }

    
    
    /**
     * Gets a compressed grid file for the location with the specified source combination.
     * This generates a new linear combination file
     * which could take some time (proportional to the resolution of the source files).
     * If the linear combination file exists in the cache, that file is re-used for efficiency.
     * <p>
     * If there is a problem reading the source file(s), an exception is thrown.
     *
     * @param sources
     * @param var
     * @param range
     * @return the linear combination file
     * @throws PropagationDatabaseException if there is a problem reading a source file
     */
    public File getCompressedLinearCombination(SourceCombo sources, ModelVariable var, Range2D range)
            throws PropagationDatabaseException {
        return getCompressedLinearCombination(sources,var,range,true);
    }

    /**
     * Gets a compressed grid file for the location with the specified source combination.
     * This generates a new linear combination file
     * which could take some time (proportional to the resolution of the source files).
     * If the linear combination file exists in the cache, that file is re-used for efficiency.
     * <p>
     * If there is a problem reading the source file(s), an exception is thrown.
     *
     * @param sources
     * @param var
     * @param range
     * @param requireExactExtent whether a cached matching file must have the same extent (true) or if a superset is acceptable (false). An exact match is a little faster than using a superset, as you don't have to extract the requested extent.
     * @return the linear combination file
     * @throws PropagationDatabaseException if there is a problem reading a source file
     */
    public File getCompressedLinearCombination(SourceCombo sources, ModelVariable var, Range2D range, boolean requireExactExtent)
            throws PropagationDatabaseException {
        return makeCompressedLinearCombination(sources, var, range, true, requireExactExtent);
    }

    /**
     * Creates a compressed linear combination file for the location with the specified source combination.
     * If there is a problem reading the source file(s), an exception is thrown.
     *
     * @param sources
     * @param var
     * @param range
     * @param outputTimeseries whether to output timeseries (true) or just summary info (false)
     * @param requireExactExtent whether a cached matching file must have the same extent (true) or if a superset is acceptable (false). An exact match is a little faster than using a superset, as you don't have to extract the requested extent.
     * @return the linear combination file, written to the cache directory if one is set, otherwise to the output directory
     * @throws PropagationDatabaseException if there is a problem reading an input file
     */
    private File makeCompressedLinearCombination(SourceCombo sources, ModelVariable var, Range2D range,
            boolean outputTimeseries, boolean requireExactExtent) throws PropagationDatabaseException {

        propdbLogger.entering("PropagationLinearCombination", "makeCompressedLinearCombination");

        if (sources.getNumberOfSources() <= 0) {
            throw new PropagationDatabaseException("The provided SourceCombo does not contain any valid sources");
        }

        // check if result is in cache
        File cacheResult = getCachedLinearCombination(sources, var, range, outputTimeseries, requireExactExtent);
        if (cacheResult != null) {
            propdbLogger.info(String.format("Valid cached linear combination for %s found at %s",
                    sources.getSourceNames(), cacheResult.toString()));
            return cacheResult;
        }

        boolean allCompressed = true;
        for (UnitSource us : sources.getSources()) {
            if (!us.hasCompressed()) {
                allCompressed = false;
                propdbLogger.warning("Source " + us.getName() + " has no compressed form");
            }
        }
        if (allCompressed) {
            try {
                File f = getCompressedLinCoFromCompressed(sources, var, range, outputTimeseries);
                if (getCacheDir() != null) {
                    addCachedLinearCombination(f);
                }
                return f;
            } catch (InvalidRangeException ex) {
                Logger.getLogger(PropagationLinearCombination.class.getName()).log(Level.SEVERE, null, ex);
                throw new PropagationDatabaseException(ex);
            } catch (IOException ex) {
                throw new PropagationDatabaseException(ex);
            }
        } else {
            throw new UnsupportedOperationException("Compressed linear combination from uncompressed unit sources is not currently supported");
        }
    }

    /**
     * Gets an uncompressed grid file for the location with the specified source combination.
     * This generates a compressed linear combination file (or re-uses one from the cache)
     * and writes an uncompressed copy of it to the output directory.
     * <p>
     * If there is a problem reading the source file(s), an exception is thrown.
     *
     * @param sources
     * @param modelVariable
     * @param range
     * @return the uncompressed linear combination file
     * @throws PropagationDatabaseException if there is a problem creating the linear combination or reading the source file
     */
    public File getUnCompressedLinearCombination(SourceCombo sources, ModelVariable modelVariable, Range2D range)
            throws PropagationDatabaseException {

        File compressedFile = getCompressedLinearCombination(sources, modelVariable, range);
        File outFile = getNewResultFilename(sources, modelVariable, null);

        propdbLogger.fine("generating uncompressed file from compressed file " + compressedFile.getPath() + " timestamp: "
                + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(compressedFile.lastModified())));

        CompressedPropFileReader reader = new CompressedPropFileReader(compressedFile, modelVariable, range);
        UncompressedPropFileWriter writer = new UncompressedPropFileWriter(outFile, modelVariable);
        try {
            writer.setDimensions(reader);
            transferGlobalAttributes(Collections.singletonList(reader), writer);
            writer.create();
            for (int jj = 0; jj < reader.getLatitudeSize(); jj++) {
                for (int ii = 0; ii < reader.getLongitudeSize(); ii++) {
                    writer.writeTimeseries(ii, jj, reader.getTimeseries(ii, jj));
                }
                if (Thread.interrupted()) {
                    throw new PropagationDatabaseException("Linear combination thread interrupted");
                }
            }
        } catch (IOException ex) {
            throw new PropagationDatabaseException(ex);
        } finally {
            try {
                reader.close();
                writer.close();
            } catch (IOException ex) {
                // ignore
            }
        }

        propdbLogger.info("created uncompressed file " + outFile.getPath());
        return outFile;
    }

    /**
     * Creates a compressed linear combination file without timeseries data from the specified source combination.
     * If there is a problem reading the source file(s), an exception is thrown.
     *
     * @param sources
     * @param modelVariable
     * @param range
     * @return the linear combination file, written to the cache directory if one is set, otherwise to the output directory
     * @throws PropagationDatabaseException if there is a problem creating the linear combination or reading a source file
     */
    public File getSummaryLinearCombination(SourceCombo sources, ModelVariable modelVariable, Range2D range)
            throws PropagationDatabaseException {
        return getSummaryLinearCombination(sources,modelVariable,range,true);
    }

    /**
     * Creates a compressed linear combination file without timeseries data from the specified source combination.
     * If there is a problem reading the source file(s), an exception is thrown.
     *
     * @param sources
     * @param modelVariable
     * @param range
     * @param requireExactExtent whether a cached matching file must have the same extent (true) or if a superset is acceptable (false). An exact match is a little faster than using a superset, as you don't have to extract the requested extent.
     * @return the linear combination file, written to the cache directory if one is set, otherwise to the output directory
     * @throws PropagationDatabaseException if there is a problem creating the linear combination or reading a source file
     */
    public File getSummaryLinearCombination(SourceCombo sources, ModelVariable modelVariable, Range2D range, boolean requireExactExtent)
            throws PropagationDatabaseException {
        return makeCompressedLinearCombination(sources, modelVariable, range, false, requireExactExtent);
    }
    
    /**
     * Looks in cache for a match. If a matching file is found, the file is returned.
     * @return the matching linear combination file, or if exact extent is required, a subset extracted from a superset matching file.
     * Returns null if not found or if the cache directory is null.
     */
    private File getCachedLinearCombination(SourceCombo sources, ModelVariable modelVariable, Range2D range,
            boolean isTimeseriesRequired, boolean requireExactExtent) {
        if (getCacheDir() == null) {
            return null;
        }
        
        String cacheSig = getCacheSignature(sources, modelVariable);
        List<File> filematches;
        synchronized (lincoCache) {
            filematches = lincoCache.get(cacheSig);
            if (filematches != null) {
                filematches = new ArrayList<File>(filematches);
            }
        }
        if (filematches == null || filematches.isEmpty()) {
            return null; // signature not matched
        }
        Range2D trimRange = range;
        try {
            PropFileReaderBase sampleGrd = new PropFileReaderBase(new File(sources.getSources().get(0).getCompressedFileName()),
                    modelVariable, range);
            trimRange = sampleGrd.getLatitudeLongitudeRange();
            sampleGrd.close();
        } catch (PropagationDatabaseException ignore) {
            propdbLogger.log(Level.WARNING, "Error loading propagation file for reading grid extent");
            return null;
        }
        File matchingSourceFile = null; // remember the last file as a match for subsetting

        for (File pf : filematches) {
            PropFileReaderBase pfr = null;
            try {
                pfr = new PropFileReaderBase(pf);
                if (pfr.getModelVariable() != modelVariable) {
                    continue;
                }
                if (isTimeseriesRequired && !pfr.containsTimeseries()) {
                    continue;
                }
                Range2D candidateRange = pfr.getLatitudeLongitudeRange();
                if (candidateRange.equals(trimRange)) {
                    // exactly the requested extent
                    return pf;
                }
                if (!candidateRange.completelyContains(trimRange)) {
                    // does not cover the requested extent
                    continue;
                }
                if (requireExactExtent) {
                    matchingSourceFile = pf;
                } else {
                    return pf;
                }
            } catch (PropagationDatabaseException ex) {
                propdbLogger.log(Level.WARNING, "Error reading cached linear combination " + pf.getName(), ex);
            } finally {
                if (pfr != null) {
                    pfr.close();
                }
            }
        } // done looping through list of files that match signature

        // no exact match, so a subset of a superset file is needed

        if (matchingSourceFile == null) {
            return null;
        }

        // requested range not found, but a larger range covers it, so subset it
        File subsetFile = getNewResultFilename(sources, modelVariable, null);
        CompressedPropFileWriter subsetWriter = null;
        CompressedPropFileReader cacheReader = null;
        try {
            subsetWriter = new CompressedPropFileWriter(subsetFile, modelVariable);
            cacheReader = new CompressedPropFileReader(matchingSourceFile, modelVariable, range);
            subsetWriter.setOutputTimeseriesVariable(isTimeseriesRequired);
            subsetWriter.setDimensions(cacheReader);
            for (Attribute attr : cacheReader.getGlobalAttributes()) {
                subsetWriter.addGlobalAttribute(attr);
            }
            subsetWriter.addHistoryEntry("Subset of cached linear combination " + matchingSourceFile.getName());
            subsetWriter.create();
            if (isTimeseriesRequired) {
                for (int jj = 0; jj < cacheReader.getLatitudeSize(); jj++) {
                    for (int ii = 0; ii < cacheReader.getLongitudeSize(); ii++) {
                        // copy the compressed timeseries directly instead of decompressing and recompressing
                        byte[] cmpTs = cacheReader.getCompressedTimeseries(ii, jj);
                        subsetWriter.writeCompressedTimeseries(ii, jj, cacheReader.getTimeseriesOffsetAt(ii, jj), cmpTs);
                    }
                }
            }
            subsetWriter.setMaxValueArray(cacheReader.getMaxValueArray());
            subsetWriter.setTravelTimeArray(cacheReader.getTravelTimeArray());
        } catch (Exception ex) {
            propdbLogger.log(Level.WARNING, "Error extracting subset of cached linear combination from " + matchingSourceFile, ex);
            return null;
        } finally {
            if (subsetWriter != null) {
                try {
                    subsetWriter.close();
                } catch (IOException ex) {
                    propdbLogger.log(Level.WARNING, null, ex);
                }
            }
            if (cacheReader != null) {
                cacheReader.close();
            }
        }
        return subsetFile;
    }

    private File getCompressedLinCoFromCompressed(SourceCombo sources, ModelVariable modelVariable, Range2D range,
            boolean outputTimeseriesVariable) throws IOException, InvalidRangeException, PropagationDatabaseException {

        propdbLogger.info("Creating compressed linear combination from compressed sources for " + sources.getSourceNames());

        File outFile = null;
        CompressedPropFileWriter outPropFile = null;
        ArrayList<CompressedPropFileReader> inFiles = new ArrayList<CompressedPropFileReader>();

        int sourceCount = sources.getNumberOfSources();
        String[] sourceFilenames = new String[sourceCount];
        float[] alphas = new float[sourceCount];
        int isize = 0;
        int jsize = 0;
        int timesize = 0;
        boolean completed = false;

        try {
            for (int i = 0; i < sources.getNumberOfSources(); i++) {
                UnitSource us = sources.getSources().get(i);
                alphas[i] = (float) us.getAlpha();
                sourceFilenames[i] = us.getCompressedFileName();
                if (sourceFilenames[i] == null) {
                    throw new PropagationDatabaseException("A compressed source file is required for source " + us.getName());
                }
                CompressedPropFileReader reader = new CompressedPropFileReader(new File(sourceFilenames[i]), modelVariable, range);
                inFiles.add(reader);

                if (isize==0) {
                    isize = reader.getLongitudeSize();
                    jsize = reader.getLatitudeSize();
                } else if (isize != reader.getLongitudeSize() || jsize != reader.getLatitudeSize()) {
                    throw new PropagationDatabaseException("Input source files do not have matching number of nodes over requested range");
                }

                timesize = Math.max(timesize, reader.getTimeSize());
            } // done reading and checking input files

            assert inFiles.size() > 0;

            // create output linco file using global attrs from input files and dimensions from the first input source
            outFile = getNewResultFilename(sources, modelVariable, getCacheDir());
            propdbLogger.fine("creating new result file: " + outFile.getPath());
            outPropFile = new CompressedPropFileWriter(outFile, modelVariable);
            outPropFile.setOutputTimeseriesVariable(outputTimeseriesVariable);
            outPropFile.setDimensions(inFiles.get(0));

            transferGlobalAttributes(inFiles, outPropFile);
            outPropFile.addHistoryEntry("Linear combination created"+(applicationName!=null ? " by "+applicationName : ""));
            outPropFile.addGlobalAttribute("Source_Combination", sources.getSourceNames());
            outPropFile.addGlobalAttribute("Source_Filenames", sourceFilenames);
            outPropFile.addGlobalAttribute("Number_Of_Fault_Planes", sources.getNumberOfSources());

            outPropFile.create();

            // compute quantization from the sum of absolute alphas
            int sourcecount = sources.getNumberOfSources();
            float alphasum = 0;

            // add each source's deformation scaled by its alpha
            for (int isource = 0; isource < sourcecount; isource++) {
                CompressedPropFileReader inf = inFiles.get(isource);
                outPropFile.addDeformation(inf.getDeformation(), alphas[isource]);
                alphasum += Math.abs(alphas[isource]);
            }

            float Tquant = 2 * outPropFile.getQuantization() * alphasum;
            outPropFile.setTquant(Tquant);
            for (int jj = 0; jj < jsize; jj++) {
                for (int ii = 0; ii < isize; ii++) {
                    float[] lincoResult = new float[timesize];
                    boolean tsFound = false;
                    for (int isource = 0; isource < sourcecount; isource++) {
                        CompressedPropFileReader inf = inFiles.get(isource);
                        float[] srcResult = inf.getZeroRemovedTimeseries(ii, jj);
                        if (srcResult != null) {
                            int startidx = inf.getTimeseriesOffsetAt(ii, jj);
                            for (int tt = 0; tt < srcResult.length; tt++) {
                                lincoResult[startidx + tt] += alphas[isource] * srcResult[tt];
                            }
                            tsFound = true;
                        }
                    }
                    if (tsFound) {
                        outPropFile.writeTimeseries(ii, jj, lincoResult);
                    }
                    if (Thread.interrupted()) {
                        throw new PropagationDatabaseException("Linear combination thread interrupted");
                    }
                }
            }

            propdbLogger.log(Level.INFO, "Done creating linear combination file: {0}", outFile.getPath());
            completed = true;
        } finally {
            if (outPropFile != null) {
                outPropFile.close();
            }

            // close all file handles
            for (CompressedPropFileReader cpfr : inFiles) {
                cpfr.close();
            }

            // remove an incomplete output file so it is not picked up later
            if (!completed && outFile != null) {
                outFile.delete();
            }
        }

        return outFile;
    }

    /**
     * Reduce list of TimeseriesDatum to only those that fall within a time sub-range.
     * @param data
     * @param startHour
     * @param endHour
     */
    public static void trimToTimeRange(List<TimeseriesDatum> data, double startHour, double endHour) {
        for (Iterator<TimeseriesDatum> iter = data.iterator(); iter.hasNext();) {
            double time = iter.next().getHrsFromEvent();
            if (time < startHour || time > endHour) {
                iter.remove();
            }
        }
    }

    /**
     * Handle adding an attribute to the list:
     * if the attribute is an array of numbers, break up into individual numbers and add individually
     * (non-numeric arrays are dropped),
     * if the attribute is a string, add it,
     * otherwise add its numeric value, with floats converted to doubles.
     *
     * @param vList existing values
     * @param a attribute to use to update values
     */
    private static void addAttributeValueToList(Collection<Object> vList, Attribute a) {
        if (a.isArray()) {
            if (a.getDataType() == DataType.BOOLEAN || a.getDataType() == DataType.STRING) {
                propdbLogger.warning("Non-numeric array attribute " + a.getName() + " dropped; not supported by current version of NetCDF-Java library");
            } else {
                for (int i = 0; i < a.getLength(); i++) {
                    vList.add(a.getNumericValue(i));
                }
            }
        } else if (a.isString()) {
            vList.add(a.getStringValue());
        } else {
            Number anum = a.getNumericValue();
            if (anum instanceof Float) {
                // change to double to ensure adequate precision etc
                anum = Double.valueOf(anum.doubleValue());
            }
            vList.add(anum);
        }
    }

    /**
     * Transfers global attributes from source to dest.
     * If an attribute name is duplicated, all of its values are kept and written as an array.
     * The exception is for certain attributes, such as conventions and title, whose values are only kept once each.
     * @param inReaders
     * @param outWriter
     */
    private static void transferGlobalAttributes(List<CompressedPropFileReader> inReaders, PropFileWriterBase outWriter) {

        // gather all global attributes and values
        Map<String, Collection<Object>> copyAttrs = new LinkedHashMap<String, Collection<Object>>();
        for (CompressedPropFileReader reader : inReaders) {
            List<Attribute> attrs = reader.getGlobalAttributes();
            for (Attribute a : attrs) {
                String attrName = a.getName();
                if (doNotCopyAttrs.contains(attrName.toLowerCase())) {
                    continue;
                }
                Collection<Object> vList = copyAttrs.get(attrName);
                if (vList == null) {
                    if (doNotIncludeDuplicates.contains(attrName.toLowerCase())) {
                        vList = new LinkedHashSet<Object>();
                    } else {
                        vList = new ArrayList<Object>();
                    }

                    addAttributeValueToList(vList, a);
                    copyAttrs.put(attrName, vList);
                } else {
                    addAttributeValueToList(vList, a);
                }
            }
        }

        // copy the global attributes and values to dest file, as a single value or as an array of values
        for (String attrName : copyAttrs.keySet()) {
            Collection<Object> vList = copyAttrs.get(attrName);
            if (vList != null && !vList.isEmpty()) {
                if (vList.size() == 1) {
                    outWriter.addGlobalAttribute(attrName, vList.iterator().next());
                } else {
                    outWriter.addGlobalAttribute(attrName, vList.toArray());
                }
            }
        }
    }

    private static String getFilenameBase(SourceCombo sources, ModelVariable modelVariable) {
        try {
            UnitSource us = (UnitSource) sources.getSources().firstElement();
            return String.format("%s_%1.1f_%s__",
                    us.getZone(), sources.getMomentMagnitude(),
                    modelVariableFilename.get(modelVariable));
        } catch (NoSuchElementException ex) {
            return "SOURCE";
        }
    }

    /**
     * Gets an unused filename for an output file in outDir, or in the output dir if outDir is null.
     * @param sources
     * @return the new file
     */
    private File getNewResultFilename(SourceCombo sources, ModelVariable modelVariable, File outDir) {
        String filenameBase = getFilenameBase(sources, modelVariable);

        File dir;
        if (outDir != null) {
            dir = outDir;
        } else {
            dir = getOutputDir();
        }
        File resultf;
        int i = 1;
        do {
            resultf = new File(dir, String.format("%s%d.nc", filenameBase, i));
            i++;
        } while (resultf.exists());
        return resultf;
    }

    /**
     * Returns a cache signature for a netcdf file, esp linear combinations.
     * Reads the global attribute Source_Combination which contains the source/alpha combination for the file.
     *
     * @param ncf
     * @return the signature
     * @throws PropagationDatabaseException if the file can't be read or doesn't have a Source_Combination
     */
    private String getCacheSignature(File ncf) throws PropagationDatabaseException {
        PropFileReaderBase pf = null;
        try {
            pf = new PropFileReaderBase(ncf);
            List<Attribute> attrs = pf.getGlobalAttributes();
            for (Attribute a : attrs) {
                if ("Source_Combination".equals(a.getName())) {
                    return pf.getModelVariable().toString() + ": " + a.getStringValue().trim();
                }
            }
            throw new PropagationDatabaseException("Source_Combination attribute not found");
        } finally {
            if (pf != null) {
                pf.close();
            }
        }
    }

    /**
     * Gets the cache signature using the same format as getCacheSignature(File).
     *
     * @param sources sources to use for the signature
     * @param mv model variable to use for the signature
     * @return the signature
     */
    private String getCacheSignature(SourceCombo sources, ModelVariable mv) {
        return mv.toString() + ": " + sources.getSourceNames().trim();
    }

    /**
     * Adds a file to the cache.
     * This function is called automatically if the cache directory is set when the file is created in the cache directory.
     *
     * @param f file to add
     */
    private void addCachedLinearCombination(File f) {
        try {
            String sig = getCacheSignature(f);
            // lock cache
            synchronized (lincoCache) {
                if (lincoCache.containsKey(sig)) {
                    lincoCache.get(sig).add(f);
                } else {
                    List<File> flist = new ArrayList<File>();
                    flist.add(f);
                    lincoCache.put(sig, flist);
                }
            }
        } catch (PropagationDatabaseException e) {
            propdbLogger.warning(String.format("Error adding %s to linco cache: %s", f.getName(), e));
        }
    }

    /**
     * Populates the cache with the .nc files of the cache directory.
     */
    private void initLinearCombinationCache() {
        if (getCacheDir() == null || !getCacheDir().isDirectory()) {
            return;
        }
        String[] filematches = getCacheDir().list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".nc");
            }
        });

        for (String s : filematches) {
            addCachedLinearCombination(new File(getCacheDir(), s));
        }
    }
}
