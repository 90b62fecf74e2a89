package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's own server, which can't be had. Plain JDK HTTP server on
 * 127.0.0.1: accounts, tokens, a file tree per mount with versions, recycle bin, favourites, locks,
 * updates log, contacts, discussions, uploads, downloads and the web pages the app opens. State is
 * kept in DATA_DIR/state.json and DATA_DIR/blobs/; a fresh DATA_DIR is filled from seed.json.
 * Run: StubServer PORT [DATA_DIR]. Tests: start() / stop().
 */
public class StubServer implements HttpHandler {
	static final Gson G = new GsonBuilder().disableHtmlEscaping().create();
	static final SecureRandom RND = new SecureRandom();
	static final String[] ACTS = { "Upload", "Edit", "New folder", "Rename", "Move", "Copy", "Delete", "Restore",
			"Delete forever", "Lock", "Unlock", "Discuss" };
	static final String[] VERBS = { "uploaded", "updated", "created folder", "renamed", "moved", "copied", "deleted",
			"restored", "deleted forever", "locked", "unlocked", "commented on" };
	private static StubServer running;

	static class User { int id, mount, orgId, type = 2; String username, email, salt, pwd, title = "", phone = "", pushId = ""; }
	static class Org { int id, mount; String name; }
	static class Group { int id; String name; List<Integer> members = new ArrayList<>(); }
	static class Ver { int version, member; String hash; long size, time; }
	static class Node { String path; boolean dir; List<Ver> vers = new ArrayList<>(); int lock, lockBy, deletedBy; long deleted; Set<Integer> fav = new HashSet<>(); }
	static class UFile { String path, hash; boolean dir; long size; }
	static class Upd { int mount, member, act; long time; String text; List<UFile> files = new ArrayList<>(); }
	static class Remind { int id, mount, member, task; String path, text, members; long time; }
	static class Link { int mount; String path; long expires; }
	static class Tok { int user; long expires; Tok(int user, long expires) { this.user = user; this.expires = expires; } }
	static class Db {
		int nextId = 1000; long tokenTtl = 7200, capacity; String clientVersion = "", clientPath = "";
		JsonArray menu = new JsonArray();
		Org org; List<User> users = new ArrayList<>(); List<Group> groups = new ArrayList<>();
		Map<Integer, Map<String, Node>> mounts = new HashMap<>();
		Map<Integer, Map<String, List<Node>>> bins = new HashMap<>();
		List<Upd> updates = new ArrayList<>(); List<Remind> reminds = new ArrayList<>();
		Map<String, Link> links = new HashMap<>();
		Map<String, Map<String, Integer>> shares = new HashMap<>();
		Map<String, Tok> access = new HashMap<>(), refresh = new HashMap<>(), keys = new HashMap<>(),
				pendingKeys = new HashMap<>(), resets = new HashMap<>();
	}
	/** A file announced by /m/file/add, waiting for its content. */
	static class Up { int user, mount; String path, hash, pathhash; long size; }
	static class Session { Up up; long got; File tmp; }
	static class Loc { final int mount; final String path; Loc(int mount, String path) { this.mount = mount; this.path = path; } }
	static class Fail extends RuntimeException { final int code; Fail(int code, String msg) { super(msg); this.code = code; } }

