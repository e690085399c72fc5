// Stand-in for the data of the app's web service: one in-memory model of accounts and their kcodes,
// registrations, reservations, devices, own cards with privacy per kcode, address books, groups,
// requests, help entries and messages, shared by the SOAP service (SoapService) and the XMPP boss.
// Written for this project from the app's calls.
package standin;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import com.welviren.kcode.Constants;

/**
 * All state is guarded by this object's lock. Changes a device must hear are queued while the lock is
 * held and handed to the pusher by flush(), outside the lock and in order; the public methods for the
 * boss flush by themselves, SoapService flushes after each call.
 */
public class Model {

	/** Where changes for devices go (the boss); null while no XMPP runs, and then they are dropped. */
	public volatile Pusher pusher;

	/** A user: kcodes, raw password, registration data, own card and privacy, address book, groups. */
	public static class Account {
		public final int id;
		/** The primary kcode, as first given; aliases.get(0) holds it too. */
		public String kcode;
		public final List<Alias> aliases = new ArrayList<Alias>();
		/** The raw password; null until a registration is validated. */
		public String password;
		public String name = "", surname = "", mail = "", country = "", lang = "en", culture = "EN";
		public int payrate;
		/** False for a pending registration (createuser) until validateuser. */
		public boolean validated;
		public boolean old;
		/** The own card (LxCard XML) with the server's item ids. */
		String card;
		/** Per alias (lower case): the privacy rows. */
		final Map<String, List<Privacy>> privacy = new HashMap<String, List<Privacy>>();
		/** The server address book: idWeb to contact. */
		public final Map<Integer, Contact> book = new LinkedHashMap<Integer, Contact>();
		public final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
		/** Device account name (lower case) to the gid of its master device. */
		final Map<String, String> masters = new HashMap<String, String>();
		final Set<String> sims = new HashSet<String>();
		final List<String> logs = new ArrayList<String>();

		Account(int id) {
			this.id = id;
		}

		public String card() {
			return card;
		}
	}

	/** One of an account's kcodes. */
	public static class Alias {
		public String kcode;
		public String comment = "";
		public boolean active = true;

		Alias(String kcode) {
			this.kcode = kcode;
		}
	}

	/** A privacy row of an alias: field (photo, bday, mail, adr, org, other, url, phone), item id, value 0|1|2. */
	static class Privacy {
		final String field;
		final int item;
		final int value;

		Privacy(String field, int item, int value) {
			this.field = field;
			this.item = item;
			this.value = value;
		}
	}

	/** A device, by its gid; node is its XMPP username. */
	public static class Device {
		public final String gid;
		public Account account;
		public String node;
		public String devicetype = "", specs = "", loginType;
		public boolean loggedIn;
		/** Sync on (XMPP 32, getdeviceactive). */
		public boolean active = true;
		public String comment = "";
		public String accounts = "[]", contactsAccounts = "[]";
		public String comStatus = "OK";
		public int comDelay;
		/** Groups switched off for this device on the group settings page. */
		final Set<Integer> hiddenGroups = new HashSet<Integer>();
		final Set<String> batchesInProcess = new HashSet<String>();
		final Set<String> batchesDone = new HashSet<String>();

		Device(String gid) {
			this.gid = gid;
		}
	}

	/**
	 * An entry of an address book: a card uploaded by a device, or a kcode user's card (linked) as
	 * seen through one of that user's aliases.
	 */
	public static class Contact {
		public final int idWeb;
		public String card;
		public boolean deleted;
		public boolean toNative = true;
		/** gid to the contact's local id (idDisp) on that device. */
		public final Map<String, String> localIds = new HashMap<String, String>();
		public Account linked;
		public String alias;

		Contact(int idWeb) {
			this.idWeb = idWeb;
		}
	}

	public static class Group {
		public final int id;
		public String name;
		public boolean active = true;
		public String created, updated;
		public final Set<Integer> members = new LinkedHashSet<Integer>();

		Group(int id) {
			this.id = id;
		}
	}

	/** A contact request: from offers the alias kcodeToShare to to. */
	public static class Request {
		public final int id;
		public final Account from, to;
		public final String kcodeToShare, date;

