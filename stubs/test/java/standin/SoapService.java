// Stand-in for the app's web service: SOAP 1.1 at <base>/ServiceApi.php (every method the app's
// SoapServices calls, answered from the in-memory Model), and the web pages the app opens
// (/security/deviceLogin with its routes, the shared map link, the help entries). Written for this
// project from the app's calls, over com.sun.net.httpserver.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.welviren.kcode.Constants;

import standin.Model.Account;
import standin.Model.Alias;
import standin.Model.Contact;
import standin.Model.Device;
import standin.Model.Group;
import standin.Model.Help;
import standin.Model.Message;
import standin.Model.Privacy;
import standin.Model.Request;
import standin.Model.Reservation;

/**
 * A SOAP call is dispatched on the local name of the Body's first element, its parameters read by local
 * name (i:null gives null). The reply is one untyped, non-empty &lt;return&gt; (the client reads
 * anything else as a failure); "KO" for a failed authentication.
 */
public class SoapService implements HttpHandler {

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private final Model model;
	/** http://127.0.0.1:port/ */
	private final String base;

	public SoapService(Model model, String base) {
		this.model = model;
		this.base = base;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.endsWith("/ServiceApi.php") && ex.getRequestMethod().equals("POST"))
				soap(ex);
			else if (path.equals("/security/deviceLogin"))
				send(ex, 200, "text/html; charset=utf-8", page(ex));
			else if (path.equals("/map"))
				send(ex, 200, "text/html; charset=utf-8", sharedMap(query(ex.getRequestURI().getRawQuery())));
			else if (path.startsWith("/help/"))
				send(ex, 200, "text/html; charset=utf-8", helpPage(path));
			else
				send(ex, 404, "text/html; charset=utf-8", html("Not found", "<p>Nothing here.</p>"));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] data = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			data.write(buffer, 0, n);
		return data.toString("UTF-8");
	}

	/* ------------------------------ SOAP ------------------------------ */

	private void soap(HttpExchange ex) throws IOException {
		Element call;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			javax.xml.parsers.DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(new DefaultHandler());
			Document doc = b.parse(ex.getRequestBody());
			call = first(first(doc.getDocumentElement(), "Body"), null);
		} catch (Exception e) {
			call = null;
		}
		if (call == null) {
			send(ex, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body><SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>No call in the request</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>");
			return;
		}
		String method = name(call);
		if (model.failing.contains(method)) {
			send(ex, 503, "text/plain; charset=utf-8", "Service unavailable");
			return;
		}
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) n;
			boolean nil = "true".equals(e.getAttributeNS(XSI, "null")) || "true".equals(e.getAttributeNS(XSI, "nil"));
			p.put(name(e).trim(), nil ? null : e.getTextContent());
		}
		String reply;
		try {
			reply = call(method, p);
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = "KO";
		}
		model.flush();
		String ns = call.getNamespaceURI() == null ? base : call.getNamespaceURI();
		send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
				+ "<ns1:" + method + "Response xmlns:ns1=\"" + escape(ns) + "\"><return>" + escape(reply) + "</return></ns1:" + method + "Response>"
				+ "</SOAP-ENV:Body></SOAP-ENV:Envelope>");
	}

	private static String name(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	/** The first child element named name (any namespace), or the first child element for null. */
	private static Element first(Element parent, String name) {
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(name(n))))
				return (Element) n;
		return null;
	}

	static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The reply text of one call. */
	String call(String method, Map<String, String> p) {
		synchronized (model) {
			String kcode = p.get("kcode");
			String gid = p.get("gid");
			if (method.equals("login"))
				return login(p);
			if (method.equals("createuser"))
				return createUser(p);
			if (method.equals("validateuser"))
				return validateUser(p);
			if (method.equals("createusercancel"))
				return createUserCancel(kcode);
			if (method.equals("iskcodefree"))
				return !Model.validKcode(kcode) ? "0" : model.taken(kcode) ? "2" : "OK";
			if (method.equals("suggestedkcodes"))
				return suggestedKcodes(p);
			if (method.equals("kcodereservation"))
				return reserve(p);
			if (method.equals("kcodebuysuccess"))
				return buy(p);
			if (method.equals("globalsearch"))
				return search(p);
			if (method.equals("changepassword"))
				return changePassword(p);
			if (method.equals("setuserfeedback") && "null_kcode".equals(kcode)) {
				model.feedback.add(p.get("info"));
				return "OK";
			}
			Account a = model.authHashed(kcode, p.get("password"), method.equals("getmypayrate") ? 2 : 1);
			if (a == null)
				return "KO";
			Device d = model.devices.get(gid);
			if (d != null && d.account != a)
				d = null;
			if (method.equals("logout")) {
				if (d != null)
					d.loggedIn = false;
				return "OK";
			}
			if (method.equals("getdeviceactive"))
				return d == null ? "KO" : d.active ? "1" : "0";
			if (method.equals("getdevicecomment"))
				return d == null ? "KO" : !d.comment.isEmpty() ? d.comment : deviceName(d);
			if (method.equals("setdevicecomment")) {
				if (d == null)
					return "KO";
				d.comment = p.get("comment") == null ? "" : p.get("comment").trim();
				return "OK";
			}
			if (method.equals("deviceremove"))
				return removeDevice(a, gid);
			if (method.equals("comstatus"))
				return d == null ? "KO" : "[{\"STATUS\":\"" + d.comStatus + "\",\"DELAY\":" + d.comDelay + "}]";
			if (method.equals("devicelog")) {
				a.logs.add(p.get("info"));
				return "OK";
			}
			if (method.equals("setuserfeedback")) {
				model.feedback.add(a.kcode + " " + p.get("info"));
				return "OK";
			}
			if (method.equals("setculture")) {
				if (p.get("culture") != null)
					a.culture = p.get("culture").toUpperCase();
				return "OK";
			}
			if (method.equals("getsimstatus"))
				return p.get("simserial") != null && a.sims.contains(p.get("simserial")) ? "1" : "0";
			if (method.equals("setsimstatus")) {
				if (p.get("simserial") != null && !p.get("simserial").isEmpty())
					a.sims.add(p.get("simserial"));
				return "OK";
			}
			if (method.equals("getmypayrate"))
				return String.valueOf(a.payrate);
			if (method.equals("getkcodes"))
				return model.kcodesJson(a);
			if (method.equals("setkcodesactive"))
				return setKcodesActive(a, p.get("activedata"));
			if (method.equals("getprofile"))
				return a.card();
			if (method.equals("updateprofile"))
				return updateProfile(a, p);
			if (method.equals("changeprivacy"))
				return changePrivacy(a, p);
			if (method.equals("getprivacy"))
				return privacy(a, kcode);
			if (method.equals("creategroup") || method.equals("updategroup") || method.equals("deletegroup")
					|| method.equals("addgroupcontact") || method.equals("deletegroupcontact") || method.equals("usergroupcontacts"))
				return group(method, a, p);
			if (method.equals("devicegroups"))
				return deviceGroups(a, d);
			if (method.equals("addcontact"))
				return addContact(a, p);
			if (method.equals("createrequest"))
				return createRequest(a, p);
			if (method.equals("getmyrequests") || method.equals("getexternalrequests"))
				return requests(a, method.equals("getmyrequests"));
			if (method.equals("deletemyrequest") || method.equals("rejectexternalrequest"))
				return dropRequest(a, p.get("idrequest"), method.equals("deletemyrequest"));
			if (method.equals("confirmrequest"))
				return confirmRequest(a, p);
			if (method.equals("getsuggestions"))
				return suggestions(a);
			if (method.equals("getduplications")) {
				List<String[]> pairs = model.duplications(a);
				return pairs.isEmpty() ? "0" : GSON.toJson(pairs);
			}
			if (method.equals("processdeviceaccounts") || method.equals("setdevicecontactsaccounts")) {
				if (d == null)
					return "KO";
				if (method.equals("processdeviceaccounts"))
					d.accounts = p.get("jsonaccounts");
				else
					d.contactsAccounts = p.get("jsonaccounts");
				return "OK";
			}
			if (method.equals("getmasteraccounts"))
				return masterAccounts(a, d, p.get("jsonaccounts"));
			if (method.equals("batchinprocess"))
				return d != null && d.batchesInProcess.contains(p.get("tsid")) ? "1" : "0";
			if (method.equals("gethelp"))
				return help(p.get("lang"));
			throw new IllegalArgumentException("unknown method " + method);
		}
	}

	/* ------------------------------ session and device ------------------------------ */

	private String login(Map<String, String> p) {
		String kcode = p.get("kcode"), gid = p.get("gid");
		Account a = model.authRaw(kcode, p.get("password"));
		if (a == null || gid == null)
			return "KO";
		Device d = model.devices.get(gid);
		if (d == null) {
			d = new Device(gid);
			model.devices.put(gid, d);
		}
		boolean fresh = "0".equals(p.get("logintype")) || d.account != a;
		if (d.account != a)
			d.hiddenGroups.clear();
		d.account = a;
		d.node = kcode.toLowerCase() + gid;
		d.loggedIn = true;
		d.loginType = p.get("logintype");
		String type = p.get("devicetype") == null ? "" : p.get("devicetype");
		int cut = type.indexOf(Constants.SEPARATOR1);
		d.devicetype = cut < 0 ? type : type.substring(0, cut);
		d.specs = cut < 0 ? "" : type.substring(cut + Constants.SEPARATOR1.length());
		model.setXmppPassword(d);
		if (fresh) {
			// the device starts with no contacts and no messages
			for (Account o : model.accounts)
				for (Contact c : o.book.values())
					c.localIds.remove(gid);
			d.batchesInProcess.clear();
			for (Message m : model.messages)
				if (m.to == a)
					model.push(d, 50, model.messageJson(m));
		}
		return "OK";
	}

	/** A device's default description: its maker and model from the login's device info. */
	private static String deviceName(Device d) {
		Matcher m = Pattern.compile("Manufacturer: ([^;]*);\\s*Model: ([^;]*);").matcher(d.devicetype);
		return m.find() ? (m.group(1).trim() + " " + m.group(2).trim()).trim() : "Android";
	}

	/** The device with gid, or, for a gid it never logged in with (the legacy id), the account's only device. */
	private String removeDevice(Account a, String gid) {
		Device d = model.devices.get(gid);
		if (d == null || d.account != a) {
			d = null;
			List<Device> own = new ArrayList<Device>();
			for (Device o : model.devices.values())
				if (o.account == a)
					own.add(o);
			if (own.size() == 1)
				d = own.get(0);
		}
		if (d == null)
			return "KO";
		model.devices.remove(d.gid);
		for (Contact c : a.book.values())
			c.localIds.remove(d.gid);
		return "OK";
	}

	private String masterAccounts(Account a, Device d, String json) {
		if (d == null)
			return "KO";
		JsonArray list = new JsonArray();
		JsonElement given = parseJson(json);
		if (given != null && given.isJsonArray()) {
			for (JsonElement e : given.getAsJsonArray()) {
				if (!e.isJsonObject() || !e.getAsJsonObject().has("account"))
					continue;
				JsonObject o = e.getAsJsonObject();
				String name = o.get("account").getAsString().toLowerCase();
				Device master = model.devices.get(a.masters.get(name));
				if (master == null || master.account != a || !master.loggedIn)
					a.masters.put(name, d.gid);
				o.addProperty("flag", d.gid.equals(a.masters.get(name)) ? "1" : "0");
				list.add(o);
			}
		}
		return GSON.toJson(list);
	}

	/* ------------------------------ registration, kcodes, purchase ------------------------------ */

	private String createUser(Map<String, String> p) {
		String name = p.get("name"), mail = p.get("mail");
		if (name == null || name.trim().isEmpty() || mail == null || !mail.contains("@"))
			return "0";
		for (Account a : model.accounts)
			if (a.validated && a.mail.equalsIgnoreCase(mail.trim()))
				return "1";
		model.dropPending(mail.trim());
		Account a = model.newAccount(model.newKcode(), name.trim(), p.get("surename") == null ? "" : p.get("surename").trim(), mail.trim(), p.get("country"), p.get("lang"));
		return a.kcode;
	}

	private String validateUser(Map<String, String> p) {
		Account a = model.account(p.get("kcode"));
		if (a == null)
			return "0";
		if (a.validated)
			return "1";
		String password = p.get("password");
		if (password == null || !password.matches("[!-~]+"))
			return "2";
		a.password = password;
		a.validated = true;
		a.old = "1".equals(p.get("isold"));
		for (Device d : model.devicesOf(a, null))
			model.setXmppPassword(d);
		return "OK";
	}

	private String createUserCancel(String kcode) {
		Account a = model.account(kcode);
		if (a == null)
			return "0";
		if (a.validated)
			return "1";
		model.accounts.remove(a);
		return "OK";
	}

	private String suggestedKcodes(Map<String, String> p) {
		String wanted = p.get("newkcode") == null ? "" : p.get("newkcode").replaceAll("[^A-Za-z0-9._-]", "");
		if (wanted.length() < 2)
			return "0";
		int count = Model.toInt(p.get("numsug"));
		List<String> free = new ArrayList<String>();
		for (int i = 1; free.size() < (count > 0 ? count : 5); i++) {
			String k = wanted + i;
			if (Model.validKcode(k) && !model.taken(k))
				free.add(k);
		}
		return GSON.toJson(free);
	}

	private String reserve(Map<String, String> p) {
		String kcode = p.get("newkcode");
		if (!Model.validKcode(kcode) || model.taken(kcode))
			return "0";
		String token = Long.toHexString(model.random.nextLong() & Long.MAX_VALUE);
		model.reservations.put(token, new Reservation(token, kcode, p.get("autokcode")));
		return token;
	}

	private String buy(Map<String, String> p) {
		Reservation r = p.get("token") == null ? null : model.reservations.get(p.get("token"));
		if (r == null || !r.kcode.equalsIgnoreCase(p.get("newkcode")))
			return "1";
		if (model.account(r.kcode) != null)
			return "2";
		model.reservations.remove(r.token);
		Account owner = model.account(r.owner);
		if (owner == null)
			// bought while registering: a registration of its own, to be validated with this kcode
			owner = model.newAccount(r.kcode, "", "", "", "", "en");
		else
			owner.aliases.add(new Alias(r.kcode));
		model.pushAccount(owner, null, 42, model.kcodesJson(owner));
		return "OK";
	}

	private String setKcodesActive(Account a, String json) {
		JsonElement given = parseJson(json);
		if (given == null || !given.isJsonArray())
			return "KO";
		for (JsonElement e : given.getAsJsonArray()) {
			if (!e.isJsonObject())
				continue;
			JsonObject o = e.getAsJsonObject();
			Alias al = model.alias(a, o.has("kcode") ? o.get("kcode").getAsString() : null);
			if (al == null)
				continue;
			if (o.has("active"))
				al.active = !"0".equals(o.get("active").getAsString());
			if (o.has("comment") && !o.get("comment").isJsonNull())
				al.comment = o.get("comment").getAsString();
		}
		model.pushAccount(a, null, 42, model.kcodesJson(a));
		return "OK";
	}

	private String changePassword(Map<String, String> p) {
		Account a = model.authRaw(p.get("kcode"), p.get("oldpassword"));
		String password = p.get("newpassword");
		if (a == null || password == null || !password.matches("[!-~]+"))
			return "KO";
		a.password = password;
		// each device takes the new password with 40, and its XMPP password follows its 41
		model.pushAccount(a, null, 40, password);
		return "OK";
	}

	/* ------------------------------ own card and privacy ------------------------------ */

	private String updateProfile(Account a, Map<String, String> p) {
		String card = model.ownCard(a, p.get("xml"));
		if (card == null)
			return "KO";
		a.card = card;
		a.old = "1".equals(p.get("isold"));
		model.profileChanged(a, p.get("gid"), 15, "0" + Model.sep() + "0");
		return card;
	}

	private String changePrivacy(Account a, Map<String, String> p) {
		Alias al = model.alias(a, p.get("kcode"));
		JsonElement given = parseJson(p.get("privacydata"));
		if (al == null || given == null || !given.isJsonArray())
			return "KO";
		List<Privacy> rows = new ArrayList<Privacy>();
		for (JsonElement e : given.getAsJsonArray()) {
			if (!e.isJsonArray() || e.getAsJsonArray().size() == 0)
				continue;
			JsonArray row = e.getAsJsonArray();
			String field = row.get(0).getAsString();
			int item = row.size() > 1 ? Model.toInt(row.get(1).getAsString()) : 0;
			int value = row.size() > 2 ? Model.toInt(row.get(2).getAsString()) : 0;
			rows.add(new Privacy(field, item, value < 0 ? 0 : value));
		}
		a.privacy.put(al.kcode.toLowerCase(), rows);
		if (p.get("comment") != null)
			al.comment = p.get("comment");
		model.profileChanged(a, p.get("gid"), 14, p.get("privacydata"));
		return "OK";
	}

	private String privacy(Account a, String kcode) {
		Alias al = model.alias(a, kcode);
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		List<Privacy> rows = al == null ? null : a.privacy.get(al.kcode.toLowerCase());
		if (rows != null) {
			for (Privacy r : rows) {
				Map<String, String> m = new LinkedHashMap<String, String>();
				m.put("field", r.field);
				m.put("value", String.valueOf(r.value));
				m.put("index", String.valueOf(r.item));
				list.add(m);
			}
		}
		return GSON.toJson(list);
	}

	/* ------------------------------ groups ------------------------------ */

	private String group(String method, Account a, Map<String, String> p) {
		String gid = p.get("gid");
		if (method.equals("creategroup")) {
			String name = p.get("groupname");
			if (name == null || name.trim().isEmpty())
				return "KO";
			Group g = new Group(model.newGroupId());
			g.name = name.trim();
			g.created = g.updated = Model.now();
			a.groups.put(g.id, g);
			pushGroup(a, gid, g, null, false);
			return String.valueOf(g.id);
		}
		Group g = a.groups.get(Model.toInt(p.get("groupid")));
		if (g == null || !g.active)
			return "KO";
		if (method.equals("usergroupcontacts")) {
			StringBuilder ids = new StringBuilder();
			for (int id : g.members) {
				Contact c = a.book.get(id);
				if (c != null && !c.deleted)
					ids.append(ids.length() > 0 ? "," : "").append(id);
			}
			return ids.toString();
		}
		g.updated = Model.now();
		if (method.equals("updategroup")) {
			if (p.get("groupname") == null || p.get("groupname").trim().isEmpty())
				return "KO";
			g.name = p.get("groupname").trim();
			pushGroup(a, gid, g, null, false);
			return "OK";
		}
		if (method.equals("deletegroup")) {
			g.active = false;
			pushGroup(a, gid, g, null, false);
			return "OK";
		}
		List<Integer> changed = new ArrayList<Integer>();
		for (String id : (p.get("contactsid") == null ? "" : p.get("contactsid")).split(",")) {
			Contact c = a.book.get(Model.toInt(id));
			if (c == null)
				continue;
			if (method.equals("addgroupcontact") ? !c.deleted && g.members.add(c.idWeb) : g.members.remove(c.idWeb))
				changed.add(c.idWeb);
		}
		if (!changed.isEmpty())
			pushGroup(a, gid, g, changed, method.equals("deletegroupcontact"));
		return method.equals("addgroupcontact") ? String.valueOf(changed.size()) : "OK";
	}

	/** 16 to the account's devices but gid that show the group: the group, and members added or removed. */
	private void pushGroup(Account a, String gid, Group g, List<Integer> members, boolean removed) {
		for (Device d : model.devicesOf(a, gid))
			if (!d.hiddenGroups.contains(g.id))
				model.push(d, 16, groupJson(g, g.active, members, removed));
	}

	static String groupJson(Group g, boolean active, List<Integer> members, boolean removed) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("group_id", String.valueOf(g.id));
		m.put("group_name", g.name);
		m.put("group_active", active ? "1" : "0");
		m.put("created", g.created);
		m.put("group_update", g.updated);
		if (removed)
			m.put("deleted", "1");
		StringBuilder ids = new StringBuilder();
		if (members != null)
			for (int id : members)
				ids.append(ids.length() > 0 ? "," : "").append(id);
		m.put("contacts", ids.toString());
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		list.add(m);
		return GSON.toJson(list);
	}

	private String deviceGroups(Account a, Device d) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Group g : a.groups.values()) {
			if (!g.active)
				continue;
			Map<String, String> m = new LinkedHashMap<String, String>();
			m.put("active", d != null && d.hiddenGroups.contains(g.id) ? "0" : "1");
			m.put("id", String.valueOf(g.id));
			m.put("name", g.name);
			m.put("created", g.created);
			m.put("update", g.updated);
			list.add(m);
		}
		return GSON.toJson(list);
	}

	/* ------------------------------ search, contacts, requests ------------------------------ */

	private String search(Map<String, String> p) {
		Account caller = model.account(p.get("kcode"));
		String kcode = blank(p.get("searchkcode")), name = blank(p.get("name")), surname = blank(p.get("surname"));
		String mail = blank(p.get("mail")), phone = blank(p.get("phone")), company = blank(p.get("company")), country = blank(p.get("country"));
		if (kcode == null && name == null && surname == null && mail == null && phone == null && company == null && country == null)
			return "[]";
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Account u : model.accounts) {
			if (u == caller || !u.validated)
				continue;
			String alias;
			if (kcode != null) {
				Alias al = model.alias(u, kcode);
				alias = al != null && al.active ? al.kcode : null;
			} else
				alias = model.activeAlias(u);
			if (alias == null)
				continue;
			String card = model.publicCard(u, alias);
			Document doc = Model.parse(card);
			if (doc == null)
				continue;
			if (name != null && !contains(u.name + " " + Model.text(doc, "nombre"), name))
				continue;
			if (surname != null && !contains(u.surname + " " + Model.text(doc, "apellidos"), surname))
				continue;
			if (mail != null && !u.mail.equalsIgnoreCase(mail) && !Model.keys(card).contains("m:" + mail.toLowerCase()))
				continue;
			if (phone != null && !digitsMatch(doc, phone))
				continue;
			if (company != null && !contains(all(doc, "compania"), company))
				continue;
			if (country != null && !u.country.equalsIgnoreCase(country) && !contains(all(doc, "pais"), country))
				continue;
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("kcode", alias);
			m.put("user_id", String.valueOf(u.id));
			m.put("user_name", u.name);
			m.put("user_surname", u.surname);
			m.put("user_photo", model.publicPhoto(u, alias));
			m.put("publicxml", card);
			m.put("flag_request", caller != null && model.request(caller, u) != null ? 1 : 0);
			m.put("flag_contact", caller != null && model.linkOf(caller, u) != null ? 1 : 0);
			found.add(m);
		}
		// the client shows "KO" as too many results
		return found.size() > 50 ? "KO" : GSON.toJson(found);
	}

	private static String blank(String s) {
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}

	private static boolean contains(String text, String part) {
		return text.toLowerCase().contains(part.toLowerCase());
	}

	private static String all(Document doc, String tag) {
		StringBuilder s = new StringBuilder();
		org.w3c.dom.NodeList nodes = doc.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			s.append(nodes.item(i).getTextContent()).append('\n');
		return s.toString();
	}

	private static boolean digitsMatch(Document doc, String phone) {
		String digits = phone.replaceAll("[^0-9]", "");
		if (digits.length() < 3)
			return false;
		org.w3c.dom.NodeList tels = doc.getElementsByTagName("tel");
		for (int i = 0; i < tels.getLength(); i++)
			if (tels.item(i).getTextContent().replaceAll("[^0-9]", "").contains(digits))
				return true;
		return false;
	}

	private String addContact(Account a, Map<String, String> p) {
		Account target = model.accountById(Model.toInt(p.get("userid")));
		if (target == null || target == a || !target.validated)
			return "KO";
		Alias al = model.alias(target, p.get("xml"));
		String alias = al != null && al.active ? al.kcode : model.activeAlias(target);
		if (alias == null)
			return "KO";
		model.link(a, target, alias);
		return "OK";
	}

	private String createRequest(Account a, Map<String, String> p) {
		Account target = model.accountById(Model.toInt(p.get("iduserto")));
		if (target == null || target == a || !target.validated)
			return "KO";
		if (model.request(a, target) != null)
			return "0";
		Alias share = model.alias(a, p.get("kcodetoshare"));
		model.newRequest(a, target, share != null ? share.kcode : a.kcode);
		model.pushAccount(target, null, 19, "1");
		return "OK";
	}

	private String requests(Account a, boolean mine) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Request r : model.requests) {
			if ((mine ? r.from : r.to) != a)
				continue;
			Account other = mine ? r.to : r.from;
			String alias = mine ? model.activeAlias(other) : r.kcodeToShare;
			if (alias == null)
				alias = other.kcode;
			Map<String, String> m = new LinkedHashMap<String, String>();
			m.put("request_id", String.valueOf(r.id));
			m.put("user_id", String.valueOf(other.id));
			m.put("user_name", (other.name + " " + other.surname).trim());
			m.put("user_public_xml", model.publicCard(other, alias));
			m.put("date_request", r.date);
			m.put("user_photo", model.publicPhoto(other, alias));
			list.add(m);
		}
		return list.isEmpty() ? "\"EOF\"" : GSON.toJson(list);
	}

	private String dropRequest(Account a, String id, boolean mine) {
		for (Request r : model.requests) {
			if (r.id == Model.toInt(id) && (mine ? r.from : r.to) == a) {
				model.requests.remove(r);
				return "OK";
			}
		}
		return "0";
	}

	private String confirmRequest(Account a, Map<String, String> p) {
		Account from = model.accountById(Model.toInt(p.get("iduserfrom")));
		Request r = from == null ? null : model.request(from, a);
		if (r == null)
			return "0";
		model.requests.remove(r);
		Request back = model.request(a, from);
		if (back != null)
			model.requests.remove(back);
		Alias share = model.alias(a, p.get("kcodetoshare"));
		model.link(a, from, r.kcodeToShare);
		model.link(from, a, share != null ? share.kcode : a.kcode);
		return "OK";
	}

	private String suggestions(Account a) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Object[] s : model.suggestions(a)) {
			Contact c = (Contact) s[0];
			Account u = (Account) s[1];
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("contact_id", c.idWeb);
			m.put("name", (u.name + " " + u.surname).trim());
			m.put("xml", model.publicCard(u, model.activeAlias(u)));
			m.put("user_id", String.valueOf(u.id));
			list.add(m);
		}
		return list.isEmpty() ? "0" : GSON.toJson(list);
	}

	/* ------------------------------ help ------------------------------ */

	private String help(String lang) {
		String l = lang == null ? "en" : lang.toLowerCase();
		if (entries(l).isEmpty())
			l = "en";
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		List<Help> entries = entries(l);
		for (int i = 0; i < entries.size(); i++) {
			Map<String, String> m = new LinkedHashMap<String, String>();
			m.put("title", entries.get(i).title);
			m.put("url", base + "help/" + l + "/" + (i + 1));
			list.add(m);
		}
		return GSON.toJson(list);
	}

	private List<Help> entries(String lang) {
		List<Help> list = new ArrayList<Help>();
		for (Help h : model.helps)
			if (h.lang.equals(lang))
				list.add(h);
		return list;
	}

	private String helpPage(String path) {
		String[] parts = path.split("/");
		synchronized (model) {
			List<Help> entries = parts.length == 4 ? entries(parts[2]) : new ArrayList<Help>();
			int i = parts.length == 4 ? Model.toInt(parts[3]) : -1;
			if (i < 1 || i > entries.size())
				return html("Help", "<p>No such help entry.</p>");
			return html(entries.get(i - 1).title, "<h1>" + escape(entries.get(i - 1).title) + "</h1><p>" + escape(entries.get(i - 1).text) + "</p>");
		}
	}

	static JsonElement parseJson(String json) {
		try {
			return json == null ? null : JsonParser.parseString(json);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/* ------------------------------ web pages ------------------------------ */

	static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			try {
				q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (Exception e) {
				q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
		}
		return q;
	}

	/**
	 * /security/deviceLogin?kcode=&amp;pass=SHA1&amp;gid=&amp;route=: sync/deviceMap (the address picker),
	 * sync/deviceGroupSettings (which groups this device shows, its description; POST saves), /upgrade.
	 */
	private String page(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String form = ex.getRequestMethod().equals("POST") ? read(ex.getRequestBody()) : null;
		String route = q.get("route") == null ? "" : q.get("route").replaceAll("^/+", "");
		String html;
		synchronized (model) {
			Account a = model.authHashed(q.get("kcode"), q.get("pass"), 1);
			Device d = a == null ? null : model.devices.get(q.get("gid"));
			if (a == null)
				return html("Sign in", "<p class=\"error\">Wrong kcode or password.</p>");
			if (route.equals("sync/deviceMap"))
				return mapPage();
			if (route.equals("upgrade"))
				return html("Upgrade", "<h1>" + escape(a.kcode) + "</h1><p>Your plan: level " + a.payrate + ".</p><p>Personal kcodes are bought in the app.</p>");
			if (!route.equals("sync/deviceGroupSettings"))
				return html("Not found", "<p>Unknown page.</p>");
			if (d == null || d.account != a)
				return html("Groups", "<p class=\"error\">This device has not signed in.</p>");
			String saved = "";
			if (form != null) {
				saveGroupSettings(a, d, query(form));
				saved = "<p class=\"saved\">Saved.</p>";
			}
			html = groupPage(a, d, saved);
		}
		model.flush();
		return html;
	}

	private void saveGroupSettings(Account a, Device d, Map<String, String> form) {
		if (form.containsKey("comment"))
			d.comment = form.get("comment").trim();
		for (Group g : a.groups.values()) {
			if (!g.active)
				continue;
			boolean show = form.containsKey("g" + g.id);
			if (show == !d.hiddenGroups.contains(g.id))
				continue;
			if (show) {
				d.hiddenGroups.remove(g.id);
				model.push(d, 16, groupJson(g, true, new ArrayList<Integer>(g.members), false));
			} else {
				d.hiddenGroups.add(g.id);
				model.push(d, 16, groupJson(g, false, null, false));
			}
		}
	}

	private String groupPage(Account a, Device d, String saved) {
		StringBuilder rows = new StringBuilder();
		for (Group g : a.groups.values()) {
			if (!g.active)
				continue;
			rows.append("<label><input type=\"checkbox\" name=\"g").append(g.id).append('"')
					.append(d.hiddenGroups.contains(g.id) ? "" : " checked").append("> ").append(escape(g.name))
					.append(" (").append(g.members.size()).append(")</label>");
		}
		if (rows.length() == 0)
			rows.append("<p>No groups yet.</p>");
		return html("Groups and sync", JQUERY_LITE
				+ "<script>function save(){var f=document.getElementById('settings');var parts=[];"
				+ "for(var i=0;i<f.elements.length;i++){var e=f.elements[i];if(!e.name||(e.type=='checkbox'&&!e.checked))continue;"
				+ "parts.push(encodeURIComponent(e.name)+'='+encodeURIComponent(e.type=='checkbox'?'1':e.value));}"
				+ "ajax('POST',location.href,parts.join('&'));document.getElementById('state').innerHTML='<p class=\"saved\">Saved.</p>';}"
				+ "document.addEventListener('DOMContentLoaded',function(){document.getElementById('saveAndClose').addEventListener('click',function(ev){ev.preventDefault();save();});});</script>"
				+ "<div class=\"bar\"><a href=\"#\" class=\"returnToApp\">Back</a></div>"
				+ "<h1>" + escape(a.kcode) + "</h1><div id=\"state\">" + saved + "</div>"
				+ "<form id=\"settings\" method=\"post\"><h2>This device</h2>"
				+ "<label>Description <input name=\"comment\" value=\"" + escape(d.comment.isEmpty() ? deviceName(d) : d.comment) + "\"></label>"
				+ "<h2>Groups on this device</h2>" + rows
				+ "<button type=\"submit\" id=\"saveAndClose\">Save</button></form>");
	}

	/** The address picker: the app calls initialize(address), reads lastGeoResponse and shareLink. */
	private String mapPage() {
		StringBuilder fields = new StringBuilder();
		String[][] names = { { "route", "Street" }, { "street_number", "Number" }, { "postal_code", "Postal code" }, { "locality", "City" },
				{ "administrative_area_level_1", "Region" }, { "country", "Country" }, { "country_code", "Country code" }, { "lat", "Latitude" }, { "lng", "Longitude" } };
		for (String[] f : names)
			fields.append("<label>").append(f[1]).append(" <input id=\"").append(f[0]).append("\" oninput=\"update()\"></label>");
		return html("Map", JQUERY_LITE
				+ "<script>var lastGeoResponse=null,shareLink='';"
				+ "function v(id){return document.getElementById(id).value.trim();}"
				+ "function put(id,t){document.getElementById(id).value=t||'';}"
				+ "function initialize(where){where=(where||'').trim();"
				+ "['route','street_number','postal_code','locality','administrative_area_level_1','country','country_code','lat','lng'].forEach(function(i){put(i,'');});"
				+ "var ll=where.match(/^(-?\\d+(\\.\\d+)?)\\s*,\\s*(-?\\d+(\\.\\d+)?)$/);"
				+ "if(ll){put('lat',ll[1]);put('lng',ll[3]);}else{var parts=where.split(',');"
				+ "if(parts.length==1){put('country',parts[0]);}else{"
				+ "var street=parts[0].trim().match(/^(.*?)\\s*(\\d+\\w*)?$/);put('route',street[1]);put('street_number',street[2]);"
				+ "put('country',parts[parts.length-1].trim());var city=parts.slice(1,parts.length-1).join(',').trim();"
				+ "var cp=city.match(/^(\\d{4,6})\\s+(.*)$/);if(cp){put('postal_code',cp[1]);city=cp[2];}put('locality',city);}}"
				+ "update();}"
				+ "function update(){var c=[];var types=['route','street_number','postal_code','locality','administrative_area_level_1'];"
				+ "for(var i=0;i<types.length;i++){if(v(types[i]))c.push({long_name:v(types[i]),short_name:v(types[i]),types:[types[i]]});}"
				+ "if(v('country'))c.push({long_name:v('country'),short_name:v('country_code')||v('country'),types:['country']});"
				+ "var text=[(v('route')+' '+v('street_number')).trim(),(v('postal_code')+' '+v('locality')).trim(),v('country')].filter(function(t){return t;}).join(', ');"
				+ "lastGeoResponse={formatted_address:text,address_components:c};"
				+ "if(v('lat')&&v('lng')&&!isNaN(parseFloat(v('lat')))&&!isNaN(parseFloat(v('lng'))))lastGeoResponse.geometry={location:{lat:parseFloat(v('lat')),lng:parseFloat(v('lng'))}};"
				+ "shareLink=location.protocol+'//'+location.host+'/map?q='+encodeURIComponent(text)+(lastGeoResponse.geometry?'&ll='+v('lat')+','+v('lng'):'');"
				+ "document.getElementById('where').textContent=text;}</script>"
				+ "<div class=\"bar\"><a href=\"#\" class=\"returnToApp\">Back</a> <a href=\"#\" id=\"topSaveButtom\">Save</a> <a href=\"#\" class=\"shareMap\">Share</a></div>"
				+ "<h1 id=\"where\"></h1><form onsubmit=\"return false\">" + fields + "</form>");
	}

	/** The page a shared map link opens: the address and, when given, the coordinates. */
	private static String sharedMap(Map<String, String> q) {
		String text = q.get("q") == null ? "" : q.get("q");
		String ll = q.get("ll") == null ? "" : "<p>" + escape(q.get("ll")) + "</p>";
		return html("Map", "<h1>" + escape(text) + "</h1>" + ll);
	}

	/** The $ the app's injected scripts call: $(document).ready/ajaxStart/ajaxComplete, $(selector).click; and ajax(). */
	private static final String JQUERY_LITE = "<script>var ajaxStarts=[],ajaxCompletes=[];"
			+ "function $(what){if(typeof what=='function')return $(document).ready(what);"
			+ "var els=what===document?[document]:Array.prototype.slice.call(document.querySelectorAll(what));"
			+ "return{ready:function(f){if(document.readyState=='loading')document.addEventListener('DOMContentLoaded',f);else f();return this;},"
			+ "ajaxStart:function(f){ajaxStarts.push(f);return this;},ajaxComplete:function(f){ajaxCompletes.push(f);return this;},"
			+ "click:function(f){els.forEach(function(e){e.addEventListener('click',function(ev){ev.preventDefault();f(ev);});});return this;}};}"
			+ "function ajax(method,url,body){ajaxStarts.forEach(function(f){f();});var x=new XMLHttpRequest();x.open(method,url,false);"
			+ "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');x.send(body);ajaxCompletes.forEach(function(f){f();});return x.responseText;}"
			+ "</script>";

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + escape(title) + "</title>"
				+ "<style>body{font-family:sans-serif;margin:12px;color:#222;background:#fff}.bar a{display:inline-block;margin:0 8px 8px 0;padding:8px 12px;background:#1e6fb8;color:#fff;text-decoration:none}"
				+ "label{display:block;margin:6px 0}button{padding:8px 16px;background:#1e6fb8;color:#fff;border:0}.error{color:#b00020}.saved{color:#1b7f3b}</style></head><body>"
				+ body + "</body></html>";
	}
}
