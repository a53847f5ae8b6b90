package gov.priretec.tsunami.websift.ee;

import gov.priretec.tsunami.websift.propdb.PropagationDatabase;
import gov.priretec.tsunami.websift.propdb.UnitSource;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;

public class TiledMapCanvas extends JComponent {

    // Image array...
    Image[][] imArray = new Image[3][3];
    private double currentX = 0;
    private double currentY = 0;
    private double previousX = 0;
    private double previousY = 0;
    private int currentTileI = 1;
    private int currentTileJ = 1;
    private int numTileI = 0;
    private int numTileJ = 0;
    private int tileImageWidth = 0;
    private int tileImageHeight = 0;
    private int imWidth = 0;
    private int imHeight = 0;
    private double[] zoom = {0.4, 0.6, 0.8, 1d, 2d, 4d, 8d, 16d, 32d, 64d, 128d};
    private int zoomLevel = 3; // Start zoomed out....
    private String zoomRes = "";
    private AffineTransform worldToUser;
    private Point2D epi;
    private StarShape epicenter = new StarShape(0, 0, 15, 5, 4);
    private Color epiColor = new Color(250, 250, 15);
    private ArrayList<LandMass> massesCoast = new ArrayList<LandMass>();
    private ArrayList<LandMass> massesBorder = new ArrayList<LandMass>();
    private static final Color ColorLand = new Color(245, 202, 81);
    private Rectangle2D dateline = new Rectangle2D.Double();
    private Rectangle2D equator = new Rectangle2D.Double();
    private Rectangle2D outline = new Rectangle2D.Double();
    // DataBase
    private static final PropagationDatabase propdb = PropagationDatabase.getInstance();
    private final ArrayList<UnitSource> boxes = new ArrayList<UnitSource>();

    public TiledMapCanvas() {
        ImageIO.setUseCache(false);
        // Load map layer...
        loadBackground();
        // Add Mouse listeners...
        addMouseMotionListener(new MapMouseMotionListener());
        addMouseListener(new MapMouseListener());
        addMouseWheelListener(new MapMouseWheelListener());
    }

    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        //set the alpha interpolation
        g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

