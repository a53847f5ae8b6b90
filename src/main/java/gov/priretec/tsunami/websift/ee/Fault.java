package gov.priretec.tsunami.websift.ee;

/**
 * One fault plane read from a MOST grid's attributes; the parameters are in the order and units of
 * the propagation database's unit sources: lon, lat (deg), slip (m), strike, dip (deg), depth,
 * length, width (km), rake (deg).
 */
public class Fault {

    private final String name, fileName;
    private final double lon, lat, slip, strike, dip, depth, length, width, rake;

    public Fault(String name, String fileName, double lon, double lat, double slip, double strike,
            double dip, double depth, double length, double width, double rake) {
        this.name = name;
        this.fileName = fileName;
        this.lon = lon;
        this.lat = lat;
        this.slip = slip;
        this.strike = strike;
        this.dip = dip;
        this.depth = depth;
        this.length = length;
        this.width = width;
        this.rake = rake;
    }
}
