/*
 * Stand-in for the Pulse server (the real server is not part of this project).
 *
 * A small JDK-only HTTP server for the launcher's runs and tests:
 *   java stubs/pulse-server/PulseServer.java <port> <data dir>
 * Every command is a POST to /<command> whose body and reply are java.util.Properties text;
 * a GET (or HEAD) of /site/<path> answers the file under the data dir's site/ (404 for a missing one).
 * HTTP 200 means success; any other status carries the reason in the reply's "error" property.
 * Every reply is computed from the plain files in the data dir, and changes are written back:
 *   users.properties        <email>.displayName, <email>.password
 *   scopes/<scope>.properties   property overrides per scope
 *   invitations.properties  <id>.inviter, <id>.inviteeName, <id>.inviteeEmails, <id>.blueprint
 *   blueprints/<id>.properties, catalog.properties, site/ (p2 update site), reports/<n>.properties
 * In every reply value "${server}" is replaced by this server's own http URL (http://<loopback address>:<port>).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

public class PulseServer {

	/** A failed command: the HTTP status and the reason sent back as "error". */
	static class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final File data;
	private final String serverURI;

	PulseServer(File data, String serverURI) {
		this.data = data.getAbsoluteFile();
		this.serverURI = serverURI;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java PulseServer.java <port> <data dir>");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		File data = new File(args[1]);
		if (!data.isDirectory()) {
			System.err.println("no such data dir: " + data);
			System.exit(2);
		}
		InetAddress loopback = InetAddress.getLoopbackAddress();
		PulseServer server = new PulseServer(data, "http://" + loopback.getHostAddress() + ":" + port);
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
		http.createContext("/", server::handle);
		http.start(); // default executor: one request at a time, so file updates never overlap
		System.out.println("Pulse server stand-in listening on " + port);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Properties reply;
		int code = 200;
		String command = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
		if (command.startsWith("site/") && !"POST".equals(exchange.getRequestMethod())) {
			serveSiteFile(exchange, command);
			return;
		}
		try (InputStream in = exchange.getRequestBody()) {
			if (!"POST".equals(exchange.getRequestMethod())) {
				throw new Failure(405, "Commands are sent with POST");
			}
			Properties args = new Properties();
			args.load(new StringReader(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1)));
			reply = dispatch(command, args);
		} catch (Failure f) {
			code = f.code;
			reply = error(f.getMessage());
		} catch (RuntimeException | IOException e) {
			code = 500;
			reply = error(e.toString());
		}
		Properties expanded = new Properties();
		reply.forEach((k, v) -> expanded.put(k, ((String) v).replace("${server}", serverURI)));
		byte[] body = text(expanded).getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		System.out.println(command + " -> " + code);
	}

	/** the update site's static files, for p2's http transport */
	private void serveSiteFile(HttpExchange exchange, String path) throws IOException {
		File file = new File(data, path);
		boolean found = file.isFile() && !path.contains("..");
		long length = found ? file.length() : -1;
		if (found) {
			exchange.getResponseHeaders().set("Last-Modified",
					DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
		}
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(found ? 200 : 404, head || length == 0 ? -1 : length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (found && !head) {
				Files.copy(file.toPath(), out);
			}
		}
		System.out.println(exchange.getRequestMethod() + " " + path + " -> " + (found ? 200 : 404));
	}

	private Properties dispatch(String command, Properties args) throws Failure, IOException {
		switch (command) {
		case "properties":
			return load(new File(data, "scopes/" + name(required(args, "scope")) + ".properties"));
		case "login":
			return login(required(args, "email"), required(args, "password"));
		case "register":
			return register(required(args, "email"), required(args, "displayName"), required(args, "password"));
		case "resetPassword":
			return props("result", registered(required(args, "email")) ? "SUCCESS" : "EMAIL_NOT_REGISTERED");
		case "blueprints":
			return props("ids", String.join(",", blueprintsOf(required(args, "user"))));
		case "blueprint":
			return blueprint(required(args, "id"));
		case "saveBlueprint":
			return saveBlueprint(required(args, "id"), args);
		case "catalog":
			return catalog();
		case "invitation":
			return invitation(required(args, "id"));
		case "acceptInvitation":
			return acceptInvitation(required(args, "id"), required(args, "user"));
		case "errorReport":
			return errorReport(args);
		default:
			throw new Failure(404, "Unknown command: " + command);
		}
	}

	private Properties login(String email, String password) throws Failure, IOException {
		Properties users = load(new File(data, "users.properties"));
		if (!password.equals(users.getProperty(key(email) + ".password"))) {
			throw new Failure(403, "The e-mail address or the password is not correct");
		}
		return props("userID", key(email), "displayName", users.getProperty(key(email) + ".displayName", email));
	}

	private Properties register(String email, String displayName, String password) throws Failure, IOException {
		if (!email.matches("[^@\\s]+@[^@\\s]+")) {
			throw new Failure(400, "Not an e-mail address: " + email);
		}
		File file = new File(data, "users.properties");
		Properties users = load(file);
		if (users.getProperty(key(email) + ".password") != null) {
			throw new Failure(409, "An account for " + email + " already exists");
		}
		users.setProperty(key(email) + ".displayName", displayName);
		users.setProperty(key(email) + ".password", password);
		save(file, users);
		return props("userID", key(email), "displayName", displayName);
	}

	private boolean registered(String email) throws IOException {
		return load(new File(data, "users.properties")).getProperty(key(email) + ".password") != null;
	}

	private List<String> blueprintsOf(String user) throws IOException {
		List<String> ids = new ArrayList<>();
		File[] files = new File(data, "blueprints").listFiles((dir, n) -> n.endsWith(".properties"));
		for (File f : files == null ? new File[0] : files) {
			if (list(load(f).getProperty("members")).contains(key(user))) {
				ids.add(f.getName().substring(0, f.getName().length() - ".properties".length()));
			}
		}
		ids.sort(null);
		return ids;
	}

	private Properties blueprint(String id) throws Failure, IOException {
		File file = new File(data, "blueprints/" + name(id) + ".properties");
		if (!file.isFile()) {
			throw new Failure(404, "No blueprint " + id);
		}
		return load(file);
	}

	private Properties saveBlueprint(String id, Properties blueprint) throws Failure, IOException {
		Properties stored = new Properties();
		// keep the files independent of the port the server runs on
		blueprint.forEach((k, v) -> stored.put(k, ((String) v).replace(serverURI, "${server}")));
		save(new File(data, "blueprints/" + name(id) + ".properties"), stored);
		return props("id", id);
	}

	private Properties catalog() throws IOException {
		Properties catalog = load(new File(data, "catalog.properties"));
		for (String sw : list(catalog.getProperty("ids"))) {
			String icon = catalog.getProperty(sw + ".icon");
			File file = icon == null ? null : new File(data, icon);
			if (file != null && file.isFile()) {
				catalog.setProperty(sw + ".image", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
			}
		}
		return catalog;
	}

	private Properties invitation(String id) throws Failure, IOException {
		Properties all = load(new File(data, "invitations.properties"));
		if (all.getProperty(id + ".blueprint") == null) {
			throw new Failure(404, "No invitation " + id);
		}
		boolean registered = false;
		for (String email : list(all.getProperty(id + ".inviteeEmails"))) {
			registered |= registered(email);
		}
		Properties reply = props("id", id, "registered", Boolean.toString(registered));
		for (String field : new String[] { "inviter", "inviteeName", "inviteeEmails", "blueprint" }) {
			reply.setProperty(field, all.getProperty(id + "." + field, ""));
		}
		return reply;
	}

	private Properties acceptInvitation(String id, String user) throws Failure, IOException {
		String blueprintID = invitation(id).getProperty("blueprint");
		if (!registered(user)) {
			throw new Failure(403, "Only registered users can accept an invitation");
		}
		File file = new File(data, "blueprints/" + name(blueprintID) + ".properties");
		Properties blueprint = blueprint(blueprintID);
		Set<String> members = list(blueprint.getProperty("members"));
		if (members.add(key(user))) {
			blueprint.setProperty("members", String.join(",", members));
			save(file, blueprint);
		}
		return props("blueprint", blueprintID);
	}

	private Properties errorReport(Properties report) throws Failure, IOException {
		required(report, "type");
		File dir = new File(data, "reports");
		dir.mkdirs();
		int n = 1;
		while (new File(dir, n + ".properties").exists()) {
			n++;
		}
		report.setProperty("received", Instant.now().toString());
		save(new File(dir, n + ".properties"), report);
		return props("id", Integer.toString(n));
	}

	private static String required(Properties args, String name) throws Failure {
		String value = args.getProperty(name);
		if (value == null || value.trim().isEmpty()) {
			throw new Failure(400, "Missing " + name);
		}
		return value.trim();
	}

	/** e-mail addresses are compared without case */
	private static String key(String email) {
		return email.trim().toLowerCase();
	}

	/** a file name taken from a request: no path separators */
	private static String name(String id) throws Failure {
		if (id.contains("/") || id.contains("\\") || id.startsWith(".")) {
			throw new Failure(400, "Bad id: " + id);
		}
		return id;
	}

	private static Set<String> list(String commaList) {
		Set<String> items = new LinkedHashSet<>();
		for (String item : commaList == null ? new String[0] : commaList.split(",")) {
			if (!item.trim().isEmpty()) {
				items.add(item.trim());
			}
		}
		return items;
	}

	private static Properties props(String... keysAndValues) {
		Properties p = new Properties();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return p;
	}

	private static Properties error(String message) {
		return props("error", message == null ? "Failure" : message);
	}

	private static Properties load(File file) throws IOException {
		Properties p = new Properties();
		if (file.isFile()) {
			try (InputStream in = Files.newInputStream(file.toPath())) {
				p.load(in);
			}
		}
		return p;
	}

	/** properties text, one entry a line, sorted, without the date comment */
	private static String text(Properties p) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(); // escapes non-ASCII characters
		p.store(out, null);
		return Arrays.stream(out.toString(StandardCharsets.ISO_8859_1).split("\\R"))
				.filter(line -> !line.isEmpty() && !line.startsWith("#")).sorted().map(line -> line + "\n")
				.collect(Collectors.joining());
	}

	private static void save(File file, Properties p) throws IOException {
		file.getParentFile().mkdirs();
		File tmp = new File(file.getPath() + ".tmp");
		Files.write(tmp.toPath(), text(p).getBytes(StandardCharsets.ISO_8859_1));
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
