/*
 * Draws a single beach-ball image in a window. It builds a tensor from strike 300, dip 10, rake 90
 * with scale 7.5. The options give black fill and lines, turn off axes, planes and labels, and set
 * size 40. Rendering goes through a `Canvas` that wraps the image's Graphics2D. The 50-pixel image
 * is then shown in a packed frame that exits on close.
 */
package gov.priretec.tsunami.cmt;

import gov.priretec.tsunami.cmt.seismic.Tensor;
import gov.priretec.tsunami.cmt.view.BeachBallView;
import gov.priretec.tsunami.cmt.view.Canvas;
import gov.priretec.tsunami.cmt.view.Options;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class SimpleExample {

  public static void main( final String[] args) {
    Options options = Options.defaults();
    Tensor tensor = Tensor.fromStrikeDipRake( 300.0, 10.0, 90.0, 7.5);
    // Each `with...` call returns an Options, and the chain's result is reassigned to `options`,
    // so that result is what gets used.
    options = options.withFillColor( Color.BLACK)
                    .withLineColor( Color.BLACK)
                    .withLabelAxes( false)
                    .withLabelPlanes( false)
                    .withPlotPlanes( false)
                    .withPlotAxes( false)
                    .withSize( 40);
    runWithOptions( tensor, options);
  }

  private static void runWithOptions( Tensor t, Options o) {
    BeachBallView bbv = new BeachBallView( o);
    BufferedImage bi = new BufferedImage( 50, 50, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = bi.createGraphics();
    Canvas canvas = new Canvas( g2);
    bbv.render( canvas, t);

    JFrame frame1 = new JFrame();
    frame1.add( new JLabel( new ImageIcon( bi)));
    frame1.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE);
    frame1.pack();
    frame1.setVisible( true);
  }
}
