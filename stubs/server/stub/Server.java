// Stand-in for the app's HTTP server (which cannot be had here): a small JDK HttpServer with in-memory
// data seeded at start. Every http/https URL the app opens is sent to it, whatever its host.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server {
	static final int PAGE = 10;
	static final Map<String, List<JSONObject>> tables = new HashMap<>();
	/** Uploads made in this run, not reset with the tables, so that no upload URL is given twice. */
	static int uploads;
	/** Calls ("m/a") whose next request fails, as a test asked with m=stub&a=fail: "500" answers HTTP 500, "error" a non-success status. */
	static final Map<String, String> failing = new HashMap<>();

	/** Starts the server and the host mapping once per JVM; returns its port. */
	public static synchronized int start() throws Exception {
		// The port is kept in a system property so that a second call reuses the running server.
		// URL.setURLStreamHandlerFactory throws an Error if it is called twice in one JVM.
		String p = System.getProperty("stub.port");
		if (p != null) return Integer.parseInt(p);
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", Server::serve);
		s.start();
		int port = s.getAddress().getPort();
		System.setProperty("stub.port", "" + port);
		final URL base = new URL("http://127.0.0.1:" + port + "/");
		// Unlike the JDK's own handlers, every http and https URL here opens a plain http
		// connection to this local server, whatever its host, port or scheme. The original host
		// travels only in the X-Host header, and no TLS is done for https. Other protocols get
		// null here, which leaves them to the JDK's default handlers.
		URL.setURLStreamHandlerFactory(proto -> proto.equals("http") || proto.equals("https") ? new URLStreamHandler() {
			protected URLConnection openConnection(URL u) throws IOException {
				URLConnection c = new URL(base, u.getFile()).openConnection();
				c.setRequestProperty("X-Host", u.getHost());
				return c;
			}
		} : null);
		seed();
		return port;
	}

	static synchronized void seed() throws JSONException {
		tables.clear();
		String[][] users = {
				// user_id, parent_id, mobile, truename, username, province, city, sex
				{ "1", "0", "13800000001", "张伟", "zhangwei", "广东", "深圳", "1" },
				{ "2", "1", "13800000002", "李娜", "lina", "广东", "广州", "2" },
				{ "3", "1", "13800000003", "王强", "wangqiang", "浙江", "杭州", "1" },
				{ "4", "2", "13800000004", "刘洋", "liuyang", "江苏", "南京", "2" } };
		for (String[] u : users) {
			insert("users", new JSONObject().put("user_id", u[0]).put("parent_id", u[1]).put("mobile", u[2])
					.put("password", "123456").put("truename", u[3]).put("username", u[4]).put("province", u[5])
					.put("city", u[6]).put("sex", u[7]).put("team_id", "1").put("tokey", "tk" + u[0])
					.put("member_type", "1").put("person_level", "1").put("is_mysite", "0").put("advisor", u[0].equals("1") || u[0].equals("2") ? "1" : "0")
					.put("bbs_intro", u[3] + "的个人简介").put("added_date", "2026-01-0" + u[0]).put("icon", picture(0x3366cc * Integer.parseInt(u[0])))
					.put("homepage", "http://www.app.example/u/" + u[0]).put("homesite", "http://site.app.example/" + u[0])
					.put("yaoqing_url", "http://www.app.example/reg/" + u[0]).put("zs_url", "http://zs.app.example/" + u[0])
					.put("email", u[4] + "@mail.example").put("qq", "1000" + u[0]).put("weixin", "wx_" + u[4])
					.put("weibo", "weibo_" + u[4]).put("contactsite", "http://www.app.example/vip/1").put("owner", "0")
					.put("province_id", "" + (u[5].equals("广东") ? 1 : u[5].equals("浙江") ? 2 : 3)).put("city_id", "0"));
		}
		// more of 张伟's downline, the last two joined today
		String today = java.time.LocalDate.now().toString();
		for (int i = 5; i <= 16; i++) {
			insert("users", new JSONObject(table("users").get(2).toString()).put("user_id", "" + i).put("parent_id", i == 16 ? "3" : "1")
					.put("mobile", "138000000" + (i < 10 ? "0" : "") + i).put("truename", "队员" + i).put("username", "member" + i)
					.put("tokey", "tk" + i).put("advisor", "0").put("bbs_intro", "队员" + i + "的个人简介")
					.put("added_date", i >= 15 ? today : "2026-02-" + (i < 10 ? "0" : "") + i).put("icon", picture(0x20a060 + i)));
		}
		String[][] places = { { "1", "广东", "深圳", "广州", "东莞" }, { "2", "浙江", "杭州", "宁波" }, { "3", "江苏", "南京", "苏州" } };
		int city = 0;
		for (String[] pl : places) {
			insert("provinces", new JSONObject().put("province_id", pl[0]).put("topic", pl[1]));
			for (int i = 2; i < pl.length; i++) {
				insert("cities", new JSONObject().put("city_id", "" + ++city).put("province_id", pl[0]).put("topic", pl[i]));
			}
		}
		insert("versions", new JSONObject().put("version", "1.0").put("url", "http://down.app.example/app.apk")
				.put("title", "发现新版本").put("content", "修复了一些问题"));
		insert("abouts", new JSONObject().put("content", "团队管理与推广工具。"));
		Find.seed();
		Career.seed();
		Invite.seed();
	}

	static final String[] USER_FIELDS = { "truename", "person_level", "bbs_intro", "email", "qq", "weixin", "weibo" };

	static JSONObject user(Map<String, String> p) {
		return find("users", "user_id", p.getOrDefault("user_id", ""));
	}

	/** Stores a small one-colour PNG as an uploaded file and returns its URL. */
	static String picture(int rgb) throws JSONException {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try {
			javax.imageio.ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return store(".png", java.util.Base64.getEncoder().encodeToString(out.toByteArray()));
	}

	/** Keeps a file (its Base64) under a new upload URL and returns that URL. */
	static String store(String extension, String base64) throws JSONException {
		String path = "http://img.app.example/upload/" + ++uploads + extension;
		insert("files", new JSONObject().put("path", path).put("file", base64));
		return path;
	}

	static List<JSONObject> table(String name) {
		return tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	static JSONObject insert(String name, JSONObject row) {
		table(name).add(row);
		return row;
	}

	static JSONObject find(String name, String key, String value) {
		for (JSONObject row : table(name)) {
			if (row.optString(key).equals(value)) return row;
		}
		return null;
	}

	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> m = new LinkedHashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : (ex.getRequestURI().getRawQuery() + "&" + body).split("&")) {
			int i = part.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(part.substring(0, i), "UTF-8"), URLDecoder.decode(part.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	static void serve(HttpExchange ex) throws IOException {
		try {
			String file = ex.getRequestURI().getPath();
			if (!file.equals("/")) {
				// a stored file (an upload, a seeded picture, the app download) is served at the path of its URL
				JSONObject row = null;
				synchronized (Server.class) {
					for (JSONObject f : table("files")) if (f.getString("path").endsWith(file)) row = f;
				}
				byte[] out = row == null ? new byte[0] : java.util.Base64.getDecoder().decode(row.getString("file"));
				ex.sendResponseHeaders(row == null ? 404 : 200, out.length == 0 ? -1 : out.length);
				ex.getResponseBody().write(out);
				return;
			}
			Map<String, String> p = params(ex);
			Object reply;
			String call = p.getOrDefault("m", "").toLowerCase() + "/" + p.getOrDefault("a", "");
			String fail;
			synchronized (Server.class) {
				fail = failing.remove(call);
				reply = fail == null ? answer(call, p) : error("失败");
			}
			if ("500".equals(fail)) {
				ex.sendResponseHeaders(500, -1);
				return;
			}
			byte[] out = (reply == null ? "" : reply.toString()).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", (reply instanceof String ? "text/html" : "application/json") + "; charset=utf-8");
			ex.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	static JSONObject ok(Object data) throws JSONException {
		return new JSONObject().put("status", "success").put("msg", "").put("data", data);
	}

	static JSONObject error(String msg) throws JSONException {
		return new JSONObject().put("status", "error").put("msg", msg);
	}

	static JSONArray page(List<JSONObject> rows, Map<String, String> p) {
		int num = Integer.parseInt(p.getOrDefault("num", "" + PAGE));
		int from = (Math.max(1, Integer.parseInt(p.getOrDefault("p", "1"))) - 1) * num;
		JSONArray out = new JSONArray();
		for (int i = from; i < Math.min(rows.size(), from + num); i++) out.put(rows.get(i));
		return out;
	}

	static JSONObject member(JSONObject u) throws JSONException {
		int n = 0;
		for (JSONObject o : table("users")) if (o.getString("parent_id").equals(u.getString("user_id"))) n++;
		JSONObject r = new JSONObject(u.toString()).put("member_num", "" + n);
		r.remove("password");
		return r;
	}

	static Object answer(String call, Map<String, String> p) throws JSONException {
		switch (call) {
		case "login/index": {
			JSONObject u = find("users", "mobile", p.getOrDefault("username", ""));
			if (u == null || !u.getString("password").equals(p.get("password"))) return error("密码不正确");
			return ok(member(u));
		}
		case "team/user_list": {
			String parent = p.getOrDefault("parent_id", ""), kw = p.getOrDefault("keywords", "");
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject u : table("users")) {
				if (!u.getString("team_id").equals(p.get("team_id"))) continue;
				if (!parent.isEmpty() && !parent.equals("null") && !u.getString("parent_id").equals(parent)) continue;
				if (!kw.isEmpty() && !u.getString("truename").contains(kw) && !u.getString("mobile").contains(kw)) continue;
				rows.add(member(u));
			}
			return ok(page(rows, p));
		}
		case "team/user_info": {
			JSONObject u = find("users", "user_id", p.getOrDefault("for_user_id", p.getOrDefault("user_id", "")));
			return u == null ? error("用户不存在") : ok(member(u));
		}
		case "team/user_update": {
			JSONObject u = user(p);
			if (u == null || !java.util.Arrays.asList(USER_FIELDS).contains(p.get("field"))) return error("无法修改");
			u.put(p.get("field"), p.get("value"));
			return ok("");
		}
		case "team/user_city_update": {
			JSONObject u = user(p);
			if (u == null) return error("用户不存在");
			for (String k : new String[] { "province", "province_id", "city", "city_id" }) u.put(k, p.get(k));
			return ok("");
		}
		case "team/user_password_update": {
			JSONObject u = user(p);
			if (u == null || !u.getString("password").equals(p.get("password"))) return error("原密码不正确");
			u.put("password", p.get("new_password"));
			return ok("");
		}
		case "index/province":
			return ok(new JSONArray(table("provinces")));
		case "index/city": {
			JSONArray out = new JSONArray();
			for (JSONObject c : table("cities")) if (c.getString("province_id").equals(p.get("province_id"))) out.put(c);
			return ok(out);
		}
		case "index/about":
			return ok(table("abouts").get(0));
		case "index/version": {
			JSONObject v = table("versions").get(0);
			if (v.getString("version").equals(p.get("version"))) return new JSONObject().put("status", "same");
			return new JSONObject(v.toString()).put("status", "new");
		}
		case "index/upload_photo_byte": {
			JSONObject u = user(p);
			if (u == null) return error("用户不存在");
			String path = store(".jpg", p.get("file").replaceAll("\\s", ""));
			if ("1".equals(p.get("types"))) u.put("icon", path);
			if ("2".equals(p.get("types"))) u.put("mp_photo", path);
			return ok("").put("path", path);
		}
		case "team/user_list2": {
			String today = java.time.LocalDate.now().toString();
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject u : table("users")) {
				if (!u.getString("team_id").equals(p.get("team_id")) || !u.getString("added_date").equals(today)) continue;
				if ("1".equals(p.get("types")) && !u.getString("parent_id").equals(p.get("user_id"))) continue;
				rows.add(member(u));
			}
			return ok(page(rows, p));
		}
		case "user/advisory_line": {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject u : table("users")) {
				if (u.getString("team_id").equals(p.get("team_id")) && u.getString("advisor").equals("1")) rows.add(member(u));
			}
			return ok(page(rows, p));
		}
		case "index/install_count":
			insert("installs", new JSONObject(p));
			return ok("");
		case "team/reg_emchat":
			insert("chat_users", new JSONObject().put("username", p.get("username")));
			return ok("");
		// what a test asks of the stand-in itself: reseed, read a table, change a row
		case "stub/reset":
			failing.clear();
			seed();
			return ok("");
		case "stub/table":
			return ok(new JSONArray(table(p.get("name"))));
		case "stub/fail":
			failing.put(p.get("call"), p.getOrDefault("reply", "500"));
			return ok("");
		case "stub/set": {
			JSONObject row = find(p.get("table"), p.get("key"), p.get("value"));
			if (row == null) return error("no row");
			row.put(p.get("field"), p.get("to"));
			return ok(row);
		}
		default:
			Object reply = Find.answer(call, p);
			if (reply == null) reply = Career.answer(call, p);
			return reply != null ? reply : Invite.answer(call, p);
		}
	}
}
