/*
 * A Swing window that shows HTML help pages in a read-only editor pane, with Back, Home and
 * Forward buttons on top and a Done button below. setPage sets the home page and loads it.
 * Clicking a link pushes the current page onto pageStack_, Back pops it, Forward reloads the
 * single page held in lastPage_, and Home clears the history. The listener and all four button
 * handlers share the navigation state in currentPage_, lastPage_ and pageStack_. Button clicks
 * reach the package-private *_actionPerformed methods through separate adapter classes.
 */
package gov.priretec.tsunami.cmi;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Stack;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class JViewHTMLFrame
    extends JFrame
{
  BorderLayout borderLayout1    = new BorderLayout();
  JPanel       buttonPanel      = new JPanel();
  JScrollPane  jScrollPane1     = new JScrollPane();
  JToolBar     jToolBar1        = new JToolBar();
  JButton      doneButton       = new JButton();
  JEditorPane  usingText        = new JEditorPane();
  private String         homePage_;
  private String         lastPage_ = "";
  private String         currentPage_;
  /**
   * Pages Back can return to, most recent on top; link clicks and Forward push, Back pops, Home
   * empties it.
   */
  private Stack<String>          pageStack_;
  ImageIcon    forwardImage_;
  ImageIcon    backImage_;
  ImageIcon    homeImage_;
  JButton      forwardButton    = new JButton();
  JButton      homeButton       = new JButton();
  JButton      backButton       = new JButton();

  public JViewHTMLFrame()
  {
    this("");
  }

  public JViewHTMLFrame(String title)
  {
    setTitle(title);
    // The stack is created before jbInit wires up the listeners that use it.
    pageStack_ = new Stack<String>();
    try {
      jbInit();
    }
    catch (Exception e) {
      // A layout failure is only logged, so the frame is still built, possibly without all of its
      // parts.
      SiftShare.log.log(Level.WARNING, "error in constructor", e);
    }
  }

  private void jbInit()
    throws Exception
  {
    getContentPane().setLayout(borderLayout1);
    doneButton.setText("Done");
    doneButton.addActionListener(new JViewHTMLFrame_doneButton_actionAdapter(this));
    usingText.setEditable(false);
    // Forward and Back start disabled because nothing has been visited or left yet.
    forwardButton.setEnabled(false);
    forwardButton.setHorizontalTextPosition(SwingConstants.LEADING);
    forwardButton.setIcon(forwardImage_);
    forwardButton.setMargin(new Insets(2, 8, 2, 5));
    forwardButton.setText("Forward");
    forwardButton.addActionListener(new JViewHTMLFrame_forwardButton_actionAdapter(this));
    homeButton.setIcon(homeImage_);
    homeButton.setMargin(new Insets(2, 5, 2, 5));
    homeButton.setText("Home");
    homeButton.addActionListener(new JViewHTMLFrame_homeButton_actionAdapter(this));
    backButton.setEnabled(false);
    backButton.setIcon(backImage_);
    backButton.setMargin(new Insets(2, 5, 2, 8));
    backButton.setText("Back");
    backButton.addActionListener(new JViewHTMLFrame_backButton_actionAdapter(this));
    jToolBar1.setToolTipText("");
    jToolBar1.setBorderPainted(false);
    jToolBar1.setMargin(new Insets(2, 0, 2, 0));
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(doneButton, null);
    getContentPane().add(jScrollPane1, BorderLayout.CENTER);
    jScrollPane1.getViewport().add(usingText, null);
    getContentPane().add(jToolBar1, BorderLayout.NORTH);
    jToolBar1.add(backButton, null);
    jToolBar1.add(homeButton, null);
    jToolBar1.add(forwardButton, null);
    Hyperactive hyper = new Hyperactive();
    usingText.addHyperlinkListener(hyper);
    setSize(700,600);
  }

  public void setPage(String pageURL)
  {
    // All three navigation fields are reset to the new URL, but pageStack_ is left as it is.
    homePage_ = pageURL;
    lastPage_ = homePage_;
    currentPage_ = homePage_;
    SiftShare.log.info("Help url: " + pageURL);
    try {
      // The content type is set before loading so the text is rendered as HTML.
      usingText.setContentType("text/html");
      usingText.setPage(pageURL);
    }
    catch (IOException e) {
      SiftShare.log.log(Level.WARNING, "error", e);
    }
  }

  void doneButton_actionPerformed(ActionEvent e)
  {
    setVisible(false);
    dispose();
  }

  class Hyperactive implements HyperlinkListener
  {
    @Override
    public void hyperlinkUpdate(HyperlinkEvent e)
    {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        JEditorPane pane = (JEditorPane) e.getSource();
        // Links that target a frame are handled by the document within its frameset, and no
        // history is recorded for them.
        if(e instanceof HTMLFrameHyperlinkEvent) {
        HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent)e;
        HTMLDocument doc = (HTMLDocument)pane.getDocument();
        doc.processHTMLFrameHyperlinkEvent(evt);

        } else if (e.getURL() != null) {
        String page = e.getURL().toString();
        try {
          pane.setPage(e.getURL());
        }
        catch(Throwable t) {
          SiftShare.log.log(Level.WARNING, "error", t);
          return;
        }
        // History changes only after the load succeeds; a failed load returns above with the state
        // untouched.
        pageStack_.push(currentPage_);
        backButton.setEnabled(true);
        // Following a new link discards the page Forward could have returned to.
        forwardButton.setEnabled(false);
        lastPage_ = currentPage_;
        currentPage_ = page;
      }
      }
    }
  }

  void backButton_actionPerformed(ActionEvent e)
  {
    // Popping an empty stack throws EmptyStackException, so this relies on Back being disabled
    // once the stack empties. Example: from home A, click B and then C, giving stack [A,B] and
    // current C; Back pops B, so lastPage_ becomes C, current becomes B and the stack is [A].
    String page = pageStack_.pop();
    try {
      usingText.setContentType("text/html");
      usingText.setPage(page);
    }
    catch (IOException ex) {
      SiftShare.log.log(Level.WARNING, "error", ex);
    }
    // The state is updated even if the load above failed.
    lastPage_ = currentPage_;
    currentPage_ = page;
    if(pageStack_.isEmpty())
      backButton.setEnabled(false);
    forwardButton.setEnabled(true);
  }

  void homeButton_actionPerformed(ActionEvent e)
  {
    try {
      usingText.setContentType("text/html");
      usingText.setPage(homePage_);
    }
    catch (IOException ex) {
      SiftShare.log.log(Level.WARNING, "error", ex);
    }
    forwardButton.setEnabled(false);
    currentPage_ = homePage_;
    lastPage_ = homePage_;
    // Going home forgets all back history.
    pageStack_.removeAllElements();
    backButton.setEnabled(false);
  }

  void forwardButton_actionPerformed(ActionEvent e)
  {
    try {
      usingText.setContentType("text/html");
      usingText.setPage(lastPage_);
    }
    catch (IOException ex) {
      SiftShare.log.log(Level.WARNING, "error", ex);
    }
    // Only one step forward is possible: after Back from C to B, Forward loads C and pushes B
    // again, then disables itself.
    pageStack_.push(currentPage_);
    currentPage_ = lastPage_;
    forwardButton.setEnabled(false);
    backButton.setEnabled(true);
  }
}
