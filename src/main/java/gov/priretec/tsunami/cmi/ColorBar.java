/*
 * Draws a legend for an EnumeratedColorMap on a panel. Normally this is a column of filled colour
 * bands with value labels; it uses gradient bands when showing currents, or caret-shaped line
 * marks when a line colour is set. paintComponent renders once into an off-screen image held in
 * mOffScreen and then keeps copying that image. invalidate drops the image so the next paint
 * redraws, and setColorMap calls both invalidate and repaint. getIcon runs the same drawing into a
 * separate image of the nominal size.
 */
package gov.priretec.tsunami.cmi;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.text.DecimalFormat;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class ColorBar extends JPanel {
	
  /**
   * Cached rendering of the whole panel at its size when it was painted; null means the next paint
   * must redraw.
   */
  private Image    mOffScreen=null;
  private Color    mLineColor;
  private int      mOrientation=0;
  private boolean  mLabelPanel=true;
  /**
   * Nominal size chosen by orientation; the drawing itself uses the panel's actual size.
   */
  private int      mWidth;
  private int      mHeight;
  
  public static final int VERTICAL_ORIENTATION=0;
  public static final int HORIZONTAL_ORIENTATION=1;
  /**
   * Public mutable defaults read on every draw, so changes apply the next time the image is
   * rebuilt.
   */
  public static String DEFAULT_COLORBAR_LABEL_FONT = "serif";
  public static int DEFAULT_COLORBAR_LABEL_SIZE = 12;
  public static int DEFAULT_COLORBAR_LABEL_STYLE = 0;
  public static Color DEFAULT_COLORBAR_LABEL_COLOR = Color.black;

  private EnumeratedColorMap cmap;
  /**
   * Label formats chosen by magnitude, from whole numbers down to three decimals.
   */
  private DecimalFormat df = new DecimalFormat("#");
  private DecimalFormat dfx = new DecimalFormat("0.0");
  private DecimalFormat dfxx = new DecimalFormat("0.00");
  private DecimalFormat dfxxx = new DecimalFormat("0.000");

  private String units = "[cm]";
  private int StringXOffset;
  /**
   * Added to each label's baseline in DrawColorBar; the default of -7 lifts the text above its
   * band boundary.
   */
  private int StringYOffset;
  /**
   * When set, DrawColorBar draws each band as a gradient between two colours of the map.
   */
  private boolean isCurrents = false;

   /**
   * Create a new ColorBar
   */
  public ColorBar(int orientation) {

	  mOrientation=orientation;

	  StringXOffset = 35;
	  StringYOffset = -7;

	   if(mOrientation==HORIZONTAL_ORIENTATION) {
	      mWidth=550;
	      mHeight=50;
	   } 
	   else 
	   {
	      mWidth=80;
	      mHeight=530;
	   }
	  
  }

  public void setColorMap(EnumeratedColorMap c) {
	  cmap = c;
	  invalidate();
	  repaint();
	  
  }
  
  /**
   * Unlike setColorMap this does not drop the cached image, so the change shows only after
   * invalidate or redraw and then a repaint; the same holds for setUnits.
   */
  public void setCurrents(boolean b) {
	  this.isCurrents = b;
  }

   /**
    * Swing calls this when the layout changes, so a resize also forces the cached image to be
    * rebuilt at the new size.
    */
   public void invalidate()  {

  	try
  	{
        super.invalidate();
        if (mOffScreen!=null) {
      	  mOffScreen=null;
        } 
  	} 
  	catch(Exception e)
  	{
      
  	}
      
   }

   public void paintComponent(Graphics gin)  {
	   
		Graphics2D g = (Graphics2D) gin;

	   // The image is sized from the panel at this moment and reused until it is invalidated.
	   if (mOffScreen==null) {

	    	  mOffScreen=createImage(getSize().width, getSize().height);
	    	  Graphics2D og=(Graphics2D)mOffScreen.getGraphics();
	    	  super.paintComponent(og);
	    	  
	    	  if (mLineColor!=null) {
	    		 DrawColorLines(og);
	    	  } else {
	    		 DrawColorBar(og);
	    	  }

	    	  
	      g.drawImage(mOffScreen, 0, 0, null);
	      og.dispose();
	   }
	   else {
	      g.drawImage(mOffScreen, 0, 0, null);
	   }
	   
   }

   /**
    * Only drops the cache; nothing is redrawn until the next repaint.
    */
   public void redraw() {
       invalidate();
   }
   
   public void setUnits(String s) {
	   units = s;
   }
   
  
   public void DrawColorLines(Graphics2D g) {

     // Bands run downward from y=100 with band 0 at the top; each takes an equal share of the
     // height between 100 and height-100.
     int numColors = cmap.getNumLevels();
		
	 Dimension d = getSize();
		
     int left = 0;
     int right = d.width;
     int top = 100;
     int bottom = d.height-100;
     int pixelsPerBand = (bottom - top -  2) / numColors;
     int bandTop = 0, bandBottom = 0; 
   	 int bandLeft = 0, bandRight = 0;

     g.setFont(new Font(DEFAULT_COLORBAR_LABEL_FONT, DEFAULT_COLORBAR_LABEL_STYLE, DEFAULT_COLORBAR_LABEL_SIZE));
     g.getFontMetrics();
     int labelInc = 1;
     int maxWidth = 0;
     int labelHInc = 1;
     boolean offsetLabels = false;
     int maxH = 0;
     int maxLabelH = 0;
     
     boolean drawSelection = false;
     int selTop = 0;
     int selBottom = 0;
   	
   	
     for (int i=0; i < numColors; i++) {
  		
       bandTop = top + (i * pixelsPerBand);
       bandBottom = bandTop + pixelsPerBand;

       if (mLineColor instanceof Color) {
    	   g.setColor(mLineColor);
       } else {
    	   g.setColor(cmap.getColor(i));
       }
       
  	  
       int l = left+10;
       int r = left+25;
       // Each band is drawn as a caret: from (10, bandBottom) up to the apex (17, bandTop) and
       // back down to (25, bandBottom).
       int h = l+(r-l)/2;
       
       g.drawLine(l, bandBottom, h, bandTop);
       g.drawLine(h, bandTop, r, bandBottom);
       
       g.setColor(Color.black);
      
       
       if ((i % labelInc) == 0) {
    	   
    	   double val = cmap.getDoubleValue(i);
    	   
    	   // Later tests override earlier ones, so 150 prints as "150", 42.3 as "42.3", 3.14159 as
    	   // "3.14" and 0.5 as "0.500".
    	   String sTemp = df.format(val);
    	   if (val > -100 && val < 100)
    		   sTemp = dfx.format(val);
    	   if (val > -10 && val < 10)
    		   sTemp = dfxx.format(val);
    	   if (val > -1 && val < 1)
    		   sTemp = dfxxx.format(val);

    	   
           g.drawString(sTemp, left+35, bandBottom);
       }
       
     }

   }
  	
   public void DrawColorBar(Graphics2D g) {

     // A map of N levels gives N-1 bands, with a label at each of the N boundaries.
     int numColors = cmap.getNumLevels() - 1;
		
	 Dimension d = getSize();
		
     int left = 0;
     int right = d.width;
     int top = 30;
     int bottom = d.height - 30;
     // For example, a height of 560 and 11 levels give 10 bands of (500-2)/10 = 49 pixels each.
     int pixelsPerBand = (bottom - top -  2) / numColors;
     int bandTop = 0, bandBottom = 0; 

     
     // c counts slots from the bottom up, so band 0 is drawn lowest; in the example above band 0
     // spans y=471 to 520.
     int c = numColors -  1;
     
     int labelInc = 1;

 		// Thins the labels on long maps; with 100 bands every third boundary is labelled.
 		if (numColors <= 60)
 			labelInc = 1;
 		else if (numColors > 60 && numColors <= 80)
 			labelInc = 2;
 		else if (numColors > 80 && numColors <= 120)
 			labelInc = 3;
 		else if (numColors > 120 && numColors <= 150)
 			labelInc = 4;
 		else if (numColors > 150 && numColors <= 200)
 			labelInc = 8;
 		else if (numColors > 200)
 			labelInc = 16;

     g.setFont(new Font(DEFAULT_COLORBAR_LABEL_FONT, DEFAULT_COLORBAR_LABEL_STYLE, DEFAULT_COLORBAR_LABEL_SIZE));
     
     for (int i=0; i < numColors; i++) {
  		
       bandTop = top + ( c*pixelsPerBand);
       bandBottom = bandTop + pixelsPerBand;
       
       if (isCurrents) {
    	   // The gradient runs from colour i at the band's bottom to colour i+numColors+1 at its
    	   // top, so the map must hold a second set of colours after the first N; indices reach
    	   // 2*numColors.
    	   GradientPaint grad = new GradientPaint(left+15, bandBottom, cmap.getColor(i), left+15,  bandTop, cmap.getColor(i+numColors+1));
    	   g.setPaint(grad); 
    	   g.fillRect(left + 10, bandTop, left + 20, bandBottom - bandTop);
       } else {
    	   g.setColor(cmap.getColor(i));
    	   g.fillRect(left + 10, bandTop, left + 20, bandBottom - bandTop);

       }      
       
       
       c--;
     }
     
     c = numColors -  1;

     // Runs one step past the last band. Label i lands at the lower edge of band i, and the last
     // label, with c at -1, lands at y=top, the top edge of the bar.
     for (int i=0; i < numColors+1; i++) {
  		
       bandTop = top + ( c*pixelsPerBand);
       bandBottom = bandTop + pixelsPerBand;
       
       g.setColor(Color.black);

       if ((i % labelInc) == 0) {
    	   
    	   double val = cmap.getDoubleValue(i);
    	   
    	   // Same magnitude rule as DrawColorLines but without the three-decimal case, so 0.5
    	   // prints as "0.50".
    	   String sTemp = df.format(val);
    	   if (val > -100 && val < 100)
    		   sTemp = dfx.format(val);
    	   if (val > -10 && val < 10)
    		   sTemp = dfxx.format(val);
    	 
    	   
           g.drawString(sTemp, left + StringXOffset, bandBottom + StringYOffset);
       }
       
       c--;
       
     }
       
       g.drawString(units, 30, 20);


     }
     
     public void setStringXOffset(int x)
     {
        StringXOffset = x;
     }
     public void setStringYOffset(int y)
     {
        StringYOffset = y;
     }
     
   
   	
   public Dimension getPreferredSize()  {
      if (mOrientation==HORIZONTAL_ORIENTATION) {
	     return new Dimension(mWidth, mHeight);   
      } else {
	     // Vertical bars ask for 25 extra pixels of height.
	     return new Dimension(mWidth, mHeight + 25);   
      }
   }

   public Dimension getMinimumSize()  {
      if (mOrientation==HORIZONTAL_ORIENTATION) {
	     return new Dimension(mWidth, mHeight);   
      } else {
	     return new Dimension(mWidth, mHeight + 25);   
      }
   }

   public Insets getInsets()  {
      return new Insets(0, 0, 0, 0);   
   }

   
   /**
     * Get icon of panel.
     *
     * @return icon of panel
     */
   
   public ImageIcon getIcon() {

      // A local image kept apart from the panel's cache; the drawing is shifted up 15 pixels.
      Image mOffScreen=createImage(mWidth, mHeight);
      Graphics2D og=(Graphics2D)mOffScreen.getGraphics();
      og.setColor(Color.white);
      og.fillRect(0,0,mWidth,mHeight);
      og.translate(0, -15);
      
      if (mLineColor!=null) {
          DrawColorLines(og);
       } else {
          DrawColorBar(og);
       }
      
      og.dispose();
	  ImageIcon icon = new ImageIcon(mOffScreen); 
   
      return icon;

   }
   
   
} // end colorBar class
