/*
 * Shows what a provisioning plan will change when the Details link is activated. It asks the plan
 * for its details, turns them into text lines and shows those lines in a resizable modal dialog
 * that has one Close button. describe matches removals and additions by unit id: an id found in
 * both gives an update line, an id only among additions gives an install line, and an id only
 * among removals gives a remove line. If fetching or describing throws a RuntimeException, the
 * error goes to the plug-in log and no dialog opens.
 */
package com.privavik.pulse2.client.launcher.ui.providers;

import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;

/**
 * The "Details" link of the launch summary: shows the units the plan
 * installs, updates and removes.
 */
public class ShowProvisioningPlanListener extends HyperlinkAdapter {

	private final Shell shell;
	private final LauncherProvisioningPlan plan;
	/**
	 * Scope in which the dialog title and the three line patterns are looked up.
	 */
	private final PropertyScope scope;

	public ShowProvisioningPlanListener(Shell shell, LauncherProvisioningPlan plan, PropertyScope scope) {
		this.shell = shell;
		this.plan = plan;
		this.scope = scope;
	}

	@Override
	public void linkActivated(HyperlinkEvent e) {
		// Final so that the anonymous dialog's createDialogArea can read the lines when it builds
		// the list later.
		final List<String> actions;
		try {
			// Formatting happens inside this try as well, so a failure while building any line
			// also ends in the log instead of a half-filled dialog.
			actions = describe(plan.getDetails(new NullProgressMonitor()), scope);
		} catch (RuntimeException ex) {
			LauncherUIActivator.getDefault().getLog()
					.log(new Status(IStatus.ERROR, LauncherUIActivator.PLUGIN_ID, "Planned actions not available", ex)); //$NON-NLS-1$
			return;
		}
		// JFace dialogs block on open, so linkActivated returns only after the user closes the
		// window.
		new Dialog(shell) {
			@Override
			protected void configureShell(Shell newShell) {
				super.configureShell(newShell);
				newShell.setText(PropertyServices.getStringProperty("com.privavik.pulse.launcher.plan.title", scope)); //$NON-NLS-1$
			}

			@Override
			protected boolean isResizable() {
				return true;
			}

			@Override
			protected Control createDialogArea(Composite parent) {
				Composite area = (Composite) super.createDialogArea(parent);
				org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(area,
						SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
				GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
				// Preferred size of 420 by 200 pixels; the fill-and-grab data lets the list follow
				// the window when it is resized.
				data.widthHint = 420;
				data.heightHint = 200;
				list.setLayoutData(data);
				list.setItems(actions.toArray(new String[actions.size()]));
				return area;
			}

			@Override
			protected void createButtonsForButtonBar(Composite parent) {
				// The only button, made the default one, so pressing Enter or clicking it closes
				// the dialog.
				createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
			}
		}.open();
	}

	/**
	 * One line per planned action: units installed, updated (removed in one
	 * version, added in another) and removed.
	 */
	private static List<String> describe(IProvisioningPlan details, PropertyScope scope) {
		// Keyed by id, so if two removed units share an id, only the later one is kept; insertion
		// order fixes the order of the remove lines.
		Map<String, IInstallableUnit> removed = new LinkedHashMap<>();
		for (IInstallableUnit unit : details.getRemovals().query(QueryUtil.ALL_UNITS, null)) {
			removed.put(unit.getId(), unit);
		}
		List<String> lines = new ArrayList<>();
		for (IInstallableUnit unit : details.getAdditions().query(QueryUtil.ALL_UNITS, null)) {
			// remove both finds the match and consumes it, so a unit that is updated never appears
			// again among the remove lines below. Example: removing a 1.0 and adding a 2.0 gives
			// one update line with arguments a, 1.0 and 2.0.
			IInstallableUnit old = removed.remove(unit.getId());
			if (old == null) {
				// Install pattern arguments: {0} is the label and {1} is the new version.
				lines.add(MessageFormat.format(
						PropertyServices.getStringProperty("com.privavik.pulse.launcher.plan.install", scope), //$NON-NLS-1$
						nameOf(unit), unit.getVersion()));
			} else {
				// Update pattern arguments: {0} is the label, {1} is the old version and {2} is
				// the new version.
				lines.add(MessageFormat.format(
						PropertyServices.getStringProperty("com.privavik.pulse.launcher.plan.update", scope), //$NON-NLS-1$
						nameOf(unit), old.getVersion(), unit.getVersion()));
			}
		}
		// Only removals without a matching addition are left here.
		for (IInstallableUnit unit : removed.values()) {
			lines.add(MessageFormat.format(
					PropertyServices.getStringProperty("com.privavik.pulse.launcher.plan.remove", scope), //$NON-NLS-1$
					nameOf(unit), unit.getVersion()));
		}
		return lines;
	}

	private static String nameOf(IInstallableUnit unit) {
		// The raw name property, not localized. Example: the name "X Tool" with the id org.x gives
		// "X Tool (org.x)"; a missing name, or a name equal to the id, gives just org.x.
		String name = unit.getProperty(IInstallableUnit.PROP_NAME, null);
		return name == null || name.equals(unit.getId()) ? unit.getId() : name + " (" + unit.getId() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
