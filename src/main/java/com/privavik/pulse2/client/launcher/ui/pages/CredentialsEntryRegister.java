/*
 * Builds the form for registering a new user on the sign-in page and turns its entries into a
 * register transition. The constructor sets the page's title and description from scoped
 * properties, then lays out four rows in a three-column grid. Each row is a label, a text field
 * with an error decoration, and a hint. Any edit asks the wizard container to refresh its buttons,
 * and Enter in a field runs performNext when the page is complete. validatePage marks each invalid
 * field through mark; performNext fills the transition taken from the page's credentials state and
 * reports a failure on the page and in the log.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.transition.RegisterTransition;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.launcher.ui.providers.EmailAddress;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.UserIDServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Delegate page for credentials entry (registration of a new user)
 */
public class CredentialsEntryRegister implements ICredentialsEntryDelegate {

	/**
	 * The hosting page supplies the scope, the credentials state and the wizard container, and it
	 * receives the title, description and error messages.
	 */
	protected CredentialsEntryPage page;

	private Composite container;
	private Text emailText;
	private ControlDecoration emailDecoration;
	private Text displayAsText;
	private ControlDecoration displayAsDecoration;
	private Text passwordText;
	private ControlDecoration passwordDecoration;
	private Text confirmText;
	private ControlDecoration confirmDecoration;

	public CredentialsEntryRegister(CredentialsEntryPage page, Composite parent) {
		this.page = page;
		PropertyScope scope = page.getState().getScope();
		page.setTitle(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.register.title", scope));
		page.setDescription(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.register.description", scope));
		page.setPageComplete(true);

		container = new Composite(parent, SWT.NONE);
		// The three columns match the three widgets createField adds per row. The zero margins are
		// overridden on the top, left and right only, so the rows sit 8 pixels from those edges
		// and 0 from the bottom.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 8;
		layout.marginLeft = 8;
		layout.marginRight = 8;
		layout.verticalSpacing = 8;
		layout.horizontalSpacing = 4;
		container.setLayout(layout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Rows must be created in this order, because the grid fills its cells left to right. Each
		// field gets a decoration at its top left, which mark shows or hides.
		emailText = createField(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.register.email.label", scope, "Email:"),
				SWT.BORDER, "(ex. john@example.com)");
		emailDecoration = new ControlDecoration(emailText, SWT.TOP | SWT.LEFT);
		displayAsText = createField("Display as:", SWT.BORDER, "(ex. Johnny Smith)");
		displayAsDecoration = new ControlDecoration(displayAsText, SWT.TOP | SWT.LEFT);
		passwordText = createField(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.login.password.label", scope, "Password:"),
				SWT.PASSWORD | SWT.BORDER, "(4 characters minimum)");
		passwordDecoration = new ControlDecoration(passwordText, SWT.TOP | SWT.LEFT);
		// The confirm row's hint is a single blank, so its third cell still holds a label like the
		// other rows.
		confirmText = createField("Confirm:", SWT.PASSWORD | SWT.BORDER, " ");
		confirmDecoration = new ControlDecoration(confirmText, SWT.TOP | SWT.LEFT);
	}

	/**
	 * A row of label, text field (updates the buttons, Enter goes on) and hint.
	 */
	private Text createField(String labelText, int style, String hint) {
		Label label = new Label(container, SWT.NONE);
		label.setText(labelText);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		Text text = new Text(container, style);
		text.setDoubleClickEnabled(false);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalIndent = 8;
		data.widthHint = 200;
		text.setLayoutData(data);
		// Every keystroke asks the wizard container to refresh its buttons.
		text.addModifyListener(e -> page.getContainer().updateButtons());
		text.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Enter (the default selection) goes on only when the page reports itself
				// complete.
				if (page.isPageComplete())
					performNext();
			}
		});
		label = new Label(container, SWT.NONE);
		label.setText(hint);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		return text;
	}

	public Control getControl() {
		return container;
	}

	/**
	 * The transition receives the normalized e-mail, the trimmed display name and the password as
	 * typed. The confirm field is not sent; only validatePage compares it.
	 */
	public boolean performNext() {
		RegisterTransition regTran = page.getCredentialsEntryState().viaRegister();
		regTran.setEmailAddress(UserIDServices.normalizeUserID(emailText.getText()));
		regTran.setDisplayName(displayAsText.getText().trim());
		regTran.setPassword(passwordText.getText());
		try {
			// A TransitionFailedException thrown by the transition is handled below, so this
			// return covers only statuses that come back normally.
			return page.performTransition(regTran).isOK();
		} catch (TransitionFailedException e) {
			IStatus status = e.getStatus();
			String msg = status.getMessage();
			// A multi-status with exactly one child shows that child's message instead of the
			// wrapper's. With zero or several children, the top message stays.
			if (status instanceof MultiStatus && ((MultiStatus) status).getChildren().length == 1) {
				msg = ((MultiStatus) status).getChildren()[0].getMessage();
			}
			page.setErrorMessage(msg);
			// The whole status, with its children, still goes to the plug-in log.
			LauncherUIActivator.getDefault().getLog().log(status);
			return false;
		}
	}

	public void setControlsEnabled(boolean enabled) {
		// Disposed fields are skipped, because SWT throws when setEnabled is called on a disposed
		// widget.
		for (Text text : new Text[] { emailText, displayAsText, passwordText, confirmText }) {
			if (!text.isDisposed())
				text.setEnabled(enabled);
		}
	}

	/**
	 * Every field is checked even after one fails, because the right side of &= is always
	 * evaluated. All invalid fields are marked at once, and the result stays false once any mark
	 * returns false.
	 */
	public boolean validatePage() {
		String email = UserIDServices.normalizeUserID(emailText.getText());
		boolean isValid = mark(emailDecoration, email.isEmpty() ? "Email address is required"
				: !EmailAddress.isValidEmail(email) ? "Invalid email address" : null);
		isValid &= mark(displayAsDecoration, displayAsText.getText().trim().isEmpty() ? "Display as is required" : null);
		String password = passwordText.getText();
		// Length counts trimmed characters, so "  abc " counts 3 and is too short, while "abcd"
		// passes.
		isValid &= mark(passwordDecoration, password.trim().isEmpty() ? "Password is required"
				: password.trim().length() < 4 ? "Password is too short" : null);
		String confirm = confirmText.getText();
		// The confirmation must equal the password exactly, untrimmed, so "abcd" and "abcd " don't
		// match.
		isValid &= mark(confirmDecoration, confirm.isEmpty() ? "Confirmation is required"
				: !confirm.equals(password) ? "Passwords don't match" : null);
		return isValid;
	}

	/**
	 * Shows the error on the field's decoration, or hides it when there is none.
	 *
	 * @return whether the field is valid
	 */
	private boolean mark(ControlDecoration decoration, String error) {
		// A null error clears the hover text of a valid field.
		decoration.setDescriptionText(error);
		if (error == null) {
			decoration.hide();
			return true;
		}
		// Uses the standard error icon from the JFace field decoration registry.
		decoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage());
		decoration.show();
		return false;
	}

	public void focus() {
		emailText.setFocus();
	}

	public boolean performBack() {
		// Back doesn't return to an earlier page; it shows a new credentials page in the first-use
		// style, built from this page.
		page.getContainer().showPage(new CredentialsEntryPage(page, CredentialsEntryPage.PageStyle.FIRST_USE));
		return true;
	}

	public boolean canFlipToPreviousPage() {
		return true;
	}
}
