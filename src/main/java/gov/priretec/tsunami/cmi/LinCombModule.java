/*
 * Builds a tsunami initial condition as a weighted linear combination of unit-source propagation
 * grids, writing height (HA) and the two velocity components (UA, VA) to three NetCDF "linco"
 * files for a site. createLinComb is the entry point: it takes the site's first bathymetry grid
 * box as the crop extent, crops each not-yet-cropped source with cropSource (downloading and
 * decoding compressed sources when needed), then sums the cropped grids with weightSources, which
 * creates each output file through createLinCoFile. The axis arrays, crop indices, deformation
 * grids and weights are instance fields, so cropSource (or readAxes) must run before weightSources
 * and createLinCoFile read them. The cancelled flag is polled throughout and ends the work with a
 * CancelledException.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.tsunami.tools.AltCompression;
import gov.priretec.tsunami.tools.decode.NioSDecode;
import gov.priretec.tsunami.websift.events.SeismicEvent;
import gov.priretec.tsunami.websift.propdb.SourceCombo;
import gov.priretec.tsunami.websift.propdb.UnitSource;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

import ucar.ma2.Array;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.MAMath;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriteable;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.VariableDS;
import ucar.nc2.util.CancelTask;

/** Module for computing linear combination of unit sources */
public final class LinCombModule
{
    /**
     * Collects messages passed to MyCancelTask.setError by the NetCDF library; each new message is
     * appended to the previous ones and exposed by getErrorMessage.
     */
    private String errorMessage;

    /**
     * Sources as they are after cropping, rebuilt on every createLinComb run and handed to
     * readAxes and weightSources in place of the caller's combo.
     */
    private final SourceCombo croppedSC = new SourceCombo();
    /**
     * True until the first source reaches cropSource; that call reads the axes and sets the crop
     * indices, and later calls only check their grids against them. If it is still true after the
     * crop loop, no source was cropped and createLinComb calls readAxes instead.
     */
    private boolean firstSource;
    /**
     * Set whenever a source file is opened and has a deformation variable under any name
     * defVariableInFile accepts; weightSources clears it if a source without one turns up during
     * summing.
     */
    private boolean deformationAvailable;

    /** size of (uncroppped) input grids */
    private int nLat, nLon, nTime;

    /**
     * The three linco output files indexed like varName (0 HA, 1 UA, 2 VA); createLinCoFile fills
     * a slot and weightSources closes and nulls it once that component is written.
     */
    private final NetcdfFileWriteable[] ncOutFiles = new NetcdfFileWriteable[3];

    /** Indicies for cropped grid */
    private int istart, iend, isize, jstart, jend, jsize, tstart, tend, tsize;

    /** Name of source input files */
    private String[][] inFileNames;

    /** Array of source weightings */
    private float[] weights;

    /**
     * Set by cancel() from another thread and polled between steps; it is also reported to the
     * NetCDF library through MyCancelTask.
     */
    private boolean cancelled = false;

    /** Lat-Long grid axes */
    private double[] lons, lats, times;

    /**
     * Holds the deformation grid's [lat, lon] dimensions, first from the cropped HA file (or built
     * in readAxes) and then replaced by the matching dimensions in the HA linco file.
     */
    private Dimension[] defdimsarray;

    /**
     * Deformation-grid longitudes cropped to [gistart, giend]; written both to each cropped HA
     * file and to the HA linco file.
     */
    private double[] gridlons;

    private double[] gridlats;

    private final MyCancelTask myCancelTask = new MyCancelTask();

    /**
     * gistart..gjsize crop the separate deformation grid the same way istart..jsize crop the wave
     * grid, with inclusive end indices and size = end - start + 1.
     */
    private int gistart;

    private int giend;

    private int gisize;

    private int gjstart;

    private int gjend;

    private int gjsize;

    /**
     * Component names as they appear in source files; varNameLower gives the file-name suffix and
     * the fallback variable name, and lcUnits, lcLongName and lcVarName share the same index.
     */
    private static final String varName[] =
    { "HA", "UA", "VA" };
    private static final String varNameLower[] =
    { "ha", "ua", "va" };
    private static final String lcUnits[] =
    { "centimeters", "centimeters/second", "centimeters/second" };
    private static final String lcLongName[] =
    { "Wave Amplitude", "Velocity Component along Longitude",
            "Velocity Component along Latitude" };
    /**
     * Fill value written to every output; in weightSources any source value not greater than this
     * is left out of the sum.
     */
    private static final float missing_value = -1.0e34f;

    /**
     * Variable names for the summed fields in the three linco files.
     */
    private static final String[] lcVarName =
    { "ha_lc", "ua_lc", "va_lc" };

    private final SiteInfo site;

    private final SourceCombo sources;

    /**
     * Listeners that receive progress events on the Swing event thread through notifyListeners;
     * may be null, in which case nothing is sent.
     */
    private final Iterable<ModelListener> listeners;

