/*
 * Draws a zoomable, pannable world map in a Swing component, layering unit-source boxes, grids,
 * buoys, an epicenter, land, borders, labels and contours over a shared background image. Points
 * go from lon/lat degrees to image pixels through the static worldToUser, which is rebuilt
 * whenever an image is buffered, and then to the screen through each canvas's imageTransform,
 * which zoom and pan change. Sources, grids, buoys, outlines and labels are converted with
 * worldToUser when set, so an image must be loaded first; shapes and land areas stay in lon/lat
 * and are converted in paint. Mouse handlers and a pan timer drive zoom, pan, selection and
 * highlighting, reporting through property changes and ActionEvents.
 */
package gov.priretec.tsunami.websift.ee;

import gov.priretec.tsunami.websift.dart.Buoy;
import gov.priretec.tsunami.websift.propdb.PropGrid;
import gov.priretec.tsunami.websift.propdb.Range2D;
import gov.priretec.tsunami.websift.propdb.SourceCombo;
import gov.priretec.tsunami.websift.propdb.UnitSource;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.event.EventListenerList;

/**
 * Static fields hold the background image, its geographic extent, worldToUser and the button
 * icons, so every MapCanvas in the JVM shares them; loading an image in one canvas changes what
 * all the others draw and how their later inputs are projected.
 */
public class MapCanvas extends JComponent implements EventEditorConstants {

    /**
     * Public and static, so setLogger on any instance swaps the logger for every canvas; it is
     * named after the package of EventEditor2.
     */
    public static Logger log = Logger.getLogger(EventEditor2.class.getPackage().getName());
    /**
     * Read only on double click: 0 makes source selection exclusive, and any other value lets
     * several sources stay active together.
     */
    private int selectMode;
    /**
     * Current integer zoom step; the scale is 1.5^(zoomLevel - zoomMidPt), and the zoom methods
     * keep the level within their limits.
     */
    private int zoomLevel;
    /**
     * zoomMidPt is the level whose scale is 1.0; the constructor sets it to ceil(31 / 2.0) = 16,
     * so with the defaults level 18 means scale 2.25 and level 14 means about 0.444.
     */
    private int maxZoomLevel = 31, minZoomLevel = 5,
            zoomMidPt;
    /**
     * Control buttons are hit-tested and painted in raw device pixels, never through
     * imageTransform, so they stay pinned to the top-left corner during zoom and pan; each
     * rectangle matches the spot where paint draws its icon.
     */
    private final static Rectangle2D.Double panUpRect = new Rectangle2D.Double(10, 10, 18, 18);
    private final static Rectangle2D.Double panLeftRect = new Rectangle2D.Double(1, 30, 18, 18);
    private final static Rectangle2D.Double panRightRect = new Rectangle2D.Double(19, 30, 18, 18);
    private final static Rectangle2D.Double panDownRect = new Rectangle2D.Double(10, 50, 18, 18);
    private final static Rectangle2D.Double zoomInRect = new Rectangle2D.Double(10, 80, 18, 18);
    private final static Rectangle2D.Double zoomOutRect = new Rectangle2D.Double(10, 100, 18, 18);
    /**
     * Pixel size of the last buffered background image, set in writeImageToBuffer and used to
     * scale worldToUser.
     */
    private static int imageWidth, imageHeight;
    /**
     * Geographic extent of the background image: x is the west longitude, y the south latitude,
     * and width and height are in degrees; it must be set before writeImageToBuffer runs.
     */
    private static Rectangle2D mImageCoordinates;
    private static AffineTransform worldToUser; // the transform from world lon, lat transform to
                                                // user
    // user coordinates tranform to device coordinates
    private final AffineTransform imageTransform = new AffineTransform();
    /**
     * Button icons, read once by the first constructor that finds them unset and then reused by
     * every canvas.
     */
    private static BufferedImage biZoomIn, biZoomOut, biPanRight, biPanLeft, biPanUp, biPanDown;
    /**
     * Last mouse position in device pixels; pan measures its shift from here, mouseDragged
     * advances it, and the button pans step 15 pixels away from it.
     */
    private int lastX, lastY;
    private static final BasicStroke thickstroke = new BasicStroke(2.0f, BasicStroke.CAP_SQUARE,
            BasicStroke.JOIN_ROUND);
    private static final BasicStroke stroke = new BasicStroke(1.8f, BasicStroke.CAP_SQUARE,
            BasicStroke.JOIN_ROUND);
    private static final BasicStroke stroke_hl = new BasicStroke(4.0f, BasicStroke.CAP_SQUARE,
            BasicStroke.JOIN_ROUND);
    private static final BasicStroke thinstroke = new BasicStroke(.5f);
    /**
     * Two-pixel on/off dash pattern used for the outlines of unit sources whose name letter is c
     * or d.
     */
    private final static float[] dash1 = {2.0f};
    private final static BasicStroke dashed = new BasicStroke(1.8f, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 2.0f, dash1, 0.0f);
    private final static BasicStroke dashed_hl = new BasicStroke(4.0f, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 2.0f, dash1, 0.0f);
    private final static BasicStroke daskedStroke = new BasicStroke(.5f, BasicStroke.CAP_SQUARE,
            BasicStroke.JOIN_ROUND, 10.0f, new float[] {3}, 10.0f);
    /**
     * Replaced by an Arial font sized to the zoom level whenever scaleToZoomLevel or
     * zoomLevelToScale runs, including in the constructor, so this 10-point Dialog value only
     * matters before that call.
     */
    private Font font = new Font("Dialog", Font.PLAIN, 10);
    /**
     * Derived once from the initial 10-point Dialog font during construction, so city labels stay
     * at 12 points whatever later zoom changes do to font.
     */
    private Font cityFont = font.deriveFont(12.0f);
    private Font countryFont = new Font("Dialog", Font.BOLD, 15);
    /**
     * Unit sources in user (image-pixel) coordinates; this list is also the lock that paint,
     * setSources, updateSource, setActiveSingle and setBoxesColor synchronize on.
     */
    private final ArrayList<UnitSource> boxes = new ArrayList<UnitSource>();

    // type of LinkedHashMap allows to maintain order
    private LinkedHashMap<Shape, Color> shapes = new LinkedHashMap<Shape, Color>();

    private boolean plotShapes = false;
    /**
     * Epicenter star in user coordinates; setEpicenter replaces it, and paint resets its radius on
     * every frame.
     */
    private StarShape epicenter = new StarShape(20, 20, 5.0, 5.0, 13);
    private static final BasicStroke thinStroke = new BasicStroke(0.5f);

    /**
     * Land areas currently drawn, in lon/lat degrees; setLandMassLOD chooses them from
     * landMassesLOD.
     */
    private ArrayList<Area> landMasses = new ArrayList<Area>();
    /**
     * Land-area sets keyed by the lowest zoom level at which each is used; setLandMassLOD relies
     * on the ascending key order of the TreeMap.
     */
    private TreeMap<Integer, ArrayList<Area>> landMassesLOD = new TreeMap<Integer, ArrayList<Area>>();

    private Color landColor = new Color(85, 85, 85); // background area color
    private Color borderColor = new Color(155, 155, 155);
    private static final BasicStroke borderStroke = new BasicStroke(1.5f, BasicStroke.CAP_SQUARE,
            BasicStroke.JOIN_ROUND);
    private boolean plotLand = false;
    private boolean plotBorders = false;
    /**
     * Outlines read by setLandMass and setBorders, stored already converted to user coordinates.
     */
    private ArrayList<LandMass> massesCoast = new ArrayList<LandMass>();
    private ArrayList<LandMass> massesBorder = new ArrayList<LandMass>();
    private boolean drawSites; // boolean for grid plotting
    /**
     * Site grid rectangles in user coordinates, built by setGrid and drawn only while drawSites is
     * true.
     */
    private Rectangle2D aGridPoly, bGridPoly, cGridPoly; // are in map coordinate
    private Shape propGridPoly; // same as above
    private final EventListenerList actionListenerList = new EventListenerList();
    private boolean plotMark;
    /**
     * Mark painted at epiLocDisplay in device pixels, so its size does not change with zoom.
     */
    private PlotMark mark = new PlotMark(44);
    /**
     * Epicenter in device pixels; it is recomputed from epiLocImage after each zoom, pan or
     * setEpicenter so the mark follows the map.
     */
    private Point2D.Double epiLocDisplay;
    /**
     * Epicenter in user coordinates, even though setEpicenter first fills it with lon/lat.
     */
    private Point2D.Double epiLocImage;

    private String siteName; // for grid label
    private Shape aGridPolyTrans;

