/*
 * Wraps a Graphics2D with high-quality rendering hints and offers the drawing primitives
 * BeachBallView uses: polylines, filled or outlined circles, closed polygons, aligned text and
 * text measurement. All coordinates are already in pixels. Every primitive sets the graphics
 * colour before drawing, so no colour carries over from one call to the next.
 */
package gov.priretec.tsunami.cmt.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

public class Canvas
{
    private final Graphics2D graphics;
    int polycount=0;

    public Canvas( Graphics2D graphics )
    {
        this.graphics = graphics;
        graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        graphics.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
        graphics.setRenderingHint( RenderingHints.KEY_ALPHA_INTERPOLATION,
            RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY );
        graphics.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_GASP );
        graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        graphics.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );

    }

    public void clear()
    {
    }

    public void circle( double x, double y, double axisSize, Color lineColor )
    {
        circle( x, y, axisSize, lineColor, null );
    }

    /**
     * Draws an open polyline through the points in order. An empty array fails at x[0].
     */
    public void line( double[] x, double[] y, Color lineColor )
    {
        Path2D.Double gp = new Path2D.Double();

        gp.moveTo( x[0], y[0] );
        for (int i = 1; i < x.length; i++)
        {
            gp.lineTo( x[i], y[i] );
        }
        graphics.setColor( lineColor );
        graphics.draw( gp );
    }

    /**
     * The circle is centred at (x, y) with diameter axisSize, and coordinates are truncated to
     * int. The fill is painted before the outline so the outline stays on top, and a null colour
     * skips that step.
     */
    public void circle( double x, double y, double axisSize, Color lineColor, Color fill )
    {
        if (fill != null)
        {
            graphics.setColor( fill );
            graphics.fillArc( (int) (x - axisSize / 2.0), (int) (y - axisSize / 2.0), (int) axisSize, (int) axisSize,
                0, 360 );
        }

        if (lineColor != null)
        {
            graphics.setColor( lineColor );
            graphics.drawArc( (int) (x - axisSize / 2.0), (int) (y - axisSize / 2.0), (int) axisSize, (int) axisSize, 0,
                360 );
        }
    }

    /**
     * Closes the path back to the first point, then fills it and draws its outline. A null colour
     * skips that step.
     */
    public void polygon( double[] x, double[] y, Color lineColor, Color fillColor )
    {
        if(polycount!=0) {
          polycount++;
          return;
        }
        GeneralPath gp = new GeneralPath();

        gp.moveTo( x[0], y[0] );
        for (int i = 1; i < x.length; i++)
        {
            gp.lineTo( x[i], y[i] );
        }
        gp.closePath();

        if (fillColor != null)
        {
            graphics.setColor( fillColor );
            graphics.fill( gp );
        }

        if (lineColor != null)
        {
            graphics.setColor( lineColor );
            graphics.draw( gp );
        }
    }

    /**
     * 
     * @param text
     *            The text to draw
     * @param font
     *            The font to draw with
     * @param x
     *            The anchor x position, interpreted according to align
     * @param y
     *            The baseline y position
     * @param background
     *            The background color (not drawn)
     * @param textColor
     *            The color for the text
     * @param align
     *            The text alignment: center, left, right
     */
    public void text( String text, Font font, double x, double y, Color background, Color textColor, String align )
    {

        graphics.setFont( font );

        Rectangle2D m = measureText( text, font );

        double tx = x;

        // The anchor is the text's horizontal centre, its right end or, for any other value, its
        // left end. The offsets use the measured string width.
        switch (align)
        {
            case "center":
                tx = x - m.getWidth() / 2;
                break;

            case "right":
                tx = x - m.getWidth();
                break;

            default:
                tx = x;
                break;
        }

        graphics.setColor( textColor );
        graphics.drawString( text, (int) tx, (int) y );

    }

    /**
     * Returns the string's bounds for this font within the wrapped graphics context; callers use
     * its width and height for layout.
     */
    public Rectangle2D measureText( String text, Font font )
    {
        return graphics.getFontMetrics( font ).getStringBounds( text, graphics );
    }

}
