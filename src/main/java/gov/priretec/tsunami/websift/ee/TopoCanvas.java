package gov.priretec.tsunami.websift.ee;

import gov.priretec.tsunami.websift.events.Runup;
import gov.priretec.tsunami.websift.propdb.Range2D;
import gov.priretec.tsunami.websift.propdb.SourceCombo;
import gov.priretec.tsunami.websift.propdb.UnitSource;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.Timer;

public class TopoCanvas extends JComponent {
  public static Logger log = Logger.getLogger(TopoCanvas.class.getName());
  private BufferedImage biZoomIn, biZoomOut, biPanRight, biPanLeft, biPanUp, biPanDown, biHome;
  private Rectangle2D.Double panUpRec, panLeftRec, panRightRec, panDownRec, zoomInRec, zoomOutRec, homeRec;
  private static Color backColor = new Color(0x80,0x80,0x80);
  private static final BasicStroke thickStroke = new BasicStroke(5F, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND);
  private static final BasicStroke starStroke = new BasicStroke(3.2F, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
  private static final BasicStroke stroke = new BasicStroke(1.3F, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND);
  private static final BasicStroke thinStroke = new BasicStroke(0.75F);
  private static final BasicStroke dashedStroke = new BasicStroke(1.3F, 
          BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 1.5f, 
          new float[] {5f,5f}, 0.0f);
  private Timer panTimer;
  public final static int PAN_RIGHT = 1;
  public final static int PAN_LEFT = 2;
  public final static int PAN_UP = 3;
  public final static int PAN_DOWN = 4;
  private int lastPan = PAN_RIGHT;
  private boolean isPanning = false;
  private boolean goingHome = false;
  private static double aspectRatio = 1.2121212121212122;
  private Point2D pointerLocation = new Point2D.Double();
  private boolean rubberBanding = false;
  private Rectangle2D.Double rubberRect = new Rectangle2D.Double();
  private static final Color rubberColor = new Color(200,200,200);
  private int lastX, lastY;
  private double currentX, currentY;
  private double scale = 1d;
  private double zoomScaleDelta = 1.15d;
  private int zoomLevel;
  private int tileLevel = 3;
  private int maxZoomLevel = 28;
  private int minZoomLevel = -2;
  private boolean smoothZoom = false;
  private boolean navLock = false;

  private Rectangle2D.Double homeLatLonRec=new Rectangle2D.Double(123.5,-59.5,167.0,119.0);
  private AffineTransform worldToPixel = new AffineTransform();
  private AffineTransform pixelToWorld = new AffineTransform();
  Rectangle2D.Double windowExtents=new Rectangle2D.Double();

  private ArrayList<TopoShape> gobs = new ArrayList<>();

  private HashMap<Image, Rectangle2D.Double> imageExtents = new HashMap<>();
  private LinkedHashMap<Image, AffineTransform> imageTransforms = new LinkedHashMap<>();
  private boolean plotImages = false;
  private double imageAlpha = 1d;
  private HashMap<Image, Rectangle2D.Double> tileExtents = new HashMap<>();
  private HashMap<Image, AffineTransform> tileTransforms = new HashMap<>();
  private boolean plotTiles = false;
  private Thread tileThread = null;
  private final TileDownloader tileDownloader;
  private boolean paintingTiles = false;
  private String copyText = "Tiles ©OpenStreetMap - NOAA";

  private MOSTGrid maxGrid = null;
  private ColorLUT maxColors = null;
  private boolean plotMaxAmp = false;
  
  private MOSTGridHA haGrid = null;
  private ColorLUT haColors = null;
  private boolean plotHA = false;

  private BufferedImage colorbarImage = null;
  private BufferedImage chgColorbarImage = null;
  private boolean plotColorbar = false;
  private boolean plotCHGColorbar = false;
  
  private HashMap<Double, GeneralPath> travelTimes = new HashMap<>();
  private ArrayList<TopoShape> travelTimeLabels = new ArrayList<>();
  private Color travelTimeColor = new Color(0xff,0xff,0xff);
  private boolean plotTravelTimes = false;
  private boolean travelTimesDashed = false;

  private StarShape epicenter = new StarShape(20d, 20d, 5d, 5d, 13, 1d, aspectRatio);
  private boolean plotEpicenter = false;
  private boolean movingEpicenter = false;
  private ArrayList<TopoShape> quakes;
  private ArrayList<TopoShape> clickedQuakes = new ArrayList<>();
  private boolean plotQuakes = false;
  private ArrayList<Runup> runups;
  private String runupEventID="none";
  private boolean plotRunups = false;
  private ArrayList<TopoShape> plateShapes;
  private boolean plotPlateShapes = false;
  private ArrayList<UnitSource> unitSources = new ArrayList<>();
  private Color unitSourceEdgeColor = Color.red;
  private boolean plotSources = false;
  private boolean selectDB = false;
  private ArrayList<UnitSource> activeSources = new ArrayList<>();
  private ArrayList<TopoShape> sourceCenters = new ArrayList<>();
  private boolean plotSourceCenters = false;
  private boolean plotSites = false;
  private Rectangle2D aGridPoly = new Rectangle2D.Double();
  private Rectangle2D bGridPoly = new Rectangle2D.Double();
  private Rectangle2D cGridPoly = new Rectangle2D.Double();
  private Shape propGridPoly = new Path2D.Double();
  private static final Color aGridColor = new Color(0x6d,0xfe,0x41);
  private static final Color bGridColor = new Color(0xef,0xfe,0x46);
  private static final Color cGridColor = new Color(0xfe,0x3e,0x33);
  private static final Color propGridColor = new Color(0xf5,0xca,0x51);
  private Image backgroundImage = null;
  private AffineTransform backgroundTransform = null;
  private boolean plotBackground = false;
  private boolean plotGreensLaw = false;
  private ArrayList<TopoShape> greensLine = null;
  private boolean plotCoastalGauges = false;
  private ArrayList<TopoShape> coastalGauges = null;
  private boolean plotDartBuoys = false;       
  private ArrayList<TopoShape> dartBuoys = null;       
  private boolean plotWarningPolys = false;
  private ArrayList<TopoShape> warningPolys = null;   
  private ArrayList<TopoShape> clickedPolys = new ArrayList<>();
  private boolean plotEvacMaps = false;
  private HashMap<String,ArrayList<TopoShape>> evacShapeMap = null;
  
  private ArrayList<Area> landMasses = new ArrayList<>();
  private LinkedHashMap<ArrayList<Area>, Integer> landMassesLOD = new LinkedHashMap<>();
  private ArrayList<LandMass> borderMasses = new ArrayList<>();
  private ArrayList<Area> borderAreas = new ArrayList<>();
  private Color landColor = new Color(0x55,0x55,0x55);
  private Color borderColor = new Color(0x9b,0x9b,0x9b);
  private static final BasicStroke borderStroke = new BasicStroke(1.5f,BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND);
  private boolean plotLand = false;
  private boolean plotBorders = false;
  private HashMap<String,Point2D.Float> countryNames = new HashMap<>();
  private Font countryFontBig = new Font("Dialog",Font.BOLD,15);
  private Font countryFontSmall = new Font("Dialog",Font.BOLD,12);
  private Font countryFont = countryFontBig;
  private boolean plotCountryNames = false;

  private LinkedHashMap<City, Ellipse2D.Float> cityNames = new LinkedHashMap<>();
  private Font cityFontBig = new Font("Dialog",Font.PLAIN,12);
  private Font cityFontSmall = new Font("Dialog",Font.PLAIN,10);
  private Font cityFont = cityFontBig;
  private boolean plotCityNames = false;

  private GeneralPath grats = null;
  private boolean plotGraticules = false;
  private Color gratColor=new Color(255,0,0);
  private boolean gratsDashed=false;

  private boolean plotOverlayText=false;
  private Font overlayFont=new Font("Dialog",Font.ITALIC,15);
  private ArrayList<OverlayText> overlayList = new ArrayList<>();

  private Cursor starCursor = new Cursor(Cursor.MOVE_CURSOR);
  private boolean pickPoints=false;

  public TopoCanvas() {
    
    initializeButtons();
    
    // Handle mouse events
    MouseHandler mh = new MouseHandler();
    addMouseListener(mh);
    addMouseMotionListener(mh);
    addMouseWheelListener(mh);
    
    // Initialize tile downloader and threads
    tileDownloader = new TileDownloader(this);
    
    // set the initial zoom level and scale
    zoomLevel = scaleToZoomLevel(scale);
    scale = zoomLevelToScale(zoomLevel);
    
    // Load star cursor
    Image im = null;
    try {
      URL url = this.getClass().getResource("images/star.gif");
      if (url != null) {
        im = ImageIO.read(url);
        starCursor = Toolkit.getDefaultToolkit().createCustomCursor(im, 
            new Point(7, 7), "img");
      }
    } 
    catch (IOException ex) {
      log.log(Level.SEVERE, null, ex);
    }
    
    // Initialize transforms
    updateWorldTransform();
  }
  
  
  public void setLog(Logger l) {
    log = l;
    tileDownloader.setLogger(l);
  }

  
  @Override
  public void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D)g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_SPEED);
    g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
    AffineTransform tx = getPanAndZoomTransform();
    AffineTransform stx = new AffineTransform(tx);
    stx.concatenate(worldToPixel);
    windowExtents = getWindowExtents();
    
    // Fill window with background color
    g2.setColor(backColor);
    g2.fillRect(0,0,getWidth(),getHeight());
    
    //   Paint background
    if (plotBackground) {
      AffineTransform itx = new AffineTransform(tx);
      itx.concatenate(backgroundTransform);
      g2.drawImage(backgroundImage, itx, this);
    }

    //  Paint tiles
    if (plotTiles) {
      try {
        for(Iterator<Map.Entry<Image, AffineTransform>> it = tileTransforms.entrySet().iterator(); it.hasNext();) {
          Map.Entry<Image, AffineTransform> e = it.next();
          AffineTransform itx = new AffineTransform(tx);
          itx.concatenate(e.getValue());
          g2.drawImage(e.getKey(), itx, this);
        }
      }
      catch(ConcurrentModificationException e) { }
      paintingTiles = false;
    }

    //  Paint images
    if (plotImages) {
      g2.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_SPEED);
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
      Composite composite = g2.getComposite();
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,(float)imageAlpha));
      for(Iterator<Map.Entry<Image, AffineTransform>> it = imageTransforms.entrySet().iterator(); it.hasNext();) {
        Map.Entry<Image, AffineTransform> e = it.next();
        AffineTransform itx = new AffineTransform(tx);
        itx.concatenate(e.getValue());
        g2.drawImage(e.getKey(), itx, this);
      }
      g2.setComposite(composite);
    }

    //  Paint max amps
    if (plotMaxAmp) {
      Color ct[][] = maxColors.getColors();
      for(int i=0; i<maxGrid.getNumLons();i++) {
        for(int j=0; j<maxGrid.getNumLats();j++) {
          if(ct[j][i].getAlpha()>0) {
            g2.setColor(ct[j][i]);
            g2.fill(stx.createTransformedShape(maxGrid.getRect(i,j)));
          }
        }
      }
    }
    
    //  Paint land
    if (plotLand) {
      // find land masses level of detail to use
      for(Map.Entry<ArrayList<Area>,Integer> e: landMassesLOD.entrySet()) {
        if(e.getValue() >= zoomLevel ) {
          landMasses = e.getKey();
          break;
        }
      }
      g2.setColor(landColor);
      for(Area lm:landMasses) {
        if(lm.intersects(windowExtents))
          g2.fill(stx.createTransformedShape(lm));
      }
    }
    
    //  Paint haz amp
    if (plotHA) {
      Color ct[][] = haColors.getColors();
      for(int i=0; i<haGrid.nLons;i++) {
        for(int j=0; j<haGrid.nLats;j++) {
          if(ct[j][i].getAlpha()>0) {
            g2.setColor(ct[j][i]);
            g2.fill(stx.createTransformedShape(haGrid.getRect(i,j)));
          }
        }
      }
    }

    //  Paint borders
    if (plotBorders) {
      g2.setStroke(borderStroke);
      g2.setColor(Color.green);
      for(LandMass lm:borderMasses) {
        g2.draw(stx.createTransformedShape(lm));
      }
    }
        
    //  Paint travel times
    if (plotTravelTimes) {
      g2.setColor(travelTimeColor);
      if(travelTimesDashed)
        g2.setStroke(dashedStroke);
      else 
        g2.setStroke(stroke);       
      for(Map.Entry<Double,GeneralPath> e : travelTimes.entrySet()) {
        g2.draw(stx.createTransformedShape(e.getValue()));
      }
      for(TopoShape ts : travelTimeLabels) {    
        g2.setColor(ts.getFontColor());
        g2.setFont(ts.getFont());
        Shape s = ts.getShape();
        PathIterator pi = s.getPathIterator(stx);
        float coords[]={0,0};
        pi.currentSegment(coords);
        g2.drawString(ts.getLabel(),coords[0]+2,coords[1]+2);
      }
    }
    
    //  Paint source DB Activation Areas
    if (plotSources) {
      Composite composite = g2.getComposite();
      Composite alphaComp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.55f);
      g2.setStroke(thinStroke);
      
      synchronized(unitSources) {  
        // draw all active source activation areas
        for(UnitSource u : unitSources) {
          if(u.isActive()) {
            g2.setColor(Color.white);
            g2.setComposite(alphaComp);
            g2.fill(stx.createTransformedShape(u));
            g2.setComposite(composite);
          }

          // draw unit source borders 
          g2.setColor(unitSourceEdgeColor);
          g2.draw(stx.createTransformedShape(u));
        }
      }
    }
    
    //  Paint source centers
    if(plotSourceCenters) {
      g2.setColor(Color.blue);
      for(TopoShape ts : sourceCenters) {
        g2.fill(stx.createTransformedShape(ts.getShape()));
      }
    }
    
    //  Paint Evac map shapes
    if(plotEvacMaps) {
      Composite composite = g2.getComposite();
      for(ArrayList<TopoShape> al : evacShapeMap.values()) {
        for(TopoShape ts : al) {
          g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,ts.getAlpha()));
          g2.setColor(ts.getFillColor());
          g2.fill(stx.createTransformedShape(ts.getShape()));
        }
      }
      g2.setComposite(composite);
    }
    
    //  Paint plate boundaries and centers
   if(plotPlateShapes) {
      for(TopoShape ts : plateShapes) {
        g2.setColor(ts.getDrawColor());
        g2.setStroke(stroke);
        g2.draw(stx.createTransformedShape(ts.getShape()));
      }
    }
    
    //  Paint Warning Polygons
    if(plotWarningPolys) {
      g2.setStroke(stroke);
      Composite composite = g2.getComposite();
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
     for(TopoShape ts : warningPolys) {
        if(ts.getDraw()) {
          g2.setColor(ts.getDrawColor());
          g2.draw(stx.createTransformedShape(ts.getShape()));
        }
        if(ts.getFill()) {
          g2.setColor(ts.getFillColor());
          g2.fill(stx.createTransformedShape(ts.getShape()));
        }
      }
     g2.setComposite(composite);
    }
    
    //  Paint green's law things
    if(plotGreensLaw) {
      for(TopoShape ts : greensLine) {
        g2.setColor(ts.getDrawColor());
        g2.setStroke(thickStroke);
        g2.draw(stx.createTransformedShape(ts.getShape()));
      }
    }
    
    //  Paint Coastal Gauges
    if(plotCoastalGauges) {
      /*
       * keep actual size on screen to 2 pixels, but scale to 3/4 power
       * of zoom so it doesn't grow infinitely
       */
      float radius = 2f/(float)Math.pow(scale,0.75);
      for(TopoShape ts : coastalGauges) {
        Ellipse2D.Float circ = (Ellipse2D.Float) ts.getShape();
        circ.height=radius;
        circ.width = radius*(float)aspectRatio;
        Point2D.Float lpt = ts.getLabelCoords();
        circ.x = lpt.x - circ.width/2f;
        circ.y = lpt.y - circ.height/2f;
        g2.setColor(ts.getFillColor());
        g2.fill(stx.createTransformedShape(circ));
      }
    }

    //  Paint prop site area
    if(plotSites) {
      g2.setColor(propGridColor);
      g2.draw(stx.createTransformedShape(propGridPoly));
    }

    //  Paint Dart Buoys
    if(plotDartBuoys) {
      g2.setFont(countryFontSmall);
      for(TopoShape ts : dartBuoys) {
        g2.setColor(ts.getFillColor());
        g2.fill(stx.createTransformedShape(ts.getShape()));
        Point2D.Float pt = new Point2D.Float(ts.getLabelCoords().x, ts.getLabelCoords().y);
        stx.transform(pt, pt);
        g2.drawString(ts.getLabel(), pt.x+4, pt.y-4);
      }
    }

    //  Paint Misc. generic objects array 
    for(TopoShape ts : gobs) {
      if(ts.getFill()) {
        Composite composite = null;
        if(ts.getTransparent()) {
          composite = g2.getComposite();
          g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,ts.getAlpha()));
        }
        g2.setColor(ts.getFillColor());
        g2.fill(stx.createTransformedShape(ts.getShape()));
        if(ts.getTransparent())
          g2.setComposite(composite);
      }
      if(ts.getDraw()) {
        g2.setColor(ts.getDrawColor());
        g2.setStroke(stroke);
        g2.draw(stx.createTransformedShape(ts.getShape()));
      }        
      if(ts.isLabel()) {
        g2.setColor(ts.getFontColor());
        g2.setFont(ts.getFont());
        Point2D.Float pt = ts.getLabelCoords();
        if(pt == null) {
          Shape s = ts.getShape();
          PathIterator pi = s.getPathIterator(null);
          float coords[]={0,0};
          pi.currentSegment(coords);
          pt = new Point2D.Float(coords[0]+2,coords[1]+2);
        }
        Point2D.Float ptx = new Point2D.Float(pt.x, pt.y);
        stx.transform(ptx, ptx);
        int lineHeight = g2.getFontMetrics().getHeight();
       for(String line : ts.getLabel().split("\n")) {
         g2.drawString(line, ptx.x, ptx.y += lineHeight);
       }
      }        
    }

    if(plotQuakes) {
      TopoShape selectedQuake = null;
      for(TopoShape ts : quakes) {
        g2.setColor(ts.getFillColor());
        g2.fill(stx.createTransformedShape(ts.getShape()));
        if(ts.getDraw()) {
          selectedQuake = ts;
        }
      }
      if(selectedQuake != null) {  // Paint last selected quake on top of the rest
        g2.setColor(selectedQuake.getDrawColor());
        g2.setStroke(thickStroke);
        g2.draw(stx.createTransformedShape(selectedQuake.getShape()));      
      }
    }
    
    //  Paint Observed Runups
    if (plotRunups) {
      for(Runup r:runups) {
        if(r.getEvent_id().equals(runupEventID)) {
          r.setScale(10/scale);
          g2.setColor(Color.BLACK);
          g2.setStroke(thinStroke);
          g2.draw(stx.createTransformedShape(r));
          g2.setColor(r.getFillColor());
          g2.fill(stx.createTransformedShape(r));
        }
      }
    }
    
    //  Paint City Names
    if (plotCityNames) {
      g2.setFont(cityFont);
      g2.setColor(new Color(25,25,25));
      float radius = 1f/(float)scale;
      int count = 0;
      try {
        for(Iterator<Map.Entry<City,Ellipse2D.Float>> it = cityNames.entrySet().iterator(); it.hasNext();) {
          Map.Entry<City, Ellipse2D.Float> e = it.next();
          Ellipse2D.Float ellipse = e.getValue();
          Point2D.Float pt = new Point2D.Float(ellipse.x,ellipse.y);
          if(windowExtents.contains(pt)) {
            ellipse.width = radius;
            ellipse.height=radius;
            g2.fill(stx.createTransformedShape(ellipse));
            stx.transform(pt, pt);
            g2.drawString(e.getKey().getName(),pt.x+4,pt.y-4);
            if(++count >25)
              break;
          }
        }
      }
      catch(ConcurrentModificationException e) { }
    }
    
    //  Paint Country Names
    if (plotCountryNames) {
      g2.setFont(countryFont);
      g2.setColor(Color.BLACK);
      FontMetrics metrics = g2.getFontMetrics(countryFont);
      for(Iterator<Map.Entry<String,Point2D.Float>> it = countryNames.entrySet().iterator(); it.hasNext();) {
        Map.Entry<String, Point2D.Float> e = it.next();
        Point2D.Float pt = new Point2D.Float();
        stx.transform(e.getValue(), pt);
        g2.drawString(e.getKey(), pt.x - metrics.stringWidth(e.getKey())/2, pt.y);
      }
    }

    //  Paint Rubberband
    if (rubberBanding && rubberRect != null) {
      g2.setColor(rubberColor);
      g2.draw(stx.createTransformedShape(rubberRect));
    }
    
    //  Paint Epicenter
    if(plotEpicenter) {
      double radius = 8d/scale;
      epicenter.setRaDius(radius);
      g2.setColor(Color.BLACK);
      g2.setStroke(starStroke);
      g2.draw(stx.createTransformedShape(epicenter));
    }

    //  Paint graticules
    if(plotGraticules) {
      g2.setColor(gratColor);
      if(gratsDashed) {
        g2.setStroke(dashedStroke);
      } else {
        g2.setStroke(thinStroke);
      }
      g2.draw(stx.createTransformedShape(grats));
    }

    // Paint Map Navigation Controls
    g2.setColor(Color.BLACK);
    g2.setStroke(thinStroke); 
    g2.draw(zoomInRec);
    g2.draw(zoomOutRec);
    g2.draw(panUpRec);
    g2.draw(panLeftRec);
    g2.draw(panRightRec);
    g2.draw(panDownRec);
    g2.draw(homeRec);
    
    g2.drawImage(biPanUp, null, 10, 10); 
    g2.drawImage(biPanLeft, null, 1, 30); 
    g2.drawImage(biPanRight, null, 19, 30);
    g2.drawImage(biPanDown, null, 10, 50);
    g2.drawImage(biZoomIn, null, 10, 80);
    g2.drawImage(biZoomOut, null, 10, 100);
    g2.drawImage(biHome, null, 10, 130);
     
    // Show Colorbars
    if(plotColorbar)
      g2.drawImage(colorbarImage, null, getWidth()-colorbarImage.getWidth(), 
              getHeight()-colorbarImage.getHeight()-15);
    if(plotCHGColorbar)
      g2.drawImage(chgColorbarImage, null, getWidth()-chgColorbarImage.getWidth()-80, 
              getHeight()-chgColorbarImage.getHeight()-20);
    
    // Paint Overlay Text
    if(plotOverlayText) {
      for (OverlayText ot : overlayList) { 
      g2.setFont(ot.font);
      g2.setColor(ot.color);
      g2.drawString(ot.text, (int)(this.getWidth()*ot.xfraction), 
              (int)(this.getHeight()*ot.yfraction));
      }
    }    

    // Show tile usage credits
    if(plotTiles) {
      g2.setFont(cityFont);
      g2.setColor(Color.LIGHT_GRAY);
      FontMetrics metrics = g2.getFontMetrics(cityFont);
      int sw = metrics.stringWidth(copyText);
      g2.fillRect(this.getWidth() - sw - 4, this.getHeight() - 15, sw + 4, 15 );
      g2.setColor(Color.BLACK);
      g2.drawString(copyText, this.getWidth() - sw - 2, this.getHeight() - 1);  
    }
    
    g2.dispose();
  }
  
  /**
   * Load and set up images for pan and zoom buttons. 
   */
  private void initializeButtons() {
    panUpRec = new Rectangle2D.Double(10d,10d,18d,18d);
    panLeftRec = new Rectangle2D.Double(1d,30d,18d,18d);
    panRightRec = new Rectangle2D.Double(19d,30d,18d,18d);
    panDownRec = new Rectangle2D.Double(10d,50d,18d,18d);
    zoomInRec = new Rectangle2D.Double(10d,80d,18d,18d);
    zoomOutRec = new Rectangle2D.Double(10d,100d,18d,18d);
    homeRec = new Rectangle2D.Double(10d,130d,18d,18d);
    
    try {
      biZoomIn = ImageIO.read(getClass().getResource("images/zoomin.png"));
      biZoomOut = ImageIO.read(getClass().getResource("images/zoomout.png"));
      biPanRight = ImageIO.read(getClass().getResource("images/panright.png"));
      biPanLeft = ImageIO.read(getClass().getResource("images/panleft.png"));
      biPanUp = ImageIO.read(getClass().getResource("images/panup.png"));
      biPanDown = ImageIO.read(getClass().getResource("images/pandown.png"));
      biHome = ImageIO.read(getClass().getResource("images/home.png"));
    }
    catch (Exception e) {
    }
    
    //**** Pan Timer ****//
    panTimer = new Timer(50, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        repeatPan();
      }
    });
    panTimer.setInitialDelay(500);
  }
  
  /**
   * Set aspect ratio (degrees longitude to degrees latitude) of rendered map
   *   aspect = lonRange/latRange
   * @param aspect 
   */
  public void setAspectRatio(double aspect) {
    aspectRatio = aspect;
    updateWorldTransform();
  }
  
  /**
   * Get aspect ratio of screen
   * @return aspectRatio (degrees longitude to degrees latitude)
   */
  public double getAspectRatio() {
    return aspectRatio;
  }

  /**
   * Get background color 
   * @return background color
   */
  public Color getBackgroundColor() {
    return backColor;
  }
  
  /**
   * Set background color
   * @param c - background color 
   */
  public void setBackgroundColor(Color c) {
    backColor = c;
  }
  
  /**
   * Get land color
   * @return land color
   */
  public Color getLandColor() {
    return landColor;
  }
  
  /**
   * Set land color
   * @param c - land color 
   */
  public void setLandColor(Color c) {
    landColor = c;
  }
  
  @Override
  public void setBounds(int x, int y, int w, int h) {
    super.setBounds(x, y, w, h);
    log.fine("TopoCanvas, w: " + w + " h: " + h);
    
    if(w>=1000 && h>=800) {
      countryFont=countryFontBig;
      cityFont=cityFontBig;
    } else {
      countryFont=countryFontSmall;
      cityFont=cityFontSmall;
    }        
  }
    
  /**
   * Get current window extents on map in lat/lon coordinates
   * @return rectangular extent (width = dLon, height = dLat*)
   */
  public Rectangle2D.Double getWindowExtents() {
    Point2D ul = getTranslatedPoint(0,0);
    Point2D lr = getTranslatedPoint(getWidth(), getHeight());
    pixelToWorld.transform(ul,ul);
    pixelToWorld.transform(lr,lr);
    return new Rectangle2D.Double(ul.getX(),lr.getY(),lr.getX()-ul.getX(),ul.getY()-lr.getY());
  }
  
  /**
   * Build transformations to convert from world coordinates (lon/lat)
   * into pixel coordinates (used for rendering) and back
   */ 
   private void updateWorldTransform() {
    double sy = -1d/0.3d;
    double sx = -sy/aspectRatio;
    double ty = 225d;
    worldToPixel = new AffineTransform(sx, 0, 0, sy, 0, ty);
    try {
      pixelToWorld = worldToPixel.createInverse();
  }
    catch(NoninvertibleTransformException ex) {
      log.log(Level.SEVERE, null, ex);
    }
    updateImageTransforms();
    tileDownloader.setWorldTransform(worldToPixel);
  }
  
  /**
   * Update image and tile transforms. 
   * This should be called whenever the world transform is changed.
   */
  private void updateImageTransforms() {
    // Update image transforms
    for(Map.Entry<Image, Rectangle2D.Double> e : imageExtents.entrySet()) {
      Image image = e.getKey();
      imageTransforms.put(image, getImageTransform(image, e.getValue()));
    }
    // Update tile transforms 
    for(Map.Entry<Image, Rectangle2D.Double> e : tileExtents.entrySet()) {
      Image image = e.getKey();
      tileTransforms.put(image, getImageTransform(image, e.getValue()));
    }
  }
  
  /**
   * Create affine transformation to map an images (in pixel coordinates) into 
   *   world coordinates.
   *   NOTE: "from world" should be geographic corner coordinates (from a world file)
   *         with lat/lon given as decimal degrees
   * @param im 
   * @param rec 
   */
  private AffineTransform getImageTransform(Image im, Rectangle2D.Double rec) {

    // Use N/S/E/W to get upper-left, lower-right coords from corner points
    Point2D ul = new Point2D.Double(rec.x, rec.y + rec.height);
    Point2D lr = new Point2D.Double(rec.x + rec.width, rec.y);
    ul = worldToPixel.transform(ul,ul);    
    lr = worldToPixel.transform(lr,lr);    

    double sx = (lr.getX()-ul.getX())/im.getWidth(this);
    double sy = (lr.getY()-ul.getY())/im.getHeight(this);
    double tx = ul.getX();
    double ty = ul.getY();
    return new AffineTransform(sx, 0, 0, sy, tx, ty);
  }
  
  /**
   * Add an image to the canvas with its extents in lat/lon coordinates
   * @param im
   * @param extents 
   */
  public void addImage(Image im, Rectangle2D.Double extents) {
    imageExtents.put(im, extents);
    imageTransforms.put(im, getImageTransform(im, extents));
    plotImages(true);
  }
  
  /**
   * Remove an image from the canvas
   * @param im 
   */
  public void removeImage(Image im) {
    imageExtents.remove(im);
    imageTransforms.remove(im);
  }
  
  /**
   * Turn on or off primary images 
   * @param b 
   */
  public void plotImages(boolean b) {
    plotImages = b;
    repaint();
  }
  
  /**
   * Remove all primary images 
   */
  public void clearImages() {
    imageExtents.clear();
    imageTransforms.clear();
    repaint();
  }
  
  /**
   * Set the transparency for all primary images
   * @param alpha 
   */
  public void setImageTransparency(double alpha) {
    imageAlpha = alpha;
    repaint();
  }
  
  /**
   * Turn on or off drawing tiles on the map 
   * @param b 
   */
  public void plotTiles(boolean b) {
    plotTiles = b;
    useTiles(zoomLevel);
    repaint();
  }
  
  /**
   * Remove images (OpenStreetMap tiles) from the canvas 
   */
  public void clearTiles() {
    tileExtents.clear();
    tileTransforms.clear();
    repaint();
  }
  
  /**
   * Turn plotting of background image on or off 
   * @param b 
   */
  public void plotBackground(boolean b) {
    plotBackground = b;
    if(plotBackground && backgroundImage == null) {
      try {
        backgroundImage = ImageIO.read(getClass().getResource("images/world_all_4096x2048comp.jpg"));
        backgroundTransform = getImageTransform(backgroundImage, new Rectangle2D.Double(0,-90,360,180));
        } 
        catch (IOException ex) {
        log.log(Level.SEVERE, null, ex);
        plotBackground = false;
      }
    }
    repaint();
  }
  
  /**
   * Set background image with default (SW corner/NE corner) transform
   * @param resourceURLstring - URL of the background image
   */
  public void setBackgroundImage(String resourceURLstring) {
    setBackgroundImage(resourceURLstring, new Rectangle2D.Double(0,-90,360,180));
  }
    
  /**
   * Set background image with custom location
   * @param resourceURLstring
   * @param rec 
   */
  public void setBackgroundImage(String resourceURLstring, Rectangle2D.Double rec) {
    try {
      URL resourceURL = new URL(resourceURLstring);
      backgroundImage = ImageIO.read(resourceURL);
      backgroundTransform = getImageTransform(backgroundImage,rec);
    } 
    catch (IOException ex) {
      log.log(Level.SEVERE, null, ex);
      plotBackground = false;
    }
  }

  /**
   * Set the background image with default corner locations
   * @param bi 
   */
  public void setBackgroundImage(BufferedImage bi) {
    setBackgroundImage(bi, new Rectangle2D.Double(0,-90,360,180));
  }

  /**
   * Set the background image location with custom corner locations
   * @param bi - Image to set as background
   * @param rec - Rectangle coords (x,y) = (west,south) and (w,h) = (dLon,dLat)
   */
  public void setBackgroundImage(BufferedImage bi, Rectangle2D.Double rec) {
    backgroundImage = bi;
    backgroundTransform = getImageTransform(backgroundImage, rec);
  }
  
  /**
   * Turn on or off drawing of overlay text 
   * @param b 
   */
   public void plotOverlayText(boolean b) {
    plotOverlayText = b;
    repaint();
  }
   
  /**
   * Add text to the canvas overlay with default font 
   * @param xfrac - fractional position of the mid-left point of the text in the canvas
   * @param yfrac - fractional position of the midle-left point of the text in the canvas
   * @param txt 
   */
   public void addOverlayText(double xfrac, double yfrac, String txt) {
    overlayList.add(new TopoCanvas.OverlayText(xfrac, yfrac, txt, overlayFont, Color.BLACK));
  }

  /**
   * Add text to the canvas overlay 
   * @param xfrac - fractional position of the mid-left point of the text in the canvas
   * @param yfrac - fractional position of the midle-left point of the text in the canvas
   * @param txt 
   * @param f - Font for text 
   * @param c - Color for text
   */
   public void addOverlayText(double xfrac, double yfrac, String txt, Font f, Color c) {
    overlayList.add(new TopoCanvas.OverlayText(xfrac, yfrac, txt, f, c));
    repaint();
  }
   
  /**
   * Clear all overlay text 
   */ 
  public void clearOverlayText() {
    overlayList.clear();
  }
  
  public class OverlayText {
    public double xfraction, yfraction;
    public String text;
    public Font font;
    public Color color;
    
    public OverlayText(double xfraction, double yfraction, String txt, Font f, Color c) {
      this.xfraction = xfraction;
      this.yfraction = yfraction;
      text = txt;
      font = f;
      color = c;
    }
  }
   
  /**
   * Store reference to colorbar image.  Does not display color bar image.
   *  @param im - colorbar image (is anchored in lower right for display)
   */
  public void setColorbarImage(BufferedImage im) {
    colorbarImage = im;
  }

  /**
   * Turn on or off displaying the colorbar image 
   * @param b 
   */
  public void plotColorbar(boolean b) {
    if (b == true && colorbarImage == null) {
      log.warning("Attempting to set plotColorbar to true when colorbarImage is null");
      return;
    }
    plotColorbar = b;
    repaint();
  }
  
  /**
   * Store reference to CHG colorbar image.  Does not display color bar image.
   *  @param im - colorbar image (is anchored in lower right for display)
   */
  public void setCHGColorbarImage(BufferedImage im) {
    chgColorbarImage = im;
  }

  /**
   * Turn on or off displaying the CHG colorbar image 
   * @param b 
   */
  public void plotCHGColorbar(boolean b) {
    if (b == true && chgColorbarImage == null) {
      log.warning("Attempting to set plotCHGColorbar to true when chgColorbarImage is null");
      return;
    }
    plotCHGColorbar = b;
    repaint();
  }
  
  /**
   * Set a list of the quake objects to display
   * @param quakes 
   */
  public void setQuakes(ArrayList<TopoShape> quakes) {
    this.quakes = quakes;
  }
  
  /**
   * Turn on or off displaying quakes on map 
   * @param b 
   */
  public void plotQuakes(boolean b) {
    if(b == true && quakes == null) {
      log.warning("Attempting to set plotQuakes to true when quakes is null");
      return;
    }

    plotQuakes = b;
    repaint();
  }
  
  public ArrayList<TopoShape> getClickedQuakes() {
    return clickedQuakes;
  }
  
  /**
   * Set max amplitude grid and colors to display
   * @param grid - MOSTGrid object with grid information
   * @param lut - ColorLUT object with LUT to convert grid values to colors 
   */
  public void setMaxAmp(MOSTGrid grid, ColorLUT lut) {
    maxGrid = grid;
    maxColors = lut;
    plotMaxAmp = true;
  }

  /**
   * Turn displaying maximum amplitude grid on or off
   * @param b - boolean to plot (true) or not plot (false)
   */
  public void plotMaxAmp(boolean b) {
    if (b == true && maxGrid == null) {
      log.warning("Attempting to set plotMaxAmp to true when maxGrid is null");
      return;
    }
    
    plotMaxAmp = b;
    repaint();
  }
  
  /**
   * Set haz amp grid and colors to display
   * @param grid - MOSTGridHa object with haz amp grid information
   * @param lut - ColorLUT object with LUT to convert grid values to colors 
   */
  public void setHA(MOSTGridHA grid, ColorLUT lut) {
    haGrid = grid;
    haColors = lut;
    plotHA = true;
  }

  /**
   * Turn displaying haz amp grid on or off
   * @param b - boolean to plot (true) or not plot (false)
   */
  public void plotHA(boolean b) {
    if (b == true && haGrid == null) {
      log.warning("Attempting to set plotHA to true when haGrid is null");
      return;
    }
    
    plotHA = b;
    repaint();
  }
  
  /**
   * Set coastal gauges to display
   * @param ts - List of coastal gauges
   */
  public void setCoastalGauges(ArrayList<TopoShape> ts) {
    coastalGauges = ts;
  }
  
  /**
   * Turn on or off displaying coastal gauges 
   * @param b 
   */
  public void plotCoastalGauges(boolean b) {
    if(b == true && coastalGauges == null) {
      log.warning("Attempting to set plotCoastalGauges to grue when coastalGauges is null");
      return;
    }
    
    plotCoastalGauges = b;
    repaint();
  }
  
  /**
   * Set Dart Buoys to display
   * @param ts - List of Dart Buoys
   */
  public void setDARTBuoys(ArrayList<TopoShape> ts) {
    dartBuoys = ts;
  }
  
  /**
   * Turn on or off displaying Dart Buoys 
   * @param b 
   */
  public void plotDartBuoys(boolean b) {
    if(b==true && dartBuoys==null) {
      log.warning("Attempting to set plotDartBuoys to grue when dartBuoys is null");
      return;
    }
    
    plotDartBuoys = b;
    repaint();
  }
  
  /**
   * Add lines and labels for Green's Law analysis to display
   * @param ts - List of green's law shapes
   */
  public void setGreensLaw(ArrayList<TopoShape> ts) {
    greensLine = ts;
  }
  
  /**
   * Turn on or off displaying Green's Law analysis information
   * @param b 
   */
  public void plotGreensLaw(boolean b) {
    if(b == true && greensLine == null) {
      log.warning("Attempting to set plotGreenslaw to true when greensLine is null");
      return;
    }
    plotGreensLaw = b;
    repaint();
  }
  
  /**
   * Set list of warning region shapes to display 
   * @param ts - List of warning region shapes
   */
  public void setWarningPolys(ArrayList<TopoShape> ts) {
    warningPolys = ts;
  }
  
  /**
   * Turn on or off displaying Warning region shapes
   * @param b 
   */
  public void plotWarningPolys(boolean b) {
    if(b == true && warningPolys == null) {
      log.warning("Attempting to set plotWarningPolys to true when warningPolys is null");
      return;
    }
    plotWarningPolys = b;
    repaint();
  }
  
