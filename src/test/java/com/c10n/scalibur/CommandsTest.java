/*
 * Runs Commands against an in-memory card that keeps one flag, whether the file 011C is selected,
 * between calls. Any command other than SELECT is treated as READ BINARY, so a read only works
 * after a successful select. The tests read a 600-byte file whole and check that a file larger
 * than the 15-bit offset range ends in a ChannelException.
 */
package com.c10n.scalibur;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.c10n.scalibur.protocol.Channel;

import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.junit.jupiter.api.Test;

/**
 * Commands over a channel to a card that holds one transparent file, 011C, in its MF: SELECT by
 * file identifier (P1 00 or 02) and READ BINARY with a 15-bit offset, as ISO/IEC 7816-4 has them.
 */
class CommandsTest {

	static final byte[] FID = { 0x01, 0x1C };

	/**
	 * SELECT succeeds only with P1 00 or 02 and data equal to FID; any other SELECT answers 6A82
	 * and clears the selection.
	 */
	static Commands card(byte[] file) {
		return new Commands(new Channel() {
			boolean selected;

			@Override
			public ResponseAPDU transmit(CommandAPDU apdu) {
				if (apdu.getINS() == Commands.INS_SELECT) {
					selected = (apdu.getP1() == 0x00 || apdu.getP1() == 0x02) && Arrays.equals(FID, apdu.getData());
					return new ResponseAPDU(selected ? new byte[] { (byte) 0x90, 0 } : new byte[] { 0x6A, (byte) 0x82 });
				}
				// The offset is the low 7 bits of P1 followed by P2, so the highest reachable
				// offset is 0x7FFF (32767).
				int offset = (apdu.getP1() & 0x7F) << 8 | apdu.getP2();
				if (!selected || offset >= file.length) {
					return new ResponseAPDU(new byte[] { 0x6B, 0 });
				}
				// With Ne 256, say, and a 600-byte file: offsets 0 and 256 each return 256 bytes
				// with 9000, offset 512 returns the last 88 bytes with 6282.
				int n = Math.min(apdu.getNe(), file.length - offset);
				// The range may run past the end of the file; copyOfRange pads it with zeros,
				// which leaves room for the two status bytes written next.
				byte[] response = Arrays.copyOfRange(file, offset, offset + n + 2);
				response[n] = (byte) (n < apdu.getNe() ? 0x62 : 0x90);
				response[n + 1] = (byte) (n < apdu.getNe() ? 0x82 : 0x00);
				return new ResponseAPDU(response);
			}

			@Override
			public void close() {
			}
		});
	}

	static byte[] file(int size) {
		byte[] file = new byte[size];
		// The generator is seeded with the size, so the same size always gives the same content.
		new Random(size).nextBytes(file);
		return file;
	}

	@Test
	void fileIsSelectedByItsIdentifierAndReadWhole() throws Exception {
		byte[] file = file(600);
		Commands commands = card(file);

		commands.select(0x011C, Commands.FCI.NONE);

		assertArrayEquals(file, commands.readBinaryAll());
	}

	@Test
	void fileBeyondTheOffsetsOfReadBinaryFails() throws Exception {
		// 0x9000 is 36864 bytes, more than the 32768 bytes that offsets up to 0x7FFF can reach.
		Commands commands = card(file(0x9000));
		commands.select(0x011C, Commands.FCI.NONE);

		// The timeout stops the test if readBinaryAll keeps reading instead of throwing.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(ChannelException.class, commands::readBinaryAll));
	}
}
