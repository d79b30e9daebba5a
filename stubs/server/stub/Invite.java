// Part of the server stand-in: the invitations (m=invite): their theme, template, guests, agenda, contact
// details and sign-ups. Only the invitation's owner (user_id) may see or change it and its parts.
package stub;

import static stub.Find.TIME;
import static stub.Find.isNew;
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
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class Invite {
	/** The contact fields of an invitation, in the order get_contact returns them. */
	static final String[] CONTACT_FIELDS = { "start_time", "end_time", "scale", "city", "address", "story_time", "story_address",
			"unit_host", "unit_joint" };

	static void seed() throws JSONException {
		// invitation templates: ids 1..n in list order
		for (int i = 1; i <= 4; i++) {
			insert("invite_templates", new JSONObject().put("id", "" + i).put("name", "邀请函模板" + i).put("path", picture(0x604080 * i)));
		}
		// invitations 1..12 of 张伟, dated 2026-03-01..2026-03-12 (12 is the newest and the only one with parts)
		LocalDate day = LocalDate.of(2026, 3, 1);
		for (int i = 1; i <= 12; i++) {
			insert("invites", new JSONObject().put("invite_id", "" + i).put("user_id", "1").put("team_id", "1").put("title", "邀请函" + i)
					.put("topic", "团队年会主题" + i).put("content", "诚挚邀请您参加邀请函" + i + "所介绍的活动，期待您的光临。")
					.put("template_id", "1").put("added_date", day.plusDays(i - 1).toString()));
		}
		insert("invite_guests", new JSONObject().put("id", "1").put("invite_id", "12").put("name", "陈明").put("zhicheng", "高级讲师")
				.put("content", "十年团队管理培训经验。").put("pic", picture(0xa05030)));
		insert("invite_guests", new JSONObject().put("id", "2").put("invite_id", "12").put("name", "赵敏").put("zhicheng", "市场总监")
				.put("content", "负责华南区市场拓展。").put("pic", picture(0x3050a0)));
		insert("invite_agenda", new JSONObject().put("id", "1").put("invite_id", "12").put("title", "签到入场")
				.put("start_time", "2027年03月20日 09:00").put("end_time", "2027年03月20日 09:30").put("content", "在会场入口签到，领取资料。"));
		insert("invite_agenda", new JSONObject().put("id", "2").put("invite_id", "12").put("title", "主题演讲")
				.put("start_time", "2027年03月20日 09:30").put("end_time", "2027年03月20日 11:30").put("content", "嘉宾分享团队成长经验。"));
		insert("invite_contacts", new JSONObject().put("invite_id", "12").put("start_time", "2027年03月20日 09:00")
				.put("end_time", "2027年03月20日 17:00").put("scale", "200人").put("city", "深圳").put("address", "深圳市南山区科技园会议中心")
				.put("story_time", "2027年03月20日 08:30").put("story_address", "会议中心一楼大厅").put("unit_host", "张伟团队")
				.put("unit_joint", "李娜团队"));
		// sign-ups 1..12 to invitation 12 (12 is the newest)
		LocalDateTime at = LocalDateTime.of(2026, 3, 13, 9, 0);
		for (int i = 1; i <= 12; i++) {
			insert("invite_apps", new JSONObject().put("id", "" + i).put("invite_id", "12").put("truename", "报名人" + i)
					.put("mobile", "139000000" + (i < 10 ? "0" : "") + i).put("qq", "2000" + i)
					.put("added_date", at.plusHours(i - 1).format(TIME)));
		}
	}

	/** The invitation with that id if it belongs to the user, or null. */
	static JSONObject invite(JSONObject u, Map<String, String> p) {
		if (u == null) return null;
		JSONObject i = find("invites", "invite_id", p.getOrDefault("invite_id", ""));
		return i != null && i.optString("user_id").equals(u.optString("user_id")) ? i : null;
	}

	/** The row of a part table with that id which belongs to the invitation, or null. */
	static JSONObject part(String name, String id, JSONObject inv) {
		for (JSONObject row : table(name)) {
			if (row.optString("id").equals(id) && row.optString("invite_id").equals(inv.optString("invite_id"))) return row;
		}
		return null;
	}

	/** The invitation's contact row; made empty when create is set and there is none, else null. */
	static JSONObject contact(JSONObject inv, boolean create) throws JSONException {
		JSONObject c = find("invite_contacts", "invite_id", inv.getString("invite_id"));
		if (c == null && create) {
			c = new JSONObject().put("invite_id", inv.getString("invite_id"));
			for (String f : CONTACT_FIELDS) c.put(f, "");
			insert("invite_contacts", c);
		}
		return c;
	}

	static JSONObject guest(JSONObject g) throws JSONException {
		return new JSONObject().put("id", g.getString("id")).put("name", g.getString("name")).put("pic", g.getString("pic"))
				.put("zhicheng", g.getString("zhicheng")).put("content", g.getString("content"));
	}

	static int num(JSONObject row, String key) {
		return Integer.parseInt(row.optString(key, "0"));
	}

	static final List<String> CALLS = Arrays.asList("manage", "delete_invite", "themes_info", "themes_update", "template", "opt_template",
			"guests", "guests_info", "guests_update", "guests_del", "agenda", "agenda_info", "agenda_update", "agenda_del", "get_contact",
			"contact_update", "get_invite_app", "delete_invite_app");

	static Object answer(String call, Map<String, String> p) throws JSONException {
		if (!call.startsWith("invite/") || !CALLS.contains(call.substring("invite/".length()))) return null;
		String today = LocalDate.now().toString();
		JSONObject u = user(p);
		if (u == null) return error("用户不存在");
		switch (call) {
		case "invite/manage": {
			List<JSONObject> rows = new ArrayList<>(where("invites", "user_id", u.getString("user_id")));
			rows.sort(newest("invite_id"));
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject i : rows) {
				String id = i.getString("invite_id");
				out.add(new JSONObject().put("invite_id", id).put("title", i.getString("title")).put("topic", i.getString("topic"))
						.put("date", i.getString("added_date")).put("homeurl", "http://invite.app.example/i/" + id)
						.put("app_count", "" + where("invite_apps", "invite_id", id).size()));
			}
			return ok(page(out, p));
		}
		case "invite/delete_invite": {
			JSONObject i = invite(u, p);
			if (i == null) return error("邀请函不存在");
			String id = i.getString("invite_id");
			table("invites").remove(i);
			for (String t : new String[] { "invite_guests", "invite_agenda", "invite_contacts", "invite_apps" }) {
				table(t).removeAll(where(t, "invite_id", id));
			}
			return ok("");
		}
		case "invite/themes_info": {
			JSONObject i = invite(u, p);
			if (i == null) return error("邀请函不存在");
			return ok(new JSONObject().put("title", i.getString("title")).put("topic", i.getString("topic"))
					.put("introduce", i.getString("content")));
		}
		case "invite/themes_update": {
			JSONObject i;
			if (isNew(p.get("invite_id"))) {
				i = null;
			} else {
				i = invite(u, p);
				if (i == null) return error("邀请函不存在");
			}
			String title = text(p, "title");
			if (title.isEmpty()) return error("标题不能为空");
			if (i == null) {
				i = insert("invites", new JSONObject().put("invite_id", next("invites", "invite_id")).put("user_id", u.getString("user_id"))
						.put("team_id", u.getString("team_id")).put("template_id", "1").put("added_date", today));
			}
			i.put("title", title).put("topic", text(p, "topic")).put("content", text(p, "content"));
			return ok(new JSONObject().put("invite_id", i.getString("invite_id")));
		}
		case "invite/template": {
			JSONObject i = invite(u, p);
			if (i == null) return error("邀请函不存在");
			String current = i.optString("template_id", "1");
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject t : table("invite_templates")) {
				out.add(new JSONObject().put("id", t.getString("id")).put("name", t.getString("name"))
						.put("status", t.getString("id").equals(current) ? "1" : "0").put("path", t.getString("path")));
			}
			return ok(page(out, p));
		}
		case "invite/opt_template": {
			JSONObject i = invite(u, p);
			if (i == null) return error("邀请函不存在");
			JSONObject t = find("invite_templates", "id", text(p, "template_id"));
			if (t == null) return error("模版不存在");
			i.put("template_id", t.getString("id"));
			return ok("");
		}
		case "invite/guests": {
			JSONObject i = invite(u, p);
			if (i == null) return error("邀请函不存在");
			List<JSONObject> rows = new ArrayList<>(where("invite_guests", "invite_id", i.getString("invite_id")));
			rows.sort(Comparator.comparingInt(g -> num(g, "id")));
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject g : rows) out.add(guest(g));
			return ok(page(out, p));
		}
		case "invite/guests_info": {
			JSONObject i = invite(u, p);
			if (i == null) return error("邀请函不存在");
			JSONObject g = part("invite_guests", p.getOrDefault("guests_id", ""), i);
			if (g == null) return error("嘉宾不存在");
			return ok(new JSONObject().put("name", g.getString("name")).put("zhicheng", g.getString("zhicheng"))
					.put("content", g.getString("content")).put("pic", g.getString("pic")));
		}
		case "invite/guests_update": {
			JSONObject i = invite(u, p);
			if (i == null) return error("邀请函不存在");
			JSONObject g = null;
			if (!isNew(p.get("guests_id"))) {
				g = part("invite_guests", p.get("guests_id"), i);
				if (g == null) return error("嘉宾不存在");
			}
			String name = text(p, "name"), pic = text(p, "pic");
			if (name.isEmpty()) return error("姓名不能为空");
			if (g == null) {
				g = insert("invite_guests", new JSONObject().put("id", next("invite_guests", "id")).put("invite_id", i.getString("invite_id"))
						.put("pic", ""));
			}
			g.put("name", name).put("zhicheng", text(p, "zhicheng")).put("content", text(p, "content"));
			if (!pic.isEmpty()) g.put("pic", pic);
			return ok(new JSONObject().put("guests_id", g.getString("id")));
		}
		case "invite/guests_del": {
			JSONObject i = invite(u, p);
			if (i == null) return error("邀请函不存在");
			JSONObject g = part("invite_guests", p.getOrDefault("guests_id", ""), i);
			if (g == null) return error("嘉宾不存在");
			table("invite_guests").remove(g);
			return ok("");
		}
		case "invite/agenda": {
			JSONObject i = invite(u, p);
			if (i == null) return error("邀请函不存在");
			List<JSONObject> rows = new ArrayList<>(where("invite_agenda", "invite_id", i.getString("invite_id")));
			rows.sort(Comparator.comparing((JSONObject a) -> a.optString("start_time")).thenComparingInt(a -> num(a, "id")));
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject a : rows) {
				out.add(new JSONObject().put("id", a.getString("id")).put("title", a.getString("title"))
						.put("start_time", a.getString("start_time")).put("end_time", a.getString("end_time")));
			}
			return ok(page(out, p));
		}
		case "invite/agenda_info": {
			JSONObject i = invite(u, p);
			if (i == null) return error("邀请函不存在");
			JSONObject a = part("invite_agenda", p.getOrDefault("agenda_id", ""), i);
			if (a == null) return error("议程不存在");
			return ok(new JSONObject().put("title", a.getString("title")).put("start_time", a.getString("start_time"))
					.put("end_time", a.getString("end_time")).put("content", a.getString("content")));
		}
		case "invite/agenda_update": {
			JSONObject i = invite(u, p);
			if (i == null) return error("邀请函不存在");
			JSONObject a = null;
			if (!isNew(p.get("agenda_id"))) {
				a = part("invite_agenda", p.get("agenda_id"), i);
				if (a == null) return error("议程不存在");
			}
			String title = text(p, "title"), start = text(p, "start_time"), end = text(p, "end_time");
			if (title.isEmpty()) return error("标题不能为空");
			if (start.isEmpty()) return error("开始时间不能为空");
			if (end.isEmpty()) return error("结束时间不能为空");
			if (a == null) {
				a = insert("invite_agenda", new JSONObject().put("id", next("invite_agenda", "id")).put("invite_id", i.getString("invite_id")));
			}
			a.put("title", title).put("start_time", start).put("end_time", end).put("content", text(p, "content"));
			return ok(new JSONObject().put("agenda_id", a.getString("id")));
		}
		case "invite/agenda_del": {
			JSONObject i = invite(u, p);
			if (i == null) return error("邀请函不存在");
			JSONObject a = part("invite_agenda", p.getOrDefault("agenda_id", ""), i);
			if (a == null) return error("议程不存在");
			table("invite_agenda").remove(a);
			return ok("");
		}
		case "invite/get_contact": {
			JSONObject i = invite(u, p);
			if (i == null) return error("邀请函不存在");
			JSONObject c = contact(i, false);
			JSONObject out = new JSONObject();
			for (String f : CONTACT_FIELDS) out.put(f, c == null ? "" : c.optString(f));
			return ok(out);
		}
		case "invite/contact_update": {
			JSONObject i = invite(u, p);
			if (i == null) return error("邀请函不存在");
			if (p.containsKey("field")) {
				String field = text(p, "field"), value = text(p, "value");
				if (!Arrays.asList(CONTACT_FIELDS).contains(field)) return error("无法修改");
				if (value.isEmpty()) return error("内容不能为空");
				contact(i, true).put(field, value);
				return ok("");
			}
			String start = text(p, "start_time"), end = text(p, "end_time");
			if (start.isEmpty()) return error("开始时间不能为空");
			if (end.isEmpty()) return error("结束时间不能为空");
			contact(i, true).put("start_time", start).put("end_time", end);
			return ok("");
		}
		case "invite/get_invite_app": {
			JSONObject i = invite(u, p);
			if (i == null) return error("邀请函不存在");
			List<JSONObject> rows = new ArrayList<>(where("invite_apps", "invite_id", i.getString("invite_id")));
			rows.sort(newest("id"));
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject a : rows) {
				out.add(new JSONObject().put("id", a.getString("id")).put("truename", a.getString("truename")).put("mobile", a.getString("mobile"))
						.put("qq", a.getString("qq")).put("date", a.getString("added_date")));
			}
			return ok(page(out, p));
		}
		case "invite/delete_invite_app": {
			JSONObject i = invite(u, p);
			if (i == null) return error("邀请函不存在");
			JSONObject a = part("invite_apps", p.getOrDefault("invite_app_id", ""), i);
			if (a == null) return error("报名不存在");
			table("invite_apps").remove(a);
			return ok("");
		}
		default:
			return null;
		}
	}
}
