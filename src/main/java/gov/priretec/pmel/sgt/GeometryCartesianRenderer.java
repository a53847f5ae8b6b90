/*
 * Draws each geometry of a GeometryCollection onto a CartesianGraph: points become plot marks, and
 * polygons and line strings (single or multi) become filled paths with an optional outline and
 * label. draw and drawDynamicData split the work by the collection's dynamic flag, and both go
 * through drawGeometry. drawGeometry sets the clip, picks the attribute or builds a default one,
 * and can simplify shapes with JTS. It then works out per-geometry styling from the attribute's
 * parameter list before drawing. Fill and outline use the same user-to-device linear coefficients:
 * the fill applies them as an AffineTransform on the Graphics2D, the outline by moving path
 * points, so stroke width stays in device pixels. Attribute changes reach propertyChange, which
 * marks the renderer modified.
 */
package gov.priretec.pmel.sgt;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.simplify.TopologyPreservingSimplifier;

import gov.priretec.pmel.sgt.dm.GeometryCollection;
import gov.priretec.pmel.sgt.dm.GeometryParameter;
import gov.priretec.pmel.sgt.dm.SGTData;
import gov.priretec.pmel.sgt.dm.SGTGeometry;
import gov.priretec.pmel.util.Point2D;
import gov.priretec.pmel.util.WeakPropertyChangeListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.beans.PropertyChangeEvent;
import java.util.Enumeration;

/**
 * This class renders {@link gov.priretec.pmel.sgt.dm.GeometryCollection GeometryCollection}
 * data.
 *
 * @see gov.priretec.pmel.sgt.dm.GeometryCollection GeometryCollection
 * @see GeometryAttribute
 *
 */
public class GeometryCartesianRenderer extends CartesianRenderer {
  /**
   * Geometries to draw; drawGeometry reads it for every draw, and removeData sets it to null.
   */
  private GeometryCollection collection_ = null;
  /**
   * Styling attribute; may be null, in which case drawGeometry builds a default attribute on every
   * call.
   */
  private GeometryAttribute attr_ = null;

  /**
   * Construct a <code>GeometryCartesianRenderer</code> with no
   * initial data.
   */
  public GeometryCartesianRenderer(CartesianGraph cg) {
    this(cg, null, null);
  }

  /**
   * Construct a <code>GeometryCartesianRenderer</code> with
   * <code>GeometryCollection</code> data.
   */
  public GeometryCartesianRenderer(CartesianGraph cg, GeometryCollection data) {
    this(cg, data, null);
  }

  /**
   * Construct a <code>GeometryCartesianRenderer</code> with
   * data and specified <code>GeometryAttribute</code>.
   */
  public GeometryCartesianRenderer(CartesianGraph cg,
                                   GeometryCollection data,
                                   GeometryAttribute attr) {
    // cg_ is the graph every coordinate conversion, clip range and layer lookup below goes
    // through.
    cg_ = cg;
    collection_ = data;
    attr_ = attr;
    if(attr_ != null) {
      // The renderer is registered through a WeakPropertyChangeListener wrapper rather than
      // directly; attribute changes arrive in propertyChange.
      attr_.addPropertyChangeListener(new WeakPropertyChangeListener(this, attr_));
    }
  }

  /**
   * Dynamic collections are painted only here and static ones only in draw, so each collection is
   * painted by exactly one of the two passes.
   */
  public void drawDynamicData(Graphics g) {
    if (collection_.isDynamic()) {
      drawGeometry(g);
    }
  }

  public void draw(Graphics g) {
    if (!collection_.isDynamic()) {
      drawGeometry(g);
    }
  }

