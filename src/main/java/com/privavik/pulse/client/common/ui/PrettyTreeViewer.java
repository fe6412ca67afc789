/*
 * Draws each tree row as two lines: the item's text in its own font, then a description from the
 * label provider in the tree's font, with the item's image centred vertically on the left. The
 * constructor hooks one listener to SWT's owner-draw events. MeasureItem sizes the row for both
 * lines, EraseItem stops native text drawing, and PaintItem draws the image and text.
 */
package com.privavik.pulse.client.common.ui;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A tree viewer whose rows show the label and, in a second line, a
 * description from the label provider (see {@link IDescriptionProvider}).
 */
public class PrettyTreeViewer extends TreeViewer {

	/** Implemented by label providers that give a second line per row. */
	public interface IDescriptionProvider {
		String getDescription(Object element);
	}

	private static final int MARGIN = 4;

	public PrettyTreeViewer(Composite parent, int style) {
		super(parent, style | SWT.FULL_SELECTION);
		Listener painter = new Listener() {
			public void handleEvent(Event event) {
				switch (event.type) {
				case SWT.MeasureItem:
					measure(event);
					break;
				case SWT.EraseItem:
					// Clearing FOREGROUND keeps SWT's background and selection drawing but stops
					// it from drawing the item text, which paint draws itself.
					event.detail &= ~SWT.FOREGROUND;
					break;
				case SWT.PaintItem:
					paint(event);
					break;
				}
			}
		};
		getTree().addListener(SWT.MeasureItem, painter);
		getTree().addListener(SWT.EraseItem, painter);
		getTree().addListener(SWT.PaintItem, painter);
	}

	private String getDescriptionOf(Object element) {
		IBaseLabelProvider provider = getLabelProvider();
		// An empty description lets measure and paint run unchanged with label providers that give
		// no second line.
		if (element == null || !(provider instanceof IDescriptionProvider)) {
			return ""; //$NON-NLS-1$
		}
		String description = ((IDescriptionProvider) provider).getDescription(element);
		return description == null ? "" : description; //$NON-NLS-1$
	}

	private int imageWidth(TreeItem item) {
		Image image = item.getImage();
		return image == null ? 0 : image.getBounds().width + MARGIN;
	}

	private void measure(Event event) {
		TreeItem item = (TreeItem) event.item;
		GC gc = event.gc;
		gc.setFont(item.getFont());
		Point title = gc.textExtent(item.getText());
		gc.setFont(getTree().getFont());
		Point description = gc.textExtent(getDescriptionOf(item.getData()));
		// For a 16-pixel image, an 80-pixel title and a 120-pixel description, the width is 20 +
		// 120 + 8 = 148.
		event.width = imageWidth(item) + Math.max(title.x, description.x) + 2 * MARGIN;
		// Math.max keeps the tree's own row height when it is already taller than both lines.
		event.height = Math.max(event.height, title.y + description.y + MARGIN);
	}

	private void paint(Event event) {
		TreeItem item = (TreeItem) event.item;
		GC gc = event.gc;
		int x = event.x + MARGIN;
		Image image = item.getImage();
		if (image != null) {
			Rectangle bounds = image.getBounds();
			gc.drawImage(image, x, event.y + (event.height - bounds.height) / 2);
			x += bounds.width + MARGIN;
		}
		gc.setFont(item.getFont());
		int titleHeight = gc.textExtent(item.getText()).y;
		gc.drawText(item.getText(), x, event.y + MARGIN / 2, true);
		gc.setFont(getTree().getFont());
		// Selected rows keep the foreground colour the GC already has, so only unselected rows get
		// a dark grey description.
		if ((event.detail & SWT.SELECTED) == 0) {
			gc.setForeground(getTree().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		}
		// The description starts one title height below the title's top.
		gc.drawText(getDescriptionOf(item.getData()), x, event.y + MARGIN / 2 + titleHeight, true);
	}
}
