/*
 * Shows the wizard page for accepting an invitation: the user either updates or replaces the
 * current profile with the inviter's configuration, or installs a new profile. The invite's
 * offerUpdate flag picks the wording for the explanation and for the first option, and the
 * inviter's display name fills each {0}. On Next, an acknowledge transition is sent with REPLACE
 * when the first radio is selected and NEW_INSTALL otherwise. Going back is refused. The bold font
 * made for the welcome label belongs to the page and is freed in dispose.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.WelcomeAcceptInviteChooseActionState;
import com.privavik.pulse2.client.common.launcher.transition.AcknowledgeInviteTransition;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitationAction;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.launcher.ui.wizard.FlowWizardPage;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class WelcomeAcceptInviteChooseActionPage extends FlowWizardPage {

    private Button replaceOption;
    private Font boldFont;


    /**
     * Complete from the start, so Next works even before either radio button is picked.
     */
    public WelcomeAcceptInviteChooseActionPage() {
        setPageComplete(true);
    }


    public void initState(State state) {
        super.initState(state);
        setTitle("Accept an Invite");
        setDescription("You have been invited to collaborate using this profile.");
    }

    protected void setControlsEnabled(boolean enabled) {
    }

    /**
     * Going back from this page is refused.
     */
    public boolean performBack() {
        return false;
    }

    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 6;
        layout.marginWidth = 8;
        layout.verticalSpacing = 6;
        layout.horizontalSpacing = 8;
        container.setLayout(layout);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        container.setLayoutData(data);
        
        //welcome label
        Label label = new Label(container, SWT.CENTER);
        label.setText("Welcome to Pulse!!");
        // The bold font is derived from the label's first font data; the page must dispose it,
        // which dispose does.
        FontData fd = label.getFont().getFontData()[0];
        boldFont = new Font(label.getDisplay(), fd.getName(), fd.getHeight(), fd.getStyle() | SWT.BOLD);
        label.setFont(boldFont);
        label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
        
        // Empty labels act as vertical spacers between sections.
        new Label(container, SWT.NONE);
        
        final ClientInvitation invite = getWelcomeAcceptInviteChooseActionState().getInvite();
        
        final Label claim = new Label(container, SWT.WRAP);
        final String claimMsg_Update = "{0} has shared a Pulse configuration with you.  We have detected that the current profile you are running is compatible with the configuration shared by {0}.  Pulse can update your current profile with this new one.";
        final String claimMsg_Replace = "{0} has shared a Pulse configuration with you.  We have detected that the current profile you are running is compatible with the configuration shared by {0}.  Pulse can replace your current profile with this new one, however, you will loose all changes you may have made.";
        // The text's wording depends only on offerUpdate; MessageFormat fills both {0} places with
        // the inviter's display name.
        final String claimMsg = invite.offerUpdate() ? claimMsg_Update : claimMsg_Replace;
        String inviterDisplayName = invite.getInviterDisplayName();
        claim.setText(MessageFormat.format(claimMsg, inviterDisplayName));
        GridData claimSizeData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // A width hint gives the wrapping label a width to wrap at, so its long text breaks into
        // lines.
        claimSizeData.widthHint = 300;
        claim.setLayoutData(claimSizeData);
        
        new Label(container, SWT.NONE);
        
        replaceOption = new Button(container, SWT.RADIO);
        data = new GridData(SWT.FILL, SWT.CENTER, false, false);
        replaceOption.setLayoutData(data);
        String replaceLabel = invite.offerUpdate() ? "Update current profile" : "Replace current profile";
        replaceOption.setText(replaceLabel);
        final Label replaceDescription = new Label(container, SWT.WRAP);
        replaceDescription.setLayoutData(createDescriptionGridData(layout));
        String replaceDescriptionTxt = invite.offerUpdate()
            ? "Updating your current profile will upgrade this profile with all software from the configuration shared with you by {0}."
            : "Replacing your current profile will discard all changes you have made to this profile and replace them with the configuration shared with you by {0}.";
        replaceDescription.setText(MessageFormat.format(replaceDescriptionTxt, inviterDisplayName));
        
        final Button installOption = new Button(container, SWT.RADIO);
        installOption.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        installOption.setText("Install new profile");
        
        final Label installDescription = new Label(container, SWT.WRAP);
        installDescription.setLayoutData(createDescriptionGridData(layout));
        installDescription.setText("Installing a new profile will add another profile for you to use.  This includes installing new shortcuts for you to use.  This will not affect your current profile at all.");
        
        setControl(container);
    }
    
    /**
     * Indents descriptions 16 px under their radio buttons; the width hint is 400 minus the indent
     * minus both margins, e.g. 400 - 16 - 2*8 = 368.
     */
    private GridData createDescriptionGridData(GridLayout layout) {
        GridData data = new GridData(SWT.FILL, SWT.FILL, false, true);
        data.horizontalIndent = 16;
        int DEFAULT_WIDTH = 400;
        data.widthHint = DEFAULT_WIDTH - data.horizontalIndent - (layout.marginWidth * 2);
        
        return data;
    }

    public boolean performNext() {
        try {
            AcknowledgeInviteTransition nextTransition = getWelcomeAcceptInviteChooseActionState().viaAcknowledgeInvite();
            // With no radio selected, or with install selected, the action is NEW_INSTALL; the
            // update wording also sends REPLACE.
            if(replaceOption.getSelection()) {
                nextTransition.setAction(ClientInvitationAction.REPLACE);
            } else {
                nextTransition.setAction(ClientInvitationAction.NEW_INSTALL);
            }
            return performTransition(nextTransition).isOK();
        } catch (TransitionFailedException e) {
            setErrorMessage(e.getStatus().getMessage());
            LauncherUIActivator.getDefault().getLog().log(e.getStatus());
            return false;
        }
    }

    private WelcomeAcceptInviteChooseActionState getWelcomeAcceptInviteChooseActionState() {
        return (WelcomeAcceptInviteChooseActionState) getState();
    }

    public boolean canFinish() {
        return false;
    }

    /**
     * Frees the bold font made in createControl; the null check and reset make a repeat call
     * harmless.
     */
    public void dispose() {
        if (boldFont != null) {
            boldFont.dispose();
            boldFont = null;
        }
        super.dispose();
    }
}