  private void drawGeometry(Graphics g) {
    // With clipping on, the clip rectangle is built from the graph's clip ranges converted to
    // device pixels; a spatial axis uses its own x or y range, and a time axis uses the shared
    // time range.
    if (cg_.clipping_) {
      int x, y, width, height;
      int xmin, xmax, ymin, ymax;
      if (cg_.xTransform_.isSpace()) {
        xmin = cg_.getXUtoD(cg_.xClipRange_.start);
        xmax = cg_.getXUtoD(cg_.xClipRange_.end);
      } else {
        xmin = cg_.getXUtoD(cg_.tClipRange_.start);
        xmax = cg_.getXUtoD(cg_.tClipRange_.end);
      }
      if (cg_.yTransform_.isSpace()) {
        ymin = cg_.getYUtoD(cg_.yClipRange_.start);
        ymax = cg_.getYUtoD(cg_.yClipRange_.end);
      } else {
        ymin = cg_.getYUtoD(cg_.tClipRange_.start);
        ymax = cg_.getYUtoD(cg_.tClipRange_.end);
      }
      // Converting to device pixels may swap the ends, so they are ordered to keep width and
      // height non-negative; for example ymin 300 and ymax 50 give y 50 and height 250.
      if (xmin < xmax) {
        x = xmin;
        width = xmax - xmin;
      } else {
        x = xmax;
        width = xmin - xmax;
      }
      if (ymin < ymax) {
        y = ymin;
        height = ymax - ymin;
      } else {
        y = ymax;
        height = ymin - ymax;
      }
      g.setClip(x, y, width, height);
    }

    // The -1 stays only when simplification is off, and then the tolerance is never read.
    double distanceTolerance = -1;
    // Running totals of vertices before and after simplification, summed over every simplified
    // shape in this draw.
    int pointCount = 0;
    int simplifyPointCount = 0;

    GeometryAttribute attr;
    // Without an attribute, a new GeometryAttribute is made on each draw, and its fill color comes
    // from the component's foreground color.
    if (attr_ == null) {
      attr = new GeometryAttribute(2);
      attr.setDefaultFillColor(cg_.layer_.getPane().getComponent().getForeground());
    } else {
      attr = attr_;
    }

    if(attr.isGeometrySimplified()) {
      // A negative configured tolerance means derive it from the current screen scale.
      if (attr.getSimplifyDistanceTolerance() < 0) {
        // use half a device pixel in user units, assuming
        // points closer than this are essentially identical
        double dx = Math.abs(cg_.getXPtoU(cg_.getLayer().getXDtoP(1)) -
            cg_.getXPtoU(cg_.getLayer().getXDtoP(2)));
        double dy = Math.abs(cg_.getYPtoU(cg_.getLayer().getYDtoP(1)) -
            cg_.getYPtoU(cg_.getLayer().getYDtoP(2)));
        // dx and dy are the width of one device pixel in user units; for example 0.02 in x and
        // 0.05 in y give a tolerance of 0.01.
        distanceTolerance = Math.min(dx, dy)*0.5;
      } else {
        distanceTolerance = attr.getSimplifyDistanceTolerance();
      }
    }

    // One PlotMark serves every point; per-geometry settings are written into it, so the mSize and
    // mCode defaults read from it in the loop reflect the last point configured.
    PlotMark pm = new PlotMark(attr);
    ColorMap cmap = attr.getFillColor();
    Color defColor = attr.getDefaultFillColor();
    // Parallel arrays: entry i names the property that the geometry's i-th value drives and the
    // object that maps that value; gpAttributes must be at least as long as gParameters.
    GeometryParameter[] gParameters = attr.getGeometryParameters();
    GeometryParameterAttribute[] gpAttributes = attr.getGeometryParameterAttributes();
    boolean hasGeomParamAttr = attr.getGeometryParameterAttributeSize() > 0;
    for (Enumeration li = collection_.elements();
         li.hasMoreElements();) {
      SGTGeometry geom = (SGTGeometry)li.nextElement();
      // Fill, outline and label values are re-read from the attribute for every geometry, so one
      // geometry's overrides do not carry into the next.
      Color fill = SGTUtil.copyColor(defColor);
      Color outline = SGTUtil.copyColor(attr.getOutlineAttribute().getColor());
      Color mOutline = SGTUtil.copyColor(pm.getOutlineColor());
      boolean outlineVisible = attr.isDrawOutline();
      double labelSize = attr.getLabelHeightP();
      Color labelColor = attr.getLabelColor();
      boolean labelVisible = attr.isDrawLabel();
      double mSize = pm.getMarkHeightP();
      int mCode = pm.getMark();
      // An attribute-wide color map colors the fill from the geometry's value before any
      // per-parameter override is applied.
      if (cmap != null && geom.hasValue()) {
        fill = cmap.getColor(geom.getValue());
      }
      // Per Data Geometry Attributes
      boolean visible = true;
      if (hasGeomParamAttr) {
        // alpha is scratch space shared by the cases. The color cases load it from the current
        // color to keep its transparency, and the transparency cases replace it. For example, a
        // fill with alpha 128 mapped to opaque red becomes red with alpha 128.
        int alpha = 0;
        for (int i=0; i < gParameters.length; i++) {
          double value = geom.getValue(i);
          GeometryParameter gParam = gParameters[i];
          GeometryParameterAttribute gpAttr = gpAttributes[i];
          // Each case acts only when the mapping object is a type it handles; any other type
          // leaves the default in place.
          switch(gParam) {
            case LabelVisible:
              if (gpAttr instanceof BooleanLookup) {
                labelVisible = ((BooleanLookup)gpAttr).getValue(value);
              }
              break;
            case LabelSize:
              if (gpAttr instanceof GeometryTransform) {
                labelSize = ((GeometryTransform)gpAttr).getTransP(value);
              } else if (gpAttr instanceof DoubleTableLookup) {
                labelSize = ((DoubleTableLookup)gpAttr).getValue(value);
              }
              break;
            case LabelColor:
              if (gpAttr instanceof ColorMap) {
                labelColor = SGTUtil.copyColor(((ColorMap)gpAttr).getColor(value));
              } else if (gpAttr instanceof GeomColor) {
                labelColor = SGTUtil.copyColor((GeomColor)gpAttr);
              } else if (gpAttr instanceof ColorTableLookup) {
                labelColor = SGTUtil.copyColor(((ColorTableLookup)gpAttr).getValue(value));
              }
              break;
            // outlineVisible reaches only point marks; polygon and line outlines follow
            // attr.isDrawOutline.
            case MarkOutlineVisible:
              if (gpAttr instanceof BooleanLookup) {
                outlineVisible =  ((BooleanLookup)gpAttr).getValue(value);
              }
              break;
            // A single false lookup hides the geometry, and nothing later sets visible back to
            // true.
            case Visible:
              if (gpAttr instanceof BooleanLookup) {
                if(!((BooleanLookup)gpAttr).getValue(value)) {
                  visible = false;
                }
              }
              break;
            case FillColor:
              alpha =  fill.getAlpha();
              if (gpAttr instanceof ColorMap) {
                fill =  ((ColorMap)gpAttr).getColor(value);
                fill = SGTUtil.copyColor(fill, alpha);
              } else if (gpAttr instanceof GeomColor) {
                fill = SGTUtil.copyColor((GeomColor)gpAttr, alpha);
              } else if (gpAttr instanceof ColorTableLookup) {
                fill =  ((ColorTableLookup)gpAttr).getValue(value);
                fill = SGTUtil.copyColor(fill, alpha);
              }
              break;
            case FillTransparency:
              if (gpAttr instanceof GeometryTransform) {
                alpha =  (int)((GeometryTransform)gpAttr).getTransP(value);
              } else if (gpAttr instanceof DoubleTableLookup) {
                alpha =  (int)((DoubleTableLookup)gpAttr).getValue(value);
              } else if (gpAttr instanceof IntegerTableLookup) {
                alpha =  ((IntegerTableLookup)gpAttr).getValue(value);
              }
              fill = SGTUtil.copyColor(fill, alpha);
              break;
            // Line color changes both the shape outline and the point mark outline, and each keeps
            // its own current alpha.
            case LineColor:
              alpha = outline.getAlpha();
              int mAlpha = mOutline.getAlpha();
              if (gpAttr instanceof ColorMap) {
                Color clr = ((ColorMap)gpAttr).getColor(value);
                outline = SGTUtil.copyColor(clr, alpha);
                mOutline = SGTUtil.copyColor(clr, mAlpha);
              } else if (gpAttr instanceof GeomColor) {
                outline = SGTUtil.copyColor((GeomColor)gpAttr, alpha);
                mOutline = SGTUtil.copyColor((GeomColor)gpAttr, mAlpha);
              } else if (gpAttr instanceof ColorTableLookup) {
                Color clr = ((ColorTableLookup)gpAttr).getValue(value);
                outline = SGTUtil.copyColor(clr, alpha);
                mOutline = SGTUtil.copyColor(clr, mAlpha);
              }
              break;
            // Unlike LineColor, one alpha value is applied to both the shape outline and the mark
            // outline.
            case LineTransparency:
              if (gpAttr instanceof GeometryTransform) {
                alpha =  (int)((GeometryTransform)gpAttr).getTransP(value);
              } else if (gpAttr instanceof DoubleTableLookup) {
                alpha =  (int)((DoubleTableLookup)gpAttr).getValue(value);
              } else if (gpAttr instanceof IntegerTableLookup) {
                alpha =  ((IntegerTableLookup)gpAttr).getValue(value);
              }
              outline = SGTUtil.copyColor(outline, alpha);
              mOutline = SGTUtil.copyColor(mOutline, alpha);
              break;
            case MarkCode:
              if (gpAttr instanceof DoubleTableLookup) {
                mCode = (int)((DoubleTableLookup)gpAttr).getValue(value);
              } else if (gpAttr instanceof IntegerTableLookup) {
                mCode = (int)((IntegerTableLookup)gpAttr).getValue(value);
              }
              break;
            case MarkSize:
              if (gpAttr instanceof GeometryTransform) {
                mSize =  ((GeometryTransform)gpAttr).getTransP(value);
              } else if (gpAttr instanceof DoubleTableLookup) {
                mSize =  ((DoubleTableLookup)gpAttr).getValue(value);
              }
              break;
            default:
              ;
          }
        }
      }
      if (visible) {
        if (geom.getGeometry() instanceof Point) {
          // Marks are reconfigured only when per-data parameters exist; otherwise pm keeps the
          // values built from the attribute.
          if(hasGeomParamAttr) {
            // per data marker attributes
            pm.setMarkHeightP(mSize);
            pm.setMark(mCode);
            pm.setOutlineColor(mOutline);
            pm.setOutline(outlineVisible);
          }
          // The point's fill color is set on the Graphics before the mark is painted.
          g.setColor(fill);
          if (attr.isVisible()) {
            drawPoint(g, geom, pm);
            if (labelVisible) {
              // Point labels use the per-geometry label size and color, and the label is offset
              // from the mark using the mark size.
              drawLabel(g, geom, mSize, attr.getLabelPosition(), labelSize, labelColor, attr.getLabelFont(),
                  attr.isDrawBox(), attr.getBoxColor(), attr.getBoxGrowBy());
            }
          }
        } else if ((geom.getGeometry() instanceof Polygon) ||
                   (geom.getGeometry() instanceof LineString)) {
          // per data line attribute
          LineAttribute olAttr = attr.getOutlineAttribute();
          // The color is written into the attribute's own LineAttribute object, so it remains
          // there for later geometries and later draws.
          if (hasGeomParamAttr) {
            olAttr.setColor(outline);
          }
          if (attr.isVisible()) {
            Geometry gm =geom.getGeometry();
            if (attr.isGeometrySimplified()) {
              int pts = gm.getNumPoints();
              pointCount += pts;
              // Shapes with more than four vertices are simplified; smaller ones, such as a closed
              // triangle (four coordinates), are drawn as they are.
              if (pts > 4) {
                gm = TopologyPreservingSimplifier.simplify(gm, distanceTolerance);
              }
              simplifyPointCount += gm.getNumPoints();
            }
            // The path is in user coordinates; drawPolygon and drawOutline each map it to the
            // device.
            GeneralPath gp = getGeneralPath(gm);
            // Line strings are filled too; Java2D closes an open path implicitly when filling it.
            drawPolygon((Graphics2D)g, gp, fill);
            if (attr.isDrawOutline()) {
              drawOutline((Graphics2D)g, gp, olAttr);
            }
            if (attr.isDrawLabel()) {
              // Shape labels use the attribute-wide label settings, not the per-geometry
              // overrides.
              drawLabel(g, geom, attr);
            }
          }
        } else if (geom.getGeometry() instanceof MultiPolygon ||
                   geom.getGeometry() instanceof MultiLineString) {
          // per data line attribute
          LineAttribute olAttr = attr.getOutlineAttribute();
          if (hasGeomParamAttr) {
            olAttr.setColor(outline);
          }
          if (attr.isVisible()) {
            Geometry mp = geom.getGeometry();
            if (attr.isGeometrySimplified()) {
              int pts = mp.getNumPoints();
              pointCount += pts;
              if (pts > 4) {
                mp = TopologyPreservingSimplifier.simplify(mp, distanceTolerance);
              }
              simplifyPointCount += mp.getNumPoints();
            }
            // Each member is filled and outlined on its own. The label call receives the whole
            // geometry, so the centroid label is drawn once per member.
            for (int k=0; k < mp.getNumGeometries(); k++) {
              Geometry gm = mp.getGeometryN(k);
              GeneralPath gp = getGeneralPath(gm);
              drawPolygon((Graphics2D)g, gp, fill);
              if (attr.isDrawOutline()) {
                drawOutline((Graphics2D)g, gp, olAttr);
              }
              if (attr.isDrawLabel()) {
                drawLabel(g, geom, attr);
              }
            }
          }
        }
      }
    }
    if (attr.isGeometrySimplified()) {
    }
    // The clip is reset to the pane bounds whether or not clipping was set above.
    Rectangle rect = cg_.getLayer().getPane().getBounds();
    g.setClip(rect);
  }

