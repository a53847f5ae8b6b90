/*
 * Fetches map tiles from one of several web tile services, caches them on disk, and hands the set
 * covering the view to a TopoCanvas. setProvider picks the URL prefix, extension, cache path order
 * and cache folder. Most of these are static, so all instances share the active provider. run asks
 * the canvas for its window extents and converts them to tile columns and rows at tileLevel. It
 * then loads each tile with loadTile and pairs each image with its lon/lat extents and a pixel
 * transform built from worldToPixel. The results go back through setTileImages, so
 * setWorldTransform and setProvider should be called before run.
 */
package gov.priretec.tsunami.websift.ee;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 *
 * Downloads various tiled base maps, but caches them in a local
 * directory
 *
 */
public class TileDownloader implements Runnable {

    /**
     * Named after TopoCanvas. setLogger can replace it.
     */
    private Logger log = Logger.getLogger(TopoCanvas.class.getName());
    private static int provider = 0;
    public static final int PROVIDER_OSM = 0;   // open street map
    public static final int PROVIDER_OSMHOT = 1;   // open street map, Humanitarian OpenStreetMap Team
    public static final int PROVIDER_ESRI_WORLD = 2;  // esri - world map
    public static final int PROVIDER_ESRI_NATGEO = 3;  // esri - national geographic
    public static final int PROVIDER_USGS_NATMAP = 4;  // USGS national map
    public static final int PROVIDER_NASA_LANDSAT = 5;  // Landsat images from NASA via GIBS
    public static final int PROVIDER_CARTO_LIGHT = 6;   // Carto - light basemap
    public static final int PROVIDER_CARTO_DARK = 7;   // Carto - dark basemap
    /**
     * xy selects the cache subdirectory order in loadTile, and setProvider sets it per provider.
     */
    public static final int XY = 0;
    public static final int YX = 1;
    public static int xy = XY;
    /**
     * Used until setProvider runs. getTileUrl may rewrite its subdomain per request.
     */
    private static String providerUrlPre = "http://b.tile.openstreetmap.org/";
    private String ext = ".png";
    private boolean isRunning = false;
    /**
     * cacheBaseDir is the root. cacheDir becomes the current provider's folder under it once
     * setProvider has run; before that it is a relative OSM folder.
     */
    private static File cacheBaseDir = new File("tileCache");
    private static File cacheDir = new File("OSM");
    /**
     * Static and rebuilt by each constructor. loadTile returns a separate view of it in place of
     * any tile that fails to load.
     */
    private static BufferedImage cantReachImage;
    private static Rectangle2D.Double windowExtents;
    private int tileLevel = 5;
    /**
     * Static, so a transform set through one instance applies to all. getImageTransform reads it
     * for every tile.
     */
    private static AffineTransform worldToPixel = new AffineTransform(); // this is the world 2 pixel transform set here by tileCanvas
    /**
     * Each run replaces both maps with fresh ones, so maps returned earlier by the getters keep
     * their old contents.
     */
    private HashMap<Image, Rectangle2D.Double> newTileExtents = new HashMap<>();
    private HashMap<Image, AffineTransform> newTileTransforms = new HashMap<>();
    private TopoCanvas topoCanvas;
    private Random rand = new Random();
    /**
     * -1 marks that no request has been made in the current run, so the first download does not
     * wait.
     */
    private long requestTime = 0;
    
    public TileDownloader(TopoCanvas topoCanvas) {
        this.topoCanvas = topoCanvas;
        cantReachImage = createErrorImage();
    }
    
    public void setTileLevel( int tileLevel ) {
        this.tileLevel = tileLevel;
    }

    public void setLogger(Logger logger) {
        this.log = logger;
    }

    /**
     * If set, this will be the new base directory for the tile cache
     * @param dir 
     */
    public void setCacheDir(File dir) {
        // Only takes effect at the next setProvider call, because cacheDir is derived there.
        cacheBaseDir = dir;
    }
    
    /**
     * Need to be able to set the transform from world (image tile) coordinates to pixel 
     * coordinates.
     * 
     * @param transform AffineTransform
     */
    public void setWorldTransform(AffineTransform transform) {
        // Stored as given and shared statically. Transforms already built for tiles are not
        // recomputed.
        worldToPixel = transform;
    }

