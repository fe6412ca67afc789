package com.privavik.pulse2.client.common.launcher;

/**
 * A window showing the details of a running operation (JFace windows fit).
 */
public interface IBackgroundOperationDetailsDialog {

	int open();

	boolean close();
}
