package gov.priretec.tsunami.websift.propdb;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.event.EventListenerList;

/**
 * Checks a directory to see if any files have been added, deleted, or
 * modified.
 */
public class DirectoryMonitor implements Runnable {

	  private Map<String, Long> currentFiles = new HashMap<>();
	  private Map<String, Long> lastFiles = new HashMap<>();
	  private File directory;
	  private String directoryPath;
	  private EventListenerList listenerList = new EventListenerList();

	  /**
	   * sets up the monitor to look for files in the specifed directory
	   *
	   * @param directory directory to look for files
	   * @param listener  listener to notify of changes, may be null
	   */
	  public DirectoryMonitor(File directory, ActionListener listener)
	  throws IllegalArgumentException {
	    if (!(directory.exists()))
	      throw new IllegalArgumentException("Directory, " +
	                                         directory.getPath() + " does not exist");
	    try {
	      this.directoryPath = directory.getCanonicalPath();
	    } catch (IOException e) {
	      throw new IllegalArgumentException("Directory, " +
	                                         directory.getPath() + " can't be read");
	    }
	    this.directory = directory;
	    if (listener != null) addActionListener(listener);
	    getModifiedTimes();
	  }

	  /**
	   * sets up the monitor to look for files in the specifed directory
	   *
	   * @param directory directory to look for files
	   */
	  public DirectoryMonitor(File directory)
	  throws IllegalArgumentException {
	    this(directory, null);
	  }

	  public File getDirectory() {
	    return directory;
	  }

	  @Override
	  public void run() {
	    checkFiles();
	  }

	  /**
	   * Scans the directory for files and saves the modification times in a
	   * map.
	   */
	  private void getModifiedTimes() {
	    // copy current to last and clear current times
	    lastFiles.clear();
	    lastFiles.putAll(currentFiles);
	    currentFiles.clear();
	    if (!(directory.exists())) {
	      fireActionPerformed("noexist," + directoryPath + ",NOFILE");
	      return;
	    }
	    File[] files = directory.listFiles();
	    if (files == null) return;
	    // get the modification times
	    for (File f : files) {
	      currentFiles.put(f.getName(), (Long) f.lastModified());
	    }
	  }

	  /**
	   * Compares the current list of files and modification times to previous
	   * values. Fires an event for each file that has changed.
	   */
	  private void checkFiles() {
	    if (Thread.interrupted()) return;
	    getModifiedTimes();
	    String fileName;
	    Long lastModified;
	    // look for files that are not in the old list
	    Iterator currentIt = currentFiles.keySet().iterator();
	    while (currentIt.hasNext()) {
	      // if the file is not contained in the old map or its
	      // modification time different it's a new or modified file
	      fileName = (String) currentIt.next();
	      lastModified = currentFiles.get(fileName);
	      if (!(lastFiles.containsKey(fileName))) {
	        fireActionPerformed("added," + directoryPath + "," + fileName);
	        continue;
	      }
	      if (lastFiles.containsKey(fileName)) {
	        Long prevModified = lastFiles.get(fileName);
	        if (prevModified.compareTo(lastModified) != 0) {
	          fireActionPerformed("changed," + directoryPath + "," + fileName);
	        }
	      }
	    }
	    Iterator prevIt = lastFiles.keySet().iterator();
	    while (prevIt.hasNext()) {
	      // if the file is not contained in the new map,
	      // it's been deleted
	      fileName = (String) prevIt.next();
	      if (!(currentFiles.containsKey(fileName))) {
	        fireActionPerformed("deleted," + directoryPath + "," + fileName);
	      }
	    }

	  }

	  public void addActionListener(ActionListener listener) {
	    listenerList.add(ActionListener.class, listener);
	  }

	  public void removeActionListener(ActionListener listener) {
	    listenerList.remove(ActionListener.class, listener);
	  }

	  protected void fireActionPerformed(String command) {
	    Object[] listeners = listenerList.getListenerList();
	    ActionEvent e = null;
	    // process the listeners last to first
	    for (int i = listeners.length - 2; i >= 0; i -= 2) {
	      if (listeners[i] ==  ActionListener.class) {
	        if (e == null) {
	          String actionCommand = command;
	          e = new ActionEvent(this,
	                              ActionEvent.ACTION_PERFORMED,
	                              actionCommand);
	        }
	        ((ActionListener) listeners[i + 1]).actionPerformed(e);
	      }
	    }
	  }

}
