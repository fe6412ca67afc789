package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.properties.BinaryCache;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.InstallerScope;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The product's branding: its id, its default property scope and the slide
 * show shown while profiles resolve and install.
 */
public final class BrandingServices {

	public static final String PRODUCT_PROPERTY = "com.privavik.pulse.client.branding.product"; //$NON-NLS-1$
	public static final String DEFAULT_PRODUCT = "pulse"; //$NON-NLS-1$
	private static final String SLIDE_PREFIX = "com.privavik.pulse.launcher.slideshow."; //$NON-NLS-1$

	private static final BrandingServices DEFAULT = new BrandingServices();
	private static volatile PropertyScope scope;

	private BrandingServices() {
	}

	public static BrandingServices getDefault() {
		return DEFAULT;
	}

	/** @return the product id: bootstrap setting {@value #PRODUCT_PROPERTY}, default {@code pulse} */
	public static String getProductId() {
		return PulseClientProperties.getProperty(PRODUCT_PROPERTY, DEFAULT_PRODUCT);
	}

	/** Sets the default scope, the parent of blueprint scopes. */
	public static void setScope(PropertyScope defaultScope) {
		scope = defaultScope;
	}

	/** @return the scope set with {@link #setScope}, else the installer scope of the product */
	public static PropertyScope getScope() {
		PropertyScope s = scope;
		return s != null ? s : new InstallerScope(getProductId());
	}

	/**
	 * The slides named by the properties {@code …slideshow.N.image} and
	 * {@code …slideshow.N.text} (N = 0, 1, 2, … up to the first gap after 1).
	 *
	 * @return an iterator that cycles through the slides; empty when there are none
	 */
	public SlideShowIterator getSlideShowIterator(PropertyScope propertyScope) {
		List<Slide> slides = new ArrayList<>();
		for (int n = 0;; n++) {
			String image = PropertyServices.getStringProperty(SLIDE_PREFIX + n + ".image", propertyScope); //$NON-NLS-1$
			String text = PropertyServices.getStringProperty(SLIDE_PREFIX + n + ".text", propertyScope); //$NON-NLS-1$
			if (image == null && text == null) {
				if (n == 0) {
					continue;
				}
				break;
			}
			slides.add(new Slide(text, image));
		}
		return new SlideShowIterator(slides);
	}

	/** One slide: a caption and an image (by resource name); either may be null. */
	public static final class Slide {
		private final String text;
		private final String imageName;

		public Slide(String text, String imageName) {
			this.text = text;
			this.imageName = imageName;
		}

		public String getText() {
			return text;
		}

		/** @return the image bytes from the binary cache, or null */
		public byte[] getImageData() {
			return BinaryCache.getBinary(imageName);
		}
	}

	/** Cycles through the slides, starting again after the last one. */
	public static final class SlideShowIterator implements Iterator<Slide> {
		private final List<Slide> slides;
		private int next;

		SlideShowIterator(List<Slide> slides) {
			this.slides = slides;
		}

		@Override
		public boolean hasNext() {
			return !slides.isEmpty();
		}

		@Override
		public Slide next() {
			if (slides.isEmpty()) {
				throw new NoSuchElementException();
			}
			Slide slide = slides.get(next);
			next = (next + 1) % slides.size();
			return slide;
		}
	}
}
