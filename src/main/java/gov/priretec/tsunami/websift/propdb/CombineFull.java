/*
 * Builds a weighted sum of several compressed tsunami source files on one lon/lat/time grid.
 * combineThese reads the axes from the first file, then for each source decodes every grid point's
 * byte slice of "ha". Each decoded sample is added, scaled by that source's alpha, into eta at the
 * time index given by start_time. Any IOException is logged and the result becomes null.
 */
package gov.priretec.tsunami.websift.propdb;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import ucar.ma2.ArrayByte;
import ucar.ma2.ArrayDouble;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class CombineFull {

  private String sourceDir;
  /**
   * Axis arrays filled by getLonLatTime at the start of combineThese; they are null before that.
   */
  private double [] lons;
  private double []lats;
  private double []times;
  private Decode de;

  public CombineFull(String sourceDir) {
    this.sourceDir = sourceDir;
  }

  /**
   * sources and alpha are matched by index, so alpha must be at least as long as sources; every
   * file is assumed to share the first file's grid.
   */
  public float[][][] combineThese(String[] sources, double[] alpha) {
    float [][][] eta=null;
    try {
      getLonLatTime(sources[0]);
      // Indexed [lon][lat][time], whereas the index arrays read from each file are [lat][lon].
      eta = new float[lons.length][lats.length][times.length];
      for(int s=0; s<sources.length;s++) {
        // Plain string concatenation, so sourceDir must end with a path separator.
        NetcdfFile ncfile = NetcdfFile.open(sourceDir+sources[s]);
        try {
        // Each source is decoded with its own Quantization attribute.
        Decode srcDe = new Decode(ncfile.findGlobalAttribute("Quantization").getNumericValue().floatValue(),-1.e34f);
        ncfile.findVariable("ha");
        Variable haVar = ncfile.findVariable("ha");      
        byte [] ha = (byte[]) ((ArrayByte.D1) haVar.read()).copyTo1DJavaArray();
        int [][] start= (int [][]) ncfile.findVariable("start").read().copyToNDJavaArray();
        int [][] end= (int [][]) ncfile.findVariable("end").read().copyToNDJavaArray();
        int [][]start_time = (int [][]) ncfile.findVariable("start_time").read().copyToNDJavaArray();
        for(int j=0;j<lats.length;j++) {
          for(int i=0; i<lons.length; i++) {                  
            // Points with end not greater than start are skipped, including the -1/-1 no-data
            // marker.
            if(end[j][i]>start[j][i]) {              
              // end is inclusive, hence the +1 in both the slice end and the length.
              float [] data = srcDe.decode(Arrays.copyOfRange(ha, start[j][i], end[j][i]+1),end[j][i]-start[j][i]+1);
              for (int k=start_time[j][i]; k<(start_time[j][i]+data.length);k++) {
                // Sample k of the decoded series lands at time index start_time + k.
                eta[i][j][k]+= (float)alpha[s]*data[k-start_time[j][i]];
              }       
            }
          }
        }
        } finally {
          // Closes the file even when decoding fails.
          ncfile.close();
        }
      }
    } catch (IOException ex) {
      // Any read failure discards the partial sum and returns null.
      Logger.getLogger(CombineFull.class.getName()).log(Level.SEVERE, null, ex);
      eta = null;
    }
    return eta;
  }

  private void getLonLatTime(String fn) throws IOException {      
    NetcdfFile ncfile = NetcdfFile.open(sourceDir+fn);
    try {
    de = new Decode(ncfile.findGlobalAttribute("Quantization").getNumericValue().floatValue(),-1.e34f);
    Variable lonVar =ncfile.findVariable("lon");
    lons = (double []) ((ArrayDouble.D1) lonVar.read()).copyTo1DJavaArray();
    Variable latVar =ncfile.findVariable("lat");
    lats = (double []) ((ArrayDouble.D1) latVar.read()).copyTo1DJavaArray();
    Variable timeVar =ncfile.findVariable("time");
    times = (double []) ((ArrayDouble.D1) timeVar.read()).copyTo1DJavaArray();
    } finally {
      ncfile.close();
    }
  }

  /**
   * @return the lons
   */
  public double[] getLons() {
    return lons;
  }

  /**
   * @return the lats
   */
  public double[] getLats() {
    return lats;
  }

  /**
   * @return the times
   */
  public double[] getTimes() {
    return times;
  }

  /**
   * @param args the command line arguments
   */
  public static void main(String[] args) {
    // Measures the wall-clock time of one combine run.
    long startTime = System.currentTimeMillis();
    String dir = "/mnt/nctr_data/propdb/compressed/";
    CombineFull cf = new CombineFull(dir);
    String[] sn = {"ac_013_a_ha.nc","ac_013_b_ha.nc","ac_014_a_ha.nc","ac_014_b_ha.nc"};
    double [] alphs = {5.5,6.7,2.3,18.1};
    cf.combineThese(sn, alphs);
    System.out.println("done, elapsed: "+((System.currentTimeMillis()-startTime)/1000.)+" secs.");
  }
}
