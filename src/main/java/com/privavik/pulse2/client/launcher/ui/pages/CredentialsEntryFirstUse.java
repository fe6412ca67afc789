/*
 * Builds the first-use credentials chooser that a CredentialsEntryPage shows. The constructor
 * reads the credentials-entry mode from the page, sets the page title and description for that
 * mode, and lays out a two-column grid of image links, each next to a list of bullets. Each link
 * calls showPage on the page's container with a new CredentialsEntryPage built from the current
 * page in REGISTER, ANONYMOUS or LOGIN style. The anonymous row appears only when the mode allows
 * anonymous use. The page is marked incomplete, and performNext, performBack,
 * canFlipToPreviousPage and validatePage all return false, so the links are the only way on.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState.CredentialsEntryMode;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.launcher.ui.pages.CredentialsEntryPage.PageStyle;
import com.privavik.pulse2.client.properties.PropertyServices;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * Delegate page for credentials entry (first time use)
 */
public class CredentialsEntryFirstUse implements ICredentialsEntryDelegate {

    /**
     * Owning wizard page: it supplies the state, scope and container, and it is passed as the
     * source page into each follow-up CredentialsEntryPage.
     */
    protected CredentialsEntryPage page;
    /**
     * Root composite built in the constructor and returned by getControl.
     */
    private Composite container;
	
