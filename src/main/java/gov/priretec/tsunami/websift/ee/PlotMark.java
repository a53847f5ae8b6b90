package gov.priretec.tsunami.websift.ee;

import java.awt.Graphics;

/**
 * The map's mark painter: draws a glyph centred on a device pixel in the Graphics' current colour.
 * The mark code picks the glyph, cycling through plus, cross, square, circle and filled circle.
 */
public class PlotMark {

    private int mark;
    private double markHeightP = 10.0; // glyph height in pixels

    public PlotMark(int mark) {
        this.mark = mark;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }

    public void setMarkHeightP(double h) {
        markHeightP = h;
    }

    public void paintMark(Graphics g, int x, int y) {
        int h = (int) Math.round(markHeightP);
        int r = h / 2;
        switch (Math.floorMod(mark - 1, 5)) {
            case 0:
                g.drawLine(x - r, y, x + r, y);
                g.drawLine(x, y - r, x, y + r);
                break;
            case 1:
                g.drawLine(x - r, y - r, x + r, y + r);
                g.drawLine(x - r, y + r, x + r, y - r);
                break;
            case 2:
                g.drawRect(x - r, y - r, h, h);
                break;
            case 3:
                g.drawOval(x - r, y - r, h, h);
                break;
            default:
                g.fillOval(x - r, y - r, h, h);
        }
    }
}