    /**
     * A transparent 256x256 placeholder with red text.
     */
    private BufferedImage createErrorImage() {
        BufferedImage bi = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = bi.createGraphics();
        g2.setPaint(Color.red);
        g2.setFont(new Font("Serif", Font.BOLD, 20));
        g2.drawString("Can't reach internet", 10, 10);
        g2.dispose();
        return bi;
    }

    public HashMap<Image, Rectangle2D.Double> getTileExtents() {
        return newTileExtents;
    }

    public HashMap<Image, AffineTransform> getTileTransforms() {
        return newTileTransforms;
    }

    /**
     * 
     * @param providerIndex
     * @param cleanCache        If set, delete the existing cache
     * @return                  Text to be copied in lower left corner of app
     */
    public String setProvider(int providerIndex, boolean cleanCache) {
        // An unknown index matches no case: the previous prefix, cache folder, ext and xy stay in
        // place, and copyText is empty.
        provider = providerIndex;
        String copyText = "";
        switch(provider) {
            case PROVIDER_OSM:
             providerUrlPre = "https://b.tile.openstreetmap.org/";
             copyText = "Tiles \u00A9OpenStreetMap - NOAA";
             cacheDir = new File(cacheBaseDir, "OSM");
             ext = ".png";
             TileDownloader.xy = XY; 
             break;
            case PROVIDER_OSMHOT:
             providerUrlPre = "https://b.tile.openstreetmap.fr/hot/";
             copyText = "Tiles \u00A9OpenStreetMap, Tiles courtesy of Humanitarian OpenStreetMap Team - NOAA";
             cacheDir = new File(cacheBaseDir, "OSMHOT");
             ext = ".png";
             TileDownloader.xy = XY; 
             break;
            case PROVIDER_ESRI_WORLD:
             providerUrlPre = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/";
             copyText = "Tiles \u00A9ESRI - ESRI, DeLorme, NOAA";
             cacheDir = new File(cacheBaseDir, "ESRI_WORLD");
             ext = ".jpg";
             TileDownloader.xy = YX; 
             break;
            case PROVIDER_ESRI_NATGEO:
             providerUrlPre = "https://server.arcgisonline.com/ArcGIS/rest/services/NatGeo_World_Map/MapServer/tile/";
             copyText = "Tiles \u00A9ESRI - National Geographic ESRI, DeLorme, NOAA";
             cacheDir = new File(cacheBaseDir, "ESRI_NATGEO");
             ext = ".jpg";
             TileDownloader.xy = YX;
             break;
            case PROVIDER_USGS_NATMAP:
             providerUrlPre = "https://basemap.nationalmap.gov/arcgis/rest/services/USGSImageryOnly/MapServer/tile/";
             copyText = "Tiles \u00A9USGS - National Map";
             cacheDir = new File(cacheBaseDir, "USGS_NATMAP");
             ext = ".jpg";
             TileDownloader.xy = YX; 
             break;
            case PROVIDER_NASA_LANDSAT:
             providerUrlPre = "https://gibs.earthdata.nasa.gov/wmts/epsg4326/best/Landsat_WELD_CorrectedReflectance_TrueColor_Global_Annual/default/2010-04-09/31.25m/";
             copyText = "Tiles \u00A9NASA - Landsat WELD";
             cacheDir = new File(cacheBaseDir, "NASA_WELD");
             ext = ".jpg";
             TileDownloader.xy = YX; 
             break;
            case PROVIDER_CARTO_LIGHT:
             providerUrlPre = "https://cartodb-basemaps-a.global.ssl.fastly.net/light_all/";
             copyText = "Tiles \u00A9OpenStreetMap contributors, \u00A9CARTO";
             cacheDir = new File(cacheBaseDir, "CARTO_LIGHT");
             ext = ".png";
             TileDownloader.xy = YX;
             break;
            case PROVIDER_CARTO_DARK:
             providerUrlPre = "https://cartodb-basemaps-a.global.ssl.fastly.net/dark_all/";
             copyText = "Tiles \u00A9OpenStreetMap contributors, \u00A9CARTO";
             cacheDir = new File(cacheBaseDir, "CARTO_DARK");
             ext = ".png";
             TileDownloader.xy = YX;
             break;
        }
        
        log.info("Setting tile provider to: " + providerUrlPre);
        
        // Deleting the whole base directory removes every provider's cache. mkdirs then recreates
        // only the current provider's folder.
        if (cleanCache) {
            log.info("Clearing tile cache");
            deleteDir(cacheBaseDir);
        }
        // mkdirs also returns false when the folder already exists, so the isDirectory check keeps
        // an existing cache from being reported.
        if (!cacheDir.mkdirs() && !cacheDir.isDirectory()) {
            log.severe("Can't make tile cache dir: " + cacheDir);
        }
        
        return copyText;
    }
    
