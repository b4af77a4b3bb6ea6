package com.c10n.scalibur.profile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.c10n.scalibur.Commands;
import com.c10n.scalibur.EidCardFixture;
import com.c10n.scalibur.PacePinType;
import com.c10n.scalibur.PinBlockedException;
import com.c10n.scalibur.PinSuspendedException;
import com.c10n.scalibur.ReaderChannel;
import com.c10n.scalibur.SCalibur;
import com.c10n.scalibur.WrongPinException;
import com.c10n.scalibur.ngeid.profile.ReadWriteDG;
import com.c10n.scalibur.ngeid.profile.ReadableDG;
import com.c10n.scalibur.tki.SimpleTerminalKey;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.ECPrivateKey;
import java.security.KeyPair;
import java.security.PrivateKey;

import javax.smartcardio.Card;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The profile classes wired by a caller, as the library intends, against a fresh stand-in eID card.
 */
public class EidProfileTest extends EidCardFixture {

	/** The caller's context: the commands of one reader channel, if any, and the selected card path. */
	public static class Context implements CardPathCtx {
		Commands commands;
		ReaderChannel channel;
		CardPath current;

		/**
		 * A null card leaves channel and commands null; the remote EAC server side in this
		 * document builds its Context that way, with no local card.
		 */
		public Context(Card card) {
			if (null != card) {
				channel = new ReaderChannel(card);
				commands = new Commands(channel);
			}
		}

		public Commands getCommands() {
			return commands;
		}

		public void setCommands(Commands cmds) {
			commands = cmds;
		}

		public ReaderChannel getReaderChannel() {
			return channel;
		}

		public CardPath getCurrentCardPath() {
			return current;
		}

		/**
		 * Setting null forces the next profile operation to select its path again.
		 */
		public void setCurrentCardPath(CardPath path) {
			current = path;
		}
	}

	Context ctx;

	@BeforeEach
	void context() {
		ctx = new Context(card);
	}

	PacePin pin(PacePinType type) {
		return new PacePin(ctx, () -> {
		}, type, 6, 10);
	}

	@Test
	void eacV2ReadsAndWritesDataGroups() throws Exception {
		CardPath eid = new AidCardPath(ctx, "E80704007F00070302");
		ReadableDG givenNames = new ReadableDG(ctx, eid, 4) {
		};
		ReadWriteDG residence = new ReadWriteDG(ctx, eid, 17) {
		};
		EacV2 eac = new EacV2(ctx, eid) {
		};
		File trust = dir.toFile();
		PrivateKey key = SCalibur.loadEcPkcs8PrivateKey(new File(trust, "terminal.pkcs8"));
		com.c10n.cvcert.CVCertificate terminal = SCalibur.loadCertificate(new File(trust, "terminal.cvcert"));
		eac.setTACredentials(new SimpleTerminalKey(new KeyPair(
				terminal.getCVPublicKey().getPublicKey(((ECPrivateKey) key).getParams()), key)), terminal,
				SCalibur.loadCertificates(new File(trust, "ca")));
		eac.setPAConfig(paConfig(trust, new File(trust, "csca.cer")));

		// The rights of both data-group objects are ORed into one mask, so a single authentication
		// grants reading of one and writing of the other.
		eac.authenticate(PacePinType.CAN, CAN.toCharArray(), givenNames.ra() | residence.wa());
		// authentication reads EF.CardSecurity under the MF: the application is selected anew
		ctx.setCurrentCardPath(null);

		// The given names are compared only over bytes 4 to 8, skipping the first four bytes of
		// the data group.
		assertArrayEquals("ERIKA".getBytes(StandardCharsets.UTF_8), java.util.Arrays.copyOfRange(givenNames.read(), 4, 9));
		byte[] moved = new byte[] { 0x71, 0x09, 0x30, 0x07, (byte) 0xAB, 0x05, 0x0C, 0x03, 'B', 'O', 'N' };
		residence.write(moved);
		// Only the first moved.length bytes are compared, because the read can return more than
		// was written.
		assertArrayEquals(moved, java.util.Arrays.copyOf(residence.read(), moved.length));
	}

	@Test
	void pinRetryCounterSuspensionAndBlocking() throws Exception {
		PacePin pin = pin(PacePinType.PIN), can = pin(PacePinType.CAN);
		// A fresh card starts the PIN at 3 tries.
		assertEquals(3, pin.readRetryCounter());

		// The first wrong PIN leaves 2 tries. The next attempt is refused as suspended, whether
		// the PIN is right or wrong.
		WrongPinException wrong = assertThrows(WrongPinException.class, () -> pin.verify("000000".toCharArray()));
		assertEquals(2, wrong.getRetries());
		assertThrows(PinSuspendedException.class, () -> pin.verify("000000".toCharArray()));
		assertThrows(PinSuspendedException.class, () -> pin.verify(PIN.toCharArray()));

		// Verifying the CAN lifts the suspension, and the next wrong PIN then blocks. A blocked
		// PIN refuses even the right value, while a wrong CAN only reports a wrong PIN.
		can.verify(CAN.toCharArray());
		assertThrows(PinBlockedException.class, () -> pin.verify("000000".toCharArray()));
		assertThrows(PinBlockedException.class, () -> pin.verify(PIN.toCharArray()));
		assertThrows(WrongPinException.class, () -> can.verify("000000".toCharArray()));

		// The PUK must be verified before unblock, and after unblocking the counter is back at 3.
		pin(PacePinType.PUK).verify(PUK.toCharArray());
		pin.unblock();
		pin.verify(PIN.toCharArray());
		assertEquals(3, pin.readRetryCounter());
	}

	@Test
	void pinIsChangedAndResetWithThePuk() throws Exception {
		PacePin pin = pin(PacePinType.PIN);
		// A change needs the old PIN, and afterwards the old value is refused.
		pin.change(PIN.toCharArray(), "654321".toCharArray());
		assertThrows(WrongPinException.class, () -> pin.verify(PIN.toCharArray()));
		pin.verify("654321".toCharArray());

		// A reset takes no old PIN, only a prior PUK verification.
		pin(PacePinType.PUK).verify(PUK.toCharArray());
		pin.reset("111111".toCharArray());
		pin.verify("111111".toCharArray());
	}

	@Test
	void chipIdComesFromTheCplc() throws Exception {
		ChipId chipId = new ChipId(ctx, new CardManangerCardPath(ctx)) {
		};
		assertArrayEquals(eidCard.getChipId(), chipId.read());
	}
}
