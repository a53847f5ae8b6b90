/*
 * Loads IOC tide station locations from allGaugeLocsIOC.xml in the CMIUtil.etcDirName directory
 * into a map that the caller supplies. SAX callbacks gather each station's Code, Location, lat and
 * lon text, and the end of a station element stores a TideStationMetadata under its code. The
 * caller's map is filled in place. Parse and open failures are logged, not thrown.
 */
package gov.priretec.tsunami.cmi;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class TideGaugeLocsParserIOC implements ContentHandler, ErrorHandler {

    /**
     * This is the caller's map, not a copy, so entries are added straight into it and existing
     * ones with the same code are replaced.
     */
    private Map<String, TideStationMetadata> gaugeLocs;
    private String character_buf;

    /**
     * These values are not reset between stations, so a station that lacks one of these elements
     * carries over the previous station's value.
     */
    private String code = "";
    private String name = "";
    private double lat = 0.;
    private double lon = 0.;


    public TideGaugeLocsParserIOC(){
    }


    /**
     * Has no return value; results appear only in locs, and any entries read before an error stay
     * there.
     */
    protected void parseGaugeLocs(Map<String, TideStationMetadata> locs){
    	
    	gaugeLocs = locs;
    	
    	try {
            // Set up SAX parser
            XMLReader xmlReader = XMLReaderFactory.createXMLReader();
            // Turns off loading of external entities when the parser supports these features;
            // otherwise its defaults stay in effect.
            try {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // parser does not support these features
            }
            xmlReader.setContentHandler(this);
            xmlReader.setErrorHandler(this);

            // Start parser
            xmlReader.parse(CMIUtil.etcDirName + File.separator + "allGaugeLocsIOC.xml");
       	} 
		catch (SAXException se) {
			SiftShare.log.log(Level.WARNING, "Error parsing tide gauge locs xml file." , se);
    	} catch (IOException ioe){
    		SiftShare.log.log(Level.WARNING, "Error opening tide gauge locs xml file." , ioe);
    	}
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
    }

    
    public void endElement(String nameSpaceURI, String localName, String qname) throws SAXException{
    	
    	if (localName.equals("Code") && character_buf.length() > 0)
			code = character_buf;
    	
    	if (localName.equals("Location") && character_buf.length() > 0)
			name = character_buf;
    	
    	try{
    		if (localName.equals("lat") && character_buf.length() > 0){
    			lat = Double.parseDouble(character_buf);
    		}
    		if (localName.equals("lon") && character_buf.length() > 0){
    			lon = Double.parseDouble(character_buf);
    			// Maps west longitudes to 0..360 east: -155.5 becomes 204.5.
    			if (lon < 0.)
    				lon += 360.;
    		}
    	} catch (NumberFormatException nfe){
    		// A bad lat or lon is logged and the previous value is kept for this station.
    		SiftShare.log.log(Level.WARNING, "Error parsing latitude for gauge code: " + code , nfe);
    	}
    	
    	
    	if (localName.equals("station")){
   			// Stores type 2 where the NOS parser stores 1.
   			gaugeLocs.put(code, new TideStationMetadata(code, name, 2, lon, lat));
        }
    	

    	if (localName.equals("stationlist")){
        	// Logs the map's total size, which includes any entries the caller put there before
        	// parsing.
        	SiftShare.log.info("Number of IOC tide gauge stations: " + gaugeLocs.size());
    	}
    	
    	character_buf = "";
    }

    
    public void characters(char[] chars, int start, int length) throws SAXException {
    	character_buf += String.copyValueOf(chars, start, length);
    }

    public void ignorableWhitespace(char[] that, int p2, int p3) throws SAXException{
    }
    
    public void processingInstruction(String that, String pi) throws SAXException{
    }
    
    public void skippedEntity(String that) throws SAXException{
    }
    
    /**
     * Warnings and recoverable errors are dropped silently; a fatal error still ends parse with a
     * SAXException that parseGaugeLocs logs.
     */
    public void warning(SAXParseException s) throws SAXException{
    }
    
    public void error(SAXParseException s) throws SAXException{
    }
    
    public void fatalError(SAXParseException s) throws SAXException{
    }  
    
    
}
