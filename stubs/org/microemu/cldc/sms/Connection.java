// Billing stand-in: the game's SMS is its billing channel, and no operator is reachable here.
// MicroEmulator's Connector opens sms:// through this class. It answers unpaid, so send fails,
// unless a test's own call to setPaid has set it paid; then each sent message is kept in sent.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

	private static boolean paid = false;

	/** Address and text of each message billed, as "address:text". */
	public static final Vector sent = new Vector();

	private String address;

	public static void setPaid(boolean value) {
		paid = value;
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		Connection connection = new Connection();
		connection.address = name.substring(name.indexOf("://") + 3);
		return connection;
	}

	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message message) throws IOException {
		if (!paid) {
			throw new IOException("unpaid: message to " + address + " not sent");
		}
		sent.addElement(address + ":" + ((Text) message).payload);
	}

	public void close() {
	}

	private static class Text implements TextMessage {
		String payload;

		public void setPayloadText(String data) {
			payload = data;
		}
	}
}
