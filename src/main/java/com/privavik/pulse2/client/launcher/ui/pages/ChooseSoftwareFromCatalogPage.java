/*
 * Shows a checkbox tree of catalog software and update-site contents for the blueprint held in the
 * page's state, lets the user add or remove personal update sites, and on Next turns newly checked
 * items into requirements on a SelectSoftwareToAddTransition. createControl loads the catalog,
 * fills the sets of fixed (unmodifiable) and checked (existing) objects, and builds the tree
 * around a SoftwareContentProvider that receives those same sets. Check changes update
 * existingObjects and then recompute the checked or gray state of parent nodes;
 * refreshCheckedAfterChange re-applies existingObjects after filtering or site loading. Adding or
 * removing a site changes the blueprint and installs a new content provider in both the viewer and
 * the label provider.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.UpdateSiteCacheServices;
import com.privavik.pulse2.client.common.launcher.model.UpdateSiteReference;
import com.privavik.pulse2.client.common.launcher.state.ChooseSoftwareFromCatalogState;
import com.privavik.pulse2.client.common.launcher.transition.SelectSoftwareToAddTransition;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogRoot;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.launcher.ui.dialogs.NewUpdateSiteDialog;
import com.privavik.pulse2.client.launcher.ui.providers.SoftwareCatalogLabelProvider;
import com.privavik.pulse2.client.launcher.ui.providers.SoftwareContentProvider;
import com.privavik.pulse2.client.launcher.ui.wizard.FlowWizardPage;
import com.privavik.pulse2.client.properties.PropertyServices;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Implements ISiteLoadedListener so each content provider it builds can call siteLoaded back on
 * this page when an update site's contents arrive.
 */
