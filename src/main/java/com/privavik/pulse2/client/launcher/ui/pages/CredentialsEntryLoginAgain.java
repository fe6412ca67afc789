/*
 * Builds the sign-in-again form for a returning user inside a CredentialsEntryPage, and acts as
 * that page's delegate for validation, Next, Back and focus. The constructor reads titles, labels
 * and feature flags from PropertyServices using the scope of the page's state. It then lays out a
 * two-column grid: a heading, the user ID and password rows, and optional rows. Edits in either
 * field ask the wizard container to refresh its buttons, and Enter in either field runs
 * performNext once the page is complete. Password-reset, credential-saving and other-options
 * controls appear only when the external-authentication flags allow them, and a stored
 * password-reset outcome is shown as the page message.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;
import com.privavik.pulse2.client.common.launcher.transition.AuthenticateTransition;
import com.privavik.pulse2.client.common.launcher.transition.ForgotPasswordTransition;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.launcher.ui.providers.EmailAddress;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.UserIDServices;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.util.PasswordResetMessage;

import java.text.MessageFormat;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class CredentialsEntryLoginAgain implements ICredentialsEntryDelegate {
	protected CredentialsEntryPage page;
	private Composite composite;
	private Composite inner;
	private Text userIdText;
	/**
	 * Error icons anchored at the top-left of each field; validatePage shows or hides them and
	 * sets their tooltip text.
	 */
	private ControlDecoration userIdDecoration;
	private Text passwordText;
	private ControlDecoration passwordDecoration;
	/**
	 * Stays null when the optional controls are not built; performNext then treats it as not
	 * saving credentials.
	 */
	private Button remember;
	private Hyperlink forgot;
	/**
	 * Read once in the constructor, with true passed as the default argument; it makes
	 * validatePage also check the user ID's email format.
	 */
	private boolean userIdIsEmail;

	public CredentialsEntryLoginAgain(CredentialsEntryPage page,
			Composite parent) {
		this.page = page;
		PropertyScope scope = this.page.getState().getScope();
		userIdIsEmail = PropertyServices.getBooleanProperty(
				"com.privavik.pulse.common.user.id.is.email.address", scope ,true);
		page.setTitle(PropertyServices.getStringProperty(
				"com.privavik.pulse.explorer.credentials.login.title", scope));
		page.setDescription(PropertyServices
				.getStringProperty(
						"com.privavik.pulse.explorer.credentials.login.description",scope));
		// The base flag is set true, so the page's isPageComplete is decided by validatePage
		// alone.
		page.setPageComplete(true);
		composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setLayout(new GridLayout(1, false));

		// The inner grid is centered and grabs spare space in both directions, so the form sits in
		// the middle of the page; margins are zeroed so only the indents set below position the
		// rows.
		inner = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 4;
		inner.setLayout(layout);
		inner.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,true,true));

		Label label = new Label(inner, SWT.NONE);
		label
				.setText(PropertyServices
						.getStringProperty(
								"com.privavik.pulse.explorer.credentials.login.again.title",scope));
		// Derives a bold copy of the label font: each FontData keeps its name and height, and
		// SWT.BOLD is ORed into its style, so a normal style (0) becomes BOLD.
		Font font = label.getFont();
		FontData[] fontData = font.getFontData();
		for (int i = 0; i < fontData.length; i++) {
			FontData data = fontData[i];
			fontData[i] = new FontData(data.getName(), data.getHeight(), data
					.getStyle()
					| SWT.BOLD);
		}
		Font newFont = new Font(font.getDevice(), fontData);
		// The derived Font is a native resource created here, so it is disposed together with the
		// composite; it must outlive both labels that use it, including the "Explore other
		// options" label.
		composite.addDisposeListener(e -> newFont.dispose());
		label.setFont(newFont);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				false, false, 2, 1));

		Label userIdLabel = new Label(inner, SWT.NONE);
		userIdLabel.setText(PropertyServices.getStringProperty(
					"com.privavik.pulse.explorer.credentials.login.user.id.label",scope));
		GridData labelLayout = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		labelLayout.horizontalIndent=20;
		labelLayout.verticalIndent=6;
		userIdLabel.setLayoutData(labelLayout);

		// Column one holds the labels and column two the fields; widthHint 200 sets the fields'
		// preferred width, while FILL with grab lets them stretch.
		userIdText = new Text(inner, SWT.BORDER);
		userIdText.setDoubleClickEnabled(false);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.horizontalIndent = 8;
		gd.widthHint = 200;
		gd.verticalIndent=6;

		userIdText.setLayoutData(gd);
		userIdText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				CredentialsEntryLoginAgain.this.page.getContainer().updateButtons();
			}
		});
		userIdText.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}
			public void keyReleased(KeyEvent e) {
					// Either CR or LF counts as Enter. The isPageComplete guard makes sure
					// authentication starts only after validatePage has passed.
					if (((e.character == '\n') || (e.character == '\r'))
							&& (CredentialsEntryLoginAgain.this.page.isPageComplete())) {
						performNext();
					}
			}
		});
		userIdDecoration = new ControlDecoration(userIdText, SWT.LEFT
				| SWT.TOP);

		Label passwordLabel = new Label(inner, SWT.NONE);
		passwordLabel.setText("Password:");
		GridData layoutData = new GridData();
		layoutData.verticalIndent = 2;
		layoutData.horizontalIndent=20;
		passwordLabel.setLayoutData(layoutData);

		passwordText = new Text(inner, SWT.PASSWORD | SWT.BORDER);
		passwordText.setDoubleClickEnabled(false);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.verticalIndent = 2;
		gd.horizontalIndent = 8;
		gd.widthHint = 200;
		passwordText.setLayoutData(gd);
		passwordText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				CredentialsEntryLoginAgain.this.page.getContainer().updateButtons();
			}
		});
		passwordText.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}
			public void keyReleased(KeyEvent e) {
					if (((e.character == '\n') || (e.character == '\r'))
							&& (CredentialsEntryLoginAgain.this.page.isPageComplete())) {
						performNext();
					}
			}
		});
		passwordDecoration = new ControlDecoration(passwordText, SWT.LEFT
				| SWT.TOP);

		// Saving credentials re-enables the optional controls even when external authentication is
		// on.
		Boolean credentialsSavingEnabled = PropertyServices.getBooleanProperty(
				"com.privavik.pulse.common.external.auth.enable.credentials.saving",
				scope, false);
		// The optional controls are built when external authentication is off, or when saving is
		// enabled. For example, with external auth on and saving off, neither the reset link, the
		// checkbox nor the options appear, and remember stays null.
		if (!PropertyServices.getBooleanProperty(
				"com.privavik.pulse.common.capability.external.authentication", scope,
				false)
				|| credentialsSavingEnabled) {
			// The reset link appears only when user IDs are email addresses, the same condition
			// under which resetPassword proceeds.
			if (PropertyServices.getBooleanProperty(
					"com.privavik.pulse.common.user.id.is.email.address",
					scope, true)) {
				// A blank label fills column one, so the link lands in column two under the
				// fields; the same trick places the checkbox below.
				new Label(inner, SWT.NONE).setText(" ");
				forgot = new Hyperlink(inner, SWT.NONE);
				forgot.setText("forgot password?");
				gd = new GridData(SWT.RIGHT, SWT.TOP, false,
						false);
				gd.verticalIndent = 0;
				forgot.setLayoutData(gd);
				forgot.setUnderlined(true);
				forgot.setForeground(JFaceColors.getHyperlinkText(forgot
						.getDisplay()));
				forgot.addHyperlinkListener(new HyperlinkAdapter() {
					@Override
					public void linkActivated(HyperlinkEvent e) {
						resetPassword();
					}
				});
			}

			new Label(inner, SWT.NONE).setText(" ");
			remember = new Button(inner, SWT.CHECK);
			remember.setText("Remember credentials on next launch");
			gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gd.verticalIndent = 6;
			gd.horizontalIndent = 8;
			remember.setLayoutData(gd);

			Label l = new Label(inner, SWT.NONE);
			l.setText("Explore other options:");
			l.setFont(newFont);
			gd = new GridData(SWT.LEFT, SWT.CENTER, false, false,
					2, 1);
			gd.verticalIndent = 12;
			l.setLayoutData(gd);

			Hyperlink link = new Hyperlink(inner, SWT.NONE);
			link.setText("see options");
			link.setUnderlined(true);
			gd = new GridData(SWT.LEFT, SWT.TOP, false,
					false);
			gd.verticalIndent = 6;
			gd.horizontalIndent = 20;
			link.setLayoutData(gd);
			link.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					// The new FIRST_USE page gets this page as previous, so its constructor reuses
					// this page's state, and its Back can return here while this control is alive.
					CredentialsEntryPage first = new CredentialsEntryPage(
							CredentialsEntryLoginAgain.this.page,
							CredentialsEntryPage.PageStyle.FIRST_USE);
					CredentialsEntryLoginAgain.this.page.getContainer().showPage(first);
				}
			});

			String registerBullet = PropertyServices
					.getStringProperty(
							"com.privavik.pulse.explorer.credentials.register.bullet",scope);
			String anonymousBullet = PropertyServices
					.getStringProperty(
							"com.privavik.pulse.explorer.credentials.anonymous.bullet",scope);
			createBullets(inner, new String[] { registerBullet, anonymousBullet });

			// An outcome stored in the state by an earlier forgot-password transition; null means
			// there is nothing to report. SUCCESS is shown as an informational message, while
			// EMAIL_NOT_REGISTERED and any other value are shown as errors.
			PasswordResetMessage message = ((CredentialsEntryState) CredentialsEntryLoginAgain.this.page
					.getState()).getPasswordResetMessage();
			if (message != null) {
				switch (message) {
					case SUCCESS:
						page.setMessage(PropertyServices.getStringProperty(
								"com.privavik.pulse.explorer.credentials.reset.password.success",scope));
						break;
					case EMAIL_NOT_REGISTERED:
						page.setErrorMessage(PropertyServices
								.getStringProperty(
										"com.privavik.pulse.explorer.credentials.reset.password.not.registered",scope));
						break;
					default:
						page.setErrorMessage(PropertyServices.getStringProperty(
								"com.privavik.pulse.explorer.credentials.reset.password.failure",scope));
						break;
				}
			}
		}
	}

	/**
	 * Runs from the reset link and does nothing unless user IDs are email addresses. An empty
	 * field sets an error without starting a transition.
	 */
	protected void resetPassword() {
		if (!PropertyServices.getBooleanProperty(
				"com.privavik.pulse.common.user.id.is.email.address",page.getState().getScope(), true)) {
			return;
		}
		if (userIdText.getText().length() == 0) {
			page.setErrorMessage("You must enter your email address.");
			return;
		}
		// The address is normalized before it is sent; the emptiness check above looks at the raw
		// text.
		final String emailAddress = UserIDServices.normalizeUserID(userIdText.getText());
		ForgotPasswordTransition transition = page.getCredentialsEntryState()
				.viaForgotPassword();
		transition.setEmailAddress(emailAddress);
		try {
			page.performTransition(transition);
		} catch (TransitionFailedException e) {
			// The failure message is posted with asyncExec, so it is set on the UI thread after
			// the current event. {0} is replaced by the address, and the third argument is the
			// text to use when the property is absent.
			getControl().getDisplay().asyncExec(new Runnable() {
				public void run() {
					page.setErrorMessage(MessageFormat.format(PropertyServices.getStringProperty(
							"com.privavik.pulse.explorer.credentials.reset.password.failure.message",page.getState().getScope(),
							"Pulse did not successfully send an email to '{0}'."), new Object[]{emailAddress} ));
				}
			});
			LauncherUIActivator.getDefault().getLog().log(e.getStatus());
		}
	}

	/**
	 * Adds a nested two-column composite to parent, with one row per string: the bullet image,
	 * then the text. An empty array yields an empty composite.
	 */
	public void createBullets(Composite parent, String[] bullets) {
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, true,
				false);
		gd.horizontalIndent = 8;
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 2;
		layout.horizontalSpacing = 5;
		layout.marginHeight = 0;
		layout.marginTop = 6;
		layout.marginWidth = 0;
		comp.setLayout(layout);
		for (String bullet : bullets) {
			Label label = new Label(comp, SWT.NONE);
			label.setImage(LauncherUIActivator.getImage(page.getState().getScope(),
					"com.privavik.pulse.explorer.image.bullet"));
			label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false,
					false));
			Label l = new Label(comp, SWT.NONE);
			l.setText(bullet);
			l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
					true, false));
		}
		comp.setLayoutData(gd);
	}

	public Control getControl() {
		return composite;
	}

	/**
	 * Builds an authenticate transition from the raw password and the normalized user ID, then
	 * returns whether the resulting status is OK. A failed transition shows its status message on
	 * the page, logs it and returns false.
	 */
	public boolean performNext() {
		AuthenticateTransition t = page.getCredentialsEntryState()
				.viaAuthenticate();
		t.setPassword(passwordText.getText());
		String userID = userIdText.getText();
		t.setEmailAddress(UserIDServices.normalizeUserID(userID));
		t.setSaveCredentials(remember == null ? false : remember.getSelection());
		try {
			return page.performTransition(t).isOK();
		} catch (TransitionFailedException e) {
			page.setErrorMessage(e.getStatus().getMessage());
			LauncherUIActivator.getDefault().getLog().log(e.getStatus());
			return false;
		}
	}

	public void setControlsEnabled(boolean enabled) {
	}

	/**
	 * Checks the user ID and the password independently, so both decorations update in one pass;
	 * the result is false if either check fails. An empty ID after normalization fails before the
	 * email format is checked.
	 */
	public boolean validatePage() {
		boolean valid = true;
		String userId = UserIDServices.normalizeUserID(userIdText.getText());
		if (userId==null || userId.length() < 1) {
			userIdDecoration.setDescriptionText(PropertyServices.getStringProperty(
					"com.privavik.pulse.explorer.credentials.login.user.id.required.message",page.getState().getScope() ));
			Image image = FieldDecorationRegistry.getDefault()
					.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
					.getImage();
			userIdDecoration.setImage(image);
			userIdDecoration.show();
			valid = false;
		} else {
			if (userIdIsEmail && !EmailAddress.isValidEmail(userId)) {
				userIdDecoration.setDescriptionText("Invalid email address");
				Image image = FieldDecorationRegistry.getDefault()
						.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
						.getImage();
				userIdDecoration.setImage(image);
				userIdDecoration.show();
				valid = false;
			} else {
				userIdDecoration.setDescriptionText(null);
				userIdDecoration.hide();
			}
		}
		String password = passwordText.getText();
		// The password is not trimmed, so a single space passes.
		if (password != null && password.length() >= 1) {
			passwordDecoration.setDescriptionText(null);
			passwordDecoration.hide();
		} else {
			passwordDecoration.setDescriptionText("Password is required");
			Image image = FieldDecorationRegistry.getDefault()
					.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
					.getImage();
			passwordDecoration.setImage(image);
			passwordDecoration.show();
			valid = false;
		}
		return valid;
	}

	/**
	 * Returning false lets the page handle Back itself when its previous page's control is
	 * disposed.
	 */
	public boolean performBack() {
		return false;
	}

	public void focus() {
		userIdText.setFocus();
	}

	/**
	 * Always false, so the owning page never allows flipping back from this form.
	 */
	public boolean canFlipToPreviousPage() {
		return false;
	}
}
