package gov.priretec.tsunami.cmi;

import java.awt.Window;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/**
 * Abstract superclass for threaded Tsunamicast events.
 * This class solves the problem of calling methods asynchronously 
 * and presenting them in the Swing thread -- but basically should only be used when some 
 * longer process occurs and the GUI should not be blocked.</br></br>
 * 
 * The worker thread calls to the do the work in the construct method,
 * then does cleanup in "finished" within the GUI thread.</br></br>
 *
 * The subclass should set up a UI and then call the method which contacts the server, and
 * override contactServer() with content of the method to be called.  Override 
 * handleSuccess() to be called if no exception occurs.  Override handleError() to
 * do something if an error occurs.  Override handleAuthenticationCancel() to do
 * something if the user cancels the login dialog that comes up in response to 
 * a credentials failure.
 */
public abstract class TsunamicastWorker extends SwingWorker {

	protected Exception error = null;
	protected boolean authenticationFailure = false;
        protected String redirect = null;
	protected TsunamicastClient client;
	private Window parentWindow = null; 

	/** set this if you want the CredentialsDialog to be modal dialog of a
	 * parent window
	 * @param window
	 */
	public void setParentWindow(Window window) {
		this.parentWindow = window;
	}

	/** calls the remote methods and assigns results to instance vars in subclass TsunamicastResponse
	 * @throws TsunamicastClient.AuthorizationRequired
	 */
	protected abstract Object contactServer(TsunamicastClient client) throws IOException,
	        TsunamicastClient.AuthorizationRequired, TsunamicastClient.Redirected;

	/** override this to do something after a successful call to server
	 */
	protected void handleSuccess() {
		return;
	}

	/** override this to do something if an exception is thrown in the
	 * worker thread (not AuthorizationRequired)
	 */
	protected void handleError() {
		String errorMsg = error.getMessage();
		String displayMsg = errorMsg;
		if (errorMsg != null && errorMsg.indexOf("html") >= 0) {
			displayMsg = "";
			int lastIdx = errorMsg.lastIndexOf("(");
			if (lastIdx > 0) {         // print the code from an http error
				displayMsg += errorMsg.substring(lastIdx);
			}
			displayMsg += "\nPlease see the log for details.";
		}
                JOptionPane.showMessageDialog(null, 
				"An error occurred connecting to the event server:\n" + displayMsg, 
				"Connection Error", 
				JOptionPane.ERROR_MESSAGE);
	}

	/** override this to do something if the user cancels authentication
	 * at the authentication dialog screen
	 */
	protected void handleAuthenticationCancel() {
		return;
	}

	/**
	 * Displays the login dialog box, and sets up a retry of the
	 * asynch method if user provides credentials
	 */
	protected void requestAuthentication() {
		TsunamicastLoginDialog dlg = new TsunamicastLoginDialog(parentWindow, client);
		authenticationFailure = false;
		error = null;
		if (dlg.requestLogin()) {
			retry();
		}
		else {
			handleAuthenticationCancel();
		}
	}
        
        public void handleRedirect() {
            String newLocation = redirect; //The new location
            String oldLocation = client.apiURL.toString(); //the old one

            int pathIdx = newLocation.indexOf("/ap");
            if (pathIdx >= 0) {
                newLocation = newLocation.substring(0, pathIdx);
            }

            int oldPathIdx = oldLocation.indexOf("/ap");
            String apiPath =  oldPathIdx >= 0 ? oldLocation.substring(oldPathIdx) : "";

            CMIUtil.tsunamiCastAddress = newLocation; //Update the static location
            try {
                //Update the preferences
                Preferences prefs = SiftShare.getPreferences();
                prefs.put("TSUNAMICASTSERVER", newLocation);
                prefs.flush();
            } catch(Exception ex) {
                SiftShare.log.warning(ex.toString());
            }

            TsunamicastClient.put(newLocation, apiPath, client);
            redirect = null;
            retry();

            return;
        }

	/**
	 * Runs the call to the server again, on a new thread, after a login or a redirect.
	 */
	protected void retry() {
		error = null;
		authenticationFailure = false;
		redirect = null;
		start();
	}

	/**
	 * If there was an authentication failure or some other error, give feedback
	 * to the user as a dialog box.  
	 * It would be nice if this were <code>done()</code>, but construct() is
	 * defined as threaded in SwingWorker subclass
	 */
	@Override
	public void finished() {
		if (authenticationFailure) {
                    requestAuthentication();
		} else if (redirect != null) {
                    handleRedirect();
                } else if (error != null) {
                    handleError();
                }
	        else {
                    handleSuccess();
                }
	}

	/**
	 * Make the call to the server in this thread.  If something 
	 * should modify GUI after result should be done, see {@link #finished()}
	 */
	@Override
	public Object construct() {
		try {
			client = TsunamicastClient.get(new URL(CMIUtil.tsunamiCastAddress));
			return contactServer(client);
		} catch (TsunamicastClient.AuthorizationRequired e) {
			authenticationFailure = true;
		} catch (TsunamicastClient.Redirected e) {
                        redirect = e.getLocation();
                } catch (Exception e) {
			e.printStackTrace();
			SiftShare.log.log(Level.INFO, "tsunamicast contact error:" + e, e);
			error = e;
		}
		return null;
	}
}
