/*
 * Stand-in for the Wireless Messaging API (JSR 120), which MicroEmulator 2.0.4 does not have.
 * Only what the MIDlets call is here.
 */
package javax.wireless.messaging;

/**
 * A message that a MessageConnection creates and sends.
 */
public interface Message {
}
