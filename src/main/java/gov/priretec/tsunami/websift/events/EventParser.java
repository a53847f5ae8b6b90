package gov.priretec.tsunami.websift.events;

import gov.priretec.tsunami.websift.propdb.SourceScenario;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Base class for event managers that parse event XML into a list of
 * SeismicEvent objects, acting as its own SAX content and error handler.
 */
public abstract class EventParser extends EventManager
		implements ContentHandler, ErrorHandler
{
    private String currentEventSource = null;  // path to current event, for debugging purposes
    private final Stack<String> tagstack = new Stack<String>();
    private String character_buf;
    // stuff used by inversion
    private String sourceComboString = "";
    private SourceScenario.Type inversionType = SourceScenario.Type.MANUAL;
    private String inversionUser = "";
    private String inversionNotes = "";
    private long inversionTimestamp = 0;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS");
    private boolean ignoreInvalidEvent;
    private int inversionId = -1;
    private String inversionName = "";
    private Date inversionPublishDate = null;
    private List<Date[]> inversionPublishHistory = new ArrayList<Date[]>();  // a pair of published,revoked dates
    private String authority = null;
    private Date authDate = null;
    private static final String ISO_8601_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private SimpleDateFormat dateParser = new SimpleDateFormat(ISO_8601_PATTERN);

    public EventParser()
    {
    	dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Parses the given XML resource into a list of SeismicEvent objects owned by
     * this instance, and returns when parsing is complete.
     * @param eventResource The file path or URL to parse
     */
    protected void parseEvents( String eventResource )
    		throws IOException, SAXException
    {
        XMLReader xmlReader = XMLReaderFactory.createXMLReader();
        // do not resolve external entities
        try {
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // parser does not support these features
        }
        xmlReader.setContentHandler(this);
        xmlReader.setErrorHandler(this);
        currentEventSource = eventResource;
        ignoreInvalidEvent = false;
        xmlReader.parse(eventResource);
    }

    /**
     * Escapes XML markup characters so text can be embedded in element content or attribute values.
     * @param text The text to escape, may be null
     * @return the escaped text, or null if text is null
     */
    protected static String escapeXml( String text )
    {
        if (text == null) return null;
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Returns a string representing the location of the given event, either a
     * URL (when loading from web service) or the path to a local file.
     * @param se The SeismicEvent to be mapped to a file or URL
     * @return A string naming the event's file or URL.
     */
    public abstract String getEventLocation( SeismicEvent se );

    /**
     * Pretty prints given xml file.
     * @param inFile local file containing the xml source
     * @param outFile file to write the indented xml to
     */
    public static void prettyPrint( File inFile, File outFile )
    {
        try (FileReader reader = new FileReader(inFile))
        {
            Source xmlInput = new StreamSource(reader);
            StreamResult xmlOutput = new StreamResult(outFile);
            
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            transformerFactory.setAttribute("indent-number", new Integer(2));
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(xmlInput, xmlOutput);
        }
        catch (IOException | TransformerException ex)
        {
            ex.printStackTrace();
        }
    }

    //=================================================================
    //
    // Instance fields and methods to support ContentHandler
    // and ErrorHandler implementation

    @Override
    public void startDocument()
    		throws SAXException
    {
        tagstack.clear();
    }

    @Override
    public void endDocument()
    		throws SAXException
    {
        assert(tagstack.empty()) : "XML tag parse stack should be empty at end of document";
    }

    @Override
    public void setDocumentLocator( Locator locator )
    {
        // ignored
    }

    @Override
    public void startElement( String nameSpaceURI, String localName,
            String qname, Attributes attrs )
    		throws SAXException
    {
        String containingTag = tagstack.empty() ? null : tagstack.peek();
        localName = localName.toLowerCase();
        tagstack.push(localName);

        character_buf = "";  // reset character buffer

        if (ignoreInvalidEvent)
        {
        	return;
        }
        
        // Begins a new event description.
        if ((localName.equals("xml") && attrs.getIndex("eventid") >= 0) || localName.equals("event"))
        {
        	events.add(new SeismicEvent());
            events.lastElement().setID(attrs.getValue("eventid"));
        }

        // annotations need not be handled up front - this occurs at closing tags

        // handle inversion-related tags
        if (localName.equals("inversion"))
        {
            this.inversionPublishHistory.clear();
            inversionPublishDate = null;
            authority = null;
            authDate = null;
            // inversion type from the method attribute
            String s = attrs.getValue("method");
            if (s == null)
            {
                System.out.println("Warning: unspecified inversion type.");
                inversionType = SourceScenario.Type.UNKNOWN;
            } else
            {
            	try
            	{
	                inversionType = SourceScenario.Type.valueOf(s.toUpperCase());
            	}
            	catch (Exception unknownType)
            	{
                    log.warning("Warning: unrecognized inversion type: "+s);
                    inversionType = SourceScenario.Type.UNKNOWN;
            	}
            }
            inversionName = "";
            sourceComboString = ""; inversionUser=""; inversionNotes="";
            inversionTimestamp = 0;
            s = attrs.getValue("id");
            if (s != null && s.length()>0) {
                try {
                	inversionId = Integer.parseInt(s);
                } catch ( NumberFormatException nfe ) {
                    log.warning("NumberFormatException parsing ID for event: "+events.lastElement().getID());
                    cancelCurrentEventParse();
                }
            }
            s = attrs.getValue("name");
            if (s != null && s.trim().length()>0) {
            	inversionName = s;
            }
            // publish-to-web date
            s = attrs.getValue("published");
            if (s != null) {
                try
                {
	            	inversionPublishDate = dateParser.parse(s);
                }
                catch (Exception x)
                {
                	System.out.println("Date parse failed for "+s+" : "+x);
                }
            }
        }
        if (localName.equals("published") && "history".equals(containingTag))
        {
            String pub = attrs.getValue("date");
            String revoked = attrs.getValue("revoked");
            try
            {
                Date pubDate = dateParser.parse(pub);
                Date revDate = revoked == null ? null : dateParser.parse(revoked);
                inversionPublishHistory.add(new Date[] { pubDate, revDate });
            }
        	catch (Exception x)
        	{
        		System.out.println("Date parse failed : "+x);
        	}
        }
        if (localName.equals("authoritative") && "inversion".equals(containingTag))
        {
        	authority = attrs.getValue("authority");
			try {
				String date = attrs.getValue("date");
				authDate = date == null ? null : dateParser.parse(date);
			} catch (ParseException ex) {
				Logger.getLogger(EventParser.class.getName()).log(Level.SEVERE, null, ex);
			}
        }

        try {
        	if ( containingTag != null && containingTag.equals("hypocenter"))
            {
                if (localName.equals("origin_time"))
                {
                	events.lastElement().setTime(
                        Integer.parseInt(attrs.getValue("year")),
                        Integer.parseInt(attrs.getValue("month")),
                        Integer.parseInt(attrs.getValue("day")),
                        Integer.parseInt(attrs.getValue("hour")),
                        Integer.parseInt(attrs.getValue("min")),
                        Integer.parseInt(attrs.getValue("secs")));
                } else if (localName.equals("moment"))
                {
                	events.lastElement().setMagnitude(Double.parseDouble(attrs.getValue("magnitude")));
                }
            }  // of if hypocenter
        } catch ( NumberFormatException ex ) {
        	// Number Format Exceptions are common
            log.warning("NumberFormatException parsing hypocenter for event: "+events.lastElement().getID());
            cancelCurrentEventParse();
        }
    } // of startElement

    @Override
    public void endElement( String nameSpaceURI, String localName,
            String qname ) throws SAXException
    {
        String closingTag = tagstack.pop();
        String containingTag = tagstack.empty() ? null : tagstack.peek();
        assert( closingTag.equals(localName.toLowerCase()));

        if(closingTag.equals("event"))
        {
        	// Reset flag on closing of invalid event.
        	ignoreInvalidEvent = false;
        }
        else if (ignoreInvalidEvent)
        {
        	// Ignore other tags between event opening and closing tags.
        	return;
        }

        //
        // save values from character buffer into appropriate objects
        if (containingTag != null && containingTag.equals("hypocenter"))
        {
            try
            {
            	if (closingTag.equals("latitude"))
                {
                	events.lastElement().setLatitude(Double.parseDouble(character_buf));
                }
                else if (closingTag.equals("longitude"))
                {
                	events.lastElement().setLongitude(Double.parseDouble(character_buf));
                }
                else if (closingTag.equals("depth"))
                {
                	events.lastElement().setDepth(Double.parseDouble(character_buf));
                }
            }
            catch ( NumberFormatException ex )
            {
            	// Number Format Exceptions are common
                log.warning("NumberFormatException parsing hypocenter for event: "+events.lastElement().getID());
                cancelCurrentEventParse();
            }
        }
        // name
        else if (containingTag != null && containingTag.equals("annotation"))
        {
            if (closingTag.equals("eventname") && character_buf.length() > 0)
            {
            	events.lastElement().setName(character_buf);
            }
        }
        // if the event contains an inversion:
        else if (containingTag != null && containingTag.equals("inversion"))
        {
        	// sourcecombination tag without an inversion type
            if (closingTag.equals("sourcecombination"))
            {
                if (character_buf.length() > 0)
                {
                    sourceComboString = character_buf;
                }
            }
            // typed source combination tags, e.g. <dart>FKPAAABB,FKPBBACC,FKPCCACC</dart>
            else if (closingTag.equals("dart"))
            {
                if (character_buf.length() > 0) sourceComboString = character_buf;
                inversionType = SourceScenario.Type.DART;
            }
            else if (closingTag.equals("seismic"))
            {
                if (character_buf.length() > 0) sourceComboString = character_buf;
                inversionType = SourceScenario.Type.SEISMIC;
            }
            else if (closingTag.equals("usr"))
            {
                if (character_buf.length() > 0)
                {
                    inversionUser = character_buf;
                }
            }
            else if (closingTag.equals("notes"))
            {
                if (character_buf.length() > 0)
                {
                    inversionNotes = character_buf;
                }
            }
            else if (closingTag.equals("created"))
            {
                if (character_buf.length() > 0)
                {
                    try
                    {
                        Date d = sdf.parse(character_buf);
                        inversionTimestamp = d.getTime();
                    }
                    catch (ParseException ex)
                    {
                        Logger.getLogger(EventParser.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }

        // new inversion
        if (closingTag.equals("inversion"))
        {
        	// construct a new source scenario for the current event
        	String ssID = String.format("t%d", inversionId);
            SourceScenario ss =
              new SourceScenario(ssID, inversionName, events.lastElement(), sourceComboString, inversionType,
                    inversionUser, inversionNotes, inversionTimestamp);
            ss.setPublished(inversionPublishDate);
            ss.setPublishHistory(inversionPublishHistory);
            if (authority != null)
            {
            	ss.setAuthoritative(true);
            	ss.setAuthority(authority);
            	ss.setAuthoritativeDate(authDate);
            }

            events.lastElement().addSourceScenario(ss);
        } 

        character_buf = "";
    } // of endElement

    private void cancelCurrentEventParse()
    {
    	if(events.size() > 0)
    	{
    		// Remove partial event.
	    	events.remove(events.size() - 1);
	    	// Turn off adding new data to current event.
	    	ignoreInvalidEvent = true;
		}
    }
    
    @Override
    public void characters( char[] ch, int start, int length )
    		throws SAXException
    {
    	// Concatenate current string buffer/result with character data.
        character_buf += String.copyValueOf(ch, start, length);
    }

    @Override
    public void startPrefixMapping( String prefix, String uri )
    		throws SAXException
    {
        // ignored
    }

    @Override
    public void endPrefixMapping( String prefix )
    		throws SAXException
    {
        // ignored
    }

    @Override
    public void ignorableWhitespace( char[] ch, int start, int length )
    		throws SAXException
    {
        // ignored
    }

    @Override
    public void processingInstruction( String target, String data )
    		throws SAXException
    {
        // ignored
    }

    @Override
    public void skippedEntity( String name )
    		throws SAXException
    {
        // ignored
    }

    /**
     * Handle SAXParseException as warning.  No action taken.
     * @param exception 
     */
    @Override
    public void warning( SAXParseException exception )
    		throws SAXException
    {
    	// Only Fatal Errors are thrown.
    }

    /**
     * Handle SAXParseException as error.  No action taken.
     * @param exception 
     */
    @Override
    public void error( SAXParseException exception ) throws SAXException
    {
    	// Only Fatal Errors are thrown.
    }

    /**
     * Handle SAXParseException as fatal error.
     * @param exception SAXParseException that was thrown as fatal.
     */
    @Override
    public void fatalError( SAXParseException exception ) throws SAXException
    {
    	throw exception;
    }

}
