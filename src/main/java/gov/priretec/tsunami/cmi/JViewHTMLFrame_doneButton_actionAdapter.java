/*
 * Forwards Done button clicks to doneButton_actionPerformed on the JViewHTMLFrame passed to the
 * constructor, which hides and disposes that window.
 */
package gov.priretec.tsunami.cmi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JViewHTMLFrame_doneButton_actionAdapter implements ActionListener
{
  JViewHTMLFrame adaptee;

  JViewHTMLFrame_doneButton_actionAdapter(JViewHTMLFrame adaptee)
  {
    this.adaptee = adaptee;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    adaptee.doneButton_actionPerformed(e);
  }
}