public class ChooseSoftwareFromCatalogPage extends FlowWizardPage implements
		SoftwareContentProvider.ISiteLoadedListener {

	private Composite container;
	protected CheckboxTreeViewer viewer;
	private Job applyFilterJob;
	private Button btnAddSite;
	private Button btnAddLocal;
	private Button btnAddArchive;
	protected Button btnRemoveSite;
	protected Label description;
	/**
	 * Resolved for the blueprint in createControl; it must be set before populateTheUntouchables
	 * runs, because that method looks software up by ID in it.
	 */
	protected ClientCatalog catalog;
	private Text searchText;
	/**
	 * Set by the selection listener only when the selected site's scope is modifiable, and read by
	 * the Remove Site button; the button is disabled again after a removal.
	 */
	protected ClientBlueprintUpdateSite selectedUpdateSite;
	private CatalogViewFilter filter;
	/**
	 * Catalog software already required by the blueprint in any scope; the check listener keeps
	 * these checked and performNext skips them.
	 */
	protected Set<Object> unmodifiableObjects;
	/**
	 * Checked leaf model objects plus the unmodifiable ones; refreshCheckedAfterChange rebuilds
	 * the tree's check marks from this set, so it outlives filter changes and content provider
	 * replacement.
	 */
	protected Set<Object> existingObjects;
	/**
	 * Becomes true once a site is added or removed, which keeps the page complete even with no new
	 * item checked.
	 */
	protected boolean sitesChanged;
	/**
	 * p2 requirements built from the capability requirements already in the blueprint; passed to
	 * every content provider this page creates.
	 */
	protected ArrayList<IRequirement> unmodifiableReqs;

	private static final String LBL_PREFIX_ADD_SOFTWARE_TO = "Add software to ";
	private static final String LBL_SEARCH = "Search:"; //$NON-NLS-1$
	private static final String LBL_ADD_SITE = "Add Site"; //$NON-NLS-1$
	private static final String LBL_ADD_LOCAL = "Add Local"; //$NON-NLS-1$
	private static final String LBL_REMOVE_SITE = "Remove Site"; //$NON-NLS-1$
	private static final String LBL_ADD_ARCHIVE = "Add Archive"; //$NON-NLS-1$

	@Override
	public void createControl(Composite parent) {
		// The order matters: the catalog is needed by populateTheUntouchables, and the sets it
		// fills are needed by the content provider created below.
		ClientBlueprint blueprint = getChooseSoftwareFromCatalogState()
				.getBlueprint();
		try {
			catalog = ClientCatalogServices.getCatalogForBlueprint(blueprint);
		} catch (CoreException e) {
			// A failed catalog lookup aborts page creation; the CoreException is not attached to
			// the new exception.
			throw new IllegalStateException("Not able to retrieve the catalog"); //$NON-NLS-1$
		}
		populateTheUntouchables();

		// The title comes from a property looked up for the current state's scope.
		setTitle(PropertyServices.getStringProperty(
				"com.privavik.pulse.explorer.choose.software.from.catalog.title", getState().getScope())); //$NON-NLS-1$
		setDescription(LBL_PREFIX_ADD_SOFTWARE_TO
				+ getChooseSoftwareFromCatalogState().getBlueprint()
						.getBranding().getTitle());

		container = new Composite(parent, SWT.NONE);
		setControl(container);
		// Three columns: the first row holds the search label, the search field and a filler; the
		// tree and the button column share the rows below.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 4;
		layout.marginWidth = 4;
		layout.verticalSpacing = 4;
		layout.horizontalSpacing = 4;
		container.setLayout(layout);

		// Search row
		Label lblSearch = new Label(container, SWT.NONE);
		lblSearch.setText(LBL_SEARCH);
		searchText = new Text(container, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		searchText.setLayoutData(gd);
		// Filler for the third column so the tree starts on a new row.
		new Label(container, SWT.NONE).setText(""); //$NON-NLS-1$

		viewer = new CheckboxTreeViewer(container, SWT.SINGLE | SWT.BORDER
				| SWT.V_SCROLL | SWT.H_SCROLL);
		// The tree spans two columns and two rows; the button composite created later takes the
		// third column beside it.
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2);
		gd.heightHint = 100;
		gd.widthHint = 250;
		viewer.getTree().setLayoutData(gd);
		// Installed while the search text is still empty; the filter job removes it through
		// resetFilters on blank text and adds it back when text is entered.
		filter = new CatalogViewFilter();
		viewer.addFilter(filter); 

		// The provider gets the same set instances the listeners below modify.
		viewer.setContentProvider(new SoftwareContentProvider(catalog,
				blueprint, unmodifiableReqs, unmodifiableObjects,
				existingObjects, this));
		// The bold font is given to the label provider and is also used to size the description
		// label.
		Font boldFont = createBoldFont(viewer.getTree().getFont());
		viewer.setLabelProvider(new SoftwareCatalogLabelProvider(
				(ITreeContentProvider) viewer.getContentProvider(), boldFont,
				unmodifiableObjects, new Color(boldFont.getDevice(), 128, 128,
						128)));
		
		// A failure while setting the input is shown as the page error message instead of ending
		// page creation; catching Throwable also covers runtime errors from the provider.
		try {
			viewer.setInput(getChooseSoftwareFromCatalogState()
					.getSoftwareRoot());
		} catch (Throwable th) {
			th.printStackTrace();
			setErrorMessage(th.getMessage());
		}

		// No items by default
		setPageComplete(false);

		viewer.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Unmodifiable elements are checked again and the event ends here, so a fixed item
				// cannot be unchecked.
				Object element = event.getElement();
				for (Object fixed : unmodifiableObjects) {
					if (fixed.equals(element)) {
						viewer.setChecked(fixed, true);
						return;
					}
				}
				// Container nodes are never toggled directly; their state comes from their
				// children: all checked gives checked, some gives gray, none gives unchecked. For
				// example, a bucket with three children of which one is checked becomes
				// gray-checked.
				if (element instanceof ClientCatalogRoot
						|| element instanceof UpdateSiteReference
						|| element instanceof SoftwareContentProvider.Bucket) {
					if (hasAllChildrenChecked(element)) {
						viewer.setChecked(element, true);
					} else if (hasAnyChildrenChecked(element)) {
						viewer.setGrayChecked(element, true);
					} else {
						viewer.setChecked(element, false);
					}
					return;
				} else if (hasUnmodifiableChildren(element)) {
					if (hasAllChildrenChecked(element)) {
						viewer.setChecked(element, true);
					} else {
						viewer.setGrayChecked(element, true);
					}
					return;
				}
				// Only elements the user may change get here; existingObjects records the clicked
				// element's new state.
				if (event.getChecked()) {
					if (!existingObjects.contains(element)) {
						existingObjects.add(element);
					}
				} else {
					if (existingObjects.contains(element)) {
						existingObjects.remove(element);
					}
				}

				// Descendants get the same state in the viewer only; existingObjects records just
				// the clicked element.
				if (viewer.isExpandable(element)) {
					changeCheckedChildren(element, event.getChecked());
				}

				// Completion is judged from checked elements minus fixed ones, read before
				// updateGrayed unchecks parent nodes.
				Set<Object> deltaExistingBlueprint = new HashSet<Object>(Arrays
						.asList(viewer.getCheckedElements()));
				deltaExistingBlueprint.removeAll(unmodifiableObjects);
				updateGrayed();

				setPageComplete(sitesChanged
						|| !deltaExistingBlueprint.isEmpty());
			}

		});
		// Single-column grid with no margins, aligned right and spanning the tree's two rows.
		Composite updateSiteButtons = new Composite(container, SWT.NONE);
		GridLayout btnsLayout = new GridLayout(1, false);
		btnsLayout.marginRight = 0;
		btnsLayout.marginLeft = 0;
		btnsLayout.marginTop = 0;
		btnsLayout.marginBottom = 0;
		btnsLayout.marginWidth = 0;
		btnsLayout.marginHeight = 0;
		btnsLayout.verticalSpacing = 4;
		updateSiteButtons.setLayout(btnsLayout);
		GridData btnsGd = new GridData(SWT.RIGHT, SWT.FILL, false, true, 1, 2);
		updateSiteButtons.setLayoutData(btnsGd);
		btnAddSite = new Button(updateSiteButtons, SWT.FLAT);
		btnAddSite.setText(LBL_ADD_SITE);
		GridData btnAddGd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		btnAddSite.setLayoutData(btnAddGd);

		btnAddLocal = new Button(updateSiteButtons, SWT.FLAT);
		btnAddLocal.setText(LBL_ADD_LOCAL);
		GridData btnAddLocalGd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		btnAddLocal.setLayoutData(btnAddLocalGd);

		btnAddArchive = new Button(updateSiteButtons, SWT.FLAT);
		btnAddArchive.setText(LBL_ADD_ARCHIVE);
		GridData btnAddArchiveGd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		btnAddArchive.setLayoutData(btnAddArchiveGd);

		btnRemoveSite = new Button(updateSiteButtons, SWT.FLAT);
		btnRemoveSite.setText(LBL_REMOVE_SITE);
		GridData btnRemoveGd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		btnRemoveSite.setLayoutData(btnRemoveGd);
		// Stays disabled until the selection listener finds a removable site.
		btnRemoveSite.setEnabled(false);

		// Starts with two blank lines so the height hint computed below reserves two text lines.
		description = new Label(container, SWT.WRAP);
		description.setText(" \n "); //$NON-NLS-1$ (2 lines)
		GridData descriptionGd = new GridData(GridData.FILL_HORIZONTAL);
		descriptionGd.horizontalAlignment = SWT.FILL;
		descriptionGd.horizontalSpan = 2;
		descriptionGd.verticalAlignment = SWT.TOP;
		descriptionGd.widthHint = 300;
		// The height hint is the bold font's line height times the number of lines in the current
		// text; " \n " splits into 2, so a 15-pixel line height gives 30.
		GC gc = new GC(getShell());
		gc.setFont(boldFont);
		descriptionGd.heightHint = gc.getFontMetrics().getHeight()
				* description.getText().split("\n").length; //$NON-NLS-1$
		gc.dispose();
		description.setLayoutData(descriptionGd);

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				StructuredSelection selection = (StructuredSelection) event
						.getSelection();
				if (selection.isEmpty()) {
					description.setText(" \n "); //$NON-NLS-1$
					return;
				}
				Object selectedObj = selection.getFirstElement();
				// Disabled on every non-empty selection; only a removable site enables it again
				// below.
				btnRemoveSite.setEnabled(false);
				// Selecting fixed required software re-asserts its check mark.
				if (selectedObj instanceof ClientBlueprintRequiredSoftware
						&& unmodifiableObjects.contains(selectedObj)) {
					viewer.setChecked(selectedObj, true);
				}
				if (selectedObj instanceof IInstallableUnit) {
					IInstallableUnit iu = (IInstallableUnit) selection
							.getFirstElement();

					// Category IUs get no new text, so the previous description stays.
					if (!"true"
							.equals(iu
									.getProperty("org.eclipse.equinox.p2.type.category"))) { //$NON-NLS-1$
						// For example, an ID of "org.x.feature.group" is shown as "org.x".
						String featureDescription = "Feature's ID is " + trim(iu.getId()); //$NON-NLS-1$ 
						featureDescription += " and latest version on the site is " + iu.getVersion() + "."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						description.setText(featureDescription);
					}
				} else if (selectedObj instanceof ClientCatalogSoftware) {
					ClientCatalogSoftware cat = (ClientCatalogSoftware) selectedObj;
					String descrs = cat.getDescription();
					// Text over 150 characters is cut at the last space at or before index 148, or
					// at 148 if there is none, and "..." is appended; a 200-character text whose
					// last such space is at index 140 shows 140 characters plus "...".
					if (descrs.length() > 150) {
						int space = descrs.lastIndexOf(' ', 148);
						descrs = descrs.substring(0,
								space < 0 ? 148 : space) + "..."; //$NON-NLS-1$
					}
					description.setText(descrs);
				} else if (selectedObj instanceof UpdateSiteReference) {
					// The site's URI is shown in unencoded form.
					description.setText(URIUtil
							.toUnencodedString(((UpdateSiteReference) selectedObj)
									.getURI()));
					Object site = ((UpdateSiteReference) selectedObj).getData();
					// Only site references backed by a blueprint update site can be removed, and
					// only when the blueprint reports their scope as modifiable.
					if (site != null && site instanceof ClientBlueprintUpdateSite) {
						site = ((UpdateSiteReference) selectedObj).getData();
						if (site != null) {
							ClientBlueprintUpdateSite updateSite = (ClientBlueprintUpdateSite) site;
							ClientBlueprintRequirementScope scope = findScope(updateSite);
							if (scope != null
									&& getChooseSoftwareFromCatalogState()
											.getBlueprint().isScopeModifiable(
													scope)) {
								selectedUpdateSite = updateSite;
								btnRemoveSite.setEnabled(true);
							}
						}
					}
				} else {
					description.setText(" \n "); //$NON-NLS-1$
				}
			}
		});

		// Listeners are wired after every widget exists; the final refresh applies the initial
		// check marks from existingObjects.
		addButtonFunctionality();

		refreshCheckedAfterChange();

	}

	/**
	 * Walks the requirements of every scope. Software requirements whose ID is found in the
	 * catalog become unmodifiable objects, and IDs missing from the catalog are skipped.
	 * Capability requirements become p2 requirements with an empty version range, no filter, not
	 * optional and not multiple. Every call replaces all three collections with new ones, and the
	 * fixed objects are copied into existingObjects so they start checked.
	 */
	private void populateTheUntouchables() {
		ClientBlueprint blueprint = getChooseSoftwareFromCatalogState()
				.getBlueprint();
		unmodifiableObjects = new HashSet<Object>();
		existingObjects = new HashSet<Object>();
		unmodifiableReqs = new ArrayList<IRequirement>();
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope
				.values()) {
			SortedSet<ClientBlueprintRequirement> reqs = blueprint
					.getRequirementsByScope(scope);
			for (ClientBlueprintRequirement req : reqs) {
				if (req instanceof ClientBlueprintRequiredSoftware) {
					ClientBlueprintRequiredSoftware rSw = (ClientBlueprintRequiredSoftware) req;
					ClientCatalogSoftware sw = catalog.getSoftwareByID(rSw
							.getCatalogSoftwareID());
					if (sw != null) {
						unmodifiableObjects.add(sw);
					}
				}
				if (req instanceof ClientBlueprintRequiredCapability) {
					ClientBlueprintRequiredCapability rCap = (ClientBlueprintRequiredCapability) req;
					unmodifiableReqs.add(MetadataFactory.createRequirement(
							rCap.getNamespace(), rCap.getName(),
							VersionRange.emptyRange, null, false, false));
				}
			}
		}
		existingObjects.addAll(unmodifiableObjects);
	}

	/**
	 * Depth first: descendants are set before the element itself. Only the viewer's check state
	 * changes here.
	 */
	public void changeCheckedChildren(Object element, boolean checked) {
		if (viewer.isExpandable(element)) {
			SoftwareContentProvider swContProvider = (SoftwareContentProvider) viewer
					.getContentProvider();
			Object[] children = swContProvider.getChildren(element);
			for (Object object : children) {
				if (viewer.isExpandable(object)) {
					changeCheckedChildren(object, checked);
				}
				viewer.setChecked(object, checked);
			}
		}
		viewer.setChecked(element, checked);
	}

	private void addButtonFunctionality() {
		// On OK the alias and URI are first cached, then a site serving metadata and artifacts is
		// added to the PERSONAL scope. On success a new content provider replaces the old one in
		// both the viewer and the label provider so the new site appears, and the new site is
		// selected. Requirement exceptions become the page error message and leave the tree
		// unchanged, though the cache entry made before the add stays.
		btnAddSite.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				NewUpdateSiteDialog uSiteDialog = new NewUpdateSiteDialog(
						getShell());
				if (uSiteDialog.open() == Dialog.OK) {
					String newSiteName = uSiteDialog.getUpdateSiteAlias();
					URI newSiteLoc = uSiteDialog.getUpdateSiteURI();
					UpdateSiteCacheServices.addUpdateSiteToCache(newSiteName,
							newSiteLoc);
					ClientBlueprintUpdateSite newSite = new ClientBlueprintUpdateSite();
					newSite.setAlias(newSiteName);
					newSite.setUpdateSiteURI(newSiteLoc);
					newSite.setMetadata(true);
					newSite.setArtifacts(true);
					try {
						getChooseSoftwareFromCatalogState().getBlueprint()
								.addRequirement(
										ClientBlueprintRequirementScope.PERSONAL,
										newSite);
						SoftwareContentProvider contentProvider = new SoftwareContentProvider(
								catalog,
								getChooseSoftwareFromCatalogState()
										.getBlueprint(), unmodifiableReqs,
								unmodifiableObjects, existingObjects,
								ChooseSoftwareFromCatalogPage.this);
						viewer.setContentProvider(contentProvider);
						((SoftwareCatalogLabelProvider) viewer
								.getLabelProvider())
								.setContentProvider(contentProvider);
						sitesChanged = true;
						selectSite(newSite, contentProvider);

						viewer.refresh(true);
						setPageComplete(true);
					} catch (ConflictingRequirementsException e1) {
						setErrorMessage(e1.getMessage());
					} catch (InvalidRequirementException e1) {
						setErrorMessage(e1.getMessage());
					} catch (UnmodifiableScopeException e1) {
						setErrorMessage(e1.getMessage());
					}
				}
			}
		});

		btnAddLocal.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				addLocalUpdateSite();
			}
		});

		btnAddArchive.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				addArchiveUpdateSite();
			}
		});

		// Removes the site from the scope findScope reports; any failure opens an error dialog.
		// The content provider is rebuilt in both cases so the tree follows the blueprint.
		btnRemoveSite.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (selectedUpdateSite != null) {
					try {
						getChooseSoftwareFromCatalogState()
								.getBlueprint()
								.removeRequirement(
										findScope(selectedUpdateSite),
										selectedUpdateSite);
						sitesChanged = true;
						btnRemoveSite.setEnabled(false);
					} catch (Exception e1) {
						MessageDialog.openError(
								Display.getDefault().getActiveShell(),
								"Error", //$NON-NLS-1$
								"There was an internal error while trying to remove the selected update site."); //$NON-NLS-1$
						e1.printStackTrace();

					}

					SoftwareContentProvider contentProvider = new SoftwareContentProvider(
							catalog, getChooseSoftwareFromCatalogState()
									.getBlueprint(), unmodifiableReqs,
							unmodifiableObjects, existingObjects,
							ChooseSoftwareFromCatalogPage.this);
					viewer.setContentProvider(contentProvider);
					((SoftwareCatalogLabelProvider) viewer.getLabelProvider())
							.setContentProvider(contentProvider);
				}
			}
		});

		// Typing schedules the filter job one second later, and Enter or Return schedules it at
		// once.
		searchText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				getApplyFilterJob().schedule(1000);
			}
		});
		searchText.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				if (e.character == '\n' || e.character == '\r') {
					getApplyFilterJob().schedule();
				}
			}
		});
	}

	/**
	 * Created lazily and reused. The job runs in the background, but all viewer work is posted to
	 * the UI thread with asyncExec. lastText skips a run whose text is unchanged. Blank text
	 * removes all filters and collapses the tree; other text installs the filter if needed,
	 * updates its search text, then refreshes and expands everything. Both paths end by
	 * re-applying the check marks from existingObjects.
	 */
	protected Job getApplyFilterJob() {
		if (applyFilterJob == null) {
			applyFilterJob = new Job("applyFilter") { //$NON-NLS-1$
				private String lastText = null;

				@Override
				protected IStatus run(final IProgressMonitor monitor) {
					final Display display = getContainer().getShell()
							.getDisplay();
					display.asyncExec(new Runnable() {
						public void run() {
							String text = searchText.getText();
							if (text.equals(lastText)) {
								return;
							}
							lastText = text;
							boolean filtersApplied = false;
							boolean filtersReset = false;
							// Whitespace-only text counts as blank.
							if (text == null || text.trim().equals("")) { //$NON-NLS-1$
								viewer.resetFilters();
								filtersReset = true;
							} else {
								if (!containsFilter(viewer, filter)) {
									viewer.addFilter(filter);
								}
								filtersApplied = true;
								// The filter is updated only when its text differs; it also
								// receives the viewer and both sets.
								if (!text.equals(filter.getSearchText())) {
									filter.setSearchText(getViewer(), text,
											unmodifiableObjects,
											existingObjects);
								}
							}
							if (filtersApplied) {
								viewer.refresh();
								viewer.expandAll();
							}
							if (filtersReset) {
								viewer.collapseAll();
								viewer.refresh();
							}
							refreshCheckedAfterChange();
						}
					});
					return Status.OK_STATUS;
				}
			};
		}
		return applyFilterJob;
	}

	/**
	 * Removes a trailing ".feature.group" and leaves other values unchanged; "a.b.feature.group"
	 * becomes "a.b".
	 */
	protected String trim(String value) {
		if (value.endsWith(".feature.group")) { //$NON-NLS-1$
			return value.substring(0, value.length() - ".feature.group".length()); //$NON-NLS-1$
		}
		return value;
	}

	/**
	 * This page never finishes the wizard; together with canFinish it only allows Next.
	 */
	@Override
	public boolean performFinish() {
		return false;
	}

	/**
	 * ORs SWT.BOLD into the style of every FontData entry and creates a new Font on the same
	 * device from them.
	 */
	private Font createBoldFont(Font font) {
		FontData[] fontData = font.getFontData();
		for (int i = 0; i < fontData.length; i++) {
			fontData[i].setStyle(fontData[i].getStyle() | SWT.BOLD);
		}
		return new Font(font.getDevice(), fontData);
	}

	/**
	 * The tree is disposed before the superclass disposal runs.
	 */
	@Override
	public void dispose() {
		viewer.getTree().dispose();
		super.dispose();
	}

	/**
	 * Compares by identity, not equals, so only this exact filter instance counts.
	 */
	public boolean containsFilter(StructuredViewer viewer, ViewerFilter filter) {
		ViewerFilter[] filters = viewer.getFilters();
		for (int i = 0; i < filters.length; i++) {
			if (filters[i] == filter)
				return true;
		}
		return false;
	}

	/**
	 * Works in two passes. First it unchecks every checked element that has children and collects
	 * the ancestors of each checked element, nearest first, repeats included. Then it clears all
	 * gray marks and sets each collected ancestor to checked if all its children are checked,
	 * otherwise to gray-checked. For root > bucket > two items with one checked, the bucket is
	 * handled first and turns gray; the root then sees a gray child and turns gray as well.
	 */
	public void updateGrayed() {
		SoftwareContentProvider contentProvider = (SoftwareContentProvider) viewer
				.getContentProvider();
		List<Object> modelObjects = new ArrayList<Object>();
		for (Object selection : viewer.getCheckedElements()) {
			if (contentProvider.hasChildren(selection)) {
				viewer.setChecked(selection, false);
			}
			Object parent;
			Object node = selection;
			while ((parent = contentProvider.getParent(node)) != null) {
				modelObjects.add(contentProvider.getParent(node));
				node = contentProvider.getParent(node);
			}
		}
		viewer.setGrayedElements(new Object[] {});

		for (Object mObj : modelObjects) {
			if (hasAllChildrenChecked(mObj)) {
				viewer.setChecked(mObj, true);
			} else {
				viewer.setGrayChecked(mObj, true);
			}
		}
	}

	// 1. if this child is not expandable, it's false
	// 2. if that child has an unchecked child, gets false
	public boolean hasAllChildrenChecked(Object element) {
		Object[] children = ((SoftwareContentProvider) viewer
				.getContentProvider()).getChildren(element);
		if (children == null || children.length <= 0) {
			return false;
		}
		List<Object> childrenList = Arrays.asList(children);
		Set<Object> grayedTest = new HashSet<Object>(
				Arrays.asList(viewer.getGrayedElements()));
		grayedTest.retainAll(childrenList);
		if (!grayedTest.isEmpty()) {
			return false;
		}
		if (Arrays.asList(viewer.getCheckedElements()).containsAll(
				childrenList)) {
			return true;
		}
		return false;
	}

	/**
	 * True when at least one direct child is checked or gray; false when the element has no
	 * children.
	 */
	public boolean hasAnyChildrenChecked(Object element) {
		SoftwareContentProvider contentProvider = (SoftwareContentProvider) viewer
				.getContentProvider();
		Set<Object> allCheckedElements = new HashSet<Object>(Arrays
				.asList(viewer.getCheckedElements()));
		allCheckedElements.addAll(Arrays.asList(viewer.getGrayedElements()));
		Object[] children = contentProvider.getChildren(element);
		if (children == null || children.length <= 0) {
			return false;
		}
		allCheckedElements.retainAll(Arrays.asList(children));
		if (!allCheckedElements.isEmpty()) {
			return true;
		}
		return false;
	}

	// recursively, will check the children if any is in the objects
	protected boolean hasUnmodifiableChildren(Object element) {
		SoftwareContentProvider contentProvider = (SoftwareContentProvider) viewer
				.getContentProvider();
		Set<Object> allCheckedElements = new HashSet<Object>(Arrays
				.asList(viewer.getCheckedElements()));
		allCheckedElements.addAll(Arrays.asList(viewer.getGrayedElements()));

		Object[] children = contentProvider.getChildren(element);
		if (children == null || children.length <= 0) {
			return false;
		}

		for (Object child : children) {
			if (allCheckedElements.contains(child)) {
				if (unmodifiableObjects.contains(child)) {
					return true;
				} else {
					if (hasUnmodifiableChildren(child)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	/**
	 * Targets the PERSONAL scope. It first gathers the URIs of PERSONAL sites and a URI-to-site
	 * map over the merged requirements. Each checked element that is not fixed becomes a request:
	 * catalog software as a required software ID, and a non-category IU as a capability in the p2
	 * IU namespace. When an IU's site is not personal yet, a copy of that site is added first and
	 * its URI recorded, so two IUs from one shared site add one site copy and two capabilities.
	 * Other element types add nothing.
	 */
	@Override
	public boolean performNext() {
		SelectSoftwareToAddTransition transition = getChooseSoftwareFromCatalogState()
				.viaSelectSoftwareToAdd();
		transition.setTargetScope(ClientBlueprintRequirementScope.PERSONAL);
		Set<URI> personalUpdateSiteURIs = new HashSet<URI>();
		Map<URI, ClientBlueprintUpdateSite> existingSites = new HashMap<URI, ClientBlueprintUpdateSite>();
		for (ClientBlueprintRequirement clientBlueprintRequirement : getChooseSoftwareFromCatalogState()
				.getBlueprint().getRequirementsByScope(
						ClientBlueprintRequirementScope.PERSONAL)) {
			if (clientBlueprintRequirement instanceof ClientBlueprintUpdateSite) {
				personalUpdateSiteURIs.add(((ClientBlueprintUpdateSite) clientBlueprintRequirement)
						.getUpdateSiteURI());
			}
		}
		for (ClientBlueprintRequirement clientBlueprintRequirement : getChooseSoftwareFromCatalogState()
				.getBlueprint().getMergedRequirements(false)) {
			if (clientBlueprintRequirement instanceof ClientBlueprintUpdateSite) {
				ClientBlueprintUpdateSite site = (ClientBlueprintUpdateSite) clientBlueprintRequirement;
				existingSites.put(site.getUpdateSiteURI(), site);
			}
		}

		for (Object obj : viewer.getCheckedElements()) {
			if (unmodifiableObjects.contains(obj)) {
				continue;
			}
			if (obj instanceof ClientCatalogSoftware) {
				ClientBlueprintRequiredSoftware cbreq = new ClientBlueprintRequiredSoftware();
				cbreq.setCatalogSoftwareID(((ClientCatalogSoftware) obj)
						.getID());
				transition.addSoftware(cbreq);
			} else if (obj instanceof IInstallableUnit) {
				IInstallableUnit iu = (IInstallableUnit) obj;
				if (!"true".equals(iu.getProperty( //$NON-NLS-1$
						"org.eclipse.equinox.p2.type.category"))) { //$NON-NLS-1$
					ClientBlueprintRequiredCapability cbreq = new ClientBlueprintRequiredCapability();
					cbreq.setName(iu.getId());
					cbreq.setNamespace("org.eclipse.equinox.p2.iu"); //$NON-NLS-1$
					URI siteURI = findFirstDefiningUpdateSite(
							iu,
							getChooseSoftwareFromCatalogState().getBlueprint());
					// When no site holds the IU, the capability is logged and added without a site
					// URI.
					if (siteURI == null) {
						getLogger()
								.log(Level.SEVERE,
										"Could not find the update site that contains " //$NON-NLS-1$
												+ iu.toString());
					} else {
						cbreq.setUpdateSiteURI(siteURI);
					}
					// A single version means a lower bound of 0.0.0 with no upper bound, so any
					// version matches.
					cbreq.setOmniRange(new VersionRange("0.0.0")); //$NON-NLS-1$

					if (siteURI != null
							&& !personalUpdateSiteURIs.contains(cbreq
									.getUpdateSiteURI())) {
						ClientBlueprintUpdateSite site = existingSites
								.get(cbreq.getUpdateSiteURI());
						ClientBlueprintUpdateSite newSite = new ClientBlueprintUpdateSite();
						newSite.setAlias(site.getAlias());
						newSite.setArtifacts(site.isArtifacts());
						newSite.setFlag(site.getFlag());
						newSite.setMetadata(site.isMetadata());
						newSite.setUpdateSiteURI(site.getUpdateSiteURI());
						transition.addSoftware(newSite);
						personalUpdateSiteURIs
								.add(cbreq.getUpdateSiteURI());
					}

					transition.addSoftware(cbreq);
				}
			}
		}

		return performTransitionNow(transition);
	}

	/**
	 * Checks the PERSONAL, SHARED and BASE scopes in that order and returns the first site holding
	 * the IU, or null if none does.
	 */
	@Deprecated
	private URI findFirstDefiningUpdateSite(IInstallableUnit iu,
			ClientBlueprint bp) {
		URI siteURI = getDefiningUpdateSite(ClientBlueprintRequirementScope.PERSONAL, iu, bp);
		if (siteURI != null) {
			return siteURI;
		}
		siteURI = getDefiningUpdateSite(ClientBlueprintRequirementScope.SHARED, iu, bp);
		if (siteURI != null) {
			return siteURI;
		}
		siteURI = getDefiningUpdateSite(ClientBlueprintRequirementScope.BASE, iu, bp);
		if (siteURI != null) {
			return siteURI;
		}
		return null;
	}

	/**
	 * Visits the scope's sites in findUpdateSites order; a site that cannot be read is logged as a
	 * warning and skipped.
	 */
	private URI getDefiningUpdateSite(ClientBlueprintRequirementScope scope,
			IInstallableUnit iu, ClientBlueprint bp) {
		Collection<ClientBlueprintUpdateSite> updateSites = findUpdateSites(bp
				.getRequirementsByScope(scope));
		for (ClientBlueprintUpdateSite updateSite : updateSites) {
			URI location = updateSite.getUpdateSiteURI();
			try {
				if (containsIU(location, iu)) {
					return location;
				}
			} catch (ProvisionException e) {
				getLogger()
						.log(Level.WARNING,
								"Could not read update site: " + location, e); //$NON-NLS-1$
			}
		}

		return null;
	}

	/**
	 * Loads the repository through the p2 metadata repository manager and queries it for the IU's
	 * exact ID and version; any match gives true.
	 */
	private boolean containsIU(URI repoLocation, IInstallableUnit iu)
			throws ProvisionException {
		IMetadataRepositoryManager repoManager = P2Provider
				.service(IMetadataRepositoryManager.class);
		IMetadataRepository repo = repoManager.loadRepository(repoLocation,
				new NullProgressMonitor());
		IQueryResult<IInstallableUnit> result = repo
				.query(QueryUtil.createIUQuery(iu.getId(), iu.getVersion()),
						new NullProgressMonitor());
		return !result.isEmpty();
	}

	/**
	 * Sorts by alias ignoring case, then by URI, so aliases "beta" and "Alpha" come out as Alpha
	 * first; two sites with the same alias and an equal URI count as one.
	 */
	private Collection<ClientBlueprintUpdateSite> findUpdateSites(
			SortedSet<ClientBlueprintRequirement> reqs) {
		SortedSet<ClientBlueprintUpdateSite> updateSites = new TreeSet<ClientBlueprintUpdateSite>(
				new Comparator<ClientBlueprintUpdateSite>() {

					@Override
					public int compare(ClientBlueprintUpdateSite us1,
							ClientBlueprintUpdateSite us2) {
						int comp = us1.getAlias().compareToIgnoreCase(
								us2.getAlias());
						if (comp != 0) {
							return comp;
						}
						return us1.getUpdateSiteURI().compareTo(
								us2.getUpdateSiteURI());
					}
				});
		for (ClientBlueprintRequirement req : reqs) {
			if (req instanceof ClientBlueprintUpdateSite) {
				updateSites.add((ClientBlueprintUpdateSite) req);
			}
		}
		return updateSites;
	}

	/**
	 * True only when the transition's status is OK; a failure shows the status message on the page
	 * and writes the status to the plug-in log.
	 */
	boolean performTransitionNow(Transition transition) {
		try {
			return performTransition(transition).isOK();
		} catch (TransitionFailedException e) {
			setErrorMessage(e.getStatus().getMessage());
			LauncherUIActivator.getDefault().getLog().log(e.getStatus());
			return false;
		}
	}

	public ChooseSoftwareFromCatalogState getChooseSoftwareFromCatalogState() {
		return (ChooseSoftwareFromCatalogState) getState();
	}

	@Override
	public boolean canFinish() {
		return false;
	}

	/**
	 * Intentionally empty, so the wizard never enables or disables this page's controls.
	 */
	@Override
	protected void setControlsEnabled(boolean enabled) {
	}

	/**
	 * Next is available exactly when the page is complete.
	 */
	@Override
	public boolean canFlipToNextPage() {
		return isPageComplete();
	}

	/**
	 * Uses the scope recorded on the requirement when known. Otherwise PERSONAL is tried first,
	 * then each scope in enum order, and BASE is returned when no scope contains the requirement.
	 */
	protected ClientBlueprintRequirementScope findScope(
			ClientBlueprintRequirement req) {
		if (req.getScopeIfKnown() != null) {
			return req.getScopeIfKnown();
		}

		if (getChooseSoftwareFromCatalogState()
				.getBlueprint()
				.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL)
				.contains(req)) {
			return ClientBlueprintRequirementScope.PERSONAL;
		}

		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope
				.values()) {
			if (getChooseSoftwareFromCatalogState().getBlueprint()
					.getRequirementsByScope(scope).contains(req)) {
				return scope;
			}
		}

		return ClientBlueprintRequirementScope.BASE;
	}

	/**
	 * Leaves the page through the state's back transition.
	 */
	@Override
	public boolean performBack() {
		return performTransitionNow(getChooseSoftwareFromCatalogState()
				.viaBack());
	}

	/**
	 * Refreshes only the loaded site's node, expands everything under it and collapses it again,
	 * then restores the expansion saved beforehand so the user's open nodes stay open. Check marks
	 * are then applied again from existingObjects.
	 */
	@Override
	public void siteLoaded(UpdateSiteReference usRef) {
		viewer.refresh(usRef);
		Object[] oldExp = viewer.getExpandedElements();
		viewer.expandToLevel(usRef, TreeViewer.ALL_LEVELS);
		viewer.collapseToLevel(usRef, TreeViewer.ALL_LEVELS);
		viewer.setExpandedElements(oldExp);
		refreshCheckedAfterChange();
	}

	/**
	 * Clears all check marks, checks every catalog software or IU in existingObjects, and lets
	 * updateGrayed rebuild the parent states; objects of other types in the set get no check mark.
	 */
	private void refreshCheckedAfterChange() {
			viewer.setCheckedElements(new Object[] {});
			for (Object existing : existingObjects) {
				if (existing instanceof ClientCatalogSoftware) {
					viewer.setChecked(existing, true);
				} else {
					if (existing instanceof IInstallableUnit) {
						viewer.setChecked(existing, true);
					}
				}
			}
			updateGrayed();
	}

	private Logger getLogger() {
		return Logger.getLogger(ChooseSoftwareFromCatalogPage.class.getName());
	}

	/**
	 * Nothing happens when the dialog is cancelled. The site's alias is "Local: " followed by the
	 * path, and its URI is the absolute directory's file URI. Unlike Add Site, this path does not
	 * add the site to the update site cache.
	 */
	private void addLocalUpdateSite() {
		DirectoryDialog dlg = new DirectoryDialog(container.getShell(),
				SWT.OPEN | SWT.APPLICATION_MODAL);
		dlg.setText("Select a Local Update Site");//$NON-NLS-1$
		String dir = dlg.open();
		if (dir != null) {
			File localDir = new File(dir);
			try {
				ClientBlueprintUpdateSite newSite = new ClientBlueprintUpdateSite();
				newSite.setAlias("Local: " + localDir);
				newSite.setUpdateSiteURI(localDir.getAbsoluteFile().toURI());
				newSite.setMetadata(true);
				newSite.setArtifacts(true);
				getChooseSoftwareFromCatalogState()
						.getBlueprint()
						.addRequirement(
								ClientBlueprintRequirementScope.PERSONAL,
								newSite);
				SoftwareContentProvider contentProvider = new SoftwareContentProvider(
						catalog, getChooseSoftwareFromCatalogState()
								.getBlueprint(), unmodifiableReqs,
						unmodifiableObjects, existingObjects,
						ChooseSoftwareFromCatalogPage.this);
				viewer.setContentProvider(contentProvider);
				((SoftwareCatalogLabelProvider) viewer.getLabelProvider())
						.setContentProvider(contentProvider);
				selectSite(newSite, contentProvider);

				viewer.refresh(true);
				sitesChanged = true;
				setPageComplete(true);
			} catch (ConflictingRequirementsException e) {
			} catch (InvalidRequirementException e) {
				getLogger()
						.log(Level.SEVERE,
								"Could not add archive update site: " + localDir,
								e);
			} catch (UnmodifiableScopeException e) {
				getLogger()
						.log(Level.SEVERE,
								"Could not add archive update site: " + localDir,
								e);
			}
		}
	}

	private void addArchiveUpdateSite() {
		FileDialog dlg = new FileDialog(container.getShell(), SWT.OPEN | SWT.APPLICATION_MODAL);
		// Only on Windows does the dialog offer a zip/jar filter followed by all files.
		if ("win32".equals(Platform.getOS())) { //$NON-NLS-1$
			dlg.setFilterExtensions(new String[] { "*.zip;*.jar", //$NON-NLS-1$
					"*.*" }); //$NON-NLS-1$
		}
		dlg.setText("Select an Archived Site");//$NON-NLS-1$
		String archive = dlg.open();
		if (archive != null) {
			File file = new File(archive);
			try {
				ClientBlueprintUpdateSite newSite = new ClientBlueprintUpdateSite();
				newSite.setAlias("Archive: " + file);
				// Wraps the file URL in the jar scheme with "!/" so the repository root is the
				// inside of the archive; /tmp/site.zip becomes "jar:file:/tmp/site.zip!/".
				newSite.setUpdateSiteURI(URIUtil.fromString("jar:"
						+ file.getAbsoluteFile().toURL().toExternalForm() + "!/"));
				newSite.setMetadata(true);
				newSite.setArtifacts(true);
				getChooseSoftwareFromCatalogState()
						.getBlueprint()
						.addRequirement(
								ClientBlueprintRequirementScope.PERSONAL,
								newSite);
				SoftwareContentProvider contentProvider = new SoftwareContentProvider(
						catalog, getChooseSoftwareFromCatalogState()
								.getBlueprint(), unmodifiableReqs,
						unmodifiableObjects, existingObjects,
						ChooseSoftwareFromCatalogPage.this);
				viewer.setContentProvider(contentProvider);
				((SoftwareCatalogLabelProvider) viewer.getLabelProvider())
						.setContentProvider(contentProvider);
				selectSite(newSite, contentProvider);

				viewer.refresh(true);
				sitesChanged = true;
				setPageComplete(true);
			} catch (ConflictingRequirementsException e) {
			} catch (InvalidRequirementException e) {
				getLogger()
						.log(Level.SEVERE,
								"Could not add archive update site: " + file, e);
			} catch (UnmodifiableScopeException e) {
				getLogger()
						.log(Level.SEVERE,
								"Could not add archive update site: " + file, e);
			} catch (MalformedURLException e) {
				getLogger()
						.log(Level.SEVERE,
								"Could not add archive update site: " + file, e);
			} catch (URISyntaxException e) {
				getLogger()
						.log(Level.SEVERE,
								"Could not add archive update site: " + file, e);
			}
		}
	}

	/**
	 * Finds the tree element that matches a reference built from the site's URI and alias. If one
	 * is found, the expanded elements are replaced by its parent alone, and the match is selected
	 * and revealed, which runs the selection listener. Failures are only printed.
	 */
	protected void selectSite(ClientBlueprintUpdateSite site,
			SoftwareContentProvider contentProvider) {
		try {
			Object match = contentProvider
					.getUpdateSiteMatch(new UpdateSiteReference(site
							.getUpdateSiteURI(), site.getAlias(), false));
			if (match != null) {
				viewer.setExpandedElements(new Object[] { contentProvider
						.getParent(match) });
				StructuredSelection sel = new StructuredSelection(match);
				viewer.setSelection(sel, true);
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

}
