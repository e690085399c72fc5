// Stand-in for the service's side of the XMPP link: what the in-memory Model asks the boss (the XMPP
// server's speaker, boss1) to send to a device. Written for this project from the app's XMPP handlers.
package standin;

/**
 * Implemented by the boss. A device's XMPP node (username) is lower(kcode) + gid, the kcode being the
 * one the device logged in with. The Model calls these outside its own lock, in the order of its
 * changes.
 */
public interface Pusher {

	/**
	 * Sends the device whose XMPP node is node the body code&lt;S&gt;msgId&lt;S&gt;rest (S being
	 * Constants.SEPARATOR); the boss assigns msgId and keeps the message until the device acks it,
	 * resending it on reconnect.
	 */
	void push(String node, int code, String rest);

	/** Makes or updates the XMPP account node with this password (raw password + Constants.XMPP_TOKEN_PASS). */
	void setXmppPassword(String node, String password);
}