    public int getProvider() {
        return provider;
    }

    /**
     * Deletes depth-first and stops at the first child that can't be deleted, returning false and
     * leaving the rest in place. A plain file is deleted directly.
     */
    private static boolean deleteDir(File dir) {
        
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        
        // The directory is now empty so delete it
        return dir.delete();
        
    }

    /**
     * Construct the url for the image tile given the x,y,z coordinates of the
     * image
     *
     * @param x
     * @param y
     * @param z
     * @return
     */
    public String getTileUrl(int x, int y, int z) {

        // OSM and Carto prefixes get z/x/y plus the extension. ESRI and USGS get z/y/x with no
        // extension, and NASA gets z/y/x plus the extension.
        String s = providerUrlPre;
        switch(provider) {
            
            case TileDownloader.PROVIDER_OSM:
            case TileDownloader.PROVIDER_OSMHOT:
            case TileDownloader.PROVIDER_CARTO_DARK:
            case TileDownloader.PROVIDER_CARTO_LIGHT:
                
                // randomly pick subdomain a, b or c
                char subdomain = (char) (97 + rand.nextInt(3));
                // replaceFirst takes a regex in which '.' matches any character. Only a prefix
                // containing "b.tile" gets the random a, b or c, so the Carto prefixes come back
                // unchanged.
                s = s.replaceFirst("b.tile", subdomain + ".tile");
                s += z + "/" + x + "/" + y + ext;
                break;
                
            case TileDownloader.PROVIDER_ESRI_NATGEO:
            case TileDownloader.PROVIDER_ESRI_WORLD:    
            case TileDownloader.PROVIDER_USGS_NATMAP:    
                s += z + "/" + y + "/" + x;
                break;
                
            case TileDownloader.PROVIDER_NASA_LANDSAT:
                s += z + "/" + y + "/" + x + ext;
                break;
        }
        
        return s;

    }
    
    
    private static BufferedImage cropTile(BufferedImage bi, int subx, int suby, int shift) {
        int w = Math.max(1, bi.getWidth() >> shift);
        int h = Math.max(1, bi.getHeight() >> shift);
        int px = (int) (((long) subx * bi.getWidth()) >> shift);
        int py = (int) (((long) suby * bi.getHeight()) >> shift);
        return bi.getSubimage(px, py, w, h);
    }

