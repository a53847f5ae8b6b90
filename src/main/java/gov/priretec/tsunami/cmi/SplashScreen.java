/*
 * Shows a splash image, centered on screen, in a borderless window with a version string and a
 * status line that can be updated. run loads the image, places the window, shows it, then sleeps
 * until counter passes minMillis. close waits until counter reaches minMillis and then hides the
 * window, so it stays up at least that long. A mouse press hides it at once. paint draws the
 * image, then the version and infoString on top of it.
 */
package gov.priretec.tsunami.cmi;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JWindow;
import javax.swing.Timer;

public class SplashScreen extends JWindow implements Runnable {
  private String imageFileName;
  private String cmiVersion;
  private Image image;
  private int x, y, width, height;
  private static int minMillis = 200;
  private static volatile int counter;
  private Timer timer;
  private String infoString = "";

  public SplashScreen(String fileName, String version) {
    super(new Frame());
    imageFileName = fileName;
    cmiVersion = version;
  } 
  
  private boolean paintCalled = false;
  
  public void run() {
    // load the image
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    image = toolkit.getImage(getClass().getResource(imageFileName)); 
    MediaTracker mediaTracker = new MediaTracker(this);
    mediaTracker.addImage(image, 0);
    try { 
      // Blocks until the image has loaded, so getWidth and getHeight below return real sizes
      // instead of -1.
      mediaTracker.waitForID(0);
    } catch (java.lang.InterruptedException ex) {
      ex.printStackTrace();
    }
    if(image == null) return;
    width = image.getWidth(this);
    height = image.getHeight(this); 
    // center this thing
    Dimension screenSize = toolkit.getScreenSize();
    // For example, a 1920-wide screen and a 600-wide image give x = (1920-600)/2 = 660.
    x = (screenSize.width - width)/2;
    y = (screenSize.height - height)/2;
    int numMonitors =
        GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length;
    if( numMonitors > 1) {
    	// With more than one monitor, the window moves left by a quarter of the screen width:
    	// 1920/4 = 480 moves x from 660 to 180.
    	x -= (screenSize.width/4);
    }
    setAlwaysOnTop(false);
    // add a mouse listener
    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        setVisible(false);
        dispose();
      }
      
    });
    
    rrect = new RoundRectangle2D.Double(0, 0, width, height, 40.0, 40.0);
    
    setBounds(x, y, width, height);
    setVisible(true); 
    counter = 0;
    try { 
      // Steps are minMillis/20 = 10 ms, so counter goes 0, 10, ..., 200 over 21 sleeps and the
      // loop ends at 210.
      while(counter <= minMillis) {      
        Thread.sleep(minMillis/20);	
        counter += minMillis/20;
      } 
    } catch (InterruptedException ex) {
      // let it go
    }
  }
  
  
  public void close() {
    while(counter < minMillis) {
      try {
        Thread.sleep(minMillis-counter);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }
    }
    setVisible(false);
    dispose();
  }
  
  /**
   * An updatable string that will be displayed on the
   * splash screen.
   * @param s string to appear (shortish)
   */
  public void setInfoString(String s) {
    infoString = s;
    repaint();
  }
    
  /**
   * Calls paint directly instead of clearing the background first.
   */
  public void update(Graphics g) {
	  paint(g);
  }
  
  
  private Shape rrect;
  
  public void paint(Graphics g) {
	Graphics2D g2 = (Graphics2D)g;
    
    g2.drawImage(image, 0, 0, this);
    
    g2.setColor(new Color(75, 75, 75));
    g2.setFont(new Font("Lucida Sans", Font.PLAIN, 75));
    g2.drawString(cmiVersion, 200, 300);

    g2.setStroke(new BasicStroke(2f));
    g2.setColor(Color.white);
    g2.setFont(new Font("Dialog", Font.BOLD, 14));
    g2.drawString(infoString, 70, 448);        
  }        
  
  public static void main(String args[]) { 
    final SplashScreen ss = new SplashScreen("images/splash_lapalma.png","1.8.6");
    new Thread(ss).start();
  }
  
}
