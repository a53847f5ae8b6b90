/*
 * Talks to a Tweb server through the TsunamicastClient base, handling a model as three nested
 * grids where each finer grid names the previous grid's resource path as its "parent". lookupModel
 * queries "forecastmodel/" grid by grid and parses the Location header, and createModel POSTs the
 * same search parameters to create the grids. uploadSiftFile needs a "TS.nc" copy of the SIFT
 * output, which addTimeSeriesToOutput builds from the grid-3 HA file if it is absent. createModel
 * and uploadSiftFile both call requireLogin before any request.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.tsunami.websift.events.SeismicEvent;
import gov.priretec.tsunami.websift.propdb.SourceScenario;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayFloat;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriteable;
import ucar.nc2.Variable;

/**
 * Implements TsunamicastClient for TWC's Tweb, so can upload
 * files there, etc
 *
 */
public class TwebClient extends TsunamicastClient {
	
	/**
	 * Uses the logger named after UploadDialog's class, so these messages appear under that logger
	 * name.
	 */
	private static final Logger log = Logger.getLogger(UploadDialog.class.getName());

	TwebClient(URL url) throws MalformedURLException {
		super(url);
	}

	TwebClient(URL url, String apiPath) throws MalformedURLException {
		super(url, apiPath);

	}

	/**
	 * Builds a query string of URL-encoded params joined by "&", so {name=A B} becomes
	 * "forecastmodel?name=A+B". An empty map leaves a trailing "?". The POST body is the bytes of
	 * cmiConsoleLogging.conf from CMIUtil.etcDirName. The result is the trimmed Location header on
	 * a 201 status, otherwise the response body.
	 */
	protected String apiPostQ(String urlFragment, Map<String, String> params) 
	        throws IOException, AuthorizationRequired {
		URL url = new URL(apiURL, urlFragment);
		FileChannel inCh = null;
		WritableByteChannel outCh = null;

		try {
			StringBuilder uber = new StringBuilder(url.toString()).append("?");
			String sep = "";
			for (Map.Entry<String, String> param : params.entrySet()) {
				uber.append(sep)
				    .append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=")
				    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
				sep = "&";
			}
			url = new URL(uber.toString());
			log.log(Level.INFO, "Sending POST request to {0}", url);
			HttpURLConnection api = setupConnection(url, "application/xml");
			api.setDoOutput(true);
			inCh = new FileInputStream(new File(CMIUtil.etcDirName, "cmiConsoleLogging.conf")).getChannel();
			outCh = Channels.newChannel(api.getOutputStream());
			inCh.transferTo(0, inCh.size(), outCh);

                         // checkApiResponse runs before the status is read, so only responses it
                         // accepts reach the 201 check.
                         checkApiResponse(api);

                        if (api.getResponseCode() == 201) {
				String location = api.getHeaderField("Location");
				if (location == null) {
					throw new IOException("Expected Location: header from Tsunamicast API not found");
				}
				return location.trim();
			} 
			else {
				return readResponse(api.getInputStream());
			}
		} catch (Exception ex) {
			if (ex instanceof AuthorizationRequired) {
				throw (AuthorizationRequired) ex;
			}
			throw new IOException(ex);
		} finally {
			if (inCh != null) {
				inCh.close();
			}
			if (outCh != null) {
				outCh.close();
			}
		}
	}

	String createGrid(Map<String, String> params)
	        throws IOException, AuthorizationRequired {
			return apiPostQ("forecastmodel", params);
	}
	
