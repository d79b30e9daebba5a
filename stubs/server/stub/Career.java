// Part of the server stand-in: the personal site's content (m=career), the site templates and the micro
// business card (m=mp).
package stub;

import static stub.Find.newest;
import static stub.Find.next;
import static stub.Find.text;
import static stub.Find.where;
import static stub.Server.error;
import static stub.Server.find;
import static stub.Server.insert;
import static stub.Server.ok;
import static stub.Server.page;
import static stub.Server.picture;
import static stub.Server.table;
import static stub.Server.user;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class Career {
	static void seed() throws JSONException {
		for (JSONObject u : table("users")) {
			u.put("template_id", "1").put("zs_template_id", "1").put("mp_template_id", "1").put("mp_url", "").put("video", "")
					.put("mp_photo", "");
		}
		insert("stories", new JSONObject().put("user_id", "1").put("content", "我的创业故事……").put("my1", picture(0xd07030))
				.put("my2", picture(0x3070d0)));
		// news 1..32 of 张伟, dated 2026-01-01..2026-02-01 (32 is the newest); every fourth has a picture
		String newsPic = picture(0x50b0a0);
		LocalDate day = LocalDate.of(2026, 1, 1);
		for (int i = 1; i <= 32; i++) {
			insert("my_news", new JSONObject().put("id", "" + i).put("user_id", "1").put("team_id", "1").put("title", "我的资讯" + i)
					.put("content", "这是我的资讯" + i + "的详细内容。").put("pic", i % 4 == 0 ? newsPic : "")
					.put("added_date", day.plusDays(i - 1).toString()));
		}
		// albums 1..31 (31 is the newest and the only one with photos: 1..32)
		for (int i = 1; i <= 31; i++) {
			insert("albums", new JSONObject().put("album_id", "" + i).put("user_id", "1").put("team_id", "1").put("title", "相册" + i)
					.put("intro", "相册" + i + "的简介").put("added_date", day.plusDays(i - 1).toString()));
		}
		String[] pics = { picture(0xc04060), picture(0x40a0c0), picture(0x90c040) };
		for (int i = 1; i <= 32; i++) {
			insert("photos", new JSONObject().put("photo_id", "" + i).put("album_id", "31").put("user_id", "1").put("title", "照片" + i)
					.put("img_url", pics[i % pics.length]).put("added_date", LocalDate.of(2026, 3, 1).plusDays(i - 1).toString()));
		}
		// templates: ids 1..n in list order
		for (int i = 1; i <= 4; i++) {
			insert("templates", new JSONObject().put("id", "" + i).put("name", "模板" + i).put("path", picture(0x202060 * i)));
		}
		for (int i = 1; i <= 3; i++) {
			insert("mp_templates", new JSONObject().put("id", "" + i).put("name", "名片模板" + i).put("path", picture(0x206020 * i)));
		}
		// the team's system messages; 张伟's paid orders and customer requests
		for (int i = 1; i <= 3; i++) {
			insert("system_messages", new JSONObject().put("id", "" + i).put("team_id", "1").put("content", "系统通知" + i + "：请及时更新个人资料。")
					.put("added_date", day.plusDays(i).toString()));
			JSONObject buyer = find("users", "user_id", "" + (i + 1));
			insert("pay_orders", new JSONObject().put("id", "" + i).put("user_id", "1").put("truename", buyer.getString("truename"))
					.put("icon", buyer.getString("icon")).put("added_date", day.plusDays(i).toString()));
			insert("customers", new JSONObject().put("id", "" + i).put("user_id", "1").put("truename", "顾客" + i)
					.put("mobile", "1390000000" + i).put("qq", "2000" + i).put("icon", i == 3 ? "" : buyer.getString("icon"))
					.put("content", "想了解产品" + i + "的价格。").put("added_date", day.plusDays(i).toString()));
		}
		// the file the update download serves
		java.io.ByteArrayOutputStream apk = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(apk)) {
			zip.putNextEntry(new java.util.zip.ZipEntry("AndroidManifest.xml"));
			zip.write(new byte[20000]);
			zip.closeEntry();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		insert("files", new JSONObject().put("path", "http://down.app.example/app.apk").put("file", java.util.Base64.getEncoder().encodeToString(apk.toByteArray())));
		// 张伟 has collected the cards of users 2..13
		for (int i = 2; i <= 13; i++) {
			insert("mp_collect", new JSONObject().put("id", "" + (i - 1)).put("user_id", "1").put("card_user_id", "" + i)
					.put("added_date", day.plusDays(i).toString()));
		}
		for (int i = 1; i <= 3; i++) {
			insert("zs_templates", new JSONObject().put("id", "" + i).put("name", "招商模板" + i).put("path", picture(0x602020 * i)));
		}
	}

	/** The row of a table with that id which belongs to the user, or null. */
	static JSONObject mine(String name, String key, String id, JSONObject u) {
		for (JSONObject row : table(name)) {
			if (row.optString(key).equals(id) && row.optString("user_id").equals(u.optString("user_id"))) return row;
		}
		return null;
	}

	/** The ids of a list written as "12" or "[12, 15]". */
	static List<String> ids(String s) {
		List<String> out = new ArrayList<>();
		for (String id : (s == null ? "" : s).replace("[", "").replace("]", "").split(",")) {
			if (!id.trim().isEmpty()) out.add(id.trim());
		}
		return out;
	}

	static JSONObject photo(JSONObject f) throws JSONException {
		return new JSONObject().put("photo_id", f.getString("photo_id")).put("title", f.getString("title")).put("img_url", f.getString("img_url"));
	}

	/** A template list with "1" for the user's current choice (kept in the users row under field). */
	static Object templates(String name, String field, JSONObject u, Map<String, String> p) throws JSONException {
		String current = u.optString(field, "1");
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject t : table(name)) {
			out.add(new JSONObject().put("id", t.getString("id")).put("name", t.getString("name"))
					.put("status", t.getString("id").equals(current) ? "1" : "0").put("path", t.getString("path")));
		}
		return ok(page(out, p));
	}

	static Object select(String name, String field, JSONObject u, Map<String, String> p) throws JSONException {
		JSONObject t = find(name, "id", text(p, "template_id"));
		if (t == null) return error("模版不存在");
		u.put(field, t.getString("id"));
		return ok("");
	}

	static Object answer(String call, Map<String, String> p) throws JSONException {
		if (!call.startsWith("career/") && !call.startsWith("mp/") && !call.startsWith("team/user_template") && !call.startsWith("team/zs_template")) return null;
		String today = LocalDate.now().toString();
		JSONObject u = user(p);
		switch (call) {
		case "career/my_story": {
			if (u == null) return error("用户不存在");
			JSONObject s = find("stories", "user_id", u.getString("user_id"));
			return ok(new JSONObject().put("content", s == null ? "" : s.getString("content")).put("my1", s == null ? "" : s.getString("my1"))
					.put("my2", s == null ? "" : s.getString("my2")));
		}
		case "career/update_story": {
			if (u == null) return error("用户不存在");
			JSONObject s = find("stories", "user_id", u.getString("user_id"));
			if (s == null) {
				s = insert("stories", new JSONObject().put("user_id", u.getString("user_id")).put("content", "").put("my1", "").put("my2", ""));
			}
			for (String k : new String[] { "content", "my1", "my2" }) if (p.containsKey(k)) s.put(k, text(p, k));
			return ok("").put("msg", "保存成功");
		}
		case "career/my_news": {
			if (u == null) return error("用户不存在");
			List<JSONObject> rows = new ArrayList<>(where("my_news", "user_id", u.getString("user_id")));
			rows.sort(newest("id"));
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject n : rows) {
				out.add(new JSONObject().put("id", n.getString("id")).put("title", n.getString("title")).put("pic", n.getString("pic"))
						.put("date", n.getString("added_date")));
			}
			return ok(page(out, p));
		}
		case "career/add_news": {
			if (u == null) return error("用户不存在");
			String title = text(p, "title"), content = text(p, "content");
			if (title.isEmpty()) return error("标题不能为空");
			if (content.isEmpty()) return error("内容不能为空");
			JSONObject n = insert("my_news", new JSONObject().put("id", next("my_news", "id")).put("user_id", u.getString("user_id"))
					.put("team_id", u.getString("team_id")).put("title", title).put("content", content).put("pic", text(p, "pic"))
					.put("added_date", today));
			return ok(new JSONObject().put("id", n.getString("id")));
		}
		case "career/my_news_one": {
			if (u == null) return error("用户不存在");
			JSONObject n = mine("my_news", "id", p.getOrDefault("id", ""), u);
			if (n == null) return error("资讯不存在");
			return ok(new JSONObject().put("id", n.getString("id")).put("title", n.getString("title")).put("content", n.getString("content"))
					.put("pic", n.getString("pic")).put("date", n.getString("added_date")));
		}
		case "career/update_news": {
			if (u == null) return error("用户不存在");
			JSONObject n = mine("my_news", "id", p.getOrDefault("id", ""), u);
			if (n == null) return error("资讯不存在");
			String title = text(p, "title"), content = text(p, "content");
			if (title.isEmpty()) return error("标题不能为空");
			if (content.isEmpty()) return error("内容不能为空");
			n.put("title", title).put("content", content);
			if (!text(p, "pic").isEmpty()) n.put("pic", text(p, "pic"));
			return ok(new JSONObject().put("id", n.getString("id")));
		}
		case "career/my_news_delete": {
			if (u == null) return error("用户不存在");
			JSONObject n = mine("my_news", "id", p.getOrDefault("id", ""), u);
			if (n == null) return error("资讯不存在");
			table("my_news").remove(n);
			return ok("");
		}
		case "career/my_album": {
			if (u == null) return error("用户不存在");
			List<JSONObject> rows = new ArrayList<>(where("albums", "user_id", u.getString("user_id")));
			rows.sort(newest("album_id"));
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject a : rows) {
				List<JSONObject> photos = new ArrayList<>(where("photos", "album_id", a.getString("album_id")));
				photos.sort(newest("photo_id"));
				out.add(new JSONObject().put("album_id", a.getString("album_id")).put("title", a.getString("title"))
						.put("img_url", photos.isEmpty() ? "" : photos.get(0).getString("img_url")));
			}
			return ok(page(out, p));
		}
		case "career/my_album_add": {
			if (u == null) return error("用户不存在");
			String title = text(p, "title");
			if (title.isEmpty()) return error("相册名称不能为空");
			JSONObject a = insert("albums", new JSONObject().put("album_id", next("albums", "album_id")).put("user_id", u.getString("user_id"))
					.put("team_id", u.getString("team_id")).put("title", title).put("intro", text(p, "intro")).put("added_date", today));
			return ok(new JSONObject().put("album_id", a.getString("album_id")));
		}
		case "career/my_photo": {
			if (u == null) return error("用户不存在");
			JSONObject a = mine("albums", "album_id", p.getOrDefault("album_id", ""), u);
			if (a == null) return error("相册不存在");
			List<JSONObject> rows = new ArrayList<>(where("photos", "album_id", a.getString("album_id")));
			rows.sort(newest("photo_id"));
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject f : rows) out.add(photo(f));
			return ok(page(out, p));
		}
		case "career/my_photo_one": {
			if (u == null) return error("用户不存在");
			JSONObject f = mine("photos", "photo_id", p.getOrDefault("photo_id", ""), u);
			return f == null ? error("图片不存在") : ok(photo(f));
		}
		case "career/my_photo_add": {
			if (u == null) return error("用户不存在");
			JSONObject a = mine("albums", "album_id", p.getOrDefault("album_id", ""), u);
			if (a == null) return error("相册不存在");
			String title = text(p, "title"), img = text(p, "img_url");
			if (title.isEmpty()) return error("图片名称不能为空");
			if (img.isEmpty()) return error("请先上传图片");
			JSONObject f = insert("photos", new JSONObject().put("photo_id", next("photos", "photo_id")).put("album_id", a.getString("album_id"))
					.put("user_id", u.getString("user_id")).put("title", title).put("img_url", img).put("added_date", today));
			return ok(new JSONObject().put("photo_id", f.getString("photo_id")));
		}
		case "career/del_photo": {
			if (u == null) return error("用户不存在");
			List<JSONObject> gone = new ArrayList<>();
			for (String id : ids(p.get("photo_id"))) {
				JSONObject f = mine("photos", "photo_id", id, u);
				if (f != null && !gone.contains(f)) gone.add(f);
			}
			// ids already gone (the app may send them again) are skipped; nothing found at all is an error
			if (gone.isEmpty()) return error("图片不存在");
			table("photos").removeAll(gone);
			return ok("");
		}
		case "team/user_template":
			return u == null ? error("用户不存在") : templates("templates", "template_id", u, p);
		case "team/user_template_selected":
			return u == null ? error("用户不存在") : select("templates", "template_id", u, p);
		case "team/zs_template":
			return u == null ? error("用户不存在") : templates("zs_templates", "zs_template_id", u, p);
		case "team/zs_template_selected":
			return u == null ? error("用户不存在") : select("zs_templates", "zs_template_id", u, p);
		case "career/system_information_list": {
			List<JSONObject> rows = where("system_messages", "team_id", text(p, "team_id"));
			rows.sort(newest("id"));
			return ok(page(rows, p));
		}
		case "career/pay_order": {
			List<JSONObject> rows = where("pay_orders", "user_id", text(p, "user_id"));
			rows.sort(newest("id"));
			return ok(page(rows, p));
		}
		case "career/customer": {
			List<JSONObject> rows = where("customers", "user_id", text(p, "user_id"));
			rows.sort(newest("id"));
			return ok(page(rows, p));
		}
		case "career/customer_view": {
			JSONObject c = mine("customers", "id", text(p, "id"), u == null ? new JSONObject() : u);
			if (c == null) return error("需求不存在");
			return new JSONObject().put("status", "success").put("truename", c.getString("truename")).put("date", c.getString("added_date"))
					.put("mobile", c.getString("mobile")).put("qq", c.getString("qq")).put("content", c.getString("content"));
		}
		case "mp/create":
			if (u == null) return error("用户不存在");
			if (u.getString("mp_url").isEmpty()) u.put("mp_url", "http://mp.app.example/card/" + u.getString("user_id"));
			return ok(new JSONObject().put("url", u.getString("mp_url")));
		case "mp/collect": {
			if (u == null) return error("用户不存在");
			List<JSONObject> out = new ArrayList<>();
			List<JSONObject> cards = where("mp_collect", "user_id", u.getString("user_id"));
			cards.sort(newest("id"));
			for (JSONObject c : cards) {
				JSONObject card = find("users", "user_id", c.getString("card_user_id"));
				out.add(new JSONObject().put("id", c.getString("id")).put("username", card.getString("username"))
						.put("truename", card.getString("truename")).put("icon", card.getString("icon")).put("mobile", card.getString("mobile"))
						.put("added_date", c.getString("added_date")).put("url", "http://mp.app.example/card/" + card.getString("user_id")));
			}
			return ok(page(out, p));
		}
		case "mp/user_info":
			return u == null ? error("用户不存在")
					: ok(new JSONObject().put("homesite", u.getString("homesite")).put("video", u.getString("video")).put("photo", u.getString("mp_photo")));
		case "mp/update_info": {
			String field = text(p, "field");
			if (u == null || !(field.equals("video") || field.equals("homesite"))) return error("无法修改");
			if (text(p, "value").isEmpty()) return error(text(p, "title") + "不能为空");
			u.put(field, text(p, "value"));
			return ok("");
		}
		case "mp/template":
			return u == null ? error("用户不存在") : templates("mp_templates", "mp_template_id", u, p);
		case "mp/opt_template":
			return u == null ? error("用户不存在") : select("mp_templates", "mp_template_id", u, p);
		default:
			return null;
		}
	}
}
