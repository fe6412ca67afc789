/*
 * Builds the login content for a returning user as a choice between two radio buttons: sign in
 * with email and password, or continue without adding an account. The constructor lays out a
 * two-column grid and shows any password-reset outcome held in the credentials state as the page
 * message or error. It also wires each radio to an EnablementListener for its group of controls
 * and to a refresh of the wizard buttons. performNext and validatePage both branch on which radio
 * is selected: the sign-in branch authenticates with the typed credentials and the remember flag,
 * and the other runs the anonymous transition. The forgot-password link runs a forgot-password
 * transition for the typed email, and going back is refused.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;
import com.privavik.pulse2.client.common.launcher.transition.AnonymousTransition;
import com.privavik.pulse2.client.common.launcher.transition.AuthenticateTransition;
import com.privavik.pulse2.client.common.launcher.transition.ForgotPasswordTransition;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.launcher.ui.providers.EmailAddress;
import com.privavik.pulse2.client.properties.PropertyServices;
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
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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

public class CredentialsEntryBrandedLoginAgain implements
		ICredentialsEntryDelegate {

	protected CredentialsEntryPage page;
	private Composite composite;
	private Composite inner;
	private Text emailText;
	private ControlDecoration emailDecoration;
	private Text passwordText;
	private ControlDecoration passwordDecoration;
	private Button remember;
	private Hyperlink forgot;
	/**
	 * Both radios share the parent composite inner, so SWT keeps them mutually exclusive.
	 * addRadioButton.getSelection() decides the branch in performNext, and
	 * dontAddRadioButton.getSelection() does so in validatePage.
	 */
	private Button addRadioButton;
	private Button dontAddRadioButton;

	public CredentialsEntryBrandedLoginAgain(CredentialsEntryPage page, Composite parent) {
		this.page = page;
		page.setTitle(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.login.title", page.getState().getScope()));
		page.setDescription("Specify your email address and password to proceed.");
		page.setPageComplete(true);
		
		composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setLayout(new GridLayout(1, false));
		
		inner = new Composite(composite, SWT.NONE);
		// Labels sit in the left column and inputs in the right. The radios and their descriptions
		// span both columns, and blank labels fill the left cell where a row has only a right-hand
		// control.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
        layout.marginTop = 0;
        layout.marginLeft = 0;
        layout.marginRight = 0;
        layout.verticalSpacing = 0;
		layout.horizontalSpacing = 4;
		inner.setLayout(layout);
		inner.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		
		addRadioButton = new Button(inner, SWT.RADIO);
		addRadioButton.setText(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.branded.add.profile", page.getState().getScope()));
		Font font = addRadioButton.getFont();
		FontData[] fd = font.getFontData();
		// One bold font is made by OR-ing SWT.BOLD into each FontData of the radio's font. Both
		// radio buttons share it, and it is disposed together with inner.
		for (int i = 0; i < fd.length; ++i) {
			FontData dt = fd[i];
			fd[i] = new FontData(dt.getName(), dt.getHeight(), dt.getStyle() | SWT.BOLD);
		}
		Font boldFont = new Font(font.getDevice(), fd);
		inner.addDisposeListener(e -> boldFont.dispose());
		addRadioButton.setFont(boldFont);
		addRadioButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		
		Label addDescription = new Label(inner, SWT.WRAP);
		addDescription.setText(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.branded.add.profile.description", page.getState().getScope()));
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd.horizontalIndent = 20;
		gd.verticalIndent = 6;
		addDescription.setLayoutData(gd);
		
		Label emailLabel = new Label(inner, SWT.NONE);
		emailLabel.setText("Email:");
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.horizontalIndent = 20;
		gd.verticalIndent = 6;
		emailLabel.setLayoutData(gd);
		
		emailText = new Text(inner, SWT.BORDER);
		emailText.setDoubleClickEnabled(false);
		gd = new GridData(GridData.FILL, SWT.CENTER, true, false);
		gd.horizontalIndent = 8;
		gd.widthHint = 200;
		gd.verticalIndent = 6;
		emailText.setLayoutData(gd);
		// Every edit refreshes the wizard buttons so their state follows the current input; the
		// password field does the same.
		emailText.addModifyListener(new ModifyListener() {			
			public void modifyText(ModifyEvent e) {
				page.getContainer().updateButtons();
			}
		});
		emailText.addKeyListener(new KeyListener() {			
			public void keyReleased(KeyEvent e) {
				// Enter or Return submits through performNext, but only when the page is currently
				// complete. The password field uses the same rule.
				if((e.character == '\n' || e.character == '\r') && page.isPageComplete())
					performNext();
			}			
			public void keyPressed(KeyEvent e) {
			}
		});
		emailDecoration = new ControlDecoration(emailText, SWT.TOP | SWT.LEFT);
		
		Label passwordLabel = new Label(inner, SWT.NONE);
		passwordLabel.setText("Password:");
		
		gd = new GridData();
		gd.verticalIndent = 2;
		gd.horizontalIndent = 20;
		
		passwordLabel.setLayoutData(gd);
		
		passwordText = new Text(inner, SWT.BORDER | SWT.PASSWORD);
		passwordText.setDoubleClickEnabled(false);
		gd = new GridData(GridData.FILL, SWT.CENTER, true, false);
		gd.verticalIndent = 2;
		gd.horizontalIndent = 8;
		gd.widthHint = 200;
		passwordText.setLayoutData(gd);
		passwordText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				page.getContainer().updateButtons();
			}
		});
		passwordText.addKeyListener(new KeyListener() {		
			public void keyReleased(KeyEvent e) {
				if((e.character == '\n' || e.character == '\r') && page.isPageComplete())
					performNext();
			}
			
			public void keyPressed(KeyEvent e) {
			}
		});
		passwordDecoration = new ControlDecoration(passwordText, SWT.TOP | SWT.LEFT); 
		
		// Filler for the left column, so the forgot-password link sits under the password field.
		new Label(inner, SWT.NONE).setText(" ");
		
		forgot = new Hyperlink(inner, SWT.NONE);
		forgot.setText("forgot password?");
		gd = new GridData(SWT.RIGHT, SWT.TOP, false, false);
		gd.verticalIndent = 0;
		
		forgot.setLayoutData(gd);
		forgot.setUnderlined(true);
	    forgot.setForeground( JFaceColors.getHyperlinkText(forgot.getDisplay()));
	    forgot.addHyperlinkListener(new HyperlinkAdapter() {
	    	@Override
	    	public void linkActivated(HyperlinkEvent e) {
	    		resetPassword();
	    	}
	    });
	    
		// Filler again, placing the remember checkbox in the right column.
		new Label(inner, SWT.NONE).setText(" ");
		
		remember = new Button(inner, SWT.CHECK);
		remember.setText("Remember credentials on next launch");
		gd = new GridData(GridData.FILL, SWT.CENTER, true, false);
		gd.verticalIndent = 6;
		gd.horizontalIndent = 8;
		remember.setLayoutData(gd);
		
		dontAddRadioButton = new Button(inner, SWT.RADIO);
		dontAddRadioButton.setText(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.branded.dont.add.profile", page.getState().getScope()));
		dontAddRadioButton.setFont(boldFont);
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd.verticalIndent = 12;
		dontAddRadioButton.setLayoutData(gd);
		
		Label dontAddDescription = new Label(inner, SWT.WRAP);
		dontAddDescription.setText(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.branded.dont.add.profile.description", page.getState().getScope()));
		gd = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
		gd.verticalIndent = 6;
		gd.horizontalIndent = 20;
		dontAddDescription.setLayoutData(gd);
		
		// A reset outcome stored in the state is reported once, when the page is built. SUCCESS is
		// shown as an ordinary message, while EMAIL_NOT_REGISTERED and every other value are shown
		// as errors with different texts. A null outcome shows nothing. The cast requires the page
		// state to be a CredentialsEntryState.
		PasswordResetMessage prm = ((CredentialsEntryState) page.getState()).getPasswordResetMessage();
		if (prm != null) {
			switch (prm) {
			case SUCCESS:
				page.setMessage(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.reset.password.success", page.getState().getScope()));				
				break;

			case EMAIL_NOT_REGISTERED:
				page.setErrorMessage(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.reset.password.not.registered", page.getState().getScope()));								
				break;
				
			default:
				page.setErrorMessage(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.reset.password.failure", page.getState().getScope()));								
				break;
			}
		}
		
		SelectionAdapter updateListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				page.getContainer().updateButtons();
			}
		};
		// Each EnablementListener receives the controls that belong to its choice: the sign-in
		// radio gets its description, both fields, their labels, the link and the checkbox, and
		// the other radio gets only its description.
		addRadioButton.addSelectionListener(new EnablementListener(addDescription, emailLabel, emailText, passwordLabel, passwordText, forgot, remember));
		dontAddRadioButton.addSelectionListener(new EnablementListener(dontAddDescription));
		addRadioButton.addSelectionListener(updateListener);
		dontAddRadioButton.addSelectionListener(updateListener);
		// A programmatic setSelection sends no selection event, so the listeners do not run here.
		// The other description is therefore disabled by hand to match the initial choice.
		addRadioButton.setSelection(true);
		dontAddDescription.setEnabled(false);
	}

	/**
	 * With an empty email field the method sets an error and starts no transition. Otherwise it
	 * runs the forgot-password transition for the typed address and ignores the result status. On
	 * failure it formats the failure text with the address and sets it later on the display
	 * thread, then logs the status.
	 */
	protected void resetPassword() {
		if(emailText.getText().length() == 0) {
			page.setErrorMessage("You must enter your email address.");
			return;
		}
		
		final String emailAddress = emailText.getText();
		
		ForgotPasswordTransition transition = page.getCredentialsEntryState().viaForgotPassword();
		transition.setEmailAddress(emailAddress);
		
		try {
			page.performTransition(transition).isOK();
		} catch (TransitionFailedException e) {
			getControl().getDisplay().asyncExec(new Runnable() {
				public void run() {
					page.setErrorMessage(MessageFormat.format(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.reset.password.failure.message", page.getState().getScope()), emailAddress));								
				}
			});
			
			LauncherUIActivator.getDefault().getLog().log(e.getStatus());			
		}		
	}

	public Control getControl() {
		return composite;
	}

	/**
	 * In the sign-in branch the transition carries the password, the email and the remember
	 * checkbox; otherwise the anonymous transition runs. Either way the method returns true only
	 * for an OK result. A TransitionFailedException puts its message on the page, is logged, and
	 * yields false.
	 */
	public boolean performNext() {
		
		if(addRadioButton.getSelection()) {
			AuthenticateTransition transition = page.getCredentialsEntryState().viaAuthenticate();
			transition.setPassword(passwordText.getText());
			transition.setEmailAddress(emailText.getText());
			transition.setSaveCredentials(remember.getSelection());
			
			try {
				return page.performTransition(transition).isOK();
			} catch (TransitionFailedException e) {
				page.setErrorMessage(e.getStatus().getMessage());
				
				LauncherUIActivator.getDefault().getLog().log(e.getStatus());
				
				return false;
			}
		} else {
			AnonymousTransition transition = page.getCredentialsEntryState().viaAnonymous();
			
			try {
				return page.performTransition(transition).isOK();
			} catch (TransitionFailedException e) {
				page.setErrorMessage(e.getStatus().getMessage());
				
				LauncherUIActivator.getDefault().getLog().log(e.getStatus());
				
				return false;
			}
		}
	}
	
	public void setControlsEnabled(boolean enabled) {
	}

	/**
	 * When the do-not-add option is chosen, nothing is checked. Otherwise the email is tested
	 * first for emptiness and then for format, and the password is always tested too, so both
	 * decorations are updated in one pass. For example, a valid email with an empty password hides
	 * the email marker, shows "Password is required" and returns false.
	 */
	public boolean validatePage() {
		boolean result = true;
		
		if(dontAddRadioButton.getSelection())
			return true; // nothing to validate
		
		String value = emailText.getText();
		if (value == null || value.length() < 1) {
			emailDecoration.setDescriptionText("Email address is required");
			Image image = FieldDecorationRegistry.getDefault()
					.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
					.getImage();
			emailDecoration.setImage(image);
			emailDecoration.show();
			result = false;
		} else if (!EmailAddress.isValidEmail(value)) {
			emailDecoration.setDescriptionText("Invalid email address");
			Image image = FieldDecorationRegistry.getDefault()
					.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
					.getImage();
			emailDecoration.setImage(image);
			emailDecoration.show();
			result = false;
		} else {
			emailDecoration.setDescriptionText(null);
			emailDecoration.hide();
		}

		value = passwordText.getText();
		if (value == null || value.length() < 1) {
			passwordDecoration.setDescriptionText("Password is required");
			Image image = FieldDecorationRegistry.getDefault()
					.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
					.getImage();
			passwordDecoration.setImage(image);
			passwordDecoration.show();
			result = false;
		} else {
			passwordDecoration.setDescriptionText(null);
			passwordDecoration.hide();
		}

		return result;
	}

	/**
	 * Puts the caret in the email field, the first input of the sign-in choice.
	 */
	public void focus() {
	    emailText.setFocus();
	}
	
	/**
	 * Going back is not offered from this page; canFlipToPreviousPage also returns false.
	 */
	public boolean performBack() {
		return false;
	}

	public boolean canFlipToPreviousPage() {
		return false;
	}

}
