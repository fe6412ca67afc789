/*
 * Wizard page where the user picks an installation directory and a common software (cache)
 * directory, checks both, and passes them to a configure-installation transition. createControl
 * builds one LocationInput row per directory from the setup state. Each edit calls updateButtons,
 * which makes the wizard re-query isPageComplete and run the cheap validation. performNext runs
 * extensive validation, which may create and delete probe directories and caches the outcomes in
 * the shared checked map, then asks about restricted locations and starts the transition. On macOS
 * a path ending in ".app/Contents/Profile" is shown as the bare bundle name, and the suffix is
 * re-added for the install directory on Next.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.InstallationSetupState;
import com.privavik.pulse2.client.common.launcher.transition.ConfigureInstallationTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.launcher.ui.BlueprintLabel;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.launcher.ui.wizard.FlowWizardPage;
import com.privavik.pulse2.client.properties.PropertyServices;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page tied to an InstallationSetupState. It never finishes the wizard itself; it only moves Back
 * or Next through state transitions.
 */
public class InstallationSetupPage extends FlowWizardPage {

	/**
	 * Two-column grid parent for every row. Inputs fill both cells (text and browse button);
	 * labels and explanations span both columns.
	 */
	private Composite container;

	private LocationInput installDir;

	private LocationInput cacheDir;

	/**
	 * Built lazily by the first createLabel call, shared by every section label, and released in
	 * dispose.
	 */
	private Font boldFont;

	/**
	 * Memo of creatability probes, keyed by the checked File (with ".app" appended on macOS). A
	 * stored false makes later validation fail even in cheap mode, so the probe is not repeated.
	 */
	private Map<File, Boolean> checked = new HashMap<File, Boolean>();

	/**
	 * Set by createInput when either initial path ends with ".app/Contents/Profile". performNext
	 * uses it only to append that suffix to the install directory.
	 */
	private boolean isCoexistentMac = false;

	public InstallationSetupState getInstallationSetupState() {
		// The cast assumes the wizard gave this page an InstallationSetupState; any other state
		// type throws ClassCastException.
		return (InstallationSetupState) getState();
	}

	@Override
	public boolean canFinish() {
		// Always false, so the wizard can only leave this page through Next or Back.
		return false;
	}

	@Override
	protected void setControlsEnabled(boolean enabled) {
	}

	@Override
	public boolean performBack() {
		try {
			// A failed transition shows its status message on the page, writes the status to the
			// plug-in log and keeps the page open.
			return performTransition(getInstallationSetupState().viaBack()).isOK();
		} catch (TransitionFailedException e) {
			setErrorMessage(e.getStatus().getMessage());
			LauncherUIActivator.getDefault().getLog().log(e.getStatus());
			return false;
		}
	}

