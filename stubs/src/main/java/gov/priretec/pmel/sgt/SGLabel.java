// Stands in for the graphics toolkit (not shipped here): text placed in physical units on a layer.
package gov.priretec.pmel.sgt;

import gov.priretec.pmel.util.Point2D;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class SGLabel implements LayerChild {
  public static final int MIDDLE = 1;
  public static final int CENTERED = 1;
  private String text;
  private double heightP = 0.12;
  private Point2D.Double locationP;
  private int valign = 2;
  private int halign;
  private Color color = Color.black;
  private Font font = new Font(Font.DIALOG, Font.PLAIN, 12);
  private boolean drawBox;
  private Color boxColor = Color.black;
  private double boxGrowBy;
  private Layer layer;

  /**
   * The id argument is dropped in this stub; the toolkit's label keeps it as its identifier and
   * returns it from a getter.
   */
  public SGLabel(String id, String text, Point2D.Double locationP) {
    this.text = text;
    this.locationP = locationP;
  }

  /** valign 0 top, 1 middle, 2 bottom; halign 0 left, 1 centered, 2 right */
  public SGLabel(String id, String text, double heightP, Point2D.Double locationP, int valign, int halign) {
    this(id, text, locationP);
    this.heightP = heightP;
    this.valign = valign;
    this.halign = halign;
  }

  public void setText(String text) {
    this.text = text;
  }

  /**
   * Package-private in this stub, while the toolkit's label offers getText publicly.
   */
  String getText() {
    return text;
  }

  public void setLocationP(Point2D.Double locationP) {
    this.locationP = locationP;
  }

  public void setColor(Color color) {
    this.color = color;
  }

  public void setFont(Font font) {
    this.font = font;
  }

  public void setHeightP(double heightP) {
    this.heightP = heightP;
  }

  public void setDrawBox(boolean drawBox) {
    this.drawBox = drawBox;
  }

  public void setBoxColor(Color color) {
    boxColor = color;
  }

  public void setBoxGrowBy(double growBy) {
    boxGrowBy = growBy;
  }

  public void setLayer(Layer layer) {
    this.layer = layer;
  }

  /** the font at heightP on the layer */
  Font deviceFont(Layer ly) {
    Font f = font == null ? new Font(Font.DIALOG, Font.PLAIN, 12) : font;
    return f.deriveFont((float) Math.max(1, heightP * ly.getYSlope()));
  }

  public void draw(Graphics g) throws LayerNotFoundException {
    if (layer == null) {
      throw new LayerNotFoundException();
    }
    if (text == null || text.isEmpty() || locationP == null) {
      return;
    }
    Font f = deviceFont(layer);
    FontMetrics fm = g.getFontMetrics(f);
    int w = fm.stringWidth(text);
    int h = fm.getAscent();
    int x = layer.getXPtoD(locationP.x) - w * halign / 2;
    int y = layer.getYPtoD(locationP.y) + h * (2 - valign) / 2;
    Color save = g.getColor();
    Font saveFont = g.getFont();
    if (drawBox) {
      int grow = (int) Math.round(boxGrowBy * layer.getXSlope());
      g.setColor(boxColor);
      g.drawRect(x - grow, y - h - grow, w + 2 * grow, h + fm.getDescent() + 2 * grow);
    }
    g.setColor(color);
    g.setFont(f);
    g.drawString(text, x, y);
    g.setColor(save);
    g.setFont(saveFont);
  }
}
