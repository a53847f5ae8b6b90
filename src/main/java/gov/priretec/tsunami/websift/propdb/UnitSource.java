package gov.priretec.tsunami.websift.propdb;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;

/**
 * One unit source of the propagation database: a fault rectangle of unit slip
 * whose precomputed propagation is stored in a netCDF file. Its name is the zone
 * code, the row number and the column letter (e.g. ac57a). The longitude and
 * latitude are the centre of the rectangle (0-360 east); depth, length and width
 * are in km, slip in m and the angles in degrees.
 * <p>
 * As a Shape it is the outline of the rectangle in lon/lat, or in the space of the
 * transform given to {@link #transformPoints}. Alpha is its weight in a linear
 * combination; the seismic moment (dyne-cm) follows alpha.
 */
public class UnitSource implements Shape, Comparable<UnitSource>, Serializable {

    private static final double MU = 4.0e11;          // rigidity, dyne/cm^2
    private static final double KM_PER_DEG = 6371.22 * Math.PI / 180.;
    private static final Pattern NAME = Pattern.compile("([A-Za-z]+)(\\d+)(.*)");

    private String name = "";
    private String zone = "";
    private String zoneCode = "";
    private int nameNumber;
    private String nameLetter = "";
    private String fileName;
    private String croppedFileName;
    private String compressedFileName;
    private double longitude, latitude, slip, strike, dip, depth, length, width, rake;
    private double alpha = 1.;
    private double fraction;
    private double distanceFromSource;
    private boolean active;
    private boolean highlight;
    private int rgb = 0xffe1e1e1;
    private AffineTransform at;
    private transient Path2D.Double outline;

    public UnitSource(String name, String fileName, double lon, double lat, double slip,
            double strike, double dip, double depth, double length, double width, double rake) {
        this.name = name;
        this.fileName = fileName;
        this.longitude = lon;
        this.latitude = lat;
        this.slip = slip;
        this.strike = strike;
        this.dip = dip;
        this.depth = depth;
        this.length = length;
        this.width = width;
        this.rake = rake;
        parseName();
    }

    public UnitSource(File propFile) throws IOException {
        this(propFile.getPath());
    }

    /**
     * Reads a unit source from the global attributes of a propagation file (path or URL).
     * A file with a Quantization attribute is taken as the compressed form.
     */
    public UnitSource(String fileNameOrUrl) throws IOException {
        NetcdfFile nc = NetcdfFile.open(fileNameOrUrl);
        try {
            Attribute code = nc.findGlobalAttribute("Source_Zone_Code");
            Attribute row = nc.findGlobalAttribute("Source_Row");
            Attribute col = nc.findGlobalAttribute("Source_Column");
            if (code != null && row != null && col != null) {
                name = code.getStringValue().trim() + (row.isString() ? row.getStringValue().trim()
                        : String.valueOf(row.getNumericValue().intValue())) + col.getStringValue().trim();
            } else {
                name = new File(fileNameOrUrl).getName().replaceFirst("_?ha\\.nc$", "");
            }
            longitude = number(nc, "Source_Longitude");
            if (longitude < 0.) longitude += 360.;
            latitude = number(nc, "Source_Latitude");
            slip = number(nc, "Slip");
            strike = number(nc, "Strike");
            dip = number(nc, "Dip");
            depth = number(nc, "Depth");
            // a run from a deformation grid has no fault size: take the sizes info_sz.dat assumes
            boolean grid = nc.findGlobalAttribute("IC_Deformation_file") != null;
            length = grid && nc.findGlobalAttribute("Source_Length") == null ? 100. : number(nc, "Source_Length");
            width = grid && nc.findGlobalAttribute("Source_Width") == null ? 50. : number(nc, "Source_Width");
            rake = number(nc, "Rake");
            if (nc.findGlobalAttribute("Quantization") != null) {
                compressedFileName = fileNameOrUrl;
            } else {
                fileName = fileNameOrUrl;
            }
        } finally {
            nc.close();
        }
        parseName();
    }

