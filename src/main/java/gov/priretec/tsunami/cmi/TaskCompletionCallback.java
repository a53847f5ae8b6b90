package gov.priretec.tsunami.cmi;

public interface TaskCompletionCallback {
	/**
	 * Called after the task has completed.
	 * @param result Message describing output of task.
	 */
	public void onTaskComplete(String result);
	
	/**
	 * Called if an error occurs.
	 * @param ex an exception with error message.
	 */
	public void onTaskError(Exception ex);
}