    /**
     * Scratch holders for the A-grid label bounds, whose concrete type depends on the transformed
     * shape.
     */
    private Rectangle2D.Double rectDouble;
    private Rectangle2D.Float rectFloat;
    /**
     * Source last toggled by a double click; activeSource is the source that exclusive selection
     * turns off next.
     */
    private UnitSource mostRecentlyClicked;
    private UnitSource activeSource;
    private List<Buoy> buoys;
    private boolean plotBuoys = false;
    /**
     * Set by a drag pan, so the following release fires one region change and is not treated as
     * any other kind of release; mouseMoved also skips highlighting until the release clears it.
     */
    private boolean dragTriggered = false;
    private Color markColor = new Color(246, 255, 133);
    private static final Color aGridColor = new Color(109, 254, 65);
    private static final Color bGridColor = new Color(239, 254, 70);
    private static final Color cGridColor = new Color(254, 62, 51); // RED
    private static final Color propGridColor = new Color(245, 202, 81); // tan
    private static final Color lightGreen = new Color(51, 255, 0);
    private static final Color darkGreen = new Color(102, 153, 0);
    private static final Color ColorTan = new Color(245, 202, 81);
    /**
     * Source-over blend at 55% opacity for filling active sources, so the map stays visible
     * underneath.
     */
    private static final Composite alphaComposite = AlphaComposite.getInstance(
            AlphaComposite.SRC_OVER, 0.55f);
    private boolean drawGrids = false;
    /**
     * Insertion-ordered, so later grids draw over earlier ones; paint also holds this set's lock
     * while iterating it.
     */
    private final LinkedHashSet<PropGrid> propGridSet = new LinkedHashSet<PropGrid>();
    /**
     * Fires every 50 ms after a 500 ms initial delay while a pan button is held; mousePressed
     * starts it and mouseReleased stops it.
     */
    private final Timer panTimer; // for holding down pan buttons
    public static final int PAN_RIGHT = 1, PAN_LEFT = 2, PAN_UP = 3, PAN_DOWN = 4;
    /**
     * Direction the timer repeats; each pan method stores its own constant here before panning.
     */
    private int lastPan = PAN_RIGHT; // when panTimer repeats pan

    // rubber band related fields
    private boolean rubberBanding = false;

    private Rectangle2D.Double rubberRect = new Rectangle2D.Double(0, 0, 10, 10);
    /**
     * Rubber band in device pixels; flipRect keeps its width and height non-negative, and pan
     * shifts it along with the map.
     */
    private Rectangle2D.Double rubberRectDraw = new Rectangle2D.Double(0, 0, 10, 10);
    private final static Color rubberColor = new Color(200, 200, 200);

    /**
     * Pointer position in lon/lat degrees, or null after the mouse leaves; the same object is
     * reused and handed to listeners.
     */
    private Point2D.Double pointerLocation = null;
    /**
     * Overlay outlines already in user coordinates; null means no overlays are drawn.
     */
    private List<Shape> gridOverlays = null;
    private boolean fillContinents = false;
    private boolean drawSources = true;
    /**
     * Loaded lazily by useCities and kept sorted by City's natural order.
     */
    private ArrayList<City> cities = null;
    private boolean useCities = false;
    private Color cityColor = Color.yellow;
    /**
     * Current component size, kept up to date by the resize listener in the constructor.
     */
    private int mapWidth;
    private int mapHeight;
    private boolean useCountries = false;
    private Color countryColor = Color.BLACK;
    /**
     * countryNameMap maps each label to its anchor point in user coordinates; useCountries loads
     * it once.
     */
    private HashMap<String, PolyPoints> countryMap = null;
    private HashMap<String, GeneralPath> countryPath = null;
    private HashMap<String, Point2D> countryNameMap = null;
    private boolean plotTravelTimes = false;
    /**
     * Travel-time contours that addTravelTime converts in place to user coordinates.
     */
    private GeneralPath[] travelTimePaths = null;
    private boolean plotGraticules = false;
    /**
     * Built once by showGraticules, already in user coordinates.
     */
    private GeneralPath grats = null;
    /**
     * Visible map area in lon/lat degrees, recomputed at the start of each paint and used to skip
     * land areas, shapes and cities outside the view.
     */
    Rectangle2D.Double windowExtents = new Rectangle2D.Double();

    public void fillContinents(boolean b) {
        fillContinents = b;
    }

    /**
     * Each rectangle is read as lon/lat degrees and converted to user coordinates now, so later
     * changes to worldToUser do not reach these overlays; worldToUser must already exist.
     */
    public void setGridOverlays(List<Rectangle2D.Double> overlays) {
        gridOverlays = new ArrayList<Shape>(overlays.size());
        for (Rectangle2D.Double r : overlays) {
            gridOverlays.add(worldToUser.createTransformedShape(r));
        }
    }

    /**
     * Draws the layers in a fixed order, each over the earlier ones: background, land, borders,
     * shapes, sources, overlays, site grids, propagation grids, buoys, rubber band, epicenter,
     * cities, countries, travel times, graticules and finally the fixed control buttons.
     * Geographic layers are held in user or lon/lat coordinates and get imageTransform applied
     * here.
     */
    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // Antialiasing is requested for quality, while general rendering and alpha blending are
        // set to favor speed, since paint runs on every pan step and on every mouse move.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
        // window extents in "World coordinates", used to skip areas and shapes
        // outside this window when painting
        windowExtents = getWindowExtents();