/**
   * Set list of EVAC shapes to display 
   * @param m - HashMap, keys are zone names and values are ArrayList<TopoShape>
   */
  public void setEvacMaps(HashMap<String,ArrayList<TopoShape>> m) {
    evacShapeMap = m;
  }
  
  /**
   * Turn on or off drawing Evacuation polygons
   * @param b 
   */
  public void plotEvacMaps(boolean b) {
    if(b == true && evacShapeMap == null) {
      log.warning("Attempting to set plotEvacMaps to true when evacShapMap is null");
      return;
    }
    plotEvacMaps = b;
    repaint();
  }
  
  /**
   * Set plate boundary and center shapes 
   * @param al - ArrayList of TopoShapes 
   */
  public void setPlateBoundaries(ArrayList<TopoShape> al) {
    plateShapes = al;
  }
  
  /**
   * Turn on or off drawing plate boundary and center shapes 
   * @param b 
   */
  public void plotPlateBoundaries(boolean b) {
    if(b == true && plateShapes == null) {
      log.warning("Attempting to set plotPlateBoundaries to true when plateShapes is null");
      return;
    }
    plotPlateShapes = b;
    repaint();
  }
  
  /**
   * Set list of observed runups to display 
   * @param r - List of observed runups
   */
  public void setRunups(ArrayList<Runup> r) {
    runups = r;
  }
  
  /**
   * Set eventID for observed runup display
   * @param eid 
   */
  public void setRunupsEventId(String eid) {
    runupEventID = eid;
  }
  
  /**
   * Turn on or off drawing observed runups on map
   * @param b - plot runups (true) or not (false)
   */
  public void plotRunups(boolean b) {
    if(b == true && runups == null) {
      log.warning("Attempting to set plotRunups to true when runups is null");
      return;
    }
    plotRunups = b;
    repaint();
  }
  
  /**
   * Add a miscellaneous shape to display on the map
   * @param shape - shape to be added as a TopoShape
   * @param fillColor - Fill color for the shape (null = use default fill color)
   * @param drawColor - edge color for the shape (null = use default edge color)
   * @param text - text to use for a shape label
   * @param fontColor - text color for the shape label
   * @param font - font to use for the shap label
   */
  public void addShape(Shape shape, Color fillColor, Color drawColor, String text, Color fontColor, Font font) {
    TopoShape ts = new TopoShape(shape);
    if(fillColor != null) {
      ts.setFillColor(fillColor);
    }
    if(drawColor != null) {
      ts.setDrawColor(drawColor);
    }
    if(fontColor != null) {
      ts.setFontColor(fontColor);
    }
    if(font != null) {
      ts.setFont(font);
    }
    if(text != null) {
      ts.setLabel(text);
    }
    addTopoShape(ts);
  }
 
  /**
   * Add miscellaneous fully configured TopoShape to display
   * @param topoShape 
   */
  public void addTopoShape(TopoShape topoShape) {
    gobs.add(topoShape);
    repaint();
  }
  
  /**
   * Remove all miscellaneous shapes being displayed on the map 
   */
  public void clearTopoShapes() {
    gobs.clear();
    repaint();
  }  
  
  public void addLandMass(File f) throws IOException {
    addLandMass(f, null, maxZoomLevel);  // load all the land masses into the area array
  }
  
  
  public void addLandMass(File f, Rectangle2D rec) throws IOException {
    addLandMass(f, rec, maxZoomLevel);  // load all the land masses into the area array
  }
  
  /**
   * Add land masses to map from a GSHHS file; the land masses are tiled after loading
   * @param f - name of file to get land-mass data from
   * @throws IOException 
   */
  public void addLandMass(File f, Rectangle2D rec, int zoomLimit) throws IOException {
    ArrayList<Area> lma = null;
    lma = GSHHSReader.getAreas(f, rec);
    lma = GSHHSReader.tileAreas(lma);
   
    landMassesLOD.put(lma, zoomLimit);
    plotLand = true;
    repaint();
  }

  /**
   * Add land masses to map from Tiled GSHHS file
   * @throws IOException 
   */
  public void addLandMass(File f, int zoomLimit) throws IOException {
    ArrayList<Area> lma = GSHHSReader.getTileAreas(f);
    addLandMass(lma, zoomLimit);
  }  
  
  /**
   * Add land masses to map from a tile file
   * @param uri - net-reachable resource identifier
   * @throws IOException 
   */
  public void addLandMass(URI uri, int zoomLimit) throws IOException {
    ArrayList<Area> lma = GSHHSReader.getTileAreas(uri);
    addLandMass(lma, zoomLimit);
  
  }  
  
  /**
   * Add land masses to map from an AreaList
   * @param lma
   * @param zoomLimit
   * @throws IOException 
   */
  public void addLandMass(ArrayList<Area> lma, int zoomLimit) throws IOException {
    
    landMassesLOD.put(lma, zoomLimit);
    plotLand = true;
    repaint();
  }
  
  /**
   * Turn on or off drawing of the land masses on the map 
   * @param b 
   */
  public void plotLandMass(boolean b) {
    plotLand = b;
    repaint();
  }
  
  /**
   * Add border lines to the map
   * @param f
   * @throws IOException 
   */
  public void addBorders(File f) throws IOException {
    addBorders(f, null);
  }
  
  public void addBorders(URL url) throws IOException {
    if(url.getPath().endsWith(".b"))
      borderMasses = GSHHSReader.readIt(url, true);
    else
      borderMasses = GSHHSReader.getBorders(url);
  }
  
  public void addBorders(File f, Rectangle2D rec) throws IOException {
    plotBorders = true;
    repaint();
  }
  
  public void addBorders(String netcdfFilename) {
    borderMasses = GSHHSReader.getBorders(netcdfFilename);
  }
  
  /**
   * Turn on or off drawing border lines on map
   * @param b 
   */
  public void plotBorders(boolean b) {
    plotBorders = b;
    repaint();
  }  
  
  /**
   * Turn on or off drawing graticules on the map
   * @param b 
   */
  public void plotGraticules(boolean b) {
    plotGraticules = b;
    if(plotGraticules && grats == null) {
      setGraticulesDefault();
    }
  }
  
  /**
   * Set default graticules (the 180 meridian and the equator) 
   */
  public void setGraticulesDefault() {
    grats = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
    grats.moveTo(180,-90);
    grats.lineTo(180,90);
    grats.moveTo(0,0);
    grats.lineTo(360,0);
    repaint();
  }

  /**
   * Set the graticules for display
   * @param gp - GeneralPath representing graticules to display in (si) lon/lat
   */
  public void setGraticules(GeneralPath gp) {
    grats = gp;
    repaint();
  }
  
  /**
   * Turn on or off displaying graticules as dashed (or solid)
   * @param b 
   */
  public void setGraticulesDashed(boolean b) {
    gratsDashed = b;
    repaint();
  }
  
  /**
   * Set graticules color
   * @param c 
   */
  public void setGraticulesColor(Color c) {
    gratColor = c;
    repaint();
  }

  /**
   * Turn on or off drawing country names on map
   * @param b 
   */
  public void plotCountryNames(boolean b) {
    plotCountryNames = b;
    if(countryNames.size() == 0) {
      loadCountryNames(this.getClass().getResourceAsStream("images/CountryLabels.csv"));
    }
    repaint();
  }
  
  /**
   * Load country names from csv file with country, lon, lat info
   * @param is 
   */
  public void loadCountryNames(InputStream is) {
    try {
      try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
        String line; 
        while((line = br.readLine()) != null) {
          String sa[] = line.split(",");
          try {
            float lon = Float.parseFloat(sa[1]);
            float lat = Float.parseFloat(sa[2]);
            countryNames.put(sa[0], new Point2D.Float(lon,lat));
          }
          catch(NumberFormatException e) { }
        }
      }
    }
    catch(IOException ioe) {
      log.log(Level.WARNING, "Can't load Country Names from CountryNames.csv", ioe);
    }
  } 

  /**
   * Turn on or off drawing city names on map
   * @param b 
   */
  public void plotCityNames(boolean b) {
    plotCityNames = b;
    if(cityNames.size() == 0) {
      loadCityNames(this.getClass().getResourceAsStream("images/cities5000strip.txt.gz"));
    }
    repaint();
  }
 
  /**
   * Load city names and their location in window coordinates
   * @param is 
   */
  public void loadCityNames(InputStream is) {
    ArrayList<City> cities = new ArrayList<>();
    try {
      try (BufferedReader br = new BufferedReader(new InputStreamReader(new GZIPInputStream(is),"UTF-8"))) {
        String line; 
        while((line = br.readLine()) != null) {
          String sa[] = line.split(",");
          try {
            cities.add(new City(sa[0],Double.parseDouble(sa[1]),
                Double.parseDouble(sa[2]), sa[3], sa[4], Double.parseDouble(sa[5])));
          }
          catch(NumberFormatException nfe) {
            log.warning("error parsing city: "+line);
          }
        }
      }
    }
    catch(IOException ioe) {
      log.log(Level.WARNING, "Error loading city names", ioe);
    }
    // sort cities
    Collections.sort(cities);
    // preload cities into graphic objects for rendered
    for(City c : cities) {
      cityNames.put(c, new Ellipse2D.Float((float)c.getLon(),(float)c.getLat(),0.1f, 0.1f*(float)aspectRatio));
    }
    log.fine("Loaded city info, number of cities: " + cityNames.size());
  }

  /**
   * Add epicenter location to display
   * @param lon
   * @param lat 
   */
  public void setEpicenter(double lon, double lat) {
    // allow for aspect ratio changes
    epicenter = new StarShape(lon,lat, 0.5d, 0.2d, 5, -Math.PI*0.1d, aspectRatio);
    plotEpicenter(true);
  }
  
  /**
   * Get epicenter coordinates
   * @return Point2D - epicenter location in coordinates
   */
  public Point2D getEpicenter() {
    return epicenter.getCenter();
  }
  
  /**
   * Turn on or off drawing epicenter
   * @param b 
   */
  public void plotEpicenter(boolean b) {
    plotEpicenter = b;
    repaint();
  }
  
  /**
   * Toggle cursor shape between star (when dragging epicenter) and default
   * to indicate ready to plot epicenter
   * @param b 
   */
  public void setMovingEpicenter(boolean b) {
    movingEpicenter = b;
    if(movingEpicenter) {
      if(starCursor!=null) { 
        log.fine("Setting star cursor: " + starCursor.getName() + ":" +
              starCursor.toString() + ":" + starCursor.getType());
        setCursor(starCursor);
      }
    }
    else {
      log.fine("Setting default cursor");
      setCursor(Cursor.getDefaultCursor());
    }
  }
    
  /**
   * Set whether travel time paths are drawn dashed or solid
   * @param b - True: draw travel time paths as dashed line
   */
  public void setTravelTimesDashed(boolean b) {
    travelTimesDashed = b;
  } 
  
  /**
   * Set travel time paths and associated labels
   * @param tlevs - array list of unique travel times
   * @param ttpaths - array list of arrays of xy pairs in (si) lon/lat
   * @param ttlabs - array list of arrays of labels
   */
  public void setTravelTimes(ArrayList<Double> tlevs, ArrayList<GeneralPath> ttpaths, 
          ArrayList<TopoShape> ttlabs) {  
    setTravelTimes(tlevs,ttpaths,ttlabs,false);
  }
  
  /**
   * Set travel time paths and associated labels
   * @param tlevs - array list of unique travel times
   * @param ttpaths - array list of arrays of xy pairs in (si) lon/lat
   * @param ttlabs - array list of arrays of labels
   * @param dashed - false: paths are solid lines, true: and paths are dashed lines)
   */
  public void setTravelTimes(ArrayList<Double> tlevs, ArrayList<GeneralPath> ttpaths,
          ArrayList<TopoShape> ttlabs, boolean dashed) {
    travelTimes.clear();
    travelTimesDashed = dashed;
    for(int i=0; i<ttpaths.size();i++) {       
      travelTimes.put(tlevs.get(i),ttpaths.get(i));
    }
    travelTimeLabels=ttlabs;
  }
  
  /**
   * Remove all travel time paths and labels 
   */
  public void clearTravelTimes() {
    travelTimes.clear();
    travelTimeLabels.clear();
  }
  
  /**
   * Turn on or off drawing travel time paths 
   * @param b 
   */
  public void plotTravelTimes(boolean b) {
    plotTravelTimes = b;
    repaint();
  }
  
  /**
   * Add a list of model source center locations to display
   * @param sources - unit sources whose centers are shown
   */
  public void setSourceCenters( Collection<UnitSource> sources) {
    synchronized(sourceCenters) {
      sourceCenters.clear();
      for(UnitSource s : sources) {
        Ellipse2D.Float circ = new Ellipse2D.Float();
        circ.width = 0.45f;
        circ.height = 0.45f;
        circ.x = (float)s.getLongitude() - (circ.width / 2f);
        circ.y = (float)s.getLatitude() - (circ.height / 2f);
        TopoShape ts = new TopoShape(circ);
        ts.setFillColor(new Color(0,0,255));
        ts.setFill(true);
        sourceCenters.add(ts);
      }
    }
  }
  
  /**
   * Turn on or off displaying unit source center locations 
   * @param b 
   */
  public void plotSourceCenters(boolean b) {
    plotSourceCenters = b;
    repaint();
  }
     
  /**
   * Set list of unitSources to display on map
   * @param sources 
   */
  public void setSources(Collection<UnitSource> sources) {
    synchronized(unitSources) {
      unitSources.clear();
      unitSources.addAll(sources);
    }
    plotSources(true);
  }
  
  /**
   * Turn on or off displaying unit source array
   * @param b 
   */
  public void plotSources(boolean b) {
    plotSources = b;
    repaint();
  }

  /**
   * Turn on or off unit source selection on canvas (via clicking).
   * When set to true, sources containing clicked mouse locations 
   * will be toggled between the active and inactive states
   * @param b - true: toggle selection on click
   */
  public void selectSources(boolean b) {
    selectDB = b;
  }

  /**
  * Set all the sources to match the source combo locations and set their alpha values 
  * @param sc - a set of unit source locations to set as active
  */
  public void setActive(SourceCombo sc) {
    setActive(sc.getSources());
  }

  
  /**
   * Set all the sources in the source table to inactive
   * @param b - not used
   */
  public void setActive(boolean b) {
    synchronized(unitSources) {
      for (UnitSource aSource : unitSources) {
        aSource.setActive(false);
      }
    }
  }
  
  /**
   * Set all sources to match the locations in the input list of
   * unit source locations and set their alpha values 
   * @param sv - a list of unit source locations 
   */
  public void setActive(Collection<UnitSource> sv) {
    synchronized(unitSources) {
      // Deactivate all sources, then activate those in the input list
      for(UnitSource aSource: unitSources ) {
        aSource.setActive(false);
        for (UnitSource inputSource : sv) {
          if(inputSource.getName().equals(aSource.getName())) {
            aSource.setActive(true);
            aSource.setAlpha(inputSource.getAlpha());
          }
        }
      }
    }
    repaint();
  }

  /**
   * Get a list of the active unitSources 
   * @return ArrayList - Collection of active unit sources
   */
  public ArrayList<UnitSource> getActive() {
    ArrayList<UnitSource> activeSources = new ArrayList<>();
    for(UnitSource u:unitSources) {
      if(u.isActive())
        activeSources.add(u);
    }
    return activeSources;
  }
  
  /**
   * Set source edge (border) color  
   * @param c - edge color 
   */
  public void setUnitSourceEdgeColor(Color c) {
    unitSourceEdgeColor = c;
    repaint();
  }
  
  /**
   * Set cache directory for OpenStreetMap tiles 
   * @param cacheDir 
   */
  public void setTileCache(File cacheDir) {
    tileDownloader.setCacheDir(cacheDir);
  }
 
  /**
   * Set tile provider and reload tiles if they are plotted
   * @param p - provider id
   * @param cleanCache - if true then delete existing cache and start fresh 
   *     (e.g., after host URL changes or tile file are updated)
   */
  public void setProvider(int p, boolean cleanCache) {
    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    copyText = tileDownloader.setProvider(p, cleanCache);
    // force new tiles to load
    tileLevel = 0;
    clearTiles();
    if(plotTiles) {
      useTiles(zoomLevel);
      repaint();
    }
    this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }
  
  /**
   * Get current provider
   * @return provider id
   */
  public int getProvider() {
    return tileDownloader.getProvider();
  }
    
  /**
   * Convert zoomLevel to tileLevel and start loading tiles 
   * @param zl - zoomLevel to convert
   */
  private void useTiles(int zl) {
    if(!plotTiles)
      return;
    
    int tl = 1;
    switch (zl) {
      case 1:case 2:case 3:case 4:
        tl = 3;
        break;
      case 5:case 6:case 7:case 8:
        tl = 4;
        break;
      case 9:case 10:case 11:case 12:
        tl = 5;
        break;
      case 13:case 14:case 15:case 16:
        tl = 6;
        break;
      case 17:case 18:case 19:
        tl = 7;
        break;
      case 20:case 21:
        tl = 8;
        break;
      case 22:case 23:
      tl = 9;
      break;
      case 24:case 25:
        tl = 10;
        break;
      case 26:case 27:case 28:
        tl = 11;
        break;
      default:
      tl = 1;
    }
    
    if(zl > 28)
      tl = 12;
    
    log.info("loading tiles, zommlevel: " + zl + ", changing tileLevel: " + tileLevel +
        " to: " + tl);
    if(tileThread!=null)
      tileThread.interrupt();
    tileDownloader.setTileLevel(tl);
    tileThread = new Thread(tileDownloader);
    tileThread.start();
    tileLevel = tl;
  }
  
  public void setTileImages(HashMap<Image, Rectangle2D.Double> te, HashMap<Image, AffineTransform> tt) {
    while(paintingTiles);
    tileExtents = te;
    tileTransforms = tt;
    tileThread = null;
    repaint();
  }
  
  /**
   * Turn navigation lock on or off
   * @param nl - navigation lock state (true: locked, false: unlocked)
   */
  public void setNavLock(boolean nl) {
    navLock = nl;
  }
  
  /**
   * get navigation lock state
   * @return True if navigation lock is set
   */  
  public boolean getNavLock() {
    return navLock;
  }    
  
  /**
   * Zoom in by one zoom level
   * scale change is zoomScaleDelta^zoomLevel
   */
  public void zoomIn() {
    zoom(zoomLevel+1);
  }
 
  public void zoomOut() {
    zoom(zoomLevel-1);
  } 
 
  /**
   * Set zoomLevel and scale; update tile downloader
   * @param lvl - zoom level 
   */
  public void zoom(int lvl) {
    if(navLock)
      return;
    int oldLevel = zoomLevel;
    if(lvl < minZoomLevel)
      lvl = minZoomLevel;
    if(lvl > maxZoomLevel)
      lvl = maxZoomLevel;
    if(zoomLevel == lvl)
      return;

    double es = zoomLevelToScale(lvl);
    scale = es;
    zoomLevel = lvl;
    useTiles(zoomLevel);
    repaint();
  }
  
  /**
   * Get current zoom level
   * @return zoom level 
   */
  public int getZoomLevel() {
    return zoomLevel;
  }
  
  /**
   * Determine nearest integer zoomLevel for a scale
   * @param s - scale 
   * @return zoomLevel 
   */
  private int scaleToZoomLevel(double s) {    
    int result = (int)Math.rint(Math.log(s)/Math.log(zoomScaleDelta))+1;
    if(result > maxZoomLevel)
      result = maxZoomLevel;
    if(result < minZoomLevel)
      result = minZoomLevel;
    return result;
  }
  
  /**
   * Get scale based on a given zoomLevel 
   * @param zl - zoomLevel 
   * @return scale 
   */
  private double zoomLevelToScale(int zl) {    
    return Math.pow(zoomScaleDelta, zl); 
  }
  
  /**
   * Set the delta-scale per zoom step up or down 
   * @param s - new delta scale
   */
  public void setZoomScaleDelta(double s) {
    zoomScaleDelta = s;
    zoomLevel = scaleToZoomLevel(1d);
    scale = zoomLevelToScale(zoomLevel);
  }
  
  public void zoomTo(double minLat, double maxLat, double minLon, double maxLon) {
    Rectangle2D.Double rec = new Rectangle2D.Double(minLon, minLat, maxLon-minLon, maxLat-minLat);
    zoomTo(rec);
  }
  
  /**
   * Zoom in/out into specific lon/lat range
   * @param rec - lon/lat rectangle to show
   */
  public void zoomTo(Rectangle2D rec) {
    if(navLock)
      return;
    int oldZoomLevel = zoomLevel;
    panTo(rec.getCenterX(), rec.getCenterY());
    // select the last land mass level of detail in the list
    for(Iterator<ArrayList<Area>> it = landMassesLOD.keySet().iterator(); it.hasNext(); ) {
      landMasses = it.next();
    }
    zoom(maxZoomLevel);
    windowExtents = getWindowExtents();
    while(!windowExtents.contains(rec)) {
      zoomOut();
      windowExtents = getWindowExtents();
      if(zoomLevel == minZoomLevel)
        break;
    }
    useTiles(zoomLevel);
    repaint();
    firePropertyChange("zoomComplete",oldZoomLevel,zoomLevel);
  }
  
  public void setMaxZoomLevel(int zl) {
    maxZoomLevel=zl;
  }
  
  public int getMaxZoomLevel() {
    return maxZoomLevel;
  }
  
  /**
   * Pan to a location
   * @param lon - to move target to window center
   * @param lat - to move to window center
   */
  public void panTo(double lon, double lat) {
    log.fine("Panning to lon: " + lon + " lat: " + lat);
    
    Point2D  pt = new Point2D.Double(lon, lat);
    pt = worldToPixel.transform(pt,pt);
    pt = getPanAndZoomTransform().transform(pt, pt);
    lastX = (int)pt.getX();
    lastY = (int)pt.getY();
    pan(getWidth()/2, getHeight()/2);
  }
    
  /**
   * Pan the map to a point on the screen
   * @param x
   * @param y
   */
  private void pan(int x, int y) {
    if(navLock)
      return;
    Point2D adjPreviousPoint = getTranslatedPoint(lastX, lastY);
    Point2D adjNewPoint = getTranslatedPoint(x, y);
    double newX = adjNewPoint.getX() - adjPreviousPoint.getX();
    double newY = adjNewPoint.getY() - adjPreviousPoint.getY();
    lastX = x;
    lastY = y;
    currentX += newX;
    currentY += newY;
    repaint();
  }
  
  /**
   * Pan map to the right by 15 pixels
   */
  private void panRight() {
    int x = lastX-15;
    int y = lastY;
    lastPan = PAN_RIGHT;
    pan(x,y);
  }
    
  /**
   * Pan map to the left by 15 pixels
   */
  private void panLeft() {
    int x = lastX+15;
    int y = lastY;
    lastPan = PAN_LEFT;
    pan(x,y);
  }
  
  /**
   * Pan map Up 15 pixels
   */
  private void panUp() {
    int x = lastX;
    int y = lastY+15;
    lastPan = PAN_UP;
    pan(x,y);
  }
    
  /**
   * Pan map Down 15 pixels
   */
  private void panDown() {
    int x = lastX;
    int y = lastY-15;
    lastPan = PAN_DOWN;
    pan(x,y);
  }
 
  private void repeatPan() {
    switch(lastPan) {
      case PAN_RIGHT:
        panRight();
        break;
      case PAN_LEFT:
        panLeft();
        break;
      case PAN_UP:
        panUp();
        break;
      case PAN_DOWN:
        panDown();
        break;
      default:
        log.warning(Integer.toString(lastPan));
        break;
    }
  }
  
  /**
   * Set home rectangle in si lat/lon  coordinates
   * @param rec 
   */
  public void setHome(Rectangle2D.Double rec) {
    homeLatLonRec=rec;
  }
  
  /**
   * Get the home rectangle in si lat/lon  coordinates
   * @return 
   */
  public Rectangle2D.Double getHome() {
    return homeLatLonRec;
  }
  
  /**
   * Zoom to show homeLatLonRec in the center of the window
   */
  public void goHome() {
    zoomTo(homeLatLonRec);
  }
  
  /**
   * Get current pan and zoom transform:
   *  - translate between panels x,y and lat and lon 
   *  - transform map coordinate window location to layered graphics windows
   * @return 
   */
  private AffineTransform getPanAndZoomTransform() {
    AffineTransform tx = new AffineTransform();
    double centerX = getWidth() / 2.0;
    double centerY = getHeight() / 2.0;
    tx.translate(centerX, centerY);
    tx.scale(scale, scale);
    tx.translate(currentX,currentY);
    return tx;
  }

  /**
   * Get a map window coordinate from a screen coordinate  
   * @param panelX
   * @param panelY
   * @return Mouse location coordinate on the map
   */
  private Point2D getTranslatedPoint(double panelX, double panelY) {
    AffineTransform tx = getPanAndZoomTransform();
    Point2D point2d = new Point2D.Double(panelX,panelY);
    try {
      return tx.inverseTransform(point2d,null);
    } catch (NoninvertibleTransformException ex) {
      log.log(Level.SEVERE, "Can't invert pandAndZoom transform", ex);
    }
    return null;
  }
  
  /**
   * @return - the pointerLocation
   */
  public Point2D getPointerLocation() {
    return pointerLocation;
  }

  public void setPickPoints(boolean b) {
    pickPoints=b;
  }
  
  /**
   * Show the model grid outline in si coordinates (useful to make
   *  sure model data is set up correctly).
   */
  public void setGrid0(Rectangle2D r) {
    propGridPoly = r;
    plotSites = true;
    repaint();
  }
  
  /**
   * Display model grid polygon
   * @param b - plot model extent polygon
   */
  public void plotSites(boolean b) {
    plotSites = b;
    repaint();
  }

  /**
   * @return the rubberBanding
   */
  public boolean isRubberbanding() {
    return rubberBanding;
  }

  /**
   * @param b - the rubberBanding to set
   */
  public void setRubberbanding(boolean b) {
    rubberBanding = b;
  }
  
  /**
   * Get the rubberband region
   * @return 
   */
  public Range2D getRubberbandRegion() {
    return new Range2D(rubberRect);
  }
  
  public void setRubberbandRegion(double minlon, double maxlon, double minlat, double maxlat) {
    rubberRect.x = minlon;
    rubberRect.y = minlat;
    rubberRect.width = maxlon - minlon;
    rubberRect.height = maxlat - minlat;
    rubberBanding = true;
    repaint();
  }

  /**
   * Class (inner for access to TopoCanvas vars) to handle mouse events on TopoMap. 
   * Various actions are generated for different mouse actions 
   * Menu triggers are propagated to parent via firePropertyChange
   * Pan, rubberband, set epicenter and other mouse actions are handled here.
   */
  class MouseHandler implements MouseListener, MouseMotionListener, MouseWheelListener {
      
    public SourceInfoFrame sourceInfoWindow = null;
    private void showSourceInfo(MouseEvent e, UnitSource aSource) {
      if(sourceInfoWindow == null) {
        sourceInfoWindow = new SourceInfoFrame();
      }
      
      sourceInfoWindow.setSource(aSource);
      Point p = ((JComponent) e.getSource()).getLocationOnScreen();
      sourceInfoWindow.setLocation(p.x + e.getX(), p.y + e.getY());
      sourceInfoWindow.setVisible(true);
    }    
    
    @Override
    public void mousePressed(MouseEvent e) {
      // Record where mouse click occurred for panning
      lastX = e.getX();
      lastY = e.getY();
      
      Point2D.Double Pt = new Point2D.Double(e.getX(), e.getY());
      
      rubberBanding = false;
      
      if (zoomInRec.contains(Pt) ) {
        int oldZoomLevel = zoomLevel;
        zoomIn();
        firePropertyChange("zoomComplete",oldZoomLevel,zoomLevel);
        return;
      }
      
      if (zoomOutRec.contains(Pt) ) {
        int oldZoomLevel = zoomLevel;
        zoomOut();
        firePropertyChange("zoomComplete",oldZoomLevel,zoomLevel);
        return;
      }
      
      if (panUpRec.contains(Pt) ) {
        isPanning=true;
        panUp();
        panTimer.start();
        return;
      }
      
      if (panDownRec.contains(Pt) ) {
        isPanning=true;
        panDown();
        panTimer.start();
        return;
      }
      
      if (panLeftRec.contains(Pt) ) {
        isPanning=true;
        panLeft();
        panTimer.start();
        return;
      }
      
      if (panRightRec.contains(Pt) ) {
        isPanning=true;
        panRight();
        panTimer.start();
        return;
      }
      
      if (homeRec.contains(Pt) ) {
        goingHome=true;
        firePropertyChange("goHome",null,null);
        return;
      }
      
      if ( e.getClickCount() == 2) { // zoom in on double click
        int oldZoomLevel = zoomLevel;
        Point2D adjPreviousPoint = getTranslatedPoint(lastX, lastY);
        Point2D adjNewPoint = getTranslatedPoint((int)(getWidth()/2), (int)(getHeight()/2));
        double newX = adjNewPoint.getX() - adjPreviousPoint.getX();
        double newY = adjNewPoint.getY() - adjPreviousPoint.getY();
        currentX += newX;
        currentY += newY;
        zoomIn();
        firePropertyChange("zoomComplete",oldZoomLevel,zoomLevel);
        return;
      }
      
      if(pickPoints) {
        pointerLocation = getTranslatedPoint(e.getX(), e.getY());
        pixelToWorld.transform(pointerLocation,pointerLocation);
        firePropertyChange("pickedPoint",null,pointerLocation);
        return;
      }
      
      // Shift pressed: start rubberband
      if(e.isShiftDown()) {
        Point2D p = getTranslatedPoint(e.getX(), e.getY());
        pixelToWorld.transform(p,p);
        rubberRect.setRect(p.getX(), p.getY(), 0.01d, 0.01d);
        rubberBanding = true;
        return;
      }
      
      // Right mouse pressed
      if(e.isPopupTrigger()) {
        if(movingEpicenter) {
          setMovingEpicenter(false);
          pointerLocation = getTranslatedPoint(e.getX(),e.getY());
          pixelToWorld.transform(pointerLocation, pointerLocation);
          setEpicenter(pointerLocation.getX(),pointerLocation.getY());
          firePropertyChange("epicenterLocation",null,pointerLocation);
        }
        else {
          if(epicenter.contains(pointerLocation)) {
            setMovingEpicenter(true);
            return;
          }
          if(plotQuakes==true) {
            clickedQuakes.clear();
            for(TopoShape ts : quakes) {
              if(ts.getShape().contains(pointerLocation)) {
                clickedQuakes.add(ts);
              }
            }
            if(clickedQuakes.size() > 0) {
              firePropertyChange("clickedQuakes",null,clickedQuakes);
              return;
            }
          }
          if(plotRunups == true && e.isPopupTrigger() ) {
            ArrayList<Runup> clickedRunups = new ArrayList<>();
            for(Runup r : runups) {
              if(r.getEvent_id().equals(runupEventID)) {
                if(r.contains(pointerLocation)) {
                  clickedRunups.add(r);
                }
              }
            }
            if(clickedRunups.size() > 0) {
              RunupDataFrame rif = new RunupDataFrame();
              rif.setRunups(clickedRunups);
              Point p = ((JComponent) e.getSource()).getLocationOnScreen();
              rif.setLocation(p.x + 10, p.y + 10);
              rif.setVisible(true);
              return;
            }
          }
          if(plotWarningPolys == true) {
            clickedPolys.clear();
            for(TopoShape ts : warningPolys) {
              if(ts.getShape().contains(pointerLocation)) {
                clickedPolys.add(ts);
              }
            }
            if(clickedPolys.size() > 0) {
              firePropertyChange("clickedPolys",null,clickedPolys);
            }
          }
          if(selectDB) {
            boolean clicked = false;
            for(UnitSource u : unitSources) {
              if(u.contains(pointerLocation)) {
                if(e.isControlDown()) {
                  showSourceInfo(e, u);
                  return;
                }
                else {
                  u.setActive(!u.isActive());
                  clicked = true;
                  repaint();
                  firePropertyChange("clickedSources",null,u);
                  return;
                }
              }
            }
          }
        }
      }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
      if(movingEpicenter) {
        repaint();
        return;
      }
      if(goingHome)
        return;
      // rubberband with shift pressed
      if(rubberBanding) {
        pointerLocation = getTranslatedPoint(e.getX(), e.getY());
        pixelToWorld.transform(pointerLocation,pointerLocation);
        rubberRect.add(pointerLocation);
        repaint();
        return;
      }
      isPanning = true;
      pan(e.getX(), e.getY());    
    }

    @Override
    public void mouseMoved(MouseEvent e) {
      pointerLocation = getTranslatedPoint(e.getX(), e.getY());
      pixelToWorld.transform(pointerLocation, pointerLocation);
      firePropertyChange("pointerLocation",null,pointerLocation);
    }
   
    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
      int ticks = e.getWheelRotation();
      int oldZoomLevel = zoomLevel;
      if(ticks<0) 
      {
        zoomIn();
      } 
      else if(ticks > 0) 
      {
        zoomOut();       
      }
      firePropertyChange("zoomComplete",oldZoomLevel,zoomLevel);
    }
          
    @Override
    public void mouseClicked(MouseEvent e) {
    }
    
    @Override
    public void mouseReleased(MouseEvent e) {
      if(panTimer.isRunning()) {
        panTimer.stop();
      }

      if(isPanning) {
        isPanning = false;
        firePropertyChange("panComplete",null,null);
        useTiles(zoomLevel);
      }
      
      // home button released
      if(goingHome) {
        goingHome = false;
        return;
      }

      if(movingEpicenter) {
        setMovingEpicenter(false);
        pointerLocation = getTranslatedPoint(e.getX(),e.getY());
        pixelToWorld.transform(pointerLocation, pointerLocation);
        setEpicenter(pointerLocation.getX(),pointerLocation.getY());
        firePropertyChange("epicenterLocation",null,pointerLocation);
      }

      if(rubberBanding) {
        rubberBanding = false;
        firePropertyChange("rubberbandRegion",null,getRubberbandRegion());
        repaint();
        return;
      }
      
      // Right mouse up
      if(e.isPopupTrigger()) {
        if(movingEpicenter) {
          setMovingEpicenter(false);
          pointerLocation = getTranslatedPoint(e.getX(),e.getY());
          pixelToWorld.transform(pointerLocation, pointerLocation);
          setEpicenter(pointerLocation.getX(),pointerLocation.getY());
          firePropertyChange("epicenterLocation",null,pointerLocation);
        }
        else {
          if(epicenter.contains(pointerLocation)) {
            setMovingEpicenter(true);
            return;
          }
          if(plotQuakes==true) {
            clickedQuakes.clear();
            for(TopoShape ts : quakes) {
              if(ts.getShape().contains(pointerLocation)) {
                clickedQuakes.add(ts);
              }
            }
            if(clickedQuakes.size() > 0) {
              firePropertyChange("clickedQuakes",null,clickedQuakes);
              return;
            }
          }
          if(plotRunups == true && e.isPopupTrigger() ) {
            ArrayList<Runup> clickedRunups = new ArrayList<>();
            for(Runup r : runups) {
              if(r.getEvent_id().equals(runupEventID)) {
                if(r.contains(pointerLocation)) {
                  clickedRunups.add(r);
                }
              }
            }
            if(clickedRunups.size() > 0) {
              RunupDataFrame rif = new RunupDataFrame();
              rif.setRunups(clickedRunups);
              Point p = ((JComponent) e.getSource()).getLocationOnScreen();
              rif.setLocation(p.x + 10, p.y + 10);
              rif.setVisible(true);
              return;
            }
          }
          if(plotWarningPolys == true) {
            clickedPolys.clear();
            for(TopoShape ts : warningPolys) {
              if(ts.getShape().contains(pointerLocation)) {
                clickedPolys.add(ts);
              }
            }
            if(clickedPolys.size() > 0) {
              firePropertyChange("clickedPolys",null,clickedPolys);
            }
          }
          if(selectDB) {
            boolean clicked = false;
            for(UnitSource u : unitSources) {
              if(u.contains(pointerLocation)) {
                if(e.isControlDown()) {
                  showSourceInfo(e, u);
                  return;
                }
                else {
                  u.setActive(!u.isActive());
                  clicked = true;
                  repaint();
                  firePropertyChange("clickedSources",null,u);
                  return;
                }
              }
            }
          }
        }
      }
    }

    @Override
    public void mouseEntered(MouseEvent e) { }
    
    @Override
    public void mouseExited(MouseEvent e) { }
  }  
  
  
  /**
   * @param args the command line arguments
   */
  public static void main(String[] args) throws Exception {
    final TopoCanvas map = new TopoCanvas();

    map.loadCountryNames(new FileInputStream(
        "/Users/jdoe/tsunami/devel/EventEditor/src/gov/priretec/tsunami/websift/ee/images/CountryLabels.csv"));
    map.loadCityNames(new FileInputStream(
        "/Users/jdoe/tsunami/devel/EventEditor/src/gov/priretec/tsunami/websift/ee/images/cities.txt.gz"));

    Image im = ImageIO.read(new URL("file:///Users/jdoe/tsunami/matlab/googleEarthPropImages/propmax.png"));
    
    map.addImage(im, new Rectangle2D.Double(219.4833, -50.3260, 70.4, 50.8426));
    
    map.setHome(
            new Rectangle2D.Double(219.4833, -50.3260, 70.4, 50.8426));

    // Add land-mass background
    try {
      map.addLandMass(new File("/Users/jdoe/tsunami/Coastline/gshhs/gshhs_l.nc"),8);
      map.addBorders(new File("/Users/jdoe/ComMIT/etc/wdb_borders_i.b"));
    } 
    catch (IOException mue) {
      log.log(Level.WARNING, "Error loading map background, etc", mue);
    }

    // Add test epicenter shape
    map.setEpicenter(234.88,45.73);
    
    map.plotCityNames(true);
    map.plotCountryNames(true);
    map.plotBorders(true);
    EventQueue.invokeLater(new Runnable() {
      @Override
      public void run() {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(map);
        frame.setSize(1400,1000);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        map.panTo(205,0);
        map.zoom(2);
        map.getWindowExtents();
      }
    });
  }
  
}
