/*
 * Stand-in for the Wireless Messaging API (JSR 120), which MicroEmulator 2.0.4 does not have.
 * Only what the MIDlets call is here.
 */
package javax.wireless.messaging;

/**
 * A message whose payload is text.
 */
public interface TextMessage extends Message {

	/**
	 * Sets the address the message goes to, such as "sms://+393331234567".
	 */
	void setAddress(String address);

	void setPayloadText(String text);
}
