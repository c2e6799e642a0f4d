// Stand-in for the QGroups app's backend, for tests and local runs: JDK HttpServer plus Jackson, state in memory,
// the endpoints of utils/Consts under /api/, answered in the app's {"meta":{...},"response":...} envelope.
package com.sylazo.mobile.android.qgroups.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;

public final class QGroupsServer {
	static final ObjectMapper JSON = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
	static final long STARTED = now();
	private static final Object LOCK = new Object();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static HttpServer server;
	private static int nextId = 1; // never reset: ids stay unique for the whole run
	private static final Map<Integer, Member> members = new LinkedHashMap<>();
	private static final Map<String, Member> tokens = new HashMap<>();
	private static final Map<Integer, Group> groups = new LinkedHashMap<>();
	private static final Map<Integer, Mini> minis = new LinkedHashMap<>();
	private static final Map<Integer, News> news = new LinkedHashMap<>();
	private static final Map<String, Multipart.Part> files = new HashMap<>();

	static final class Member {
		int id;
		String email, hash, firstName, lastName = "", phone, photo, token, recoverCode, platform, deviceToken, registrationId;
	}

	/** A member's place in a group: approval, admin rights, own settings and own field values. */
	static final class Mem {
		boolean approved, admin, badges = true, syncAllEvents, syncInvitedEvents;
		String nickname = "";
		final Map<String, String> values = new HashMap<>();
	}

	static final class Group {
		int id;
		String name, about = "", photo, manualCode, emailCode, smsCode;
		boolean isPublic;
		final Map<Integer, Mem> mems = new LinkedHashMap<>();
		final List<Field> fields = new ArrayList<>();
	}

	static final class Field {
		int id, orderId;
		String name, type, label;
		boolean required;
		List<String> options = new ArrayList<>();
	}

	static final class Mini {
		int id, groupId;
		String name;
		List<Integer> users = new ArrayList<>();
	}

	/** A note or an event; updatedFor holds the members who have not seen its latest change. */
	static final class News {
		int id, groupId, authorId, allDay;
		boolean event;
		String name, description = "", photo, video, videoThumbnail, recurring = "never";
		long createdAt, updatedAt, date, endDate, recurringEnd;
		final Set<Integer> updatedFor = new HashSet<>();
		final Map<Integer, Integer> invited = new LinkedHashMap<>();
		final List<Comment> comments = new ArrayList<>();
	}

	static final class Comment {
		int id, authorId;
		String text;
		long createdAt, updatedAt;
	}

