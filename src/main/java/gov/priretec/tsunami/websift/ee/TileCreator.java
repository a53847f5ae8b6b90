/*
 * Converts polygon outlines into flat netCDF files, and also turns coastline polygons into a world
 * image. The constructor, run by main, reads a border file and writes it with saveAsBorderNetCDF.
 * saveAsNetCDF does the same for java.awt Area shapes. Both writers pass over the path segments
 * twice: first to size the netCDF dimensions, then to fill the arrays, because the file layout is
 * fixed before any data is written. readGSHHS fills the shared ppList. makeImage then tests every
 * pixel against every polygon in it with pointInPoly, so readGSHHS must run first for the image to
 * show any land.
 */
package gov.priretec.tsunami.websift.ee;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

public class TileCreator {
 
    /**
     * Filled by readGSHHS and read by makeImage. Entries are appended and never removed, so a
     * second readGSHHS call adds every polygon again.
     */
    ArrayList<PolyPoints> ppList = new ArrayList<>();
    BufferedImage image = null;
    
    public TileCreator() {
        
        
        try {
            
            // world borders
            String fn = "/Users/example/tsunami/Coastline/gshhs/wdb_borders_i.b";
            // The output name replaces ".b" with ".nc" using the literal String.replace, which
            // changes every occurrence; wdb_borders_i.b becomes wdb_borders_i.nc beside the input.
            // Failures are only printed, so construction completes even when nothing was written.
            ArrayList<LandMass> masses = GSHHSReader.readIt(new File( fn ).toURI().toURL(), true);
            saveAsBorderNetCDF(masses, fn.replace(".b", ".nc"));

        } catch (IOException | InvalidRangeException | IllegalArgumentException ex ) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Convert a list of areas to a netcdf where each area is a sequence of pts/polys
     * @param areas
     * @param fn
     * @throws IOException
     * @throws InvalidRangeException 
     */
    public void saveAsNetCDF( ArrayList<Area> areas, String fn ) throws IOException, InvalidRangeException {

        // First pass: every segment counts as one point, including the MOVETO that starts a
        // subpath and any SEG_CLOSE. Each MOVETO also counts as one polygon.
        int npts = 0;
        int npolys = 0;
        float[] coords = new float[2];
        
        
        for (Area area : areas) {
            PathIterator iter = area.getPathIterator(null);

            while(!iter.isDone()) {
                int type = iter.currentSegment(coords);
                npts++;
                if ( type == PathIterator.SEG_MOVETO ) npolys++; 
                iter.next();
            }
        }
        float[] lons = new float[npts];
        float[] lats = new float[npts];
        int[] nsegs = new int[npolys];
            
        System.out.println("npts: " + npts + " npolys: " + npolys);

        // netCDF-3 needs every dimension and variable declared before create(), and write() is
        // only allowed after it.
        NetcdfFileWriter nc = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, fn);

        Dimension n_ptsDim =  nc.addDimension(null, "n_pts", npts);
        Dimension n_polysDim =  nc.addDimension(null, "n_polys", npolys);
        AffineTransform modelTrans = AffineTransform.getTranslateInstance(0, 0);
        ArrayList<Dimension> dims;
        Variable nsegsVar;
        Variable latsVar;
        Variable lonsVar;
        
        dims = new ArrayList<>();
        dims.add(n_polysDim);
        // nsegs has one entry per polygon and holds how many consecutive lat/lon points belong to
        // it, so polygon k starts at index nsegs[0] + ... + nsegs[k-1].
        nsegsVar = nc.addVariable(null, "nsegs", DataType.INT, dims);
        dims.clear();
        dims.add(n_ptsDim);

        latsVar = nc.addVariable(null, "lat", DataType.FLOAT, dims);
        lonsVar = nc.addVariable(null, "lon", DataType.FLOAT, dims);
        nc.create();

        int ptcount = 0;
        // Starts at -1 so the first MOVETO moves it to index 0 before any point is tallied.
        int polycount = -1;
        for (Area area : areas) {
            
            PathIterator iter = area.getPathIterator(null);

            while(!iter.isDone()) {
                // For SEG_CLOSE, currentSegment fills no coordinates, so coords still holds the
                // previous point and that point is stored again. A closed triangle gives MOVETO,
                // two LINETO and CLOSE: nsegs gets 4, and the last two points are equal.
                int type = iter.currentSegment(coords);
                lons[ptcount] = coords[0];
                lats[ptcount] = coords[1];
                ptcount++;
                if ( type == PathIterator.SEG_MOVETO ) { polycount++; }
                nsegs[polycount]++;
                iter.next();
            }

        }
        nc.write(nsegsVar, Array.factory(nsegs));
        nc.write(latsVar, Array.factory(lats));
        nc.write(lonsVar, Array.factory(lons));
        
        nc.close();
    }
    