  /**
   * All coordinates are joined in order into one straight-segment subpath, narrowed to float and
   * kept in user units; an empty geometry gives an empty path.
   */
  GeneralPath getGeneralPath(Geometry geom) {
    GeneralPath gp = new GeneralPath();
    Coordinate[] coords = geom.getCoordinates();
    if(coords.length > 0) {
      gp.moveTo((float)coords[0].x, (float)coords[0].y);
      for (int i=1; i < coords.length; i++) {
        gp.lineTo((float)coords[i].x, (float)coords[i].y);
      }
    }
    return gp;
  }

  /**
   * Returns the <code>GeometryAttribute</code> of this renderer.
   */
  public Attribute getAttribute() {
    // Returns null for a renderer built without an attribute, even though drawing then uses a
    // default attribute.
    return attr_;
  }

  /**
   * Returns the <code>CartesianGraph</code> of this renderer.
   */
  public CartesianGraph getCartesianGraph() {
    return cg_;
  }

  /**
   * Returns the data of this renderer at a specific pixel point.
   * This renderer does not support data selection and always returns null.
   * @param pt <code>java.awt.Point</code> location of screen cursor
   *           being used to select or query data
   * @return null
   */
  public SGTData getDataAt(java.awt.Point pt) {
    return null;
  }