    public LinCombModule(SiteInfo site, SourceCombo sources,
            Iterable<ModelListener> listeners)
    {
        this.site = site;
        this.sources = sources;
        this.listeners = listeners;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * Only raises the flag; the running computation notices it at its next check and throws
     * CancelledException.
     */
    public void cancel()
    {
        cancelled = true;
    }

    /**
     * Returns true only when the HA linco file opens, its "inversion" global attribute (written by
     * createLinCoFile from the combo's source names) equals snas, and the matching u and v files
     * exist. Any IOException, such as a missing file, gives false.
     */
    public boolean isLinCoUpToDate(String snas)
    {
        boolean retval = false;

        NetcdfFile ncf = null;
        try
        {
            String linCoFilename = site.getFullLincoFilename();
            ncf = NetcdfFile.open(linCoFilename);
            Attribute att = ncf.findGlobalAttribute("inversion");
            if (att != null && att.getStringValue().equals(snas))
            {
                // attribute matches, now look for all 3 linco files
                if (new File(linCoFilename.replaceAll("h.nc", "u.nc")).isFile()
                        && new File(linCoFilename.replaceAll("h.nc", "v.nc"))
                                .isFile())
                {
                    retval = true;
                }
            }
        } catch (IOException ignore)
        {
            // Every IOException lands here, including failures other than a missing file, and all
            // are treated as "not up to date".
            SiftShare.log.info("linco file not found, not up to date");
        } finally
        {
            if (ncf != null)
            {
                try
                {
                    ncf.close();
                } catch (IOException ignore)
                {
                }
            }
        }
        return retval;
    }

    /**
     * Fetches the HA, UA and VA compressed files for one source in parallel, cropped on the server
     * to the model extent, and returns the local path of the HA copy so cropSource can open it
     * like any other source. cropExtent[0] is used as the minimum corner and cropExtent[2] as the
     * maximum. Files already in the site directory are reused without download.
     */
    private String downloadCompressedSourceFiles(UnitSource source,
            String fileName, final Point2D.Double[] cropExtent)
            throws IOException, LinCombException
    {
        String msg = "downloading compressed source " + source.getName();
        notifyListeners("  " + msg + ":", msg);

        CompressedFileDownloadWorker[] dlworkers =
                new CompressedFileDownloadWorker[varName.length];
        // Entries for skipped components stay null in dlworkers, so the wait loop below passes
        // over them.
        for (int varNum = 0; varNum < varName.length; varNum++)
        {
            // check that source file doesn't already exist
            File outFile = new File(site.getSiteDirectory(), String.format(
                    "%s_comp_%s.nc", source.getName(), varNameLower[varNum]));
            // TODO add way to redownload file if needed? maybe checksum?
            if (outFile.isFile())
            {
                // An existing file is trusted as complete; downloadCompressedFile writes to a
                // temporary name first, so a broken transfer does not leave a file under this
                // name.
                SiftShare.log
                        .log(
                                Level.INFO,
                                "Compressed source file {0} already exists, not downloading.",
                                outFile);
                continue;
            }

            // download the source file
            String urls =
                    fileName.replaceAll("ha\\.nc", varNameLower[varNum]
                            + ".nc")
                            + "?ymin="
                            + cropExtent[0].y
                            + "&ymax="
                            + cropExtent[2].y
                            + "&xmin=" + cropExtent[0].x + "&xmax="
                            + cropExtent[2].x + "&global="
                            + (CMIUtil.propGlobal ? "true" : "false");
            SiftShare.log.log(Level.FINE, "Downloading from: {0}", urls);

            URL url = new URL(urls);

            // Each worker is started at once, so the three components download at the same time.
            dlworkers[varNum] = new CompressedFileDownloadWorker(url, outFile,
                    varName[varNum]);
            dlworkers[varNum].start();
        }
        // wait for downloads to finish
        for (CompressedFileDownloadWorker w : dlworkers)
        {
            // get() blocks until that worker finishes; a stored IOException is reported first, and
            // a worker that was cancelled gives CancelledException.
            if (w != null)
            {
                w.get();
                if (w.exception != null)
                {
                    throw w.exception;
                } else
                {
                    if (w.isCancelled)
                    {
                        throw new CancelledException();
                    }
                }
            }
        }

        notifyListeners("\n", null);
        // The returned name follows the "<source>_comp_<var>.nc" pattern used above, so cropSource
        // later reaches the UA and VA copies by replacing "ha.nc" in it.
        fileName =
                site.getSiteDirectory() + File.separator + source.getName()
                        + "_comp_ha.nc";
        return fileName;
    }

    /**
     * Background task for one component's download; failures are kept in exception rather than
     * thrown, because construct runs on the worker thread and the caller reads the result after
     * get().
     */
    private class CompressedFileDownloadWorker extends SwingWorker
    {
        private final File outFile;

        private final URL url;

        public IOException exception = null;

        private final String varName;

        public CompressedFileDownloadWorker(URL url, File outFile,
                String varName)
        {
            this.url = url;
            this.outFile = outFile;
            this.varName = varName;
        }

        /**
         * Downloads the file and, on success, reports the component name to the listeners; an
         * IOException is stored and the file is still returned, so the caller must check exception
         * before using the result.
         */
        @Override
        public Object construct()
        {
            try
            {
                downloadCompressedFile(url, outFile);
            } catch (IOException ex)
            {
                exception = ex;
            } catch (CancelledException e)
            {
                // On cancellation it calls cancel() and returns null without notifying listeners.
                cancel();
                return null;
            }

            if (varName != null)
            {
                notifyListeners("  " + varName, null);
            }
            return outFile;
        }
    }

    /**
     * Copies the contents of url into outFile through a temporary file in the site directory. HTTP
     * URLs go through HttpURLConnection so error bodies and redirects can be handled; other
     * protocols use a plain stream.
     */
    private void downloadCompressedFile(URL url, File outFile)
            throws IOException, CancelledException
    {
        // streams and channels for getting data
        ReadableByteChannel inch = null;
        FileChannel outch = null;
        InputStream fis;

        File tmpFile = null;
        SiftShare.log.fine("downloading file url: " + url);
        try
        {
            // The check uses startsWith on the lower-cased protocol, so both "http" and "https"
            // take this branch.
            if (url.getProtocol().toLowerCase().startsWith("http"))
            {
                // This is an http protocol url, so these are on the server
                // instead of site

                HttpURLConnection httpc =
                        (HttpURLConnection) url.openConnection();
                // For status 400 or above, the first line of the error body becomes the
                // IOException message.
                if (httpc.getResponseCode() >= 400)
                {
                    InputStream errstream = httpc.getErrorStream();
                    if (errstream != null)
                    {
                        BufferedReader br =
                                new BufferedReader(new InputStreamReader(httpc
                                        .getErrorStream()));
                        String errstr = br.readLine();
                        throw new IOException(errstr);
                    }
                } else if (httpc.getResponseCode() >= 300)
                {
                    // This is an http redirect, so follow it to the
                    // location given by the server

                    SiftShare.log
                            .warning("Found reference to ComMITServer with http protocol!");
                    // One redirect is followed by hand: the Location header is opened as a new
                    // connection and its status is checked again for errors.
                    String loc = httpc.getHeaderField("Location");
                    url = new URL(loc);
                    httpc.disconnect();
                    httpc = (HttpURLConnection) url.openConnection();
                    if (httpc.getResponseCode() >= 400)
                    {
                        InputStream errstream = httpc.getErrorStream();
                        if (errstream != null)
                        {
                            BufferedReader br =
                                    new BufferedReader(
                                            new InputStreamReader(httpc
                                                    .getErrorStream()));
                            String errstr = br.readLine();
                            throw new IOException(errstr);
                        }
                    }
                }
                fis = httpc.getInputStream();
            } else
            {
                fis = url.openStream();
            }
            // Checked after the connection opens and before any bytes are written, so a cancelled
            // run leaves no temporary file.
            if (cancelled)
            {
                fis.close();
                throw new CancelledException();
            }
            // download source file
            SiftShare.log.log(Level.INFO,
                    "Downloading compressed source {0} to local file {1}",
                    new Object[]
                    { url, outFile });
            // The temporary name starts with the target file's name and ends in "tmp", in the same
            // directory, so the final rename stays inside one directory.
            tmpFile =
                    File.createTempFile(outFile.getName(), "tmp",
                            site.getSiteDirectory());
            outch = new FileOutputStream(tmpFile).getChannel();
            inch = Channels.newChannel(fis);

            // Data is moved in 131072-byte (128 KiB) blocks, with pos advancing by the bytes each
            // block actually transferred.
            long pos = 0;
            long read;
            do
            {
                read = outch.transferFrom(inch, pos, 131072);
                pos += read;
            } while (read >= 131072);// read as many bytes as it could transfer
        } finally
        {
            if (inch != null)
            {
                inch.close();
            }
            if (outch != null)
            {
                outch.close();
            }
        }
        // rename temp to real file
        // TODO add md5sum checking here
        if (tmpFile != null && tmpFile.canRead())
        {
            // Only a readable temporary file is renamed into place.
            tmpFile.renameTo(outFile);
        }
    }

    /**
     * Expands one packed component variable into a dense [tsize][jsize][isize] float grid covering
     * the crop window. The "start" and "end" variables give, for each grid point of the full grid,
     * the first and last index of its bytes in the packed variable; each point's bytes are decoded
     * into a time series and placed into the output along the time axis. Any failure is logged and
     * turned into an IOException.
     */
    private ArrayFloat.D3 decodeCompressedSource(Variable var, NetcdfDataset nc)
            throws IOException, InvalidRangeException
    {
        // Clears the unlimited flag on the packed variable's first dimension before byte ranges
        // are read from it.
        var.getDimension(0).setUnlimited(false);

        Attribute qatt = nc.findGlobalAttribute("Quantization");
        // The Quantization attribute must exist; a missing attribute raises an exception here,
        // before the try block below.
        boolean dynamic = qatt.isString();
        // A string Quantization attribute marks a dynamically compressed
        // source; otherwise the attribute holds the quantization value.

        Number quant = 0;
        if (!dynamic)
        {
            quant = qatt.getNumericValue();
        }

        // Sized from the crop window fields, so cropSource must have set tsize, jsize and isize
        // first.
        ArrayFloat.D3 vfd3 = new ArrayFloat.D3(tsize, jsize, isize);

        // initialize vfd3 data to 0
        for (int t = 0; t < tsize; t++)
        {
            for (int j = 0; j < jsize; j++)
            {
                for (int i = 0; i < isize; i++)
                {
                    vfd3.set(t, j, i, 0f);
                }
            }
        }

        // These tables cover the full source grid, so they are indexed with the window offsets
        // jstart and istart added.
        int start[][] =
                (int[][]) nc.findVariable("start").read().copyToNDJavaArray();
        int end[][] =
                (int[][]) nc.findVariable("end").read().copyToNDJavaArray();
        int start_time[][] = null;

        int[] origin = new int[1];
        int[] shape = new int[1];

        float[] data = null;
        if (dynamic)
        {
            SiftShare.log.fine("Decompressing dynamic source.");
        } else
        {
            SiftShare.log.fine("Decompressing standard source.");
            start_time =
                    (int[][]) nc.findVariable("start_time").read()
                            .copyToNDJavaArray();
        }
        // For dynamic sources stime is never reassigned and stays 0, so each decoded series is
        // placed from time index 0; standard sources read their start step from start_time.
        int stime = 0;
        int endidx = 0;
        try
        {
            for (int j = 0; j < jsize; j++)
            {
                for (int i = 0; i < isize; i++)
                {
                    // Example: jstart 4 and istart 7 make output point (j 0, i 0) read the packed
                    // range recorded at full-grid point [4][7].
                    origin[0] = start[j + jstart][i + istart];
                    shape[0] = end[j + jstart][i + istart] - origin[0] + 1;
                    // A start of -1 marks a point with no stored data; it is filled with zeros
                    // without reading or decoding anything.
                    if (origin[0] == -1)
                    {
                        // All 0's, skip for speed...
                        for (int t = 0; t < tsize; t++)
                        {
                            vfd3.set(t, j, i, 0f);
                        }
                        continue;
                    }
                    // Reads the inclusive byte range [start, end] for this point, so shape is end
                    // - start + 1 bytes.
                    byte store[] =
                            (byte[]) var.read(origin, shape).copyTo1DJavaArray();
                    if (store.length > 0)
                    {

                        // AltCompression decodes dynamic data with no extra parameters; NioSDecode
                        // also needs the quantization value taken from the global attribute.
                        if (dynamic)
                        {
                            data = AltCompression.decode(store);
                        } else
                        {
                            data = NioSDecode.decode(store, quant.floatValue());
                            stime = start_time[j + jstart][i + istart];
                        }
                        // Clips the series to the output length. Example: stime 10 with 500
                        // decoded values and tsize 480 gives endidx 480, so steps 10 through 479
                        // are filled from data[0] to data[469] and the remaining values are
                        // dropped.
                        endidx = stime + data.length;
                        if (endidx > tsize)
                        {
                            endidx = tsize;
                        }
                        if (origin[0] >= 0)
                        {
                            for (int t = stime; t < endidx; t++)
                            {
                                vfd3.set(t, j, i, data[t - stime]);
                            }
                        } else
                        {
                            for (int t = 0; t < tsize; t++)
                            {
                                vfd3.set(t, j, i, 0f);
                            }
                        }
                    } else
                    {
                        for (int t = 0; t < tsize; t++)
                        {
                            vfd3.set(t, j, i, 0f);
                        }
                    }
                }
            }
            return vfd3;
        } catch (Exception ex)
        {
            // The original exception is only logged; callers get a generic IOException message.
            SiftShare.log.log(Level.SEVERE,
                    "Exception decoding compressed file ", ex);
            throw new IOException(
                    "NetCDF file is not a valid compressed source file");
        }
    }

    /**
     * Adapter that lets the NetCDF library see this module's cancel flag and record its error
     * messages while datasets are being acquired.
     */
    class MyCancelTask implements CancelTask
    {
        public boolean isCancel()
        {
            return cancelled;
        }

        /**
         * Messages are joined with no separator, so several errors run together in
         * getErrorMessage.
         */
        public void setError(String msg)
        {
            errorMessage = errorMessage == null ? msg : errorMessage + msg;
        }

        public void setProgress(String msg, int i)
        {
            SiftShare.log.fine(msg);
        }
    }

    // TODO do we need the cancel task or use an NCCallbackHandle??
    private NetcdfDataset openNetcdf(String fileName) throws IOException
    {
        // Opens through NetcdfDataset.acquireDataset with myCancelTask, so a cancel request can
        // interrupt the open.
        return NetcdfDataset.acquireDataset(fileName, myCancelTask);
    }

    /**
     * Looks the variable up by the exact name first, then by its lower-case form; if neither
     * exists it throws IOException, so callers never receive null.
     */
    private static Variable findNcVariable(NetcdfFile ncfile, String varName)
            throws IOException
    {
        Variable rv = ncfile.findVariable(varName);
        if (rv == null)
        {
            rv = ncfile.findVariable(varName.toLowerCase());
            if (rv == null)
            {
                throw new IOException("Required variable " + varName
                        + " not found in source file");
            }
        }
        return rv;
    }

    /**
     * Same exact-then-lower-case lookup as findNcVariable, applied to dimensions; used to compare
     * later sources' grid sizes with the first one's.
     */
    private static Dimension findNcDimension(NetcdfFile ncfile, String dimName)
            throws IOException
    {
        Dimension rv = ncfile.findDimension(dimName);
        if (rv == null)
        {
            rv = ncfile.findDimension(dimName.toLowerCase());
            if (rv == null)
            {
                throw new IOException("Required dimension " + dimName
                        + " not found in source file");
            }
        }
        return rv;
    }

    /**
     * Returns the first variable found among "deformation", "DEFORMATION", "deflc" and "DEFLC", or
     * null if none exists; the later names cover linco files, which store the summed field as
     * "deflc".
     */
    public static VariableDS defVariableInFile(NetcdfDataset ncfile)
    {
        VariableDS defvar = null;
        // Any match is cast to VariableDS, so the argument must be a dataset whose variables are
        // of that type.
        if ((defvar = (VariableDS) ncfile.findVariable("deformation")) == null)
        {
            if (defvar == null)
            {
                defvar = (VariableDS) ncfile.findVariable("DEFORMATION");
            }
            if (defvar == null)
            {
                defvar = (VariableDS) ncfile.findVariable("deflc");
            }
            if (defvar == null)
            {
                defvar = (VariableDS) ncfile.findVariable("DEFLC");
            }
        }
        return defvar;
    }

    /**
     * Produces the cropped HA, UA and VA files for one source in the site directory and returns
     * the same source with its cropped file name set. The first source read fixes the shared axes
     * and crop indices for the whole run; later sources must match its LON, LAT and TIME lengths.
     * The header-phase dataset stays open for the HA write so it is not opened twice.
     */
    private UnitSource cropSource(UnitSource source, Point2D.Double[] cropExtent)
            throws IOException, LinCombException
    {
        String fileName = source.getFileName();
        SiftShare.log.info("source: " + source.getFileName());
        NetcdfDataset nc = null;
        double[] gsourceLons = new double[1];
        double[] gsourceLats = new double[1];

        // Only remote files whose name contains "compressed" are downloaded first; the download
        // replaces fileName with the local HA copy.
        boolean isCompressedSource =
                fileName.indexOf("compressed") != -1
                        && fileName.startsWith("http");

        if (isCompressedSource)
        {
            fileName = downloadCompressedSourceFiles(source, fileName,
                    cropExtent);
        }

        // Marks that the header phase succeeded; until then the finally block closes nc, and after
        // it nc is kept open for the component loop below.
        boolean headerRead = false;
        try
        {
        if (firstSource)
        {
            firstSource = false;

            notifyListeners("  reading Lat/Lon/Time arrays...\n",
                    "reading Lat/Lon/Time arrays...");

            // The first file opened is the HA file, either the original or the downloaded
            // compressed copy.
            nc = openNetcdf(fileName);

            // open the first file and get the axis data
            Variable lonVar = findNcVariable(nc, "LON");
            double[] sourceLons =
                    (double[]) ((ArrayDouble.D1) lonVar.read())
                            .copyTo1DJavaArray();

            Variable latVar = findNcVariable(nc, "LAT");
            double[] sourceLats =
                    (double[]) ((ArrayDouble.D1) latVar.read())
                            .copyTo1DJavaArray();

            // shift source longitudes to 0 to 360 when the model extent
            // lies east of 180
            if (sourceLons[0] < 0.0 && cropExtent[2].x > 180.0)
            {
                // Moves western-hemisphere longitudes onto 0 to 360 so they compare correctly with
                // an extent east of 180. Example: -170 becomes 190.
                for (int i = 0; i < sourceLons.length; i++)
                {
                    sourceLons[i] += 360.0;
                }
            }

            // does deformation exist?
            Variable defvar = defVariableInFile(nc);
            // Wave and deformation grids are cropped separately because the deformation grid has
            // its own grid_lon and grid_lat axes.
            deformationAvailable = (defvar != null);

            if (deformationAvailable)
            {
                lonVar = findNcVariable(nc, "grid_lon");
                // The deformation axes may be stored as float or double; float values are widened
                // to double one by one.
                if (lonVar.getDataType() == DataType.DOUBLE)
                {
                    gsourceLons =
                            (double[]) lonVar.read().copyTo1DJavaArray();
                } else
                {
                    ArrayFloat.D1 arr = (ArrayFloat.D1) lonVar.read();
                    gsourceLons = new double[(int) lonVar.getSize()];
                    for (int i = 0; i < gsourceLons.length; i++)
                    {
                        gsourceLons[i] = arr.get(i);
                    }
                }

                latVar = findNcVariable(nc, "grid_lat");
                if (latVar.getDataType() == DataType.DOUBLE)
                {
                    gsourceLats =
                            (double[]) latVar.read().copyTo1DJavaArray();
                } else
                {
                    ArrayFloat.D1 arr = (ArrayFloat.D1) latVar.read();
                    gsourceLats = new double[(int) latVar.getSize()];
                    for (int i = 0; i < gsourceLats.length; i++)
                    {
                        gsourceLats[i] = arr.get(i);
                    }
                }
                // Applies the same 0 to 360 shift as the wave-grid longitudes, testing this axis's
                // own first value.
                if (gsourceLons[0] < 0.0 && cropExtent[2].x > 180.0)
                {
                    for (int i = 0; i < gsourceLons.length; i++)
                    {
                        gsourceLons[i] += 360.0;
                    }
                }
            }

            // is propagation grid >= target grid?
            SiftShare.log.log(Level.INFO,
                    "Extent indicies: Model: {0} - {1}  Source: "
                            + "[{2}, {3}]-[{4}, {5}]", new Object[]
                    { cropExtent[0].toString(), cropExtent[2].toString(),
                            sourceLons[0], sourceLats[0],
                            sourceLons[sourceLons.length - 1],
                            sourceLats[sourceLats.length - 1] });
            // Requires the extent to lie strictly inside the second and second-to-last axis
            // values. This also keeps the index searches below from running past the arrays, since
            // some axis value is always at least the extent maximum.
            if (sourceLats.length <= 2
                    || sourceLons.length <= 2
                    || (cropExtent[0].x < sourceLons[1])
                    || (cropExtent[0].y < sourceLats[1])
                    || (cropExtent[2].x > sourceLons[sourceLons.length - 2])
                    || (cropExtent[2].y > sourceLats[sourceLats.length - 2]))
            {
                throw new LinCombException(
                        "The propagation grid for source "
                                + source.getName()
                                + " does not overlap the model grids.");
            }

            if (cancelled)
            {
                throw new CancelledException();
            }

            // get TIME axis
            Variable timeVar = findNcVariable(nc, "TIME");
            // The full time axis is kept; tstart stays 0 and tsize equals nTime, so no cropping is
            // done in time.
            times =
                    (double[]) timeVar.read().copyTo1DJavaArray();

            String msg = "finding Latitude/Longitude indices...";
            notifyListeners("  " + msg + "\n", msg);

            // The uncropped sizes are kept so later sources can be checked against this grid.
            nLon = sourceLons.length;
            nLat = sourceLats.length;
            nTime = times.length;

            // find start and end indeces for grid cropping
            tsize = 0;
            tstart = tend = 0;
            jsize = 0;
            jstart = jend = 0;
            isize = 0;
            istart = iend = 0;

            tend = nTime;
            tsize = tend - tstart;

            // get index for minimum x
            while (sourceLons[istart] < cropExtent[0].x)
            {
                istart++;
            }
            // Steps back up to two cells below the first longitude at or above the minimum.
            // Example: axis 0, 1, 2, ... with minimum 5.5 stops at index 6 and becomes istart 4;
            // with maximum 8.2 iend stops at 9 and becomes 10, so isize is 7 and covers 4 to 10.
            istart = istart >= 2 ? istart - 2 : 0;
            // get index for maximum x
            iend = istart;
            while (sourceLons[iend] < cropExtent[2].x)
            {
                iend++;
            }
            // One extra cell is added above the maximum unless that would reach the last index, in
            // which case the window is clamped to the last one.
            iend =
                    iend < sourceLons.length - 2 ? iend + 1 : sourceLons.length - 1;

            // get index for minimum y
            while (sourceLats[jstart] < cropExtent[0].y)
            {
                jstart++;
            }

            // The latitude padding uses "> 2", so a first match at index exactly 2 gives jstart 0
            // rather than 0 by subtraction; the result is the same.
            jstart = jstart > 2 ? jstart - 2 : 0;
            // get index for maximum y
            jend = jstart;
            while (sourceLats[jend] < cropExtent[2].y)
            {
                jend++;
            }

            // Same clamping as for longitude: one cell past the maximum, or the last index.
            jend =
                    jend < sourceLats.length - 2 ? jend + 1 : sourceLats.length - 1;

            // number of points in grid
            isize = iend - istart + 1;
            // Sizes count both ends; these fields size every output grid written later.
            jsize = jend - jstart + 1;

            SiftShare
                    .log
                    .log(Level.FINE, "axis indices: "
                            + "istart: {0} iend: {1} isize: {2}  nLon: {3}\n   "
                            + "jstart: {4} jend: {5} jsize: {6}  nLat: {7}\n   "
                            + "tstart: {8} tend: {9} tsize: {10}  nTime: {11}\n   "
                            + "latA.get(jstart): {12}  lat.get(jend): {13}\n   "
                            + "sourceLons[istart]: {14} sourceLons[iend]: {15}",
                            new Object[]
                            { istart, iend, isize, nLon, jstart, jend, jsize,
                                    nLat, tstart, tend, tsize, nTime,
                                    sourceLats[jstart], sourceLats[jend],
                                    sourceLons[istart], sourceLons[iend] });

            // get cropped axes
            lons = new double[isize];
            // Cropped axes are copied once and reused for every source and for the linco files.
            for (int i = 0; i < isize; i++)
            {
                lons[i] = sourceLons[istart + i];
            }
            lats = new double[jsize];
            for (int j = 0; j < jsize; j++)
            {
                lats[j] = sourceLats[jstart + j];
            }

            if (cancelled)
            {
                throw new CancelledException();
            }

            // Crops the deformation grid with the same padding rules used for the wave grid, but
            // without an overlap check on its own axes.
            if (deformationAvailable)
            {
                // find crop indices for the deformation grid
                gjsize = 0;
                gjstart = gjend = 0;
                gisize = 0;
                gistart = giend = 0;

                // get index for minimum x
                while (gsourceLons[gistart] < cropExtent[0].x)
                {
                    gistart++;
                }

                // Keeps up to two cells below the extent minimum, as for istart.
                gistart = gistart >= 2 ? gistart - 2 : 0;
                // get index for maximum x
                giend = gistart;
                while (gsourceLons[giend] < cropExtent[2].x)
                {
                    giend++;
                }

                giend =
                        giend < gsourceLons.length - 2 ? giend + 1 : gsourceLons.length - 1;

                // get index for minimum y
                while (gsourceLats[gjstart] < cropExtent[0].y)
                {
                    gjstart++;
                }

                gjstart = gjstart > 2 ? gjstart - 2 : 0;
                // get index for maximum y
                gjend = gjstart;
                while (gsourceLats[gjend] < cropExtent[2].y)
                {
                    gjend++;
                }

                gjend =
                        gjend < gsourceLats.length - 2 ? gjend + 1 : gsourceLats.length - 1;

                // number of points in grid
                gisize = giend - gistart + 1;
                gjsize = gjend - gjstart + 1;

                gridlons = new double[gisize];
                for (int i = 0; i < gisize; i++)
                {
                    gridlons[i] = gsourceLons[gistart + i];
                }
                gridlats = new double[gjsize];
                for (int j = 0; j < gjsize; j++)
                {
                    gridlats[j] = gsourceLats[gjstart + j];
                }
            }
        } else
        {
            // Later sources reuse the first source's crop window, so only grid sizes are checked
            // here.
            nc = openNetcdf(fileName);

            // verify that source files are all on same grid as first file
            if (findNcDimension(nc, "LON").getLength() != nLon
                    || findNcDimension(nc, "LAT").getLength() != nLat)
            {
                throw new LinCombException(
                        "The source files are not all on the same propagation grid");
            }
            // A time-length mismatch is reported separately from a LON or LAT mismatch.
            Dimension dim = findNcDimension(nc, "TIME");
            if (dim.getLength() != nTime)
            {
                throw new LinCombException(
                        "The source files are not all on the same propagation grid (time axis mismatch)");
            }
            // Re-evaluated for each later source, so the flag reflects the most recently opened
            // file.
            Variable defvar = defVariableInFile(nc);
            deformationAvailable = defvar != null;
        }

        if (cancelled)
        {
            throw new CancelledException();
        }
        // Set only after every header check passes, which tells the finally block to leave nc open
        // for the HA write.
        headerRead = true;
        } finally
        {
            // On any failure before headerRead is set, the dataset opened here is closed before
            // the exception leaves the method.
            if (!headerRead && nc != null)
            {
                nc.close();
            }
        }

        // add source variables to netcdf cropped file
        String verb = isCompressedSource ? "uncompressing" : "downloading";
        String msg = String.format("%s source %s", verb, source.getName());
        notifyListeners("  " + msg + ":", msg);
        try
        {
            // Create a cropped file for each of the HA, UA and VA variables
            for (int vi = 0; vi < varName.length; vi++)
            {
                notifyListeners(" " + varName[vi], null);
                // For vi 0 the dataset from the header phase is reused; for UA and VA the
                // component file is opened by replacing "ha.nc" in the HA name.
                if (nc == null)
                {
                    nc =
                            openNetcdf(fileName.replaceAll("ha.nc",
                                    varNameLower[vi] + ".nc"));
                }
                try
                {
                    // The dataset is closed in its own finally, so each component file is released
                    // even if writing fails.
                    downloadFile(nc, vi, source.getName());
                } finally
                {
                    if (nc != null)
                    {
                        nc.close();
                    }
                }
                if (cancelled)
                {
                    throw new CancelledException();
                }
                // Clearing nc makes the next pass open the next component's file.
                nc = null;
            }
        } finally
        {
            notifyListeners("\n", null);
        }

        // set the cropped filename
        source.setCroppedFileName(source.getName() + "ha.nc");

        // write source ID to file
        updateInfoSZFile(source);

        // The cropped name set above matches the "<name>ha.nc" files written by downloadFile,
        // which weightSources resolves against the site directory.
        return source;
    }

    /**
     * Appends one comma-separated line per cropped source to info_sz.dat in the site directory,
     * ending with "c". Any failure is only printed and does not stop the cropping.
     */
    private void updateInfoSZFile(UnitSource s)
    {

        try
        {
            // The true flag opens the file in append mode, so each cropped source adds a line
            // instead of replacing the file.
            FileWriter fw =
                    new FileWriter(new File(site.getSiteDirectory(),
                            "info_sz.dat"), true);

            fw.write(s.getName() + ", ");
            fw.write(s.getFileName() + ", ");
            fw.write(CMIUtil.dfxxxx.format(s.getLongitude()) + ", ");
            fw.write(CMIUtil.dfxxxx.format(s.getLatitude()) + ", ");
            fw.write(CMIUtil.dfxxxx.format(s.getSlip()) + ", ");
            fw.write(CMIUtil.dfxx.format(s.getStrike()) + ", ");
            fw.write(CMIUtil.dfxx.format(s.getDip()) + ", ");
            fw.write(CMIUtil.dfxx.format(s.getDepth()) + ", ");
            fw.write(CMIUtil.dfxx.format(s.getLength()) + ", ");
            fw.write(CMIUtil.dfxx.format(s.getWidth()) + ", ");
            fw.write(CMIUtil.dfxx.format(s.getRake()) + ", ");
            fw.write("c\n");

            fw.flush();
            fw.close();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Writes one cropped component file "<site>/<sName><var>.nc" holding LON, LAT, TIME and the
     * variable over the current crop window. For the HA pass it also copies the cropped
     * deformation grid and its axes. The data is decoded whole when the source is compressed (rank
     * 1), and otherwise copied one time step at a time.
     */
    private void downloadFile(NetcdfDataset nc, int varNum, String sName)
            throws IOException, CancelledException
    {
        boolean result = false;

        Variable defvar = null;
        ArrayFloat.D3 vfd3 = null;

        // The output is closed in the finally block on every path, including a cancellation inside
        // the slice loop.
        NetcdfFileWriteable ncout =
                NetcdfFileWriteable.createNew(site.getSiteDirectory()
                        + File.separator + sName + varNameLower[varNum] + ".nc");
        try
        {
            SiftShare.log.fine("\nDownloading/decompressing:\n" + " netcdf: "
                    + nc.getLocation() + "\n" + " varNum: " + varNum + "\n"
                    + " to file: " + ncout.getLocation());

            Dimension londim = ncout.addDimension("LON", isize);
            Dimension latdim = ncout.addDimension("LAT", jsize);
            // The dimension order TIME, LAT, LON matches the [t][j][i] layout of the arrays
            // written below.
            Dimension timedim = ncout.addUnlimitedDimension("TIME");
            Dimension dim3[] =
            { timedim, latdim, londim };

            ncout.addVariable("LON", DataType.DOUBLE,
                    Arrays.asList(new Dimension[]
                    { londim }));
            ncout.addVariableAttribute("LON", "units", "degrees_east");
            ncout.addVariableAttribute("LON", "point_spacing", "even");

            ncout.addVariable("LAT", DataType.DOUBLE,
                    Arrays.asList(new Dimension[]
                    { latdim }));
            ncout.addVariableAttribute("LAT", "units", "degrees_north");
            ncout.addVariableAttribute("LAT", "point_spacing", "uneven");

            // Deformation goes only into the HA file, so only one cropped file per source carries
            // it.
            if (deformationAvailable && varNum == 0)
            {
                // if this is the first pass, get the deformation if it exists
                defvar = defVariableInFile(nc);
                if (defvar != null)
                {
                    // Records this file's grid dimensions in [lat, lon] order for the deformation
                    // variable; createLinCoFile later re-adds them by name and length.
                    defdimsarray = new Dimension[2];
                    Dimension glondim = ncout.addDimension("grid_lon", gisize);
                    Dimension glatdim = ncout.addDimension("grid_lat", gjsize);
                    defdimsarray[0] = glatdim;
                    defdimsarray[1] = glondim;

                    ncout.addVariable("grid_lon", DataType.DOUBLE,
                            new Dimension[]
                            { glondim });
                    ncout.addVariableAttribute("grid_lon", "long_name",
                            "Grid Longitude");
                    ncout.addVariableAttribute("grid_lon", "units",
                            "degrees_east");

                    ncout.addVariable("grid_lat", DataType.DOUBLE,
                            new Dimension[]
                            { glatdim });
                    ncout.addVariableAttribute("grid_lat", "long_name",
                            "Grid Latitude");
                    ncout.addVariableAttribute("grid_lat", "units",
                            "degrees_north");

                    // The deformation variable shares the missing_value used by the wave fields.
                    ncout.addVariable("deformation", DataType.FLOAT,
                            defdimsarray);
                    ncout.addVariableAttribute("deformation", "long_name",
                            "Grid Deformation");
                    ncout.addVariableAttribute("deformation", "units", "meters");
                    ncout.addVariableAttribute("deformation", "missing_value",
                            missing_value);
                }
            }

            ncout.addVariable("TIME", DataType.DOUBLE,
                    Arrays.asList(new Dimension[]
                    { timedim }));
            ncout.addVariableAttribute("TIME", "units", "seconds");

            ncout.addVariable(varName[varNum], DataType.FLOAT,
                    Arrays.asList(dim3));
            ncout.addVariableAttribute(varName[varNum], "units",
                    lcUnits[varNum]);
            ncout.addVariableAttribute(varName[varNum], "long_name",
                    lcLongName[varNum]);
            ncout.addVariableAttribute(varName[varNum], "missing_value",
                    missing_value);
            ncout.addVariableAttribute(varName[varNum], "_FillValue",
                    missing_value);

            // add global attributes
            List<Attribute> gatts = nc.getGlobalAttributes();
            // Every source global attribute is copied, so attributes such as Quantization and
            // "inversion" pass into the cropped file unchanged.
            for (Attribute gatt : gatts)
            {
                ncout.addGlobalAttribute(gatt);
            }

            // Records where the crop came from.
            ncout.addGlobalAttribute("croppedfrom", nc.getLocation());

            // Switches the file from define mode to write mode; every dimension, variable and
            // attribute must be added before this call.
            ncout.create();

            // write LON and LAT axes
            ncout.write("LON", Array.factory(lons));
            ncout.write("LAT", Array.factory(lats));

            if (deformationAvailable && varNum == 0)
            {
                ncout.write("grid_lon", Array.factory(gridlons));
                ncout.write("grid_lat", Array.factory(gridlats));
                // Reads only the cropped window of the full deformation grid: origin [gjstart,
                // gistart] with shape [gjsize, gisize].
                int[] origin =
                { gjstart, gistart };
                int[] shape =
                { gjsize, gisize };
                ncout.write("deformation", (ArrayFloat.D2) defvar.read(origin,
                        shape));
            }

            // write TIME
            ncout.write("TIME", Array.factory(times));

            Variable var;
            // Same exact-then-lower-case lookup as findNcVariable, but a missing variable leaves
            // var null instead of throwing.
            if ((var = nc.findVariable(varName[varNum])) == null)
            {
                var = nc.findVariable(varNameLower[varNum]);
            }

            // A packed source stores each component as a one-dimensional byte variable, while a
            // plain source stores it as a three-dimensional grid.
            if (var.getRank() == 1)
            {
                // ***** it's a compressed file *****
                // decompress the cropped piece

                vfd3 = decodeCompressedSource(var, nc);

                // write to the new file
                ncout.write(varName[varNum], vfd3);
            } else
            {
                // Reads and writes one time step at a time, so only a single [1][jsize][isize]
                // slice is held in memory.
                int[] origin =
                { tstart, jstart, istart };
                int[] outorigin =
                { 0, 0, 0 };
                int[] shape =
                { 1, jsize, isize };
                for (int i = 0; i < tsize; i++)
                {
                    // Input and output use the same time index because tstart is 0 and no time
                    // cropping is done.
                    origin[0] = i;
                    outorigin[0] = i;
                    // get a slice
                    vfd3 = (ArrayFloat.D3) var.read(origin, shape);
                    // write to the new file
                    ncout.write(varName[varNum], outorigin, vfd3);
                    // Checked after each slice, so a cancel request stops a long copy within one
                    // time step.
                    if (cancelled)
                    {
                        throw new CancelledException();
                    }
                }
            }

            // Flushes before the finally block closes the file.
            ncout.flush();

            result = true;
        } catch (InvalidRangeException ex)
        {
            ex.printStackTrace();
            throw new IOException("Error parsing NetCDF: " + ex.getMessage());
        } finally
        {
            ncout.close();
        }

    }

    /**
     * Sums the cropped sources into the three linco files, each source weighted by its alpha. All
     * 3 x numScs input datasets are opened first; then, for each component, the output is created,
     * every source's grid is added in, and the result is written and closed. The finally block
     * closes whatever an exception left open.
     */
    private void weightSources(SourceCombo sc) throws IOException,
            LinCombException
    {
        Vector<UnitSource> sources = sc.getSources();
        int numScs = sc.getNumberOfSources();

        // Rows are components and columns are sources, in the combo's order.
        inFileNames = new String[varName.length][numScs];
        String filename = "test";
        NetcdfDataset[][] ncInFiles =
                new NetcdfDataset[varName.length][numScs];
        Variable[][] dataVar = new Variable[varName.length][numScs];
        weights = new float[numScs];

        try
        {
        // get file names and weights, and open files
        for (int icNum = 0; icNum < varName.length; icNum++)
        {
            for (int n = 0; n < numScs; n++)
            {
                if (cancelled)
                {
                    throw new CancelledException();
                }
                UnitSource aSource = (UnitSource) sources.get(n);
                // Weights are refilled on every component pass with the same values;
                // createLinCoFile reads them for the "_slip" attributes.
                weights[n] = (float) aSource.getAlpha();
                filename = aSource.getFileName();

                // prepend the site directory to bare file names
                if (filename.indexOf(File.separator) == -1)
                {
                    // Bare names, such as the cropped names set by cropSource, are taken as
                    // relative to the site directory.
                    filename = site.getSiteDirectory() + File.separator
                            + filename;
                }
                // Turns the HA file name into the UA or VA name by replacing the literal "ha.nc".
                filename =
                        filename.replaceAll("ha\\.nc", varNameLower[icNum]
                                + ".nc");

                SiftShare.log.log(Level.INFO, String.format(
                        "filename: %s weight: %2.5f", filename, weights[n]));

                inFileNames[icNum][n] = filename;
                // Opened with no cancel task, so cancellation is only seen between sources.
                ncInFiles[icNum][n] =
                        NetcdfDataset.acquireDataset(inFileNames[icNum][n],
                                null);
                // TODO do we need cancel task??
                dataVar[icNum][n] =
                        ncInFiles[icNum][n].findVariable(varName[icNum]);
            }
        }

        // determine linear combination of source files
        ArrayFloat.D3 lcArray = new ArrayFloat.D3(tsize, jsize, isize);
        // holdArray is replaced by each source's read below; only lcArray is written to.
        ArrayFloat.D3 holdArray = new ArrayFloat.D3(tsize, jsize, isize);

        ArrayFloat.D2 deflcArray = null;
        ArrayFloat.D2 defholdArray = null;

        // Deformation sums run over the full cropped deformation axes, which cropSource or
        // readAxes must have set.
        if (deformationAvailable)
        {
            // create an grid-sized float array 0.0f
            deflcArray = new ArrayFloat.D2(gridlats.length, gridlons.length);
            defholdArray = new ArrayFloat.D2(gridlats.length, gridlons.length);
            MAMath.setDouble(deflcArray, 0.0);
        }

        // One pass per component, in HA, UA, VA order; deformation is handled only in the HA pass.
        for (int icNum = 0; icNum < 3; icNum++)
        {
            if (cancelled)
            {
                throw new CancelledException();
            }
            // The accumulator is reset for each component, since the same array is reused.
            MAMath.setDouble(lcArray, 0.0); // set the lcArray to 0.0

            // The output file for this component is created before summing, so its axes are on
            // disk even if summing fails.
            createLinCoFile(icNum, sc);

            for (int n = 0; n < numScs; n++)
            {
                // The short sleep gives an interrupt a place to be seen; an interrupted thread
                // ends the run as cancelled.
                try
                {
                    // allow Cancel
                    Thread.sleep(1);
                } catch (InterruptedException ex)
                {
                    throw new CancelledException();
                }
                // Each source's whole component grid is read at once and assumed to have at least
                // the tsize x jsize x isize shape of the crop window.
                holdArray = (ArrayFloat.D3) dataVar[icNum][n].read();
                for (int t = 0; t < tsize; t++)
                {
                    for (int j = 0; j < jsize; j++)
                    {
                        for (int i = 0; i < isize; i++)
                        {
                            // only calc sums for non-missing data
                            float holder = holdArray.get(t, j, i);
                            // Values at or below missing_value are skipped, so a missing cell adds
                            // nothing. Example: weights 2.0 and 0.5 with values 3.0 and -1.0e34
                            // give 2.0 x 3.0 = 6.0.
                            if (holder > missing_value)
                            {
                                holder =
                                        lcArray.get(t, j, i) + weights[n]
                                                * holder;
                                lcArray.set(t, j, i, holder);
                            }
                        }
                    }
                }

                // is there a deformation grid to combine?
                if (deformationAvailable && icNum == 0)
                {
                    // The deformation is taken from the HA input file, which is the one that
                    // carries it.
                    Variable v = defVariableInFile(ncInFiles[icNum][n]);
                    if (v == null)
                    {
                        SiftShare.log.warning("no deformation variable in file: "
                                + ncInFiles[icNum][n].getLocation());
                        // One source without deformation switches deformation off for the rest of
                        // the run; the sums already made are dropped, and deflc is not written.
                        deformationAvailable = false;
                        defdimsarray = null;
                    } else
                    {
                        defholdArray = (ArrayFloat.D2) v.read();
                    }

                    // The loop test includes the flag, so nothing is added once deformation has
                    // been switched off above.
                    for (int j = 0; deformationAvailable && j < gridlats.length; j++)
                    {
                        for (int i = 0; i < gridlons.length; i++)
                        {
                            float holder = defholdArray.get(j, i);
                            holder = deflcArray.get(j, i) + weights[n] * holder;
                            deflcArray.set(j, i, holder);
                        }
                    }
                }
                // Each input is closed as soon as it has been added; nulling its slot keeps the
                // finally block from closing it again.
                ncInFiles[icNum][n].close();
                ncInFiles[icNum][n] = null;
            }

            // write out the summed variable
            try
            {
                // write out the deformation if necessary
                if (deformationAvailable && icNum == 0)
                {
                    // deflc is written only when deformation stayed available for every source.
                    ncOutFiles[icNum].write("deflc", deflcArray);
                }
                ncOutFiles[icNum].write(lcVarName[icNum], lcArray);
                ncOutFiles[icNum].flush();
            } catch (InvalidRangeException ex)
            {
                throw new IOException(ex.getMessage());
            }
            // Closing and nulling the slot marks this component as done, so the finally block
            // skips it.
            ncOutFiles[icNum].close();
            ncOutFiles[icNum] = null;
        }
        } finally
        {
            // Cleanup runs after any exception, closing inputs and outputs that are still open and
            // ignoring close errors.
            for (NetcdfDataset[] row : ncInFiles)
            {
                for (NetcdfDataset d : row)
                {
                    if (d != null)
                    {
                        try
                        {
                            d.close();
                        } catch (IOException ignore)
                        {
                        }
                    }
                }
            }
            for (int i = 0; i < ncOutFiles.length; i++)
            {
                if (ncOutFiles[i] != null)
                {
                    try
                    {
                        ncOutFiles[i].close();
                    } catch (IOException ignore)
                    {
                    }
                    ncOutFiles[i] = null;
                }
            }
        }
    }

    /**
     * Creates a linCo file. NOTE: if icNum == 0, HA linCo filename set if
     * icNum==1, UA linCo filename set if icNum == 2, VA linCo filename set
     */
    private void createLinCoFile(int icNum, SourceCombo sc) throws IOException
    {
        // The UA and VA names come from the HA linco name by replacing "h.nc" with "u.nc" or
        // "v.nc", the same substitution isLinCoUpToDate uses to look for them.
        String outFileName = site.getFullLincoFilename();
        if (icNum == 1)
        {
            outFileName = outFileName.replaceAll("h.nc", "u.nc");
        }
        if (icNum == 2)
        {
            outFileName = outFileName.replaceAll("h.nc", "v.nc");
        }

        // create output file structure
        SiftShare.log.info("creating linco file: " + outFileName);
        notifyListeners("  Initializing output file: " + outFileName + "\n",
                null);

        // Stores the writer in ncOutFiles so weightSources can write the summed field and close
        // it.
        ncOutFiles[icNum] = NetcdfFileWriteable.createNew(outFileName);

        Dimension lonDim = ncOutFiles[icNum].addDimension("lon", isize);
        Dimension latDim = ncOutFiles[icNum].addDimension("lat", jsize);
        // The time dimension is unlimited and the grid follows the crop window's sizes.
        Dimension timeDim = ncOutFiles[icNum].addUnlimitedDimension("time");
        Dimension[] dim3 =
        { timeDim, latDim, lonDim };

        // get lon
        ncOutFiles[icNum].addVariable("lon", DataType.DOUBLE,
                new Dimension[]
                { lonDim });
        ncOutFiles[icNum].addVariableAttribute("lon", "units", "degrees_east");
        ncOutFiles[icNum].addVariableAttribute("lon", "point_spacing", "even");

        // get lat
        ncOutFiles[icNum].addVariable("lat", DataType.DOUBLE,
                new Dimension[]
                { latDim });
        ncOutFiles[icNum].addVariableAttribute("lat", "units", "degrees_north");
        ncOutFiles[icNum]
                .addVariableAttribute("lat", "point_spacing", "uneven");

        // If there is deformation, add grid_lon, grid_lat, and deflc. If not,
        // deflc is unneeded.
        if (deformationAvailable && icNum == 0)
        {
            // Each stored deformation dimension is re-added to this file by name and length and
            // replaced in the array, so the deflc variable below uses this file's own dimensions;
            // each one also gets a coordinate variable of the same name.
            for (int i = defdimsarray.length - 1; i >= 0; i--)
            {
                defdimsarray[i] =
                        ncOutFiles[icNum].addDimension(defdimsarray[i]
                                .getName(), defdimsarray[i].getLength());
                ncOutFiles[icNum].addVariable(defdimsarray[i].getName(),
                        DataType.DOUBLE, new Dimension[]
                        { defdimsarray[i] });
            }
            // Uses the [lat, lon] order kept in defdimsarray.
            ncOutFiles[icNum].addVariable("deflc", DataType.FLOAT, defdimsarray);

        }

        // get time
        ncOutFiles[icNum].addVariable("time", DataType.DOUBLE,
                new Dimension[]
                { timeDim });
        // When the scenario has a seismic event, times are given in seconds after the event;
        // otherwise the Unix epoch is used.
        if (site.getSourceScenario() != null
                && site.getSourceScenario().getSeismicEvent() != null)
        {
            SeismicEvent event =
                    site.getSourceScenario().getSeismicEvent();
            SimpleDateFormat sdf =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // SimpleDateFormat uses the default time zone, while the text says UTC.
            ncOutFiles[icNum].addVariableAttribute("time", "units",
                    String.format("seconds since %s UTC",
                            sdf.format(event.getDate())));
        } else
        {
            ncOutFiles[icNum].addVariableAttribute("time", "units",
                    "seconds since 1970-01-01 00:00:00 UTC");
        }

        // get data
        ncOutFiles[icNum].addVariable(lcVarName[icNum], DataType.FLOAT, dim3);
        ncOutFiles[icNum].addVariableAttribute(lcVarName[icNum], "units",
                lcUnits[icNum]);
        ncOutFiles[icNum].addVariableAttribute(lcVarName[icNum], "long_name",
                lcLongName[icNum]);
        ncOutFiles[icNum].addVariableAttribute(lcVarName[icNum],
                "missing_value", missing_value);
        ncOutFiles[icNum].addVariableAttribute(lcVarName[icNum], "_FillValue",
                missing_value);

        // put in global attributes
        SiftShare.log.info("writing global attributes:");
        ncOutFiles[icNum].addGlobalAttribute("title",
                "Linear Combination of files");
        ncOutFiles[icNum].addGlobalAttribute("history",
                "Created from propagation database using ComMIT");

        // add source host and username
        String hostname = "unknown";
        try
        {
            InetAddress addr = InetAddress.getLocalHost();
            hostname = addr.toString();
        } catch (UnknownHostException ex)
        {
        }
        ncOutFiles[icNum].addGlobalAttribute("hostname", hostname);
        String user = System.getProperty("user.name");
        ncOutFiles[icNum].addGlobalAttribute("username", user);
        ncOutFiles[icNum].addGlobalAttribute("model_run_directory",
                site.getSiteDirectory().getPath());
        // store the slip of each source
        Vector<UnitSource> sources = sc.getSources();
        // Records each source's weight (its alpha) as "<name>_slip", which needs weights filled by
        // weightSources before this call.
        for (int n = 0; n < sc.getNumberOfSources(); n++)
        {
            UnitSource aSource = (UnitSource) sources.get(n);
            ncOutFiles[icNum].addGlobalAttribute(aSource.getName() + "_slip",
                    CMIUtil.dfxxxx.format(weights[n]));
        }
        // The joined source names are stored as "inversion", the value isLinCoUpToDate compares
        // later.
        ncOutFiles[icNum].addGlobalAttribute("inversion",
                sc.getSourceNames());

        // now create the file and write to lat and lon
        ncOutFiles[icNum].create();
        // From here the file is in write mode, so only data writes follow.
        SiftShare.log.info("linCo created");

        try
        {
            // Writes the axes shared by all three outputs; the summed field is written later by
            // weightSources.
            ncOutFiles[icNum].write("lon", Array.factory(lons));
            ncOutFiles[icNum].write("lat", Array.factory(lats));
            ncOutFiles[icNum].write("time", Array.factory(times));
            if (deformationAvailable && icNum == 0)
            {
                ncOutFiles[icNum].write("grid_lon", Array.factory(gridlons));
                ncOutFiles[icNum].write("grid_lat", Array.factory(gridlats));
            }
            // Reopens the path only to log the file size in kilobytes.
            File testf = new File(ncOutFiles[icNum].getLocation());
            SiftShare.log.info("linCo written out, size: "
                    + testf.length()
                    / 1024
                    + "k");
        } catch (InvalidRangeException ex)
        {
            throw new IOException(ex.getMessage());
        }
    }

    /** Read arrays from first source in source combo */
    private void readAxes(SourceCombo sc) throws IOException
    {
        // Used when no source needed cropping: it sets the axes and grid sizes from the
        // already-cropped files instead of computing a window. The first source fixes LON, LAT
        // and, if present, the deformation axes; later sources can only shorten the time axis.
        boolean firstTime = true;
        for (UnitSource aSource : sc.getSources())
        {
            // Each cropped file name is taken as relative to the site directory.
            String fn =
                    site.getSiteDirectory() + File.separator
                            + aSource.getFileName();

            NetcdfDataset axnc = openNetcdf(fn);
            try
            {
                // Only the first file sets the spatial sizes; later files are not checked against
                // it.
                if (firstTime)
                {
                    firstTime = false;
                    isize = axnc.findDimension("LON").getLength();
                    jsize = axnc.findDimension("LAT").getLength();
                    tsize = axnc.findDimension("TIME").getLength();
                    lons =
                            (double[]) axnc.findVariable("LON").read()
                                    .copyTo1DJavaArray();
                    lats =
                            (double[]) axnc.findVariable("LAT").read()
                                    .copyTo1DJavaArray();
                    times =
                            (double[]) axnc.findVariable("TIME").read()
                                    .copyTo1DJavaArray();
                    Variable defvar = defVariableInFile(axnc);
                    deformationAvailable = (defvar != null);
                    if (deformationAvailable)
                    {
                        SiftShare.log.info("found deformation while reading axes in first source in combo.");
                        Variable lonVar = findNcVariable(axnc, "grid_lon");
                        if (lonVar.getDataType() == DataType.DOUBLE)
                        {
                            gridlons =
                                    (double[]) lonVar.read()
                                            .copyTo1DJavaArray();
                        } else
                        {
                            ArrayFloat.D1 arr = (ArrayFloat.D1) lonVar.read();
                            gridlons = new double[(int) lonVar.getSize()];
                            for (int i = 0; i < gridlons.length; i++)
                            {
                                gridlons[i] = arr.get(i);
                            }
                        }

                        Variable latVar = findNcVariable(axnc, "grid_lat");
                        if (latVar.getDataType() == DataType.DOUBLE)
                        {
                            gridlats =
                                    (double[]) latVar.read()
                                            .copyTo1DJavaArray();
                        } else
                        {
                            ArrayFloat.D1 arr = (ArrayFloat.D1) latVar.read();
                            gridlats = new double[(int) latVar.getSize()];
                            for (int i = 0; i < gridlats.length; i++)
                            {
                                gridlats[i] = arr.get(i);
                            }
                        }

                        // The whole deformation grid is used, since the cropped files already hold
                        // only the window.
                        gisize = gridlons.length;
                        gjsize = gridlats.length;
                        // Builds unattached [lat, lon] dimensions for createLinCoFile to re-add by
                        // name and length.
                        defdimsarray = new Dimension[2];
                        Dimension glondim =
                                new Dimension("grid_lon", gisize);
                        Dimension glatdim =
                                new Dimension("grid_lat", gjsize);
                        defdimsarray[0] = glatdim;
                        defdimsarray[1] = glondim;
                    }
                } else
                {
                    // Find minimum tsize
                    int newtsize = axnc.findDimension("TIME").getLength();
                    // Keeps the shortest time axis, so summing never runs past the end of any
                    // source. Example: sources with 480 and 360 steps give tsize 360 and that
                    // source's times.
                    if (newtsize < tsize)
                    {
                        tsize = newtsize;
                        times =
                                (double[]) axnc.findVariable("TIME").read()
                                        .copyTo1DJavaArray();
                    }
                }
            } finally
            {
                axnc.close();
            }
        }
        SiftShare.log.fine("isize: " + isize + " jsize: " + jsize + " tsize"
                + tsize);
    }

    /** Performs calculation */
    public void createLinComb() throws LinCombException
    {
        // Resets cancellation and deformation state so each run starts fresh.
        cancelled = false;
        SiftShare.log.info("in LinCombModule.createLinComb()");
        // An empty combo is rejected before any file work.
        if (sources.getNumberOfSources() < 1)
        {
            throw new LinCombException("You must select at least one source");
        }
        deformationAvailable = false;
        defdimsarray = null;

        // The cropped combo is rebuilt on every run.
        croppedSC.clearSources();

        notifyListeners("Creating Initial Condition:\n",
                "Creating initial condition");
        Point2D.Double[] aExtent;
        try
        {
            // Grid 1's box sets the crop extent for every source.
            aExtent = site.getBathyGrid(1).getGridBox();
        } catch (IOException ex)
        {
            SiftShare.log.log(Level.SEVERE, "I/O error reading A grid", ex);
            throw new LinCombException("I/O error reading A grid");
        }
        // check for custom propagation along with propadb propagation
        boolean hasCustom = false;
        boolean hasPropdb = false;
        String usOrigFilename = "";
        for (UnitSource us : sources.getSources())
        {
            // Names starting with "cu" mark custom propagation runs; an original file name
            // containing the server address marks database runs.
            if (us.getName().startsWith("cu"))
            {
                hasCustom = true;
            }
            usOrigFilename = us.getOriginalFileName();
            if (usOrigFilename != null
                    && usOrigFilename.contains(CMIUtil.commitServerAddress))
            {
                hasPropdb = true;
            }
        }
        // The two kinds cannot be summed together, so the run stops here before any file is
        // touched.
        if (hasCustom && hasPropdb)
        {
            throw new LinCombException("Can't combine Custom Propagation"
                    + " runs with Database runs.");
        }

        // crop each source that is not already cropped
        firstSource = true;

        Iterable<UnitSource> slist = sources.getSources();

        for (UnitSource aSource : slist)
        {
            UnitSource cropSrc = null;
            if (cancelled)
            {
                throw new CancelledException();
            }
            // make sure source is in list of cropped source
            if (aSource.isCropped())
            {
                // A source already marked cropped is used as it is and skips cropSource.
                cropSrc = aSource;
            }

            if (cropSrc == null)
            {
                try
                {
                    // This is where firstSource is cleared, so readAxes below runs only when this
                    // line was never reached.
                    cropSrc = cropSource(aSource, aExtent);
                } catch (IOException ex)
                {
                    // We had a problem downloading the source files, so we
                    // delete those files we did manage to write
                    String[] vname =
                    { "ha", "ua", "va" };
                    // Deletes both the downloaded "_comp_" files and any cropped "<name><var>.nc"
                    // files for the failing source, so a later run starts its download again.
                    for (int i = 0; i < vname.length; i++)
                    {
                        File outFile =
                                new File(site.getSiteDirectory(), String
                                        .format("%s_comp_%s.nc", aSource
                                                .getName(), vname[i]));
                        CMIUtil.deleteFile(outFile);
                        outFile =
                                new File(site.getSiteDirectory(), String
                                        .format("%s%s.nc", aSource.getName(),
                                                vname[i]));
                        CMIUtil.deleteFile(outFile);
                    }

                    String msg =
                            "I/O error retrieving source " + aSource.getName();
                    SiftShare.log.log(Level.SEVERE, msg, ex);
                    throw new LinCombException(msg + ":\n" + ex.getMessage()
                            + "\nTry re-starting Model Run.");
                }
            }
            // Both cropped and already-cropped sources are added in the original combo order.
            croppedSC.addSource(cropSrc);
        }
        try
        {
            // firstSource is still true only when every source was already cropped, so the axes
            // must come from the cropped files.
            if (firstSource)
            {
                readAxes(croppedSC);
            }
            notifyListeners("  applying weights for Initial Condition...\n",
                    "Compiling initial condition...");
            // Any IOException from reading axes or summing is turned into a LinCombException.
            weightSources(croppedSC);
        } catch (IOException ex)
        {
            SiftShare
                    .log
                    .log(Level.SEVERE, "I/O error generating linear combination: ", ex);
            throw new LinCombException(
                    "I/O error generating linear combination: "
                            + ex.getMessage());
        }
        // update UI
        site.setSourceNamesAndSlips(sources.getSourceNames());
        // Reports completion with the message for the next step, the maximum-amplitude image.
        notifyListeners(
                "Initial Condition created\nCreating Initial Condition Maximum Amplitude image\n\n",
                "Finding initial condition maximum amplitude");
    }

    private void notifyListeners(String logText, String message)
    {
        // Every event uses status 100; the texts are set only when given, so null leaves a field
        // unset.
        final ModelEvent event = new ModelEvent(site, 100);
        if (logText != null)
        {
            event.setLogText(logText);
        }
        if (message != null)
        {
            event.setMessage(message);
        }
        try
        {
            if (listeners != null)
            {
                // invokeAndWait runs the listeners on the Swing event thread and blocks this
                // worker until they finish, keeping progress messages in order.
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        for (ModelListener ml : listeners)
                        {
                            ml.modelUpdate(event);
                        }
                    }
                });
            }
        } catch (Exception ex)
        {
            SiftShare.log.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Carries a model event status with the message: 201 for general failures, 202 for
     * cancellation.
     */
    public class LinCombException extends Exception
    {
        final int modelEventStatus;

        /**
         * Protected so that subclasses such as CancelledException can choose their own status.
         */
        protected LinCombException(String message, int modelEventStatus)
        {
            super(message);
            this.modelEventStatus = modelEventStatus;
        }

        /**
         * The public constructor always uses status 201.
         */
        public LinCombException(String message)
        {
            this(message, 201);
        }

        public int getModelEventStatus()
        {
            return modelEventStatus;
        }
    }

    /**
     * Raised whenever the cancelled flag is seen or the worker is interrupted; it extends
     * LinCombException, so callers catching that type also catch cancellation and can tell it
     * apart by status 202.
     */
    public class CancelledException extends LinCombException
    {
        public CancelledException()
        {
            super("Cancelled", 202);
        }
    }
}
