/*
 * Builds the registration form shown for an invite. It is a three-column grid: the invitee's email
 * as a bold read-only label, a display name prefilled from the invite, and a password with
 * confirmation. Every field edit makes the wizard container refresh its buttons, and Enter in any
 * field calls performNext once the page reports complete. validatePage checks the three fields and
 * puts an error decoration on each failing one. performNext copies the normalized email, the
 * trimmed name and the password into a RegisterTransition, and turns a failure status into the
 * page's error message.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.transition.RegisterTransition;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.UserIDServices;

import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CredentialsEntryInviteRegister implements ICredentialsEntryDelegate
{
   /**
    * The page supplies the title, state, wizard container and transition execution; every method
    * here goes through it.
    */
   protected CredentialsEntryPage page;
   
   private Composite container;
   private Text displayAsText;
   private ControlDecoration displayAsDecoration;
   private Text passwordText;
   private ControlDecoration passwordDecoration;
   private Text confirmText;
   private ControlDecoration confirmDecoration;
   
   public CredentialsEntryInviteRegister(CredentialsEntryPage page, Composite parent)
   {
      this.page = page;
      page.setTitle(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.register.title", page.getState().getScope()));
      page.setDescription(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.register.description", page.getState().getScope()));
      page.setPageComplete(true);

      container = new Composite(parent, SWT.NONE);
      // Each row is caption, input, then a hint or blank filler label; every row must create
      // exactly three controls or later rows shift columns.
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
      
      // email
      Label label = new Label(container, SWT.NONE);
      label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
      label.setText("Email:");
      label = new Label(container, SWT.NONE);
      GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
      data.horizontalIndent = 8;
      label.setLayoutData(data);
      // The bold font is built from the label's own font data with SWT.BOLD OR-ed into each
      // entry's style, so face and height are kept.
      Font font = label.getFont();
      FontData[] fontData = font.getFontData();
      for (int i = 0; i < fontData.length; i++)
      {
         FontData fd = fontData[i];
         fontData[i] = new FontData(fd.getName(), fd.getHeight(), fd.getStyle() | SWT.BOLD);         
      }
      Font boldFont = new Font(font.getDevice(), fontData);
      // SWT fonts hold OS resources that the garbage collector does not free, so the created font
      // is disposed together with the label that uses it.
      label.addDisposeListener(e -> boldFont.dispose());
      label.setFont(boldFont);
      // The same invite email is sent by performNext in normalized form; it is an empty string
      // when the invite lists none.
      label.setText(getInviteeEmail());
      // Blank filler for the third column of the email row.
      new Label(container, SWT.NONE).setText(" ");

      // name
      label = new Label(container, SWT.NONE);
      label.setText("Display as:");
      label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
      displayAsText = new Text(container, SWT.BORDER);
      displayAsText.setDoubleClickEnabled(false);
      data = new GridData(SWT.FILL, SWT.CENTER, true, false);
      data.horizontalIndent = 8;
      displayAsText.setLayoutData(data);
      String inviteeName = page.getCredentialsEntryState().getInvite().getInviteeName();
      displayAsText.setText(inviteeName);
      // On each edit the container recomputes its button state, so Next follows the current field
      // contents.
      displayAsText.addModifyListener(new ModifyListener() {
         public void modifyText(ModifyEvent e)
         {
            page.getContainer().updateButtons();
         }
      });
      // In a single-line SWT Text, Enter fires widgetDefaultSelected; registration starts only
      // when the page is complete.
      displayAsText.addSelectionListener(new SelectionAdapter() {
         public void widgetDefaultSelected(SelectionEvent e)
         {
            if(page.isPageComplete())
               performNext();
         }
      });
      // Stays hidden until validatePage shows an error on it.
      displayAsDecoration = new ControlDecoration(displayAsText, SWT.TOP | SWT.LEFT);              
      label = new Label(container, SWT.NONE);
      label.setText("(ex. Johnny Smith)");
      label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

      // password
      label = new Label(container, SWT.NONE);
      label.setText("Password:");
      label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
      passwordText = new Text(container, SWT.PASSWORD | SWT.BORDER);
      passwordText.setDoubleClickEnabled(false);
      data = new GridData(SWT.FILL, SWT.CENTER, true, false);
      data.horizontalIndent = 8;
      passwordText.setLayoutData(data);
      passwordText.addModifyListener(new ModifyListener() {
         public void modifyText(ModifyEvent e)
         {
            page.getContainer().updateButtons();
         }
      });
      passwordText.addSelectionListener(new SelectionAdapter() {
         public void widgetDefaultSelected(SelectionEvent e)
         {
            if(page.isPageComplete())
               performNext();
         }
      });
      passwordDecoration = new ControlDecoration(passwordText, SWT.TOP | SWT.LEFT);              
      label = new Label(container, SWT.NONE);
      // The hint matches validatePage, which measures the password after trimming.
      label.setText("(4 characters minimum)");
      label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

      // confirm
      label = new Label(container, SWT.NONE);
      label.setText("Confirm:");
      label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
      confirmText = new Text(container, SWT.PASSWORD | SWT.BORDER);
      confirmText.setDoubleClickEnabled(false);
      data = new GridData(SWT.FILL, SWT.CENTER, true, false);
      data.horizontalIndent = 8;
      confirmText.setLayoutData(data);
      confirmText.addModifyListener(new ModifyListener() {
         public void modifyText(ModifyEvent e)
         {
            page.getContainer().updateButtons();            
         }
      });
      confirmText.addSelectionListener(new SelectionAdapter() {
         public void widgetDefaultSelected(SelectionEvent e)
         {
            if(page.isPageComplete())
               performNext();            
         }
      });
      confirmDecoration = new ControlDecoration(confirmText, SWT.TOP | SWT.LEFT);
    
      // Blank filler for the third column of the confirm row.
      new Label(container, SWT.NONE).setText(" ");
   }

   public Control getControl()
   {
      return container;
   }

   /**
    * Returns the first address in the set's iteration order, or "" when the invite has none. With
    * several addresses, the set's order decides which one both the label and performNext use.
    */
   private String getInviteeEmail()
   {
      Set<String> emails = page.getCredentialsEntryState().getInvite().getInviteeEmails();
      if(!emails.isEmpty())
         return emails.iterator().next();
      return "";
   }

   public boolean performNext() {
      RegisterTransition regTran = page.getCredentialsEntryState().viaRegister();
      regTran.setEmailAddress(UserIDServices.normalizeUserID(getInviteeEmail()));
      regTran.setDisplayName(displayAsText.getText().trim());
      // The password is sent untrimmed, although validation measured its trimmed length.
      regTran.setPassword(passwordText.getText());
      try {
         // Returns true only for an OK status; a non-OK status returns false without setting any
         // error message.
         return page.performTransition(regTran).isOK();
      } catch (TransitionFailedException e) {
    	  String msg;
    	  IStatus status = e.getStatus();
    	  // A MultiStatus with exactly one child shows that child's message; with zero or two or
    	  // more children the parent's own message is shown.
    	  if(status instanceof MultiStatus) {
    		  IStatus[] children = ((MultiStatus) status).getChildren();
    		  if(children.length == 1) {
    			  msg = children[0].getMessage();
    		  } else
    			  msg = status.getMessage();
    	  } else {
    		  // A plain status with code 65537 is shown with a fixed invalid-email sentence; any
    		  // other code shows its own message.
    		  if(status.getCode() == 65537)
    			  msg = "One or more of the given email addresses is invalid.";
    		  else
    			  msg = status.getMessage();
    	  }
    	  page.setErrorMessage(msg);
    	  // The full status is logged whichever message was chosen for display.
    	  LauncherUIActivator.getDefault().getLog().log(status);
         return false;
      }
   }
   
   public void setControlsEnabled(boolean enabled)
   {   
   }
   
   public boolean validatePage()
   {
      // isValid &= false keeps it false, and every check still runs, so each decoration is updated
      // on each call, not only the first failing one.
      boolean isValid = true;
      String value = displayAsText.getText().trim();
      if (value.length() < 1)
      {
         displayAsDecoration.setDescriptionText("Display as is required");
         Image img = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
         displayAsDecoration.setImage(img);         
         displayAsDecoration.show();
         isValid &= false;
      }
      else
      {
         // Clearing and hiding removes an error shown by an earlier call once the field is fixed.
         displayAsDecoration.setDescriptionText(null);
         displayAsDecoration.hide();
      }
      value = passwordText.getText();
      // Lengths are measured after trimming: "" or "   " is required; " ab " (trimmed length 2) is
      // too short; "abcd" passes. A blank password never reports "too short".
      if (value == null || value.trim().length() < 1)
      {
         passwordDecoration.setDescriptionText("Password is required");
         Image img = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
         passwordDecoration.setImage(img);         
         passwordDecoration.show();
         isValid &= false;
      }
      else if (value.trim().length() < 4)
      {
         passwordDecoration.setDescriptionText("Password is too short");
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
      value = confirmText.getText();
      if (value == null || value.length() < 1)
      {
         confirmDecoration.setDescriptionText("Confirmation is required");
         Image img = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
         confirmDecoration.setImage(img);         
         confirmDecoration.show();
         isValid &= false;
      }
      else if (!value.equals(passwordText.getText()))
      {
         confirmDecoration.setDescriptionText("Passwords don't match");
         Image img = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
         confirmDecoration.setImage(img);         
         confirmDecoration.show();
         isValid &= false;
      }
      else
      {
         confirmDecoration.setDescriptionText(null);
         confirmDecoration.hide();
      }
      return isValid;
   }
   
   public void focus()
   {
      // Focus starts on the display name, the first editable field.
      displayAsText.setFocus();
   }

   public boolean performBack()
   {
      // Returns false: this delegate does no back navigation of its own.
      return false;
   }

   public boolean canFlipToPreviousPage()
   {
      return true;
   }
}
