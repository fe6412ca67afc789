/*
 * Builds the credentials-page content for continuing without an account: a bordered comparison
 * table of what anonymous and registered users get, with a Register button below it. The
 * constructor sets the page title and description from properties scoped to the page state and
 * marks the page complete. It then fills a three-column grid row by row through listing, which
 * draws each cell with text on a shared white background. Next runs the anonymous transition from
 * the page's credentials state. Back and Register each show a new CredentialsEntryPage built from
 * this page, in a different page style.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.transition.AnonymousTransition;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.launcher.ui.wizard.DynamicWizardDialog;
import com.privavik.pulse2.client.properties.PropertyServices;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class CredentialsEntryAnonymous implements ICredentialsEntryDelegate {

	protected CredentialsEntryPage page;
	private Composite composite;
	/**
	 * Created on the first bold label and reused for the others. A dispose listener on the table
	 * composite releases it.
	 */
	private Font boldFont;
	private Composite master;
	/**
	 * Background shared by the table and every label. It must be assigned before the first text
	 * call, because text copies it onto each label.
	 */
	private Color white;

	public CredentialsEntryAnonymous( CredentialsEntryPage page, Composite parent) {
		this.page = page;
		page.setTitle(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.anonymous.title", page.getState().getScope()));
		page.setDescription(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.anonymous.description", page.getState().getScope()));
		// Nothing here needs input, so the page is complete at once; validatePage likewise always
		// returns true.
		page.setPageComplete(true);
		
		master = new Composite(parent, SWT.NONE);
		master.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 8;
		layout.marginHeight = 8;
		layout.verticalSpacing = 4;
		master.setLayout(layout);
		
		Label label = new Label(master, SWT.NONE);
		label.setText(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.anonymous.benefits", page.getState().getScope()));

		composite = new Composite(master, SWT.BORDER);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The columns are feature text, anonymous column and registered column. The header row is
		// a blank cell plus two bold titles, and each listing call fills exactly one row.
		layout = new GridLayout(3, false);
		layout.marginWidth = 8;
		layout.marginHeight = 8;
		composite.setLayout(layout);
		
		white = new Color(composite.getDisplay(), 0xFF, 0xFF, 0xFF);
		
		composite.setBackground(white);
		spacer();
		text("Anonymous", true).horizontalAlignment = SWT.CENTER;
		text("Registered", true).horizontalAlignment = SWT.CENTER;
		
		listing(PropertyServices.getStringProperty("com.privavik.pulse.explorer.free.pulse.reason", page.getState().getScope()), true, true);
		listing("Use software from the Pulse catalog for easy profile creation", true, true);
		listing("Add software from update sites to your profiles", true, true);
		listing("Login from different systems and access your profiles", false, true);
		listing("Access workspace definitions from multiple systems", false, true);
		listing("Try out Freelance Team Edition to share profiles with friends", false, true);
		listing(PropertyServices.getStringProperty("com.privavik.pulse.explorer.groups.reason", page.getState().getScope()), false, true);
		
		// Two blank cells fill the first two columns of the last row, so the Register button lands
		// under the Registered column.
		spacer();
		spacer();
		
		Button button = new Button(composite, SWT.NONE);
		button.setText("Register");
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Replaces this content by showing a new page in REGISTER style, built from the
				// current page.
				page.getContainer().showPage(new CredentialsEntryPage(page, CredentialsEntryPage.PageStyle.REGISTER));
			}
		});
		
		button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
	}
	
	/**
	 * Emits the three cells of one row. The feature text is left-filled; each column shows a
	 * centred "Yes" when its flag is true and "-" otherwise.
	 */
	private void listing(String reason, boolean anonymous, boolean registered) {
		text(reason, false);
		if (anonymous)
			text("Yes", false).horizontalAlignment = SWT.CENTER;
		else
			text("-", false).horizontalAlignment = SWT.CENTER;
			
		if (registered)
			text("Yes", false).horizontalAlignment = SWT.CENTER;
		else
			text("-", false).horizontalAlignment = SWT.CENTER;
	}
	
	/**
	 * Adds one label to the table and returns its GridData so callers can change alignment
	 * afterwards. The bold font is derived by OR-ing SWT.BOLD into the style of every FontData of
	 * the label's default font.
	 */
	private GridData text(String text, boolean bold) {
		Label label = new Label(composite, SWT.NONE);
		if(bold) {
			if(boldFont == null) {
				Font f = label.getFont();
				FontData[] fd = f.getFontData();
				for(int i = 0; i < fd.length; ++i) {
    				FontData dt = fd[i];
	    			fd[i] = new FontData(dt.getName(), dt.getHeight(), dt.getStyle() | SWT.BOLD);
		    	}
			    boldFont = new Font(f.getDevice(), fd);
			    composite.addDisposeListener(e -> boldFont.dispose());
			}
			label.setFont(boldFont);
		}
	    label.setText(text);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		label.setLayoutData(gd);
		label.setBackground(white);
		return gd;
	}
	
	private void spacer() {
		text(" ", false);
	}

	public Control getControl() {
		return master;
	}

	/**
	 * Returns true only when the transition result is OK. A TransitionFailedException shows its
	 * status message as the page error, is logged to the plug-in log, and yields false.
	 */
	public boolean performNext() {
	
		AnonymousTransition transition = page.getCredentialsEntryState()
				.viaAnonymous();
		try {
			return page.performTransition(transition).isOK();
		} catch (TransitionFailedException e) {
			page.setErrorMessage(e.getStatus().getMessage());
			
			
			LauncherUIActivator.getDefault().getLog().log(e.getStatus());			
			
			return false;
		}
	}

	public void setControlsEnabled(boolean enabled) {
	}

	public boolean validatePage() {
		return true;
	}

	/**
	 * The page has no input fields, so focus goes to the wizard's Next button; the container must
	 * be a DynamicWizardDialog for the cast to succeed.
	 */
	public void focus() {
		((DynamicWizardDialog) page.getContainer()).getButton(
				IDialogConstants.NEXT_ID).setFocus();
	}

	/**
	 * Goes back by showing a new page in FIRST_USE style and reports the step as handled.
	 */
	public boolean performBack() {
		page.getContainer().showPage(new CredentialsEntryPage(page, CredentialsEntryPage.PageStyle.FIRST_USE));
		return true;
	}

	public boolean canFlipToPreviousPage() {
		return true;
	}

}
