/*
 * Builds the login form used when accepting an invitation: a bold heading, the invitee's user ID,
 * a password field and, unless external authentication is enabled, a remember-credentials checkbox
 * and possibly a forgot-password link. The user ID is a fixed label when the invite has exactly
 * one invitee email, and a read-only sorted combo otherwise. selectedUserID is shared state: the
 * constructor or the combo listener sets it, and validatePage, performNext and resetPassword read
 * it. Password edits and combo changes call updateButtons on the page's container, and Enter in
 * the password field calls performNext when the page is complete. performNext and resetPassword
 * build transitions from the credentials-entry state, run them through page.performTransition, and
 * show any failure as a page error while also logging it.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;
import com.privavik.pulse2.client.common.launcher.transition.AuthenticateTransition;
import com.privavik.pulse2.client.common.launcher.transition.ForgotPasswordTransition;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.UserIDServices;
import com.privavik.pulse2.model.util.PasswordResetMessage;

import java.text.MessageFormat;
import java.util.Set;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ViewerComparator;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * Delegate page for credentials entry (invite login)
 */
public class CredentialsEntryInviteLogin implements ICredentialsEntryDelegate {

    protected CredentialsEntryPage page;
    private Composite composite;
    private Composite inner;
    private Text passwordText;
    /**
     * Error marker on the password field that validatePage shows or hides.
     */
    private ControlDecoration passwordDecoration;
    /**
     * Stays null when external authentication is enabled; performNext then sends false for saving
     * credentials.
     */
    private Button remember;
    /**
     * Created only when external authentication is off and user IDs are email addresses.
     */
    private Hyperlink forgot;
    /**
     * Null until an ID is known: it is preset only when there is exactly one invitee email, and
     * otherwise it waits for a combo selection.
     */
    protected String selectedUserID;
	