  /**
   * Get the data for this <code>GeometryCartesianRenderer</code>
   * @return <code>SGTData</code> the data
   */
  public SGTData getData() {
    return  collection_;
  }

  /**
   * Any attribute change marks the renderer modified, and the message names the source and the
   * property.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    modified("GeometryCartesianRenderer: propertyChange("+evt.getSource().toString()+
             "["+evt.getPropertyName()+"])");
  }

  private void drawOutline(Graphics2D g, GeneralPath gp, LineAttribute attr) {
    // The coefficients fold the axis's linear user-to-physical transform into the layer's
    // physical-to-device scale, so device = a*u + b. For example, layer x slope 100 and offset 10
    // with axis slope 2 and offset 1 give ax 200 and bx 110, so u 0.5 maps to 210. The y slope is
    // negated. Both axis transforms must be LinearTransform for the casts to succeed.
    Layer ly = cg_.getLayer();
    double ax = ly.getXSlope()*((LinearTransform)cg_.getXTransform()).getSlope();
    double bx = ly.getXSlope()*((LinearTransform)cg_.getXTransform()).getOffset() + ly.getXOffset();
    double ay = -ly.getYSlope()*((LinearTransform)cg_.getYTransform()).getSlope();
    double by = ly.getYOffset() - ly.getYSlope()*((LinearTransform)cg_.getYTransform()).getOffset();
    // Points are moved here instead of through an AffineTransform so that the stroke width is not
    // scaled with the data.
    GeneralPath gpnew = new GeneralPath();
    gpnew.setWindingRule(gp.getWindingRule());
    PathIterator pIter = gp.getPathIterator(null);
    float[] coords = new float[6];
    float[] nCoords;
    while(!pIter.isDone()) {
      // currentSegment fills one to three x,y pairs depending on the segment type, and that count
      // is passed to transformOutline.
      int type = pIter.currentSegment(coords);
      switch(type) {
      case PathIterator.SEG_CLOSE:
        gpnew.closePath();
        break;
      case PathIterator.SEG_CUBICTO:
        nCoords = transformOutline(coords, 3, ax, bx, ay, by);
        gpnew.curveTo(nCoords[0], nCoords[1], nCoords[2], nCoords[3], nCoords[4], nCoords[5]);
        break;
      case PathIterator.SEG_LINETO:
        nCoords = transformOutline(coords, 1, ax, bx, ay, by);
        gpnew.lineTo(nCoords[0], nCoords[1]);
        break;
      case PathIterator.SEG_MOVETO:
        nCoords = transformOutline(coords, 1, ax, bx, ay, by);
        gpnew.moveTo(nCoords[0], nCoords[1]);
        break;
      case PathIterator.SEG_QUADTO:
        nCoords = transformOutline(coords, 2, ax, bx, ay, by);
        gpnew.quadTo(nCoords[0], nCoords[1], nCoords[2], nCoords[3]);
        break;
      default:
        break;
      }
      pIter.next();
    }
    // The stroke and color are restored after drawing so later drawing on g is unaffected.
    Stroke saveStroke = g.getStroke();
    Stroke stroke = getStroke(attr);
    if(stroke != null) {
      g.setStroke(stroke);
    }
    Color saveColor = g.getColor();
    g.setColor(attr.getColor());
    g.draw(gpnew);
    g.setStroke(saveStroke);
    g.setColor(saveColor);
  }

  /**
   * Returns a new six-element array; slots beyond pnts pairs stay zero. For example, ax 2, bx 1,
   * ay -3, by 5 map the pair (1, 1) to (3, 2).
   */
  float[] transformOutline(float[] in, int pnts,
                           double ax, double bx, double ay, double by) {
    float[] out = new float[6];
    // coordinates are stored as consecutive x, y pairs
    for(int i=0; i < pnts; i++) {
      out[2*i] = (float)(ax*in[2*i]+bx);
      out[2*i+1] = (float)(ay*in[2*i+1]+by);
    }
    return out;
  }

