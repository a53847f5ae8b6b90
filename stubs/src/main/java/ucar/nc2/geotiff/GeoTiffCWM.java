/*
 * Stand-in for the GeoTIFF writer class GeoTiffCWM that the program expects beside cdm's
 * ucar.nc2.geotiff package (no registry serves it). It hands everything on to cdm's own
 * GeotiffWriter: one 2-D lon/lat grid written as a float GeoTIFF.
 */
package ucar.nc2.geotiff;

public class GeoTiffCWM extends GeotiffWriter {

    public GeoTiffCWM(String fileName) {
        super(fileName);
    }
}
