/*
 * Checks that a CartesianGraph given a GeometryCollection and a GeometryAttribute picks
 * GeometryCartesianRenderer and paints every shape with that attribute's fill and outline colours.
 * The test builds a pane, a layer and a graph with linear transforms, draws the pane into a white
 * in-memory image, and then samples pixels inside the squares, on their edges and between them.
 */
package gov.priretec.pmel.sgt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import gov.priretec.pmel.sgt.dm.GeometryCollection;
import gov.priretec.pmel.sgt.dm.SimpleGeometry;
import gov.priretec.pmel.util.Dimension2D;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class GeometryCartesianRendererTest {

  /**
   * Returns a closed square ring counter-clockwise from (x, y); the fifth coordinate repeats the
   * first because a JTS polygon ring must be closed.
   */
  private static Polygon square(GeometryFactory f, double x, double y, double side) {
    return f.createPolygon(new Coordinate[] {new Coordinate(x, y), new Coordinate(x + side, y),
        new Coordinate(x + side, y + side), new Coordinate(x, y + side), new Coordinate(x, y)});
  }

  @Test
  void drawsEachShapeWithTheFillAndOutlineOfItsAttribute() {
    GeometryFactory f = new GeometryFactory();
    GeometryCollection gc = new GeometryCollection();
    // The squares cover user 1..4 and 6..9 on both axes. Each has its own label, but both are
    // drawn with the one attribute below.
    gc.add(new SimpleGeometry(square(f, 1, 1, 3), "one"));
    gc.add(new SimpleGeometry(square(f, 6, 6, 3), "two"));
    GeometryAttribute attr = new GeometryAttribute();
    attr.setDefaultFillColor(Color.green);
    attr.getOutlineAttribute().setColor(Color.red);
    attr.getOutlineAttribute().setStyle(2);
    attr.getOutlineAttribute().setWidth(3f);

    // 10 x 10 user units on a 100 x 100 pixel pane: device x = 10*u, device y = 100 - 10*u
    JPane pane = new JPane("test", new Dimension(100, 100));
    Layer layer = new Layer("geometry", new Dimension2D(10, 10));
    pane.add(layer);
    CartesianGraph graph = new CartesianGraph("geometry graph");
    graph.setXTransform(new LinearTransform(0, 10, 0, 10));
    graph.setYTransform(new LinearTransform(0, 10, 0, 10));
    layer.setGraph(graph);
    graph.setData(gc, attr);
    // The pixel checks below only test the geometry renderer if setData chose it for this kind of
    // data.
    assertEquals(GeometryCartesianRenderer.class, graph.getRenderer().getClass());

    BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    // White background, so any pixel the renderer leaves alone reads white at the last check.
    g.setColor(Color.white);
    g.fillRect(0, 0, 100, 100);
    pane.draw(g);
    g.dispose();

    // Pixel (25, 75) is user x = 25 / 10 = 2.5 and y = (100 - 75) / 10 = 2.5, which lies inside
    // the first square's 1..4 range.
    assertEquals(Color.green.getRGB(), img.getRGB(25, 75)); // inside the first square
    assertEquals(Color.green.getRGB(), img.getRGB(75, 25)); // inside the second
    // Pixel x = 10 is user x = 1, the first square's left side, and y = 75 is user 2.5, halfway up
    // that side.
    assertEquals(Color.red.getRGB(), img.getRGB(10, 75)); // left edge of the first
    // Pixel (75, 10) is user (7.5, 9), which lies on the second square's top side at y = 9.
    assertEquals(Color.red.getRGB(), img.getRGB(75, 10)); // top edge of the second
    // Pixel (50, 50) is user (5, 5), in the gap between the first square's 4 and the second
    // square's 6.
    assertEquals(Color.white.getRGB(), img.getRGB(50, 50)); // between them
  }
}
