package com.privavik.pulse2.client.launcher.ui.pages;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * Enables the given controls while the radio or check button it listens to is
 * selected, and disables them when it is not.
 */
public class EnablementListener implements SelectionListener {

	private final Control[] controls;

	public EnablementListener(Control... controls) {
		this.controls = controls;
	}

	public void widgetSelected(SelectionEvent e) {
		boolean enabled = ((Button) e.widget).getSelection();
		for (Control control : controls) {
			if (control != null && !control.isDisposed()) {
				control.setEnabled(enabled);
			}
		}
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		widgetSelected(e);
	}
}