    /**
     * Convert a list of areas to a netcdf where each area is a sequence of pts/polys
     * @param areas
     * @param fn
     * @throws IOException
     * @throws InvalidRangeException 
     */
    public void saveAsBorderNetCDF(ArrayList<LandMass> areas, String fn) throws IOException, InvalidRangeException {

        // Same two-pass layout as saveAsNetCDF, but the segments come from each LandMass's own
        // getPathIterator.
        int npts = 0;
        int npolys = 0;
        float[] coords = new float[2];

        for (LandMass landMass : areas) {
            PathIterator iter = landMass.getPathIterator(null);

            while (!iter.isDone()) {
                int type = iter.currentSegment(coords);
                npts++;
                if (type == PathIterator.SEG_MOVETO) npolys++;
                iter.next();
            }
        }
        float[] lons = new float[npts];
        float[] lats = new float[npts];
        int[] nsegs = new int[npolys];

        System.out.println("npts: " + npts + " npolys: " + npolys);

        NetcdfFileWriter nc = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, fn);

        Dimension n_ptsDim = nc.addDimension(null, "n_pts", npts);
        Dimension n_polysDim = nc.addDimension(null, "n_polys", npolys);
        AffineTransform modelTrans = AffineTransform.getTranslateInstance(0, 0);
        ArrayList<Dimension> dims;
        Variable nsegsVar;
        Variable latsVar;
        Variable lonsVar;

        dims = new ArrayList<>();
        dims.add(n_polysDim);
        nsegsVar = nc.addVariable(null, "nsegs", DataType.INT, dims);
        dims.clear();
        dims.add(n_ptsDim);

        latsVar = nc.addVariable(null, "lat", DataType.FLOAT, dims);
        lonsVar = nc.addVariable(null, "lon", DataType.FLOAT, dims);
        nc.create();

        int ptcount = 0;
        int polycount = -1;
        for (LandMass landMass : areas) {

            PathIterator iter = landMass.getPathIterator(null);

            while (!iter.isDone()) {
                int type = iter.currentSegment(coords);
                lons[ptcount] = coords[0];
                lats[ptcount] = coords[1];
                ptcount++;
                if (type == PathIterator.SEG_MOVETO) { polycount++; }
                nsegs[polycount]++;
                iter.next();
            }

        }
        // Each array is written whole. Both passes walk the same iterators, so ptcount ends equal
        // to npts.
        nc.write(nsegsVar, Array.factory(nsegs));
        nc.write(latsVar, Array.factory(lats));
        nc.write(lonsVar, Array.factory(lons));

