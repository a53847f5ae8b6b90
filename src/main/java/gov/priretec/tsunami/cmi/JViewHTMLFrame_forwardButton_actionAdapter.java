/*
 * Forwards Forward button clicks to forwardButton_actionPerformed on the JViewHTMLFrame passed to
 * the constructor, so the frame handles navigation itself.
 */
package gov.priretec.tsunami.cmi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JViewHTMLFrame_forwardButton_actionAdapter implements ActionListener
{
  JViewHTMLFrame adaptee;

  JViewHTMLFrame_forwardButton_actionAdapter(JViewHTMLFrame adaptee)
  {
    this.adaptee = adaptee;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    adaptee.forwardButton_actionPerformed(e);
  }
}
