/*
 * Builds a new model site when the wizard finishes, first obtaining any missing bathymetry grids
 * from the ComMIT server. For each of the A, B and C grid files named in the settings that does
 * not exist yet, it builds a creation URL from that grid's extents and resolution. It then
 * downloads the grids one by one with progress reporting and creates the site directory via
 * SiteInfo.createNewSite. downloadGrid polls the server while it answers 202, maps reported
 * percentages into that grid's share of the progress bar, then streams the 200 response into the
 * file. Any IOException, including an interruption, fails the wizard.
 */
package gov.priretec.tsunami.cmi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.netbeans.spi.wizard.DeferredWizardResult;
import org.netbeans.spi.wizard.ResultProgressHandle;
import org.netbeans.spi.wizard.Summary;

class Result extends DeferredWizardResult
{
    DecimalFormat dfxxxx = new DecimalFormat("0.0000");

    public Result()
    {
        super(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void start(Map settings, ResultProgressHandle progress)
    {
        // figure out which grid files will need to be created
        String aGridFilename = ((StringBuffer) settings.get("A grid filename")).toString();
        String bGridFilename = ((StringBuffer) settings.get("B grid filename")).toString();
        String cGridFilename = ((StringBuffer) settings.get("C grid filename")).toString();

        String siteName = (String) settings.get("model run name");
        // Maps each missing local grid file to its creation URL; grids that share a filename
        // produce a single entry.
        HashMap<String, String> gridNamesHash = new HashMap<String, String>();
        File aGridFile = new File(aGridFilename);
        if (!aGridFile.exists())
        {
            StringBuffer urlsb = new StringBuffer(CMIUtil.commitServerAddress + "/bathymetry/create.most?");
            urlsb.append("xmin=" + settings.get("A grid west extent"));
            urlsb.append("&xmax=" + settings.get("A grid east extent"));
            urlsb.append("&ymin=" + settings.get("A grid south extent"));
            urlsb.append("&ymax=" + settings.get("A grid north extent"));
            // The resolution is sent with an "s" suffix, giving for example "&cellsize=30s".
            urlsb.append("&cellsize=" + settings.get("A grid resolution") + "s");  // cell size in seconds
            gridNamesHash.put(aGridFilename, urlsb.toString());
        }
        File bGridFile = new File(bGridFilename);
        if (!bGridFile.exists())
        {
            StringBuffer urlsb = new StringBuffer(CMIUtil.commitServerAddress + "/bathymetry/create.most?");
            urlsb.append("xmin=" + settings.get("B grid west extent"));
            urlsb.append("&xmax=" + settings.get("B grid east extent"));
            urlsb.append("&ymin=" + settings.get("B grid south extent"));
            urlsb.append("&ymax=" + settings.get("B grid north extent"));
            urlsb.append("&cellsize=" + settings.get("B grid resolution") + "s");  // cell size in seconds
            gridNamesHash.put(bGridFilename, urlsb.toString());
        }
        File cGridFile = new File(cGridFilename);
        if (!cGridFile.exists())
        {
            StringBuffer urlsb = new StringBuffer(CMIUtil.commitServerAddress + "/bathymetry/create.most?");
            urlsb.append("xmin=" + settings.get("C grid west extent"));
            urlsb.append("&xmax=" + settings.get("C grid east extent"));
            urlsb.append("&ymin=" + settings.get("C grid south extent"));
            urlsb.append("&ymax=" + settings.get("C grid north extent"));
            urlsb.append("&cellsize=" + settings.get("C grid resolution") + "s");  // cell size in seconds
            gridNamesHash.put(cGridFilename, urlsb.toString());
        }
        SiteInfo newSite;
        try
        {
            int i = 1;
            // Downloads follow HashMap iteration order, not necessarily A, B, C; i numbers them
            // from 1 for the progress text.
            for (String grid : gridNamesHash.keySet())
            {
                downloadGrid(grid, gridNamesHash.get(grid), progress, i, gridNamesHash.size());
                i++;
            }

            progress.setBusy("Creating Model Directory");
            // All three names are passed, whether they were just downloaded or already existed.
            String[] gridNames = new String[]{aGridFilename, bGridFilename, cGridFilename};

            newSite = SiteInfo.createNewSite(siteName, new File(CMIUtil.workingDirName), gridNames);
        }
        catch (IOException ex)
        {
            progress.failed("Failed to create new Model: " + ex.getMessage(), true);
            return;
        }


        // here we create the summary of non-GUI work that was performed above
        String[] items = new String[2];
        items[0] = "Successfully created Model, named: " + settings.get("model run name");
        items[1] = "Close this wizard to continue...";
        // The summary carries the new site as the wizard's result object.
        progress.finished(Summary.create(items, newSite));
        return;
    }

    public void downloadGrid(String filename, String urlString, ResultProgressHandle progress, int num, int total) throws IOException
    {
        SiftShare.log.info("downloading grid, URL: " + urlString);
        URL url = new URL(urlString);
        HttpURLConnection con = null;
        InputStream is;
        int responseCode = 202;
        int percent = 0;
	// Each grid gets its own slice of the bar: with 3 grids, grid 2 spans 33 to 66, so 50 % done
	// shows 33 + 50*33/100 = 49.
	int begin = 100 * (num - 1) / total;
	int end = 100 * num / total;

        File downloadGridFile = new File(filename);
        progress.setBusy("Contacting ComMIT Server");
        con = (HttpURLConnection) (url.openConnection());
        // A timeout of 0 means wait indefinitely for the connection and reads.
        con.setConnectTimeout(0);
        con.setReadTimeout(0);
        responseCode = con.getResponseCode();
        // A 202 reply means the server is still creating the grid; its first token is taken as
        // percent done, non-numeric replies are ignored, and values outside 1 to 100 are only
        // logged.
        while (responseCode == 202)
        {
            is = con.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String inputLine = br.readLine();
            SiftShare.log.info(inputLine);
            String[] inputArray = inputLine.split("\\s+");
            // Need to check to see if what is returned from server is more than simply a single integer that can be parsed
            try
            {
                percent = Integer.parseInt(inputArray[0]);
		if (percent > 0 && percent <= 100) {
                    progress.setProgress("Creating " + num + " of " + total + ": " + percent + " % done", begin + percent * (end - begin) / 100, 100);
		} else {
                    SiftShare.log.info("New Model Wizard getting bad progress values from ComMITServer");
		}
            }
            catch (NumberFormatException e)
            {
            }
            br.close();
            // Interruption is checked on every poll and turned into InterruptedIOException, so
            // start() reports it through its IOException handler.
            if (Thread.interrupted())
            {
                SiftShare.log.info("New Model Wizard interrupted creating grid on server.");
                throw new InterruptedIOException("Interrupted creating grid on server");
            }
            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException ex)
            {
                SiftShare.log.info("New Model Wizard interrupted creating grid on server.");
                throw new InterruptedIOException("Interrupted creating grid on server");
            }
            // Each poll opens a fresh connection to the same URL, two seconds after the last one.
            con = (HttpURLConnection) (url.openConnection());
            responseCode = con.getResponseCode();
        }
        // Any final code other than 200, such as 404, raises an IOException carrying that code.
        if (responseCode == 200)
        {
            int len = con.getContentLength();
            if (len == -1)
            {
                // When the server gives no length, 10000 bytes is assumed as the progress total,
                // and updates stop once more than that has been read.
                len = 10000;
            }
            is = con.getInputStream();
            FileOutputStream out = new FileOutputStream(downloadGridFile);
            try
            {
            int c;
            int nread = 0;
            byte[] buf = new byte[1024];
            while ((c = is.read(buf)) != -1)
            {
                if (c > 0)
                {
                    nread += c;
                    if (nread <= len) {
                        progress.setProgress("Downloading " + num + " of " + total, nread, len);
		    }
                }
                // An interruption during the download deletes the partly written file before
                // throwing.
                if (Thread.interrupted())
                {
                    SiftShare.log.info("New Model Wizard interrupted downloading grid.");
                    is.close();
                    out.close();
                    downloadGridFile.delete();
                    throw new InterruptedIOException("Interrupted downloading grid");
                }
                out.write(buf, 0, c);
            }
            }
            finally
            {
            is.close();
            out.close();
            }
        }
        else
        {
            throw new IOException("ComMIT Server returned HTTP " + responseCode);
        }
    }
}
