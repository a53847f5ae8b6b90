// Stands in for the graphics toolkit (not shipped here): a numeric axis, a line with tics and labels.
package gov.priretec.pmel.sgt;

import gov.priretec.pmel.util.Range2D;
import gov.priretec.pmel.util.SoTPoint;
import gov.priretec.pmel.util.SoTRange;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

public class PlainAxis {
  private Range2D rangeU = new Range2D(0, 1);
  private SoTPoint locationU = new SoTPoint(0, 0);
  private double labelHeightP = 0.12;
  private Font labelFont = new Font(Font.DIALOG, Font.PLAIN, 12);
  private int labelInterval = 1;
  private int significantDigits = 2;
  private int smallTics;
  private int ticPosition;
  private int labelPosition;
  private SGLabel title;
  private final List<PlainAxis> registered = new ArrayList<>();
  /** set when the axis is added to a graph as a y axis */
  boolean vertical;

  public PlainAxis() {
  }

  public void setRangeU(SoTRange range) {
    rangeU = new Range2D(range.getStart().getDouble(), range.getEnd().getDouble(),
        range.getDelta().getDouble());
    registered.forEach(a -> a.setRangeU(range));
  }

  public Range2D getRangeU() {
    return rangeU;
  }

  /** NaN: tic interval chosen from the range */
  public void setDeltaU(double delta) {
    rangeU.delta = delta;
    registered.forEach(a -> a.setDeltaU(delta));
  }

  public void setLocationU(SoTPoint location) {
    locationU = location;
  }

  public void setLabelHeightP(double heightP) {
    labelHeightP = heightP;
  }

  public void setLabelFont(Font font) {
    labelFont = font;
  }

  public void setLabelInterval(int interval) {
    labelInterval = Math.max(1, interval);
  }

  /**
   * Only stored in this stub: format takes its number of decimals from the tic step, whereas the
   * toolkit's axis uses this setting to format its labels.
   */
  public void setSignificantDigits(int digits) {
    significantDigits = digits;
  }

  public void setNumberSmallTics(int count) {
    smallTics = count;
  }

  /** 0 tics below or left of the line, 1 above or right */
  public void setTicPosition(int position) {
    ticPosition = position;
  }

  /** 2: no labels */
  public void setLabelPosition(int position) {
    // Only 2 (no labels) is acted on here. Labels are always drawn below a horizontal axis and to
    // the left of a vertical one, whereas the toolkit also uses this value to place labels on the
    // positive or negative side.
    labelPosition = position;
  }

  public void setTitle(SGLabel title) {
    this.title = title;
  }

  /** the registered axis follows this axis's range */
  public void register(PlainAxis axis) {
    registered.add(axis);
    axis.rangeU = new Range2D(rangeU.start, rangeU.end, rangeU.delta);
  }

  String format(double v, double step) {
    int decimals = (int) Math.max(0, Math.ceil(-Math.log10(step) - 1e-9));
    return String.format("%." + decimals + "f", Math.abs(v) < step * 1e-9 ? 0.0 : v);
  }

  void draw(Graphics g, CartesianGraph cg) {
    double lo = Math.min(rangeU.start, rangeU.end);
    double hi = Math.max(rangeU.start, rangeU.end);
    if (!(hi > lo)) {
      return;
    }
    double step = rangeU.delta > 0 ? rangeU.delta : Math.pow(10, Math.floor(Math.log10((hi - lo) / 5)));
    while ((hi - lo) / step > 10) {
      step *= 2;
    }
    Layer ly = cg.getLayer();
    g.setColor(Color.black);
    // tics point down or left (position 0) or up or right (1); device y grows downward
    int tic = (int) Math.round(0.08 * ly.getXSlope()) * (ticPosition == 1 ? -1 : 1) * (vertical ? -1 : 1);
    double at = vertical ? locationU.getX().getDouble() : locationU.getY().getDouble();
    int a0 = vertical ? cg.getXUtoD(at) : cg.getYUtoD(at);
    int p0 = vertical ? cg.getYUtoD(lo) : cg.getXUtoD(lo);
    int p1 = vertical ? cg.getYUtoD(hi) : cg.getXUtoD(hi);
    line(g, a0, p0, a0, p1);
    g.setFont(labelFont.deriveFont((float) Math.max(1, labelHeightP * ly.getYSlope())));
    FontMetrics fm = g.getFontMetrics();
    double first = Math.ceil(lo / step - 1e-9) * step;
    int n = 0;
    for (double v = first; v <= hi + step * 1e-9; v = first + (++n) * step) {
      int p = vertical ? cg.getYUtoD(v) : cg.getXUtoD(v);
      line(g, a0, p, a0 + tic, p);
      for (int s = 1; s <= smallTics; s++) {
        double sv = v + s * step / (smallTics + 1);
        if (sv <= hi) {
          int sp = vertical ? cg.getYUtoD(sv) : cg.getXUtoD(sv);
          line(g, a0, sp, a0 + tic / 2, sp);
        }
      }
      if (labelPosition != 2 && n % labelInterval == 0) {
        String s = format(v, step);
        if (vertical) {
          g.drawString(s, a0 - Math.abs(tic) - fm.stringWidth(s) - 2, p + fm.getAscent() / 2);
        } else {
          g.drawString(s, p - fm.stringWidth(s) / 2, a0 + Math.abs(tic) + fm.getAscent() + 1);
        }
      }
    }
    if (title != null && title.getText() != null) {
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setFont(title.deviceFont(ly));
      int w = g2.getFontMetrics().stringWidth(title.getText());
      int off = Math.abs(tic) + 2 * fm.getHeight() + 2;
      if (vertical) {
        int x = a0 - Math.abs(tic) - fm.stringWidth("-000.0") - 4;
        int y = (p0 + p1) / 2 + w / 2;
        g2.rotate(-Math.PI / 2, x, y);
        g2.drawString(title.getText(), x, y);
      } else {
        g2.drawString(title.getText(), (p0 + p1 - w) / 2, a0 + off);
      }
      g2.dispose();
    }
  }

  /** a line given across the axis (a) and along it (p) */
  private void line(Graphics g, int a0, int p0, int a1, int p1) {
    if (vertical) {
      g.drawLine(a0, p0, a1, p1);
    } else {
      g.drawLine(p0, a0, p1, a1);
    }
  }
}