        // Paint image using space transformation
        if (mSourceImage != null) g2.drawImage(mSourceImage, imageTransform, this);
        g2.setStroke(stroke);
        // Land areas are kept in lon/lat, so they are tested against windowExtents directly and
        // converted to user and then device coordinates only when visible.
        if (plotLand) {
            g2.setColor(landColor);
            for (Area lm : landMasses) {
                if (lm.intersects(windowExtents)) {
                    g2.fill(imageTransform.createTransformedShape(worldToUser
                            .createTransformedShape(lm)));
                }
            }
        }
        if (plotBorders) {
            g2.setStroke(borderStroke);
            g2.setColor(borderColor);
            // Borders were converted to user coordinates when loaded, so only imageTransform is
            // applied, and no visibility test is made.
            for (LandMass lm : massesBorder) {
                g2.draw(imageTransform.createTransformedShape(lm));
            }
        }
        if (plotShapes) {
            // Walking the key set of the LinkedHashMap draws shapes in insertion order, so later
            // shapes cover earlier ones; each shape is filled with its own color.
            for (Shape s : shapes.keySet()) {
                g2.setColor(shapes.get(s));
                if (s.intersects(windowExtents)) {
                    g2.fill(imageTransform.createTransformedShape(worldToUser
                            .createTransformedShape(s)));
                }
            }
        }
        g2.setFont(font);
        if (drawSources) {
            synchronized (boxes) {
                if (!boxes.isEmpty()) {
                    // The outline color starts as the first box's RGB, and a new Color is made
                    // only when a later box's RGB differs; ten boxes sharing one color therefore
                    // use a single Color object.
                    int rgb = boxes.get(0).getRGB();
                    Color boxColor = new Color(rgb);
                    Composite composite = g2.getComposite();
                    Iterator<UnitSource> i = boxes.iterator();
                    while (i.hasNext()) {
                        UnitSource us = i.next();
                        // Sources whose name letter is c or d get a dashed outline; a highlighted
                        // source gets the 4-pixel version of its stroke.
                        if (us.getNameLetter().equals("c") || us.getNameLetter().equals("d")) {
                            g2.setStroke(us.getHighlight() ? dashed_hl : dashed);
                        } else {
                            g2.setStroke(us.getHighlight() ? stroke_hl : stroke);
                        }
                        // Active sources are filled through the translucent composite, and the
                        // saved composite is restored right after so the outline below is drawn
                        // opaque.
                        if (us.isActive()) {
                            // GREEN if cropped, else red;
                            g2.setColor(us.isCropped() ? Color.GREEN : Color.RED);
                            g2.setComposite(alphaComposite);
                            g2.fill(imageTransform.createTransformedShape(us));
                            g2.setComposite(composite);
                        }
                        if (rgb != us.getRGB()) {
                            rgb = us.getRGB();
                            boxColor = new Color(rgb);
                        }
                        // A highlighted source is outlined in black so it stands out from the
                        // shared box color.
                        if (us.getHighlight()) {
                            g2.setColor(Color.BLACK);
                        } else {
                            g2.setColor(boxColor);
                        }
                        g2.draw(imageTransform.createTransformedShape(us));
                    }
                }
            }
        }
        // draw grid overlays on top of everything
        if (gridOverlays != null) {
            // The current composite is saved and restored so the 75% opacity applies only to the
            // overlays.
            Composite composite = g2.getComposite();
            g2.setColor(Color.BLACK);
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.75f));
            for (Shape sh : gridOverlays)
                g2.draw(imageTransform.createTransformedShape(sh));
            g2.setComposite(composite);
        }
        if (drawSites) { // in below, "World coordinates" need to be transformed to device
                         // coordinates
            g2.setColor(aGridColor);

            // The A grid's transformed shape is kept so its label can be placed inside it, at 5%
            // of the width from the left edge and 95% of the height down from the top.
            aGridPolyTrans = imageTransform.createTransformedShape(aGridPoly);
            g2.draw(aGridPolyTrans);
            // add text label to the A grid
            try {
                // getBounds2D may return either double or float bounds, so the double cast is
                // tried first and the float case is handled in the catch.
                rectDouble = (Rectangle2D.Double) aGridPolyTrans.getBounds2D();
                g2.drawString(siteName + " A-Grid", (float) rectDouble.x + 0.05f
                        * (float) rectDouble.width, (float) rectDouble.y + 0.95f
                        * (float) rectDouble.height);
            } catch (ClassCastException e) { // bounds may come back as Rectangle2D.Float
                rectFloat = (Rectangle2D.Float) aGridPolyTrans.getBounds2D();
                g2.drawString(siteName + " A-Grid", (float) rectFloat.x + 0.05f * (float) rectFloat.width, (float) rectFloat.y + 0.95f * (float) rectFloat.height);
            }
            g2.setColor(bGridColor);
            g2.draw(imageTransform.createTransformedShape(bGridPoly));
            g2.setColor(cGridColor);
            g2.draw(imageTransform.createTransformedShape(cGridPoly));
            g2.setColor(propGridColor);
            g2.draw(imageTransform.createTransformedShape(propGridPoly));
        }
        // Each propagation grid is outlined in its own color, the value addPropGrid returned to
        // the caller.
        if (drawGrids) {
            synchronized (propGridSet) {
                for (PropGrid pg : propGridSet) {
                    g2.setColor(new Color(pg.getRGB()));
                    g2.draw(imageTransform.createTransformedShape(pg)); // device coordinates
                                                                        // transform
                }
            }
        }
        if (plotBuoys) {
            Point2D.Double Pt = new Point2D.Double();
            // Buoys with data are filled dark green, selected ones light green over that, and then
            // every buoy gets a white outline and its station ID at its center.
            for (Buoy b : buoys) {
                if (b.hasData()){
                    g2.setColor(darkGreen);
                    g2.fill(imageTransform.createTransformedShape(b.getUserCircle()));
                }
                if (b.isSelected()){
                    g2.setColor(lightGreen);
                    g2.fill(imageTransform.createTransformedShape(b.getUserCircle()));
                }
                g2.setColor(Color.WHITE);
                g2.draw(imageTransform.createTransformedShape(b.getUserCircle()));
                // draw buoy labels
                imageTransform.transform(b.getUserPt(), Pt);
                g2.drawString(b.getStationID(), (float) Pt.x, (float) Pt.y);
            }
        }

        if (rubberBanding && rubberRectDraw != null) {
            g2.setColor(rubberColor);
            g2.draw(rubberRectDraw);
        }
        // The mark is drawn at the device pixels in epiLocDisplay, while the star below is a
        // user-coordinate shape that scales with the map.
        if (plotMark) {
            g2.setColor(markColor);
            mark.paintMark(g2, (int) epiLocDisplay.x, (int) epiLocDisplay.y);

            // this is the epicenter, draw it on the map with a size fixed in pixels
            double radius = 14 / zoomLevelToScale(zoomLevel); // units is pixels
            epicenter.setRaDius(radius);
            // draw epicenter
            g2.setColor(Color.YELLOW);

            g2.fill(imageTransform.createTransformedShape(epicenter));

            g2.setColor(Color.BLACK);
            g2.setStroke(thinStroke);
            g2.draw(imageTransform.createTransformedShape(epicenter));
        }

        if (useCities) {
            // City dots get an 8-pixel screen radius in the same way.
            double radius = 8.0 / zoomLevelToScale(zoomLevel);
            Point2D.Double Pt = new Point2D.Double();
            g2.setColor(cityColor);
            g2.setFont(cityFont);
            // count tracks cities drawn; the test after each drawn city stops the loop after the
            // 16th visible one, taken in list order.
            int count = 0; // count number of cities drawn, break if more than some
                           // number
            for (City city : cities) {
                city.setRadius(radius);
                Pt.x = city.getLon();
                Pt.y = city.getLat();
                // The visibility test compares lon/lat against windowExtents; Pt is then reused to
                // hold the label position in device pixels.
                if (windowExtents.contains(Pt)) {
                    imageTransform.transform(city.getUserPt(), Pt);
                    g2.fill(imageTransform.createTransformedShape(city.getUserCircle()));
                    g2.drawString(city.getName(), (float) Pt.x, (float) Pt.y);
                    if (++count > 15) {
                        break;
                    }
                }
            }
        }

        // Country labels appear only above zoom level 11, and each is centered horizontally on its
        // anchor using the font's string width.
        if (useCountries && zoomLevel > 11) {
            g2.setColor(countryColor);
            g2.setFont(countryFont);
            FontMetrics metrics = g2.getFontMetrics(countryFont);
            Point2D.Float Pt = new Point2D.Float();
            for (Map.Entry<String, Point2D> e : countryNameMap.entrySet()) {
                imageTransform.transform(e.getValue(), Pt);
                g2.drawString(e.getKey(), Pt.x - metrics.stringWidth(e.getKey()) / 2, Pt.y);
            }
        }

        // plot travel times
        if (plotTravelTimes) {
            // Travel-time paths are stroked in black at the standard width; addTravelTime must
            // have supplied them before this flag is turned on.
            g2.setColor(Color.BLACK);
            g2.setStroke(stroke);
            for (GeneralPath p : travelTimePaths) {
                g2.draw(imageTransform.createTransformedShape(p));
            }
        }

        // plot the 180 meridian and the equator
        if (plotGraticules) {
            g2.setColor(Color.RED);
            g2.draw(imageTransform.createTransformedShape(grats));
        }

        // Paint control button borders
        g2.setColor(Color.BLACK);
        // Button outlines and icons are drawn last and without imageTransform, so they stay on top
        // at fixed pixel positions matching the hit rectangles.
        g2.setStroke(thinstroke);
        g2.draw(zoomInRect);
        g2.draw(zoomOutRect);
        g2.draw(panUpRect);
        g2.draw(panLeftRect);
        g2.draw(panRightRect);
        g2.draw(panDownRect);
        // Paint zoom and pan graphics
        g2.drawImage(biPanUp, null, 10, 10);
        g2.drawImage(biPanLeft, null, 1, 30);
        g2.drawImage(biPanRight, null, 19, 30);
        g2.drawImage(biPanDown, null, 10, 50);
        g2.drawImage(biZoomIn, null, 10, 80);
        g2.drawImage(biZoomOut, null, 10, 100);
    }

    /**
     * Calls paint directly, skipping the default clearing of the component area.
     */
    @Override
    public void update(Graphics g) {
        paint(g);
    }
    /**
     * Shared by every canvas; set by setBackgroundImage or by the first constructor, and cleared
     * by clearBackgroundImage and destroy.
     */
    private static BufferedImage mSourceImage = null;

    /**
     * Wires up the mouse, wheel, motion and resize listeners and starts at the level whose scale
     * is 1.0. It loads the shared default image and the icons only if an earlier canvas has not
     * already done so.
     */
    public MapCanvas(int dw, int dh) {
        mapWidth = dw;
        mapHeight = dh;
        setSize(new Dimension(dw, dh));
        MapMouseListener mml = new MapMouseListener();
        addMouseListener(mml);
        addMouseWheelListener(mml);
        addMouseMotionListener(new MapMouseMotionListener());

        // Keeps mapWidth and mapHeight in step with the real size after layout changes the size
        // given here.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                Dimension d = e.getComponent().getSize();
                mapWidth = d.width;
                mapHeight = d.height;
            }
        });

        // This must run before scaleToZoomLevel, which adds zoomMidPt: ceil(31 / 2.0) = 16, and
        // scale 1.0 has a log of 0, so the start level is 16.
        zoomMidPt = (int) Math.ceil(maxZoomLevel / 2.0);
        zoomLevel = scaleToZoomLevel(1.0);
        selectMode = 0;
        epiLocDisplay = new Point2D.Double();
        epiLocImage = new Point2D.Double();
        mark.setMarkHeightP(30.0);
        plotMark = true;

        // Initialize default image
        if (backgroundImage == null) {
            // The default image covers longitudes 0 to 360 and latitudes -90 to 90, and loading it
            // sets worldToUser for every later conversion.
            setBackgroundImage(getClass().getResource("images/map5.jpg"), new Rectangle2D.Double(0,
                    -90, 360, 180));
        }

        // Share background source image
        if (mSourceImage == null && backgroundImage != null) {
            // Reached only if no shared image exists yet; on failure the URL is cleared, so a
            // later setBackgroundImage call with the same URL will try again.
            try {
                mSourceImage = loadBackgroundImage();
            } catch (IOException ex) {
                log.log(Level.SEVERE, null, ex);
                backgroundImage = null;
            }
        }

        // Initialize the zoom and pan graphics
        if (biZoomIn == null) {
            // Only biZoomIn is checked, so all six icons are read together the first time.
            try {
                biZoomIn = ImageIO.read(getClass().getResource("images/zoomin.png"));
                biZoomOut = ImageIO.read(getClass().getResource("images/zoomout.png"));
                biPanRight = ImageIO.read(getClass().getResource("images/panright.png"));
                biPanLeft = ImageIO.read(getClass().getResource("images/panleft.png"));
                biPanUp = ImageIO.read(getClass().getResource("images/panup.png"));
                biPanDown = ImageIO.read(getClass().getResource("images/pandown.png"));
            } catch (IOException ex) {
                log.log(Level.SEVERE, null, ex);
            }
        }
        // repeats the last pan while a pan button is held down
        panTimer = new Timer(50, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                repeatPan();
            }
        });
        // Half a second passes before repeating begins, so a short click pans exactly once.
        panTimer.setInitialDelay(500);
        drawSites = false;
        // Empty shapes let paint outline the grids even if drawSites is turned on before any grid
        // is set.
        aGridPoly = new Rectangle2D.Double();
        bGridPoly = new Rectangle2D.Double();
        cGridPoly = new Rectangle2D.Double();
        propGridPoly = new Path2D.Double();
    }

    /**
     * Copies the image into an ARGB buffer and, as a side effect, rebuilds the static worldToUser
     * from mImageCoordinates and the pixel size, which changes the projection every canvas uses
     * from then on.
     */
    private BufferedImage writeImageToBuffer(Image fileImage) {
        BufferedImage img = null;
        imageWidth = fileImage.getWidth(this);
        imageHeight = fileImage.getHeight(this);
        log.info("w:" + imageWidth + " h:" + imageHeight);
        img = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D big = img.createGraphics();
        big.drawImage(fileImage, 0, 0, this);
        // Example: a 3600 x 1800 image over (0, -90, 360, 180) gives sx = 10, sy = -10 and a y
        // offset of -(-90 + 180) × -10 = 900, so lon 0, lat 90 maps to pixel (0, 0) and lat -90
        // maps to row 1800.
        double sx, sy;
        // sx is pixels per degree of longitude; sy is negative because latitude grows northward
        // while image rows grow downward.
        sx = (double) imageWidth / mImageCoordinates.getWidth();// (image right coord -left coord)
        sy = (double) -imageHeight / mImageCoordinates.getHeight();

        // World coordinates to user coordinates transform
        worldToUser = new AffineTransform(sx, 0, 0, sy, -mImageCoordinates.getX() * sx,
                -(mImageCoordinates.getY() + mImageCoordinates.getHeight()) * sy);
        return img;
    }

    /**
     * Replaces the static logger, so the change reaches every canvas.
     */
    public void setLogger(Logger l) {
        log = l;
    }

    private static URL backgroundImage = null;

    /**
     * Drops the shared image for every canvas but keeps backgroundImage, so a later
     * setBackgroundImage call with the same URL will not reload it.
     */
    public void clearBackgroundImage() {
        mSourceImage = null;
    }

    /**
     * @param imageUrl background image url
     * @param rec rectangle2D. The coordinates to be filled in as in lon and lat (degree) as
     * follows: x as minimum longitude, i.e. most to the west; x + width as maximum longitude, most
     * to the east; y as minimum Latitude, most to the south; y + height as Maximum Latitude, most
     * to the north.
     */
    public void setBackgroundImage(URL imageUrl, Rectangle2D.Double rec) {
        // The load runs only when the URL changes or is null; passing the current URL again does
        // nothing, even with a different rectangle. A null URL clears the image while still
        // storing rec.
        if (imageUrl == null || !imageUrl.equals(backgroundImage)) {
            log.log(Level.INFO, "Setting background image");
            backgroundImage = imageUrl;
            // The extent must be stored before loading, because writeImageToBuffer builds
            // worldToUser from it.
            mImageCoordinates = rec;
            try {
                mSourceImage = null;
                if (imageUrl != null)
                    mSourceImage = loadBackgroundImage();
            } catch (IOException ex) {
                log.log(Level.SEVERE, null, ex);
                // Clearing the URL lets a later call with the same URL try again.
                backgroundImage = null;
            }
        } // end if
    } // end method setBackgroundImage

    /**
     * Always rebuilds the buffer and worldToUser with no URL comparison, and leaves
     * backgroundImage as it was.
     */
    public void setBackgroundImage(Image im, Rectangle2D.Double rec) {
        mImageCoordinates = rec;
        mSourceImage = writeImageToBuffer(im);
    }

    /**
     * Reads the image at backgroundImage and waits for it with a MediaTracker before buffering it;
     * an interrupt during the wait is reported as an IOException.
     */
    private BufferedImage loadBackgroundImage() throws IOException {

        MediaTracker tracker = new MediaTracker(this);
        Image mFileImage;
        // note: Java reads gif, jpg, png, bmp, and wbmp formats.

        // only need to read image ones as it's shared by all MapCanvases
        log.log(Level.INFO, "loading image: " + backgroundImage.toString());
        mFileImage = ImageIO.read(backgroundImage);

        tracker.addImage(mFileImage, 0);
        try {
            tracker.waitForID(0);
        } catch (InterruptedException ex) {
            throw new IOException(ex.toString());
        }

        return writeImageToBuffer(mFileImage);

    }

    public Image getImage() {
        return mSourceImage;
    }

    public void plotMarkOn() {
        plotMark = true;
    }

    public void plotMarkOff() {
        plotMark = false;
    }

    public void setMark(int m) {
        mark.setMark(m);
    }

    public void setMarkSize(double s) {
        mark.setMarkHeightP(s);
    }

    public void setMarkColor(Color c) {
        markColor = c;
    }

    /**
     * Overwrites the color of each current source; sources added later keep their own color.
     */
    public void setBoxesColor(Color c) {
        synchronized (boxes) {
            for (UnitSource us : boxes) {
                us.setRGB(c.getRGB());
            }
        }
    }

    /**
     * Reads border outlines and converts them once to user coordinates; worldToUser must already
     * exist.
     */
    public void setBorders(URL url) {
        massesBorder = GSHHSReader.readIt(url, true);
        for (LandMass lm : massesBorder) {
            lm.transformPoints(worldToUser);
        }
        repaint();
    }

    public void plotBorders(boolean b) {
        plotBorders = b;
        repaint();
    }

    public void removeBorders() {
        massesBorder = new ArrayList<LandMass>();
        repaint();
    }

    /**
     *
     * @param f GSHHS file in netcdf format
     * @param zoomLimit Zoom level limit, i.e. smallest zoomLevel at which these maps are to be used.
     * @throws IOException
     */
    public void addLandMass(File f, int zoomLimit) throws IOException {
        log.info("Loading tiled GSHHS land masses in netcdf format from file: " + f.getPath());
        ArrayList<Area> lma = GSHHSReader.getTileAreas(f);
        log.fine("Number of land masses in file: " + lma.size());

        // A second file with the same zoomLimit replaces the earlier set; the level of detail is
        // reselected at once and land plotting is turned on.
        landMassesLOD.put(zoomLimit, lma);
        setLandMassLOD();
        plotLand = true;
        repaint();
    }

    /**
     * Replaces the whole level-of-detail table without reselecting, so landMasses keeps its
     * previous set until the next zoom or plotLandMass call.
     */
    public void setLandMasses(TreeMap<Integer, ArrayList<Area>> lm) {
        landMassesLOD = lm;
        plotLand = true;
    }

    public TreeMap<Integer, ArrayList<Area>> getLandMasses() {
        return landMassesLOD;
    }

    /**
     * Reselects the level of detail on every call, so turning land on after zoom changes picks up
     * the right set.
     */
    public void plotLandMass(boolean b) {
        this.plotLand = b;
        setLandMassLOD();
        repaint();
    }

    // picks the land mass set with the largest zoom limit not above the current zoom level
    public void setLandMassLOD() {
        // With an empty table the current set is left as it is. The first, smallest key is the
        // fallback when the zoom level is below every limit: with keys 5, 12 and 20, level 14
        // picks 12 and level 3 picks 5.
        if (landMassesLOD.size() > 0) {
            int lodUse = landMassesLOD.keySet().iterator().next(); // pointer of 1st element in
                                                                   // landMassesLOD
            for (Integer zl : landMassesLOD.keySet()) {
                if (zoomLevel >= zl)
                    lodUse = zl;
            }
            log.info("using LOD: " + lodUse);
            landMasses = landMassesLOD.get(lodUse);
        }
    }

    /**
     * Coastline outlines are converted once to user coordinates, the same way borders are.
     */
    public void setLandMass(URL url) {
        massesCoast = GSHHSReader.readIt(url, false);
        for (LandMass lm : massesCoast) {
            lm.transformPoints(worldToUser);
        }
        repaint();
    }

    public void removeLandMass() {
        massesCoast = new ArrayList<LandMass>();
        repaint();
    }

    /**
     *
     * @param s a shape
     * @param c the color in which to fill the *interior* of the shape.
     */
    public void addShape(Shape s, Color c) {
        // Shapes are stored in lon/lat and converted at paint time; putting an equal shape again
        // only replaces its color and keeps its place in the drawing order.
        shapes.put(s, c);
    }

    /**
     * Deletes all shapes. These shapes will not be plotted.
     */
    public void clearShapes() {
        shapes.clear();
    }

    public void plotShapes(boolean b) {
        plotShapes = b;
    }

    /**
     * Each CSV line is read as name, lon, lat; lines whose numbers do not parse are skipped, and a
     * repeated name keeps its last position. Positions are stored in user coordinates, so
     * worldToUser must exist first.
     */
    private void loadCountries() throws IOException {
        countryNameMap = new HashMap<String, Point2D>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("images/CountryLabels.csv")))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] sa = line.split(",");
                try {
                    float lon = Float.parseFloat(sa[1]);
                    float lat = Float.parseFloat(sa[2]);
                    Point2D.Float Pt = new Point2D.Float(lon, lat);
                    worldToUser.transform(Pt, Pt);
                    countryNameMap.put(sa[0], Pt);
                } catch (NumberFormatException nfe) {
                    ;
                }
            }

        } catch (IOException ioe) {
            log.log(Level.WARNING, "Can't load Country Names from CountryNames.csv", ioe);
        }
    }

    /**
     * Holds longitudes and latitudes as parallel arrays that can grow by appending whole arrays.
     */
    public class PolyPoints {

        double[] lons;
        double[] lats;

        public PolyPoints() {
        }

        public void setLons(double[] lons) {
            this.lons = lons;
        }

        /**
         * The first call keeps the given array itself; later calls allocate a new array of the
         * combined length, so 3 stored values plus 2 added give 5 in their original order.
         */
        public void addLons(double[] somelons) {
            if (lons == null) {
                setLons(somelons);
                return;
            }
            int aLen = lons.length;
            int bLen = somelons.length;
            double[] c = new double[aLen + bLen];
            System.arraycopy(lons, 0, c, 0, aLen);
            System.arraycopy(somelons, 0, c, aLen, bLen);
            lons = c;
        }

        public double[] getLons() {
            return lons;
        }

        public void setLats(double[] lats) {
            this.lats = lats;
        }

        public void addLats(double[] somelats) {
            if (lats == null) {
                setLats(somelats);
                return;
            }
            int aLen = lats.length;
            int bLen = somelats.length;
            double[] c = new double[aLen + bLen];
            System.arraycopy(lats, 0, c, 0, aLen);
            System.arraycopy(somelats, 0, c, aLen, bLen);
            lats = c;
        }

        public double[] getLats() {
            return lats;
        }
    }

    /**
     * Turns country labels on or off, loading them on first use.
     *
     * @param useCountries
     */
    public void useCountries(boolean useCountries) {
        // Loading happens only while countryNameMap is null, so the CSV is read once even if
        // labels are toggled repeatedly.
        try {
            this.useCountries = useCountries;
            if ((countryNameMap == null))
                loadCountries();
            repaint();
        } catch (IOException ioe) {
            log.warning("Error loading country file.");
        }
    }


    /**
     * Reads the gzip-compressed resource as UTF-8 text, one comma-separated city per line: name,
     * lon, lat, two text fields and population.
     */
    private void loadCities() throws IOException {
        cities = new ArrayList<City>();
        InputStream is = null;
        final String citiesFilename = "cities5000strip.txt.gz";
        try {
            is = getClass().getResourceAsStream("images/" + citiesFilename);
            // A missing resource becomes an IOException, which useCities logs.
            if (is == null)
                throw new IOException("cities file: " + citiesFilename + "  not found");
            is = new GZIPInputStream(is);
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            cities.clear();
            String line;
            while ((line = br.readLine()) != null) {
                String[] lineArr = line.split(",");
                // Population is parsed first, so a bad line is logged and skipped before a City is
                // built; each kept city gets its user-coordinate point now.
                try {
                    double pop = Double.parseDouble(lineArr[5]);
                    City city = new City(lineArr[0], Double.parseDouble(lineArr[1]), Double
                            .parseDouble(lineArr[2]), lineArr[3], lineArr[4], pop);
                    Point2D.Double Pt = new Point2D.Double(city.getLon(), city.getLat());
                    worldToUser.transform(Pt, Pt);
                    city.setUserPt(Pt);

                    cities.add(city);
                } catch (NumberFormatException nfe) {
                    log.warning("error parsing city: " + line);
                }
            }
            // Sorting uses City's own ordering, which decides which 16 visible cities paint draws.
            Collections.sort(cities);
            log.info("number of cities: " + cities.size());
        } finally {
            // Closing the outer gzip stream also closes the resource stream it wraps.
            if (is != null)
                is.close();
        }
    }

    public void useCities(boolean useCities) {
        try {
            this.useCities = useCities;
            if (cities == null)
                loadCities();
            repaint();
        } catch (IOException ioe) {
            log.warning("Error loading cities file.");
        }
    }

    /**
     * Maps the zoom level to a population threshold: above 13 gives 0, 13 gives 200,000, 12 gives
     * 750,000, 11 gives 2,000,000, and any lower level gives 5,000,000.
     */
    private double getPopLim() {
        if (zoomLevel > 13)
            return 0;
        if (zoomLevel > 12)
            return 200000;
        if (zoomLevel > 11)
            return 750000;
        if (zoomLevel > 10)
            return 2000000;
        return 5000000;
    }

    /**
     * Keeps the array and converts each of the caller's paths in place to user coordinates, so the
     * caller's path objects change.
     */
    public void addTravelTime(GeneralPath[] tt) {
        travelTimePaths = tt;

        for (GeneralPath aPath : travelTimePaths) {
            aPath.transform(worldToUser);
        }
    }

    public void showTravelTime(boolean b) {
        plotTravelTimes = b;
    }

    /**
     * The lines are built once in lon/lat, the 180° meridian and the equator from 0 to 360, and
     * then converted to user coordinates; later calls only toggle the flag.
     */
    public void showGraticules(boolean b) {
        plotGraticules = b;
        if (plotGraticules && grats == null) {
            grats = new GeneralPath(Path2D.WIND_EVEN_ODD);
            grats.moveTo(180, -90);
            grats.lineTo(180, 90);
            grats.moveTo(0, 0);
            grats.lineTo(360, 0);
            grats.transform(worldToUser);
        }
    }

    /**
     * Adds a propogation grid to the map.
     *
     * @param propGrid
     * @return the color of the grid as an int to match it up with plotted energy values
     */
    public int addPropGrid(PropGrid propGrid) {
        // For a grid equal to one already held, the stored grid's color is returned and the
        // argument is not added; a new grid gets worldToUser, is appended, and its own color is
        // returned.
        if (propGridSet.contains(propGrid)) {
            for (PropGrid pg : propGridSet) {
                if (pg.equals(propGrid))
                    return pg.getRGB();
            }

        } else {
            propGrid.setTransform(worldToUser);
            propGridSet.add(propGrid);
        }
        return propGrid.getRGB();

    }

    /**
     * Does not repaint, so the grids remain on screen until the next paint.
     */
    public void clearPropGrids() {
        propGridSet.clear();
    }

    public void drawGrids(boolean dg) {
        drawGrids = dg;
        repaint();
    }

    public void drawSources(boolean b) {
        drawSources = b;
        repaint();
    }

    /**
     * Rescales the background image in place: each sample becomes sample * scaleFactor + offset.
     *
     * @param scaleFactor 1.0f means no change
     * @param offset added after scaling
     */
    public void setBackgroundBrightness(float scaleFactor, float offset) {
        // With a single factor the op scales every color band but not alpha, and filtering in
        // place makes repeated calls compound: factor 1.2 with offset 10 takes a sample of 100 to
        // 130, and a second call takes it to 166. The shared image changes for every canvas, and
        // no repaint is requested.
        RescaleOp brightnessOp = new RescaleOp(scaleFactor, offset, null);
        brightnessOp.filter(mSourceImage, mSourceImage);
    }

    /**
     * make the indicated source active and all others inactive
     *
     * @param sn String, name of source to make active
     */
    public void setActiveSingle(String sn) {
        // Every source is cleared first, so only sources with exactly this name end up active;
        // activeSource keeps its old value when no name matches.
        synchronized (boxes) {
            for (UnitSource aSource : boxes) {
                aSource.setActive(false);
                if (aSource.getName().equals(sn)) {
                    aSource.setActive(true);
                    activeSource = aSource;
                }
            }
            repaint();
        }
    }

    /**
     * toggle selection of unit source with name sn
     *
     * @param sn String, name of source to toggle active/not active
     */
    public void setActive(String sn) {
        // Toggles each source with this name, and fires the action even when none matched.
        for (UnitSource aSource : boxes) {
            if (aSource.getName().equals(sn)) {
                aSource.setActive(!aSource.isActive()); // set to opposite of previous value

            }
        }
        repaint();
        fireActionPerformed(sn);
    }

    /**
     *
     * @return the unit source that is active. If there are more than one source active, then it
     * returns the first unit source found that is active. Returns null if there is no source
     * active.
     */
    public UnitSource getActiveSingle() {
        // Returns the first active source in list order.
        for (UnitSource aSource : boxes) {
            if (aSource.isActive())
                return aSource;
        }
        return null;
    }

    /**
     * Makes active the sources whose names appear in sv, taking their alpha, and makes all
     * others inactive.
     *
     * @param sv a set of UnitSources
     */
    public void setActive(Collection<UnitSource> sv) {
        // Names, not object identity, link the two collections; each match also takes the input's
        // alpha, and activeSource ends as the last matched source in list order.
        try {
            for (UnitSource aSource : boxes) {
                aSource.setActive(false);
                for (UnitSource inputSource : sv) {
                    if (inputSource.getName().equals(aSource.getName())) {
                        aSource.setActive(true);
                        aSource.setAlpha(inputSource.getAlpha());
                        activeSource = aSource;
                    }
                }
            }
        } catch (ConcurrentModificationException cme) {
            // boxes was changed meanwhile; try again later
            waitSetActive(sv, 500);
        }
        // A retried call also repaints once from inside the retry, so it repaints twice.
        repaint();
    }

    /**
     * Sleeps on the calling thread, ignores an interrupt, and then runs setActive again from the
     * first source.
     */
    private void waitSetActive(Collection<UnitSource> sv, long wait) {
        try {
            Thread.sleep(wait);
        } catch (InterruptedException e) {
        }
        setActive(sv);
    }

    /**
     * Selects (and doesn't select others) all unit sources named in the SourceCombo
     *
     * @param sc the SourceCombo to get sources from
     */
    public void setActive(SourceCombo sc) {
        setActive(sc.getSources());
    }

    /**
     *
     * @return a list of all unit sources that are active.
     */
    public List<UnitSource> getActive() {
        // Builds a new list, so changes to the list itself do not affect the canvas; the sources
        // inside are the canvas's own objects.
        List<UnitSource> sv = new ArrayList<UnitSource>();
        for (UnitSource aSource : boxes) {
            if (aSource.isActive())
                sv.add(aSource);
        }
        return sv;
    }

    /**
     * @return the internal list of source boxes
     */
    public ArrayList<UnitSource> getSources() {
        // Returns the live list, not a copy; code that iterates it while paint may run should
        // synchronize on it as this class does.
        return boxes;
    }

    /**
     * Clears the internal list of source boxes and adds the contents of sources
     *
     * @param sources
     */
    public void setSources(Collection<UnitSource> sources) {
        // Each added source is converted to user coordinates in place, so the caller's objects
        // change, and worldToUser must already exist.
        synchronized (boxes) {
            boxes.clear();
            boxes.addAll(sources);
            for (UnitSource aSource : boxes) {
                aSource.transformPoints(worldToUser);
            }
        }
    }

    /**
     * Update the source with the same name.
     */
    public void updateSource(UnitSource updatedSource) {
        // Every entry with the same name is replaced by this one object, which is not converted
        // with worldToUser as setSources converts its input.
        synchronized (boxes) {
            // loop through all UnitSources stored in boxes
            for (int i = 0; i < boxes.size(); i++) {
                if (boxes.get(i).getName().equals(updatedSource.getName())) {
                    boxes.set(i, updatedSource);
                }
            }
        }
        repaint();
    }

    /**
     * @return a SourecCombo made of the sources that are active
     */
    public SourceCombo getActiveSourceCombo() {
        return new SourceCombo(getActive());
    }

    /**
     * The location can be set anywhere, but is only visible if within the displayed region.
     *
     * @param lon longitude in degrees
     * @param lat latitude in degrees
     */
    public void setEpicenter(double lon, double lat) {
        // epiLocImage takes lon/lat and is converted in place to user coordinates, then projected
        // into epiLocDisplay in device pixels.
        epiLocImage.x = lon;
        epiLocImage.y = lat;
        worldToUser.transform(epiLocImage, epiLocImage);
        imageTransform.transform(epiLocImage, epiLocDisplay);

        // this is the epicenter, draw it on the map
        Point2D.Double pt = new Point2D.Double(lon, lat);
        worldToUser.transform(pt, pt);
        // this is the border of the start star shape
        // 0.3141592653589793 is just pi/10
        epicenter = new StarShape(pt.x, pt.y, 0.5, 0.25, 5, 0.3141592653589793);
        repaint();
    }

    /**
     * Sets the selection mode.
     *
     * @param m the mode to set; in mode 0 double clicking a source deactivates the previously
     * active one
     */
    public void setMode(int m) {
        selectMode = m;
    }

    public UnitSource getMostRecentlyClicked() {
        return mostRecentlyClicked;
    }

    public void setMostRecentlyClicked(UnitSource us) {
        mostRecentlyClicked = us;
    }

    /**
     * Clears the list without taking its lock, and leaves activeSource and mostRecentlyClicked as
     * they were.
     */
    public void clearUnitSources() {
        boxes.clear();
        log.info("cleared all unit sources");

        repaint();
    }

    /**
     * Sorts by UnitSource's own ordering, without locking or repainting.
     */
    public void sortSourcesByName() {
        Collections.sort(boxes);
    }

    /**
     * Visible region for the whole component.
     */
    public Range2D getRegion() {
        return getRegion(0, 0, getWidth(), getHeight());
    }

    /**
     * Takes two device corners, (x0, y0) at the top left and (x1, y1) at the bottom right, and
     * undoes imageTransform and then worldToUser on both. The Range2D gets the left longitude, the
     * lower corner's latitude, and the longitude and latitude spans.
     */
    public Range2D getRegion(double x0, double y0, double x1, double y1) {
        double[] ul = new double[4];
        ul[0] = x0;
        ul[1] = y0;
        ul[2] = x1;
        ul[3] = y1;
        try {
            imageTransform.inverseTransform(ul, 0, ul, 0, 2);
            worldToUser.inverseTransform(ul, 0, ul, 0, 2);
        } catch (NoninvertibleTransformException ex) {
            ex.printStackTrace();
        }

        // Example: with a 3600 x 1800 world image at scale 1 and no translation, corners (0, 0)
        // and (800, 400) become lon 0 to 80 and lat 90 to 50, giving Range2D(0, 50, 80, 40).
        return new Range2D(ul[0], ul[3], ul[2] - ul[0], ul[1] - ul[3]);
    }

    /**
     * Creates a Rectangle2D from the image extents using world coordinates as opposed to device
     * coordinates. This lets you know the what region of the map is contained in the device
     * coordinate extents of the map.
     *
     * @return the rect
     */
    public Rectangle2D.Double getWindowExtents() {
        // Inverts the two corners the same way getRegion does, for the whole component, and
        // returns a rectangle whose y is the south-edge latitude and whose height is positive.
        Point2D ul = new Point2D.Double(0, 0);
        Point2D lr = new Point2D.Double(getWidth(), getHeight());
        try {
            ul = imageTransform.inverseTransform(ul, null);
            ul = worldToUser.inverseTransform(ul, null);
            lr = imageTransform.inverseTransform(lr, null);
            lr = worldToUser.inverseTransform(lr, null);
        } catch (NoninvertibleTransformException ex) {
            ex.printStackTrace();
        }

        return new Rectangle2D.Double(ul.getX(), lr.getY(), lr.getX() - ul.getX(), ul.getY()
                - lr.getY());
    }

    /**
     * Fits the lon/lat box to the component with one scale for both axes, the smaller of the two
     * fits, so the whole box shows and the spare space on the other axis is split evenly on both
     * sides.
     */
    public void zoomTo(double minLon, double maxLon, double minLat, double maxLat) {
        Point2D.Double minPt = new Point2D.Double(minLon, minLat);
        Point2D.Double maxPt = new Point2D.Double(maxLon, maxLat);
        worldToUser.transform(minPt, minPt);
        worldToUser.transform(maxPt, maxPt);
        double deltaLon = maxPt.x - minPt.x;
        // User y grows downward, so the south corner has the larger y and this difference is
        // positive.
        double deltaLat = minPt.y - maxPt.y;
        double scaleX = getWidth() / deltaLon;// user to device transform scale for Xaxis
        double scaleY = getHeight() / deltaLat;
        double scale = 1.0;
        if (scaleX >= scaleY)
            scale = scaleY;
        else
            scale = scaleX;
        imageTransform.setToScale(scale, scale);
        // Example: an 800 x 400 window and a box 400 x 100 user units in size give scaleX 2 and
        // scaleY 4, so the scale is 2; the height then shows 400 / 2 = 200 units, and the box is
        // moved down by (200 - 100) / 2 = 50 units to center it.
        if (scaleX == scaleY) {
            imageTransform.translate(-minPt.x, -maxPt.y);
        } else if (scaleX > scaleY) {
            // have the new map in the center of the window in the X direction
            imageTransform.translate(-(minPt.x - (getWidth() / scaleY - deltaLon) / 2), -maxPt.y);
        } else {
            imageTransform.translate(-minPt.x, -(maxPt.y - (getHeight() / scaleX - deltaLat) / 2));
        }
        // The level is rounded from the exact scale and clamped, so a later zoomIn steps from that
        // rounded level rather than from this scale.
        zoomLevel = scaleToZoomLevel(scale);
        setLandMassLOD();
        imageTransform.transform(epiLocImage, epiLocDisplay);
        // The property change carries null old and new values, so listeners have to ask the canvas
        // for the new region.
        firePropertyChange("region", null, null);
        repaint();
    }

    /** Zoom such that view region equals entire world (the background image's extent). */
    public void zoomToFull() {
        zoomTo(mImageCoordinates.getMinX(), mImageCoordinates.getMaxX(), mImageCoordinates.getMinY(),
                mImageCoordinates.getMaxY());
    }

    /**
     * Keeps the current zoom level and moves the view so (lon, lat) sits at the window center:
     * half the window size, divided by the scale, is subtracted from the point in user units.
     */
    public void zoomTo(double lon, double lat) {
        Point2D.Double Pt = new Point2D.Double(lon, lat);
        worldToUser.transform(Pt, Pt);
        double scale = zoomLevelToScale(zoomLevel);
        Pt.x -= (1 / scale) * getWidth() / 2;
        Pt.y -= (1 / scale) * getHeight() / 2;
        imageTransform.setToScale(scale, scale);
        imageTransform.translate(-Pt.x, -Pt.y);
        imageTransform.transform(epiLocImage, epiLocDisplay);
        setLandMassLOD();
        firePropertyChange("region", null, null);
        repaint();
    }

    /**
     * Sets an absolute scale around the window center: the center is moved to the origin, the
     * current scale is divided out, the new scale is applied, and the center is moved back, so the
     * map point at the center stays put.
     */
    private void zoom( double scale ) {
        double dw = getWidth() / 2.0,
                dh = getHeight() / 2.0,
                sx=imageTransform.getScaleX(),
                sy=imageTransform.getScaleY();
        imageTransform.preConcatenate( AffineTransform.getTranslateInstance( -dw, -dh ) );
        imageTransform.preConcatenate( AffineTransform.getScaleInstance( 1/sx,1/sy ) );
        imageTransform.preConcatenate( AffineTransform.getScaleInstance( scale, scale ) );
        imageTransform.preConcatenate( AffineTransform.getTranslateInstance( dw, dh ) );
        imageTransform.transform(epiLocImage, epiLocDisplay);
        // zoomLevel is recomputed from the scale, which also replaces font.
        zoomLevel = scaleToZoomLevel(scale);
        log.info("zoom level: " + zoomLevel + " of " + maxZoomLevel);
        setLandMassLOD();
        firePropertyChange("region", null, null);
        repaint();
    }

    /**
     * Clamps to the range 1 to maxZoomLevel, not to minZoomLevel, and stores the level before
     * turning it into a scale.
     */
    public void zoom(int lvl) {
        if (lvl < 1)
            lvl = 1;
        if (lvl > maxZoomLevel)
            lvl = maxZoomLevel;
        zoomLevel = lvl;
        zoom(zoomLevelToScale(zoomLevel));
    }

    public void zoomIn() {
        // Past the maximum, the level is clamped and nothing is redrawn; otherwise the map
        // rescales around the window center.
        zoomLevel++;
        if (zoomLevel > maxZoomLevel) {
            zoomLevel = maxZoomLevel;
            return;
        }
        zoom(zoomLevel);
    }

    public void zoomOut() {
        zoomLevel--;
        if (zoomLevel < minZoomLevel) {
            zoomLevel = minZoomLevel;
            return;
        }
        zoom(zoomLevel);
    }

    /**
     * zoomMidPt is recomputed as half the span between the limits, so limits 5 and 31 give ceil(26
     * / 2.0) = 13, which shifts the scale of every level.
     */
    public void setMaxZoomLevel(int zl) {
        maxZoomLevel = zl;
        zoomMidPt = (int) Math.ceil((maxZoomLevel - minZoomLevel) / 2.0);
    }

    public int getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public void setMinZoomLevel(int zl) {
        minZoomLevel = zl;
        zoomMidPt = (int) Math.ceil((maxZoomLevel - minZoomLevel) / 2.0);
    }

    public int getMinZoomLevel() {
        return minZoomLevel;
    }

    /**
     * convert from scale value to zoom level
     *
     * @param s zoom scale
     * @return the corresponding zoom level
     */
    private int scaleToZoomLevel(double s) {
        // Rounds the base-1.5 log of the scale and adds zoomMidPt: with zoomMidPt 16, scale 2.25
        // gives 2 + 16 = 18, and scale 0.5 gives rint(-1.71) = -2, so 14; the result is then
        // clamped to the limits. As a side effect font becomes Arial at twice the level in points.
        int result = (int) Math.rint(Math.log(s) / Math.log(1.5)) + zoomMidPt;
        if (result > maxZoomLevel)
            result = maxZoomLevel;
        if (result < minZoomLevel)
            result = minZoomLevel;
        font = new Font("Arial", Font.PLAIN, result * 2);
        return result;
    }

    /**
     * convert from zoom level to scale value
     *
     * @param zl zoom level
     * @return the corresponding zoom scale
     */
    private double zoomLevelToScale(int zl) {
        // Also resets font to Arial at twice the level, so callers that only need the scale, paint
        // among them, change the label font too; level 18 with zoomMidPt 16 gives 1.5^2 = 2.25.
        font = new Font("Arial", Font.PLAIN, zl * 2);
        double scale = zl - zoomMidPt;
        return Math.pow(1.5, scale);
    }

    /**
     * Moves the map so the user point under (lastX, lastY) ends up under (x, y): both device
     * points are inverted, and imageTransform is translated by their difference in user units. The
     * rubber band moves by the same number of pixels, and any failure is ignored before the
     * repaint.
     */
    private void pan(int x, int y) {
        Point2D xy = null, lxy = null;
        try {
            xy = imageTransform.inverseTransform(new Point(x, y), xy);
            lxy = imageTransform.inverseTransform(new Point(lastX, lastY), lxy);
            imageTransform.translate(xy.getX() - lxy.getX(), xy.getY() - lxy.getY());
            imageTransform.transform(epiLocImage, epiLocDisplay);
            if (rubberRectDraw != null) {
                rubberRectDraw.x += x - lastX;
                rubberRectDraw.y += y - lastY;
            }
        } catch (Exception e) {
        }
        repaint();
    }

    private void panRight() {
        // A target to the left of lastX slides the map left, showing more of the east side. lastX
        // itself is not changed, so each timer repeat shifts the map by another 15 pixels.
        int x = lastX - 15;
        int y = lastY;
        lastPan = PAN_RIGHT;
        pan(x, y);
    }

    private void panLeft() {
        int x = lastX + 15;
        int y = lastY;
        lastPan = PAN_LEFT;
        pan(x, y);
    }

    private void panUp() {
        int x = lastX;
        // A target below lastY slides the map down, showing more of the north side.
        int y = lastY + 15;
        lastPan = PAN_UP;
        pan(x, y);
    }

    private void panDown() {
        int x = lastX;
        int y = lastY - 15;
        lastPan = PAN_DOWN;
        pan(x, y);
    }

    /**
     * Called by panTimer; repeats whichever direction ran last, and logs any value it does not
     * know.
     */
    private void repeatPan() {
        switch (lastPan) {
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

    public void addActionListener(ActionListener l) {
        actionListenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        actionListenerList.remove(ActionListener.class, l);
    }

    protected void fireActionPerformed(String sn) {
        // Guaranteed to return a non-null array
        Object[] listeners = actionListenerList.getListenerList();
        // Process the listeners last to first, notifying those
        // that are interested in this event
        ActionEvent e = null;

        // The listener list stores a class and a listener in alternating slots, so stepping by 2
        // from the end visits each listener, newest first; the event is built only once, for the
        // first matching listener.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                if (e == null) {
                    String actionCommand = sn;
                    e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
                }
                ((ActionListener) listeners[i + 1]).actionPerformed(e);
            }
        }
    }

    /**
     * Takes effect at the next repaint; no repaint is requested here.
     */
    public void drawSitesOn() {
        drawSites = true;
    }// end method drawSitesOn

    public void drawSitesOff() {
        drawSites = false;
    }// end method drawSitesOff

    /**
     * put coordinates located in Point2D array into Rectangle2D object
     *
     * @param Pts Point2D array representing grid to be drawn
     * @return Rectangle2D object representing grid
     */
    private Rectangle2D.Double setGrid(Point2D.Double[] Pts) {
        // Needs at least four points, which are converted to user coordinates in place, changing
        // the caller's array. The rectangle starts at Pts[3], its width is Pts[1].x - Pts[0].x and
        // its height is Pts[1].y - Pts[2].y, all measured after conversion.
        Rectangle2D.Double gridPoly = new Rectangle2D.Double();
        Point2D.Double Pt = new Point2D.Double();
        for (int i = 0; i < Pts.length; i++) {
            Pt.x = Pts[i].x;
            Pt.y = Pts[i].y;
            worldToUser.transform(Pt, Pt);
            Pts[i].x = Pt.x;
            Pts[i].y = Pt.y;
        }
        gridPoly.x = Pts[3].x; // just using the minimum x, y and values to fill Rectangle
        gridPoly.y = Pts[3].y;
        gridPoly.width = Pts[1].x - Pts[0].x; // max X value minus min X value
        gridPoly.height = Pts[1].y - Pts[2].y; // max Y value minus min Y value
        return gridPoly;
    }

    /**
     * Set aGrid points based on input array of Point2Ds
     *
     * @param Pts an array of Point2D objects used to construct the A poly
     */
    public void setGridA(Point2D.Double[] Pts, String sn) {
        // The site name is shared by all three grids; only the A grid's label shows it, using
        // whichever name was set last.
        siteName = sn;
        aGridPoly = setGrid(Pts);
        repaint();
    }// end method setGridA

    /**
     * Set bGrid points based on input array of Point2Ds
     *
     * @param Pts an array of Point2D objects used to construct the B poly
     */
    public void setGridB(Point2D.Double[] Pts, String sn) {
        siteName = sn;
        bGridPoly = setGrid(Pts);
        repaint();
    }// end method setGridB

    /**
     * Set cGrid points based on input array of Point2Ds
     *
     * @param Pts an array of Point2D objects used to construct the C poly
     * @param sn site name for the grid label
     */
    public void setGridC(Point2D.Double[] Pts, String sn) {
        siteName = sn;
        cGridPoly = setGrid(Pts);
        repaint();
    }// end method setGridC

    /**
     * Takes any lon/lat rectangle and stores its user-coordinate outline as the propagation grid
     * drawn with the site grids.
     */
    public void setGrid0(Rectangle2D r) {
        propGridPoly = worldToUser.createTransformedShape(r);
        repaint();
    }

    /**
     * Stores the list itself and gives each buoy its user-coordinate point, which paint and the
     * double-click hit test rely on.
     */
    void setBuoyLocs(List<Buoy> v) {
        buoys = v;
        for (Buoy b : buoys) {
            Point2D.Double Pt = new Point2D.Double(b.getLongitude(), b.getLatitude());
            worldToUser.transform(Pt, Pt);
            b.setUserPt(Pt);
        }
        repaint();
    }// end method setBuoyLocs

    /**
     * Refuses to turn plotting on before setBuoyLocs, because paint iterates the buoy list.
     */
    void plotBuoyLocsOn() {
        if (buoys == null) {
            log.warning("EventEditor: call setBuoyLocs(Vector) before calling plotBuoyLocsOn()");
            plotBuoys = false;
            return;
        }
        plotBuoys = true;
        repaint();
    }// end method plotBuoyLocsOn

    public Point2D getPointerLocation() {
        return pointerLocation;
    }

    private void updatePointerLocation(int x, int y) {
        // Integer.MIN_VALUE marks that the pointer has left the canvas, and gives a null location.
        if (x == Integer.MIN_VALUE) {
            pointerLocation = null;
        } else {
            // The same Point2D is reused and converted in place from device pixels to lon/lat, so
            // listeners that keep it will see it change on the next move.
            if (pointerLocation == null) {
                pointerLocation = new Point2D.Double(x, y);
            } else {
                pointerLocation.x = x;
                pointerLocation.y = y;
            }
            try {
                imageTransform.inverseTransform(pointerLocation, pointerLocation);
                worldToUser.inverseTransform(pointerLocation, pointerLocation);
            } catch (NoninvertibleTransformException e) {
            }
        }
        // With a null old value the change is fired on every call.
        firePropertyChange("pointerLocation", null, pointerLocation);
    }

    public boolean isRubberbanding() {
        return rubberBanding;
    }

    public void setRubberbanding(boolean b) {
        rubberBanding = b;
    }

    public Range2D getRubberbandRegion() {
        // Passes the band's device corners to getRegion, and returns null only when rubberRectDraw
        // is null.
        return rubberRectDraw != null ? getRegion(rubberRectDraw.x, rubberRectDraw.y,
                rubberRectDraw.width + rubberRectDraw.x, rubberRectDraw.height + rubberRectDraw.y)
                : null;
    }

    /**
     * Projects the lon/lat box to device pixels; north has the smaller y, so the height comes out
     * negative until flipRect makes it positive. The band shows at once, and the next mouse
     * release reports its region.
     */
    public void setRubberbandRegion(double minlon, double maxlon, double minlat, double maxlat) {
        Point2D.Double ll = new Point2D.Double(minlon, minlat);
        Point2D.Double ur = new Point2D.Double(maxlon, maxlat);

        worldToUser.transform(ur, ur);
        worldToUser.transform(ll, ll);
        imageTransform.transform(ur, ur);
        imageTransform.transform(ll, ll);

        rubberRectDraw = new Rectangle2D.Double(ll.x, ll.y, ur.x - ll.x, ur.y - ll.y);
        flipRect(rubberRectDraw);

        rubberBanding = true;
        repaint();

    }

    /**
     * flip the rect so that width and height values are positive
     *
     * @param re a rectangle2d which may have width and height values less than zero
     */
    public void flipRect(Rectangle2D.Double re) {
        // Example: x 100 with width -30 becomes x 70 with width 30, covering the same pixels.
        if (re.width < 0) {
            re.x += re.width;
            re.width *= -1;
        }
        if (re.height < 0) {
            re.y += re.height;
            re.height *= -1;
        }
    }

    void plotBuoyLocsOff() {
        plotBuoys = false;
        repaint();
    }// end method plotBuoyLocsOff

    private void fireBuoyChange(Buoy oldbuoy, Buoy newbuoy) {
        firePropertyChange("buoy", oldbuoy, newbuoy);
    }

    /**
     * Handles presses on the buttons and rubber-band starts, releases that end drags, held pans or
     * bands, clicks that select sources or buoys or show source info, and wheel zooming.
     */
    private class MapMouseListener extends MouseAdapter implements MouseWheelListener {

        /**
         * One info window, reused across control-clicks and closed on the next press.
         */
        public SourceInfoFrame sourceInfoWindow = null;

        @Override
        public void mouseEntered(MouseEvent e) {
            ((MapCanvas) e.getSource()).requestFocusInWindow();
        }

        @Override
        public void mouseExited(MouseEvent e) {
            updatePointerLocation(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Each release has one outcome, checked in order: the end of a drag pan, the end of a
            // held pan button, or the end of a rubber band.
            if (dragTriggered) {
                firePropertyChange("region", null, null);
                dragTriggered = false;
                return;
            }
            if (panTimer.isRunning()) {
                panTimer.stop();
                firePropertyChange("region", null, null);
                return;
            }

            // process rubberbanding
            if (rubberBanding) {
                // The band stays in rubberRectDraw, so getRubberbandRegion can still report it
                // after banding ends.
                rubberBanding = false;
                firePropertyChange("rubberbandRegion", null, getRubberbandRegion());
                repaint();
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // The press position is where later drag pans and button pans measure from.
            lastX = e.getX();
            lastY = e.getY();
            dragTriggered = false;
            rubberBanding = false;
            if (sourceInfoWindow != null) {
                sourceInfoWindow.setVisible(false);
                sourceInfoWindow.dispose();
                sourceInfoWindow = null;
                repaint();
            }
            // shift-press starts rubber banding
            if ((e.getModifiersEx() & (MouseEvent.SHIFT_DOWN_MASK)) == (MouseEvent.SHIFT_DOWN_MASK)) {
                // Starts a tiny band at the press point, which mouseDragged then grows. Shift is
                // tested before the buttons, so a shift-press on a button starts a band.
                rubberRectDraw.x = e.getX();
                rubberRectDraw.y = e.getY();
                rubberRectDraw.width = .01;
                rubberRectDraw.height = .01;
                rubberBanding = true;
                return;
            }

            Point2D.Double Pt = new Point2D.Double(e.getX(), e.getY());
            // Button rectangles are tested in device pixels; the first hit acts and ends the press
            // handling.
            if (zoomInRect.contains(Pt)) {
                zoomIn();
                return;
            }
            if (zoomOutRect.contains(Pt)) {
                zoomOut();
                return;
            }
            if (panUpRect.contains(Pt)) {
                // A pan button pans once right away, and the timer repeats that pan until release.
                panUp();
                panTimer.start();
                return;
            }
            if (panDownRect.contains(Pt)) {
                panDown();
                panTimer.start();
                return;
            }
            if (panLeftRect.contains(Pt)) {
                panLeft();
                panTimer.start();
                return;
            }
            if (panRightRect.contains(Pt)) {
                panRight();
                panTimer.start();
                return;
            }
        } // end method mousePressed

        @Override
        public void mouseClicked(MouseEvent e) {
            Point2D.Double Pt = new Point2D.Double(e.getX(), e.getY());
            // Control-click or a popup trigger shows info for the first source under the pointer;
            // otherwise only a double click acts.
            if (e.isControlDown() || e.isPopupTrigger()) {
                try {
                    imageTransform.inverseTransform(Pt, Pt);
                } catch (NoninvertibleTransformException ex) {
                    log.log(Level.WARNING, "Error getting transform", ex);
                    return;
                }
                for (UnitSource aSource : boxes) {
                    if (aSource.contains(Pt)) {
                        showSourceInfo(e, aSource);
                        break;
                    }
                } // end for

            } else if (e.getClickCount() == 2) {
                try {
                    imageTransform.inverseTransform(Pt, Pt);
                } catch (NoninvertibleTransformException ex) {
                    log.log(Level.WARNING, "Error getting transform", ex);
                    return;
                }

                // Buoys are tested before sources, so a double click on a buoy toggles only that
                // buoy. The event's old value is a new empty Buoy, not the buoy's prior state.
                if (plotBuoys) {
                    for (Buoy b : buoys) {
                        if (b.getUserCircle().contains(Pt)) {
                            Buoy oldbuoy = new Buoy();
                            b.setSelected(!b.isSelected());
                            fireBuoyChange(oldbuoy, b);
                            repaint();
                            return;
                        }
                    }
                }
                if (drawSources) {
                    String name = null;
                    for (UnitSource aSource : boxes) {
                        if (aSource.contains(Pt)) {
                            mostRecentlyClicked = aSource;
                            aSource.setActive(!aSource.isActive()); // toggle

                            // Mode 0 keeps one source active: clicking B while A is active turns B
                            // on, A off, and makes B the activeSource; clicking A again turns it
                            // off and leaves activeSource null.
                            if (selectMode == 0) {
                                if (activeSource != null)
                                    activeSource.setActive(false);
                                activeSource = aSource.isActive() ? aSource : null;
                            }

                            repaint();
                            name = aSource.getName();
                            break;
                        }
                    }
                    // The action fires only when a source was hit, and carries that source's name.
                    if (name != null) {
                        fireActionPerformed(name);
                    }
                    return;
                }

            } // end else
        } // end method mouseClicked

        /**
         * Places the window at the click's screen position, found from the component's screen
         * location plus the event offset.
         */
        private void showSourceInfo(MouseEvent e, UnitSource aSource) {
            if (sourceInfoWindow == null) {
                sourceInfoWindow = new SourceInfoFrame();
            }
            sourceInfoWindow.setSource(aSource);
            Point p = ((JComponent) e.getSource()).getLocationOnScreen();
            sourceInfoWindow.setLocation(p.x + e.getX(), p.y + e.getY());
            sourceInfoWindow.setVisible(true);
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            // Wheel zoom is ignored while an info window is open.
            if (sourceInfoWindow != null) {
                return;
            }
            int ticks = e.getWheelRotation();
            // One zoom step for each two wheel notches, rounded up: 1 notch gives 1 step, 3 give
            // 2, and -4 gives 2 zoom-ins.
            for (int i = 0; i < Math.abs(ticks); i += 2) {
                if (ticks < 0)
                    zoomIn();
                else if (ticks > 0)
                    zoomOut();
            }

        }
    } // end class MapMouseListener

    /**
     * Turns drags into rubber-band growth or panning, and pointer moves into location updates and
     * source highlighting.
     */
    private class MapMouseMotionListener extends MouseMotionAdapter {

        public MapMouseMotionListener() {
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            int x = e.getX();
            int y = e.getY();
            // mode: rubberbanding
            if (rubberBanding) {
                // Width and height are measured from the band's stored corner, and flipRect then
                // keeps them non-negative before the repaint.
                rubberRectDraw.width = x - rubberRectDraw.x;
                rubberRectDraw.height = y - rubberRectDraw.y;
                flipRect(rubberRectDraw);
                repaint();
            } // mode: panning
            else {
                // pan reads lastX and lastY before they are advanced below, so each drag event
                // moves the map by the distance since the previous event.
                pan(x, y);
                dragTriggered = true;
            }
            lastX = x;
            lastY = y;
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // The location is updated on every move, even while banding or after a drag.
            updatePointerLocation(e.getX(), e.getY());

            if (rubberBanding || dragTriggered) {
                return;
            }
            if (drawSources) {

                Point2D.Double Pt = new Point2D.Double(e.getX(), e.getY());
                try {
                    imageTransform.inverseTransform(Pt, Pt);
                } catch (NoninvertibleTransformException ex) {
                    ex.printStackTrace();
                }
                // Each source is cleared and then highlighted if it contains the pointer, so
                // overlapping sources all highlight; a repaint follows every move.
                for (UnitSource aSource : boxes) {
                    aSource.setHighlight(false);
                    if (aSource.contains(Pt)) {
                        aSource.setHighlight(true);
                    }
                }
                repaint();
            }
        }

    }

    /**
     * Releases the shared image, so every canvas loses its background, not only this one.
     */
    public void destroy() {
        // release the image
        mSourceImage = null;
    }
}
