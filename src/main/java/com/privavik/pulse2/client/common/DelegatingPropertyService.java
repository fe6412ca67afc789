package com.privavik.pulse2.client.common;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

/**
 * Looks up settings for code that has no scope of its own: in the scope set
 * with {@link #setScope} through {@link PropertyServices}, and when that has no
 * value, in the bootstrap settings ({@link PulseClientProperties}).
 */
public final class DelegatingPropertyService {

	private static final DelegatingPropertyService INSTANCE = new DelegatingPropertyService();

	private volatile PropertyScope scope;

	private DelegatingPropertyService() {
	}

	public static DelegatingPropertyService getInstance() {
		return INSTANCE;
	}

	public void setScope(PropertyScope scope) {
		this.scope = scope;
	}

	public String getStringProperty(String key, String defaultValue) {
		return getStringProperty(key, null, defaultValue);
	}

	private String getStringProperty(String key, PropertyScope scope, String defaultValue) {
		String value = PropertyServices.getStringProperty(key, scope == null ? this.scope : scope, null);
		return value != null ? value : PulseClientProperties.getProperty(key, defaultValue);
	}

	public boolean getBooleanProperty(String key, PropertyScope scope, boolean defaultValue) {
		String value = getStringProperty(key, scope, null);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