	@Override
	public boolean performNext() {
		try {
			// Runs first because it may probe the filesystem and updates the error decorations
			// before any dialog appears.
			if (!validateExtensive()) {
				return false;
			}

			// warn when the installation directory is a restricted location
			if (isRestrictedInstallDirectory() && !getInstallationSetupState().isInstallDirFixed()) {
				// The title and message come from scoped properties, with fallbacks. The {0} in
				// the message is replaced by the path as typed.
				String title = PropertyServices.getStringProperty("com.privavik.pulse.launcher.location.environment.warning.title",
						getState().getScope(), "Restricted Location Warning");
				String message = PropertyServices.getStringProperty("com.privavik.pulse.launcher.location.environment.warning.message",
						getState().getScope(), "The directory ({0}) is typically restricted on your operating system. You should not proceed unless you have changed your system's access permissions. Do you want to continue?");
				message = MessageFormat.format(message, installDir.text.getText());

				// Button 0 is "Use Restricted Location" and button 1 is "Change", with 1 as the
				// default, so pressing Enter goes back to editing.
				MessageDialog dialog = new MessageDialog(
						Display.getCurrent().getActiveShell(),
						title, null, message,
						MessageDialog.WARNING, new String[] { "Use Restricted Location", "Change" }, 1);
				int result = dialog.open();
				// Closing the dialog without a button gives SWT.DEFAULT, which counts as "Change".
				// Only button 0 lets Next continue.
				if (result == SWT.DEFAULT || result == 1) {
					return false;
				}
			}
			
			// Same prompt for the cache directory. It is skipped when that directory is fixed, and
			// it checks the raw text with no ".app" added.
			if (isRestrictedCacheDirectory() && !getInstallationSetupState().isCacheDirFixed()) {
				String title = PropertyServices.getStringProperty("com.privavik.pulse.launcher.location.environment.warning.title",
						getState().getScope(), "Restricted Location Warning");
				String message = PropertyServices.getStringProperty("com.privavik.pulse.launcher.location.environment.warning.message",
						getState().getScope(), "The directory ({0}) is typically restricted on your operating system. You should not proceed unless you have changed your system's access permissions. Do you want to continue?");
				message = MessageFormat.format(message, cacheDir.text.getText());

				MessageDialog dialog = new MessageDialog(
						Display.getCurrent().getActiveShell(),
						title, null, message,
						MessageDialog.WARNING, new String[] { "Use Restricted Location", "Change" }, 1);
				int result = dialog.open();
				if (result == SWT.DEFAULT || result == 1) {
					return false;
				}
			}

			// The transition is built only after both restricted-location prompts have been
			// accepted or skipped.
			ConfigureInstallationTransition transition = getInstallationSetupState()
					.viaConfigureInstallation();
			// For example, "/Applications/Pulse" with isCoexistentMac set becomes
			// "/Applications/Pulse.app/Contents/Profile".
			transition.setInstallDirectory(installDir.text.getText()
					+ (isCoexistentMac ? ".app/Contents/Profile" : ""));
			transition.setCacheDirectory(cacheDir.text.getText());

			// The isOK result tells the wizard whether to move on.
			return performTransition(transition).isOK();
		} catch (TransitionFailedException e) {
			setErrorMessage(e.getStatus().getMessage());
			LauncherUIActivator.getDefault().getLog().log(e.getStatus());
			return false;
		}
	}

	/**
	 * Widgets are added in grid order: a bold label spanning both columns, then text plus browse,
	 * then a wrapped explanation spanning both. The container must exist before the helpers run,
	 * because they all add to it.
	 */
	public void createControl(Composite parent) {

		// The {0} is filled with the plan's branding title.
		setTitle(MessageFormat.format(PropertyServices.getStringProperty(
				"com.privavik.pulse.launcher.configure.install.label",
				getState().getScope(), "Configure {0}"), getInstallationSetupState().getPlan().getBlueprintBranding().getTitle()));

		setDescription(PropertyServices.getStringProperty(
				"com.privavik.pulse.explorer.software.installation.description",
				getInstallationSetupState().getScope()));

		container = new Composite(parent, SWT.NONE);
		setControl(container);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 8;
		layout.marginWidth = 8;
		layout.verticalSpacing = 2;
		container.setLayout(layout);

		// The blueprint label is shown unless the scoped property is set to false, and it spans
		// both columns.
		if (PropertyServices.getProperty(
				"com.privavik.pulse.launcher.show.blueprint", getState()
						.getScope(), true)) {
			BlueprintLabel lBlueprint = new BlueprintLabel(container);
			lBlueprint.setBlueprint(getInstallationSetupState().getBlueprint());
			((GridData) lBlueprint.getLayoutData()).horizontalSpan = 2;
		}

		createLabel(PropertyServices.getStringProperty(
				"com.privavik.pulse.installer.installdir.title",
				getState().getScope(), "Installation Directory:"));
		installDir = createInput(getInstallationSetupState().getInstallDir(),
				getInstallationSetupState().isInstallDirFixed());
		// A fixed directory gets the "fixed" explanation. Otherwise, macOS without coexistence
		// gets the co-location warning, and every other case gets the "not fixed" text.
		if (getInstallationSetupState().isInstallDirFixed()) {
			createExplanation(PropertyServices.getStringProperty(
					"com.privavik.pulse.explorer.software.installation.directory.fixed",
					getInstallationSetupState().getScope()));
		} else {
			if (isMacWithDisabledCoexistence(getInstallationSetupState()
					.getBlueprint())) {
				createExplanation(PropertyServices

						.getStringProperty(
								"com.privavik.pulse.explorer.software.installation.directory.macosx.without.coexistence",
								getInstallationSetupState().getScope(),
								"IMPORTANT: Should not be co-located with profile shortcuts installed on your system. This software does not support the newer Mac OS X software installation which allows the shortcut and the software itself to be co-located."));
			} else {
				createExplanation(PropertyServices.getStringProperty(
						"com.privavik.pulse.explorer.software.installation.directory.not.fixed",
						getInstallationSetupState().getScope()));
			}
		}

		createLabel(PropertyServices.getStringProperty(
				"com.privavik.pulse.launcher.common.directory.label",
				getState().getScope(), "Common Software Directory:"));
		// createInput also sets isCoexistentMac here if the cache path ends with the profile
		// suffix.
		cacheDir = createInput(getInstallationSetupState().getCacheDir(),
				getInstallationSetupState().isCacheDirFixed());
		if (getInstallationSetupState().isCacheDirFixed()) {
			createExplanation(PropertyServices.getStringProperty(
					"com.privavik.pulse.explorer.software.installation.cache.directory.fixed",
					getInstallationSetupState().getScope()));
		} else {
			createExplanation(PropertyServices.getStringProperty(
					"com.privavik.pulse.explorer.software.installation.cache.directory.not.fixed",
					getInstallationSetupState().getScope()));
		}
	}