	/** Create a Tweb model consisting of 3 nested grids.  The model
	 * description is sent with grid 1 only; finer grids reference their
	 * parent grid instead.
	 * @param modelName the name the model is created under
	 * @return the responses, keyed by grid #
	 * @throws IOException 
	 * @throws AuthorizationRequired 
	 */
	Map<Integer, TsunamicastModelResponse> createModel(SiteInfo model, String modelName,
	        String modelDescription) throws IOException, AuthorizationRequired{
		requireLogin();
		SiftShare.log.info("Model doesn't exist in Tweb for this event, creating Tweb model: " + 
		        modelName);
		// the response map, keyed by grid #:
		Map<Integer, TsunamicastModelResponse> responses = new HashMap<Integer, TsunamicastModelResponse>();
		String parenturi = null;
		
		// Grid 1 carries the description. Grids 2 and 3 carry "parent" instead, set to the
		// Location returned when the previous grid was created.
		for (int gidx = 1; gidx <= 3; gidx++) {
			BathyGrid grd = model.getBathyGrid(gidx);
			Map<String, String> searchParams = gridSearchRequest(grd);
			searchParams.put("name", modelName);
			if (parenturi != null) {
				searchParams.put("parent", parenturi);
			}
			else {
				searchParams.put("description", modelDescription);
			}
			parenturi = createGrid(searchParams);
			// The Location is split on "/": the first segment becomes the code and the last is
			// parsed as the id. For example "abc/12/34" gives code "abc" and id 34. A non-numeric
			// last segment throws NumberFormatException.
			String[] parts = parenturi.split("/");
			String code = parts[0];
			TsunamicastModelResponse response = new TsunamicastModelResponse(modelName, 
			        Integer.parseInt(parts[parts.length - 1]), parenturi, code, parenturi, searchParams);
			responses.put(gidx, response);
		}
		return responses;		
	}
	
