/*
 * Stand-in for the phone's SMS service, which MicroEmulator looks up by this name for sms://
 * connections. It takes a phone number as the address, refuses any other address as a MIDP
 * connection does, and delivers each text message it sends to the program's output.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		String number = name.substring("sms://".length());
		if (!number.matches("\\+?[0-9]+")) {
			throw new IllegalArgumentException("Invalid SMS address: " + name);
		}
		address = number;
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("Unsupported message type: " + type);
		}
		Text message = new Text();
		message.setAddress(address);
		return message;
	}

	public void send(Message message) throws IOException {
		System.out.println("SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
	}

	public void close() throws IOException {
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("Receiving is not supported");
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		throw new IOException("Receiving is not supported");
	}

	private static class Text implements TextMessage {

		private String address;

		private String payload;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return payload;
		}

		public void setPayloadText(String text) {
			payload = text;
		}
	}
}