	static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** Starts the server on 127.0.0.1:port; later calls do nothing. */
	public static synchronized void start(int port) throws IOException {
		if (server != null) {
			return;
		}
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "qgroups-server");
			t.setDaemon(true);
			return t;
		}));
		s.createContext("/", QGroupsServer::handle);
		// started from a daemon thread, so the dispatcher thread is a daemon too and never holds a test JVM open
		Thread starter = new Thread(s::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		server = s;
	}

	/** Forgets every member, token, group, minigroup, note, event and file. */
	public static void reset() {
		synchronized (LOCK) {
			members.clear();
			tokens.clear();
			groups.clear();
			minis.clear();
			news.clear();
			files.clear();
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		start(port);
		System.out.println("QGroups server stand-in on http://127.0.0.1:" + port + "/api/");
		Thread.currentThread().join();
	}

	// ---- read-only views for tests ----

	/** The recover code that the last forgot-password request left for this e-mail (the mail's link), or null. */
	public static String recoverCode(String email) {
		synchronized (LOCK) {
			Member m = byEmail(email);
			return m == null ? null : m.recoverCode;
		}
	}

	public static boolean passwordMatches(String email, String password) {
		synchronized (LOCK) {
			Member m = byEmail(email);
			return m != null && m.hash.equals(hash(password));
		}
	}

	/** Everything the server holds, as JSON (members without password hashes and tokens). */
	public static JsonNode state() {
		synchronized (LOCK) {
			List<Object> ms = new ArrayList<>();
			for (Member m : members.values()) {
				Map<String, Object> u = user(m, null, false);
				u.put("platform", m.platform);
				u.put("deviceToken", m.deviceToken);
				u.put("registrationId", m.registrationId);
				ms.add(u);
			}
			return JSON.valueToTree(map("members", ms, "groups", groups.values(), "miniGroups", minis.values(), "news", news.values()));
		}
	}

	// ---- transport ----

	private static void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath().replaceFirst("^/(api/)?", "");
			if (path.matches("api_(terms|privacyPolicy|faq)\\.html")) {
				String title = path.contains("terms") ? "Terms of use" : path.contains("privacy") ? "Privacy policy" : "FAQ";
				send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>Q Groups " + title + "</title></head><body><h1>" + title
						+ "</h1><p>Q Groups: groups, members, notes and events.</p></body></html>").getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (path.equals("redirect") || path.equals("recover")) { // invite and recover links, opened outside the app
				send(ex, 200, "text/html; charset=utf-8", "<html><body><p>Open this link on a phone with Q Groups installed.</p></body></html>"
						.getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (path.startsWith("files/")) {
				Multipart.Part f;
				synchronized (LOCK) {
					f = files.get(path.substring(6));
				}
				if (f == null) {
					send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, f.contentType, f.data);
				}
				return;
			}
			int code = 200;
			String error = null;
			Object response;
			try {
				Req r = new Req(ex, body, path);
				synchronized (LOCK) {
					response = route(r);
				}
			} catch (Fail f) {
				code = f.code;
				error = f.getMessage();
				response = null;
			} catch (RuntimeException e) {
				code = 500;
				error = "Server error: " + e;
				response = null;
			}
			Map<String, Object> meta = map("code", code, "errorDetail", error);
			send(ex, code, "application/json; charset=utf-8", JSON.writeValueAsBytes(error == null ? map("meta", meta, "response", response) : map("meta", meta)));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		ex.getResponseBody().write(data);
	}

	/** One request: query and body values together (accessToken is a query value), uploaded parts, the caller. */
	static final class Req {
		final String[] path;
		final String host;
		final Map<String, List<String>> params = new HashMap<>();
		final Map<String, Multipart.Part> parts = new HashMap<>();

		Req(HttpExchange ex, byte[] body, String path) {
			this.path = path.split("/");
			String h = ex.getRequestHeaders().getFirst("Host");
			host = h != null ? h : "127.0.0.1:" + ex.getLocalAddress().getPort();
			form(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				Multipart.parse(body, type, params, parts);
			} else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				form(new String(body, StandardCharsets.UTF_8));
			}
		}

		private void form(String query) {
			if (query == null || query.isEmpty()) {
				return;
			}
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
				String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
				params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
			}
		}

		String seg(int i) {
			return i < path.length ? path[i] : "";
		}

		String p(String k) {
			List<String> v = params.get(k);
			return v == null || v.isEmpty() ? null : v.get(0);
		}

		String need(String k) {
			String v = p(k);
			if (v == null || v.trim().isEmpty()) {
				throw new Fail(400, k + " is required");
			}
			return v;
		}

		boolean flag(String k, boolean def) {
			String v = p(k);
			return v == null || v.isEmpty() ? def : v.equals("true") || v.equals("1");
		}

		long time(String k, long def) {
			String v = p(k);
			return v == null || v.isEmpty() ? def : num(v, k);
		}

		int id(String k) {
			return (int) num(need(k), k);
		}

		Member me() {
			Member m = tokens.get(p("accessToken"));
			if (m == null) {
				throw new Fail(401, "Your session is not valid, please log in again");
			}
			return m;
		}

		/** Stores the uploaded part and gives its URL, or gives current when no such part came. */
		String save(String part, String current) {
			Multipart.Part f = parts.get(part);
			if (f == null || f.data.length == 0) {
				return current;
			}
			String ext = f.contentType.contains("jpeg") ? ".jpg" : f.contentType.contains("mp4") ? ".mp4"
					: f.filename != null && f.filename.contains(".") ? f.filename.substring(f.filename.lastIndexOf('.')) : "";
			String name = (nextId++) + ext;
			files.put(name, f);
			return "http://" + host + "/api/files/" + name;
		}
	}

	private static long num(String v, String what) {
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			throw new Fail(400, "Bad value for " + what + ": " + v);
		}
	}

	// ---- endpoints ----

	private static Object route(Req r) {
		String resource = r.seg(0), item = r.seg(1), action = r.seg(2);
		switch (resource) {
		case "check-version":
			boolean old = num(item, "version") < 1;
			return map("currentMajorVersion", old ? "1" : item, "currentMinorVersion", old ? "0" : action,
					"releaseNotes", old ? "This version is no longer supported. Please update Q Groups." : "",
					"requireUpdate", old, "releaseDate", STARTED);
		case "members":
			return members(r, item, action);
		case "groups":
			if (item.equals("search") || item.equals("join") || item.equals("add")) {
				return groups(r, item);
			}
			return group(r, find(groups, item, "group"), action);
		case "miniGroups":
			return minis(r, item, action);
		case "notes":
		case "events":
			return news(r, resource.equals("events"), item, action);
		default:
			throw new Fail(404, "Unknown request: " + String.join("/", r.path));
		}
	}

	private static Object members(Req r, String item, String action) {
		switch (item) {
		case "register": {
			String email = r.need("email").trim();
			if (byEmail(email) != null) {
				throw new Fail(409, "This e-mail is already registered");
			}
			Member m = new Member();
			m.id = nextId++;
			m.email = email;
			m.hash = hash(r.need("password"));
			m.firstName = r.need("firstName").trim();
			m.lastName = r.p("lastName") == null ? "" : r.p("lastName").trim();
			m.phone = r.p("phone");
			m.photo = r.save("photo", null);
			members.put(m.id, m);
			return auth(r, m);
		}
		case "login": {
			Member m = byEmail(r.need("email"));
			if (m == null || !m.hash.equals(hash(r.need("password")))) {
				throw new Fail(401, "Wrong e-mail or password");
			}
			return auth(r, m);
		}
		case "forgotPassword": {
			Member m = byEmail(r.need("email"));
			if (m == null) {
				throw new Fail(404, "No account with this e-mail");
			}
			m.recoverCode = code(12);
			// The recover link is only printed to standard output here, while the app's backend
			// mails it to the member.
			System.out.println("QGroups stand-in: mail to " + m.email + ": http://" + r.host + "/api/recover?recoverCode=" + m.recoverCode);
			return null;
		}
		case "changePassword": { // password recovery with the mailed code
			String code = r.need("recoverCode");
			String password = r.need("password");
			for (Member m : members.values()) {
				if (code.equals(m.recoverCode)) {
					m.hash = hash(password);
					m.recoverCode = null;
					return null;
				}
			}
			throw new Fail(404, "This recover link is no longer valid");
		}
		case "self":
			return self(r, r.me(), action);
		default: {
			Member me = r.me();
			Member m = find(members, item, "member");
			Group g = find(groups, r.need("groupID"), "group");
			Mem mine = g.mems.get(me.id), his = g.mems.get(m.id);
			if (his == null || (m != me && (mine == null || !mine.approved || (!his.approved && !mine.admin)))) {
				throw new Fail(404, "This member is not in the group");
			}
			return map("user", user(m, g, true));
		}
		}
	}

	private static Object self(Req r, Member me, String action) {
		switch (action) {
		case "changePassword":
			if (!me.hash.equals(hash(r.need("oldPassword")))) {
				throw new Fail(403, "The old password is wrong");
			}
			me.hash = hash(r.need("password"));
			return null;
		case "update": {
			String email = r.p("email");
			if (email != null && !email.trim().isEmpty()) {
				Member other = byEmail(email);
				if (other != null && other != me) {
					throw new Fail(409, "This e-mail is already registered");
				}
				me.email = email.trim();
			}
			if (r.p("firstName") != null && !r.p("firstName").trim().isEmpty()) {
				me.firstName = r.p("firstName").trim();
			}
			if (r.p("lastName") != null && !r.p("lastName").trim().isEmpty()) {
				me.lastName = r.p("lastName").trim();
			}
			if (r.p("phone") != null && !r.p("phone").trim().isEmpty()) {
				me.phone = r.p("phone").trim();
			}
			if (r.flag("deletePhoto", false)) {
				me.photo = null;
			}
			me.photo = r.save("photo", me.photo);
			return user(me, null, false);
		}
		case "badges": {
			List<Object> list = new ArrayList<>();
			for (Group g : groups.values()) {
				Mem mine = g.mems.get(me.id);
				if (mine != null && mine.approved) {
					int notes = 0, events = 0, pending = 0;
					for (News n : news.values()) {
						if (n.groupId == g.id && n.updatedFor.contains(me.id)) {
							if (n.event) {
								events++;
							} else {
								notes++;
							}
						}
					}
					for (Mem m : g.mems.values()) {
						pending += mine.admin && !m.approved ? 1 : 0;
					}
					list.add(map("groupID", g.id, "updatedNotes", notes, "updatedEvents", events, "notApprovedMembers", pending));
				}
			}
			return map("badges", list);
		}
		case "groups": {
			List<Object> list = new ArrayList<>();
			for (Group g : groups.values()) {
				if (approved(g, me)) {
					list.add(group(g, me));
				}
			}
			return map("groups", list);
		}
		default:
			throw new Fail(404, "Unknown request: members/self/" + action);
		}
	}

	private static Object groups(Req r, String item) {
		Member me = r.me();
		switch (item) {
		case "search": {
			String keyword = r.need("keyword").trim().toLowerCase(Locale.ROOT);
			List<Object> list = new ArrayList<>();
			for (Group g : groups.values()) {
				if (g.isPublic && g.name.toLowerCase(Locale.ROOT).contains(keyword)) {
					list.add(group(g, me));
				}
			}
			return map("groups", list);
		}
		case "join": {
			Group g = r.p("code") != null ? byCode(r.p("code")) : find(groups, r.need("groupID"), "group");
			Mem mem = g.mems.get(me.id);
			if (mem != null && mem.approved) {
				throw new Fail(409, "You are already a member of this group");
			}
			if (mem == null) {
				mem = new Mem();
				mem.approved = g.isPublic; // a private group's admins approve each new member
				g.mems.put(me.id, mem);
			}
			return map("group", group(g, me), "isApproved", mem.approved);
		}
		default: { // add
			Group g = new Group();
			g.id = nextId++;
			g.name = r.need("name").trim();
			g.about = r.p("about") == null ? "" : r.p("about").trim();
			g.isPublic = r.flag("isPublic", false);
			g.photo = r.save("photo", null);
			g.manualCode = code(6);
			g.emailCode = code(10);
			g.smsCode = code(8);
			Mem mem = new Mem();
			mem.approved = mem.admin = true;
			g.mems.put(me.id, mem);
			groups.put(g.id, g);
			return map("group", group(g, me));
		}
		}
	}

	private static final Set<String> GROUP_ACTIONS = Set.of("members", "setFieldValue", "leave", "getInvitation", "miniGroups", "notes",
			"events", "updateSettings", "edit", "addField", "updateField", "deleteField", "approveMember", "denyMember",
			"assignAdminRights", "revokeAdminRights", "deleteMember");

	private static Object group(Req r, Group g, String action) {
		if (!GROUP_ACTIONS.contains(action)) {
			throw new Fail(404, "Unknown request: groups/" + g.id + "/" + action);
		}
		Member me = r.me();
		Mem mine = g.mems.get(me.id);
		switch (action) {
		case "members": { // non-members see only their own application
			boolean member = mine != null && mine.approved;
			List<Object> list = new ArrayList<>();
			g.mems.forEach((id, m) -> {
				if (id == me.id || (member && (m.approved || mine.admin))) {
					list.add(user(members.get(id), g, false));
				}
			});
			return map("users", list);
		}
		case "setFieldValue": {
			if (mine == null) {
				throw new Fail(403, "You are not a member of this group");
			}
			Field f = field(g, r.need("name"));
			String value = r.p("value") == null ? "" : r.p("value");
			mine.values.put(f.name, value);
			return map("groupField", field(f, value));
		}
		case "leave":
			if (mine == null) {
				throw new Fail(403, "You are not a member of this group");
			}
			if (mine.admin && approvedIds(g).size() > 1 && g.mems.values().stream().filter(m -> m.admin).count() == 1) {
				throw new Fail(409, "Make another member an admin before you leave");
			}
			g.mems.remove(me.id);
			return null;
		}
		if (mine == null || !mine.approved) {
			throw new Fail(403, "You are not a member of this group");
		}
		switch (action) {
		case "getInvitation":
			return map("manualCode", g.manualCode, "emailCode", g.emailCode, "smsCode", g.smsCode);
		case "miniGroups": {
			List<Object> list = new ArrayList<>();
			for (Mini m : minis.values()) {
				if (m.groupId == g.id) {
					list.add(mini(m));
				}
			}
			return map("miniGroups", list);
		}
		case "notes":
		case "events": {
			List<Object> list = new ArrayList<>();
			for (News n : news.values()) {
				if (n.groupId == g.id && n.event == action.equals("events")) {
					list.add(news(n, me));
				}
			}
			return map(action, list);
		}
		case "updateSettings":
			mine.nickname = r.p("nickname") == null ? mine.nickname : r.p("nickname").trim();
			mine.badges = r.flag("badges", mine.badges);
			mine.syncAllEvents = r.flag("syncAllEvents", mine.syncAllEvents);
			mine.syncInvitedEvents = r.flag("syncInvitedEvents", mine.syncInvitedEvents);
			return map("groupSettings", settings(mine));
		}
		if (!mine.admin) {
			throw new Fail(403, "Only the group's admins can do this");
		}
		switch (action) {
		case "edit":
			if (r.p("name") != null && !r.p("name").trim().isEmpty()) {
				g.name = r.p("name").trim();
			}
			g.about = r.p("about") == null ? g.about : r.p("about").trim();
			g.isPublic = r.flag("isPublic", g.isPublic);
			if (r.flag("deletePhoto", false)) {
				g.photo = null;
			}
			g.photo = r.save("photo", g.photo);
			return map("group", group(g, me));
		case "addField": {
			Field f = new Field();
			f.id = nextId++;
			f.name = r.p("label") == null ? null : r.p("label").trim(); // the app sends a label only
			for (Field other : g.fields) {
				if (other.name.equals(f.name)) {
					throw new Fail(409, "The group already has a field named " + f.name);
				}
			}
			f.orderId = g.fields.size();
			f.type = "textfield";
			editField(r, f);
			if (f.label == null) {
				throw new Fail(400, "label is required");
			}
			g.fields.add(f);
			return map("groupField", field(f, ""));
		}
		case "updateField": {
			Field f = field(g, r.p("name"));
			editField(r, f);
			return map("groupField", field(f, value(mine, f)));
		}
		case "deleteField": {
			Field f = field(g, r.p("name"));
			g.fields.remove(f);
			for (Mem m : g.mems.values()) {
				m.values.remove(f.name);
			}
			return null;
		}
		}
		Member target = find(members, r.need("memberID"), "member");
		Mem his = g.mems.get(target.id);
		if (his == null) {
			throw new Fail(404, target.firstName + " is not in this group");
		}
		switch (action) {
		case "approveMember":
			his.approved = true;
			return null;
		case "denyMember":
			if (his.approved) {
				throw new Fail(409, target.firstName + " is already a member");
			}
			g.mems.remove(target.id);
			return null;
		case "assignAdminRights":
			if (!his.approved) {
				throw new Fail(409, target.firstName + " is not approved yet");
			}
			his.admin = true;
			return null;
		case "revokeAdminRights": {
			int admins = 0;
			for (Mem m : g.mems.values()) {
				admins += m.admin ? 1 : 0;
			}
			if (his.admin && admins == 1) {
				throw new Fail(409, "A group needs at least one admin");
			}
			his.admin = false;
			return null;
		}
		default: // deleteMember
			if (target == me) {
				throw new Fail(409, "Use Leave this group to leave");
			}
			g.mems.remove(target.id);
			return null;
		}
	}

	private static void editField(Req r, Field f) {
		String type = r.p("type");
		if (type != null) {
			if (!type.equals("checkbox") && !type.equals("textfield") && !type.equals("datefield")) {
				throw new Fail(400, "Unknown field type: " + type);
			}
			f.type = type;
		}
		if (r.p("label") != null && !r.p("label").trim().isEmpty()) {
			f.label = r.p("label").trim();
		}
		f.required = r.flag("isRequired", f.required);
		f.orderId = (int) r.time("orderId", f.orderId);
		if (r.p("options") != null) { // the labels joined with ";" (or one part per label)
			f.options = new ArrayList<>();
			for (String o : String.join(";", r.params.get("options")).split(";")) {
				if (!o.trim().isEmpty()) {
					f.options.add(o.trim());
				}
			}
		}
		if (f.type.equals("checkbox") && f.options.isEmpty()) {
			throw new Fail(400, "A checkbox field needs options");
		}
	}

	private static Field field(Group g, String name) {
		for (Field f : g.fields) {
			if (f.name.equals(name)) {
				return f;
			}
		}
		throw new Fail(404, "No such field in this group: " + name);
	}

	private static Object minis(Req r, String item, String action) {
		Member me = r.me();
		Mini m = item.equals("add") ? new Mini() : find(minis, item, "minigroup");
		Group g = item.equals("add") ? find(groups, r.need("groupID"), "group") : groups.get(m.groupId);
		if (!approved(g, me)) {
			throw new Fail(403, "You are not a member of this group");
		}
		if (action.equals("delete")) {
			minis.remove(m.id);
			return null;
		}
		if (!item.equals("add") && !action.equals("edit")) {
			throw new Fail(404, "Unknown request: miniGroups/" + item + "/" + action);
		}
		m.name = item.equals("add") ? r.need("name").trim() : r.p("name") == null || r.p("name").trim().isEmpty() ? m.name : r.p("name").trim();
		if (r.p("memberIDs") != null) {
			m.users = ids(g, r.p("memberIDs"));
		}
		if (item.equals("add")) {
			m.id = nextId++;
			m.groupId = g.id;
			minis.put(m.id, m);
		}
		return map("miniGroup", mini(m));
	}

	/** The comma-separated ids that belong to approved members of g. */
	private static List<Integer> ids(Group g, String list) {
		List<Integer> out = new ArrayList<>();
		for (String s : list.split(",")) {
			if (!s.trim().isEmpty()) {
				int id = (int) num(s, "member id");
				Mem m = g.mems.get(id);
				if (m != null && m.approved && !out.contains(id)) {
					out.add(id);
				}
			}
		}
		return out;
	}

	private static Object news(Req r, boolean event, String item, String action) {
		Member me = r.me();
		String kind = event ? "event" : "note";
		News n;
		Group g;
		if (item.equals("add")) {
			n = new News();
			g = find(groups, r.need("groupID"), "group");
			n.event = event;
			n.groupId = g.id;
			n.authorId = me.id;
			n.createdAt = now();
		} else {
			n = find(news, item, kind);
			if (n.event != event) {
				throw new Fail(404, "No such " + kind + ": " + item);
			}
			g = groups.get(n.groupId);
		}
		if (!approved(g, me)) {
			throw new Fail(403, "You are not a member of this group");
		}
		boolean mayEdit = n.authorId == me.id || g.mems.get(me.id).admin;
		switch (action) {
		case "":
			if (item.equals("add")) {
				break;
			}
			n.updatedFor.remove(me.id); // seen
			return map(kind, news(n, me));
		case "members": {
			List<Object> list = new ArrayList<>();
			n.invited.forEach((id, status) -> {
				if (approved(g, members.get(id))) {
					Map<String, Object> u = user(members.get(id), g, false);
					u.put("eventStatus", status);
					list.add(u);
				}
			});
			return map("users", list);
		}
		case "updateStatus": {
			if (r.p("userId") != null && num(r.p("userId"), "userId") != me.id) {
				throw new Fail(403, "You can only answer for yourself");
			}
			int status = (int) num(r.need("status"), "status");
			if (!event || !n.invited.containsKey(me.id) || status < 0 || status > 2) {
				throw new Fail(403, "You are not invited to this event");
			}
			n.invited.put(me.id, status);
			return null;
		}
		case "addComment": {
			Comment cm = new Comment();
			cm.id = nextId++;
			cm.authorId = me.id;
			cm.text = r.need("text").trim();
			cm.createdAt = cm.updatedAt = now();
			n.comments.add(cm);
			return map("comment", comment(cm, g));
		}
		case "editComment":
		case "deleteComment": {
			Comment cm = null;
			for (Comment x : n.comments) {
				cm = x.id == r.id("commentID") ? x : cm;
			}
			if (cm == null) {
				throw new Fail(404, "No such comment");
			}
			if (cm.authorId != me.id && !g.mems.get(me.id).admin) {
				throw new Fail(403, "Only the author can change this comment");
			}
			if (action.equals("deleteComment")) {
				n.comments.remove(cm);
				return null;
			}
			cm.text = r.need("text").trim();
			cm.updatedAt = now();
			return map("comment", comment(cm, g));
		}
		case "delete":
			if (!mayEdit) {
				throw new Fail(403, "Only the author can delete this " + kind);
			}
			news.remove(n.id);
			return null;
		case "edit":
			if (!mayEdit) {
				throw new Fail(403, "Only the author can edit this " + kind);
			}
			break;
		default:
			throw new Fail(404, "Unknown request: " + kind + "s/" + item + "/" + action);
		}
		// add or edit
		n.name = item.equals("add") ? r.need("name").trim() : r.p("name") == null || r.p("name").trim().isEmpty() ? n.name : r.p("name").trim();
		n.description = r.p("description") == null ? n.description : r.p("description").trim();
		if (r.flag("deletePhoto", false)) {
			n.photo = null;
		}
		if (r.flag("deleteVideo", false)) {
			n.video = n.videoThumbnail = null;
		}
		if (r.parts.containsKey("photo")) { // a note carries a photo or a video
			n.photo = r.save("photo", n.photo);
			n.video = n.videoThumbnail = null;
		}
		if (!event && r.parts.containsKey("video")) {
			n.video = r.save("video", n.video);
			n.photo = null;
		}
		n.videoThumbnail = event ? null : r.save("videoThumbnail", n.videoThumbnail);
		if (event) {
			n.date = item.equals("add") ? num(r.need("date"), "date") : r.time("date", n.date);
			n.endDate = r.time("endDate", item.equals("add") ? n.date : n.endDate);
			n.recurring = r.p("recurring") == null || r.p("recurring").trim().isEmpty() ? n.recurring : r.p("recurring").trim();
			n.recurringEnd = n.recurring.equals("never") ? n.endDate : r.time("recurringEnd", Math.max(n.recurringEnd, n.endDate));
			n.allDay = r.flag("allDay", n.allDay == 1) ? 1 : 0;
			if (r.p("joinMembers") != null || item.equals("add")) {
				List<Integer> invited = r.p("joinMembers") != null ? ids(g, r.p("joinMembers")) : new ArrayList<>(approvedIds(g));
				Map<Integer, Integer> old = new HashMap<>(n.invited);
				n.invited.clear();
				for (Integer id : invited) {
					n.invited.put(id, old.getOrDefault(id, 0));
				}
			}
		}
		n.updatedAt = now();
		n.updatedFor.clear();
		n.updatedFor.addAll(approvedIds(g));
		n.updatedFor.remove(me.id);
		if (item.equals("add")) {
			n.id = nextId++;
			news.put(n.id, n);
		}
		return map(kind, news(n, me));
	}

	// ---- JSON views (names as in the app's models) ----

	private static Map<String, Object> user(Member m, Group g, boolean withFields) {
		Map<String, Object> u = map("id", m.id, "firstName", m.firstName, "lastName", m.lastName, "email", m.email,
				"phone", m.phone, "photo", m.photo);
		Mem mem = g == null ? null : g.mems.get(m.id);
		if (mem != null) {
			u.putAll(map("nickname", mem.nickname, "admin", mem.admin, "isApproved", mem.approved));
			if (withFields) {
				u.put("groupFields", fields(g, mem));
			}
		}
		return u;
	}

	private static Map<String, Object> group(Group g, Member viewer) {
		Mem mine = g.mems.get(viewer.id);
		List<Object> admins = new ArrayList<>();
		g.mems.forEach((id, m) -> {
			if (m.admin && mine != null && mine.approved) { // only members see who runs a group
				admins.add(user(members.get(id), g, false));
			}
		});
		return map("id", g.id, "name", g.name, "about", g.about, "photo", g.photo, "isPublic", g.isPublic,
				"settings", settings(mine != null ? mine : new Mem()), "adminUsers", admins, "groupFields", fields(g, mine));
	}

	private static List<Object> fields(Group g, Mem mem) {
		List<Field> sorted = new ArrayList<>(g.fields);
		sorted.sort(Comparator.comparingInt(f -> f.orderId));
		List<Object> out = new ArrayList<>();
		for (Field f : sorted) {
			out.add(field(f, value(mem, f)));
		}
		return out;
	}

	private static String value(Mem mem, Field f) {
		return mem == null ? "" : mem.values.getOrDefault(f.name, "");
	}

	private static Map<String, Object> field(Field f, String value) {
		return map("id", f.id, "name", f.name, "type", f.type, "label", f.label, "isRequired", f.required, "orderId", f.orderId,
				"value", value, "options", f.options);
	}

	private static Map<String, Object> settings(Mem m) {
		return map("nickname", m.nickname, "badges", m.badges, "syncAllEvents", m.syncAllEvents, "syncInvitedEvents", m.syncInvitedEvents);
	}

	private static Map<String, Object> mini(Mini m) {
		List<Integer> users = new ArrayList<>();
		for (Integer id : m.users) {
			if (approved(groups.get(m.groupId), members.get(id))) {
				users.add(id);
			}
		}
		return map("id", m.id, "name", m.name, "users", users);
	}

	private static Map<String, Object> news(News n, Member viewer) {
		Group g = groups.get(n.groupId);
		Member author = members.get(n.authorId);
		List<Object> comments = new ArrayList<>();
		for (Comment c : n.comments) {
			comments.add(comment(c, g));
		}
		Map<String, Object> out = map("id", n.id, "name", n.name, "description", n.description, "photo", n.photo, "video", n.video,
				"videoThumbnail", n.videoThumbnail, "author", user(author, g, false),
				"createdAt", n.createdAt, "updatedAt", n.updatedAt, "comments", comments, "status", n.updatedFor.contains(viewer.id) ? 1 : 0);
		if (n.event) {
			int mine = n.invited.getOrDefault(viewer.id, 0);
			Set<Integer> invited = approvedIds(g);
			invited.retainAll(n.invited.keySet());
			out.putAll(map("date", n.date, "endDate", n.endDate, "recurring", n.recurring, "recurringEnd", n.recurringEnd, "allDay", n.allDay,
					"userStatus", mine, "accepted", mine == 1, "totalMembers", invited.size()));
		}
		return out;
	}

	private static Map<String, Object> comment(Comment c, Group g) {
		Member author = members.get(c.authorId);
		return map("id", c.id, "text", c.text, "author", user(author, g, false),
				"createdAt", c.createdAt, "updatedAt", c.updatedAt);
	}

	// ---- helpers ----

	private static Map<String, Object> auth(Req r, Member m) {
		m.platform = r.p("platform");
		m.deviceToken = r.p("deviceToken");
		m.registrationId = r.p("registrationId");
		if (m.token == null) {
			m.token = code(32);
			tokens.put(m.token, m);
		}
		return map("accessToken", m.token, "user", user(m, null, false));
	}

	private static boolean approved(Group g, Member m) {
		Mem mem = g == null || m == null ? null : g.mems.get(m.id);
		return mem != null && mem.approved;
	}

	private static Set<Integer> approvedIds(Group g) {
		Set<Integer> out = new LinkedHashSet<>();
		g.mems.forEach((id, m) -> {
			if (m.approved) {
				out.add(id);
			}
		});
		return out;
	}

	private static <T> T find(Map<Integer, T> map, String id, String what) {
		T t = null;
		try {
			t = map.get(Integer.parseInt(id.trim()));
		} catch (NumberFormatException e) {
			// falls through to the error below
		}
		if (t == null) {
			throw new Fail(404, "No such " + what + ": " + id);
		}
		return t;
	}

	private static Member byEmail(String email) {
		for (Member m : members.values()) {
			if (m.email.equalsIgnoreCase(email.trim())) {
				return m;
			}
		}
		return null;
	}

	private static Group byCode(String code) {
		for (Group g : groups.values()) {
			for (String c : new String[] { g.manualCode, g.emailCode, g.smsCode }) {
				if (c.equalsIgnoreCase(code.trim())) {
					return g;
				}
			}
		}
		throw new Fail(404, "No group has the code " + code);
	}

	/** A random code of letters and digits that reads unambiguously (no 0/O, 1/I). */
	private static String code(int length) {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}

	private static String hash(String password) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}
}
