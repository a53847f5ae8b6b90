/*
 * Stand-in for the OPeNDAP client class ucar.nc2.dods.DODSNetcdfFile of netCDF-Java's opendap
 * module (not served by a registry for this cdm version). It opens the remote netCDF file
 * through cdm's own HTTP access (byte-range reads); a dods: URL is read as http:.
 */
package ucar.nc2.dods;

import java.io.IOException;
import java.net.URL;

import ucar.nc2.NetcdfFile;

public class DODSNetcdfFile extends NetcdfFile {

    public DODSNetcdfFile(String datasetURL) throws IOException {
        super(new URL(datasetURL.startsWith("dods:") ? "http:" + datasetURL.substring(5) : datasetURL));
    }
}