  /**
   * Code 1 gives a fixed 4-on 4-off dash at width 0, code 2 sets width only, and code 6 uses the
   * full cap, join and miter settings, adding dashes only when the dash array has at least two
   * entries. Every other code gives a plain width-0 stroke.
   */
  public Stroke getStroke(LineAttribute attr) {
    BasicStroke stroke = null;
    // line style codes of LineAttribute
    switch(attr.getStyle()) {
    case 1:
      float[] dashes = {4.0f, 4.0f};
      stroke = new BasicStroke(0.0f,
                               BasicStroke.CAP_SQUARE,
                               BasicStroke.JOIN_MITER,
                               10.0f, dashes, 0.0f);
      break;
    case 2:
      stroke = new BasicStroke(attr.getWidth());
      break;
    case 6:
      float[] arr = attr.getDashArray();
      if(arr != null && arr.length > 1) {
        stroke = new BasicStroke(attr.getWidth(),
                                 attr.getCapStyle(),
                                 attr.getMiterStyle(),
                                 attr.getMiterLimit(),
                                 attr.getDashArray(),
                                 attr.getDashPhase());
      } else {
        stroke = new BasicStroke(attr.getWidth(),
                                 attr.getCapStyle(),
                                 attr.getMiterStyle(),
                                 attr.getMiterLimit());
      }
      break;
    default:
      stroke = new BasicStroke(0.0f);
    }
    return stroke;
  }