    private static double number(NetcdfFile nc, String attName) throws IOException {
        Attribute a = nc.findGlobalAttribute(attName);
        if (a == null) {
            throw new IOException("global attribute " + attName + " not found in " + nc.getLocation());
        }
        return a.isString() ? Double.parseDouble(a.getStringValue().trim()) : a.getNumericValue().doubleValue();
    }

    /**
     * @return a copy keeping every field
     */
    public UnitSource copy() {
        UnitSource us = new UnitSource(name, fileName, longitude, latitude, slip, strike, dip, depth, length, width, rake);
        us.zone = zone;
        us.zoneCode = zoneCode;
        us.nameNumber = nameNumber;
        us.nameLetter = nameLetter;
        us.croppedFileName = croppedFileName;
        us.compressedFileName = compressedFileName;
        us.alpha = alpha;
        us.fraction = fraction;
        us.distanceFromSource = distanceFromSource;
        us.active = active;
        us.highlight = highlight;
        us.rgb = rgb;
        us.at = at;
        return us;
    }

    /**
     * @return the database key for a typed source name
     */
    public static String getStandardName(String name) {
        return name == null ? null : name.trim();
    }

    /**
     * Splits the name into zone code, number and letter; the zone is the code unless already set.
     */
    public void parseName() {
        Matcher m = NAME.matcher(name);
        if (m.matches()) {
            zoneCode = m.group(1);
            nameNumber = Integer.parseInt(m.group(2));
            nameLetter = m.group(3);
        } else {
            zoneCode = name;
            nameNumber = 0;
            nameLetter = "";
        }
        if (zone.isEmpty()) {
            zone = zoneCode; // a zone name set before (custom sources) is kept
        }
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getZone() { return zone; }
    public void setZone(String zone) { this.zone = zone; }
    public String getZoneCode() { return zoneCode; }
    public void setZoneCode(String zoneCode) { this.zoneCode = zoneCode; }
    public int getNameNumber() { return nameNumber; }
    public void setNameNumber(int n) { this.nameNumber = n; }
    public String getNameLetter() { return nameLetter; }
    public void setNameLetter(String s) { this.nameLetter = s; }

    /**
     * @return the cropped file if one is set, else the original file or URL (may be null)
     */
    public String getFileName() { return croppedFileName != null ? croppedFileName : fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getOriginalFileName() { return fileName; }
    public void setCroppedFileName(String fn) { this.croppedFileName = fn; }
    public boolean isCropped() { return croppedFileName != null; }
    public String getCompressedFileName() { return compressedFileName; }
    public void setCompressedFileName(String fn) { this.compressedFileName = fn; }
    public boolean hasCompressed() { return compressedFileName != null; }

    public double getLongitude() { return longitude; }
    public double getLatitude() { return latitude; }
    public double getSlip() { return slip; }
    public double getStrike() { return strike; }
    public double getDip() { return dip; }
    public double getDepth() { return depth; }
    public double getLength() { return length; }
    public double getWidth() { return width; }
    public double getRake() { return rake; }

    public double getAlpha() { return alpha; }
    public void setAlpha(double alpha) { this.alpha = alpha; }
    public double getFraction() { return fraction; }
    public void setFraction(double fraction) { this.fraction = fraction; }
    public double getDistanceFromSource() { return distanceFromSource; }
    public void setDistanceFromSource(double d) { this.distanceFromSource = d; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public boolean getHighlight() { return highlight; }
    public void setHighlight(boolean highlight) { this.highlight = highlight; }
    public int getRGB() { return rgb; }
    public void setRGB(int rgb) { this.rgb = rgb; }

    /** moment of one unit of alpha: mu * area(cm^2) * slip(cm) */
    private double getUnitMoment() {
        return MU * length * width * 1.0e10 * slip * 100.;
    }

    /**
     * @return seismic moment in dyne-cm, |alpha| times the moment of the unit source
     */
    public double getSeismicMoment() {
        return Math.abs(alpha) * getUnitMoment();
    }

    /**
     * Rescales alpha (keeping its sign) to give the moment mo (dyne-cm).
     */
    public void setSeismicMoment(double mo) {
        alpha = (alpha < 0 ? -mo : mo) / getUnitMoment();
    }

    public double getMagnitude() {
        return 2. / 3. * Math.log10(getSeismicMoment()) - 10.7;
    }

    public void setMagnitude(double mw) {
        setSeismicMoment(Math.pow(10., 1.5 * (mw + 10.7)));
    }

    /**
     * @return the 4 corners of the fault rectangle (x=lon, y=lat, z=depth km),
     * upper edge first, from the centre, strike, dip, length and width
     */
    public Point3D[] getRect() {
        double s = Math.toRadians(strike);
        double hl = length / 2.;
        double hw = width / 2. * Math.cos(Math.toRadians(dip));
        double dz = width / 2. * Math.sin(Math.toRadians(dip));
        double kmLon = KM_PER_DEG * Math.cos(Math.toRadians(latitude));
        double[][] c = {{-hl, -hw}, {hl, -hw}, {hl, hw}, {-hl, hw}}; // along strike, down dip
        Point3D[] rect = new Point3D[4];
        for (int i = 0; i < 4; i++) {
            double east = c[i][0] * Math.sin(s) + c[i][1] * Math.cos(s);
            double north = c[i][0] * Math.cos(s) - c[i][1] * Math.sin(s);
            rect[i] = new Point3D(longitude + east / kmLon, latitude + north / KM_PER_DEG,
                    depth + Math.signum(c[i][1]) * dz);
        }
        return rect;
    }

    /**
     * Sets the transform from lon/lat to the space the shape is given in; the outline is
     * projected again from the kept lon/lat (null: lon/lat).
     */
    public void transformPoints(AffineTransform at) {
        this.at = at == null ? null : new AffineTransform(at);
        outline = null;
    }

    private Path2D.Double getOutline() {
        if (outline == null) {
            Path2D.Double p = new Path2D.Double();
            Point3D[] rect = getRect();
            p.moveTo(rect[0].x, rect[0].y);
            for (int i = 1; i < rect.length; i++) {
                p.lineTo(rect[i].x, rect[i].y);
            }
            p.closePath();
            if (at != null) {
                p.transform(at);
            }
            outline = p;
        }
        return outline;
    }

    @Override public Rectangle getBounds() { return getOutline().getBounds(); }
    @Override public Rectangle2D getBounds2D() { return getOutline().getBounds2D(); }
    @Override public boolean contains(double x, double y) { return getOutline().contains(x, y); }
    @Override public boolean contains(Point2D p) { return getOutline().contains(p); }
    @Override public boolean intersects(double x, double y, double w, double h) { return getOutline().intersects(x, y, w, h); }
    @Override public boolean intersects(Rectangle2D r) { return getOutline().intersects(r); }
    @Override public boolean contains(double x, double y, double w, double h) { return getOutline().contains(x, y, w, h); }
    @Override public boolean contains(Rectangle2D r) { return getOutline().contains(r); }
    @Override public PathIterator getPathIterator(AffineTransform t) { return getOutline().getPathIterator(t); }
    @Override public PathIterator getPathIterator(AffineTransform t, double flatness) { return getOutline().getPathIterator(t, flatness); }

    /**
     * Orders by zone, number, letter.
     */
    @Override
    public int compareTo(UnitSource o) {
        int c = zoneCode.compareTo(o.zoneCode);
        if (c == 0) c = Integer.compare(nameNumber, o.nameNumber);
        if (c == 0) c = nameLetter.compareTo(o.nameLetter);
        return c != 0 ? c : name.compareTo(o.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
