/*
 * Stand-in for the phone's SMS service. MicroEmulator's Connector opens an "sms://..." address
 * through this class; it sends nothing over a network and prints each message to standard output.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

	private String address;

	private boolean closed;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		address = name;
		return this;
	}

	/**
	 * Only text messages are known here.
	 */
	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("Unknown message type " + type);
		}
		return new Text(address);
	}

	/**
	 * Prints the message's address, then its payload text.
	 */
	public void send(Message message) throws IOException {
		if (closed) {
			throw new IOException("Connection closed");
		}
		Text text = (Text) message;
		System.out.println("SMS to " + text.address);
		System.out.println(text.payload);
	}

	public void close() {
		closed = true;
	}

	private static class Text implements TextMessage {

		private String address;

		private String payload;

		Text(String address) {
			this.address = address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public void setPayloadText(String text) {
			payload = text;
		}
	}
}
