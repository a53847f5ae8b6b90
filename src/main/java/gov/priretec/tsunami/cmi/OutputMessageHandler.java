package gov.priretec.tsunami.cmi;

import gov.priretec.tsunami.cmi.macosx.JAnimatingProgressBar;

import java.awt.EventQueue;

import javax.swing.JTextArea;

/**
 * This Class is used to send various messages to couple of GUI elements. 
 * Progress bar and the output log area messages are currently handled.
 */
public class OutputMessageHandler {
	
	private final JAnimatingProgressBar progressBar;
	private final JTextArea outputLogArea;
	
	/**
	 * 
	 * @param outputLogArea GUI element to which the output messages will be sent to.
	 * @param progressBar GUI element to which the progress bar updates will be sent to.
	 */
	public OutputMessageHandler( 
			JTextArea outputLogArea, JAnimatingProgressBar progressBar) {
		this.outputLogArea = outputLogArea;
		this.progressBar = progressBar;
	}
	
	public void clear() {
		final Runnable clearRun = new Runnable() {
			@Override
			public void run() {
				outputLogArea.setText(null);
			}
		};
		runInDispatchThread( clearRun);
	}
	
	public void indeterminateProgressBar( final String message) {
		if (message != null) {
			final Runnable updateRun = new Runnable() {
				@Override
				public void run() {
					progressBar.setIndeterminate( true);
					progressBar.setString( message);
				}
			};
			
			runInDispatchThread( updateRun);
		}
	}
	
	/**
	 * Updates the progress bar on the Event Dispatch Thread.
	 * 
	 * @param message to be output to the progress bar's label
	 * @param currentProgress to be send to the progress bar
	 * @param maxProgress to be sent to the progress bar.
	 */
	public void updateProgressBar( 
			final String message, final int currentProgress, final int maxProgress) {
		final Runnable updateRun = new Runnable() {
			@Override
			public void run() {
				progressBar.setAnimating( true);
				progressBar.setIndeterminate( false);
				if (message != null) {
					progressBar.setString( message);
				}
				if (currentProgress >= 0) {
					progressBar.setValue( currentProgress);
				}
				if (maxProgress >= 0) {
					progressBar.setMaximum( maxProgress);
				}
			}
		};
		
		runInDispatchThread( updateRun);
	}
	
	public void appendLogText( final String msg) {
		final Runnable appendRun = new Runnable() {
			@Override
			public void run() {
				outputLogArea.append( msg);
				
				// scroll to the end of the output text area.
				outputLogArea.setCaretPosition(
                        outputLogArea.getDocument().getLength());
			}
		};
		
		runInDispatchThread( appendRun);
	}
	
	private void runInDispatchThread( Runnable run) {
		if( EventQueue.isDispatchThread()) {
			// we're already in the Event Dispatch Thread so just run the code.
			run.run();
		} else {
			// we need to run this code in the Event Dispatch Thread
			EventQueue.invokeLater( run);
		}
	}

	/**
	 * Update the GUI to say that sim was terminated.
	 */
	public void setStoppedProgressBar(SiteInfo site) {		
		progressBar.setIndeterminate(false);
		if (site == null) {
			progressBar.setString("");
			progressBar.setEnabled(false);
			progressBar.setValue(0);
			progressBar.setMaximum(0);
		} else {
			int curts = site.getTimestepsAvailable();
			int maxts = site.getNumberOutputTimesteps();
			String msg =String.format("%s %s: step %d of %d",
					site.getName(), (curts == maxts ? "finished" : "stopped"),
					curts, maxts);
			progressBar.setMaximum(maxts);
			progressBar.setValue(curts);
			progressBar.setString(msg);
			progressBar.setEnabled(true);
			progressBar.setAnimating(false);
		}
	}
}
