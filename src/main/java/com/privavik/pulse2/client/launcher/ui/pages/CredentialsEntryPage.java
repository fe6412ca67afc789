/*
 * Builds a wizard page whose content depends on a PageStyle: createControl picks one delegate per
 * style and then forwards validation, Next, focus and control enabling to it. A page built with
 * FROM_STATE resolves its style in initState from the last login approach recorded in its
 * CredentialsEntryState. A page given a previous page reuses that page's state and can navigate
 * back to it. initState has to run before createControl so the style is final when the delegate is
 * chosen.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.launcher.ui.wizard.FlowWizardPage;

import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.swt.widgets.Composite;

public class CredentialsEntryPage extends FlowWizardPage {

	public enum PageStyle {
		FROM_STATE, 
		LOGIN, 
		LOGIN_AGAIN, 
		REGISTER, 
		ANONYMOUS, 
		FIRST_USE, 
		BRANDED_LOGIN_AGAIN, INVITE_LOGIN, INVITE_REGISTER
	}
	
	private PageStyle style;
	private CredentialsEntryPage previous;
	private ICredentialsEntryDelegate delegate;

	public CredentialsEntryPage() {
		this(null, PageStyle.FROM_STATE);
	}

	public CredentialsEntryPage(CredentialsEntryPage previous,
			PageStyle style) {
		setTitle("Choose Credentials");
		setDescription("Lots of interesting description...");
		// Starts incomplete; delegates decide whether to set the base flag to true.
		setPageComplete(false);
		this.style = style;
		this.previous = previous;
		if (this.previous != null)
			initState(this.previous.getCredentialsEntryState());
	}

	@Override
	public void initState(State state) {
		super.initState(state);
		// Only FROM_STATE is rewritten. For example, REGISTERED becomes LOGIN_AGAIN, while both
		// NEVER and ANONYMOUS become FIRST_USE.
		if (style == PageStyle.FROM_STATE) {
			switch (getCredentialsEntryState().getLastLoginApproach()) {
				case NEVER:
					style = PageStyle.FIRST_USE;
					break;
				case ANONYMOUS:
					style = PageStyle.FIRST_USE;
					break;
				case REGISTERED:
					style = PageStyle.LOGIN_AGAIN;
					break;
				case EXTERNAL_AUTH:
					style = PageStyle.LOGIN;
					break;
				case BRANDED_RELOGIN:
					style = PageStyle.BRANDED_LOGIN_AGAIN;
					break;
				case LOGIN_ONLY:
					style = PageStyle.LOGIN;
					break;
				case INVITE_LOGIN:
					style = PageStyle.INVITE_LOGIN;
					break;
				case INVITE_REGISTER:
					style = PageStyle.INVITE_REGISTER;
					break;
				default:
					break;
			}
		}
	}

	protected CredentialsEntryState getCredentialsEntryState() {
		return (CredentialsEntryState) getState();
	}

	@Override
	protected void setControlsEnabled(boolean enabled) {
		delegate.setControlsEnabled(enabled);
	}

	@Override
	public boolean performBack() {
		// Back first returns to a live previous page; if that page's control is disposed, the
		// delegate decides. With no previous page, a back transition runs instead and its failure
		// is logged.
		if (previous != null && !previous.getControl().isDisposed()) {
			getContainer().showPage(previous);
			return true;
		}
		if (previous != null && previous.getControl().isDisposed()) {
			return delegate.performBack();
		}

		try {
			return performTransition(getCredentialsEntryState().viaBack()).isOK();
		} catch (TransitionFailedException e) {
			LauncherUIActivator.getDefault().getLog().log(e.getStatus());
			return false;
		}
	}

	@Override
	public boolean performNext() {
		return delegate.performNext();
	}

	public void createControl(Composite parent) {
		switch (style) {
			case LOGIN:
				delegate = new CredentialsEntryLogin(this, parent);
				break;
			case LOGIN_AGAIN:
				delegate = new CredentialsEntryLoginAgain(this, parent);
				break;
			case REGISTER:
				delegate = new CredentialsEntryRegister(this, parent);
				break;
			case ANONYMOUS:
				delegate = new CredentialsEntryAnonymous(this, parent);
				break;
			case FIRST_USE:
				delegate = new CredentialsEntryFirstUse(this, parent);
				break;
			case BRANDED_LOGIN_AGAIN:
				delegate = new CredentialsEntryBrandedLoginAgain(this, parent);
				break;
			case INVITE_LOGIN:
				delegate = new CredentialsEntryInviteLogin(this, parent);
				break;
			case INVITE_REGISTER:
				delegate = new CredentialsEntryInviteRegister(this, parent);
				break;
			default:
				break;
		}
		setControl(delegate.getControl());
	}

	@Override
	protected IWizardContainer getContainer() {
		return super.getContainer();
	}

	@Override
	public boolean canFinish() {
		return false;
	}

	@Override
	public boolean isPageComplete() {
		// Complete only when the base flag is set and the delegate's validatePage passes.
		// validatePage runs only if the flag is set, and it updates field decorations as a side
		// effect.
		if (super.isPageComplete())
			if (delegate.validatePage())
				return true;

		return false;
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			delegate.focus();
		}
	}

	@Override
	public boolean canFlipToPreviousPage() {
		// Needs both a previous page and the delegate's consent.
		if (previous != null && delegate.canFlipToPreviousPage()) {
			return true;
		}
		return false;
	}
}
