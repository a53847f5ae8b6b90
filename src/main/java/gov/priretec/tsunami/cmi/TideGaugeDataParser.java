/*
 * Reads one IOC tide gauge XML file with SAX and turns each sensor's samples into a GaugeLine.
 * parseGaugeData records the event time, source file and station metadata, then hands this object
 * to the parser as both content and error handler. startElement, characters and endElement fill
 * gaugeMap (sensor text to sample time in epoch milliseconds to level), and at the end of the data
 * element the map is reordered by sample count. getGaugeLines must be called after parseGaugeData,
 * because it reads the stored event time, file and metadata to build the lines.
 */
package gov.priretec.tsunami.cmi;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class TideGaugeDataParser implements ContentHandler, ErrorHandler {

    /**
     * Keyed by the sensor element's text; the inner maps keep samples in first-insertion order,
     * and a repeated time for the same sensor replaces the level but keeps its original position.
     */
    private Map<String, LinkedHashMap<Long, Double>> gaugeMap = new LinkedHashMap<String, LinkedHashMap<Long, Double>>();
    /**
     * Set to GMT in the constructor, so stime text is read as UTC no matter what the JVM's default
     * zone is.
     */
    private SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Holds the text of the current element; startElement and endElement both reset it, so it
     * never mixes text from two elements.
     */
    private String character_buf;

    /**
     * The time and height from the current sample's stime and slevel elements; both are set back
     * to null at each sample start.
     */
    private Long time = null;
    private Double height = null;
    private Long eventTime = null;

    private File dataFile = null;
    private TideStationMetadata tsm = null;


    public TideGaugeDataParser(){
    	sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    }


    protected void parseGaugeData(TideStationMetadata tsm, File f, long etime) throws IOException {
    	
    	// Stored in fields because getGaugeLine and getGaugeLines read them later; gaugeMap is
    	// never emptied here, so a second call on the same instance adds to the earlier sensors.
    	this.eventTime = etime;
    	dataFile = f;
    	this.tsm = tsm;
    	
    	GaugeLine gaLine = null;
    	
    	try {
            // Set up SAX parser
            XMLReader xmlReader = XMLReaderFactory.createXMLReader();
            // Turns off loading of external entities; a parser that lacks these features keeps its
            // defaults.
            try {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // parser does not support these features
            }
            xmlReader.setContentHandler(this);
            xmlReader.setErrorHandler(this);

            // Start parser
            xmlReader.parse(f.getPath());
       	} 
		catch (SAXException se) {
			// A SAXException is only logged, so the caller gets whatever samples were read before
			// the failure; an IOException from opening the file still propagates.
			SiftShare.log.log(Level.WARNING, "Error parsing IOC tide gauge data xml file." , se);
    	}
    }
    

    public HashMap<String, GaugeLine> getGaugeLines(){
    	
    	HashMap<String, GaugeLine> map = new HashMap<String, GaugeLine>();
    	for (Map.Entry<String, LinkedHashMap<Long,Double>> e: gaugeMap.entrySet()){
    		// Keys look like "IOC_" + gauge ID + "_" + sensor, for example IOC_abcd_rad when the
    		// sensor text is rad.
    		map.put("IOC_" + tsm.getGaugeID() + "_" + e.getKey(), getGaugeLine(e.getValue()));
    	}
    	
    	return map;
    }
    

    /**
     * The parameter hides the field of the same name; here it is one sensor's time-to-level map.
     */
    private GaugeLine getGaugeLine(Map<Long, Double> gaugeMap){
    	
    	double[] times = new double[gaugeMap.size()];
    	double[] heights = new double[gaugeMap.size()];
    	
    	int i = 0;
    	for (Long key: gaugeMap.keySet()){
    		// convert height at gauge to cm
			heights[i] = gaugeMap.get(key) * 100.;
   			// time since the event in hours
   			times[i] = (key-eventTime.longValue())/3.6E06;
   			i++;
    	}
    	
    	GaugeLine gaLine = new GaugeLine();
    	gaLine.setData(times, heights);
    	gaLine.setFile(dataFile);
    	
    	return gaLine;
    }
    
    

    // ----- implement ContentHandler and ErrorHandler interface methods -----
    
    /* Receive a Locator object for document events */
    public void setDocumentLocator (Locator locator){
    }
    
    public void startDocument () throws SAXException{
    }
    
    public void endDocument () throws SAXException{
    }
    

    public void startPrefixMapping(String p1, String p2) throws SAXException{
    }
    
    public void endPrefixMapping(String p1) throws SAXException{
    }

    
    public void startElement(String nameSpaceURI, String localName, String qname, Attributes attrs) throws SAXException{
    	
    	character_buf = "";

     	// Clearing at sample start stops a value from the previous sample leaking into this one.
     	if (localName.equals("sample")){
    		time = null;
    		height = null;
    	} 
    }

    
    public void endElement(String nameSpaceURI, String localName, String qname) throws SAXException{
    	try{
    		if (localName.equals("stime") && character_buf.length() > 0){
    			time = sdf.parse(character_buf).getTime();
    		}
    		if (localName.equals("slevel") && character_buf.length() > 0){
    			// If the text is not a number, the exception is logged below and height stays
    			// null, so this sample is not stored.
    			height = new Double(character_buf);
    		}
    	} catch (ParseException pe){
    		SiftShare.log.log(Level.WARNING, "Error parsing stime for tide gauge: " + character_buf , pe);
    	} catch (NumberFormatException nfe){
    		SiftShare.log.log(Level.WARNING, "Error parsing slevel for tide gauge: " + character_buf , nfe);
    	}
    	
    	
    	// Relies on sensor closing after stime and slevel in the same sample. The sensor entry is
    	// created even when there is no height, so a sensor without valid samples still gets an
    	// empty line.
    	if (localName.equals("sensor")){
    		LinkedHashMap amap = gaugeMap.get(character_buf);
    		if (amap == null){
    			amap = new LinkedHashMap<Long, Double>();
    			gaugeMap.put(character_buf, amap);
    		}
    		if (height != null){
    			amap.put(time, height);
    		}
    	}
    	
    	
    	if (localName.equals("data")){

    		// Collections.sort is stable, so sensors with the same sample count keep their earlier
    		// order. Clearing and refilling the LinkedHashMap makes iteration follow the sorted
    		// order, fewest samples first.
    		List<Map.Entry<String, LinkedHashMap<Long,Double>>> list = new LinkedList<Map.Entry<String, LinkedHashMap<Long,Double>>>( gaugeMap.entrySet() );

    		// Order list in increasing number of samples
    		Collections.sort( list, new Comparator<Map.Entry<String, LinkedHashMap<Long,Double>>>(){
    			public int compare( Map.Entry<String, LinkedHashMap<Long,Double>> o1, Map.Entry<String, LinkedHashMap<Long,Double>> o2 ){
    				return (new Integer(o1.getValue().size())).compareTo(new Integer(o2.getValue().size())); //For increasing order
    			}
    		});

    		gaugeMap.clear();
    		for (Map.Entry<String, LinkedHashMap<Long,Double>> e: list){
    			gaugeMap.put(e.getKey(), e.getValue());
    		}

			
    		StringBuffer sb = new StringBuffer();
			sb.append("Number of tide gauge samples:\n");
    		for (Map.Entry<String, LinkedHashMap<Long,Double>> e: gaugeMap.entrySet()){
    			sb.append("Sensor " + e.getKey() + ", num samples: " + e.getValue().size() + "\n");
    		}

    		SiftShare.log.info(sb.toString());

    	}
    	
    	character_buf = "";
    }

    
    public void characters(char[] chars, int start, int length) throws SAXException {
    	// A parser may split one element's text over several calls, so the pieces are appended.
    	character_buf += String.copyValueOf(chars, start, length);
    }

    
    public void ignorableWhitespace(char[] that, int p2, int p3) throws SAXException{
    }
    
    
    public void processingInstruction(String that, String pi) throws SAXException{
    }
    
    
    public void skippedEntity(String that) throws SAXException{
    	SiftShare.log.log(Level.WARNING, "Error parsing IOC tide gauge data xml file: skipped entity: " , that);
    }
    
    
    public void warning(SAXParseException saxpe) throws SAXException{
    	SiftShare.log.log(Level.WARNING, "Error parsing IOC tide gauge data xml file" , saxpe);
    }
    
    
    public void error(SAXParseException saxpe) throws SAXException{
    	SiftShare.log.log(Level.WARNING, "Error parsing IOC tide gauge data xml file" , saxpe);
    }
    
    
    /**
     * Only logs; the exception that parse raises after a fatal error is caught in parseGaugeData.
     */
    public void fatalError(SAXParseException saxpe) throws SAXException{
    	SiftShare.log.log(Level.WARNING, "Error parsing IOC tide gauge data xml file" , saxpe);
    }
    
    
}