	private boolean isMacWithDisabledCoexistence(ClientBlueprint blueprint) {

		// True only on macOS when the blueprint scope sets the coexistence property to false. A
		// missing property defaults to true, which gives false.
		if ("macosx".equals(Platform.getOS())
				&& !DelegatingPropertyService
						.getInstance()
						.getBooleanProperty(
								"com.privavik.pulse.client.macosx.coexistence.enabled",
								blueprint.getPropertyScope(), true)) {
			return true;
		}
		return false;
	}

	/**
	 * Creates the text and browse cells for one directory and sets up its error and warning
	 * decorations. A fixed input is disabled, and validate always accepts it.
	 */
	private LocationInput createInput(File source, boolean fixed) {
		final LocationInput input = new LocationInput();
		input.fixed = fixed;

		input.text = new Text(container, SWT.BORDER);
		input.text.setDoubleClickEnabled(false);

		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		input.text.setLayoutData(data);
		String initial = source.getAbsolutePath();
		if ("macosx".equals(Platform.getOS())) {
			// For example, "/Users/a/Pulse.app/Contents/Profile" climbs two parents to
			// "/Users/a/Pulse.app" and sets the flag. The next block then trims it to
			// "/Users/a/Pulse".
			if (source.getAbsolutePath().endsWith(".app/Contents/Profile")) {
				initial = source.getParentFile().getParentFile()
						.getAbsolutePath();
				isCoexistentMac = true;
			}
		}
		if ("macosx".equals(Platform.getOS())) {
			// Drops the trailing four characters ".app" on macOS, even for a plain bundle path
			// that did not set the flag. validate adds ".app" back when checking.
			if (initial.endsWith(".app")) {
				initial = initial.substring(0, initial.length() - 4);
			}
		}
		input.text.setText(initial);
		input.text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Each keystroke makes the wizard re-evaluate isPageComplete, so the decorations
				// follow the text.
				getContainer().updateButtons();
			}
		});
		// Two decorations, error at top-left and warning at bottom-left, so both can show at once.
		input.decorator = new ControlDecoration(input.text, SWT.LEFT | SWT.TOP);
		input.decoratorWarning = new ControlDecoration(input.text, SWT.LEFT | SWT.BOTTOM);

		input.browse = new Button(container, SWT.NONE);
		input.browse
				.setText(PropertyServices.getStringProperty(
						"com.privavik.pulse.installer.installdir.browse",
						getState().getScope(), "Browse"));

		if (fixed) {
			input.browse.setEnabled(false);
			input.text.setEnabled(false);
			input.text.setEditable(false);
		} else {
			input.browse.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					DirectoryDialog dialog = new DirectoryDialog(getContainer()
							.getShell());

					dialog.setText(PropertyServices.getStringProperty(
							"com.privavik.pulse.installer.installdir.heading",
							getState().getScope(), "Choose Location"));
					// A null filter path leaves the dialog's start folder to the platform.
					dialog.setFilterPath(null);

					String result = dialog.open();
					// The dialog returns null on cancel, and the text is left unchanged.
					if (result != null) {
						input.text.setText(result);
						getContainer().updateButtons();
					}
				}
			});
		}

		return input;
	}

	private void createExplanation(String text) {
		// The label wraps, and its widthHint follows its own width on every resize so the text
		// rewraps to the column.
		final Label label = new Label(container, SWT.WRAP);
		label.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				// Resize events can arrive while the page is being torn down, so a disposed label
				// is skipped.
				if (!label.isDisposed()) {
					sizeLabel(label);
				}
			}
		});

		label.setText(text);

		GridData data = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
		label.setLayoutData(data);

		sizeLabel(label);
	}

	@Override
	public void dispose() {
		// The bold font belongs to this page and is disposed here; the widgets are handled by
		// super.dispose.
		super.dispose();
		if (boldFont != null)
			boldFont.dispose();
	}

	private void sizeLabel(Label label) {
		GridData data = (GridData) label.getLayoutData();
		// For example, a label 400 pixels wide gets a widthHint of 390, which keeps the wrapped
		// text slightly inside its bounds.
		int width = label.getBounds().width - 10;
		data.widthHint = width;
	}

	private void createLabel(String text) {
		Label label = new Label(container, SWT.NONE);

		GridData data = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
		// The indent of 8 separates each section heading from the row above it.
		data.verticalIndent = 8;
		label.setLayoutData(data);

		label.setText(text);

		// Built once from the first label's font, copying each FontData entry with SWT.BOLD added
		// to its style.
		if (boldFont == null) {
			Font font = label.getFont();
			FontData[] fontData = font.getFontData();
			for (int i = 0; i < fontData.length; i++) {
				FontData fd = fontData[i];
				fontData[i] = new FontData(fd.getName(), fd.getHeight(), fd
						.getStyle()
						| SWT.BOLD);
			}
			boldFont = new Font(font.getDevice(), fontData);
		}
		label.setFont(boldFont);
	}

	@Override
	public boolean isPageComplete() {
		// see if there is anything more to do before we can finish
		boolean complete = true;

		// Both inputs are validated even when the first fails, so both decorations stay current.
		// The install directory must not already exist (exists=true); the cache directory may
		// exist.
		if (!installDir.validate(false, true)) {
			complete = false;
		}

		if (!cacheDir.validate(false, false)) {
			complete = false;
		}

		return complete;
	}

	/**
	 * Same as isPageComplete but with extensive=true, which adds the creatability probe for
	 * locations that do not yet exist.
	 */
	private boolean validateExtensive() {
		boolean valid = true;

		if (!installDir.validate(true, true)) {
			valid = false;
		}

		if (!cacheDir.validate(true, false)) {
			valid = false;
		}

		if (!valid) {
			// On failure, the Next and Finish buttons are refreshed to match the new decorations.
			getContainer().updateButtons();
		}

		return valid;
	}
	
	private boolean isRestrictedInstallDirectory() {
		// Uses the raw text, without the ".app" suffix that validate adds on macOS.
		String directoryPath = installDir.text.getText();
		File dir = new File(directoryPath);
		return isRestrictedLocation(dir);
	}
	
	private boolean isRestrictedCacheDirectory() {
		String directoryPath = cacheDir.text.getText();
		File dir = new File(directoryPath);
		return isRestrictedLocation(dir);
	}
	
	protected boolean isRestrictedLocation(File dir) {
		boolean restricted = false;
		try {
			// An IOException from the check is logged as a warning and treated as not restricted.
			restricted = PulseClientPaths.isRestrictedLocation(dir);
		} catch (IOException e) {
			Logger.getLogger(InstallationSetupPage.class.getName()).log(
					Level.WARNING, "Can not read file " + dir, e);
		}
		return restricted;
	}
	
	public boolean isNonEmptyDirectory(File path) {
		// True only for a directory with at least one entry. An unreadable directory makes list()
		// return null, which gives false.
		if (path.isDirectory() && path.list()!=null && path.list().length>0) {
			return true;
		}
		return false;
	}

	/**
	 * One directory row: its text field, browse button, fixed flag and the two decorations that
	 * validate updates.
	 */
	private class LocationInput {
		public ControlDecoration decoratorWarning;
		public boolean fixed;
		public Button browse;
		public ControlDecoration decorator;
		public Text text;

		/**
		 * The checks run in order and the first match sets the error message, so ordering decides
		 * which message appears. A restricted-location warning is set only when every check
		 * passes, and it does not block. Returns true when no error was set.
		 */
		public boolean validate(boolean extensive, boolean exists) {
			if (fixed) {
				return true;
			}

			String locationStr = text.getText();
			String message = null;
			String warningMsg = null;

			// The '!' check comes before the blank check, so "  !" reports the exclamation
			// message.
			if (locationStr.indexOf('!') >= 0) {
				message = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.launcher.specify.location.contains.exclamation",
								getState().getScope(),
								"Use of ! characters is not allowed");
			} else if (locationStr.trim().length() == 0) {
				message = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.launcher.specify.location.error.label",
								getState().getScope(),
								"A valid location must be specified");
			} else {
				// On macOS the on-disk check uses the bundle form: "/x/Pulse" is checked as
				// "/x/Pulse.app", while path keeps the typed text.
				String checkPath = locationStr;
				if ("macosx".equals(Platform.getOS())) {
					checkPath += ".app";
				}

				File location = new File(checkPath);
				File path = new File(locationStr);
				if (path.getPath().length() == 0) {
					message = PropertyServices
							.getStringProperty(
									"com.privavik.pulse.launcher.location.invalid.error.label",
									getState().getScope(),
									"Location is not valid, specify a different location");
				} else if ("win32".equals(Platform.getOS())
						&& path.getPath().length() <= 3) {
					// Reached on Windows for paths of at most three characters, such as "C:\" or
					// "D:", so drive roots are refused.
					message = PropertyServices
							.getStringProperty(
									"com.privavik.pulse.launcher.location.invalid.error.label",
									getState().getScope(),
									"Location is not valid, specify a different location");
				} else if ((path.exists() && !path.isDirectory())
						|| (location.exists() && !location.isDirectory())) {
					// Fails if either the typed path or its ".app" form is an existing file.
					message = PropertyServices
							.getStringProperty(
									"com.privavik.pulse.launcher.location.file.error.label",
									getState().getScope(),
									"Location is a file, a directory must be specified");
				} else if (!path.isAbsolute()) {
					message = PropertyServices
							.getStringProperty(
									"com.privavik.pulse.launcher.not.absolute.error.label",
									getState().getScope(),
									"Location is not absolute, specify a different location");
				} else if (extensive && !location.exists() && !canCreate(location)) {
					// Only extensive validation probes creation, and only for a location that does
					// not exist. The result is memoised in checked.
					message = PropertyServices
							.getStringProperty(
									"com.privavik.pulse.launcher.location.invalid.error.label",
									getState().getScope(),
									"Location is not valid, specify a different location");
				} else if (checked.containsKey(location)
						&& !checked.get(location)) {
					// A location whose earlier probe failed is refused without probing again.
					message = PropertyServices
							.getStringProperty(
									"com.privavik.pulse.launcher.location.invalid.error.label",
									getState().getScope(),
									"Location is not valid, specify a different location");
				} else if (PulseClientPaths.isKnownBadLocation(path)) {
					message = PropertyServices
							.getStringProperty(
									"com.privavik.pulse.launcher.location.system.error.label",
									getState().getScope(),
									"Location is a system area, specify a different location");
				} else if (hasBadCharacters(path.getPath())) {
					// hasBadCharacters rejects any '%' in the path.
					message = PropertyServices
							.getStringProperty(
									"com.privavik.pulse.launcher.location.invalid.error.label",
									getState().getScope(),
									"Location is not valid, specify a different location");
				} else if (exists && location.exists() && location.isDirectory()) {
					// Used only for the install directory (exists=true). On macOS the ".app" form
					// must not already be a directory.
					message = PropertyServices
							.getStringProperty(
									"com.privavik.pulse.launcher.location.exists.error.label",
									getState().getScope(),
									"Location already exists, specify a different location");
				} else if (isNotSufficientlyNestedOnMac(path)) {
					message = PropertyServices
							.getStringProperty(
									"com.privavik.pulse.launcher.location.invalid.error.label",
									getState().getScope(),
									"Location is not valid, specify a different location");
				} else {
					// Every check passed. A restricted location only gets a warning, and
					// performNext asks about it again with a dialog.
					if (isRestrictedLocation(path)) {
						warningMsg = MessageFormat.format(PropertyServices.getStringProperty("com.privavik.pulse.launcher.location.environment.warning.note",
								getState().getScope(), "The directory ({0}) is typically restricted on your operating system"), path.getPath()); 
					}

					// check for illegal characters
					for (char c : path.getAbsolutePath().toCharArray()) {
						// Scans the absolute form of the path for '#', '!', '?' or '"', stopping
						// at the first hit.
						if (c == '#' || c == '!' || c == '?' || c == '"') {
							message = PropertyServices
									.getStringProperty(
											"com.privavik.pulse.launcher.location.invalid.error.label",
											getState().getScope(),
											"Location is not valid, specify a different location");
							break;
						}
					}
				}
			}

			if (message != null) {
				// Shows the standard JFace error image, with the message as its hover text.
				decorator.setDescriptionText(message);
				FieldDecoration deco = FieldDecorationRegistry.getDefault()
						.getFieldDecoration(
								FieldDecorationRegistry.DEC_ERROR);
				Image image = deco.getImage();
				decorator.setImage(image);
				decorator.show();
			} else {
				decorator.hide();
			}

			if (warningMsg != null) {
				// Shows the standard warning image, whether or not an error is also showing.
				decoratorWarning.setDescriptionText(warningMsg);
				FieldDecoration deco = FieldDecorationRegistry.getDefault()
						.getFieldDecoration(
								FieldDecorationRegistry.DEC_WARNING);
				Image image = deco.getImage();
				decoratorWarning.setImage(image);
				decoratorWarning.show();
			} else {
				decoratorWarning.hide();
			}

			return message == null;
		}

		protected boolean hasBadCharacters(String path) {
			// The only character this check rejects is '%'.
			if (path.indexOf('%') >= 0) {
				return true;
			}
			return false;
		}

		private boolean isNotSufficientlyNestedOnMac(File location) {
			// On macOS a location placed directly in "/Applications" or "~/Applications" is
			// refused. For example, "/Applications/Pulse" is refused, while
			// "/Applications/Tools/Pulse" is accepted.
			if (!"macosx".equals(Platform.getOS())) {
				return false;
			}

			File parent = location.getParentFile().getAbsoluteFile();
			if (parent.equals(new File("/Applications"))) {
				return true;
			}
			if (parent.equals(new File(new File(System
					.getProperty("user.home")), "Applications"))) {
				return true;
			}
			return false;
		}

		private boolean canCreate(File location) {
			// Memoised per File. On a miss, the probe creates the missing directories and then
			// deletes them deepest first, so each parent is empty when its turn comes. For
			// example, with only /a existing, probing /a/b/c creates b then c and deletes c then
			// b.
			if (checked.containsKey(location)) {
				return checked.get(location);
			} else {
				ArrayList<File> created = new ArrayList<File>();
				try {
					boolean result = canCreate(location, created);
					checked.put(location, result);
					return result;
				} finally {
					Collections.reverse(created);
					for (File f : created) {
						f.delete();
					}
				}
			}
		}

		private boolean canCreate(File location, ArrayList<File> created) {
			// An existing location is acceptable only if it is a directory. A missing root with no
			// parent cannot be created.
			if (location.exists()) {
				return location.isDirectory();
			}
			File parent = location.getParentFile();
			if (parent == null) {
				return false;
			}
			// Creates the ancestors first. Only directories made by this probe are added to
			// created, so pre-existing ones are never deleted.
			if (!canCreate(parent, created)) {
				return false;
			}
			if (location.mkdir()) {
				created.add(location);
				return true;
			}
			return false;
		}

	}

}
