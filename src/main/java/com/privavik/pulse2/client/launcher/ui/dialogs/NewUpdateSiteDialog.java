/*
 * Collects the name and location of an update site. The location combo is filled from the cached
 * sites, and a parallel list keeps each cached site's name at the same index, so choosing a cached
 * location can fill in an empty name. Every edit of either field reruns validate. It parses the
 * location, shows any problem under the fields, recomputes alias and uri, and enables OK only when
 * uri is set. Callers read the two getters after the dialog closes.
 */
package com.privavik.pulse2.client.launcher.ui.dialogs;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.launcher.UpdateSiteCacheServices;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for a name and the location of an update site; the sites added before
 * are offered in the location list.
 */
public class NewUpdateSiteDialog extends Dialog {

	private Text aliasText;
	private Combo locationCombo;
	private Label problem;
	/**
	 * Entry i is the name of combo item i. Both are added in the same loop, so they stay aligned.
	 */
	private final List<String> rememberedAliases = new ArrayList<String>();
	private String alias;
	/**
	 * Null while the location is empty, cannot be parsed or is relative.
	 */
	private URI uri;

	public NewUpdateSiteDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Add Update Site"); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		new Label(area, SWT.NONE).setText("Name:"); //$NON-NLS-1$
		aliasText = new Text(area, SWT.BORDER);
		GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		textData.widthHint = 320;
		aliasText.setLayoutData(textData);
		new Label(area, SWT.NONE).setText("Location:"); //$NON-NLS-1$
		locationCombo = new Combo(area, SWT.DROP_DOWN | SWT.BORDER);
		locationCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		for (Map.Entry<URI, String> site : UpdateSiteCacheServices.getCachedUpdateSites().entrySet()) {
			locationCombo.add(URIUtil.toUnencodedString(site.getKey()));
			rememberedAliases.add(site.getValue());
		}
		locationCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int index = locationCombo.getSelectionIndex();
				// Fills only an empty name field, so a name the user typed is kept.
				if (index >= 0 && aliasText.getText().trim().length() == 0) {
					aliasText.setText(rememberedAliases.get(index));
				}
			}
		});
		problem = new Label(area, SWT.WRAP);
		problem.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		ModifyListener validator = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		};
		aliasText.addModifyListener(validator);
		locationCombo.addModifyListener(validator);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// Runs after super has created the OK button, so OK starts disabled while the location is
		// empty.
		validate();
	}

	private void validate() {
		String location = locationCombo.getText().trim();
		String message = ""; //$NON-NLS-1$
		// Reset first so that an edit which breaks the location cannot leave the earlier valid URI
		// in place.
		uri = null;
		if (location.length() > 0) {
			try {
				URI candidate = URIUtil.fromString(location);
				if (candidate.isAbsolute()) {
					uri = candidate;
				} else {
					message = "Enter an absolute location such as http://example.com/site"; //$NON-NLS-1$
				}
			} catch (URISyntaxException e) {
				message = "Not a valid location: " + e.getMessage(); //$NON-NLS-1$
			}
		}
		// An empty location leaves no message, but OK stays disabled because uri is null.
		problem.setText(message);
		String name = aliasText.getText().trim();
		// Falls back to the trimmed location, so a site is never nameless once a location is
		// typed; with both fields empty the alias is "".
		alias = name.length() > 0 ? name : location;
		// Modify events can arrive before the button bar exists; then only the fields are updated.
		if (getButton(IDialogConstants.OK_ID) != null) {
			getButton(IDialogConstants.OK_ID).setEnabled(uri != null);
		}
	}

	public String getUpdateSiteAlias() {
		return alias;
	}

	public URI getUpdateSiteURI() {
		return uri;
	}
}