  /**
   * The same coefficients as drawOutline are appended to g's current transform. Translating and
   * then scaling maps u to bx + ax*u. The transform is restored after the fill, but the paint is
   * left set to fill.
   */
  private void drawPolygon(Graphics2D g, GeneralPath gp, Color fill) {
    Layer ly = cg_.getLayer();
    double ax = ly.getXSlope()*((LinearTransform)cg_.getXTransform()).getSlope();
    double bx = ly.getXSlope()*((LinearTransform)cg_.getXTransform()).getOffset() + ly.getXOffset();
    double ay = -ly.getYSlope()*((LinearTransform)cg_.getYTransform()).getSlope();
    double by = ly.getYOffset() - ly.getYSlope()*((LinearTransform)cg_.getYTransform()).getOffset();
    AffineTransform saveTrans = g.getTransform();
    AffineTransform aTrans = g.getTransform();
    aTrans.translate(bx, by);
    aTrans.scale(ax, ay);
    g.setTransform(aTrans);
    g.setPaint(fill);
    g.fill(gp);
    g.setTransform(saveTrans);
  }

  /**
   * Render a GeometryCollection point with a specifed PlotMark.
   */
  private void drawPoint(Graphics g, SGTGeometry point, PlotMark pm) {
    // Mark code 0 means draw nothing.
    if(pm.getMark() == 0) return;
    Geometry geom = point.getGeometry();
    Coordinate coord = null;
    if (geom instanceof Point) {
      coord = geom.getCoordinate();
      int xp = cg_.getXUtoD(coord.x);
      int yp = cg_.getYUtoD(coord.y);
      // A coordinate that converts to Integer.MIN_VALUE on either axis is not painted.
      if(xp != Integer.MIN_VALUE &&
         yp != Integer.MIN_VALUE) {
        pm.paintMark(g, cg_.getLayer(), xp, yp);
      }
      return;
    }
  }

