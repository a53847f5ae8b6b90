package gov.priretec.tsunami.websift.events;

import java.awt.Color;
import java.awt.geom.Ellipse2D;

/**
 * An observed tsunami run-up of one event, drawn as a circle in lon/lat around its location.
 * setScale sets the circle's diameter in degrees; the fill colour follows the observed height.
 */
public class Runup extends Ellipse2D.Double {

    private final String event_id;
    private final double lon, lat, runupHeight;

    /**
     * @param height observed run-up height in m
     */
    public Runup(String event_id, double lon, double lat, double height) {
        super(lon, lat, 0, 0);
        this.event_id = event_id;
        this.lon = lon;
        this.lat = lat;
        runupHeight = height;
        setScale(0.1);
    }

    public String getEvent_id() {
        return event_id;
    }

    public void setScale(double d) {
        setFrame(lon - d / 2, lat - d / 2, d, d);
    }

    public Color getFillColor() {
        return runupHeight >= 3 ? Color.RED : runupHeight >= 1 ? Color.ORANGE : Color.YELLOW;
    }

    public double getLongitude() {
        return lon;
    }

    public double getLatitude() {
        return lat;
    }

    public double getRunupHeight() {
        return runupHeight;
    }
}