	public CredentialsEntryInviteLogin( final CredentialsEntryPage page, Composite parent ) {
        this.page = page;

        page.setTitle( PropertyServices.getStringProperty( "com.privavik.pulse.explorer.credentials.login.title", page.getState().getScope() ) );
        page.setDescription( PropertyServices.getStringProperty( "com.privavik.pulse.explorer.credentials.login.description", page.getState().getScope() ) );
        // Starts complete; the Enter handler checks isPageComplete before it submits.
        page.setPageComplete(true);

        composite = new Composite( parent, SWT.NONE );
        composite.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        composite.setLayout( new GridLayout( 1, false ) );
        
        inner = new Composite(composite, SWT.NONE);
        GridLayout layout = new GridLayout( 2, false );
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.marginTop = 0;
        layout.marginLeft = 0;
        layout.marginRight = 0;
        layout.verticalSpacing=0;
        layout.horizontalSpacing=4;
        inner.setLayout( layout );
        inner.setLayoutData( new GridData( SWT.CENTER, SWT.CENTER, true, true ) );

        Label message = new Label(inner, SWT.NONE);
        message.setText( PropertyServices.getStringProperty( "com.privavik.pulse.explorer.credentials.login.again.title", page.getState().getScope() ) );
        Font oldFont = message.getFont();
        FontData[] fontData = oldFont.getFontData();
        for (int i = 0; i < fontData.length; i++) {
            FontData data = fontData[i];
            // ORs BOLD into the existing style, so other style bits are kept, and leaves the name
            // and height unchanged.
            data = new FontData( data.getName(), data.getHeight(), data.getStyle() | SWT.BOLD);
            fontData[i] = data;
        }
        Font bigBold = new Font( oldFont.getDevice(), fontData);
        // This code creates the font, so it disposes of it with the composite. The single-invitee
        // label reuses it, and that label is a descendant of the same composite.
        composite.addDisposeListener( e -> bigBold.dispose() );
        message.setFont(bigBold);
        message.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

        Label userNameLabel = new Label(inner, SWT.NONE);
        userNameLabel.setText( PropertyServices.getStringProperty( "com.privavik.pulse.explorer.credentials.login.user.id.label", page.getState().getScope() ) );
        GridData layoutData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
        layoutData.horizontalIndent = 20;
        layoutData.verticalIndent = 6;
        userNameLabel.setLayoutData(layoutData);
        
        {
            Set<String> inviteeEmails = page.getCredentialsEntryState().getInvite().getInviteeEmails();
            // One email gives a fixed label with the ID preselected. Zero or several give a combo
            // with nothing selected, so selectedUserID stays null until the user picks one; with
            // zero emails it can never be set.
            if( inviteeEmails.size() == 1 ) {
                Label userName = new Label(inner, SWT.NONE);
                GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
                gridData.horizontalIndent = 8;
                gridData.widthHint = 200;
                gridData.verticalIndent = 6;
                userName.setLayoutData(gridData);
                userName.setFont(bigBold);
                // The only element of the set.
                this.selectedUserID = inviteeEmails.iterator().next();
                userName.setText( this.selectedUserID );                
            } else {
                final Combo userName = new Combo(inner, SWT.READ_ONLY );
                GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
                gridData.horizontalIndent = 8;
                gridData.widthHint = 200;
                gridData.verticalIndent = 6;
                userName.setLayoutData(gridData);
                
                final ComboViewer viewer = new ComboViewer( userName );
                viewer.setContentProvider( new ArrayContentProvider() );
                viewer.setLabelProvider( new LabelProvider() );
                // Sorts the entries by their label text, here the email string itself.
                viewer.setComparator( new ViewerComparator() );
                
                viewer.addSelectionChangedListener( new ISelectionChangedListener() {
                    @Override
                    public void selectionChanged( SelectionChangedEvent event ) {
                        // An empty selection yields null, which fails the instanceof test and
                        // clears selectedUserID.
                        Object selectedObj = ((IStructuredSelection)viewer.getSelection()).getFirstElement();
                        if( selectedObj instanceof String ) {
                            selectedUserID = (String)selectedObj;
                        } else {
                            selectedUserID = null;
                        }
                        // Refreshes the buttons so the wizard reflects the new selection.
                        page.getContainer().updateButtons();
                    }
                });
                
                // Set after the listener is registered; each email in the set becomes one combo
                // entry.
                viewer.setInput( inviteeEmails );
            }        
        }

        Label passwordLabel = new Label(inner, SWT.NONE);
        passwordLabel.setText("Password:");
        layoutData = new GridData();
        layoutData.verticalIndent = 2;
        layoutData.horizontalIndent = 20;
        passwordLabel.setLayoutData(layoutData);
        
        passwordText = new Text( inner, SWT.PASSWORD | SWT.BORDER);
        passwordText.setDoubleClickEnabled( false );
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true,
				false);
        layoutData.verticalIndent = 2;
        layoutData.horizontalIndent = 8;
        layoutData.widthHint = 200;
        passwordText.setLayoutData(layoutData);
    	passwordText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
			    // Every edit to the password refreshes the wizard buttons.
			    page.getContainer().updateButtons();
			}
		});

        passwordText.addKeyListener( new KeyListener() {
            public void keyPressed(KeyEvent event) {
            }
            public void keyReleased( KeyEvent event ) {
                // Either Enter character is accepted. performNext's result is ignored here; a
                // failure has already been shown as an error message inside it.
                if( event.character == '\n' || event.character == '\r' ) {
                    if( page.isPageComplete() ) {
                        performNext();
                    }
                }
            }
        });
        
		// Anchored at the field's top-left; created hidden until validatePage finds an empty
		// password.
		passwordDecoration = new ControlDecoration(passwordText,
				SWT.LEFT | SWT.TOP);
		
		// External authentication defaults to false, so the local-login extras and reset messages
		// are built unless the property turns them off.
		if( !PropertyServices.getBooleanProperty( "com.privavik.pulse.common.capability.external.authentication",
		        page.getState().getScope(), false ) ) {
		    
		    // The reset link appears only when user IDs are email addresses (default true),
		    // because resetPassword sends the selected ID as the email address.
		    if( PropertyServices.getBooleanProperty( "com.privavik.pulse.common.user.id.is.email.address", 
		            page.getState().getScope(), true ) ) {
		    
		        // Blank filler in column 1 so the link lands under the password field in column 2.
		        new Label(inner, SWT.NONE).setText(" ");

		        forgot = new Hyperlink( inner, SWT.NONE );
		        forgot.setText("forgot password?");
		        layoutData = new GridData(SWT.RIGHT, SWT.TOP, false,false);
		        layoutData.verticalIndent = 0;
		        forgot.setLayoutData(layoutData);
		        forgot.setUnderlined(true);
		        forgot.setForeground(JFaceColors.getHyperlinkText( forgot.getDisplay() ));
		        forgot.addHyperlinkListener(new HyperlinkAdapter() {
		            public void linkActivated(HyperlinkEvent e) {
		                resetPassword();
		            }
		        });
			}
			
			// Filler in column 1 for the checkbox row.
			new Label(inner, SWT.NONE).setText(" ");

			remember = new Button( inner, SWT.CHECK );
            remember.setText("Remember credentials on next launch");
            layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            layoutData.verticalIndent = 6;
            layoutData.horizontalIndent = 8;
            remember.setLayoutData(layoutData);
            
            // Outcome of an earlier forgot-password attempt held in the state: SUCCESS sets a
            // normal message, EMAIL_NOT_REGISTERED sets its own error, and any other value sets a
            // generic failure error.
            PasswordResetMessage resetMsg = ((CredentialsEntryState)page.getState()).getPasswordResetMessage();
            if( resetMsg != null ) {
                switch( resetMsg ) {
                case SUCCESS : {
                    page.setMessage(PropertyServices.getStringProperty( "com.privavik.pulse.explorer.credentials.reset.password.success", page.getState().getScope() ) ); 
                    break;
                }
                case EMAIL_NOT_REGISTERED : {
                    page.setErrorMessage(PropertyServices.getStringProperty( "com.privavik.pulse.explorer.credentials.reset.password.not.registered", page.getState().getScope() ) ); 
                    break;
                }
                default : {
                    page.setErrorMessage(PropertyServices.getStringProperty( "com.privavik.pulse.explorer.credentials.reset.password.failure", page.getState().getScope() ) ); 
                    break;
                }
                }
            }

		}
	}
	
    /**
     * Returns silently when user IDs are not email addresses or no user is selected. Otherwise it
     * normalizes the ID, runs a ForgotPasswordTransition with it and ignores the isOK result. On
     * TransitionFailedException it queues an error naming the address, filling {0} in the default
     * text, and logs the status.
     */
    protected void resetPassword() {
        if( !PropertyServices.getBooleanProperty( "com.privavik.pulse.common.user.id.is.email.address", 
                page.getState().getScope(), true ) || this.selectedUserID == null ) {
            return;            
        }
        // Final so the Runnable below can put it in the error text.
        final String emailAddress = UserIDServices.normalizeUserID( this.selectedUserID );
        ForgotPasswordTransition transition = page.getCredentialsEntryState().viaForgotPassword();
        transition.setEmailAddress( emailAddress );
        try {
            page.performTransition( transition ).isOK();
        } catch( TransitionFailedException e ) {
            // The error message is set later through the display's event loop instead of inline.
            getControl().getDisplay().asyncExec( new Runnable() {
                
                @Override
                public void run() {
                    page.setErrorMessage( 
                            MessageFormat.format( 
                                PropertyServices.getStringProperty( 
                                    "com.privavik.pulse.explorer.credentials.reset.password.failure.message", 
                                    page.getState().getScope(),
                                    "Pulse did not successfully send an email to '{0}'." ), 
                            emailAddress ) );
                }
            });
            LauncherUIActivator.getDefault().getLog().log( e.getStatus() );
        }
    }

    public Control getControl() {
		return composite;
	}

	/**
	 * Puts the cursor in the password field; the user ID is either fixed or picked from the combo.
	 */
	public void focus() {
		passwordText.setFocus();
	}

	public boolean performBack() {
		return false;
	}

	/**
	 * Builds an AuthenticateTransition from the normalized selected ID, the typed password and the
	 * remember flag, then returns whether the transition's status is OK. On
	 * TransitionFailedException it shows the status message as the page error, logs the status and
	 * returns false.
	 */
	public boolean performNext() {
		AuthenticateTransition transition = page.getCredentialsEntryState().viaAuthenticate();
		transition.setEmailAddress( UserIDServices.normalizeUserID( this.selectedUserID ) );
		transition.setPassword( this.passwordText.getText() );
		// A null checkbox means external authentication is on, so credentials are never saved.
		transition.setSaveCredentials( this.remember == null ? false : this.remember.getSelection() );
		try {
		    return page.performTransition( transition ).isOK();
        } catch( TransitionFailedException e ) {
            page.setErrorMessage( e.getStatus().getMessage() );
            LauncherUIActivator.getDefault().getLog().log( e.getStatus() );
        }
		return false;
	}

	public boolean canFlipToPreviousPage() {
		return false;
	}

	public void setControlsEnabled(boolean enabled) {
	}

	/**
	 * Both checks always run, and both must pass for true. An empty password shows the standard
	 * error image with a hint, and a non-empty one hides it. A missing user ID fails with no
	 * decoration: for example, password "x" with no combo choice returns false and nothing is
	 * marked.
	 */
	public boolean validatePage() {
		boolean hasErrors = false;
		
		String password = passwordText.getText();
		if (password == null || password.length() < 1) {
			passwordDecoration.setDescriptionText("Password is required");
			Image image = FieldDecorationRegistry.getDefault()
					.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
					.getImage();
			passwordDecoration.setImage(image);
			passwordDecoration.show();
			hasErrors = true;
		} else {
			passwordDecoration.setDescriptionText(null);
			passwordDecoration.hide();
		}
		if (selectedUserID == null) {
			hasErrors = true;
		}

		return !hasErrors;
	}

}
