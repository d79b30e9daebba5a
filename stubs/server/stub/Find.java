// Part of the server stand-in: the m=find calls (discover page, team news, team activities).
package stub;

import static stub.Server.error;
import static stub.Server.find;
import static stub.Server.insert;
import static stub.Server.ok;
import static stub.Server.page;
import static stub.Server.picture;
import static stub.Server.table;
import static stub.Server.user;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Find {
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	static void seed() throws JSONException {
		String[][] categories = { { "1", "1", "公司新闻" }, { "2", "1", "团队活动" }, { "3", "2", "业绩捷报" }, { "4", "2", "晋升捷报" } };
		for (String[] c : categories) {
			insert("news_categories", new JSONObject().put("id", c[0]).put("types", c[1]).put("title", c[2]));
		}
		// news 1..12 of types "1" (12 is the newest, with two pictures), then 13 and 14 of types "2"
		for (int i = 1; i <= 12; i++) {
			String pics = i == 12 ? picture(0xcc3333) + "|" + picture(0x33aacc) : "";
			String category = i % 2 == 1 ? "1" : "2";
			news("" + i, "1", category, "团队动态" + i, "这是团队动态" + i + "的详细内容，欢迎大家踊跃参与，共同分享团队的成长与收获。", pics,
					i % 2 == 1 ? "1" : "2", "2026-03-" + (i < 10 ? "0" : "") + i);
		}
		news("13", "2", "3", "三月业绩捷报", "热烈祝贺张伟团队三月份业绩突破百万，创下团队成立以来的最好成绩！", "", "1", "2026-03-05");
		news("14", "2", "4", "晋升捷报：李娜晋升主管", "热烈祝贺李娜晋升为团队主管，感谢她一直以来的辛勤付出！", "", "1", "2026-03-10");
		insert("news_replies", new JSONObject().put("id", "1").put("news_id", "12").put("user_id", "2").put("content", "恭喜团队，继续加油！")
				.put("added_date", "2026-03-12"));
		insert("news_replies", new JSONObject().put("id", "2").put("news_id", "12").put("user_id", "3").put("content", "期待下次活动。")
				.put("added_date", "2026-03-13"));
		insert("act_categories", new JSONObject().put("id", "1").put("title", "培训"));
		insert("act_categories", new JSONObject().put("id", "2").put("title", "聚会"));
		insert("acts", new JSONObject().put("act_id", "1").put("team_id", "1").put("user_id", "1").put("types", "1").put("title", "新人培训会")
				.put("pic", picture(0xe0a020)).put("start_time", "2027-03-01 09:00").put("end_time", "2027-03-01 17:00").put("is_free", "1")
				.put("content", "面向新加入队员的产品与技能培训，请准时参加。").put("address", "深圳市南山区科技园").put("added_date", "2026-02-20"));
		insert("act_apps", new JSONObject().put("id", "1").put("act_id", "1").put("user_id", "2").put("added_date", "2026-02-21"));
		insert("acts", new JSONObject().put("act_id", "2").put("team_id", "1").put("user_id", "2").put("types", "2").put("title", "季度团队聚餐")
				.put("pic", picture(0x8040c0)).put("start_time", "2027-04-10 18:00").put("end_time", "2027-04-10 21:00").put("is_free", "0")
				.put("content", "季度总结后一起聚餐，费用AA。").put("address", "广州市天河区体育西路").put("added_date", "2026-02-25"));
	}

	static void news(String id, String types, String category, String title, String content, String pics, String author, String date)
			throws JSONException {
		insert("news", new JSONObject().put("news_id", id).put("team_id", "1").put("types", types).put("category_id", category)
				.put("category_title", find("news_categories", "id", category).getString("title")).put("title", title).put("content", content)
				.put("intro", intro(content)).put("pics", pics).put("pic", pics.split("\\|")[0]).put("is_pic", pics.isEmpty() ? "0" : "1")
				.put("user_id", author).put("added_date", date));
	}

	/** The first 30 characters of a text. */
	static String intro(String content) {
		return content.codePointCount(0, content.length()) <= 30 ? content : content.substring(0, content.offsetByCodePoints(0, 30));
	}

	/** The next id of a table: one more than the largest there, so ids of deleted rows are not reused. */
	static String next(String name, String key) {
		int n = 0;
		for (JSONObject row : table(name)) n = Math.max(n, Integer.parseInt(row.optString(key, "0")));
		return "" + (n + 1);
	}

	/** Rows of a table whose key matches a value. */
	static List<JSONObject> where(String name, String key, String value) {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject row : table(name)) if (row.optString(key).equals(value)) rows.add(row);
		return rows;
	}

	static String team(Map<String, String> p) {
		String t = p.getOrDefault("team_id", "");
		if (!t.isEmpty()) return t;
		JSONObject u = user(p);
		return u == null ? "" : u.optString("team_id");
	}

	static boolean isNew(String id) {
		return id == null || id.isEmpty() || id.equals("0");
	}

	static String text(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null || v.equals("null") ? "" : v.trim();
	}

	/** Newest first: by added_date, then by id. */
	static Comparator<JSONObject> newest(String key) {
		return Comparator.comparing((JSONObject o) -> o.optString("added_date"))
				.thenComparing(o -> Integer.parseInt(o.optString(key, "0"))).reversed();
	}

	static boolean expired(JSONObject act) {
		try {
			return LocalDateTime.parse(act.optString("end_time"), TIME).isBefore(LocalDateTime.now());
		} catch (DateTimeParseException e) {
			return false;
		}
	}

	static JSONObject signUp(String act, String userId) {
		for (JSONObject a : table("act_apps")) {
			if (a.optString("act_id").equals(act) && a.optString("user_id").equals(userId)) return a;
		}
		return null;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Object answer(String call, Map<String, String> p) throws JSONException {
		String today = LocalDate.now().toString();
		switch (call) {
		case "find/news_list": {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject n : table("news")) {
				if (n.getString("team_id").equals(team(p)) && n.getString("types").equals(p.getOrDefault("types", ""))) rows.add(n);
			}
			rows.sort(newest("news_id"));
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject n : rows) {
				out.add(new JSONObject().put("news_id", n.getString("news_id")).put("title", n.getString("title"))
						.put("category_title", n.getString("category_title")).put("pic", n.getString("pic")).put("intro", n.getString("intro"))
						.put("added_date", n.getString("added_date")));
			}
			return ok(page(out, p));
		}
		case "find/news_detail": {
			JSONObject n = find("news", "news_id", p.getOrDefault("news_id", ""));
			if (n == null) return error("动态不存在");
			return ok(new JSONObject().put("id", n.getString("news_id")).put("title", n.getString("title"))
					.put("category_title", n.getString("category_title")).put("added_date", n.getString("added_date"))
					.put("content", n.getString("content")).put("pic", n.getString("pic"))).put("pics", n.getString("pics"));
		}
		case "find/news_replay_list": {
			if (find("news", "news_id", p.getOrDefault("news_id", "")) == null) return error("动态不存在");
			JSONArray out = new JSONArray();
			for (JSONObject r : where("news_replies", "news_id", p.get("news_id"))) {
				JSONObject u = find("users", "user_id", r.getString("user_id"));
				out.put(new JSONObject().put("id", r.getString("id")).put("content", r.getString("content"))
						.put("added_date", r.getString("added_date")).put("icon", u == null ? "" : u.getString("icon")));
			}
			return ok(out);
		}
		case "find/news_replay_update": {
			JSONObject u = user(p);
			if (u == null) return error("用户不存在");
			if (find("news", "news_id", p.getOrDefault("news_id", "")) == null) return error("动态不存在");
			String content = text(p, "content");
			if (content.isEmpty()) return error("回复内容不能为空");
			JSONObject r = insert("news_replies", new JSONObject().put("id", next("news_replies", "id")).put("news_id", p.get("news_id"))
					.put("user_id", u.getString("user_id")).put("content", content).put("added_date", today));
			return ok(new JSONObject().put("id", r.getString("id")).put("content", content).put("added_date", today)
					.put("icon", u.getString("icon")));
		}
		case "find/news_update": {
			String title = text(p, "title"), content = text(p, "content");
			if (title.isEmpty()) return error("标题不能为空");
			JSONObject n;
			if (isNew(p.get("news_id"))) {
				if (user(p) == null) return error("用户不存在");
				n = insert("news", new JSONObject().put("news_id", next("news", "news_id")).put("team_id", team(p))
						.put("user_id", p.get("user_id")).put("added_date", today));
			} else {
				n = find("news", "news_id", p.get("news_id"));
				if (n == null) return error("动态不存在");
			}
			String types = text(p, "types");
			if (!types.isEmpty()) n.put("types", types);
			JSONObject c = find("news_categories", "id", text(p, "category_id"));
			List<String> pics = new ArrayList<>();
			for (String s : text(p, "pics").split("\\|")) if (!s.trim().isEmpty()) pics.add(s.trim());
			n.put("category_id", text(p, "category_id")).put("category_title", c == null ? "" : c.getString("title")).put("title", title)
					.put("content", content).put("intro", intro(content)).put("pics", String.join("|", pics))
					.put("pic", pics.isEmpty() ? "" : pics.get(0)).put("is_pic", pics.isEmpty() ? "0" : "1");
			return ok(new JSONObject().put("news_id", n.getString("news_id")));
		}
		case "find/news_delete": {
			JSONObject n = find("news", "news_id", p.getOrDefault("news_id", ""));
			if (n == null) return error("动态不存在");
			table("news").remove(n);
			table("news_replies").removeAll(where("news_replies", "news_id", n.getString("news_id")));
			return ok("");
		}
		case "find/news_category": {
			JSONArray out = new JSONArray();
			for (JSONObject c : where("news_categories", "types", p.getOrDefault("types", ""))) {
				out.put(new JSONObject().put("id", c.getString("id")).put("title", c.getString("title")));
			}
			return ok(out);
		}
		case "find/act_category": {
			JSONArray out = new JSONArray();
			for (JSONObject c : table("act_categories")) out.put(new JSONObject().put("id", c.getString("id")).put("title", c.getString("title")));
			return ok(out);
		}
		case "find/act_list": {
			List<JSONObject> rows = new ArrayList<>(where("acts", "team_id", team(p)));
			rows.sort(newest("act_id"));
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject a : rows) {
				JSONObject u = find("users", "user_id", a.getString("user_id"));
				out.add(new JSONObject().put("act_id", a.getString("act_id")).put("user_id", a.getString("user_id"))
						.put("truename", u == null ? "" : u.getString("truename")).put("title", a.getString("title")).put("pic", a.getString("pic"))
						.put("start_time", a.getString("start_time")).put("end_time", a.getString("end_time")).put("address", a.getString("address"))
						.put("app_num", "" + where("act_apps", "act_id", a.getString("act_id")).size()));
			}
			return ok(page(out, p));
		}
		case "find/act_detail": {
			JSONObject a = find("acts", "act_id", p.getOrDefault("act_id", ""));
			if (a == null) return error("活动不存在");
			JSONObject u = find("users", "user_id", a.getString("user_id"));
			JSONArray apps = new JSONArray();
			for (JSONObject s : where("act_apps", "act_id", a.getString("act_id"))) {
				JSONObject m = find("users", "user_id", s.getString("user_id"));
				if (m != null) apps.put(new JSONObject().put("user_id", m.getString("user_id")).put("icon", m.getString("icon"))
						.put("truename", m.getString("truename")));
			}
			String status = expired(a) ? "3" : signUp(a.getString("act_id"), p.getOrDefault("user_id", "")) != null ? "2" : "1";
			return ok(new JSONObject().put("pic", a.getString("pic")).put("title", a.getString("title")).put("start_time", a.getString("start_time"))
					.put("end_time", a.getString("end_time")).put("address", a.getString("address")).put("app_num", "" + apps.length())
					.put("content", a.getString("content")).put("status", status)
					.put("user_info", new JSONObject().put("truename", u == null ? "" : u.getString("truename")).put("icon", u == null ? "" : u.getString("icon")))
					.put("app_list", apps));
		}
		case "find/act_update": {
			String title = text(p, "title");
			if (title.isEmpty()) return error("标题不能为空");
			JSONObject a;
			if (isNew(p.get("act_id"))) {
				if (user(p) == null) return error("用户不存在");
				a = insert("acts", new JSONObject().put("act_id", next("acts", "act_id")).put("team_id", team(p)).put("user_id", p.get("user_id"))
						.put("pic", "").put("added_date", today));
			} else {
				a = find("acts", "act_id", p.get("act_id"));
				if (a == null) return error("活动不存在");
			}
			if (!text(p, "pic").isEmpty()) a.put("pic", text(p, "pic"));
			a.put("types", text(p, "types")).put("title", title).put("start_time", text(p, "start_time")).put("end_time", text(p, "end_time"))
					.put("is_free", text(p, "is_free")).put("content", text(p, "content")).put("address", text(p, "address"));
			return ok(new JSONObject().put("act_id", a.getString("act_id")));
		}
		case "find/act_delete": {
			JSONObject a = find("acts", "act_id", p.getOrDefault("act_id", ""));
			if (a == null) return error("活动不存在");
			if (!a.getString("user_id").equals(p.getOrDefault("user_id", ""))) return error("无权删除");
			table("acts").remove(a);
			table("act_apps").removeAll(where("act_apps", "act_id", a.getString("act_id")));
			return ok("");
		}
		case "find/act_app": {
			JSONObject a = find("acts", "act_id", p.getOrDefault("act_id", ""));
			if (a == null) return error("活动不存在");
			if (user(p) == null) return error("用户不存在");
			if (expired(a)) return error("活动已过期");
			if (signUp(a.getString("act_id"), p.get("user_id")) != null) return error("您已报名该活动");
			insert("act_apps", new JSONObject().put("id", next("act_apps", "id")).put("act_id", a.getString("act_id"))
					.put("user_id", p.get("user_id")).put("added_date", today));
			return ok("");
		}
		case "find/act_quit": {
			JSONObject a = find("acts", "act_id", p.getOrDefault("act_id", ""));
			if (a == null) return error("活动不存在");
			JSONObject s = signUp(a.getString("act_id"), p.getOrDefault("user_id", ""));
			if (s == null) return error("您未报名该活动");
			table("act_apps").remove(s);
			return ok("");
		}
		case "find/index": {
			JSONObject u = user(p);
			StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>发现</title>\n");
			if (u == null) {
				html.append("<meta id=\"description\" name=\"description\" content=\"用户不存在\">\n</head><body><p>用户不存在</p></body></html>");
				return html.toString();
			}
			String team = u.getString("team_id");
			String summary = u.getString("truename") + "的团队，共" + where("users", "team_id", team).size() + "名成员";
			html.append("<meta id=\"description\" name=\"description\" content=\"").append(esc(summary)).append("\">\n</head><body>\n<h1>")
					.append(esc(summary)).append("</h1>\n<h2>团队动态</h2>\n<ul id=\"news\">\n");
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject n : where("news", "team_id", team)) if (n.getString("types").equals("1")) rows.add(n);
			rows.sort(newest("news_id"));
			for (JSONObject n : rows.subList(0, Math.min(5, rows.size()))) {
				html.append("<li>").append(esc(n.getString("title"))).append(" <span>").append(esc(n.getString("added_date"))).append("</span></li>\n");
			}
			return html.append("</ul>\n</body></html>").toString();
		}
		default:
			return null;
		}
	}
}