		Request(int id, Account from, Account to, String kcodeToShare, String date) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.kcodeToShare = kcodeToShare;
			this.date = date;
		}
	}

	static class Reservation {
		final String token, kcode, owner;

		Reservation(String token, String kcode, String owner) {
			this.token = token;
			this.kcode = kcode;
			this.owner = owner;
		}
	}

	static class Help {
		final String lang, title, text;

		Help(String lang, String title, String text) {
			this.lang = lang;
			this.title = title;
			this.text = text;
		}
	}

	/** A message (XMPP 50) for an account's devices. */
	public static class Message {
		public final int id;
		public final Account to;
		public final String type, title, html;

		Message(int id, Account to, String type, String title, String html) {
			this.id = id;
			this.to = to;
			this.type = type;
			this.title = title;
			this.html = html;
		}
	}

	/** What uploadContact did: the contact's idWeb (-1 for an empty card); known when it matched a contact already there. */
	public static class Upload {
		public final int idWeb;
		public final boolean known;

		Upload(int idWeb, boolean known) {
			this.idWeb = idWeb;
			this.known = known;
		}
	}

	final List<Account> accounts = new ArrayList<Account>();
	final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	final List<Request> requests = new ArrayList<Request>();
	final Map<String, Reservation> reservations = new HashMap<String, Reservation>();
	final List<Help> helps = new ArrayList<Help>();
	final List<Message> messages = new ArrayList<Message>();
	/** What setuserfeedback received: "kcode info" (or the info alone for "null_kcode"). */
	public final List<String> feedback = new ArrayList<String>();
	/** SOAP methods whose calls fail as a dropped connection does (HTTP 503). */
	public final Set<String> failing = new HashSet<String>();
	private int nextUser = 1, nextIdWeb = 1, nextItem = 1, nextGroup = 1, nextRequest = 1, nextMessage = 1;
	final Random random = new Random();

	private final List<Object[]> outbox = new ArrayList<Object[]>();
	private final Object flushLock = new Object();

	public Model() {
		help("en", "Share your card", "Give someone one of your kcodes: they find you by it and see what that kcode shows.");
		help("en", "What each kcode shows", "For every kcode choose per field: private, contacts only or public.");
		help("en", "Contacts in step", "Contacts you add or change on one device reach your other devices.");
		help("es", "Comparte tu tarjeta", "Da a alguien uno de tus kcodes: te encuentra con él y ve lo que ese kcode muestra.");
		help("es", "Qué muestra cada kcode", "Para cada kcode elige por campo: privado, solo contactos o público.");
		help("es", "Contactos sincronizados", "Los contactos que añades o cambias en un dispositivo llegan a los demás.");
		help("de", "Karte teilen", "Gib jemandem einen deiner Kcodes: er findet dich damit und sieht, was dieser Kcode zeigt.");
		help("de", "Was jeder Kcode zeigt", "Wähle für jeden Kcode pro Feld: privat, nur Kontakte oder öffentlich.");
		help("de", "Kontakte im Gleichklang", "Kontakte, die du auf einem Gerät anlegst oder änderst, erreichen deine anderen Geräte.");
	}

	private void help(String lang, String title, String text) {
		helps.add(new Help(lang, title, text));
	}

	/* ------------------------------ set-up for tests ------------------------------ */

	/** Adds a validated account with this kcode and raw password; its card holds the name, surname and mail. */
	public synchronized Account addAccount(String kcode, String password, String name, String surname, String mail) {
		Account a = newAccount(kcode, name, surname, mail, "ES", "en");
		a.password = password;
		a.validated = true;
		return a;
	}

	/** Gives the account one more kcode (an alias) with this comment. */
	public synchronized Alias addAlias(Account a, String kcode, String comment) {
		Alias al = new Alias(kcode);
		al.comment = comment;
		a.aliases.add(al);
		return al;
	}

	/** Sets what alias shows (0 private, 1 contacts, 2 public) of the own card's items whose text contains text. */
	public synchronized void setPrivacy(Account a, String alias, String text, int value) {
		List<Privacy> rows = a.privacy.get(alias.toLowerCase());
		if (rows == null)
			a.privacy.put(alias.toLowerCase(), rows = new ArrayList<Privacy>());
		for (Element item : items(parse(a.card))) {
			if (field(item) == null || !item.getTextContent().contains(text))
				continue;
			for (Iterator<Privacy> it = rows.iterator(); it.hasNext();)
				if (it.next().item == toInt(item.getAttribute("id")))
					it.remove();
			rows.add(new Privacy(field(item), toInt(item.getAttribute("id")), value));
		}
	}

	/** Sends a message (XMPP 50) to the account's devices and keeps it for devices logging in afresh. */
	public void addMessage(Account to, String type, String title, String html) {
		synchronized (this) {
			Message m = new Message(nextMessage++, to, type, title, html);
			messages.add(m);
			for (Device d : devicesOf(to, null))
				push(d, 50, messageJson(m));
		}
		flush();
	}

	/** Makes a and b each other's contacts, as a confirmed request does, through their primary kcodes (5 to their devices). */
	public void connect(Account a, Account b) {
		synchronized (this) {
			link(a, b, b.kcode);
			link(b, a, a.kcode);
		}
		flush();
	}

	/** Puts a card (LxCard XML) into owner's server address book and sends it (5) to owner's devices; returns its idWeb. */
	public int addContact(Account owner, String cardXml) {
		int id;
		synchronized (this) {
			Contact c = new Contact(nextIdWeb++);
			owner.book.put(c.idWeb, c);
			store(c, cardXml);
			pushAccount(owner, null, 5, c.idWeb + sep() + "0" + sep() + pushCard(c));
			id = c.idWeb;
		}
		flush();
		return id;
	}

	/* ------------------------------ look-ups ------------------------------ */

	/** The account owning this kcode (any alias, any case), pending ones included; null if none. */
	public synchronized Account account(String kcode) {
		if (kcode == null)
			return null;
		for (Account a : accounts)
			for (Alias al : a.aliases)
				if (al.kcode.equalsIgnoreCase(kcode.trim()))
					return a;
		return null;
	}

	public synchronized Account accountById(int id) {
		for (Account a : accounts)
			if (a.id == id)
				return a;
		return null;
	}

	public synchronized Device device(String gid) {
		return gid == null ? null : devices.get(gid);
	}

	/** The gid of the device whose XMPP node is node (any case); null if none. */
	public synchronized String gidOf(String node) {
		for (Device d : devices.values())
			if (d.node != null && d.node.equalsIgnoreCase(node))
				return d.gid;
		return null;
	}

	/** The validated account of kcode whose raw password is password; null otherwise. */
	synchronized Account authRaw(String kcode, String password) {
		Account a = account(kcode);
		return a != null && a.validated && a.password != null && a.password.equals(password) ? a : null;
	}

	/** As authRaw, for a password sent as SHA1 (hex) of the raw one, or hashed that many times. */
	synchronized Account authHashed(String kcode, String hash, int times) {
		Account a = account(kcode);
		if (a == null || !a.validated || a.password == null || hash == null)
			return null;
		String h = a.password;
		for (int i = 0; i < times; i++)
			h = sha1(h);
		return h.equalsIgnoreCase(hash) ? a : null;
	}

	static String sha1(String text) {
		try {
			byte[] digest = java.security.MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/* ------------------------------ what devices send (the boss) ------------------------------ */

	/**
	 * 1 (ALTA): stores the card the device gid holds as idDisp and fans out 5 to the account's other
	 * devices. The same (gid, idDisp) again gives the same idWeb; a card equal to a contact already in
	 * the book gives that one (known, answer 12); an empty card gives -1.
	 */
	public Upload uploadContact(String gid, String idDisp, String cardXml) {
		Upload u;
		synchronized (this) {
			u = upload(gid, idDisp, cardXml);
		}
		flush();
		return u;
	}

	/** 3 (MODIFICACION): replaces the card and fans out 7 to the other devices; returns the idWeb (a new one when idWeb was unknown). */
	public int modifyContact(String gid, String idWeb, String idDisp, String cardXml) {
		int id;
		synchronized (this) {
			id = modify(gid, idWeb, idDisp, cardXml);
		}
		flush();
		return id;
	}

	/** 2 (BAJA): marks the contact deleted and sends 8 to each other device with its local id; false if unknown. */
	public boolean deleteContact(String gid, String idWeb, String idDisp) {
		boolean done;
		synchronized (this) {
			done = delete(gid, idWeb, idDisp);
		}
		flush();
		return done;
	}

	/** 9 and 4: the contact idWeb is idDisp on device gid (a deleted one is then deleted there too, 8). */
	public void setLocalId(String gid, String idWeb, String idDisp) {
		synchronized (this) {
			Device d = devices.get(gid);
			Contact c = d == null || d.account == null ? null : d.account.book.get(toInt(idWeb));
			if (c != null && toInt(idDisp) > 0) {
				c.localIds.put(gid, idDisp);
				if (c.deleted)
					push(d, 8, c.idWeb + sep() + idDisp);
			}
		}
		flush();
	}

	/** 10 (SINCRONIZAR): sends 5 for every live contact of the account that device gid has no local id for; returns how many. */
	public int contactsMissingOn(String gid) {
		int n = 0;
		synchronized (this) {
			Device d = devices.get(gid);
			if (d != null && d.account != null) {
				for (Contact c : d.account.book.values()) {
					if (!c.deleted && !c.localIds.containsKey(gid)) {
						push(d, 5, c.idWeb + sep() + "0" + sep() + pushCard(c));
						n++;
					}
				}
			}
		}
		flush();
		return n;
	}

	/** 32: sync switched on or off on device gid. */
	public synchronized void setDeviceActive(String gid, boolean active) {
		Device d = devices.get(gid);
		if (d != null)
			d.active = active;
	}

	/** Sync switched off or on for device gid from the web: 18 (answered by 31), and getdeviceactive follows. */
	public void setSync(String gid, boolean on) {
		synchronized (this) {
			Device d = devices.get(gid);
			d.active = on;
			push(d, 18, on ? "1" : "0");
		}
		flush();
	}

	/** 41: device gid took the new password; when it is the account's, the device's XMPP password follows. */
	public boolean passwordAcked(String gid, String password) {
		boolean ok;
		synchronized (this) {
			Device d = devices.get(gid);
			ok = d != null && d.account != null && password != null && password.equals(d.account.password);
			if (ok)
				outbox.add(new Object[] { d.node, d.account.password + Constants.XMPP_TOKEN_PASS });
		}
		flush();
		return ok;
	}

	/** 60: batch batchId of device gid starts; false when it was seen before (a duplicate). */
	public synchronized boolean startBatch(String gid, String batchId) {
		Device d = devices.get(gid);
		if (d == null || d.batchesDone.contains(batchId) || d.batchesInProcess.contains(batchId))
			return false;
		d.batchesInProcess.add(batchId);
		return true;
	}

	/** 60 done (61 sent): batch batchId of device gid is processed. */
	public synchronized void finishBatch(String gid, String batchId) {
		Device d = devices.get(gid);
		if (d != null) {
			d.batchesInProcess.remove(batchId);
			d.batchesDone.add(batchId);
		}
	}

	/* ------------------------------ pushes ------------------------------ */

	/** Hands the queued pushes to the pusher, outside the model's lock and in the order they were made. */
	public void flush() {
		synchronized (flushLock) {
			List<Object[]> out;
			synchronized (this) {
				out = new ArrayList<Object[]>(outbox);
				outbox.clear();
			}
			Pusher p = pusher;
			if (p == null)
				return;
			for (Object[] o : out) {
				if (o.length == 2)
					p.setXmppPassword((String) o[0], (String) o[1]);
				else
					p.push((String) o[0], (Integer) o[1], (String) o[2]);
			}
		}
	}

	void push(Device d, int code, String rest) {
		if (d.loggedIn && d.node != null)
			outbox.add(new Object[] { d.node, code, rest });
	}

	void setXmppPassword(Device d) {
		outbox.add(new Object[] { d.node, d.account.password + Constants.XMPP_TOKEN_PASS });
	}

	/** The logged-in devices of the account, but the one with gid except. */
	List<Device> devicesOf(Account a, String except) {
		List<Device> list = new ArrayList<Device>();
		for (Device d : devices.values())
			if (d.account == a && d.loggedIn && !d.gid.equals(except))
				list.add(d);
		return list;
	}

	void pushAccount(Account a, String except, int code, String rest) {
		for (Device d : devicesOf(a, except))
			push(d, code, rest);
	}

	static String sep() {
		return Constants.SEPARATOR;
	}

	/* ------------------------------ accounts ------------------------------ */

	Account newAccount(String kcode, String name, String surname, String mail, String country, String lang) {
		Account a = new Account(nextUser++);
		a.kcode = kcode;
		a.aliases.add(new Alias(kcode));
		a.name = name == null ? "" : name;
		a.surname = surname == null ? "" : surname;
		a.mail = mail == null ? "" : mail;
		a.country = country == null ? "" : country;
		a.lang = lang == null ? "en" : lang;
		a.culture = a.lang.toUpperCase();
		a.card = firstCard(a);
		accounts.add(a);
		return a;
	}

	/** A free kcode like A3Z3H. */
	String newKcode() {
		while (true) {
			StringBuilder k = new StringBuilder();
			for (int i = 0; i < 5; i++)
				k.append(i % 2 == 0 ? (char) ('A' + random.nextInt(26)) : (char) ('1' + random.nextInt(9)));
			if (!taken(k.toString()))
				return k.toString();
		}
	}

	/** Whether kcode is an alias of any account or reserved. */
	boolean taken(String kcode) {
		if (account(kcode) != null)
			return true;
		for (Reservation r : reservations.values())
			if (r.kcode.equalsIgnoreCase(kcode))
				return true;
		return false;
	}

	static boolean validKcode(String kcode) {
		return kcode != null && kcode.matches("[A-Za-z0-9._-]{2,40}");
	}

	Alias alias(Account a, String kcode) {
		for (Alias al : a.aliases)
			if (kcode != null && al.kcode.equalsIgnoreCase(kcode))
				return al;
		return null;
	}

	String kcodesJson(Account a) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Alias al : a.aliases) {
			Map<String, String> m = new LinkedHashMap<String, String>();
			m.put("kcode", al.kcode);
			m.put("comment", al.comment);
			m.put("active", al.active ? "1" : "0");
			list.add(m);
		}
		return SoapService.GSON.toJson(list);
	}

	String messageJson(Message m) {
		Map<String, String> j = new LinkedHashMap<String, String>();
		j.put("type", m.type);
		j.put("message", m.html);
		j.put("title", m.title);
		return SoapService.GSON.toJson(j);
	}

	/* ------------------------------ address books ------------------------------ */

	private Account accountOf(String gid) {
		Device d = devices.get(gid);
		if (d == null || d.account == null)
			throw new IllegalArgumentException("no device " + gid);
		return d.account;
	}

	private Upload upload(String gid, String idDisp, String xml) {
		Account a = accountOf(gid);
		for (Contact c : a.book.values()) {
			if (!c.deleted && idDisp != null && idDisp.equals(c.localIds.get(gid))) {
				if (xml != null && !signature(xml).equals(signature(c.card))) {
					store(c, xml);
					pushAccount(a, gid, 7, c.idWeb + sep() + "0" + sep() + pushCard(c));
				}
				return new Upload(c.idWeb, false);
			}
		}
		if (xml == null || emptyCard(xml))
			return new Upload(-1, false);
		String sig = signature(xml);
		for (Contact c : a.book.values()) {
			if (!c.deleted && c.linked == null && !c.localIds.containsKey(gid) && sig.equals(signature(c.card))) {
				c.localIds.put(gid, idDisp);
				return new Upload(c.idWeb, true);
			}
		}
		Contact c = new Contact(nextIdWeb++);
		a.book.put(c.idWeb, c);
		store(c, xml);
		c.localIds.put(gid, idDisp);
		pushAccount(a, gid, 5, c.idWeb + sep() + "0" + sep() + pushCard(c));
		return new Upload(c.idWeb, false);
	}

	private int modify(String gid, String idWeb, String idDisp, String xml) {
		Account a = accountOf(gid);
		Contact c = a.book.get(toInt(idWeb));
		if (c == null || c.deleted)
			return upload(gid, idDisp, xml).idWeb;
		store(c, xml);
		if (toInt(idDisp) > 0)
			c.localIds.put(gid, idDisp);
		pushAccount(a, gid, 7, c.idWeb + sep() + "0" + sep() + pushCard(c));
		return c.idWeb;
	}

	private boolean delete(String gid, String idWeb, String idDisp) {
		Account a = accountOf(gid);
		Contact c = a.book.get(toInt(idWeb));
		if (c == null) {
			for (Contact o : a.book.values())
				if (!o.deleted && idDisp != null && idDisp.equals(o.localIds.get(gid)))
					c = o;
		}
		if (c == null)
			return false;
		if (c.deleted)
			return true;
		c.deleted = true;
		for (Group g : a.groups.values())
			g.members.remove(c.idWeb);
		for (Device d : devicesOf(a, gid)) {
			String local = c.localIds.get(d.gid);
			if (local != null)
				push(d, 8, c.idWeb + sep() + local);
		}
		if (c.linked != null) {
			// a no longer holds the other user, who then sees only a's public items
			Contact back = linkOf(c.linked, a);
			if (back != null)
				refresh(c.linked, back);
		}
		return true;
	}

	/** Takes a device's card into c: the card with idWeb, idDisp 0 and a rev. */
	private void store(Contact c, String xml) {
		Map<String, String> root = rootAttributes(xml);
		if (root.get("toNative") != null)
			c.toNative = !"0".equals(root.get("toNative"));
		String rev = root.get("rev");
		c.card = setRoot(xml, "idDisp", "0", "idWeb", String.valueOf(c.idWeb), "rev", rev == null || rev.isEmpty() ? now() : rev);
	}

	/** The contact's card as sent to a device. */
	String pushCard(Contact c) {
		return setRoot(c.card, "idDisp", "0", "idWeb", String.valueOf(c.idWeb), "toNative", c.toNative ? "1" : "0");
	}

	/** The live contact in viewer's book that links to owner; null if none. */
	Contact linkOf(Account viewer, Account owner) {
		for (Contact c : viewer.book.values())
			if (!c.deleted && c.linked == owner)
				return c;
		return null;
	}

	/**
	 * Puts owner's card, seen through owner's alias, into viewer's book (5 to viewer's devices when new,
	 * 7 when it changed); owner then sees viewer's contacts-only items too.
	 */
	Contact link(Account viewer, Account owner, String alias) {
		Contact c = linkOf(viewer, owner);
		if (c == null) {
			c = new Contact(nextIdWeb++);
			c.linked = owner;
			c.alias = alias;
			c.card = view(owner, alias, viewer, c.idWeb);
			viewer.book.put(c.idWeb, c);
			pushAccount(viewer, null, 5, c.idWeb + sep() + "0" + sep() + pushCard(c));
		} else {
			c.alias = alias;
			refresh(viewer, c);
		}
		Contact back = linkOf(owner, viewer);
		if (back != null)
			refresh(owner, back);
		return c;
	}

	/** Rebuilds viewer's linked contact c from its owner's card and privacy; 7 to viewer's devices when it changed. */
	void refresh(Account viewer, Contact c) {
		String card = view(c.linked, c.alias, viewer, c.idWeb);
		if (!withoutRev(card).equals(withoutRev(c.card))) {
			c.card = card;
			pushAccount(viewer, null, 7, c.idWeb + sep() + "0" + sep() + pushCard(c));
		}
	}

	/**
	 * The card or privacy of owner changed (updateprofile: 15 with "0<S>0"; changeprivacy: 14 with
	 * the privacy JSON) to owner's devices but gid, and every book linking to owner gets the card anew (7).
	 */
	void profileChanged(Account owner, String gid, int code, String rest) {
		pushAccount(owner, gid, code, rest);
		for (Account b : accounts) {
			for (Contact c : b.book.values())
				if (!c.deleted && c.linked == owner)
					refresh(b, c);
		}
	}

	/** Whether owner holds viewer in the book, so viewer sees owner's contacts-only items. */
	boolean knows(Account owner, Account viewer) {
		return linkOf(owner, viewer) != null;
	}

	/** owner's card as viewer sees it through alias: public items, and contacts-only ones when owner knows viewer. */
	String view(Account owner, String alias, Account viewer, int idWeb) {
		return filtered(owner, alias, knows(owner, viewer) ? 1 : 2, String.valueOf(idWeb));
	}

	/** owner's card through alias for anyone (search, requests, suggestions): public items only. */
	public synchronized String publicCard(Account owner, String alias) {
		return filtered(owner, alias, 2, "");
	}

	/** The base64 photo of owner's public card through alias, or "". */
	String publicPhoto(Account owner, String alias) {
		Document doc = parse(publicCard(owner, alias));
		NodeList images = doc == null ? null : doc.getElementsByTagName("imagen");
		return images == null || images.getLength() == 0 ? "" : images.item(0).getTextContent().trim();
	}

	/* ------------------------------ cards ------------------------------ */

	static final String[] ITEMS = { "tel", "email", "adr", "org", "url", "otro", "event", "relation" };

	/** The privacy field of an item element; null for items no privacy covers (events, relations). */
	static String field(Element item) {
		String tag = item.getTagName();
		if (tag.equals("tel"))
			return "phone";
		if (tag.equals("email"))
			return "mail";
		if (tag.equals("adr") || tag.equals("org") || tag.equals("url"))
			return tag;
		if (tag.equals("otro") && item.getParentNode() != null && ((Element) item.getParentNode()).getTagName().equals("otros"))
			return "other";
		return null;
	}

	/** The card a registration starts with: name, surname and mail. */
	private String firstCard(Account a) {
		Document doc = newDocument();
		Element root = doc.createElement("contacto");
		doc.appendChild(root);
		root.setAttribute("idDisp", "1");
		root.setAttribute("idWeb", "0");
		root.setAttribute("kcode", a.kcode);
		root.setAttribute("rev", now());
		for (String tag : new String[] { "prefijo", "nombre", "segundoNombre", "apellidos", "sufijo", "nombreExt", "nickname", "title", "note", "role", "urls" })
			append(doc, root, tag, tag.equals("nombre") ? a.name : tag.equals("apellidos") ? a.surname : "");
		Element photo = append(doc, root, "photo", null);
		photo.setAttribute("encoding", "BASE64");
		photo.setAttribute("tipo", "PNG");
		append(doc, photo, "imagen", "");
		append(doc, root, "orgs", null);
		append(doc, root, "tels", null);
		append(doc, root, "adrs", null);
		Element emails = append(doc, root, "emails", null);
		if (!a.mail.isEmpty()) {
			Element email = append(doc, emails, "email", null);
			email.setAttribute("id", String.valueOf(nextItem++));
			email.setAttribute("label", "");
			append(doc, email, "tipo", "home");
			append(doc, email, "valor", a.mail);
		}
		for (String tag : new String[] { "otros", "events", "relations" })
			append(doc, root, tag, null);
		return write(doc);
	}

	private static Element append(Document doc, Element parent, String tag, String text) {
		Element e = doc.createElement(tag);
		if (text != null && !text.isEmpty())
			e.appendChild(doc.createCDATASection(text));
		parent.appendChild(e);
		return e;
	}

	/**
	 * The account's new own card: every item gets an id, the id it had when an equal item was there
	 * before, else a new one; kcode is the primary kcode and rev the time. Null when xml is no card.
	 */
	String ownCard(Account a, String xml) {
		Document doc = parse(xml);
		if (doc == null || !doc.getDocumentElement().getTagName().equals("contacto"))
			return null;
		Map<String, List<String>> oldIds = new HashMap<String, List<String>>();
		Document old = parse(a.card);
		if (old != null) {
			for (Element item : items(old)) {
				String key = itemKey(item);
				if (!oldIds.containsKey(key))
					oldIds.put(key, new ArrayList<String>());
				oldIds.get(key).add(item.getAttribute("id"));
			}
		}
		for (Element item : items(doc)) {
			List<String> ids = oldIds.get(itemKey(item));
			if (ids != null && !ids.isEmpty() && !ids.get(0).isEmpty())
				item.setAttribute("id", ids.remove(0));
			else
				item.setAttribute("id", String.valueOf(nextItem++));
		}
		Element root = doc.getDocumentElement();
		root.setAttribute("kcode", a.kcode);
		root.setAttribute("rev", now());
		return write(doc);
	}

	private static List<Element> items(Document doc) {
		List<Element> list = new ArrayList<Element>();
		for (String tag : ITEMS) {
			NodeList nodes = doc.getElementsByTagName(tag);
			for (int i = 0; i < nodes.getLength(); i++)
				list.add((Element) nodes.item(i));
		}
		return list;
	}

	private static String itemKey(Element item) {
		StringBuilder key = new StringBuilder(((Element) item.getParentNode()).getTagName()).append('/').append(item.getTagName());
		key.append('|').append(item.getAttribute("label")).append('|').append(item.getAttribute("gps"));
		key.append('|').append(item.getTextContent().replaceAll("\\s+", " ").trim());
		return key.toString();
	}

	/** owner's card for alias with the items whose privacy value for alias is at least min; no item ids. */
	private String filtered(Account owner, String alias, int min, String idWeb) {
		Document doc = parse(owner.card);
		if (doc == null)
			return owner.card;
		Map<String, Integer> values = new HashMap<String, Integer>();
		List<Privacy> rows = owner.privacy.get(alias.toLowerCase());
		if (rows != null)
			for (Privacy p : rows)
				values.put(p.field + "/" + (p.field.equals("photo") || p.field.equals("bday") ? 0 : p.item), p.value);
		for (Element item : items(doc)) {
			String field = field(item);
			Integer v = field == null ? null : values.get(field + "/" + toInt(item.getAttribute("id")));
			if (v == null || v < min)
				item.getParentNode().removeChild(item);
			else
				item.removeAttribute("id");
		}
		Integer photo = values.get("photo/0");
		NodeList images = doc.getElementsByTagName("imagen");
		if (photo == null || photo < min)
			for (int i = 0; i < images.getLength(); i++)
				images.item(i).setTextContent("");
		Integer bday = values.get("bday/0");
		if (bday == null || bday < min)
			removeAll(doc, "bday");
		NodeList notes = doc.getElementsByTagName("note");
		for (int i = 0; i < notes.getLength(); i++)
			notes.item(i).setTextContent("");
		Element root = doc.getDocumentElement();
		root.setAttribute("idDisp", "0");
		root.setAttribute("idWeb", idWeb);
		root.setAttribute("kcode", alias(owner, alias) != null ? alias(owner, alias).kcode : alias);
		root.setAttribute("rev", now());
		return write(doc);
	}

	private static void removeAll(Document doc, String tag) {
		NodeList nodes = doc.getElementsByTagName(tag);
		for (int i = nodes.getLength() - 1; i >= 0; i--)
			nodes.item(i).getParentNode().removeChild(nodes.item(i));
	}

	/** The card's text, trimmed, in document order, for telling equal cards; the raw text when it is no XML. */
	static String signature(String xml) {
		Document doc = parse(xml);
		if (doc == null)
			return xml == null ? "" : xml;
		StringBuilder s = new StringBuilder();
		texts(doc.getDocumentElement(), s);
		return s.toString();
	}

	private static void texts(Node node, StringBuilder s) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				texts(n, s.append('<').append(n.getNodeName()).append('>'));
			else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				s.append(n.getNodeValue().trim());
		}
	}

	/** A card with no text at all (photo included). */
	static boolean emptyCard(String xml) {
		Document doc = parse(xml);
		return doc != null && doc.getDocumentElement().getTextContent().trim().isEmpty();
	}

	/** What names, phones (last 9 digits) and mails the card holds, as "n:", "p:" and "m:" keys. */
	static Set<String> keys(String xml) {
		Set<String> keys = new LinkedHashSet<String>();
		Document doc = parse(xml);
		if (doc == null)
			return keys;
		String name = (text(doc, "nombre") + " " + text(doc, "apellidos")).trim().toLowerCase().replaceAll("\\s+", " ");
		if (!name.isEmpty())
			keys.add("n:" + name);
		for (Element item : items(doc)) {
			NodeList valor = item.getElementsByTagName("valor");
			String value = valor.getLength() == 0 ? "" : valor.item(0).getTextContent().trim();
			if (item.getTagName().equals("tel")) {
				String digits = value.replaceAll("[^0-9]", "");
				if (digits.length() >= 6)
					keys.add("p:" + digits.substring(Math.max(0, digits.length() - 9)));
			} else if (item.getTagName().equals("email") && !value.isEmpty())
				keys.add("m:" + value.toLowerCase());
		}
		return keys;
	}

	static String text(Document doc, String tag) {
		NodeList nodes = doc.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	static Document parse(String xml) {
		if (xml == null)
			return null;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			javax.xml.parsers.DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(new DefaultHandler());
			return b.parse(new InputSource(new StringReader(xml.trim())));
		} catch (Exception e) {
			return null;
		}
	}

	static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String write(Document doc) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(out));
			return "<?xml version=\"1.0\"?>\n" + out;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static final Pattern ROOT = Pattern.compile("<contacto\\b([^>]*?)(/?)>");
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*\"([^\"]*)\"");

	static Map<String, String> rootAttributes(String xml) {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		Matcher m = ROOT.matcher(xml == null ? "" : xml);
		if (m.find()) {
			Matcher a = ATTRIBUTE.matcher(m.group(1));
			while (a.find())
				attributes.put(a.group(1), a.group(2));
		}
		return attributes;
	}

	/** The card with these root attributes (name, value, ...) set; text only, so it works on any card. */
	static String setRoot(String xml, String... pairs) {
		Matcher m = ROOT.matcher(xml);
		if (!m.find())
			return xml;
		Map<String, String> attributes = rootAttributes(xml);
		for (int i = 0; i < pairs.length; i += 2)
			attributes.put(pairs[i], pairs[i + 1].replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"));
		StringBuilder tag = new StringBuilder("<contacto");
		for (Map.Entry<String, String> e : attributes.entrySet())
			tag.append(' ').append(e.getKey()).append("=\"").append(e.getValue()).append('"');
		tag.append(m.group(2)).append('>');
		return xml.substring(0, m.start()) + tag + xml.substring(m.end());
	}

	private static String withoutRev(String xml) {
		return setRoot(xml == null ? "" : xml, "rev", "");
	}

	/* ------------------------------ suggestions and duplications ------------------------------ */

	/** Pairs of idWeb in a's book whose cards share a name, a phone or a mail. */
	List<String[]> duplications(Account a) {
		List<String[]> pairs = new ArrayList<String[]>();
		List<Contact> live = new ArrayList<Contact>();
		for (Contact c : a.book.values())
			if (!c.deleted)
				live.add(c);
		for (int i = 0; i < live.size(); i++) {
			Set<String> ki = keys(live.get(i).card);
			for (int j = i + 1; j < live.size(); j++) {
				Set<String> kj = keys(live.get(j).card);
				kj.retainAll(ki);
				if (!kj.isEmpty())
					pairs.add(new String[] { String.valueOf(live.get(i).idWeb), String.valueOf(live.get(j).idWeb) });
			}
		}
		return pairs;
	}

	/** The first active alias of u, primary first; null when none. */
	String activeAlias(Account u) {
		for (Alias al : u.aliases)
			if (al.active)
				return al.kcode;
		return null;
	}

	/**
	 * Kcode users that a's book holds by phone or mail (their public card or their registration mail),
	 * not yet linked and with no request between them: {contact idWeb, user}.
	 */
	List<Object[]> suggestions(Account a) {
		List<Object[]> found = new ArrayList<Object[]>();
		for (Account u : accounts) {
			String alias = activeAlias(u);
			if (u == a || !u.validated || alias == null || linkOf(a, u) != null || request(a, u) != null || request(u, a) != null)
				continue;
			Set<String> theirs = keys(publicCard(u, alias));
			if (!u.mail.isEmpty())
				theirs.add("m:" + u.mail.toLowerCase());
			for (Contact c : a.book.values()) {
				if (c.deleted || c.linked != null)
					continue;
				boolean match = false;
				for (String k : keys(c.card))
					if (!k.startsWith("n:") && theirs.contains(k))
						match = true;
				if (match) {
					found.add(new Object[] { c, u });
					break;
				}
			}
		}
		return found;
	}

	/** The pending request from one user to another; null if none. */
	Request request(Account from, Account to) {
		for (Request r : requests)
			if (r.from == from && r.to == to)
				return r;
		return null;
	}

	/* ------------------------------ helpers ------------------------------ */

	static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/** Now in Madrid time as yyyy-MM-dd HH:mm:ss, the service's date form. */
	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
		return f.format(new Date());
	}

	int newGroupId() {
		return nextGroup++;
	}

	Request newRequest(Account from, Account to, String kcodeToShare) {
		Request r = new Request(nextRequest++, from, to, kcodeToShare, now());
		requests.add(r);
		return r;
	}

	/** Removes pending registrations holding mail (any case) that were never validated. */
	void dropPending(String mail) {
		for (Iterator<Account> it = accounts.iterator(); it.hasNext();) {
			Account a = it.next();
			if (!a.validated && a.mail.equalsIgnoreCase(mail))
				it.remove();
		}
	}
}