	final File dir, blobs;
	final HttpServer http;
	Db db;
	String saved = "";
	final Map<String, Up> pending = new HashMap<>();
	final Map<String, Session> sessions = new HashMap<>();

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: StubServer PORT [DATA_DIR]");
			System.exit(2);
		}
		StubServer s = new StubServer(new File(args.length > 1 ? args[1] : "stub-data"), Integer.parseInt(args[0]));
		System.out.println("StubServer on http://127.0.0.1:" + s.http.getAddress().getPort() + " data " + s.dir);
	}

	/** Starts a fresh server (seed data, temporary folder) on a free loopback port; returns "127.0.0.1:PORT". */
	public static synchronized String start() throws IOException {
		stop();
		running = new StubServer(Files.createTempDirectory("stubserver").toFile(), 0);
		return "127.0.0.1:" + running.http.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (running != null) {
			running.http.stop(0);
			rm(running.dir);
			running = null;
		}
	}

	StubServer(File dir, int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		this.dir = dir;
		blobs = new File(dir, "blobs");
		blobs.mkdirs();
		File state = new File(dir, "state.json");
		if (state.exists()) {
			db = G.fromJson(Files.readString(state.toPath()), Db.class);
		} else {
			seed(new File(System.getProperty("stub.seed", "stubs/server/seed.json")));
		}
		save();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	// ---- requests and replies ----

	static class Req {
		String method, path, base, token, sid;
		Map<String, String> p = new HashMap<>();
		HttpExchange ex;
		byte[] body;
		User u;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getPath();
			parse(ex.getRequestURI().getRawQuery());
			body = ex.getRequestBody().readAllBytes();
			if (h("Content-Type").startsWith("application/x-www-form-urlencoded")) {
				parse(new String(body, StandardCharsets.UTF_8));
			}
			base = "http://" + (h("Host").isEmpty() ? "127.0.0.1" : h("Host"));
			token = h("x-gk-token").isEmpty() ? s("token") : h("x-gk-token");
			for (String c : h("Cookie").split(";")) {
				if (c.trim().startsWith("sid=")) sid = c.trim().substring(4);
			}
		}

		void parse(String q) {
			if (q == null) return;
			for (String kv : q.split("&")) {
				int i = kv.indexOf('=');
				if (!kv.isEmpty()) p.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
			}
		}

		String h(String name) {
			String v = ex.getRequestHeaders().getFirst(name);
			return v == null ? "" : v;
		}

		String s(String k) {
			String v = p.get(k);
			return v == null ? "" : v;
		}

		int i(String k) {
			return (int) l(k);
		}

		long l(String k) {
			try {
				return s(k).trim().isEmpty() ? 0 : Long.parseLong(s(k).trim());
			} catch (NumberFormatException e) {
				throw new Fail(400, "bad number: " + k);
			}
		}

		boolean post() {
			return "POST".equals(method);
		}
	}

	static class Resp {
		int code;
		String type;
		byte[] body = new byte[0];
		File file;
		long off, len;
		Map<String, String> hdr = new LinkedHashMap<>();

		Resp(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		void send(HttpExchange ex) throws IOException {
			ex.getResponseHeaders().set("Content-Type", type);
			hdr.forEach(ex.getResponseHeaders()::set);
			long n = file != null ? len : body.length;
			ex.sendResponseHeaders(code, n == 0 ? -1 : n);
			try (OutputStream out = ex.getResponseBody()) {
				if (file == null) {
					out.write(body);
				} else {
					try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
						f.seek(off);
						byte[] b = new byte[65536];
						int r;
						while (n > 0 && (r = f.read(b, 0, (int) Math.min(b.length, n))) > 0) {
							out.write(b, 0, r);
							n -= r;
						}
					}
				}
			}
			ex.close();
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Resp r;
		try {
			Req q = new Req(ex);
			synchronized (this) {
				try {
					r = route(q);
				} catch (Fail f) {
					r = err(f.code, f.getMessage());
				}
				save();
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = err(500, String.valueOf(e));
		}
		r.send(ex);
	}

	static Resp json(int code, JsonElement e) {
		return new Resp(code, "application/json; charset=utf-8", G.toJson(e).getBytes(StandardCharsets.UTF_8));
	}

	static Resp json(JsonElement e) {
		return json(200, e);
	}

	static Resp ok() {
		return json(new JsonObject());
	}

	static Resp err(int code, String msg) {
		return json(code, obj("error_code", code, "error_msg", msg));
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : G.toJsonTree(kv[i + 1]));
		}
		return o;
	}

	Resp route(Req q) throws Exception {
		switch (q.path) {
		case "/oauth/token": return token(q);
		case "/m/account/register": return register(q);
		case "/m/client/version": return version(q);
		case "/m/client/apk": return new Resp(200, "application/vnd.android.package-archive", ("stand-in APK " + db.clientVersion).getBytes(StandardCharsets.UTF_8));
		case "/m/avatar": return avatar(q);
		case "/account/mobile_login": return loginPage(q, "/account/mobile_login");
		case "/account/other_login": return loginPage(q, "/account/other_login");
		case "/account/other_login_finish": return otherLoginFinish(q);
		case "/account/mobile_find_password": return findPassword(q);
		case "/account/sso": return sso(q);
		case "/qr/m": return memberCard(q);
		case "/qr/f": return publicLink(q);
		case "/upload/upload_part": return uploadPart(q);
		case "/upload/upload_finish": return uploadFinish(q);
		case "/upload/upload_abort": return uploadAbort(q);
		}
		if (q.path.startsWith("/qr/") || q.path.startsWith("/storage/")) {
			q.u = tokenUser(q.sid);
			if (q.u == null) return page(401, "Sign-in needed", "<p>Open this page from the app again.</p>");
			switch (q.path) {
			case "/qr/mobile_show_myqr": return page("My QR code", "<p>" + esc(q.u.username) + "</p>" + qrImg(q.base + "/qr/m?id=" + q.u.id));
			case "/qr/mobile_showshareqr": return shareQrPage(q);
			case "/storage/mobile_discuss": return discussPage(q);
			case "/storage/mobile_notice": return noticePage(q);
			}
			return page(404, "Not found", "");
		}
		q.u = tokenUser(q.token);
		if (q.u == null) return err(401, "token");
		User u = q.u;
		switch (q.path) {
		case "/m/account/info": return json(accountInfo(q));
		case "/m/menu/extend": return json(menu(q));
		case "/m/push/bind": u.pushId = q.s("user_id"); return ok();
		case "/m/file/list": return json(list(q));
		case "/m/file/search": return json(search(q));
		case "/m/file/info": return json(info(q));
		case "/m/file/download": return download(q);
		case "/m/thumb": return thumb(q);
		case "/m/file/versions": return json(versions(q));
		case "/m/file/add": return json(add(q));
		case "/m/file/rename": return rename(q);
		case "/m/file/delete":
			for (String p : paths(q)) delete(u, loc(u, q.i("mount_id"), p, false));
			return ok();
		case "/m/file/copy":
		case "/m/file/move": return copyOrMove(q, q.path.endsWith("copy"));
		case "/m/file/lock": return lock(q);
		case "/m/favorites/list": return json(favorites(q));
		case "/m/favorites/add": node(loc(u, q.i("mount_id"), q.s("fullpath"), false)).fav.add(u.id); return ok();
		case "/m/favorites/del": node(loc(u, q.i("mount_id"), q.s("fullpath"), false)).fav.remove(u.id); return ok();
		case "/m/favorites/clear":
			for (int m : visible(u)) m(m).values().forEach(n -> n.fav.remove(u.id));
			return ok();
		case "/m/recycle/list": return json(recycleList(q));
		case "/m/recycle/recover":
			for (String p : paths(q)) recover(u, inBin(u, p));
			return ok();
		case "/m/recycle/delete":
			for (String p : paths(q)) purge(u, inBin(u, p));
			gc();
			return ok();
		case "/m/recycle/clear":
			for (int m : visible(u)) {
				for (String p : new ArrayList<>(bin(m).keySet())) purge(u, new Loc(m, p));
			}
			gc();
			return ok();
		case "/m/updates": return json(updates(q));
		case "/m/updates/filter": return json(updateFilter(q));
		case "/m/contacts": return json(contacts(q));
		case "/m/group/members": return json(groupMembers(q));
		case "/m/member/shares": return json(relativeShares(q));
		case "/m/share/content": return json(shareContent(q));
		case "/m/share/members": return json(shareMembers(q));
		case "/m/share/members_set":
		case "/m/share/members_del": return shareSet(q, q.path.endsWith("set"));
		case "/m/share/cancel": shareOf(q, true).clear(); return ok();
		case "/m/share/quit": shareOf(q, false).remove("m:" + u.id); return ok();
		case "/m/discuss/list": return json(discussions(q));
		case "/m/discuss/add": addRemind(q, loc(u, q.i("mount_id"), q.s("fullpath"), false)); return ok();
		case "/m/gkp/save": return gkpSave(q);
		case "/upload/upload_init": return uploadInit(q);
		}
		return err(404, "no such endpoint: " + q.path);
	}

	// ---- accounts and tokens ----

	Resp token(Req q) {
		User u = null;
		String refresh = null;
		switch (q.s("grant_type")) {
		case "password": u = login(q.s("username"), q.s("password")); break;
		case "key": Tok k = db.keys.get(q.s("key")); u = k == null ? null : user(k.user); break;
		case "refresh_token":
			Tok r = db.refresh.get(q.s("refresh_token"));
			if (r != null) {
				u = user(r.user);
				refresh = q.s("refresh_token");
			}
			break;
		default: return json(400, obj("error", "unsupported_grant_type"));
		}
		if (u == null) return json(400, obj("error", "invalid_grant"));
		db.access.values().removeIf(t -> t.expires < now());
		String access = rnd();
		db.access.put(access, new Tok(u.id, now() + db.tokenTtl));
		if (refresh == null) db.refresh.put(refresh = rnd(), new Tok(u.id, 0));
		return json(obj("access_token", access, "expires_in", db.tokenTtl, "refresh_token", refresh));
	}

	/** The user whose name or email and MD5 password (hex) match, or null. */
	User login(String name, String md5) {
		for (User u : db.users) {
			if (name.equalsIgnoreCase(u.username) || name.equalsIgnoreCase(u.email)) {
				return MessageDigest.isEqual(u.pwd.getBytes(), hashPwd(u.salt, md5).getBytes()) ? u : null;
			}
		}
		return null;
	}

	static String hashPwd(String salt, String md5) {
		return hex("SHA-256", (salt + md5.toLowerCase()).getBytes(StandardCharsets.UTF_8));
	}

	void setPassword(User u, String md5) {
		u.salt = rnd();
		u.pwd = hashPwd(u.salt, md5);
	}

	User tokenUser(String token) {
		Tok t = token == null ? null : db.access.get(token);
		return t == null || t.expires < now() ? null : user(t.user);
	}

	Resp register(Req q) {
		String email = q.s("email").trim(), md5 = q.s("password").toLowerCase();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || !md5.matches("[0-9a-f]{32}")) {
			throw new Fail(400, "an email and a password are needed");
		}
		if (db.users.stream().anyMatch(x -> email.equalsIgnoreCase(x.email) || email.equalsIgnoreCase(x.username))) {
			throw new Fail(400, "this email is already registered");
		}
		User u = new User();
		u.id = db.nextId++;
		u.mount = db.nextId++;
		u.username = u.email = email;
		setPassword(u, md5);
		db.users.add(u);
		return ok();
	}

	Resp version(Req q) {
		boolean newer = !db.clientVersion.isEmpty() && cmpVersion(db.clientVersion, q.s("version")) > 0;
		return json(obj("result", newer ? 0 : 1, "path", newer ? abs(q, db.clientPath) : ""));
	}

	static int cmpVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(lead(i < x.length ? x[i] : ""), lead(i < y.length ? y[i] : ""));
			if (c != 0) return c;
		}
		return 0;
	}

	static int lead(String s) {
		String d = s.replaceAll("^\\D*(\\d*).*$", "$1");
		return d.isEmpty() ? 0 : Integer.parseInt(d);
	}

	JsonObject accountInfo(Req q) {
		User u = q.u;
		Integer t = team(u);
		return obj("id", u.id, "username", u.username, "email", u.email, "photourl", avatarUrl(q, u.id), "mount_id",
				u.mount, "library_id", 0, "org_id", t == null ? 0 : db.org.id, "org_name", t == null ? "" : db.org.name,
				"capacity", db.capacity, "size", used(u.mount, 0), "org_size", t == null ? 0 : used(t, 0),
				"allow_create_org_share", t != null && u.type <= 1 ? 1 : 0);
	}

	JsonArray menu(Req q) {
		JsonArray a = new JsonArray();
		for (JsonElement e : db.menu) {
			JsonObject o = e.getAsJsonObject().deepCopy();
			o.addProperty("url", abs(q, o.get("url").getAsString()));
			a.add(o);
		}
		return a;
	}

	// ---- file tree ----

	Map<String, Node> m(int mount) {
		return db.mounts.computeIfAbsent(mount, k -> new HashMap<>());
	}

	Map<String, List<Node>> bin(int mount) {
		return db.bins.computeIfAbsent(mount, k -> new HashMap<>());
	}

	Integer team(User u) {
		return db.org != null && u.orgId == db.org.id ? db.org.mount : null;
	}

	List<Integer> visible(User u) {
		List<Integer> l = new ArrayList<>(List.of(u.mount));
		if (team(u) != null) l.add(team(u));
		return l;
	}

	boolean isTeam(int mount) {
		return db.org != null && db.org.mount == mount;
	}

	/** Strips "/" at both ends; null for "." or ".." segments. */
	static String norm(String p) {
		StringBuilder b = new StringBuilder();
		for (String s : p.replace('\\', '/').split("/")) {
			if (s.equals(".") || s.equals("..")) return null;
			if (!s.isEmpty()) b.append(b.length() == 0 ? "" : "/").append(s);
		}
		return b.toString();
	}

	static String parent(String p) {
		return p.lastIndexOf('/') < 0 ? "" : p.substring(0, p.lastIndexOf('/'));
	}

	static String name(String p) {
		return p.substring(p.lastIndexOf('/') + 1);
	}

	static String join(String dir, String name) {
		return dir.isEmpty() ? name : dir + "/" + name;
	}

	static boolean under(String p, String root) {
		return p.equals(root) || p.startsWith(root + "/");
	}

	/**
	 * Where a request's mount_id and path point: the team mount when asked for (org_share) or named,
	 * or when the path starts with a team folder; a path that neither holds, at or under a folder whose share
	 * holds the user, is in that folder's mount; otherwise the user's own mount.
	 */
	Loc loc(User u, int mountId, String raw, boolean teamFiles) {
		String p = norm(raw);
		if (p == null) throw new Fail(400, "bad path: " + raw);
		Integer t = team(u);
		if (teamFiles || (t != null && mountId == t)) {
			if (t == null) throw new Fail(403, "this account has no team files");
			return new Loc(t, p);
		}
		if (!m(u.mount).containsKey(p) && (t == null || !m(t).containsKey(p))) {
			for (Map.Entry<String, Map<String, Integer>> e : db.shares.entrySet()) {
				Loc s = shareLoc(e.getKey());
				if (s.mount != u.mount && (mountId == 0 || mountId == u.mount || mountId == s.mount) && under(p, s.path)
						&& holds(e.getValue(), u)) return new Loc(s.mount, p);
			}
		}
		if (mountId != 0 && mountId != u.mount) throw new Fail(403, "no access to mount " + mountId);
		String top = p.split("/")[0];
		if (t != null && !p.isEmpty() && m(t).containsKey(top) && !m(u.mount).containsKey(top)) return new Loc(t, p);
		return new Loc(u.mount, p);
	}

	/** The folder that a share's key ("mount:path") names. */
	static Loc shareLoc(String key) {
		int i = key.indexOf(':');
		return new Loc(Integer.parseInt(key.substring(0, i)), key.substring(i + 1));
	}

	/** Whether the share has the user, or a group that the user is in. */
	boolean holds(Map<String, Integer> share, User u) {
		return rights(share, u) >= 0;
	}

	/** The user's rights in the share: their own entry, else the highest of their groups' entries; -1 for none. */
	int rights(Map<String, Integer> share, User u) {
		Integer own = share.get("m:" + u.id);
		return own != null ? own : db.groups.stream().filter(g -> g.members.contains(u.id) && share.containsKey("g:" + g.id))
				.mapToInt(g -> share.get("g:" + g.id)).max().orElse(-1);
	}

	Node node(Loc l) {
		Node n = m(l.mount).get(l.path);
		if (n == null) throw new Fail(404, "not found: " + (l.path.isEmpty() ? "/" : l.path));
		return n;
	}

	static Ver cur(Node n) {
		return n.vers.get(n.vers.size() - 1);
	}

	static Ver ver(Node n, String version) {
		if (version.isEmpty()) return cur(n);
		for (Ver v : n.vers) {
			if (String.valueOf(v.version).equals(version)) return v;
		}
		throw new Fail(404, "no version " + version);
	}

	static Node newNode(String path, boolean dir, String hash, long size, int member) {
		Node n = new Node();
		n.path = path;
		n.dir = dir;
		addVer(n, hash, size, member);
		return n;
	}

	static void addVer(Node n, String hash, long size, int member) {
		Ver v = new Ver();
		v.version = n.vers.size() + 1;
		v.hash = hash;
		v.size = size;
		v.member = member;
		v.time = now();
		n.vers.add(v);
	}

	void mkdirs(int mount, String path, int member) {
		if (path.isEmpty()) return;
		mkdirs(mount, parent(path), member);
		Node n = m(mount).get(path);
		if (n == null) {
			m(mount).put(path, newNode(path, true, "", 0, member));
		} else if (!n.dir) {
			throw new Fail(409, name(path) + " is a file");
		}
	}

	List<Node> subtree(int mount, String root) {
		List<Node> l = new ArrayList<>();
		for (Node n : m(mount).values()) {
			if (under(n.path, root)) l.add(n);
		}
		l.sort(Comparator.comparing(n -> n.path));
		return l;
	}

	void unlocked(int mount, String path, User u) {
		for (Node n : subtree(mount, path)) {
			if (n.lock > 0 && n.lockBy != u.id) throw new Fail(403, name(n.path) + " is locked by " + uname(n.lockBy));
		}
	}

	long used(int mount, int member) {
		long s = 0;
		for (Node n : m(mount).values()) {
			if (!n.dir && (member == 0 || n.vers.get(0).member == member)) s += cur(n).size;
		}
		return s;
	}

	void log(int mount, User u, int act, Node n, String extra) {
		Upd x = new Upd();
		x.mount = mount;
		x.member = u.id;
		x.act = act;
		x.time = now();
		x.text = VERBS[act - 1] + " " + name(n.path) + extra;
		UFile f = new UFile();
		f.path = n.path;
		f.dir = n.dir;
		f.hash = cur(n).hash;
		f.size = cur(n).size;
		x.files.add(f);
		db.updates.add(x);
	}

	/** Puts content already in blobs/ at a path: a new file or a new version. */
	void store(Loc l, User u, String hash, long size) {
		Node n = m(l.mount).get(l.path);
		if (n != null && n.dir) throw new Fail(409, "a folder is named " + name(l.path));
		unlocked(l.mount, l.path, u);
		mkdirs(l.mount, parent(l.path), u.id);
		if (n == null) {
			m(l.mount).put(l.path, n = newNode(l.path, false, hash, size, u.id));
			log(l.mount, u, 1, n, "");
		} else if (!cur(n).hash.equals(hash)) {
			addVer(n, hash, size, u.id);
			log(l.mount, u, 2, n, "");
		}
	}

	List<Node> kids(int mount, String dir, String order) {
		List<Node> l = new ArrayList<>();
		for (Node n : m(mount).values()) {
			if (!n.path.equals(dir) && parent(n.path).equals(dir)) l.add(n);
		}
		String[] o = (order.isBlank() ? "filename asc" : order).trim().split("\\s+");
		Comparator<Node> c;
		if (o[0].equals("filesize")) {
			c = Comparator.comparingLong(n -> cur(n).size);
		} else if (o[0].equals("last_dateline")) {
			c = Comparator.comparingLong(n -> cur(n).time);
		} else {
			c = Comparator.comparing(n -> name(n.path).toLowerCase());
		}
		if (o.length > 1 && o[1].equalsIgnoreCase("desc")) c = c.reversed();
		l.sort(Comparator.comparing((Node n) -> !n.dir).thenComparing(c));
		return l;
	}

	JsonArray page(Req q, List<Node> nodes, List<Integer> mounts) {
		JsonArray a = new JsonArray();
		int start = Math.max(0, q.i("start")), size = q.i("size") <= 0 ? nodes.size() : q.i("size");
		for (int i = start; i < nodes.size() && a.size() < size; i++) a.add(item(q, mounts.get(i), nodes.get(i)));
		return a;
	}

	JsonObject item(Req q, int mount, Node n) {
		Ver v = cur(n);
		boolean team = isTeam(mount), shared = team && !n.path.contains("/");
		return obj("mount_id", mount, "hash", sha1(mount + ":" + n.path), "filename", name(n.path), "filehash", v.hash,
				"filesize", v.size, "fullpath", n.dir ? n.path + "/" : n.path, "dir", n.dir ? 1 : 0, "cmd", shared ? 1000 : 1,
				"share", shared ? 1 : 0, "last_dateline", v.time, "dateline", v.time, "last_member_id", v.member,
				"last_member_name", uname(v.member), "vcount", n.dir ? 0 : n.vers.size(), "lock", n.lock, "favorites",
				n.fav.contains(q.u.id) ? 1 : 0, "share_auth", 0, "auth", 3, "local", 0, "thumb_small",
				thumbUrl(q, mount, n.path, v.hash), "version", n.dir ? "" : String.valueOf(v.version), "org_share", team ? 1 : 0);
	}

	String thumbUrl(Req q, int mount, String path, String hash) {
		boolean img = path.toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp)$");
		return !img || hash.isEmpty() ? "" : q.base + "/m/thumb?filehash=" + hash + "&mount_id=" + mount + "&fullpath="
				+ enc(path) + "&token=" + enc(q.token);
	}

	JsonObject list(Req q) {
		User u = q.u;
		int bool = q.i("bool");
		if (bool == 1) {
			JsonArray my = new JsonArray(), tm = new JsonArray();
			kids(u.mount, "", q.s("order")).forEach(n -> my.add(item(q, u.mount, n)));
			if (team(u) != null) kids(team(u), "", q.s("order")).forEach(n -> tm.add(item(q, team(u), n)));
			return obj("count", my.size() + tm.size(), "auth", 3, "local", 0, "org_share", 0, "my_files", my, "team_files", tm);
		}
		Loc l = loc(u, bool == 2 ? u.mount : q.i("mount_id"), q.s("fullpath"), bool == 3);
		if (!l.path.isEmpty() && !node(l).dir) throw new Fail(400, l.path + " is not a folder");
		List<Node> all = kids(l.mount, l.path, q.s("order"));
		List<Integer> mounts = new ArrayList<>();
		all.forEach(n -> mounts.add(l.mount));
		return obj("count", all.size(), "auth", 3, "local", 0, "org_share", isTeam(l.mount) ? 1 : 0, "list", page(q, all, mounts));
	}

	JsonObject search(Req q) {
		String k = q.s("keyword").toLowerCase();
		List<Node> found = new ArrayList<>();
		List<Integer> mounts = new ArrayList<>();
		for (int m : visible(q.u)) {
			for (Node n : m(m).values()) {
				if (!k.isEmpty() && name(n.path).toLowerCase().contains(k)) {
					found.add(n);
					mounts.add(m);
				}
			}
		}
		return obj("count", found.size(), "auth", 3, "local", 0, "org_share", 0, "list", page(q, found, mounts));
	}

	JsonObject info(Req q) {
		Loc l = loc(q.u, q.i("mount_id"), q.s("fullpath"), false);
		Node n = node(l);
		Ver v = ver(n, q.s("version"));
		JsonObject o = item(q, l.mount, n);
		String version = q.s("version").isEmpty() ? "" : "&version=" + enc(q.s("version"));
		o.add("filehash", G.toJsonTree(v.hash));
		o.add("filesize", G.toJsonTree(v.size));
		o.add("version", G.toJsonTree(n.dir ? "" : String.valueOf(v.version)));
		Map<String, Integer> share = db.shares.getOrDefault(l.mount + ":" + l.path, Map.of());
		o.add("share_counts", G.toJsonTree(share.size()));
		o.add("enable_cancel_share", G.toJsonTree(!share.isEmpty() && ownsShare(q.u, l, n) ? 1 : 0));
		o.add("enable_quit_share", G.toJsonTree(share.containsKey("m:" + q.u.id) ? 1 : 0));
		o.add("uri", G.toJsonTree(n.dir ? "" : q.base + "/m/file/download?mount_id=" + l.mount + "&fullpath="
				+ enc(l.path) + version + "&token=" + enc(q.token)));
		return o;
	}

	Resp download(Req q) {
		Loc l = loc(q.u, q.i("mount_id"), q.s("fullpath"), false);
		Node n = node(l);
		if (n.dir) throw new Fail(400, "a folder can't be downloaded");
		Ver v = ver(n, q.s("version"));
		Resp r = fileResp(blob(v.hash), "application/octet-stream");
		r.hdr.put("Accept-Ranges", "bytes");
		r.hdr.put("Content-Disposition", "attachment; filename*=UTF-8''" + enc(name(l.path)).replace("+", "%20"));
		String range = q.h("Range");
		if (range.matches("bytes=\\d+-\\d*")) {
			long a = Long.parseLong(range.substring(6, range.indexOf('-'))), size = r.len;
			String e = range.substring(range.indexOf('-') + 1);
			long b = e.isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(e));
			if (a >= size || b < a) {
				Resp bad = err(416, "range not satisfiable");
				bad.hdr.put("Content-Range", "bytes */" + size);
				return bad;
			}
			r.code = 206;
			r.off = a;
			r.len = b - a + 1;
			r.hdr.put("Content-Range", "bytes " + a + "-" + b + "/" + size);
		}
		return r;
	}

	static Resp fileResp(File f, String type) {
		Resp r = new Resp(200, type, new byte[0]);
		r.file = f;
		r.len = f.length();
		return r;
	}

	Resp thumb(Req q) throws IOException {
		Node n = node(loc(q.u, q.i("mount_id"), q.s("fullpath"), false));
		String h = q.s("filehash");
		if (n.vers.stream().noneMatch(v -> v.hash.equals(h)) || h.isEmpty()) throw new Fail(404, "no such content");
		File t = new File(dir, "thumbs/" + h + ".jpg");
		if (!t.exists()) {
			BufferedImage src = ImageIO.read(blob(h));
			if (src == null) throw new Fail(404, "not an image");
			double s = Math.min(1, 150.0 / Math.max(src.getWidth(), src.getHeight()));
			int w = Math.max(1, (int) (src.getWidth() * s)), hh = Math.max(1, (int) (src.getHeight() * s));
			BufferedImage d = new BufferedImage(w, hh, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = d.createGraphics();
			g.drawImage(src, 0, 0, w, hh, Color.WHITE, null);
			g.dispose();
			t.getParentFile().mkdirs();
			ImageIO.write(d, "jpg", t);
		}
		return fileResp(t, "image/jpeg");
	}

	/** SyncImageLoader names the cached avatar after the URL's characters from index 38 on. */
	static String avatarUrl(Req q, int id) {
		StringBuilder s = new StringBuilder(q.base + "/m/avatar?p=");
		while (s.length() < 38) s.append('0');
		return s.append("&id=").append(id).toString();
	}

	Resp avatar(Req q) throws IOException {
		BufferedImage i = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = i.createGraphics();
		g.setColor(Color.getHSBColor((q.i("id") * 0.618f) % 1, 0.45f, 0.85f));
		g.fillRect(0, 0, 96, 96);
		g.dispose();
		return new Resp(200, "image/png", png(i));
	}

	JsonObject versions(Req q) {
		Node n = node(loc(q.u, q.i("mount_id"), q.s("fullpath"), false));
		JsonObject o = new JsonObject();
		for (Ver v : n.vers) {
			o.add(String.valueOf(v.version), obj("filehash", v.hash, "filesize", v.size, "last_member_id", v.member,
					"last_member_name", uname(v.member), "dateline", v.time, "version", v.version, "index", v.version));
		}
		return o;
	}

	JsonObject add(Req q) {
		User u = q.u;
		String raw = q.s("fullpath"), hash = q.s("filehash").toLowerCase();
		boolean orgFolder = q.i("org_share") == 1, folder = raw.endsWith("/") && hash.isEmpty();
		Loc l = loc(u, q.i("mount_id"), raw, orgFolder);
		if (l.path.isEmpty()) throw new Fail(400, "a name is needed");
		if (orgFolder && (u.type > 1 || !folder || l.path.contains("/"))) {
			throw new Fail(403, "only team admins make folders at the team root");
		}
		if (folder) {
			if (m(l.mount).containsKey(l.path)) throw new Fail(409, name(l.path) + " already exists");
			mkdirs(l.mount, l.path, u.id);
			log(l.mount, u, 3, node(l), "");
			return obj("state", 1);
		}
		long size = q.l("filesize");
		Node n = m(l.mount).get(l.path);
		if (n != null && n.dir) throw new Fail(409, "a folder is named " + name(l.path));
		unlocked(l.mount, l.path, u);
		if (hash.matches("[0-9a-f]{40}") && blob(hash).exists() && blob(hash).length() == size) {
			store(l, u, hash, size);
			return obj("state", 1);
		}
		Up p = new Up();
		p.user = u.id;
		p.mount = l.mount;
		p.path = l.path;
		p.hash = hash;
		p.size = size;
		p.pathhash = rnd();
		pending.put(p.pathhash, p);
		return obj("state", 0, "server", q.base + "/upload", "hash", p.pathhash);
	}

	List<String> paths(Req q) {
		List<String> l = new ArrayList<>();
		for (String p : q.s("fullpaths").split("\\|")) {
			if (!p.isEmpty()) l.add(p);
		}
		if (l.isEmpty()) throw new Fail(400, "no fullpaths");
		return l;
	}

	/** Takes a subtree out of its mount. */
	List<Node> take(Loc l) {
		List<Node> l2 = subtree(l.mount, l.path);
		l2.forEach(n -> m(l.mount).remove(n.path));
		return l2;
	}

	void delete(User u, Loc l) {
		Node n = node(l);
		unlocked(l.mount, l.path, u);
		log(l.mount, u, 7, n, "");
		n.deleted = now();
		n.deletedBy = u.id;
		bin(l.mount).put(l.path, take(l));
	}

	void checkTarget(Loc src, Loc dest) {
		node(src);
		if (src.mount == dest.mount && under(dest.path, src.path)) throw new Fail(400, "a folder can't go into itself");
		if (m(dest.mount).containsKey(dest.path)) throw new Fail(409, name(dest.path) + " already exists there");
	}

	void move(User u, Loc src, Loc dest) {
		checkTarget(src, dest);
		unlocked(src.mount, src.path, u);
		for (Node n : take(src)) {
			n.path = dest.path + n.path.substring(src.path.length());
			m(dest.mount).put(n.path, n);
		}
		for (Remind r : db.reminds) {
			if (r.mount == src.mount && under(r.path, src.path)) {
				r.mount = dest.mount;
				r.path = dest.path + r.path.substring(src.path.length());
			}
		}
		for (Link k : db.links.values()) {
			if (k.mount == src.mount && under(k.path, src.path)) {
				k.mount = dest.mount;
				k.path = dest.path + k.path.substring(src.path.length());
			}
		}
	}

	void copy(User u, Loc src, Loc dest) {
		checkTarget(src, dest);
		for (Node n : subtree(src.mount, src.path)) {
			String p = dest.path + n.path.substring(src.path.length());
			m(dest.mount).put(p, newNode(p, n.dir, cur(n).hash, cur(n).size, u.id));
		}
	}

	Resp rename(Req q) {
		Loc src = loc(q.u, q.i("mount_id"), q.s("fullpath"), false);
		String nn = q.s("newname").replaceAll("^/+|/+$", "");
		if (nn.isEmpty() || nn.contains("/") || norm(nn) == null || src.path.isEmpty()) {
			throw new Fail(400, "bad name: " + nn);
		}
		Loc dest = new Loc(src.mount, join(parent(src.path), nn));
		move(q.u, src, dest);
		log(dest.mount, q.u, 4, node(dest), " (was " + name(src.path) + ")");
		return ok();
	}

	Resp copyOrMove(Req q, boolean copy) {
		Loc target = loc(q.u, q.i("target_mount_id"), q.s("target_fullpath"), false);
		if (!target.path.isEmpty() && !node(target).dir) throw new Fail(400, target.path + " is not a folder");
		for (String p : paths(q)) {
			Loc src = loc(q.u, q.i("mount_id"), p, false);
			Loc dest = new Loc(target.mount, join(target.path, name(src.path)));
			if (copy) {
				copy(q.u, src, dest);
			} else {
				move(q.u, src, dest);
			}
			log(dest.mount, q.u, copy ? 6 : 5, node(dest), " to /" + target.path);
		}
		return ok();
	}

	Resp lock(Req q) {
		Loc l = loc(q.u, q.i("mount_id"), q.s("fullpath"), false);
		Node n = node(l);
		if (n.lock > 0 && n.lockBy != q.u.id) throw new Fail(403, name(l.path) + " is locked by " + uname(n.lockBy));
		boolean lock = q.i("lock") == 1;
		n.lock = lock ? 1 : 0;
		n.lockBy = lock ? q.u.id : 0;
		log(l.mount, q.u, lock ? 10 : 11, n, "");
		return ok();
	}

	JsonObject favorites(Req q) {
		JsonArray a = new JsonArray();
		for (int m : visible(q.u)) {
			for (Node n : m(m).values()) {
				if (n.fav.contains(q.u.id)) a.add(item(q, m, n));
			}
		}
		return obj("count", a.size(), "list", a);
	}

	Loc inBin(User u, String raw) {
		String p = norm(raw);
		for (int m : visible(u)) {
			if (p != null && bin(m).containsKey(p)) return new Loc(m, p);
		}
		throw new Fail(404, "not in the recycle bin: " + raw);
	}

	JsonObject recycleList(Req q) {
		List<Node> roots = new ArrayList<>();
		List<Integer> mounts = new ArrayList<>();
		for (int m : visible(q.u)) {
			for (List<Node> l : bin(m).values()) {
				roots.add(l.get(0));
				mounts.add(m);
			}
		}
		JsonArray a = new JsonArray();
		int start = Math.max(0, q.i("start")), size = q.i("size") <= 0 ? roots.size() : q.i("size");
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < roots.size(); i++) order.add(i);
		order.sort(Comparator.comparingLong(i -> -roots.get(i).deleted));
		for (int k = start; k < order.size() && a.size() < size; k++) {
			Node n = roots.get(order.get(k));
			int m = mounts.get(order.get(k));
			JsonObject o = item(q, m, n);
			o.addProperty("hash", sha1("bin:" + m + ":" + n.path));
			o.addProperty("last_dateline", n.deleted);
			o.addProperty("last_member_id", n.deletedBy);
			o.addProperty("last_member_name", uname(n.deletedBy));
			o.addProperty("thumb_small", "");
			a.add(o);
		}
		return obj("count", roots.size(), "list", a);
	}

	void recover(User u, Loc l) {
		if (m(l.mount).containsKey(l.path)) throw new Fail(409, name(l.path) + " already exists");
		mkdirs(l.mount, parent(l.path), u.id);
		List<Node> nodes = bin(l.mount).remove(l.path);
		for (Node n : nodes) {
			n.deleted = 0;
			m(l.mount).put(n.path, n);
		}
		log(l.mount, u, 8, nodes.get(0), "");
	}

	void purge(User u, Loc l) {
		log(l.mount, u, 9, bin(l.mount).remove(l.path).get(0), "");
	}

	/** Deletes content and thumbnails that no file, version or bin entry uses any more. */
	void gc() {
		Set<String> used = new HashSet<>();
		List<Node> all = new ArrayList<>();
		db.mounts.values().forEach(m -> all.addAll(m.values()));
		db.bins.values().forEach(b -> b.values().forEach(all::addAll));
		all.forEach(n -> n.vers.forEach(v -> used.add(v.hash)));
		for (File f : blobs.listFiles()) {
			if (!used.contains(f.getName())) {
				f.delete();
				new File(dir, "thumbs/" + f.getName() + ".jpg").delete();
			}
		}
	}

	// ---- updates, people, sharing, discussions ----

	JsonArray updates(Req q) {
		long d = q.l("dateline");
		int member = q.i("member_id");
		String act = q.s("act");
		List<Integer> vis = visible(q.u);
		JsonArray a = new JsonArray();
		for (int i = db.updates.size() - 1; i >= 0 && a.size() < 100; i--) {
			Upd x = db.updates.get(i);
			if (!vis.contains(x.mount) || (member != 0 && x.member != member)
					|| (!act.isEmpty() && !act.equals("-1") && !act.equals(String.valueOf(x.act))) || (d > 0 && x.time >= d + 86400)) {
				continue;
			}
			JsonArray files = new JsonArray();
			for (UFile f : x.files) {
				Node now = m(x.mount).get(f.path);
				files.add(obj("hash", sha1(x.mount + ":" + f.path), "filename", name(f.path), "filehash", f.hash, "filesize",
						f.size, "fullpath", f.dir ? f.path + "/" : f.path, "up_fullpath", parent(f.path).isEmpty() ? "" : parent(f.path) + "/",
						"dir", f.dir ? 1 : 0, "thumb_small", now == null ? "" : thumbUrl(q, x.mount, f.path, cur(now).hash), "local", 0,
						"icon", "", "cmd", now != null && now.dir == f.dir ? 1 : 0, "mount_id", x.mount, "org_share", isTeam(x.mount) ? 1 : 0));
			}
			a.add(obj("type", x.act == 12 ? 2 : 1, "act", x.act, "act_sort_content", x.text, "member_id", x.member,
					"member_name", uname(x.member), "member_photo", avatarUrl(q, x.member), "dateline", x.time, "count",
					files.size(), "files", files));
		}
		return a;
	}

	List<User> orgMembers(User u) {
		List<User> l = new ArrayList<>();
		for (User x : db.users) {
			if (x == u || (u.orgId != 0 && x.orgId == u.orgId)) l.add(x);
		}
		return l;
	}

	JsonObject updateFilter(Req q) {
		JsonArray members = new JsonArray(), acts = new JsonArray();
		orgMembers(q.u).forEach(x -> members.add(obj("member_id", x.id, "member_name", x.username, "photo", avatarUrl(q, x.id))));
		for (int i = 0; i < ACTS.length; i++) acts.add(obj("name", ACTS[i], "type", String.valueOf(i + 1)));
		return obj("members", members, "acts", acts);
	}

	JsonObject member(Req q, User x) {
		return obj("member_id", x.id, "member_email", x.email, "member_name", x.username, "member_photo", avatarUrl(q, x.id),
				"member_title", x.title, "member_phone", x.phone, "member_type", x.type, "from_org_id", x.orgId,
				"from_org_name", team(x) == null ? "" : db.org.name, "size", used(x.mount, 0), "size_share",
				team(x) == null ? 0 : used(team(x), x.id));
	}

	JsonObject contacts(Req q) {
		JsonArray contacts = new JsonArray(), groups = new JsonArray();
		orgMembers(q.u).stream().filter(x -> x != q.u).forEach(x -> contacts.add(member(q, x)));
		if (team(q.u) != null) {
			db.groups.forEach(g -> groups.add(obj("id", g.id, "name", g.name, "member_count", g.members.size())));
		}
		return obj("contacts", contacts, "groups", groups);
	}

	JsonArray groupMembers(Req q) {
		JsonArray a = new JsonArray();
		int id = q.i("group_id");
		Group g = db.groups.stream().filter(x -> x.id == id).findFirst().orElse(null);
		if (id != 0 && (g == null || team(q.u) == null)) throw new Fail(404, "no group " + id);
		for (User x : orgMembers(q.u)) {
			if (team(q.u) != null && (id == 0 || g.members.contains(x.id))) a.add(member(q, x));
		}
		return a;
	}

	/**
	 * Team folders, and team folders' shares that hold the signed-in user, made by that user or by the given member;
	 * personal folders that one of the two shared with the other (directly or through a group), with the receiver's
	 * rights.
	 */
	JsonArray relativeShares(Req q) {
		JsonArray a = new JsonArray();
		Integer t = team(q.u);
		int other = q.i("member_id");
		Map<String, Loc> folders = new LinkedHashMap<>();
		for (Node n : t == null ? new ArrayList<Node>() : kids(t, "", "")) folders.put(t + ":" + n.path, new Loc(t, n.path));
		db.shares.forEach((k, share) -> {
			if (!isTeam(shareLoc(k).mount) || holds(share, q.u)) folders.putIfAbsent(k, shareLoc(k));
		});
		for (Map.Entry<String, Loc> e : folders.entrySet()) {
			Loc l = e.getValue();
			Node n = m(l.mount).get(l.path);
			int from = n == null ? 0 : n.vers.get(0).member;
			User to = from == q.u.id ? user(other) : from == other ? q.u : null;
			int r = to == null ? -1 : isTeam(l.mount) ? 1 : rights(db.shares.get(e.getKey()), to);
			if (n != null && n.dir && r >= 0) {
				a.add(obj("dateline", n.vers.get(0).time, "dir", 1, "filehash", "", "filename", name(n.path), "from_fullpath",
						n.path + "/", "from_member_id", from, "from_member_name", uname(from), "fullpath", n.path + "/",
						"icon", "", "favorites", n.fav.contains(q.u.id) ? 1 : 0, "mount_id", l.mount, "rights", r,
						"rights_name", isTeam(l.mount) ? "read and write" : RIGHTS[r], "size",
						subtree(l.mount, n.path).stream().mapToLong(x -> cur(x).size).sum(), "org_share", isTeam(l.mount) ? 1 : 0));
			}
		}
		return a;
	}

	// ---- share members: "m:<user>" / "g:<group>" to rights 0 viewer, 1 editor, 2 owner ----

	static final String[] RIGHTS = { "Viewer", "Editor", "Owner" };
	static final String[] RIGHTS_DESC = { "can preview and download", "can also upload and edit", "can also manage members" };

	boolean ownsShare(User u, Loc l, Node n) {
		return l.mount == u.mount || n.vers.get(0).member == u.id;
	}

	Map<String, Integer> shareOf(Req q, boolean owner) {
		Loc l = loc(q.u, q.i("mount_id"), q.s("fullpath"), false);
		if (owner && !ownsShare(q.u, l, node(l))) throw new Fail(403, "only the owner manages this share");
		return db.shares.computeIfAbsent(l.mount + ":" + l.path, k -> new LinkedHashMap<>());
	}

	JsonArray shareMembers(Req q) {
		Loc l = loc(q.u, q.i("mount_id"), q.s("fullpath"), false);
		int own = ownsShare(q.u, l, node(l)) ? 1 : 0;
		JsonArray a = new JsonArray();
		for (int r = 0; r < RIGHTS.length; r++) {
			JsonArray members = new JsonArray(), groups = new JsonArray();
			for (Map.Entry<String, Integer> e : shareOf(q, false).entrySet()) {
				int id = Integer.parseInt(e.getKey().substring(2));
				if (e.getValue() != r) continue;
				if (e.getKey().startsWith("m:")) {
					JsonObject m = member(q, user(id));
					m.addProperty("member_photo", ""); // the app puts its own photo host before this path
					m.addProperty("del_enable", own);
					m.addProperty("edit_enable", own);
					members.add(m);
				} else {
					Group g = db.groups.stream().filter(x -> x.id == id).findFirst().get();
					groups.add(obj("group_id", id, "group_name", g.name, "group_count", g.members.size(), "del_enable", own,
							"edit_enable", own));
				}
			}
			a.add(obj("rights", r, "rights_name", RIGHTS[r], "rights_description", RIGHTS_DESC[r], "add_enable", own,
					"count", members.size() + groups.size(), "members", members, "groups", groups));
		}
		return a;
	}

	/** members ",email[|rights],…" and groups ",id[|rights],…" are given the rights (set) or removed. */
	Resp shareSet(Req q, boolean set) {
		Map<String, Integer> share = shareOf(q, true);
		for (String kind : new String[] { "members", "groups" }) {
			for (String item : q.s(kind).split(",")) {
				if (item.isEmpty()) continue;
				String[] x = item.split("\\|");
				String key = kind.equals("members")
						? "m:" + db.users.stream().filter(w -> w.email.equalsIgnoreCase(x[0])).findFirst()
								.orElseThrow(() -> new Fail(404, "no member " + x[0])).id
						: "g:" + db.groups.stream().filter(g -> String.valueOf(g.id).equals(x[0])).findFirst()
								.orElseThrow(() -> new Fail(404, "no group " + x[0])).id;
				if (!set) share.remove(key);
				else share.put(key, Math.max(0, Math.min(2, Integer.parseInt(x.length > 1 ? x[1] : "0"))));
			}
		}
		return ok();
	}

	String linkFor(Loc l) {
		for (Map.Entry<String, Link> e : db.links.entrySet()) {
			if (e.getValue().mount == l.mount && e.getValue().path.equals(l.path)) return e.getKey();
		}
		Link k = new Link();
		k.mount = l.mount;
		k.path = l.path;
		String code = rnd();
		db.links.put(code, k);
		return code;
	}

	JsonObject shareContent(Req q) {
		Loc l = loc(q.u, q.i("mount_id"), q.s("fullpath"), false);
		Node n = node(l);
		String url = q.base + "/qr/f?code=" + linkFor(l), who = q.u.username, nm = name(l.path);
		String content = "email".equals(q.s("type"))
				? "<p>" + esc(who) + " shared <b>" + esc(nm) + "</b> with you.</p><p><a href=\"" + url + "\">" + url + "</a></p>"
				: who + " shared " + nm + " with you: " + url;
		return obj("title", who + " shared " + nm, "content", content, "url", url, "img", thumbUrl(q, l.mount, l.path,
				cur(n).hash), "qr", url);
	}

	JsonArray discussions(Req q) {
		Loc l = loc(q.u, q.i("mount_id"), q.s("fullpath"), false);
		node(l);
		List<Remind> rs = new ArrayList<>();
		db.reminds.stream().filter(r -> r.mount == l.mount && r.path.equals(l.path)).forEach(rs::add);
		int size = q.i("size") <= 0 ? rs.size() : q.i("size");
		JsonArray a = new JsonArray();
		for (Remind r : rs.subList(Math.max(0, rs.size() - size), rs.size())) {
			User w = user(r.member);
			a.add(obj("id", r.id, "member_name", uname(r.member), "text", r.text, "dateline", r.time, "member_photo",
					avatarUrl(q, r.member), "member_email", w == null ? "" : w.email, "operational", r.member == q.u.id ? 1 : 0,
					"comments", new JsonArray()));
		}
		return a;
	}

	void addRemind(Req q, Loc l) {
		Node n = node(l);
		if (q.s("text").trim().isEmpty()) throw new Fail(400, "nothing to say");
		Remind r = new Remind();
		r.id = db.nextId++;
		r.mount = l.mount;
		r.path = l.path;
		r.member = q.u.id;
		r.text = q.s("text");
		r.members = q.s("members");
		r.task = q.i("task");
		r.time = now();
		db.reminds.add(r);
		log(l.mount, q.u, 12, n, ": " + r.text);
	}

	/**
	 * Type 2 saves a shared item into the caller's root, type 3 makes the caller an editor of its share;
	 * the signature is the share link's code.
	 */
	Resp gkpSave(Req q) {
		Link k = db.links.get(q.s("signature"));
		if (k == null || !k.path.equals(norm(q.s("fullpath"))) || !String.valueOf(k.expires).equals(q.s("expires"))
				|| (k.expires != 0 && k.expires < now())) {
			throw new Fail(403, "this link is not valid");
		}
		if (q.i("type") == 3) {
			db.shares.computeIfAbsent(k.mount + ":" + k.path, x -> new LinkedHashMap<>()).putIfAbsent("m:" + q.u.id, 1);
			return ok();
		}
		if (q.i("type") != 2) throw new Fail(400, "unknown link action: " + q.s("type"));
		Loc src = new Loc(k.mount, k.path), dest = loc(q.u, q.i("mount_id"), "", false);
		dest = new Loc(dest.mount, name(k.path));
		copy(q.u, src, dest);
		log(dest.mount, q.u, 6, node(dest), " from a shared link");
		return ok();
	}

	// ---- uploads ----

	Resp uploadInit(Req q) throws IOException {
		Up p = pending.get(q.h("x-gk-upload-pathhash"));
		if (p == null || p.user != q.u.id) throw new Fail(400, "unknown upload; call /m/file/add first");
		if (!q.h("x-gk-upload-filesize").equals(String.valueOf(p.size))) {
			throw new Fail(400, "the size differs from /m/file/add");
		}
		Session s = new Session();
		s.up = p;
		String id = rnd();
		s.tmp = new File(dir, "tmp/" + id);
		s.tmp.getParentFile().mkdirs();
		s.tmp.createNewFile();
		Session old = sessions.values().stream().filter(o -> o.up == p).findFirst().orElse(null);
		if (old != null && p.hash.equalsIgnoreCase(q.h("x-gk-upload-filehash"))) {
			// a new init of the same upload resumes the bytes already received
			sessions.values().remove(old);
			s.tmp.delete();
			s.tmp = old.tmp;
			s.got = old.got;
		}
		sessions.put(id, s);
		return json(obj("session", id));
	}

	Session session(Req q) {
		Session s = sessions.get(q.h("x-gk-upload-session"));
		if (s == null) throw new Fail(401, "unknown upload session");
		return s;
	}

	Resp uploadPart(Req q) throws IOException {
		Session s = session(q);
		String[] r = q.h("x-gk-upload-range").split("-");
		long a, b, crc;
		try {
			a = Long.parseLong(r[0].trim());
			b = Long.parseLong(r[1].trim());
			crc = Long.parseLong(q.h("x-gk-upload-crc").trim());
		} catch (RuntimeException e) {
			throw new Fail(400, "bad range or crc header");
		}
		if (a != s.got) return json(409, obj("expect", String.valueOf(s.got)));
		if (b - a + 1 != q.body.length || b >= s.up.size) throw new Fail(400, "the range doesn't match the data");
		CRC32 c = new CRC32();
		c.update(q.body);
		if (c.getValue() != crc) throw new Fail(400, "crc mismatch");
		try (OutputStream out = new FileOutputStream(s.tmp, true)) {
			out.write(q.body);
		}
		s.got += q.body.length;
		return ok();
	}

	Resp uploadFinish(Req q) throws IOException {
		Session s = session(q);
		sessions.remove(q.h("x-gk-upload-session"));
		String h = s.got == s.up.size ? hex("SHA-1", s.tmp) : null;
		if (h == null || (!s.up.hash.isEmpty() && !s.up.hash.equals(h))) {
			s.tmp.delete();
			throw new Fail(400, h == null ? "incomplete: " + s.got + " of " + s.up.size + " bytes" : "filehash mismatch");
		}
		if (blob(h).exists()) {
			s.tmp.delete();
		} else {
			Files.move(s.tmp.toPath(), blob(h).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		pending.remove(s.up.pathhash);
		store(new Loc(s.up.mount, s.up.path), user(s.up.user), h, s.up.size);
		return ok();
	}

	Resp uploadAbort(Req q) {
		session(q).tmp.delete();
		sessions.remove(q.h("x-gk-upload-session"));
		return ok();
	}

	// ---- web pages ----

	static Resp page(int code, String title, String body) {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
		return new Resp(code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	static Resp page(String title, String body) {
		return page(200, title, body);
	}

	/** A script handing one JSON message to the app's Android.send bridge. */
	static String bridge(JsonObject msg) {
		return "<script>if(window.Android)Android.send(" + G.toJson(msg.toString()).replace("</", "<\\/") + ");</script>";
	}

	static String form(String action, String hidden, String fields, String button) {
		return "<form method=\"post\" action=\"" + esc(action) + "\">" + hidden + fields + "<p><button>" + button + "</button></p></form>";
	}

	static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
	}

	static String input(String name, String type, String hint) {
		return "<p><input name=\"" + name + "\" type=\"" + type + "\" placeholder=\"" + hint + "\"></p>";
	}

	static String msg(String m) {
		return m == null ? "" : "<p style=\"color:#c00\">" + esc(m) + "</p>";
	}

	/**
	 * The sign-in pages. mobile_login hands the account and MD5 password to the app (gLogin), or
	 * asks it to sign in by key once the key is authorised; other_login authorises the key.
	 */
	Resp loginPage(Req q, String self) {
		String key = q.s("key"), error = null;
		boolean mobile = self.equals("/account/mobile_login");
		if (q.post()) {
			String md5 = hex("MD5", q.s("password").getBytes(StandardCharsets.UTF_8));
			User u = login(q.s("username"), md5);
			if (u == null) {
				error = "Wrong account or password.";
			} else if (mobile) {
				return page("Signing in", "<p>" + esc(u.username) + "</p>" + bridge(obj("method", "gLogin", "username", u.username, "password", md5)));
			} else if (!key.isEmpty()) {
				db.pendingKeys.put(key, new Tok(u.id, now() + 600));
				Resp r = new Resp(302, "text/html", new byte[0]);
				r.hdr.put("Location", q.base + "/account/other_login_finish?key=" + enc(key));
				return r;
			}
		} else if (mobile && db.keys.containsKey(key)) {
			return page("Signing in", bridge(obj("method", "gLoginByKey")));
		}
		String other = mobile ? "<p><a href=\"/account/other_login?key=" + enc(key) + "\">Sign in with another account</a></p>" : "";
		return page("Sign in", msg(error) + form(self, hidden("key", key), input("username", "text", "Account or email")
				+ input("password", "password", "Password"), "Sign in") + other);
	}

	Resp otherLoginFinish(Req q) {
		String key = q.s("key");
		Tok t = db.pendingKeys.remove(key);
		if (t != null && t.expires >= now()) db.keys.put(key, new Tok(t.user, 0));
		if (!db.keys.containsKey(key)) {
			return page(400, "Sign-in failed", "<p>This sign-in has expired. Please try again.</p>");
		}
		return page("Signed in", "<p>You can go back to the app.</p>" + bridge(obj("method", "gLoginByKey")));
	}

	/** Reset links go to the server's console, which stands in for mail. */
	Resp findPassword(Req q) {
		String code = q.s("code");
		if (code.isEmpty()) {
			if (!q.post()) {
				return page("Find password", form("/account/mobile_find_password", "", input("email", "email", "Email"), "Send reset link"));
			}
			User u = db.users.stream().filter(x -> x.email.equalsIgnoreCase(q.s("email").trim())).findFirst().orElse(null);
			if (u == null) {
				return page("Find password", msg("No account has this email.") + form("/account/mobile_find_password", "",
						input("email", "email", "Email"), "Send reset link"));
			}
			db.resets.put(code = rnd(), new Tok(u.id, now() + 3600));
			System.out.println("StubServer mail to " + u.email + ": " + q.base + "/account/mobile_find_password?code=" + code);
			return page("Find password", "<p>A reset link was sent to " + esc(u.email) + ".</p>");
		}
		Tok t = db.resets.get(code);
		if (t == null || t.expires < now()) {
			return page(400, "Find password", "<p>This reset link is not valid any more.</p>");
		}
		if (!q.post() || q.s("password").isEmpty()) {
			return page("New password", form("/account/mobile_find_password", hidden("code", code),
					input("password", "password", "New password"), "Save"));
		}
		setPassword(user(t.user), hex("MD5", q.s("password").getBytes(StandardCharsets.UTF_8)));
		db.resets.remove(code);
		return page("Password changed", "<p>Sign in with the new password.</p>");
	}

	Resp sso(Req q) {
		if (tokenUser(q.s("token")) == null) return page(401, "Sign-in expired", "<p>Please sign in again.</p>");
		Resp r = new Resp(302, "text/html", new byte[0]);
		r.hdr.put("Location", abs(q, q.s("url")));
		r.hdr.put("Set-Cookie", "sid=" + q.s("token") + "; Path=/; HttpOnly");
		return r;
	}

	Resp shareQrPage(Req q) throws Exception {
		Loc l = loc(q.u, 0, q.s("fullpath"), false);
		node(l);
		String url = q.base + "/qr/f?code=" + linkFor(l);
		return page(name(l.path), qrImg(url) + "<p><a href=\"" + url + "\">" + esc(url) + "</a></p>");
	}

	Resp discussPage(Req q) {
		Loc l = loc(q.u, 0, q.s("fullpath"), false);
		if (q.post()) addRemind(q, l);
		StringBuilder b = new StringBuilder("<ul>");
		for (JsonElement e : discussions(q)) {
			JsonObject o = e.getAsJsonObject();
			b.append("<li><b>").append(esc(o.get("member_name").getAsString())).append("</b> ")
					.append(esc(o.get("text").getAsString())).append("</li>");
		}
		String self = "/storage/mobile_discuss?fullpath=" + enc(l.path);
		return page(name(l.path), b + "</ul>" + form(self, "", input("text", "text", "Say something"), "Send"));
	}

	Resp noticePage(Req q) {
		StringBuilder b = new StringBuilder("<ul>");
		JsonArray a = updates(q);
		for (int i = 0; i < Math.min(20, a.size()); i++) {
			JsonObject o = a.get(i).getAsJsonObject();
			b.append("<li>").append(esc(o.get("member_name").getAsString())).append(" ")
					.append(esc(o.get("act_sort_content").getAsString())).append("</li>");
		}
		return page("Notices", a.size() == 0 ? "<p>Nothing new.</p>" : b + "</ul>");
	}

	Resp memberCard(Req q) {
		User u = user(q.i("id"));
		if (u == null) return page(404, "Not found", "");
		return page(u.username, team(u) == null ? "" : "<p>" + esc(db.org.name) + "</p>");
	}

	Resp publicLink(Req q) {
		Link k = db.links.get(q.s("code"));
		Node n = k == null ? null : m(k.mount).get(k.path);
		if (n == null || (k.expires != 0 && k.expires < now())) {
			return page(404, "Link not found", "<p>This link is not valid any more.</p>");
		}
		if (!n.dir && q.s("dl").equals("1")) {
			Resp r = fileResp(blob(cur(n).hash), "application/octet-stream");
			r.hdr.put("Content-Disposition", "attachment; filename*=UTF-8''" + enc(name(n.path)).replace("+", "%20"));
			return r;
		}
		StringBuilder b = new StringBuilder();
		if (n.dir) {
			b.append("<ul>");
			kids(k.mount, k.path, "").forEach(x -> b.append("<li>").append(esc(name(x.path))).append(x.dir ? "/" : "").append("</li>"));
			b.append("</ul>");
		} else {
			b.append("<p>").append(cur(n).size).append(" bytes</p><p><a href=\"/qr/f?code=").append(enc(q.s("code")))
					.append("&dl=1\">Download</a></p>");
		}
		b.append("<p><a href=\"gkp://2?fullpath=").append(enc(k.path)).append("&expires=").append(k.expires)
				.append("&signature=").append(enc(q.s("code"))).append("\">Save to my files</a></p>");
		return page(name(n.path), b.toString());
	}

	static String qrImg(String text) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage i = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < m.getWidth(); x++) {
			for (int y = 0; y < m.getHeight(); y++) i.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
		}
		return "<p><img alt=\"QR code\" src=\"data:image/png;base64," + Base64.getEncoder().encodeToString(png(i)) + "\"></p>";
	}

	// ---- seed, storage, small helpers ----

	void seed(File f) throws IOException {
		JsonObject s = JsonParser.parseString(Files.readString(f.toPath())).getAsJsonObject();
		db = new Db();
		db.capacity = s.get("capacity").getAsLong();
		db.tokenTtl = s.get("token_ttl").getAsLong();
		db.clientVersion = s.get("client_version").getAsString();
		db.clientPath = s.get("client_path").getAsString();
		db.menu = s.getAsJsonArray("menu");
		db.org = s.has("org") ? G.fromJson(s.get("org"), Org.class) : null;
		for (JsonElement e : s.getAsJsonArray("users")) {
			User u = G.fromJson(e, User.class);
			setPassword(u, hex("MD5", e.getAsJsonObject().get("password").getAsString().getBytes(StandardCharsets.UTF_8)));
			db.users.add(u);
		}
		for (JsonElement e : s.getAsJsonArray("groups")) db.groups.add(G.fromJson(e, Group.class));
		for (JsonElement e : s.getAsJsonArray("files")) {
			JsonObject o = e.getAsJsonObject();
			String path = o.get("path").getAsString();
			int mount = o.get("mount").getAsInt();
			User u = user(o.get("member").getAsInt());
			if (path.endsWith("/")) {
				mkdirs(mount, norm(path), u.id);
				log(mount, u, 3, m(mount).get(norm(path)), "");
			} else {
				byte[] data = o.get("content").getAsString().getBytes(StandardCharsets.UTF_8);
				String h = hex("SHA-1", data);
				Files.write(blob(h).toPath(), data);
				store(new Loc(mount, norm(path)), u, h, data.length);
			}
		}
	}

	void save() throws IOException {
		String s = G.toJson(db);
		if (!s.equals(saved)) {
			File tmp = new File(dir, "state.json.tmp");
			Files.writeString(tmp.toPath(), s);
			Files.move(tmp.toPath(), new File(dir, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
			saved = s;
		}
	}

	File blob(String hash) {
		return new File(blobs, hash);
	}

	User user(int id) {
		return db.users.stream().filter(u -> u.id == id).findFirst().orElse(null);
	}

	String uname(int id) {
		User u = user(id);
		return u == null ? "" : u.username;
	}

	static String abs(Req q, String url) {
		return url.isEmpty() || url.matches("(?i)[a-z][a-z0-9+.-]*:.*") ? url : q.base + (url.startsWith("/") ? "" : "/") + url;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String rnd() {
		byte[] b = new byte[16];
		RND.nextBytes(b);
		return toHex(b);
	}

	static String sha1(String s) {
		return hex("SHA-1", s.getBytes(StandardCharsets.UTF_8));
	}

	static String hex(String algorithm, byte[] data) {
		try {
			return toHex(MessageDigest.getInstance(algorithm).digest(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(String algorithm, File f) throws IOException {
		try (InputStream in = new FileInputStream(f)) {
			MessageDigest d = MessageDigest.getInstance(algorithm);
			byte[] b = new byte[65536];
			for (int n; (n = in.read(b)) > 0;) d.update(b, 0, n);
			return toHex(d.digest());
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String toHex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	static byte[] png(BufferedImage i) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(i, "png", out);
		return out.toByteArray();
	}

	static String enc(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	static void rm(File f) {
		File[] kids = f.listFiles();
		if (kids != null) {
			for (File k : kids) rm(k);
		}
		f.delete();
	}
}