    private Image loadTile(int x, int y, int z) {

        Image im;
        
        // Zoom is capped at 13; x and y move to the covering level-13 tile, and the matching
        // part of it is cut out after loading.
        int shift = 0;
        if (z > 13) {
            log.info("Limiting zoom level to 13");
            shift = z - 13;
            z = 13;
        }
        int subx = x & ((1 << shift) - 1);
        int suby = y & ((1 << shift) - 1);
        x >>= shift;
        y >>= shift;
        
        File imfile = null;
        File xydir = null;
        try {

            File zdir = new File(cacheDir, Integer.toString(z));
            zdir.mkdirs();

            if (TileDownloader.xy == TileDownloader.XY) {
                // xy
                xydir = new File(zdir, Integer.toString(y));
                // With XY the cache path is z/y/x.ext, and with YX it is z/x/y.ext. For x=3, y=5,
                // z=4 under XY this gives 4/5/3.png.
                imfile = new File(xydir, x + ext);
            } else {
                // yx
                xydir = new File(zdir, Integer.toString(x));
                imfile = new File(xydir, y + ext);

            }

            xydir.mkdirs();
            
            // A cached file is used as is; only a missing file triggers a download.
            if (!imfile.exists()) {
                
                // Keep tile requests at least 100ms apart
                if (requestTime == -1) {
                    requestTime = System.currentTimeMillis();
                } else {
                    // Waits in 10 ms naps until 100 ms have passed since the previous request. An
                    // interrupt is logged and restored, and ends the wait.
                    while (System.currentTimeMillis() - requestTime < 100) {
                        try {
                            Thread.currentThread().sleep(10);
                        } catch (InterruptedException e) {
                            log.log(Level.WARNING, "Interrupted while waiting for image tile", e);
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    requestTime = System.currentTimeMillis();
                }
                
                URL url = new URL(getTileUrl(x, y, z));
                log.info("Downloading tile (x,y,z): " + x + ", " + y + ", " + z + " from: " + url.toString() + " to: " + imfile);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(1500);

                int statusCode = conn.getResponseCode();
                // A non-200 status is only logged. HttpURLConnection's getInputStream throws
                // IOException for statuses of 400 and above, which lands in the catch below.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    log.warning("problem downloading basemap tile: " + conn.getResponseMessage());
                }
                
                // read from url and write to image file
                ReadableByteChannel rbc = Channels.newChannel(conn.getInputStream());
                // The whole response body is copied into the cache file before it is decoded.
                try (FileOutputStream fos = new FileOutputStream(imfile)) {
                    fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
                    fos.getChannel().close();
                }
                
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    log.info("sleeeeeeepy");
                    Thread.currentThread().interrupt();
                }
                
            }

            // ImageIO.read returns null when no reader fits the file, and run then skips that
            // tile.
            im = ImageIO.read(imfile);
            if (shift > 0 && im != null) {
                im = cropTile((BufferedImage) im, subx, suby, shift);
            }
            
        } catch (IOException ioe) {
            // Deletes the broken cache file so a later run retries the download, and returns the
            // placeholder image instead.
            log.log(Level.INFO, "Can't load tiles", ioe);
            im = cantReachImage.getSubimage(0, 0, cantReachImage.getWidth(), cantReachImage.getHeight());
            // remove the broken tile file
            if (imfile != null) {
                imfile.delete();
            }

        }

        return im;

    }

    /**
     * Width and height are computed before west is wrapped into 0..360. For z=1, x=0, y=0: west
     * -180 becomes 180, width is 180, south is 0, and north and height are both about 85.05.
     */
    private Rectangle2D.Double getTileExtents(int x, int y, int z) {
        double west = tile2lon(x, z);
        double east = tile2lon(x + 1, z);
        double south = tile2lat(y + 1, z);
        double north = tile2lat(y, z);
        double width = east - west;
        double height = north - south;
        
        // X should be 0 <= x <= 360
        west = west < 0 ? west + 360 : west;

        return new Rectangle2D.Double(west, south, width, height);
    }

    @Override
    public void run() {
        
        log.info("in tdl.run()!!!!");
        isRunning = true;
        newTileExtents = new HashMap<>();
        newTileTransforms = new HashMap<>();


        windowExtents = topoCanvas.getWindowExtents();
        log.info("window extents for tiles: " + windowExtents);
        
        // n is the number of columns at this level, used when the column range wraps around.
        int n = (int) Math.pow(2, tileLevel);
        
        // Rows are numbered from the north, so starty comes from the top edge and endy from the
        // bottom.
        int startx = lon2tile(windowExtents.x, tileLevel);
        int endx = lon2tile(windowExtents.x + windowExtents.width, tileLevel);
        
        int endy = lat2tile(windowExtents.y, tileLevel);
        int starty = lat2tile(windowExtents.y + windowExtents.height, tileLevel);

        int count = 0;
        
        ArrayList<Integer> xes = new ArrayList<>();
        // When the window crosses the wrap point, the start column lies east of the end column.
        // With n=32, startx=30 and endx=1, the columns are 30, 31, 0, 1.
        if (startx > endx) {
            for (int x = startx; x < n; x++) {
                xes.add(x);
            }
            for (int x = 0; x <= endx; x++) {
                xes.add(x);
            }
           
        } else {
            for (int x = startx; x <= endx; x++) {
                xes.add(x);
            }
        }
        
        requestTime = -1;
         
        for (int x:xes) {

            for (int y = starty; y <= endy; y++) {

                Rectangle2D.Double extents = getTileExtents(x, y, tileLevel); 
                Image im = loadTile(x, y, tileLevel);
                
                // Thread.interrupted clears the flag. On interrupt, run returns without handing
                // any tiles to the canvas.
                if (Thread.interrupted()) {
                    isRunning = false;
                    log.info("interrupted in tld.run()!!!!");
                    return;
                }
                if ( im != null) {
                    newTileExtents.put(im, extents );
                    newTileTransforms.put(im, getImageTransform(im, extents));
                    count++;
                }
                // After the 65th tile, run stops and hands over what it has so far.
                if (count > 64) {
                    log.info("exceeded max image count: " + count);
                    topoCanvas.setTileImages(newTileExtents, newTileTransforms);
                    return;
                }
                
            }

        }
        
        
        log.info("added " + count + " tile images");
        
        topoCanvas.setTileImages(newTileExtents, newTileTransforms);
        
       
    }
    