        // Draw the 3x3 block of loaded tiles with the current pan and zoom
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                AffineTransform at = new AffineTransform(getCurrentTransform());
                at.translate(tileImageWidth * ((currentTileI + i) - 1), tileImageHeight * ((currentTileJ + j) - 1));
                g2.drawImage(imArray[i][j], at, null);
            }
        }
        // Draw some red squares around the base image..
        g2.setColor(Color.RED);
        g2.draw(getCurrentTransform().createTransformedShape(outline));
        // draw the dateline and the equator
        g2.draw(getCurrentTransform().createTransformedShape(dateline));
        g2.draw(getCurrentTransform().createTransformedShape(equator));
        // draw current propagation database unit source boxes
        synchronized (boxes) {
            for (UnitSource us : boxes) {
                // First transformation takes geographical coords to pixel coords and the
                // second transformation moves from pixel to panel coords, so we can draw...
                g2.draw(getCurrentTransform().createTransformedShape(worldToUser.createTransformedShape(us)));
            }
        }
        // Draw land masses
        g2.setColor(ColorLand);
        for (LandMass lm : massesCoast) {
            g2.draw(getCurrentTransform().createTransformedShape(worldToUser.createTransformedShape(lm)));
        }
        // Draw country/state borders
        g2.setColor(Color.CYAN);
        for (LandMass lm : massesBorder) {
            g2.draw(getCurrentTransform().createTransformedShape(worldToUser.createTransformedShape(lm)));
        }
        // Draw epicenter
        g2.setColor(epiColor);
        g2.fill(getCurrentTransform().createTransformedShape(worldToUser.createTransformedShape(epicenter)));

        g2.setColor(Color.BLACK);
        g2.draw(getCurrentTransform().createTransformedShape(worldToUser.createTransformedShape(epicenter)));
    }

    @Override
    public void update(Graphics g) {
        paint(g);
    }

    public void loadBackground() {
        int startidx = currentTileI;
        int startjdx = currentTileJ;
        int count = 0;
        int oldImageHeight = imHeight;
        int oldImageWidth = imWidth;
        String test = "";

        // which tiles are to be loaded
        switch (zoomLevel) {
            case 0:
            case 1:
            case 2:// 32km
                numTileI = 3;
                numTileJ = 3;
                imWidth = 1350;
                imHeight = 675;
                tileImageWidth = 450;
                tileImageHeight = 225;
                test = "32km";
                break;
            case 3:
            case 4:
            case 5:// 16km
                numTileI = 9;
                numTileJ = 5;
                imWidth = 2700;
                imHeight = 1350;
                tileImageWidth = 300;
                tileImageHeight = 300;
                test = "16km";
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:// 8km
                numTileI = 18;
                numTileJ = 9;
                imWidth = 5400;
                imHeight = 2700;
                tileImageWidth = 300;
                tileImageHeight = 300;
                test = "8km";
                break;
        }
        System.out.println("here1");
        // if the resolution is already displayed, then no loading necessary
        if (zoomRes.equals(test)) {
            return;
        }
        //otherwise assign the current zoomRes to the resolution desired
        zoomRes = test;
        System.out.println(zoomRes);
        // check starting indices for bounds errors...
        if (startidx <= 0) {
            startidx = 1;
        }
        if (startidx >= (numTileI - 1)) {
            startidx = numTileI - 1;
        }
        if (startjdx <= 0) {
            startjdx = 1;
        }
        if (startjdx >= (numTileJ - 1)) {
            startjdx = numTileJ - 1;
        }
        // clear out current image array
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                imArray[i][j] = null;
            }
        }
        System.gc();
        // load in new tiles
        try {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    count = (startidx + i - 1) + numTileI * (startjdx + j - 1);
                    System.out.println("count: " + count);
                    if (ImageIO.getUseCache()) {
                        System.out.println("CACHING!!!!!!!!!!!!!");
                    }
                    imArray[i][j] = ImageIO.read(new URL(String.format("file:///Users/mapuser/tsunami/GlobalImages/BlueMarble/tiles_%s/tile_%03d.jpg", zoomRes, count)));
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // allow the tiles for this resolution to be loaded again
            zoomRes = "";
        }

        // rescale and recalculate position
        updateWorldTransform(imWidth, imHeight);
        // Recalculate position given change in resolution
        currentX = currentX * oldImageWidth / imWidth;
        currentY = currentY * oldImageHeight / imHeight;
        // set the red bounding square sizes and the dateline sizes
        outline = new Rectangle2D.Double(0, 0, imWidth, imHeight);
        dateline = new Rectangle2D.Double(0, 0, imWidth / 2.0, imHeight);
        equator = new Rectangle2D.Double(0, 0, imWidth, imHeight / 2.0);
    }

    /**
     * Make a transform to change the coordinate system from lat-lon to image
     * coordinates. Assumes that the image spans from -180 to 180 degrees
     * longitude, and from 90 to -90 degrees latitude.
     *
     * @param imageWidth image width in pixels
     * @param imageHeight image height in pixels
     */
    public void updateWorldTransform(int imageWidth, int imageHeight) {

        double sx = (double) imageWidth / 360.0;
        double sy = -(double) imageHeight / 180.0;
        worldToUser = new AffineTransform(sx, 0.0, 0.0, sy,
                0, -90d * sy);
    }

    /**
     * Read coastline data from a GSHHS <em>.b</em> file
     *
     * @param url
     */
    public void setLandMass(URL url) {
        massesCoast = GSHHSReader.readIt(url, false);
        repaint();
    }

    public void removeLandMass() {
        massesCoast = new ArrayList<LandMass>();
        repaint();
    }

    /**
     * Read WDB border data from a WDB <em>.b</em> file.
     *
     * @param url
     */
    public void setBorders(URL url) {
        massesBorder = GSHHSReader.readIt(url, true);
        repaint();
    }

    public void removeBorders() {
        massesBorder = new ArrayList<LandMass>();
        repaint();
    }

    public void setEpicenter(double lon, double lat) {
        epicenter = new StarShape(lon, lat, 1, 0.33, 5, Math.PI / 2);
    }

    /**
     * Translate from panel coordinates to image coordinates.
     *
     * @param panelX x of a point in panel coordinates
     * @param panelY y of a point in panel coordinates
     * @return the same point in image coordinates, or null if the transform
     * cannot be inverted
     */
    private Point2D getTranslatedPoint(double panelX, double panelY) {
        AffineTransform tx = getCurrentTransform();
        Point2D point2d = new Point2D.Double(panelX, panelY);
        try {
            return tx.inverseTransform(point2d, null);
        } catch (NoninvertibleTransformException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Helper routine to set up an AffineTransform with current pan and zoom.
     */
    private AffineTransform getCurrentTransform() {
        AffineTransform tx = new AffineTransform();
        double centerX = getWidth() / 2d;
        double centerY = getHeight() / 2d;
        tx.translate(centerX, centerY);
        tx.scale(zoom[zoomLevel], zoom[zoomLevel]);
        tx.translate(currentX, currentY);
        return tx;
    }

    /**
     * Center the viewport on a world coordinate.
     *
     * @param lon the map will move so that this longitude is at the center of
     * the map
     * @param lat the map will move so that this latitude is at the center of
     * the map
     */
    public void panTo(double lon, double lat) {
        Point2D pt = new Point2D.Double(lon, lat);
        worldToUser.transform(pt, pt);
        currentX = -pt.getX();
        currentY = -pt.getY();
        repaint();
    }

    /**
     * Move the map by the distance the mouse moved since the last position.
     *
     * @param x mouse position in screen pixels
     * @param y mouse position in screen pixels
     */
    private void pan(int x, int y) {
        Point2D lxy = getTranslatedPoint(previousX, previousY);
        Point2D xy = getTranslatedPoint(x, y);
        previousX = x;
        previousY = y;

        // Translate the current frame...
        currentX = currentX + (xy.getX() - lxy.getX());
        currentY = currentY + (xy.getY() - lxy.getY());
        repaint();
    }

    private class MapMouseMotionListener extends MouseAdapter {

        @Override
        public void mouseDragged(MouseEvent e) {
            pan(e.getX(), e.getY());
        }
    }

    private class MapMouseListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            previousX = e.getX();
            previousY = e.getY();
            try {
                // mouse position in world coordinates...
                Point2D pt = worldToUser.inverseTransform(getTranslatedPoint(e.getX(), e.getY()), null);
                // Did the epicenter get clicked?
                if (EventEditor2.DEBUG && epicenter.contains(pt)) {
                    System.out.println("Epicenter clicked");
                }
            } catch (NoninvertibleTransformException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                // double click zooms in
                Point2D pt = getTranslatedPoint(e.getX(), e.getY());
                currentX = -pt.getX();
                currentY = -pt.getY();
                setZoomLevel(zoomLevel + 1);
            }
        }
    }

    private class MapMouseWheelListener extends MouseAdapter {

        /**
         * Zoom in or out
         */
        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
                int ticks = e.getWheelRotation();
                setZoomLevel(zoomLevel + ticks);
            }
        }
    }

    public void addDatabaseLocation(String location, String proxy) {
        try {
            propdb.addDatabaseLocation(location, proxy, false);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        setSources(propdb.getUnitSources());
        repaint();
    }

    /**
     * Update the UnitSource boxes.
     *
     * @param sources
     */
    public void setSources(Collection<UnitSource> sources) {
        synchronized (boxes) {
            boxes.clear();
            boxes.addAll(sources);
        }
    }

    public void getCurrentFocus() {
        Point2D pt = new Point2D.Double(-currentX, -currentY);
        try {
            worldToUser.inverseTransform(pt, pt);
        } catch (NoninvertibleTransformException ex) {
            ex.printStackTrace();
        }
        if (EventEditor2.DEBUG) {
            System.out.println("cx: " + -currentX + " cy: " + -currentY);
            System.out.println(" lon: "+pt.getX()+" lat: "+pt.getY());
        }
    }

    public void setZoomLevel(int zl) {
        if (zl < 0) {
            zl = 0;
        }
        if (zl >= zoom.length) {
            zl = zoom.length - 1;
        }
        zoomLevel = zl;
        if (EventEditor2.DEBUG) {
            System.out.println("zoomLevel: " + zl);
        }
        loadBackground();
        repaint();
    }

    /**
     * For testing
     */
    public static void main(String[] args) {
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                JFrame f = new JFrame("EventEditor");
                f.addWindowListener(new WindowAdapter() {

                    @Override
                    public void windowClosing(WindowEvent e) {
                        System.exit(0);
                    }
                });

                TiledMapCanvas tmc = new TiledMapCanvas();
                try {
                    tmc.setLandMass(new URL("file:///Users/mapuser/Downloads/test/gshhs_i.b"));
                    tmc.setBorders(new URL("file:///Users/mapuser/Downloads/test/wdb_borders_i.b"));
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }
                tmc.addDatabaseLocation("http://propdb.example/ComMIT/compressed", null);
                tmc.setEpicenter(238, 47);
                tmc.panTo(204, 20);
                f.getContentPane().add("Center", tmc);

                f.setBounds(200, 200, 800, 600);
                f.setVisible(true);
            }
        });
    }
}
