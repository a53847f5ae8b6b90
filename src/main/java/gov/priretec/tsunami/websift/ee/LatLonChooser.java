package gov.priretec.tsunami.websift.ee;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * A component containing a map on which the user can choose a tsunami source
 * point, and from which the user can obtain a selected point's lat and lon.
 */

public class LatLonChooser extends JComponent {

    /**The image being displayed**/
    private Image image;
    /**Whether or not the image file exists*/
    boolean imageFileExists = false;
    /**The width and height of the LatLonChooser component*/
    private int displayWidth = 400, displayHeight = 400;
    /**The width and height of image, in pixels*/
    private int imageWidth, imageHeight;
    /**The affine transform which transforms image coords to display coords*/
    private AffineTransform imageToDisplay;
    /**The affine transform which transforms world coords to image coords*/
    private AffineTransform worldToImage;
    /**The affine transform used to draw the star**/
    private AffineTransform starTransform;
    /**The coordinates of the image, stored as a RectangularShape: x,y specify
    ** the "west-most point" and "south-most point", respectively, of the image
    ** coordinate system.*/
    private Rectangle2D imageCoordinates =
            new Rectangle2D.Double(0, -90, 360, 180);
    /**A point's lat and lon; these are updated when the user clicks on a point*/
    private Point2D.Double latLon = new Point2D.Double();
    /**For loading the image*/
    private MediaTracker tracker;
    /**The star's color*/
    private Color starColor;
    /**Path of the star*/
    private GeneralPath star;


    public LatLonChooser() {
        createStar();
        tracker = new MediaTracker(this);
        setSize(new Dimension(displayWidth, displayHeight));
        setupTransforms();
	addMouseListener(new MapMouseListener());
    }

    public void setSize(Dimension d) {
        super.setSize(d.width, d.height);
        displayWidth = d.width;
        displayHeight = d.height;
        setupTransforms();
    }
    public void setSize(int w, int h) {
        setSize(new Dimension(w, h));
    }

    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

        g2.drawImage(image, imageToDisplay, this);
        g2.setColor(Color.BLACK);
        g2.draw(starTransform.createTransformedShape(star));
        g2.setColor(starColor);
        g2.fill(starTransform.createTransformedShape(star));
    }

    public void setStarColor(Color c) {
        starColor = c;
    }

    public void setImage(Image i) {
        image = i;
        imageHeight = image.getHeight(this);
        imageWidth = image.getWidth(this);
        setupTransforms();
    }

    public void setImage(String imageFileName) {
        File f = new File(imageFileName);
        try {
            if (!f.exists()) {
                throw new Exception();
            } else {
                image = ImageIO.read(f);
                imageHeight = image.getHeight(this);
                imageWidth = image.getWidth(this);
                imageFileExists = true;
                setupTransforms();
            }
        } catch (Exception e) {
            imageFileExists = false;
        }
    }

    public void setImage() {
        try {
            image = ImageIO.read(this.getClass().getResource
                    ("images/map5.jpg"));
            tracker.addImage(image, 0);
            tracker.waitForID(0);
            imageHeight = image.getHeight(this);
            imageWidth = image.getWidth(this);
            imageFileExists = true;
            setupTransforms();
        } catch(Exception e){
            e.printStackTrace();
            imageFileExists = false;
        }
        if(EventEditor2.DEBUG) {
            System.out.println("imageFileExists: " + imageFileExists);
        }
    }

    public void setImageCoords(Rectangle2D.Double r) {
        imageCoordinates = r;
        setupTransforms();
    }

    public void setupTransforms() {
        Point2D.Double starPt = null;
        if (starTransform != null && !starTransform.isIdentity()) {
            starPt = new Point2D.Double(starTransform.getTranslateX(),
                    starTransform.getTranslateY());
            try {
                imageToDisplay.inverseTransform(starPt, starPt);
                worldToImage.inverseTransform(starPt, starPt);
            } catch (NoninvertibleTransformException ex) {
                starPt = null;
            }
        }
        double sx = imageWidth / imageCoordinates.getWidth();
        double sy = -imageHeight / imageCoordinates.getHeight();
        worldToImage = new AffineTransform(
            sx, 0,
            0, sy,
            -imageCoordinates.getX() * sx,
            -(imageCoordinates.getY() + imageCoordinates.getHeight()) * sy);
        imageToDisplay = AffineTransform.getScaleInstance(
            (double) displayWidth / imageWidth,
            (double) displayHeight / imageHeight);
        starTransform = new AffineTransform();
        if (starPt != null) {
            worldToImage.transform(starPt, starPt);
            imageToDisplay.transform(starPt, starPt);
            starTransform.setToTranslation(starPt.getX(), starPt.getY());
        }
    }

    public void createStar() {
        double xPoints[] = {5.5, 6.7, 10.9, 7.3, 8.3, 5.5, 2.7, 3.7, 0.1, 4.3};
        double yPoints[] = {0.0, 3.6, 3.6, 5.4, 9.6, 7.2, 9.6, 5.4, 3.6, 3.6};
        star = new GeneralPath();
        star.moveTo( (float) xPoints[0]-5.4f, (float) yPoints[0]-4.8f);
        for (int k = 1; k < xPoints.length; k++) {
            star.lineTo( (float)xPoints[k]-5.4f, (float)yPoints[k]-4.8f);
        }
        star.closePath();
    }

    public void setTSLocation(Point2D.Double p) {
        try {
            starTransform.setToTranslation(p.getX(), p.getY());
            imageToDisplay.inverseTransform(p, p);
            worldToImage.inverseTransform(p, p);
            latLon.x = p.x;
            latLon.y = p.y;
        } catch (NoninvertibleTransformException ex) {
            ex.printStackTrace();
            return;
        }
        fireActionPerformed();
        repaint();
    }

    public Point2D.Double getLatLon() {
        return latLon;
    }

    public int[] getTSLocation(Point2D.Double p) {
        int[] result = new int[2];
        Point2D.Double d = new Point2D.Double(p.getX(), p.getY());
        worldToImage.transform(d, d);
        imageToDisplay.transform(d, d);
        starTransform.setToTranslation(d.getX(), d.getY());
        result[0] = (int) Math.round(d.getX());
        result[1] = (int) Math.round(d.getY());
        repaint();
        return result;
    }

    class MapMouseListener extends MouseAdapter {
        public void mousePressed(MouseEvent e)
        {
	    Point2D.Double Pt = new Point2D.Double(e.getX(), e.getY());
            setTSLocation(Pt);
	}
    }

    //so we can let other objects know when user chose a location
    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }
    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }
    protected void fireActionPerformed() {
        Object[] listeners = listenerList.getListenerList();
        //process the listeners last to first, notifying those that are interested in this event
        ActionEvent e = null;  //be efficient -- only create event if needed
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==ActionListener.class) {
                if (e == null) {
                    String actionCommand = "Lat/Lon selected";
                    e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
                }
                ((ActionListener)listeners[i+1]).actionPerformed(e);
            }
        }
    }

}
