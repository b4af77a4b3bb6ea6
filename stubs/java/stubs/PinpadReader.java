/*
 * Stand-in: a pinpad card reader with PACE (PC/SC part 10 and its PACE amendment), since no such
 * device can be had here and vpcd answers no reader control command. It stands in front of a card
 * connected through pcscd: APDUs pass on, and the control commands GET_FEATURE_REQUEST,
 * EXECUTE_PACE (capabilities, establish PACE channel) and VERIFY/MODIFY_PIN_DIRECT are answered
 * here. What a user would type on its keypad is handed to it beforehand.
 */
package stubs;

import com.c10n.asn1.cvc.AuthorizationTemplate;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.parser.BERParser;
import com.c10n.scalibur.Commands;
import com.c10n.scalibur.ECard;
import com.c10n.scalibur.PacePinType;
import com.c10n.scalibur.PinBlockedException;
import com.c10n.scalibur.PinSuspendedException;
import com.c10n.scalibur.ReaderChannel;
import com.c10n.scalibur.WrongPinException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * After EXECUTE_PACE has established a channel, the reader applies its secure messaging to the
 * APDUs that come in plain; an APDU that comes protected ends it.
 */
public class PinpadReader extends Card {

	static final int FEATURE_REQUEST = 0x42000D48, VERIFY_PIN_DIRECT = 0x42330006, MODIFY_PIN_DIRECT = 0x42330007,
			EXECUTE_PACE = 0x42330020;

	final Card card;
	final Deque<String> keypad;
	final Commands commands;

	/** The keypad entries are used in order, one for each PIN the reader asks for. */
	public PinpadReader(Card card, String... keypad) {
		this.card = card;
		this.keypad = new ArrayDeque<>(Arrays.asList(keypad));
		this.commands = new Commands(new ReaderChannel(card));
	}

	/** A terminal whose connect gives this reader in front of the card of the real terminal. */
	public static CardTerminal terminal(CardTerminal terminal, String... keypad) {
		return new CardTerminal() {
			@Override
			public String getName() {
				return terminal.getName() + " (pinpad)";
			}

			@Override
			public Card connect(String protocol) throws CardException {
				return new PinpadReader(terminal.connect(protocol), keypad);
			}

			@Override
			public boolean isCardPresent() throws CardException {
				return terminal.isCardPresent();
			}

			@Override
			public boolean waitForCardPresent(long timeout) throws CardException {
				return terminal.waitForCardPresent(timeout);
			}

			@Override
			public boolean waitForCardAbsent(long timeout) throws CardException {
				return terminal.waitForCardAbsent(timeout);
			}
		};
	}

	@Override
	public ATR getATR() {
		return card.getATR();
	}

	@Override
	public String getProtocol() {
		return card.getProtocol();
	}

