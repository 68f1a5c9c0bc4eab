/*
 * Stand-in for the Wireless Messaging API (JSR 120), which MicroEmulator 2.0.4 does not have.
 * Only what the MIDlets call is here.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * The connection that Connector.open gives for an "sms://" address.
 */
public interface MessageConnection extends Connection {

	/**
	 * Message type of a TextMessage, for newMessage.
	 */
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