  /**
   * draw a point label based on default parameters
   */
  private void drawLabel(Graphics g, SGTGeometry point, GeometryAttribute attr) {
    // The fill mark height sets the label offset, although shape labels ignore it.
    drawLabel(g, point, attr, attr.getFillMarkHeightP());
  }

  private void drawLabel(Graphics g, SGTGeometry point,
                         GeometryAttribute attr, double markHeight) {
    drawLabel(g, point, markHeight, attr.getLabelPosition(), attr.getLabelHeightP(), attr.getLabelColor(),
        attr.getLabelFont(), attr.isDrawBox(), attr.getBoxColor(), attr.getBoxGrowBy());
  }

  private void drawLabel(Graphics g, SGTGeometry point, double markHeight, int labelPosition, double labelHeightP,
                         Color labelColor, Font labelFont, boolean drawBox, Color boxColor, double boxGrowBy) {
    double loff = 0.0;  // label offset - can be used to calc the offset between label and point
    Layer ly = cg_.getLayer();
    Geometry geom = point.getGeometry();
    Coordinate coord = null;
    if (geom instanceof Point) {
      // Point labels are offset from the center by 40% of the mark height (half of it times 0.8):
      // a 0.2 mark gives 0.08. Shape labels sit on the centroid with no offset.
      loff = markHeight/2.*0.8;
      coord = geom.getCoordinate();
    } else if((geom instanceof Polygon) ||
              (geom instanceof LineString)) {
      loff = 0;
      coord = geom.getCentroid().getCoordinate();
    } else if(geom instanceof MultiPolygon ||
              geom instanceof MultiLineString) {
      loff = 0.;
      coord = geom.getCentroid().getCoordinate();
    }
    // label positioning
    double xp = cg_.getXUtoP(coord.x);
    // xp and yp are in physical units, the same units as the offsets and the label height.
    double yp = cg_.getYUtoP(coord.y);
    double xl = 0.0;
    double yl = 0.0;
    int valign = 0;
    int halign = 0;
    // angleoff splits loff equally between x and y so the diagonal distance equals loff; a loff of
    // 0.08 gives about 0.0566 on each axis.
    double angleoff = Math.sqrt(loff*loff/2.);
    // valign and halign hold the SGLabel alignment codes
    switch(labelPosition) {
      // Each position code chooses an offset direction and the alignment codes; code 0 centers
      // with no offset, and code 2 or any unlisted code falls to the default diagonal offset.
      case 0:
        valign = 1;
        halign = 1;
        break;
      case 1:
        valign = 2;
        halign = 1;
        yl = loff;
        break;
      case 3:
        valign = 1;
        halign = 0;
        xl = loff;
        break;
      case 4:
        valign = 0;
        halign = 0;
        yl = -angleoff;
        xl = angleoff;
        break;
      case 5:
        valign = 0;
        halign = 1;
        yl = -loff;
        break;
      case 6:
        valign = 0;
        halign = 2;
        yl = -angleoff;
        xl = -angleoff;
        break;
      case 7:
        valign = 1;
        halign = 2;
        xl = -loff;
        break;
      case 8:
        valign = 2;
        halign = 2;
        yl = angleoff;
        xl = -angleoff;
        break;
      default:
        valign = 2;
        halign = 0;
        yl = angleoff;
        xl = angleoff;
    }
    // The label text comes from the geometry and is placed at the point plus its offset.
    SGLabel pl = new SGLabel("point",
                             point.getLabel(),
                             labelHeightP,
                             new Point2D.Double(xp+xl, yp+yl),
                             valign, halign);
    pl.setColor(labelColor);
    pl.setFont(labelFont);
    if(drawBox) {
      pl.setDrawBox(true);
      pl.setBoxColor(boxColor);
      pl.setBoxGrowBy(boxGrowBy);
    }
    pl.setLayer(ly);
    try {
      // A LayerNotFoundException is caught and ignored, so the label is skipped without any
      // report.
      pl.draw(g);
    } catch (LayerNotFoundException e) { }
  }

  /**
   * Removes the GeometryCollection from the renderer
   */
  public void removeData() {
    // The graph stops listening to the collection before the reference is dropped.
    collection_.removePropertyChangeListener(cg_);
    collection_ = null;
  }
}