    /**
     * Maps the tile's north-west and south-east corners through worldToPixel and scales the image
     * to span them. Corners landing 512 pixels apart on a 256-pixel-wide image give sx=2. Shear is
     * zero, and the translation puts the image origin at the north-west corner.
     */
    private AffineTransform getImageTransform(Image im, Rectangle2D.Double rec) {
        
        Point2D ul = new Point2D.Double(rec.x, rec.y + rec.height);
        Point2D lr = new Point2D.Double(rec.x + rec.width, rec.y);
        ul = worldToPixel.transform(ul, ul);
        lr = worldToPixel.transform(lr, lr);
        double sx = (lr.getX() - ul.getX()) / im.getWidth(topoCanvas);
        double sy = (lr.getY() - ul.getY()) / im.getHeight(topoCanvas);
        double shx = 0;
        double shy = 0;
        double tx = ul.getX();
        double ty = ul.getY();
        AffineTransform af = new AffineTransform(sx, shy, shx, sy, tx, ty);
        return af;
    }

    /**
     * Longitude of the west edge of tile column x at zoom z
     *
     * @param x
     * @param z
     * @return
     */
    public static double tile2lon(int x, int z) {

        // x=16, z=5 gives 16/32*360-180 = 0.
        double lon = x / Math.pow(2.0, z) * 360.0 - 180;
        return lon;
    }

    /**
     * Latitude of the north edge of tile row y at zoom z
     *
     * @param y
     * @param z
     * @return
     */
    public static double tile2lat(int y, int z) {
        // Inverse of the Web Mercator row formula. y=0 gives atan(sinh(pi)), about 85.05, and
        // y=2^z gives about -85.05.
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
    
    
    /**
     * 
     * @param z
     * @param lon
     * @return 
     */
    public static int lon2tile(double lon, int z) {
        
        // Longitudes above 180 are first moved into -180..0. A negative input returns n/2, and an
        // input above 360 returns n/2-1. At z=5, lon 270 becomes -90, giving floor(90/360*32) = 8.
        int y, n = 1 << z;
        
        if (lon < 0) {
            return (int)(n / 2);
        } else if (lon > 360) {
            return (int)(n / 2 - 1);
        } else if (lon > 180 ) {
            lon -= 360;
        }

        y = (int) (Math.floor((lon + 180.0)/ 360.0 * n));
        return y;
    }

    /**
     * 
     * @param z
     * @param lat
     * @return 
     */
    public static int lat2tile(double lat, int z) {
        
        int y, n = 1 << z;
        // Rows grow southward. The row is computed first and replaced by a clamp when lat lies
        // beyond ±90. Lat 0 gives ln(1)=0, which is row n/2, or 16 at z=5.
        y = (int) (Math.floor(
                (1 - Math.log(Math.tan(Math.toRadians(lat)) + 1.0 / Math.cos(Math.toRadians(lat))) / Math.PI)
                / 2.0 * n));
        if (lat < -90.0) {
            return n-1;
        } else if (lat > 90.0) {
            return 0;
        }
        return y;
    }
    
}
