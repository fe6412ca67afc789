/*
 * Draws a slide show on a double-buffered canvas. setIterator starts with the first slide, and
 * each later slide is shown by a display timer that schedule re-arms after every change while the
 * iterator has more. Only one image is held at a time: showNext builds the next one before
 * disposing the previous, and the dispose listener cancels the timer and frees the last image.
 * When the iterator runs out, the last slide stays on screen.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.launcher.model.BrandingServices.Slide;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows the branding slides one after another: a caption line above an image.
 * The slides change on a UI timer; the control disposes the images it made.
 */
public class SlideShowControl extends Canvas {

	public static final int DEFAULT_DELAY = 6000;
	private static final int CAPTION_HEIGHT = 20;

	/**
	 * Runs on the UI thread; the check covers a timer that fires after the canvas is gone.
	 */
	private final Runnable timer = () -> {
		if (!isDisposed()) {
			showNext();
		}
	};

	private Iterator<Slide> iterator;
	private int delay = DEFAULT_DELAY;
	private String caption;
	private Image image;

	public SlideShowControl(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		addPaintListener(e -> paint(e.gc));
		addDisposeListener(e -> {
			getDisplay().timerExec(-1, timer);
			if (image != null) {
				image.dispose();
				image = null;
			}
		});
	}

	/** Starts showing the slides of the iterator (null or empty: nothing). */
	public void setIterator(Iterator<Slide> slides) {
		checkWidget();
		iterator = slides;
		showNext();
	}

	/** @param delay milliseconds each slide is shown; -1 (or 0) for the default */
	public void setSlideDelay(int delay) {
		checkWidget();
		this.delay = delay > 0 ? delay : DEFAULT_DELAY;
		schedule();
	}

	private void showNext() {
		Image old = image;
		image = null;
		caption = null;
		if (iterator != null && iterator.hasNext()) {
			Slide slide = iterator.next();
			caption = slide.getText();
			image = createImage(slide.getImageData());
		}
		if (old != null) {
			old.dispose();
		}
		redraw();
		schedule();
	}

	private void schedule() {
		// Cancelling first, with a negative delay, leaves only one run pending when the delay
		// changes or a slide is shown early.
		getDisplay().timerExec(-1, timer);
		if (iterator != null && iterator.hasNext()) {
			getDisplay().timerExec(delay, timer);
		}
	}

	private Image createImage(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			return new Image(getDisplay(), new ByteArrayInputStream(data));
		} catch (SWTException e) {
			Logger.getLogger(SlideShowControl.class.getName()).log(Level.WARNING, "Slide image cannot be shown", e); //$NON-NLS-1$
			return null;
		}
	}

	private void paint(GC gc) {
		Rectangle area = getClientArea();
		if (caption != null) {
			gc.drawText(caption, 4, 2, true);
		}
		if (image != null) {
			Rectangle bounds = image.getBounds();
			// The image is only shrunk, never enlarged, and sits centred below the caption band. A
			// 600x300 image on a 300x170 area gets room 150 and scale 0.5, and is drawn 300x150 at
			// x 0, y 20. Math.max(1, ...) avoids dividing by zero.
			int room = Math.max(0, area.height - CAPTION_HEIGHT);
			double scale = Math.min(1.0, Math.min((double) area.width / Math.max(1, bounds.width),
					(double) room / Math.max(1, bounds.height)));
			int width = (int) (bounds.width * scale);
			int height = (int) (bounds.height * scale);
			if (width > 0 && height > 0) {
				gc.drawImage(image, 0, 0, bounds.width, bounds.height, (area.width - width) / 2, CAPTION_HEIGHT,
						width, height);
			}
		}
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// With no image, the preferred size is 300 wide by 170 high (150 plus the caption band).
		Rectangle bounds = image != null ? image.getBounds() : new Rectangle(0, 0, 300, 150);
		int width = wHint != SWT.DEFAULT ? wHint : bounds.width;
		int height = hHint != SWT.DEFAULT ? hHint : bounds.height + CAPTION_HEIGHT;
		return new Point(width, height);
	}
}