	public CredentialsEntryFirstUse( final CredentialsEntryPage page, Composite parent ) {
	    this.page = page;
	    
        // The mode decides the title, the description, the optional leading message and whether
        // the anonymous row is built.
        CredentialsEntryMode mode = page.getCredentialsEntryState().getMode();
        
        page.setTitle( getPageTitle( mode ) );
        page.setDescription( getPageDescription( mode ) );
        // Stays incomplete for good, matching validatePage, which always returns false here.
        page.setPageComplete( false );

        container = new Composite( parent, SWT.NONE );
        // Two columns: each option row puts a link in column 1 and its bullet composite in column
        // 2, while the message and the separators span both columns.
        GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 8;
		layout.marginBottom = 8;
		layout.marginLeft = 2;
		layout.marginRight = 8;
		layout.verticalSpacing = 10;
        container.setLayout( layout );
        container.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        
        // Only TEAM_OF_ONE and INVITE_OTHERS yield a message; in every other mode both the message
        // and its separator are skipped.
        String message = getMessage( mode );
        if( message != null ) {
            Label msgLabel = new Label( container, SWT.WRAP );
            msgLabel.setText( message );
            GridData layoutData = new GridData( SWT.FILL, SWT.CENTER, true, false, 2, 1 );
            layoutData.horizontalIndent = 6;
            // The hint is the container width minus twice the 6-pixel indent. Before the container
            // has been sized its width is 0, giving -12, so Math.max falls back to SWT.DEFAULT
            // (-1) and the layout computes the width itself.
            layoutData.widthHint = Math.max(container.getSize().x - 12, SWT.DEFAULT);
            msgLabel.setLayoutData( layoutData );

            // line separator
            Label separator = new Label( container, SWT.SEPARATOR | SWT.HORIZONTAL );
            GridData separatorData = new GridData( SWT.FILL, SWT.CENTER, true, false, 2, 1 );
            separatorData.horizontalIndent = 6;
            separator.setLayoutData( separatorData );
        }

        // Register link, in column 1 of the first option row.
        ImageHyperlink registerLink = new ImageHyperlink( container, SWT.NONE );
        registerLink.setImage( LauncherUIActivator.getImage( page.getState().getScope(), "com.privavik.pulse.explorer.image.register.button" ) );
        registerLink.setHoverImage( LauncherUIActivator.getImage( page.getState().getScope(), "com.privavik.pulse.explorer.image.register.button.hover" ) );
        registerLink.addHyperlinkListener(new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent e) {
                // The new page is built from the current page, so that page is the one the
                // REGISTER page comes from.
                page.getContainer().showPage( new CredentialsEntryPage( page, PageStyle.REGISTER ) );
            }
        });
        registerLink.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        ((GridData)registerLink.getLayoutData()).horizontalIndent = 8;

        String[] bullets = new String[] { 
                "Free registration, using only your e-mail address!",
                "Use your customized profiles on multiple systems.",
                "Try out Freelance Team Edition to share profiles.",
                "Read and post to support forums." };
        
        // createBullets adds a single composite, which fills column 2 beside the register link.
        this.createBullets( container, bullets );

        {
            // Full-width separator closing the register row.
            Label separator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
            GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
            layoutData.horizontalIndent = 6;
            separator.setLayoutData( layoutData );
        }
        
        // The anonymous row and its trailing separator are built only for modes that allow
        // anonymous use.
        if( mode.allowsAnonymous() ) {

            ImageHyperlink anonymousLink = new ImageHyperlink( container, SWT.NONE );
            anonymousLink.setImage( LauncherUIActivator.getImage( page.getState().getScope(), "com.privavik.pulse.explorer.image.anonymous.button" ) );
            anonymousLink.setHoverImage( LauncherUIActivator.getImage( page.getState().getScope(), "com.privavik.pulse.explorer.image.anonymous.button.hover" ) );
            anonymousLink.addHyperlinkListener(new HyperlinkAdapter() {
                public void linkActivated(HyperlinkEvent e) {
                    page.getContainer().showPage( new CredentialsEntryPage( page, PageStyle.ANONYMOUS ) );
                }
            });
            anonymousLink.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
            ((GridData)anonymousLink.getLayoutData()).horizontalIndent = 8;
            
            // The first anonymous bullet is read from the scope's properties with no fallback,
            // unlike the login bullet below.
            String anonymousBullet = PropertyServices.getStringProperty( "com.privavik.pulse.explorer.credentials.first.use.bullet", page.getState().getScope() );
            String[] anonymousBullets = new String[] { 
                    anonymousBullet,
                    "Use, create and customize software profiles.",
                    "Install and run preconfigured profiles.",
                    "Read support forums."};
            this.createBullets( container, anonymousBullets );
                        
            {
                Label separator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
                GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
                layoutData.horizontalIndent = 6;
                separator.setLayoutData( layoutData );
            }
            
        }

        ImageHyperlink loginLink = new ImageHyperlink( container, SWT.NONE );
        loginLink.setImage( LauncherUIActivator.getImage( page.getState().getScope(), "com.privavik.pulse.explorer.image.login.button" ) );
        loginLink.setHoverImage( LauncherUIActivator.getImage( page.getState().getScope(), "com.privavik.pulse.explorer.image.login.button.hover" ) );
        loginLink.addHyperlinkListener(new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent e) {
                page.getContainer().showPage( new CredentialsEntryPage( page, PageStyle.LOGIN ) );
            }
        });
        loginLink.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        ((GridData)loginLink.getLayoutData()).horizontalIndent = 8;

        // The three-argument lookup supplies fallback text when the property is absent.
        String loginBullet = PropertyServices.getStringProperty( "com.privavik.pulse.explorer.credentials.first.use.login",
                page.getState().getScope(), "Already a Pulse user? Log in now!" );
        String[] loginBullets = new String[] { 
                loginBullet };
        // A one-element list, so the login row gets a single bullet.
        this.createBullets( container, loginBullets );
	}
	
   /**
    * STANDARD reads its description from the scope's properties; the three invite and team modes
    * use fixed text; any other mode yields null.
    */
   private String getPageDescription( CredentialsEntryMode mode ) {
        switch( mode ) {
        case STANDARD : return PropertyServices.getStringProperty( "com.privavik.pulse.explorer.credentials.first.use.description", 
                page.getState().getScope() );
        case TEAM_OF_ONE :  return "Log in to enable Team-of-One support";
        case INVITE_OTHERS : return "Log in to share this profile";
        case ACCEPT_INVITE : return "Log in to accept the invitation";
        default : return null;
        }
    }
    
    /**
     * The switch has no default, so every mode except the two listed falls through to null, which
     * tells the constructor to skip the message block.
     */
    private String getMessage( CredentialsEntryMode mode ) {
        switch( mode ) {
        case TEAM_OF_ONE :  return "To enable Team-of-One support you must log in.  If you haven't previously registered, you can do so now.";
        case INVITE_OTHERS : return "To share this profile with others you must log in.  If you haven't previously registered, you can do so now.";
        }
        return null;
    }
    
    /**
     * Title chosen the same way as the description: STANDARD comes from properties, three modes
     * have fixed text, any other mode gives null.
     */
    private String getPageTitle( CredentialsEntryMode mode ) {
        switch( mode ) {
        case STANDARD : return PropertyServices.getStringProperty( "com.privavik.pulse.explorer.credentials.first.use.title", 
                page.getState().getScope() );
        case TEAM_OF_ONE :  return "Enable Team-of-One support";
        case INVITE_OTHERS : return "Share this Profile";
        case ACCEPT_INVITE : return "Accept Invite";
        default : return null;
        }
    }
    
    /**
     * Wraps the bullets in their own borderless two-column composite, one row per bullet holding a
     * bullet image and a text label. An empty array still adds an empty composite, which takes a
     * grid cell in the parent.
     */
    private void createBullets( Composite parent, String[] bullets ) {
        
        // Left-aligned and grabbing spare width in the parent's second column.
        GridData bulletGridData = new GridData( SWT.LEFT, SWT.CENTER, true, false );
        bulletGridData.horizontalIndent = 4;

        Composite bulletContainer = new Composite( parent, SWT.NONE );
        GridLayout layout = new GridLayout( 2, false );
        layout.verticalSpacing = 3;
        layout.horizontalSpacing = 5;
        layout.marginHeight=0;
        layout.marginWidth=0;
        
        bulletContainer.setLayout( layout );
        
        for( String bullet : bullets ) {
            Label bulletImg = new Label( bulletContainer, SWT.NONE );
            // The bullet image is looked up again for each row with the same key.
            bulletImg.setImage( LauncherUIActivator.getImage( page.getState().getScope(), "com.privavik.pulse.explorer.image.bullet" ) );
            bulletImg.setLayoutData( new GridData( SWT.CENTER, SWT.CENTER, false, false ) );
            
            Label bulletLabel = new Label( bulletContainer, SWT.NONE );
            bulletLabel.setText( bullet );
            bulletLabel.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, true, false ) );
        }
        
        bulletContainer.setLayoutData( bulletGridData );
    }
    
	@Override
	public Control getControl() {
		return container;
	}

	@Override
	public boolean performNext() {
		// No transition is run from this chooser; moving on happens only through the links.
		return false;
	}

	@Override
	public boolean performBack() {
		return false;
	}

	@Override
	public boolean canFlipToPreviousPage() {
		return false;
	}

	/**
	 * Does nothing; the links are not enabled or disabled by the page.
	 */
	@Override
	public void setControlsEnabled( boolean enabled ) {
	}

	@Override
	public boolean validatePage() {
		// Always false, consistent with setPageComplete(false) in the constructor.
		return false;
	}

	@Override
	public void focus() {
	}

}
