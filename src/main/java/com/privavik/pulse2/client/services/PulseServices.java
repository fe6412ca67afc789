package com.privavik.pulse2.client.services;

import com.privavik.pulse2.client.common.PulseClientProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The client's connection to the Pulse server and the signed-in user. A command is POSTed to
 * {@code <server url><command>} with its arguments as properties text; the reply is properties text too.
 */
public class PulseServices {

	public static final String SERVER_URL_PROPERTY = PulseClientProperties.SERVER_URL;
	public static final String CONNECTION_FAILURE = "Failure contacting Pulse server"; //$NON-NLS-1$
	private static final String PLUGIN_ID = "com.privavik.pulse2.client.common.provisioning"; //$NON-NLS-1$
	private static final Logger LOGGER = Logger.getLogger(PulseServices.class.getName());

	private static PulseServices instance;
	private static boolean initialized;

	private final String serverURL;
	private volatile boolean offline;
	private volatile String userID;
	private volatile String displayName;

	/** @param serverURL ends with a slash */
	private PulseServices(String serverURL) {
		this.serverURL = serverURL;
	}

	public static synchronized boolean isInitialized() {
		return initialized;
	}

	/**
	 * Starts the services against the configured server (replacing any earlier start). Never throws for an
	 * unreachable server: the services are then offline.
	 */
	public static void initialize(IPulseInitializationCallback callback) {
		PulseServices services = new PulseServices(PulseClientProperties.getServerURL());
		callback.getProgressMonitor().beginTask("", 2); //$NON-NLS-1$
		CoreException failure = null;
		try {
			if (callback.beforeConnect(services.serverURL)) {
				callback.getProgressMonitor().worked(1);
				Properties args = new Properties();
				args.setProperty("scope", "system"); //$NON-NLS-1$ //$NON-NLS-2$
				services.call("properties", args); //$NON-NLS-1$
			} else {
				services.offline = true;
			}
		} catch (CoreException e) {
			failure = e;
			services.offline = true;
			LOGGER.log(Level.WARNING, "Pulse server " + services.serverURL + " not available: " //$NON-NLS-1$ //$NON-NLS-2$
					+ e.getStatus().getMessage());
		}
		synchronized (PulseServices.class) {
			instance = services;
			initialized = true;
		}
		callback.getProgressMonitor().done();
		callback.initialized(services, failure);
	}

	/** The services; before {@link #initialize} a not yet initialized instance for the configured server. */
	public static synchronized PulseServices getInstance() {
		if (instance == null) {
			instance = new PulseServices(PulseClientProperties.getServerURL());
		}
		return instance;
	}

	/** True when the server could not be reached (last contact failed) or was not contacted at start. */
	public boolean isOffline() {
		return offline;
	}

	public String getServerURL() {
		return serverURL;
	}

	/**
	 * Runs a server command. Reply status 200 = success; other statuses fail with the reply's "error" text; a
	 * server that cannot be reached fails with "Failure contacting Pulse server" and makes the services offline.
	 */
	public Properties call(String command, Properties args) throws CoreException {
		HttpURLConnection connection = null;
		int code;
		Properties reply = new Properties();
		try {
			connection = (HttpURLConnection) new URL(serverURL + command).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(60000);
			connection.setRequestMethod("POST"); //$NON-NLS-1$
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/plain; charset=ISO-8859-1"); //$NON-NLS-1$ //$NON-NLS-2$
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			(args == null ? new Properties() : args).store(body, null);
			try (OutputStream out = connection.getOutputStream()) {
				body.writeTo(out);
			}
			code = connection.getResponseCode();
			InputStream in = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
			if (in != null) {
				try (InputStream stream = in) {
					reply.load(stream);
				}
			}
		} catch (IOException e) {
			offline = true;
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, CONNECTION_FAILURE, e));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		offline = false;
		if (code != HttpURLConnection.HTTP_OK) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, code,
					reply.getProperty("error", command + " failed with HTTP status " + code), null)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return reply;
	}

	/** The signed-in user's id, or null when nobody is signed in (anonymous). */
	public String getUserID() {
		return userID;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setUser(String userID, String displayName) {
		this.userID = userID;
		this.displayName = displayName;
	}
}