	/** Posts the model's SIFT output file (with time series added) to the
	 * Tweb upload url for the event/solution/model.
	 * @param model
	 * @param modeldata
	 * @param description
	 * @return always null
	 */
	Object uploadSiftFile(SiteInfo model, Map<Integer, TsunamicastModelResponse> modeldata, String description) 
                throws IOException, AuthorizationRequired, Redirected {
		requireLogin();
		SourceScenario ss = model.getSourceScenario();
		SeismicEvent evt = ss.getSeismicEvent();
		String ids = ss.getID();
		// Only scenario IDs starting with "t" are accepted. replaceFirst strips that first "t", so
		// "t123" becomes solution id "123".
		if(!ids.startsWith("t"))
			throw new IOException("Can't upload to Tweb: this event is not in the Tweb system: " + evt.toString());
		String solutionId = ids.replaceFirst("t", "");
		String eventName = evt.getName();
		// The upload path uses the gridfile of the grid-1 response, so modeldata must contain key
		// 1.
		String modelId = modeldata.get(1).gridfile;
		
		String mrUri = "upload/" + eventName + "/" + solutionId + "/" + modelId;
		SiftShare.log.info("Uploading SIFT file with url: " + mrUri);
                // "x.nc" maps to "xTS.nc". The time-series file is built only when it does not
                // already exist, so an existing one is reused as is.
                File outf = new File(model.getSiftOutputFile().getAbsolutePath().replaceAll("\\.nc$", "TS.nc"));
                    if(!outf.exists()) {
                        addTimeSeriesToOutput(model);
                    }
                // Removes every match of the active source name plus "_" from the whole path.
                // replaceAll treats the name as a regular expression. For example, with source
                // "src1", ".../src1_xTS.nc" becomes ".../xTS.nc".
                File newsiftfile = new File(outf.getAbsolutePath().replaceAll(model.getActiveSourceName() + "_", ""));
                Files.copy(outf.toPath(), newsiftfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The query carries the model name and a fixed "most" value, plus the description only
		// when it is non-null.
		StringBuilder uriBldr = new StringBuilder(mrUri).append("?")
                    .append("model=")
		    .append(URLEncoder.encode(model.getName(), "UTF-8"))
                    .append("&most=")
                    .append(URLEncoder.encode("most3_facts_nc_mac_pgi_64_v2376", "UTF-8"));
		if (description != null) {
			uriBldr.append("&description=")
				.append(URLEncoder.encode(description, "UTF-8"));
		}
		String uploadUri = uriBldr.toString();
		
		log.log(Level.FINE, "POST {0} to {1}", new Object[]{newsiftfile.getPath(), uploadUri});
		// apiDataPost sends the renamed copy with type "application/netcdf" and "text/plain" as
		// its last argument.
		apiDataPost(uploadUri, newsiftfile, "application/netcdf", "text/plain");
		return null;
	}
        
    /**
     * Writes the "<name>TS.nc" file next to the SIFT output. It copies every dimension, variable
     * and attribute, then adds one time series read from grid 3's HA variable. If the SIFT file
     * already has a "ts" variable, the file is copied unchanged. Errors are logged rather than
     * thrown.
     */
    public static void addTimeSeriesToOutput(SiteInfo siteInfo) {
   NetcdfFile nfha = null;
   NetcdfFile nfsift = null;
   NetcdfFileWriteable nfnew = null;
   boolean tsexists = false;
   boolean failed = false;
   File siftfile = siteInfo.getSiftOutputFile(); // sift output file
   // A missing SIFT file leaves nothing created and nothing deleted.
   if (!siftfile.exists()) { // just return
         SiftShare.log.info("Not adding time series to sift.nc file: does not exist.");
         return;
     }
   File newsiftfile = new File(siteInfo.getSiftOutputFile().getAbsolutePath().replaceAll("\\.nc$", "TS.nc")); // time series sift output file  (Looks like <model>TS.nc)
 
   try {
     //
     // Step 1. Create new file and copy sift stuff to it, add time data field.
     //         If sift file already has ts, just copy.
     //
     SiftShare.log.info("Adding time series to sift.nc file: "+
     		siftfile.getCanonicalPath() + " " + newsiftfile.getCanonicalPath());
     nfha = NetcdfFile.open(siteInfo.getOutputFile(3).getCanonicalPath()); // HA nc file
     nfsift = NetcdfFile.open(siftfile.getCanonicalPath());
     nfnew = NetcdfFileWriteable.createNew(newsiftfile.getCanonicalPath());
 
     Variable ts = nfsift.findVariable("ts");
     if (ts == null) {
     	
     		Dimension timedim = null;
     		List<Dimension> dimlist = nfsift.getDimensions();
     		List<Variable> varlist = nfsift.getVariables();
     		List<Attribute> attlist = nfsift.getGlobalAttributes();
         	// TIME is remembered because the new "ts" variable is dimensioned by it.
         	for (Dimension d: dimlist) {
         		Dimension d2 = nfnew.addDimension(d.getName(), d.getLength(), d.isShared(), d.isUnlimited(), d.isVariableLength());
         		if(d2.getName().equals("TIME"))
         			timedim = d2;
         	}
         	
         	for (Variable v: varlist) {
         		nfnew.addVariable(v.getName(), v.getDataType(), v.getDimensions());
         		List<Attribute> vattlist = v.getAttributes();
         		for (Attribute va: vattlist) {
         	        // Each attribute is copied by kind: string value, array of values, or single
         	        // number.
         	        if (va.getDataType().equals(DataType.STRING)) {
         	        	nfnew.addVariableAttribute(v.getName(), va.getName(), va.getStringValue()); 
         	        }
         	        else if (va.isArray()) nfnew.addVariableAttribute(v.getName(), va.getName(), va.getValues());
         	        else {
         	        	nfnew.addVariableAttribute(v.getName(), va.getName(), va.getNumericValue()); 
         	        }
         		}
         	}

         	for (Attribute att: attlist) {
         		// A null group adds the attribute at the root, as a global attribute.
         		nfnew.addAttribute(null, att);
         	}

         // NUMTS has length 1, so every ts* variable holds exactly one point.
         Dimension numtsdim = nfnew.addDimension("NUMTS", 1);
         nfnew.addVariable("tslon", DataType.DOUBLE, new Dimension[] {numtsdim});
         nfnew.addVariable("tsi", DataType.INT, new Dimension[] {numtsdim});
         nfnew.addVariableAttribute("tsi", "long_name", "1-based index into longitude");
         nfnew.addVariable("tslat", DataType.DOUBLE, new Dimension[] {numtsdim});
         nfnew.addVariable("tsj", DataType.INT, new Dimension[] {numtsdim});
         nfnew.addVariableAttribute("tsj", "long_name", "1-based index into latitude");            
         nfnew.addVariable("tsgrid", DataType.INT, new Dimension[] {numtsdim});
         nfnew.addVariableAttribute("tsgrid", "long_name", "Grid Number");            
         nfnew.addVariableAttribute("tsgrid", "units", "(123=ABC)");            
         nfnew.addVariable("ts", DataType.FLOAT, new Dimension[] {timedim, numtsdim});            
         nfnew.addVariableAttribute("ts", "long_name", "Wave Amplitude");            
         nfnew.addVariableAttribute("ts", "units", "CENTIMETERS");
         // create() ends define mode. All variables and attributes must be added before it, and
         // every write must come after it.
         nfnew.create();
         
         //Now we can write the data to the new file        
         MOSTLine.LonLatIdx lonLatIdx = MOSTLine.findTimeseriesIndices(nfha, siteInfo.getTimeseriesLocation(3));
         SiftShare.log.info("lat/lon index: " + lonLatIdx.toString());
         Variable ha = nfha.findVariable("HA");
         int[] haShape = ha.getShape();
         // Reduces the read shape from, say, [T, ny, nx] to [T, 1, 1], so one column along
         // dimension 0 is read starting at idx.
         haShape[2] = 1;
         haShape[1] = 1;
         float[] htmp = (float[]) ha.read(lonLatIdx.idx, haShape).copyTo1DJavaArray();
         ArrayFloat.D2 vfd2 = new ArrayFloat.D2(timedim.getLength(), 1);
         // Copies at most TIME-length values. If HA is shorter, the remaining entries keep the
         // array's initial zeros; if it is longer, the extra values are dropped.
         for (int i = 0; i < timedim.getLength(); i++) {
        	 if (i >= htmp.length) continue;
         	vfd2.set(i,0,htmp[i]);
         }
         
     		// Each original variable is read in full and written under the same name.
     		for (Variable v: varlist) {
     			nfnew.write(v.getName(), v.read());
     		}
         nfnew.write("tslon", Array.factory(new double[] {lonLatIdx.lon}));
         nfnew.write("tsi", Array.factory(new int[] {lonLatIdx.idx[2]}));
         nfnew.write("tslat", Array.factory(new double[] {lonLatIdx.lat}));
         nfnew.write("tsj", Array.factory(new int[] {lonLatIdx.idx[1]}));
         // tsgrid is 3 because the series was taken from the grid-3 output file.
         nfnew.write("tsgrid", Array.factory(new int[] {3}));
         nfnew.write("ts", vfd2);
         nfnew.flush();
     
     } else {
      	Files.copy(siftfile.toPath(), newsiftfile.toPath(), 
      			StandardCopyOption.REPLACE_EXISTING);
     }
   
   } catch (Exception ex) {
     // On any failure the partly written TS file is deleted in finally, after all three files have
     // been closed.
     SiftShare.log.log(Level.SEVERE, "Error adding time series to <model>_sift.nc file", ex);
     failed = true;
   } finally {
     closeNetcdf(nfsift);
     closeNetcdf(nfha);
     closeNetcdf(nfnew);
     if (failed) {
       newsiftfile.delete();
     }
   }
 
 
 }

	/**
	 * Null-tolerant and logs close errors, so one failing close does not stop the later ones in
	 * the finally block.
	 */
	private static void closeNetcdf(NetcdfFile nf) {
		if (nf == null) {
			return;
		}
		try {
			nf.close();
		} catch (IOException e) {
			SiftShare.log.log(Level.WARNING, "Error closing netcdf file", e);
		}
	}

	/**
	 * Adds "?" only when the URL has none, then appends the encoded params. Returns the Location
	 * header, or null when checkApiResponse throws IOException, which lookupModel treats as "grid
	 * not found".
	 */
	private String getModelLocation(String urlFragment, Map<String, String> params)
	        throws IOException, AuthorizationRequired, Redirected{
		URL url = new URL(apiURL, urlFragment);
		if (params != null) {
			StringBuilder sb = new StringBuilder(url.toString());
			String sep = "";
			if (sb.indexOf("?") < 0) {
				sb.append('?');
			}
			for (Map.Entry<String, String> param : params.entrySet()) {
				sb.append(sep)
				    .append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=")
				    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
				sep = "&";
			}
			url = new URL(sb.toString());
		}
		SiftShare.log.info(url.toString());
		HttpURLConnection api = setupConnection(url, "text/html");
		try {
			checkApiResponse(api);
		} catch (IOException ex) {
			SiftShare.log.info("Exception contacting " + url.toString() + " : " + ex.getMessage() );
			return null;
		}
		return api.getHeaderField("Location");
	}

	/**  Looks up the model/the parametermodel records, for finer grids,
	 * does recursive lookups over the preceding grid's element id in the
	 * resource path.<br/><br/>
	 * 
	 * TODO: when TWC is providing the Forecast_Grid params from their side
	 * this'll have to change.  Currently the search params for the model
	 * are saved in the TsunamicastModelResponse so can be output 
	 * for reverse lookups.<br/>
	 * 
	 * Note this will quit and return empty Map if a grid is not found
	 * on the server.
	 * @return a Map of resultset, keyed by the grid #.  
	 * @throws AuthorizationRequired 
	 * @throws IOException 
	 */
	@Override
	public Map<Integer, TsunamicastModelResponse> lookupModel(SiteInfo model) 
	        throws IOException, AuthorizationRequired, Redirected {                           
               
		Map<Integer, TsunamicastModelResponse> responses = new HashMap<Integer, TsunamicastModelResponse>(4);
		String parenturi = null;
		for (int gidx = 1; gidx <= 3; gidx++) {
			BathyGrid grd = model.getBathyGrid(gidx);
			Map<String, String> searchParams = gridSearchRequest(grd);
			if (parenturi != null) {
				searchParams.put("parent", parenturi);
			}
			String location = getModelLocation("forecastmodel/", searchParams);
			String name = null;
			Integer id = null;
			String resourceUri = null;
			String gridFile = null;
			String parent = null;
			// A missing grid discards any earlier matches, so the result holds either all three
			// grids or none.
			if (location == null) {
				responses.clear();
				break;
			}
			// The Location has the form name:resourceUri. For example "M:abc/1/5" gives name "M",
			// gridFile "abc", id 5 and parent "abc/1".
			String[] locParts = location.split(":");
			name = locParts[0];
			resourceUri = locParts[1];
			// parse the resourceUri:  /Grid_Number/ElementID/CaseCode  and others?
			
			String[] parts = resourceUri.split("/");
			int plen = parts.length;
			// A resource path of only slashes splits to an empty array and is rejected here.
			if (plen == 0) {
				throw new IOException("Bad location response from tweb");
			}
			gridFile = parts[0];
			if (plen > 1) {
				id = new Integer(parts[plen -1]);
			}
			if (plen > 2) {
				parent = resourceUri.substring(0, resourceUri.lastIndexOf("/"));
			}
			// The next grid's "parent" parameter is this grid's whole resource path, matching how
			// createModel links the grids.
			parenturi = resourceUri;
			TsunamicastModelResponse response = new TsunamicastModelResponse(name, 
			        id, resourceUri, gridFile, parent, searchParams);
			responses.put(gidx, response);
		}
		return responses;		
	}

}
