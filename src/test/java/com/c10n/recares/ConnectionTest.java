/*
 * Sends objects between two Connection instances the way they would travel: send marshals a value
 * on one side, serializes it with the EAC v2 protocol, then deserializes and unmarshals it on the
 * other. The first test checks that a proxy handed back to the connection that exported the object
 * resolves to that same object. The second test checks that releasing an object drops it under
 * every object ID it was marshalled with.
 */
package com.c10n.recares;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.c10n.scalibur.protocol.Channel;
import com.c10n.scalibur.protocol.EacV2Protocol;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.junit.jupiter.api.Test;

/**
 * References between two connections as they cross the wire: marshalled and serialized by one,
 * deserialized and unmarshalled by the other.
 */
class ConnectionTest {

	/**
	 * Both connections share this one protocol instance, so serialize and deserialize use the same
	 * encoding.
	 */
	static final Protocol PROTOCOL = new EacV2Protocol();

	/**
	 * The receiving side picks the wire type through its own marshallType, so the bytes are
	 * decoded as that connection expects the marshalled form of the given type.
	 */
	static Object send(Connection from, Connection to, Class<?> type, Object value) throws RecaresException {
		byte[] blob = PROTOCOL.serialize(from.marshall(type, value));
		return to.unmarshall(PROTOCOL.deserialize(to.marshallType(type), blob));
	}

	/**
	 * Minimal local object to export: every command is answered with status 90 00 and close does
	 * nothing, so no card is needed.
	 */
	static class LocalChannel implements Channel {
		@Override
		public ResponseAPDU transmit(CommandAPDU apdu) {
			return new ResponseAPDU(new byte[] { (byte) 0x90, 0 });
		}

		@Override
		public void close() {
		}
	}

	@Test
	void proxyPassedBackUnderItsInterfaceIsTheObjectItStandsFor() throws Exception {
		Connection client = new Connection(PROTOCOL), server = new Connection(PROTOCOL);
		Channel channel = new LocalChannel();
		// On the server the client's channel arrives only as some implementation of Channel, not
		// as the client's object itself.
		Channel proxy = assertInstanceOf(Channel.class, send(client, server, Channel.class, channel));

		// Sending the proxy back under the same interface must give the client the very instance
		// it exported, not a proxy of a proxy.
		assertSame(channel, send(server, client, Channel.class, proxy));
	}

	@Test
	void releasedObjectIsGoneUnderEveryIdItWasSentWith() throws Exception {
		Connection connection = new Connection(PROTOCOL);
		Channel channel = new LocalChannel();
		// Marshalling the same object twice gives two references, each with its own object ID.
		RemoteReference<?> first = (RemoteReference<?>) connection.marshall(Channel.class, channel);
		RemoteReference<?> second = (RemoteReference<?>) connection.marshall(Channel.class, channel);

		// One release call must remove both IDs; if only one were dropped, the second lookup below
		// would still succeed.
		connection.release(channel);

		assertThrows(IllegalArgumentException.class, () -> connection.findRAObject(first.objectID));
		assertThrows(IllegalArgumentException.class, () -> connection.findRAObject(second.objectID));
	}
}
