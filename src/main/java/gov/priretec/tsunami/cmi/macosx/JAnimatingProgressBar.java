/*
 * A progress bar that, once `animating` is false, tries on every paint to stop its UI delegate's
 * animation by calling that delegate's declared `stopAnimationTimer` method through reflection. If
 * the lookup or the call throws, `macSupported` is cleared and the attempt is never made again for
 * this bar.
 */
package gov.priretec.tsunami.cmi.macosx;

import java.awt.Graphics;
import java.lang.reflect.Method;

import javax.swing.JProgressBar;

public class JAnimatingProgressBar extends JProgressBar {
  private boolean animating = true;
  private boolean macSupported = true;
  private Method stopAnimMethod = null;

  public boolean isAnimating() {
    return animating;
  }

  public void setAnimating(boolean animating) {
    this.animating = animating;
  }

  @Override
  public void paint(Graphics g) {
    super.paint(g);
    if (macSupported && !animating) {
      // The method is looked up once and cached; a failed lookup leaves it null and disables all
      // later tries.
      if (stopAnimMethod == null) {
        try {
          stopAnimMethod =
              getUI().getClass().getDeclaredMethod("stopAnimationTimer",
              (Class[]) null);
          stopAnimMethod.setAccessible(true);
        } catch (Exception ex) {
          macSupported = false;
        }
      }
      if (stopAnimMethod != null) {
        try {
          stopAnimMethod.invoke(getUI(), (Object[]) null);
        } catch (Exception ex) {
          macSupported = false;
          stopAnimMethod = null;
        }
      }
    }
  }
}
