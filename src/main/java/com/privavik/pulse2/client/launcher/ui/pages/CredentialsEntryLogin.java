/*
 * Builds the login form as a centered two-column grid with a user id field and a password field. A
 * forgot-password link and a remember-credentials checkbox are added unless external
 * authentication is on without credential saving. Labels, messages and the id-is-email switch come
 * from scoped properties. Edits refresh the wizard buttons, and Enter calls performNext when the
 * page is complete. validatePage decorates empty or malformed fields, performNext runs an
 * AuthenticateTransition, resetPassword runs a ForgotPasswordTransition, and performBack shows a
 * first-use page; a password-reset result stored in the state is displayed when the form is built.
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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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

public class CredentialsEntryLogin implements ICredentialsEntryDelegate
{
   protected CredentialsEntryPage page;
   
   private Composite composite;
   private Composite inner;
   private Text userIdText;
   private ControlDecoration userIdDecoration;
   private Text passwordText;
   private ControlDecoration passwordDecoration;
   private Button remember;
   private Hyperlink forgot;
   /**
    * Read once in the constructor (default true) and used by validatePage; the link check and
    * resetPassword read the same property again on their own.
    */
   private boolean userIdIsEmail;
   
   public CredentialsEntryLogin(CredentialsEntryPage page, Composite parent)
   {
      this.page = page;
      PropertyScope scope = page.getState().getScope();
      userIdIsEmail = PropertyServices.getBooleanProperty("com.privavik.pulse.common.user.id.is.email.address", scope, true);
      page.setTitle(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.login.title", scope));
      page.setDescription(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.login.description", scope));
      page.setPageComplete(true);
      
      composite = new Composite(parent, SWT.NONE);
      composite.setLayoutData(new GridData(GridData.FILL_BOTH));
      composite.setLayout(new GridLayout(1, false));
      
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
      // Center alignment with grab in both directions keeps the form in the middle of the outer
      // composite.
      inner.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));

      // email or user id
      new Label(inner, SWT.NONE).setText(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.login.user.id.label", scope));
      userIdText = new Text(inner, SWT.BORDER);
      userIdText.setDoubleClickEnabled(false);
      GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
      data.horizontalIndent = 8;
      // Both fields share a width hint of 250, so the column width does not depend on the text
      // entered.
      data.widthHint = 250;
      userIdText.setLayoutData(data);
      userIdText.addModifyListener(new ModifyListener() {
         public void modifyText(ModifyEvent e)
         {
            page.getContainer().updateButtons();
         }
      });
      // Enter is caught on key release as either '\n' or '\r', and login runs only when the page
      // is complete.
      userIdText.addKeyListener(new KeyListener() {
         public void keyPressed(KeyEvent e)
         {
         }
         public void keyReleased(KeyEvent e)
         {
            if ((e.character == '\n' || e.character == '\r') && page.isPageComplete())
               performNext();
         }
      });
      userIdDecoration = new ControlDecoration(userIdText, SWT.TOP | SWT.LEFT);              

      // password
      Label label = new Label(inner, SWT.NONE);
      label.setText(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.login.password.label", scope, "Password:"));
      GridData labelGridData = new GridData();
      // Label and field both get verticalIndent 6 so the password row stays aligned beneath the
      // user id row.
      labelGridData.verticalIndent = 6;
      label.setLayoutData(labelGridData);
      passwordText = new Text(inner, SWT.PASSWORD | SWT.BORDER);
      passwordText.setDoubleClickEnabled(false);
      GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
      gridData.verticalIndent = 6;
      gridData.horizontalIndent = 8;
      gridData.widthHint = 250;
      passwordText.setLayoutData(gridData);
      passwordText.addModifyListener(new ModifyListener() {
         public void modifyText(ModifyEvent e)
         {
            page.getContainer().updateButtons();
         }
      });
      passwordText.addKeyListener(new KeyListener() {
         public void keyPressed(KeyEvent e)
         {
         }
         public void keyReleased(KeyEvent e)
         {
            if ((e.character == '\n' || e.character == '\r') && page.isPageComplete())
               performNext();
         }
      });
      passwordDecoration = new ControlDecoration(passwordText, SWT.TOP | SWT.LEFT);
   
      //remember
      
      Boolean allowCredentialsSaving = PropertyServices.getBooleanProperty("com.privavik.pulse.common.external.auth.enable.credentials.saving", scope, false);
      // Only with the external-authentication capability on and saving off are the link, the
      // checkbox and the reset message all skipped. remember and forgot then stay null, which
      // performNext allows for.
      if(PropertyServices.getBooleanProperty("com.privavik.pulse.common.capability.external.authentication", scope, false)  && ! allowCredentialsSaving) {
    	  // external authentication without credential saving, so don't display the options
      } else {
	      if (PropertyServices.getBooleanProperty("com.privavik.pulse.common.user.id.is.email.address", scope, true)) {
	         // Blank label fills the first column so the link sits under the password field,
	         // pushed right by SWT.END.
	         new Label(inner, SWT.NONE).setText(" ");
	         forgot = new Hyperlink(inner, SWT.NONE);
	         forgot.setText("forgot password?");
	         gridData = new GridData(SWT.END, SWT.TOP, false, false);
	         gridData.verticalIndent = 2;
	         forgot.setLayoutData(gridData);
	         forgot.setUnderlined(true);
	         forgot.setForeground(JFaceColors.getHyperlinkText(forgot.getDisplay()));
	         forgot.addHyperlinkListener(new HyperlinkAdapter() {
	            public void linkActivated(HyperlinkEvent e)
	            {
	               resetPassword();
	            }
	         });
	      }
	      // Same filler for the checkbox, which appears whenever this branch runs, even when the
	      // link was omitted because ids are not emails.
	      new Label(inner, SWT.NONE).setText(" ");
   	      remember = new Button(inner, SWT.CHECK);
   	      remember.setText("Remember credentials on next launch");
   	      gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
   	      gridData.verticalIndent = 6;
   	      gridData.horizontalIndent = 8;
   	      remember.setLayoutData(gridData);
   	      // Result of an earlier reset attempt kept in the state; null means none, so no message.
   	      // SUCCESS shows a normal message, EMAIL_NOT_REGISTERED its own error, and ERROR or any
   	      // other value a generic failure.
   	      PasswordResetMessage pwdResetMsg = ((CredentialsEntryState) page.getState()).getPasswordResetMessage();
   	      if (pwdResetMsg != null) {
   	         switch (pwdResetMsg) {
   	            case SUCCESS:
   	               page.setMessage(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.reset.password.success", scope));
   	               break;
   	            case EMAIL_NOT_REGISTERED:
   	               page.setErrorMessage(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.reset.password.not.registered", scope));
   	               break;
   	            case ERROR:
   	            default:
   	               page.setErrorMessage(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.reset.password.failure", scope));
   	               break;
   	         }
   	      }
      }
   }
   
   public Control getControl()
   {
      return composite;
   }
   
   public boolean performNext() {
      AuthenticateTransition authTran = page.getCredentialsEntryState().viaAuthenticate();
      authTran.setPassword(passwordText.getText());
      // The id is normalized before sending, whether or not ids are email addresses.
      authTran.setEmailAddress(UserIDServices.normalizeUserID(userIdText.getText()));
      // A missing checkbox counts as not saving credentials.
      authTran.setSaveCredentials(remember == null ? false : remember.getSelection());
      try {
         return page.performTransition(authTran).isOK();
      } catch (TransitionFailedException e) {
         // The status message is shown, and the failure is logged twice: to the Java logger with
         // the exception and to the plugin log with the status.
         page.setErrorMessage(e.getStatus().getMessage());
         Logger.getLogger(CredentialsEntryLogin.class.getName()).log(Level.WARNING, "Unable to transition", e);
         LauncherUIActivator.getDefault().getLog().log(e.getStatus());         
         return false;
      }
   }
   
   
   public void setControlsEnabled(boolean enabled)
   {
   }

   public boolean validatePage()
   {
      PropertyScope scope = page.getState().getScope();
      boolean isValid = true;
      // Validation runs on the normalized id, the same value performNext sends; a null result is
      // treated as empty.
      String value = UserIDServices.normalizeUserID(userIdText.getText());
      if (value == null || value.length() < 1)
      {
         userIdDecoration.setDescriptionText(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.login.user.id.required.message", scope));
         Image img = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
         userIdDecoration.setImage(img);         
         userIdDecoration.show();
         isValid &= false;
      }
      else if (userIdIsEmail && !EmailAddress.isValidEmail(value))
      {
         userIdDecoration.setDescriptionText("Invalid email address");
         Image img = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
         userIdDecoration.setImage(img);         
         userIdDecoration.show();
         isValid &= false;
      }
      else
      {
         userIdDecoration.setDescriptionText(null);
         userIdDecoration.hide();
      }
      value = passwordText.getText();
      // The password is not trimmed here and has no minimum length, so a single space counts as
      // entered.
      if (value == null || value.length() < 1)
      {
         passwordDecoration.setDescriptionText(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.login.password.required.message", scope, "Password is required"));
         Image img = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
         passwordDecoration.setImage(img);         
         passwordDecoration.show();
         isValid &= false;
      }
      else
      {
         passwordDecoration.setDescriptionText(null);
         passwordDecoration.hide();
      }
      return isValid;
   }
   
   public void focus()
   {
      userIdText.setFocus();
   }

   public boolean performBack()
   {
      // Back replaces this view with a new first-use page built from this page, and returns true.
      page.getContainer().showPage(new CredentialsEntryPage(page, CredentialsEntryPage.PageStyle.FIRST_USE));
      return true;
   }

   protected void resetPassword()
   {
      // Checked again here, so the method does nothing whenever ids are not email addresses,
      // whoever calls it.
      if(!PropertyServices.getBooleanProperty("com.privavik.pulse.common.user.id.is.email.address", page.getState().getScope(), true)) {
    	  //you cannot reset a password when the user id is not an email address
    	  return;
      }
    	  
      /* verify there is an email address */
      if (userIdText.getText().length() == 0) {
         // Only an empty field is rejected; whitespace passes and is normalized afterwards.
         page.setErrorMessage("You must enter your email address.");
         return;
      }

      /* see if we can reset their password */
      final String emailAddress = UserIDServices.normalizeUserID(userIdText.getText());
      ForgotPasswordTransition fpTrans = page.getCredentialsEntryState().viaForgotPassword();
      fpTrans.setEmailAddress(emailAddress);
      try {
         // The returned status is discarded; only a thrown TransitionFailedException produces
         // feedback here.
         page.performTransition(fpTrans).isOK();
      } catch (TransitionFailedException e) {
         // The error is set through asyncExec, so it runs later on the UI thread. The property
         // text is formatted with the email as argument 0.
         getControl().getDisplay().asyncExec(new Runnable() {
            public void run() {
               page.setErrorMessage(MessageFormat.format(PropertyServices.getStringProperty(
                     "com.privavik.pulse.explorer.credentials.reset.password.failure.message",
                     page.getState().getScope()), emailAddress));
            }
         });
         // The status is logged immediately, before the deferred message appears.
         LauncherUIActivator.getDefault().getLog().log(e.getStatus());
      }
   }

   public boolean canFlipToPreviousPage()
   {
      return true;
   }
}