        nc.close();
    }
    
    /**
     * Reads GSHHS polygons into the polygon list
     * @throws IOException 
     */
    public void readGSHHS() throws IOException {
        
        int count_polygons = 0;
        
        int count_points = 0;

        byte[] header = new byte[44];

        Rectangle2D.Double rec = new Rectangle2D.Double(-180, -60, 540, 150);

        File f = new File("/Volumes/big/example/tsunami/Coastline/gshhs2.3.6/gshhs_i.b");
        try (FileInputStream fis = new FileInputStream(f)) {

            // Each record starts with a 44-byte header of eleven ints, read big-endian
            // (ByteBuffer's default order). The loop ends when a read returns fewer bytes,
            // including at end of file.
            while (44 == fis.read(header)) {

                ByteBuffer wrapped = ByteBuffer.wrap(header);

                int ident = wrapped.getInt();
                int npoints = wrapped.getInt();
                int flag = wrapped.getInt();
                // The bits from 26 up give the power of ten that divides both area values. The low
                // byte is the level, and bit 16 is the greenwich flag.
                int mag_p = flag >> 26;
                int west = wrapped.getInt();
                int east = wrapped.getInt();
                int south = wrapped.getInt();
                int north = wrapped.getInt();
                double area = wrapped.getInt() / Math.pow(10, mag_p);
                double area_full = wrapped.getInt() / Math.pow(10, mag_p);
                int level = flag & 0xff;


                int greenwich = (flag >> 16) & 0x01;
                // Each point is two 4-byte ints, lon then lat, so 1000 points need 8000 bytes.
                int nbytes = npoints * 2 * 4;
                byte[] points = new byte[nbytes];
                int nread = fis.read(points);
                // Points are read before any filtering, so the stream stays aligned on the next
                // header even for skipped records.
                if (nbytes != nread) throw new IOException("Could not read the required bytes.");

                // Skips records with a level above 1, records with fewer than 2 points, and
                // records whose full area lies strictly between 0 and 2.4.
                if (level > 1) continue;
                if ( npoints < 2) continue;
                if ( area_full > 0 && area_full < 2.4 ) continue;

                PolyPoints pp = new PolyPoints();

                ArrayList<Double> extraLons = new ArrayList<>();
                ArrayList<Double> extraLats = new ArrayList<>();


                for (int pt = 0; pt < npoints; pt++) {


                    // Coordinates are stored as integer millionths of a degree, so -122500000
                    // gives -122.5.
                    double lon = (double) fromByteArray(points, 2 * 4 * pt) / 1e6;

                    double lat = (double) fromByteArray(points, 4 + 2 * 4 * pt) / 1e6;


                    // Moves longitudes into 0..360, so -122.5 becomes 237.5, which matches
                    // makeImage's 0..360 columns.
                    lon = lon < 0 ? lon + 360 : lon;

                    // For records with the greenwich flag, points east of 200 enter the main
                    // polygon shifted back by 360, so 350 becomes -10. Their unshifted values are
                    // also kept for a second polygon.
                    if (greenwich == 1 && lon > 200) {
                        extraLons.add(lon);
                        extraLats.add(lat);
                        lon -= 360;
                    }

                    pp.addLonLat(lon, lat);

                }

                // The main polygon is kept only if it has more than 100 points, while the second
                // one needs only more than 3.
                if (pp.getNumberOfPoints() > 100) {
                    ppList.add(pp);
                }
                if (extraLons.size() > 3) {
                    pp = new PolyPoints();

                    for (int i = 0; i < extraLons.size(); i++) {
                        pp.addLonLat(extraLons.get(i), extraLats.get(i));
                    }
                    ppList.add(pp);
                }


            }
        }

    }

    /**
     * Builds a big-endian int from four bytes at offset. Only the top byte keeps its sign, so FF
     * FF FF FE gives -2 and 00 00 01 00 gives 256.
     */
    public static int fromByteArray(byte[] bytes, int offset) {
     return bytes[0+ offset] << 24 | 
            (bytes[1+ offset] & 0xFF) << 16 | 
            (bytes[2+ offset] & 0xFF) << 8 | 
            (bytes[3+ offset] & 0xFF);

    }

    

    
    /**
     * The 1024 columns step 360/1023 degrees east from 0, and the 512 rows step 180/511 degrees
     * north from -90. Rows are flipped with ny-j-1 so north is at the top. Pixels start opaque
     * white and become 0xff888888 when any polygon contains them. Cost grows as pixels times
     * polygons times vertices, and progress prints once per column.
     */
    public BufferedImage makeImage() {
        
        int nx = 1024;
        int ny = 512;
        
        double dy = 180./(ny-1);
        double dx = 360./(nx-1);
        
        
        double perc = 0;
        BufferedImage im = new BufferedImage(nx, ny, BufferedImage.TYPE_INT_ARGB);
        System.out.println("creating image");
        System.out.print("percent complete:");

        for (int i=0; i<nx; i++) {
            double imlon = i*dx;
            perc = 100.0 * i / nx;
            System.out.println(String.format(" %2.1f%%", perc));


            for (int j=0; j<ny; j++) {
                double imlat = -90. + j*dy;
                im.setRGB(i, ny-j-1, 0xffffffff);
                
                
                for ( PolyPoints pp : ppList ) {
                
                    if ( pointInPoly(pp.getLons(), pp.getLats(), imlon, imlat) ) {
                        im.setRGB(i, ny-j-1, 0xff888888);
                    }
                }
            }
        }

        return im;
    }

    // The function to determine if the point 'pt' is in
    // the polygon described by 'vx' and 'vy'
    public boolean pointInPoly( double[] vx, double[] vy, double ptx, double pty ) {
        
        // Even-odd ray test: an edge flips inside when it straddles the point's latitude and
        // crosses east of the point. j starts at the last vertex, so the closing edge is tested
        // too. The straddle check runs first, so the division never sees equal vy values. For the
        // square (0,0),(2,0),(2,2),(0,2) and point (1,1), only the x=2 edge crosses east, so the
        // result is inside.
        int npts = vx.length;
        boolean inside = false;
        for (int i = 0, j = npts - 1; i < npts; j = i++) {
            if ((vy[i] > pty) != (vy[j] > pty)
                    && ptx < (vx[j] - vx[i]) * (pty - vy[i]) / (vy[j] - vy[i]) + vx[i]) {
                inside = !inside;
            }
        }
        return inside;   
    }
    
    /**
     * Running the class only performs the border conversion in the constructor. readGSHHS and
     * makeImage are not called.
     */
    public static void main( String[] args ) {
        new TileCreator();  
    }
    
}
