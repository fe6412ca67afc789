/*
 * Gives profile rows a bold title, falling back to the primary ID when the branding has no title,
 * and shows the branding description as the second line. Other elements get the plain
 * LabelProvider text and no description.
 */
package com.privavik.pulse2.client.launcher.ui.providers;

import com.privavik.pulse.client.common.ui.PrettyTreeViewer;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

/**
 * Labels profiles in a {@link PrettyTreeViewer}: the title in bold, the
 * description beneath it.
 */
public class BlueprintPrettyTreeLabelProvider extends LabelProvider implements IFontProvider,
		PrettyTreeViewer.IDescriptionProvider {

	private final Font boldFont;

	public BlueprintPrettyTreeLabelProvider(PrettyTreeViewer viewer) {
		// The tree's own font data is copied with bold added, so the bold font matches its size
		// and face. The provider owns the font and frees it in dispose.
		FontData[] fontData = viewer.getTree().getFont().getFontData();
		for (FontData data : fontData) {
			data.setStyle(data.getStyle() | SWT.BOLD);
		}
		boldFont = new Font(viewer.getTree().getDisplay(), fontData);
	}

	@Override
	public String getText(Object element) {
		if (element instanceof ClientBlueprint) {
			String title = ((ClientBlueprint) element).getBranding().getTitle();
			return title != null ? title : ((ClientBlueprint) element).getPrimaryID();
		}
		return super.getText(element);
	}

	public String getDescription(Object element) {
		return element instanceof ClientBlueprint ? ((ClientBlueprint) element).getBranding().getDescription() : null;
	}

	public Font getFont(Object element) {
		// Every row gets the bold font.
		return boldFont;
	}

	@Override
	public void dispose() {
		boldFont.dispose();
		super.dispose();
	}
}