	@Override
	public CardChannel getBasicChannel() {
		return new CardChannel() {
			@Override
			public Card getCard() {
				return PinpadReader.this;
			}

			@Override
			public int getChannelNumber() {
				return 0;
			}

			@Override
			public ResponseAPDU transmit(CommandAPDU command) throws CardException {
				return send(command);
			}

			@Override
			public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
				byte[] bytes = new byte[command.remaining()];
				command.get(bytes);
				byte[] reply = send(new CommandAPDU(bytes)).getBytes();
				response.put(reply);
				return reply.length;
			}

			@Override
			public void close() {
				throw new IllegalStateException("the basic channel cannot be closed");
			}
		};
	}

	ResponseAPDU send(CommandAPDU command) throws CardException {
		try {
			return commands.transmit(command);
		} catch (Exception e) {
			throw new CardException(e);
		}
	}

	@Override
	public CardChannel openLogicalChannel() throws CardException {
		throw new CardException("no logical channels");
	}

	@Override
	public void beginExclusive() throws CardException {
		card.beginExclusive();
	}

	@Override
	public void endExclusive() throws CardException {
		card.endExclusive();
	}

	@Override
	public void disconnect(boolean reset) throws CardException {
		card.disconnect(reset);
	}

	@Override
	public byte[] transmitControlCommand(int code, byte[] input) throws CardException {
		switch (code) {
		case FEATURE_REQUEST:
			ByteBuffer features = ByteBuffer.allocate(18);
			features.put((byte) 0x06).put((byte) 4).putInt(VERIFY_PIN_DIRECT);
			features.put((byte) 0x07).put((byte) 4).putInt(MODIFY_PIN_DIRECT);
			features.put((byte) 0x20).put((byte) 4).putInt(EXECUTE_PACE);
			return features.array();
		case EXECUTE_PACE:
			return executePace(input);
		case VERIFY_PIN_DIRECT:
			return pinDirect(input, 19, -1, 0);
		case MODIFY_PIN_DIRECT:
			return pinDirect(input, 24, input[5], input[6]);
		default:
			throw new CardException("control code " + Integer.toHexString(code) + " is not supported");
		}
	}

	/** The result word, the data length, the data; all little-endian. */
	static byte[] paceResult(int result, byte[] data) {
		ByteBuffer output = ByteBuffer.allocate(6 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		return output.putInt(result).putShort((short) data.length).put(data).array();
	}

	byte[] executePace(byte[] input) throws CardException {
		ByteBuffer in = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN);
		byte function = in.get();
		in.getShort();
		if (function == 0x01) {
			// capabilities, little-endian: PACE (bit 6) and eID (bit 5)
			return paceResult(0, new byte[] { 0x60, 0x00 });
		}
		if (function != 0x02) {
			return paceResult(0xF0000001, new byte[0]);
		}
		byte usage = in.get();
		byte[] chat = new byte[in.hasRemaining() ? in.get() & 0xFF : 0];
		in.get(chat);
		byte[] pin = new byte[in.hasRemaining() ? in.get() & 0xFF : 0];
		in.get(pin);
		String password = 0 < pin.length ? new String(pin, StandardCharsets.ISO_8859_1) : keypad.poll();
		if (null == password) {
			return paceResult(0xF0200001, new byte[0]);
		}
		PacePinType type = Arrays.stream(PacePinType.values()).filter(t -> t.value == usage).findFirst().get();
		try {
			AuthorizationTemplate template = 0 < chat.length ? BERParser.parse(AuthorizationTemplate.class, chat) : null;
			ECard pace = new ECard() {
				@Override
				public AuthorizationTemplate getAuthorizationTemplate() {
					return template;
				}

				ECard run() throws Exception {
					setCommands(commands);
					setPACECredentials(type, password.toCharArray());
					initializeSoftwarePACE().doPACE();
					return this;
				}
			}.run();
			List<String> references = Arrays.asList(pace.getPACE().getCertificateAuthorityReferences());
			byte[] car = references.isEmpty() ? new byte[0] : references.get(0).getBytes(StandardCharsets.ISO_8859_1);
			byte[] previous = references.size() < 2 ? new byte[0] : references.get(1).getBytes(StandardCharsets.ISO_8859_1);
			byte[] cardAccess = DEREncoder.encode(pace.getCardAccess());
			byte[] idIcc = pace.getPACE().getIDicc();
			ByteBuffer data = ByteBuffer.allocate(9 + cardAccess.length + car.length + previous.length + idIcc.length)
					.order(ByteOrder.LITTLE_ENDIAN);
			data.putShort((short) 0x9000).putShort((short) cardAccess.length).put(cardAccess);
			data.put((byte) car.length).put(car).put((byte) previous.length).put(previous);
			data.putShort((short) idIcc.length).put(idIcc);
			return paceResult(0, data.array());
		} catch (WrongPinException e) {
			return paceResult(0xF00663C0 | e.getRetries(), new byte[0]);
		} catch (PinSuspendedException e) {
			return paceResult(0xF00663C1, new byte[0]);
		} catch (PinBlockedException e) {
			return paceResult(0xF00663C0, new byte[0]);
		} catch (Exception e) {
			throw new CardNotPresentException("PACE failed", e);
		}
	}

	/**
	 * VERIFY or MODIFY PIN DIRECT: the APDU after the header, with the keypad entries written in
	 * as ASCII at the insertion offsets (the current PIN for a modification only when bConfirmPIN
	 * asks for it); an APDU without data gets the new PIN as its data. Answers 6401 when the
	 * keypad has no entry left.
	 */
	byte[] pinDirect(byte[] input, int header, int oldOffset, int newOffset) throws CardException {
		CommandAPDU apdu = new CommandAPDU(Arrays.copyOfRange(input, header, input.length));
		boolean current = oldOffset < 0 || (input[9] & 0x02) != 0;
		String first = current ? keypad.poll() : null, second = oldOffset < 0 ? null : keypad.poll();
		if ((current && null == first) || (oldOffset >= 0 && null == second)) {
			return new byte[] { 0x64, 0x01 };
		}
		byte[] data = apdu.getData();
		if (0 == data.length) {
			data = second.getBytes(StandardCharsets.US_ASCII);
		} else {
			if (current) {
				byte[] pin = first.getBytes(StandardCharsets.US_ASCII);
				System.arraycopy(pin, 0, data, oldOffset < 0 ? 0 : oldOffset, pin.length);
			}
			if (null != second) {
				byte[] pin = second.getBytes(StandardCharsets.US_ASCII);
				System.arraycopy(pin, 0, data, newOffset, pin.length);
			}
		}
		return send(new CommandAPDU(apdu.getCLA(), apdu.getINS(), apdu.getP1(), apdu.getP2(), data)).getBytes();
	}
}
