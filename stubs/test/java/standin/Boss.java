/*
 * Stand-in for the server's side of the app's XMPP conversation: the account boss1@localhost, a Smack
 * client that answers what the devices send (contacts uploaded, changed or deleted, singly or in
 * batches, sync requests, local ids, acks) through the model, and pushes the model's changes to the
 * devices, keeping each pushed message until the device acks it and resending it when the device
 * comes online again.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

import com.welviren.kcode.Constants;

public class Boss implements Pusher {
	private static final String S = Constants.SEPARATOR;
	private static final String S1 = Constants.SEPARATOR1;

	private final Model model;
	private final Xmpp xmpp;
	private XMPPTCPConnection conn;
	private int lastMsgId;
	/* node → msgId → body of each pushed message the device has not acked yet */
	private final Map<String, Map<Integer, String>> queues = new HashMap<>();

	Boss(Model model, Xmpp xmpp) {
		this.model = model;
		this.xmpp = xmpp;
	}

	void connect(String password) throws Exception {
		conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setXmppDomain(Xmpp.DOMAIN).setHost(Xmpp.HOST).setPort(xmpp.port())
				.setSecurityMode(SecurityMode.required).setUsernameAndPassword(Xmpp.BOSS_NODE, password)
				.setResource("boss").setCompressionEnabled(false).build());
		conn.addSyncStanzaListener(this::received, StanzaTypeFilter.MESSAGE);
		conn.addSyncStanzaListener(this::presence, StanzaTypeFilter.PRESENCE);
		conn.connect().login();
	}

	void disconnect() {
		if (conn != null) {
			conn.disconnect();
		}
	}

	@Override
	public void push(String node, int code, String rest) {
		node = node.toLowerCase();
		String body;
		synchronized (queues) {
			int msgId = ++lastMsgId;
			body = code + S + msgId + (rest == null ? "" : S + rest);
			if (code != 0 && code != 65) {
				queue(node).put(msgId, body);
			}
		}
		send(node, body);
	}

	@Override
	public void setXmppPassword(String node, String password) {
		xmpp.setPassword(node.toLowerCase(), password);
	}

	/** The messages pushed to the device node and not acked yet, oldest first. */
	public List<String> queued(String node) {
		synchronized (queues) {
			return new ArrayList<>(queue(node.toLowerCase()).values());
		}
	}

	/* The queue of the node; the caller holds the lock on queues. */
	private Map<Integer, String> queue(String node) {
		return queues.computeIfAbsent(node, n -> new LinkedHashMap<>());
	}

	private void send(String node, String body) {
		try {
			Message m = new Message(JidCreate.entityBareFrom(node + "@" + Xmpp.DOMAIN), Message.Type.chat);
			m.setBody(body);
			conn.sendStanza(m);
		} catch (Exception e) {
			// stays queued: it goes again when the device comes online
		}
	}

	private void resend(String node) {
		for (String body : queued(node)) {
			send(node, body);
		}
	}

	private void presence(Stanza stanza) {
		String node = node(stanza.getFrom());
		if (node != null && ((Presence) stanza).isAvailable()) {
			resend(node);
		}
	}

	private void received(Stanza stanza) {
		String node = node(stanza.getFrom());
		String body = ((Message) stanza).getBody();
		if (node != null && body != null) {
			handle(node, body);
		}
	}

	private static String node(Jid from) {
		if (from == null || from.getLocalpartOrNull() == null) {
			return null;
		}
		String node = from.getLocalpartOrNull().toString().toLowerCase();
		return node.equals(Xmpp.BOSS_NODE) ? null : node;
	}

	/*
	 * One message from the device node; batch items come here one by one. Smack hands the messages
	 * over one at a time and in order (a synchronous listener). The model is called with no lock of
	 * the boss held, since the model pushes to the boss.
	 */
	private void handle(String node, String body) {
		String[] f = body.split(Pattern.quote(S));
		switch (f[0]) {
		case "1": { // 1 USER GID idDisp cardXml: 4, or 12 for a card known already or empty
			f = body.split(Pattern.quote(S), 5);
			Model.Upload u = model.uploadContact(f[2], f[3], f[4]);
			push(node, u.known || u.idWeb == -1 ? 12 : 4, u.idWeb + S + f[3]);
			break;
		}
		case "3": // 3 USER GID idWeb idDisp cardXml
			f = body.split(Pattern.quote(S), 6);
			push(node, 4, model.modifyContact(f[2], f[3], f[4], f[5]) + S + f[4]);
			break;
		case "2": // 2 USER GID idWeb idDisp
			model.deleteContact(f[2], f[3], f[4]);
			push(node, 4, f[3] + S + f[4]);
			break;
		case "60": // 60 USER GID idBatch m1<S1>m2...: each item once, 61 for every copy of the batch
			f = body.split(Pattern.quote(S), 5);
			if (model.startBatch(f[2], f[3])) {
				if (f.length > 4) {
					for (String item : f[4].split(Pattern.quote(S1))) {
						handle(node, item);
					}
				}
				model.finishBatch(f[2], f[3]);
			}
			push(node, 61, f[2] + S + f[3]);
			break;
		case "10": // 10 USER GID: the queue again, then 5 for each contact the device lacks
			resend(node);
			model.contactsMissingOn(f[2]);
			break;
		case "9": // 9 msgId idWeb localId GID
			ack(node, f[1]);
			model.setLocalId(f[4], f[2], f[3]);
			break;
		case "4": // 4 msgId idWeb localId, or 4 msgId null null after an 8
			ack(node, f[1]);
			if (f.length > 3 && !"null".equals(f[2])) {
				model.setLocalId(model.gidOf(node), f[2], f[3]);
			}
			break;
		case "32": // 32 USER GID 1|0
			model.setDeviceActive(f[2], "1".equals(f[3]));
			break;
		case "41": // 41 code newPassword GID: the device took the password a 40 gave it (acked once its XMPP password follows)
			model.passwordAcked(f[3], f[2]);
			ack(node, f[1]);
			break;
		case "0": // 0 msgId ...: the device could not apply a 5 or 7
		case "6": // 6 msgId ...
		case "30": // 30 groupID ...
		case "31": // 31 groupID ...
		case "51": // 51 notificationID type
			ack(node, f[1]);
			break;
		default:
			break;
		}
	}

	/* Drops the acked message from the node's queue. */
	private void ack(String node, String msgId) {
		synchronized (queues) {
			try {
				queue(node).remove(Integer.valueOf(msgId));
			} catch (NumberFormatException e) {
				// not one of the boss's ids
			}
		}
	}
}
