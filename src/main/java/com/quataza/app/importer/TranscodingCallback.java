package com.quataza.app.importer;

/**
 * FileImporter removes itself from its queue on either completed or failed.
 */
public interface TranscodingCallback {

	/**
	 * Called when task has been picked from the pool
	 */
	public void transcodingTaskPicked();

	/**
	 * Called as soon as transcoding is finished.
	 */
	public void transcodingCompleted();

	/**
	 * Called if transcoding fails.
	 */
	public void transcodingFailed();

}
