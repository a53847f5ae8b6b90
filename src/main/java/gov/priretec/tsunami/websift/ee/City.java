/*
 * Holds one named place with latitude, longitude, two string codes and a population, plus a screen
 * point and a small ellipse used to draw it. The constructor stores longitude in the 0-360 range.
 * setUserPt must run before setRadius. compareTo orders by descending population, then name, then
 * fips, while equals and hashCode cover all six data fields but not the drawing fields.
 */
package gov.priretec.tsunami.websift.ee;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.Objects;

public class City implements Comparable{
    private String name = "";
    private double lat = 0.0;
    private double lon = 0.0;
    private String fips = "";
    private String adm2 = "";
    private double pop = 0.0;
    private Point2D.Double userPt = new Point2D.Double();
    /**
     * Stays null until setUserPt runs, so getUserCircle returns null before then.
     */
    private Ellipse2D.Double userCircle; //for display/rendering

    /** Constructor */
    public City(String name, double lat, double lon,
                    String fips, String adm2, double pop)
    {
        this.name = name;
        // Shifts west longitudes into 0-360, e.g. -155.5 becomes 204.5, while 0 and east values
        // stay as given.
        if(lon < 0){
            this.lon = lon + 360D;
        }
        else{
            this.lon = lon;
        }
        this.lat = lat;
        this.fips = fips;
        this.adm2 = adm2;
        this.pop = pop;
                
                
    } //end constructor


    public void setUserPt(Point2D.Double p){
        // The ellipse's top-left corner is the point as passed, taken before the offset below is
        // applied.
        userCircle = new Ellipse2D.Double(p.x, p.y, 3d, 3d);
        // The caller's own point object is kept and shifted in place by +0.01 in x and -0.01 in y,
        // so the caller sees the change too.
        userPt = p;
        userPt.x += 0.01;
        userPt.y -= 0.01;
    }

    /**
     * Throws NullPointerException if setUserPt has not yet created the ellipse; the corner stays
     * where setUserPt put it.
     */
    public void setRadius(double r) {
        userCircle.width = r;
        userCircle.height = r;
    }

    public Ellipse2D.Double getUserCircle(){
        return userCircle;
    }

    public Point2D.Double getUserPt(){
        return userPt;
    }

    public String getName(){
        return name;
    }

    public double getLat(){
        return lat;
    }

    public double getLon(){
        return lon;
    }

    public String getFIPS(){
        return fips;
    }

    public String getADM2(){
        return adm2;
    }

    public double getPopulation(){
        return pop;
    }



    @Override
    public int compareTo(Object obj) {  //compare based on population, then name, then fips
        // Throws ClassCastException for anything that is not a City.
        City that = (City)obj;
        double d1 = this.getPopulation();
        double d2 = that.getPopulation();

	// Larger population sorts first: 5000 against 1000 returns -1.
	if(d1 > d2) return -1;
	else if(d1 < d2) return 1;
	else{
            int res = this.getName().compareTo(that.getName());
            // Returns 0 when population, name and fips all match, even if lat, lon or adm2 differ.
            if(res == 0){
                res = this.fips.compareTo(that.fips);
            }
            return res;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final City other = (City) obj;
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        // Comparing bit patterns makes NaN equal NaN but 0.0 differ from -0.0.
        if (Double.doubleToLongBits(this.lat) != Double.doubleToLongBits(other.lat)) {
            return false;
        }
        if (Double.doubleToLongBits(this.lon) != Double.doubleToLongBits(other.lon)) {
            return false;
        }
        if (!Objects.equals(this.fips, other.fips)) {
            return false;
        }
        if (!Objects.equals(this.adm2, other.adm2)) {
            return false;
        }
        if (Double.doubleToLongBits(this.pop) != Double.doubleToLongBits(other.pop)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 59 * hash + Objects.hashCode(this.name);
        // Folds the 64-bit pattern to 32 bits by XOR of its high and low halves, matching the
        // bit-based test in equals.
        hash = 59 * hash + (int) (Double.doubleToLongBits(this.lat) ^ (Double.doubleToLongBits(this.lat) >>> 32));
        hash = 59 * hash + (int) (Double.doubleToLongBits(this.lon) ^ (Double.doubleToLongBits(this.lon) >>> 32));
        hash = 59 * hash + Objects.hashCode(this.fips);
        hash = 59 * hash + Objects.hashCode(this.adm2);
        hash = 59 * hash + (int) (Double.doubleToLongBits(this.pop) ^ (Double.doubleToLongBits(this.pop) >>> 32));
        return hash;
    }

}
