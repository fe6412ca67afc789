/*
 * Decides which tree nodes stay visible while a search text is set. setSearchText stores the text,
 * the viewer whose label and content providers are consulted, and two sets of elements that are
 * always shown. select then keeps a node when it is in either set, when it or any ancestor
 * matches, or when any descendant matches. Matching is a case-insensitive substring test on the
 * label.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import java.util.Locale;
import java.util.Set;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * The catalog page's search: shows the nodes whose label contains the search
 * text, the groups leading to them, everything beneath a matching group, and
 * the software already chosen.
 */
public class CatalogViewFilter extends ViewerFilter {

	private String searchText;
	private TreeViewer viewer;
	private Set<Object> unmodifiable;
	private Set<Object> existing;

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(TreeViewer viewer, String text, Set<Object> unmodifiable, Set<Object> existing) {
		this.viewer = viewer;
		this.searchText = text;
		this.unmodifiable = unmodifiable;
		this.existing = existing;
	}

	@Override
	public boolean select(Viewer v, Object parentElement, Object element) {
		// A blank search, or no viewer yet, keeps every node; the two sets are only read past this
		// check.
		if (searchText == null || searchText.trim().length() == 0 || viewer == null) {
			return true;
		}
		if (existing.contains(element) || unmodifiable.contains(element) || matchesOrAbove(element)) {
			return true;
		}
		return matchesBelow(element);
	}

	private boolean matches(Object element) {
		String label = ((ILabelProvider) viewer.getLabelProvider()).getText(element);
		// Both sides are trimmed and lowercased with Locale.ROOT, so the search " Tools " matches
		// the label "Hello Tools".
		return label != null && label.toLowerCase(Locale.ROOT).contains(searchText.trim().toLowerCase(Locale.ROOT));
	}

	private boolean matchesOrAbove(Object element) {
		ITreeContentProvider content = (ITreeContentProvider) viewer.getContentProvider();
		for (Object node = element; node != null; node = content.getParent(node)) {
			if (matches(node)) {
				return true;
			}
		}
		return false;
	}

	private boolean matchesBelow(Object element) {
		ITreeContentProvider content = (ITreeContentProvider) viewer.getContentProvider();
		if (content.hasChildren(element)) {
			for (Object child : content.getChildren(element)) {
				if (matches(child) || matchesBelow(child)) {
					return true;
				}
			}
		}
		return false;
	}
}
