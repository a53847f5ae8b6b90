/*
 * Holds one tide station's ID, name, provider code and longitude/latitude, and orders stations by
 * provider code first, then by gauge ID.
 */
package gov.priretec.tsunami.cmi;

public class TideStationMetadata implements Comparable<TideStationMetadata> {
    
    public static final int NOS = 1;
    public static final int IOC = 2;
    
    private int provider = 0;
    /**
     * Longitude at index 0, latitude at index 1.
     */
    private double[] lonLat = new double[2];
    private String gaugeID = "";
    private String name = "";
    
    public TideStationMetadata(String gaugeID, String name, 
            int provider, double lon, double lat){
        this.provider = provider;
        this.gaugeID = gaugeID;
        this.name = name;
        lonLat[0] = lon;
        lonLat[1] = lat;
    }

    public String getGaugeID() {
        return gaugeID;
    }

    public String getName() {
        return name;
    }

    public int getProvider() {
        return provider;
    }

    public double[] getLonLat() {
        // Returns the internal array, so changes made through it change this object.
        return lonLat;
    }
    
    @Override
    public String toString(){
        // Provider 1 prints as NOS; any other value prints as IOC.
        return "ID: " + gaugeID + " Name: " + name + " Provider: " 
                + (provider==1?"NOS":"IOC")
                + " lon: " + lonLat[0] + " lat: " + lonLat[1];
    }
        
    @Override
    public int compareTo(TideStationMetadata that) {
        if (this.provider < that.getProvider()) {
            return -1;
        }
        if (this.provider > that.getProvider()) {
            return 1;
        }
        return this.gaugeID.compareTo(that.getGaugeID());
    }


}
