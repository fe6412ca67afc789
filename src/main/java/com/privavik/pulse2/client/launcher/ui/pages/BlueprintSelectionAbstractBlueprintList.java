package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse.client.common.ui.PrettyTreeViewer;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.launcher.ui.providers.BlueprintPrettyTreeLabelProvider;

import java.util.Set;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Flat list of blueprints for a selection page. Subclasses supply the blueprint set and the owning
 * page.
 */
public abstract class BlueprintSelectionAbstractBlueprintList implements
		IBlueprintSelectionDelegate {

	protected PrettyTreeViewer viewer;

	/**
	 * Viewer input must be a Set of ClientBlueprint. No element has children, so the tree shows a
	 * single level.
	 */
	static final class BlueprintContentProvider implements ITreeContentProvider {
		public Object[] getElements(Object inputElement) {
			@SuppressWarnings("unchecked")
			Set<ClientBlueprint> blueprints = (Set<ClientBlueprint>) inputElement;
			return blueprints.toArray();
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getChildren(Object parentElement) {
			return null;
		}

		public Object getParent(Object element) {
			return null;
		}

		public boolean hasChildren(Object element) {
			return false;
		}
	}

	protected abstract Set<ClientBlueprint> getBlueprints();

	protected abstract IBlueprintSelectionPage getPage();

	protected String getDescription(ClientBlueprint blueprint) {
		return blueprint.getBranding().getDescription();
	}

	public void createControl(Composite parent) {
		viewer = new PrettyTreeViewer(parent, SWT.SINGLE | SWT.BORDER);
		viewer.setUseHashlookup(true);
		viewer.setLabelProvider(new BlueprintPrettyTreeLabelProvider(viewer) {
			@Override
			public String getDescription(Object element) {
				return BlueprintSelectionAbstractBlueprintList.this
						.getDescription((ClientBlueprint) element);
			}
		});
		viewer.setContentProvider(new BlueprintContentProvider());
		Set<ClientBlueprint> blueprints = getBlueprints();
		viewer.setInput(blueprints);
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				getPage().updateButtons();
			}
		});
		// ViewerSorter orders items by label, so item 0 is the first label in sorted order.
		viewer.setSorter(new ViewerSorter());
		if (!blueprints.isEmpty()) {
			// Selection is deferred so it runs after the tree has created and sorted its items.
			// The selection listener then updates the page buttons.
			viewer.getTree().getDisplay().asyncExec(new Runnable() {
				public void run() {
					viewer.setSelection(new StructuredSelection(viewer
							.getTree().getItem(0).getData()));
				}
			});
		}
	}

	public Control getControl() {
		return viewer.getControl();
	}

	public ClientBlueprint getSelectedBlueprint() {
		return (ClientBlueprint) ((IStructuredSelection) viewer.getSelection())
				.getFirstElement();
	}

	/**
	 * The page is complete once any blueprint is selected.
	 */
	public boolean isPageComplete() {
		return !((IStructuredSelection) viewer.getSelection()).isEmpty();
	}

	/**
	 * Takes the realm ID from any one element of the input set, so an empty set throws
	 * NoSuchElementException.
	 */
	public int getRealmID() {
		@SuppressWarnings("unchecked")
		Set<ClientBlueprint> blueprints = (Set<ClientBlueprint>) viewer
				.getInput();
		return blueprints.iterator().next().getRealmID();
	}

	public void setControlsEnabled(boolean state) {
		viewer.getTree().setEnabled(state);
	}
}
