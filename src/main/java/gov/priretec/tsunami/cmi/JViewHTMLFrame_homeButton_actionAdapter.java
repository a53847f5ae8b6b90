/*
 * Forwards Home button clicks to homeButton_actionPerformed on the JViewHTMLFrame passed to the
 * constructor, so the frame handles navigation itself.
 */
package gov.priretec.tsunami.cmi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JViewHTMLFrame_homeButton_actionAdapter implements ActionListener
{
  JViewHTMLFrame adaptee;

  JViewHTMLFrame_homeButton_actionAdapter(JViewHTMLFrame adaptee)
  {
    this.adaptee = adaptee;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    adaptee.homeButton_actionPerformed(e);
  }
}
