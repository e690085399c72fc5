/*
 * Wraps an XMPP Message from Smack with a creation date, an id and a count, and converts it to and
 * from JSON. The message is first turned into MessageWrapper, a plain snapshot of id, sender,
 * recipient, type, body and the XML text of each extension, which Gson can serialize. Reading
 * reverses this: the JSON becomes a MessageWrapper, and toMessage builds a new Message from it.
 */
package com.welviren.kcode.storage;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;

public class Peticion {

	private Message packet;
	public int id;

	public int count = 0;
	public Date date;

	/**
	 * Leaves packet and date null, so messageFromJSon must run before getPacket or messageToJSon
	 * is used.
	 */
	public Peticion() {
	}

	public Peticion(Message packet) {
		this.date = new Date();
		setPacket(packet);
	}

	private void setPacket(Message packet) {
		this.packet = packet;
	}

	public Message getPacket() {
		return packet;
	}

	/**
	 * Needs a packet with non-null sender and recipient, because getMessageWrapper calls toString
	 * on both.
	 */
	public String messageToJSon() {
		MessageWrapper messageWrapper = MessageWrapper.getMessageWrapper(packet);

		Gson gson = new Gson();
		String output = gson.toJson(messageWrapper);

		return output;
	}

	public void messageFromJSon(String json) {
		MessageWrapper messageWrapper = new Gson()
				.fromJson(json, MessageWrapper.class);
		// Replaces any packet already held; date, id and count are left unchanged.
		this.packet = messageWrapper.toMessage();
	}

	/**
	 * Public fields and a default constructor let Gson fill this class directly from JSON.
	 */
	public static class MessageWrapper {

		public String id;
		public String from;
		public String to;
		public Message.Type type;
		public String body;

		/**
		 * Holds each extension as its XML text, so extensions survive a JSON round trip without
		 * their concrete classes being known.
		 */
		ArrayList<String> extensions = new ArrayList<>();

		public Message toMessage() {

			Message message = new Message();

			if (id != null) {
				message.setPacketID(id);
			}

			message.setFrom(from);
			message.setTo(to);

			if (body != null) {
				message.setBody(body);
			}

			if (type != null) {
				message.setType(type);
			}

			// Each stored XML string becomes an anonymous extension that returns the text verbatim
			// when the message is written out, with no namespace or element name.
			for (String extension : extensions) {
				message.addExtension(new PacketExtension() {
					@Override
					public String getNamespace() {
						return null;
					}

					@Override
					public String getElementName() {
						return null;
					}

					@Override
					public CharSequence toXML(String s) {
						return extensionXml(s);
					}

					public String extensionXml(String s) {
						return extension;
					}
				});

			}
			return message;

		}

		public static MessageWrapper getMessageWrapper(Message message) {
			MessageWrapper messageWrapper = new MessageWrapper();
			messageWrapper.id = message.getStanzaId();
			messageWrapper.from = message.getFrom().toString();
			messageWrapper.to = message.getTo().toString();
			messageWrapper.type = message.getType();
			messageWrapper.body = message.getBody();

			for (ExtensionElement extension : message.getExtensions()) {
				// Keeps the full XML of each extension, for example a delivery receipt element, as
				// one string.
				messageWrapper.extensions.add(extension.toXML(null).toString());
			}
			return messageWrapper;
		}
	}

}
