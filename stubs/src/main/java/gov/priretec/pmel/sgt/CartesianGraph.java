// Stands in for the graphics toolkit (not shipped here): maps user to physical to device units
// (y up) and draws its axes and one data object: grids as rasters through a ColorMap (NaN left
// unpainted) and iso-lines at ContourLevels, lines as polylines broken at NaN, points as marks,
// vectors as arrows; GeometryCollections go to GeometryCartesianRenderer.
package gov.priretec.pmel.sgt;

import gov.priretec.pmel.sgt.dm.AbstractData;
import gov.priretec.pmel.sgt.dm.Collection;
import gov.priretec.pmel.sgt.dm.GeometryCollection;
import gov.priretec.pmel.sgt.dm.SGTData;
import gov.priretec.pmel.sgt.dm.SGTGrid;
import gov.priretec.pmel.sgt.dm.SGTLine;
import gov.priretec.pmel.sgt.dm.SGTVector;
import gov.priretec.pmel.sgt.dm.SimplePoint;
import gov.priretec.pmel.util.Range2D;
import gov.priretec.pmel.util.SoTRange;
import gov.priretec.pmel.util.WeakPropertyChangeListener;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CartesianGraph extends Graph implements PropertyChangeListener {
  protected boolean clipping_;
  protected AxisTransform xTransform_;
  protected AxisTransform yTransform_;
  protected Range2D xClipRange_;
  protected Range2D yClipRange_;
  protected Range2D tClipRange_;
  private CartesianRenderer renderer_;
  private final List<PlainAxis> axes = new ArrayList<>();

  /**
   * The id is ignored and no transform is set in this stub, so draw paints nothing until both
   * setXTransform and setYTransform have been called; the toolkit's class keeps the id and starts
   * with linear transforms on both axes.
   */
  public CartesianGraph(String id) {
  }

  public void setXTransform(AxisTransform t) {
    xTransform_ = t;
  }

  public void setYTransform(AxisTransform t) {
    yTransform_ = t;
  }

  public AxisTransform getXTransform() {
    return xTransform_;
  }

  public AxisTransform getYTransform() {
    return yTransform_;
  }

  public void addXAxis(PlainAxis axis) {
    axis.vertical = false;
    axes.add(axis);
  }

  public void addYAxis(PlainAxis axis) {
    axis.vertical = true;
    axes.add(axis);
  }

  /** replaces what the graph shows and listens to the new data */
  public void setData(SGTData data, Attribute attr) {
    if (data instanceof GeometryCollection && (attr == null || attr instanceof GeometryAttribute)) {
      setRenderer(new GeometryCartesianRenderer(this, (GeometryCollection) data, (GeometryAttribute) attr));
    } else {
      setRenderer(new DataRenderer(this, data, attr));
    }
    data.addPropertyChangeListener(this);
  }

  public void setRenderer(CartesianRenderer renderer) {
    if (renderer_ != null && renderer_.getData() != null) {
      renderer_.getData().removePropertyChangeListener(this);
    }
    renderer_ = renderer;
    modified("renderer");
  }

  public CartesianRenderer getRenderer() {
    return renderer_;
  }

  public void setClip(SoTRange xRange, SoTRange yRange) {
    clipping_ = true;
    xClipRange_ = new Range2D(xRange.getStart().getDouble(), xRange.getEnd().getDouble());
    yClipRange_ = new Range2D(yRange.getStart().getDouble(), yRange.getEnd().getDouble());
    modified("clip");
  }

  public double getXUtoP(double u) {
    return xTransform_.getTransP(u);
  }

  public double getYUtoP(double u) {
    return yTransform_.getTransP(u);
  }

  public double getXPtoU(double p) {
    return xTransform_.getTransU(p);
  }

  public double getYPtoU(double p) {
    return yTransform_.getTransU(p);
  }

  /** Integer.MIN_VALUE where u cannot be mapped */
  public int getXUtoD(double u) {
    double p = getXUtoP(u);
    return Double.isFinite(p) ? layer_.getXPtoD(p) : Integer.MIN_VALUE;
  }

  public int getYUtoD(double u) {
    double p = getYUtoP(u);
    return Double.isFinite(p) ? layer_.getYPtoD(p) : Integer.MIN_VALUE;
  }

  public void propertyChange(PropertyChangeEvent evt) {
    modified(evt.getPropertyName());
  }

  void modified(String message) {
    if (layer_ != null && layer_.getPane() != null) {
      layer_.getPane().setModified(true, message);
    }
  }

  @Override
  void draw(Graphics g) {
    if (xTransform_ == null || yTransform_ == null) {
      return;
    }
    CartesianRenderer renderer = renderer_;
    if (renderer != null) {
      Graphics rg = g.create();
      renderer.draw(rg);
      renderer.drawDynamicData(rg);
      rg.dispose();
    }
    for (PlainAxis a : axes) {
      Graphics ag = g.create();
      a.draw(ag, this);
      ag.dispose();
    }
  }

  /** draws grids, lines, collections of lines, points and vectors */
  static class DataRenderer extends CartesianRenderer {
    private final SGTData data;
    private final Attribute attr;

    DataRenderer(CartesianGraph cg, SGTData data, Attribute attr) {
      cg_ = cg;
      this.data = data;
      this.attr = attr;
      if (attr instanceof GridAttribute) { // a new colour map or style redraws the grid
        ((GridAttribute) attr).addPropertyChangeListener(new WeakPropertyChangeListener(this, attr));
      }
    }

    public SGTData getData() {
      return data;
    }

    public Attribute getAttribute() {
      return attr;
    }

    public CartesianGraph getCartesianGraph() {
      return cg_;
    }

    public SGTData getDataAt(java.awt.Point pt) {
      return null;
    }

    public void propertyChange(PropertyChangeEvent evt) {
      modified(evt.getPropertyName());
    }

    public void drawDynamicData(Graphics g) {
    }

    public void draw(Graphics g) {
      Graphics2D g2 = (Graphics2D) g;
      if (cg_.clipping_) {
        int x0 = cg_.getXUtoD(cg_.xClipRange_.start);
        int x1 = cg_.getXUtoD(cg_.xClipRange_.end);
        int y0 = cg_.getYUtoD(cg_.yClipRange_.start);
        int y1 = cg_.getYUtoD(cg_.yClipRange_.end);
        g2.clipRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
      }
      if (data instanceof SGTGrid && attr instanceof GridAttribute) {
        GridAttribute ga = (GridAttribute) attr;
        // Style 1 is drawn here as a raster, not as the filled bands between contour levels that
        // the toolkit's area-fill style paints.
        if (ga.getStyle() != 2 && ga.getColorMap() != null) {
          // beside contours (styles 1, 3 and 4) the colours fill from the lowest contour level up
          boolean fill = ga.getStyle() != 0 && ga.getContourLevels() != null
              && !ga.getContourLevels().levels().isEmpty();
          drawRaster(g2, (SGTGrid) data, ga.getColorMap(),
              fill ? Collections.min(ga.getContourLevels().levels().keySet()) : Double.NEGATIVE_INFINITY);
        }
        if (ga.getStyle() >= 2 && ga.getContourLevels() != null) {
          for (Map.Entry<Double, LineAttribute> e : ga.getContourLevels().levels().entrySet()) {
            drawContour(g2, (SGTGrid) data, e.getKey(), e.getValue());
          }
        }
      } else if (data instanceof SGTLine && attr instanceof LineAttribute) {
        drawLine(g2, (SGTLine) data, (LineAttribute) attr);
      } else if (data instanceof Collection && attr instanceof LineAttribute) {
        for (Object o : (Collection) data) {
          if (o instanceof SGTLine) {
            drawLine(g2, (SGTLine) o, (LineAttribute) attr);
          }
        }
      } else if (data instanceof SimplePoint && attr instanceof PointAttribute) {
        PointAttribute pa = (PointAttribute) attr;
        SimplePoint sp = (SimplePoint) data;
        int x = cg_.getXUtoD(sp.getX());
        int y = cg_.getYUtoD(sp.getY());
        if (x != Integer.MIN_VALUE && y != Integer.MIN_VALUE) {
          g2.setColor(pa.color);
          new PlotMark(pa.mark, pa.markHeightP, pa.markOutline).paintMark(g2, cg_.getLayer(), x, y);
        }
      } else if (data instanceof SGTVector && attr instanceof VectorAttribute) {
        drawVectors(g2, (SGTVector) data, (VectorAttribute) attr);
      }
    }

    /** one pixel a cell, stretched over the cell centres' extent */
    private void drawRaster(Graphics2D g, SGTGrid grid, ColorMap cmap, double min) {
      double[] x = grid.getXArray();
      double[] y = grid.getYArray();
      double[] z = grid.getZArray();
      int nx = x.length;
      int ny = y.length;
      if (nx == 0 || ny == 0 || z == null || z.length < nx * ny) {
        return;
      }
      BufferedImage img = new BufferedImage(nx, ny, BufferedImage.TYPE_INT_ARGB);
      for (int i = 0; i < nx; i++) {
        for (int j = 0; j < ny; j++) {
          double v = z[j + i * ny];
          Color c = Double.isNaN(v) || v < min ? null : cmap.getColor(v);
          if (c != null) {
            img.setRGB(i, ny - 1 - j, c.getRGB());
          }
        }
      }
      double hx = nx > 1 ? (x[nx - 1] - x[0]) / (nx - 1) / 2 : 0.5;
      double hy = ny > 1 ? (y[ny - 1] - y[0]) / (ny - 1) / 2 : 0.5;
      g.drawImage(img, cg_.getXUtoD(x[0] - hx), cg_.getYUtoD(y[ny - 1] + hy),
          cg_.getXUtoD(x[nx - 1] + hx), cg_.getYUtoD(y[0] - hy), 0, 0, nx, ny, null);
    }

    /** marching squares: a segment wherever the level crosses a cell */
    private void drawContour(Graphics2D g, SGTGrid grid, double level, LineAttribute la) {
      if (la.getColor() == null || la.getColor().getAlpha() == 0) {
        return;
      }
      double[] x = grid.getXArray();
      double[] y = grid.getYArray();
      double[] z = grid.getZArray();
      int ny = y.length;
      GeneralPath path = new GeneralPath();
      double[] px = new double[4];
      double[] py = new double[4];
      for (int i = 0; i + 1 < x.length; i++) {
        for (int j = 0; j + 1 < ny; j++) {
          int[][] corner = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
          int n = 0;
          for (int k = 0; k < 4; k++) {
            int[] a = corner[k];
            int[] b = corner[(k + 1) % 4];
            double za = z[a[1] + a[0] * ny];
            double zb = z[b[1] + b[0] * ny];
            if (!Double.isNaN(za) && !Double.isNaN(zb) && (za < level) != (zb < level)) {
              double t = (level - za) / (zb - za);
              px[n] = x[a[0]] + t * (x[b[0]] - x[a[0]]);
              py[n++] = y[a[1]] + t * (y[b[1]] - y[a[1]]);
            }
          }
          for (int k = 0; k + 1 < n; k += 2) {
            path.moveTo(cg_.getXUtoD(px[k]), cg_.getYUtoD(py[k]));
            path.lineTo(cg_.getXUtoD(px[k + 1]), cg_.getYUtoD(py[k + 1]));
          }
        }
      }
      g.setStroke(la.stroke());
      g.setColor(la.getColor());
      g.draw(path);
    }

    private void drawLine(Graphics2D g, SGTLine line, LineAttribute la) {
      double[] x = line.getXArray();
      double[] y = line.getYArray();
      if (x == null || y == null) {
        return;
      }
      GeneralPath path = new GeneralPath();
      boolean pen = false;
      for (int i = 0; i < Math.min(x.length, y.length); i++) {
        int xd = cg_.getXUtoD(x[i]);
        int yd = cg_.getYUtoD(y[i]);
        if (Double.isNaN(x[i]) || Double.isNaN(y[i]) || xd == Integer.MIN_VALUE || yd == Integer.MIN_VALUE) {
          pen = false;
        } else if (pen) {
          path.lineTo(xd, yd);
        } else {
          path.moveTo(xd, yd);
          pen = true;
        }
      }
      g.setStroke(la.stroke());
      g.setColor(la.getColor());
      g.draw(path);
    }

    /** an arrow from each node, scale physical units a user unit, with a head */
    private void drawVectors(Graphics2D g, SGTVector vec, VectorAttribute va) {
      SGTGrid u = vec.getU();
      double[] x = u.getXArray();
      double[] y = u.getYArray();
      double[] uz = u.getZArray();
      double[] vz = vec.getV().getZArray();
      if (x == null || y == null || uz == null || vz == null) {
        return;
      }
      double s = va.scale * cg_.getLayer().getXSlope();
      g.setColor(va.color);
      for (int i = 0; i < x.length; i++) {
        for (int j = 0; j < y.length; j++) {
          int k = j + i * y.length;
          if (k >= uz.length || k >= vz.length || Double.isNaN(uz[k]) || Double.isNaN(vz[k])) {
            continue;
          }
          int x0 = cg_.getXUtoD(x[i]);
          int y0 = cg_.getYUtoD(y[j]);
          double dx = uz[k] * s;
          double dy = -vz[k] * s;
          double len = Math.hypot(dx, dy);
          if (x0 == Integer.MIN_VALUE || y0 == Integer.MIN_VALUE || len < 1) {
            continue;
          }
          int x1 = (int) Math.round(x0 + dx);
          int y1 = (int) Math.round(y0 + dy);
          g.drawLine(x0, y0, x1, y1);
          double h = len * 0.3 * va.headScale;
          double ang = Math.atan2(dy, dx);
          for (double side : new double[] {-0.4, 0.4}) {
            g.drawLine(x1, y1, (int) Math.round(x1 - h * Math.cos(ang + side)),
                (int) Math.round(y1 - h * Math.sin(ang + side)));
          }
        }
      }
    }
  }
}
