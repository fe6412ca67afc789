package com.privavik.pulse2.client.launcher.ui;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.properties.PropertyServices;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A page header line naming the profile the page is about. Lays itself out in
 * its parent's GridLayout (one full-width row).
 */
public class BlueprintLabel extends Composite {

	private final Label caption;
	private final Label title;

	public BlueprintLabel(Composite parent) {
		super(parent, SWT.NONE);
		setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		caption = new Label(this, SWT.NONE);
		title = new Label(this, SWT.NONE);
		title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	public void setBlueprint(ClientBlueprint blueprint) {
		if (blueprint == null) {
			// no single profile (uninstalling Pulse): no header line
			if (getLayoutData() instanceof GridData) {
				((GridData) getLayoutData()).exclude = true;
			}
			setVisible(false);
			return;
		}
		caption.setText(PropertyServices.getStringProperty("com.privavik.pulse.launcher.blueprint.label", //$NON-NLS-1$
				blueprint.getPropertyScope()));
		title.setText(blueprint.getBranding().getTitle());
		title.setToolTipText(blueprint.getBranding().getDescription());
		layout();
	}
}
