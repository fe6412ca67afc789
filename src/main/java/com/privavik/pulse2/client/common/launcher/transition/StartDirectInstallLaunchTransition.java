package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.exec.InvalidPreAuthConfigurationException;
import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.NextState;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.BlueprintResolvingState;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState.CredentialsEntryMode;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The start after an installer that bypasses the explorer: sign in as usual,
 * then resolve the blueprint associated with the installer. An installer may
 * hand over the sign-in as the pre-authentication setting
 * {@value #PREAUTH_CREDENTIALS} ({@code <e-mail>:<password>}).
 */
public class StartDirectInstallLaunchTransition extends AbstractTransition {

	public static final String PREAUTH_CREDENTIALS = "com.privavik.pulse.installer.preauth.credentials"; //$NON-NLS-1$

	private boolean directFromInstaller;
	private String profileID;

	public StartDirectInstallLaunchTransition(InitialState source) {
		super(source);
	}

	/** @param directFromInstaller true: started by the installer, whose pre-authentication applies */
	public void setDirectFromInstaller(boolean directFromInstaller) {
		this.directFromInstaller = directFromInstaller;
	}

	/** @param profileID the id of the blueprint associated with the installer */
	public void setProfileID(String profileID) {
		this.profileID = profileID;
	}

	/**
	 * @throws InvalidPreAuthConfigurationException when the installer's
	 *                                              pre-authentication is set
	 *                                              but cannot be used
	 */
	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		if (profileID == null || profileID.trim().isEmpty()) {
			throw new TransitionFailedException(AuthenticateTransition.error("No profile to install was given.")); //$NON-NLS-1$
		}
		LauncherFlow flow = getSource().getFlow();
		PropertyScope scope = getSource().getScope();
		String id = profileID.trim();
		NextState next = nextMonitor -> {
			try {
				return new BlueprintResolvingState(flow, ClientBlueprintServices.getBlueprint(id, nextMonitor));
			} catch (CoreException e) {
				throw new TransitionFailedException(e.getStatus());
			}
		};
		String preauth = directFromInstaller ? PropertyServices.getStringProperty(PREAUTH_CREDENTIALS, scope, null) : null;
		if (preauth != null && !preauth.trim().isEmpty()) {
			CredentialsEntryState signIn = new CredentialsEntryState(flow, scope, CredentialsEntryMode.STANDARD, null, next);
			try {
				CredentialsString.parse(preauth.trim()).signIn(signIn);
			} catch (TransitionFailedException e) {
				throw new InvalidPreAuthConfigurationException(
						"The setting " + PREAUTH_CREDENTIALS + " cannot be used: " + e.getStatus().getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return next.create(monitor);
		}
		return CredentialsEntryState.start(flow, scope, CredentialsEntryMode.STANDARD, null, next, monitor);
	}
}
