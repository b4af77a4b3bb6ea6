/*
 * Sends commands to a smart-card reader through PC/SC control codes as well as plain APDUs. The
 * reader is queried once for its feature tags, and the resulting map from tag to control code is
 * cached. Those codes are then used for PACE requests and for PIN verify and modify operations
 * that the reader carries out. Each reader operation looks up its code in getFeatureMap, builds a
 * control block, sends it with transmitControlCommand and maps the reader's error codes to
 * specific exceptions. The feature map and the PACE capability bitmap are cached per card and are
 * reset only when setCard is given a different Card instance.
 */
package com.c10n.scalibur;

import com.c10n.scalibur.protocol.Channel;
import com.c10n.utilities.coder.Hex;
import com.sun.jna.Platform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command communication channel that supports PACE_ESTABLISH_CHANNEL operations.
 */
public class ReaderChannel implements Channel {
	final Logger logger = LoggerFactory.getLogger(ReaderChannel.class);
	/**
	 * Card to access to.
	 */
	private Card card = null;
	/**
	 * Channel to this card.
	 */
	private CardChannel channel = null;
	/**
	 * Cache of Features supported by this reader
	 */
	private Map<Byte, Integer> featureMap = null;

	/**
	 * Create ReaderChannel that has not attached a card.
	 */
	public ReaderChannel() {
	}

	/**
	 * @param card
	 *            The card to communicate with.
	 */
	public ReaderChannel(Card card) {
		// The basic channel is taken once here and reused by every transmit, so the card must be
		// non-null.
		this.card = card;
		this.channel = card.getBasicChannel();
	}

	/**
	 * Set the card to be used for communications via this channel. Note that
	 * any cached reader information is cleared.
	 * 
	 * @param card
	 *            A Card instance.
	 */
	public void setCard(Card card) {
		// The check is by reference, so passing the same Card again keeps both caches and skips
		// another feature query.
		if (this.card != card) {
			this.card = card;
			this.channel = card.getBasicChannel();
			featureMap = null;
			// Clearing both caches forces the next feature or capability lookup to query the new
			// card's reader again.
			readerPaceCapability = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.c10n.scalibur.protocol.Channel#transmit(javax.smartcardio.
	 * CommandAPDU)
	 */
	@Override
	public ResponseAPDU transmit(CommandAPDU commandAPDU)
			throws ChannelException {
		try {
			// CardException is wrapped so callers only deal with the Channel interface's
			// ChannelException.
			return channel.transmit(commandAPDU);
		} catch (CardException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * This feature request code is turned into a platform control code by getCtrlCode when the
	 * feature map is read.
	 */
	public static final short GET_FEATURE_REQUEST = (short) 0xD48;

	/**
	 * @return the platform specific control code for the given feature request
	 */
	protected static int getCtrlCode(short featureRequest) {
		// Example for GET_FEATURE_REQUEST 0xD48: Windows gives (0x31 << 16) | (0xD48 << 2) =
		// 0x313520, and other platforms give 0x42000000 | 0xD48 = 0x42000D48.
		if (Platform.isWindows()) {
			return (0x31 << 16) | (0xFFFF & featureRequest) << 2;
		} else {
			return (0x42 << 24) | (0xFFFF & featureRequest);
		}
	}

	/**
	 * These feature tags are keys into the map built by getFeatureMap. Only the verify-direct,
	 * modify-direct and execute-PACE tags are looked up by this class.
	 */
	public static final byte FEATURE_VERIFY_PIN_START = 0x01;
	public static final byte FEATURE_VERIFY_PIN_FINISH = 0x02;
	public static final byte FEATURE_MODIFY_PIN_START = 0x03;
	public static final byte FEATURE_MODIFY_PIN_FINISH = 0x04;
	public static final byte FEATURE_GET_KEY_PRESSED = 0x05;
	public static final byte FEATURE_VERIFY_PIN_DIRECT = 0x06;
	public static final byte FEATURE_MODIFY_PIN_DIRECT = 0x07;
	public static final byte FEATURE_MCT_READERDIRECT = 0x08;
	public static final byte FEATURE_MCT_UNIVERSAL = 0x09;
	public static final byte FEATURE_IFD_PIN_PROP = 0x0A;
	public static final byte FEATURE_ABORT = 0x0B;
	public static final byte FEATURE_EXECUTE_PACE = 0x20;

	/**
	 * Find available features supported by the PCSC driver for this reader.
	 * 
	 * @return map of feature tags to control codes
	 * @throws ChannelException
	 */
	public Map<Byte, Integer> getFeatureMap() throws ChannelException {
		// The map is built only once per card. Later calls return the cached instance, even if it
		// is empty.
		if (featureMap == null) {
			featureMap = new HashMap<Byte, Integer>();
			logger.debug("reading feature map.");
			try {
				// The reply is a sequence of 6-byte entries: a tag byte, a length byte that must
				// be 4, and a 4-byte control code in ByteBuffer's default big-endian order. For
				// example, 20 04 42 33 00 01 maps tag 0x20 to 0x42330001.
				ByteBuffer result = ByteBuffer.wrap(card.transmitControlCommand(
						getCtrlCode(GET_FEATURE_REQUEST), new byte[0]));
				while (result.remaining() > 0) {
					byte tag = result.get();
					if (result.get() != 0x04) {
						throw new IllegalArgumentException("Length is not 4.");
					}
					int value = result.getInt();
					featureMap.put(tag, value);
				}
			} catch (CardException ce) {

			}
		}
		// If the control command failed with CardException, the map stays empty and is cached, so
		// every feature reads as absent for this card.
		return featureMap;
	}

	/**
	 * Function index sent as the command byte of executePACE to ask for the reader's capability
	 * bitmap.
	 */
	public static final byte IDX_GET_READER_PACE_CAPABILITIES = 1;
	/**
	 * Cached reader PACE capabilities.
	 */
	private BigInteger readerPaceCapability = null;
	/**
	 * Feature Bit: The reader supports PACE.
	 */
	public static final int READER_PACE_CAPABILITY_PACE = 0x06;
	/**
	 * Feature Bit: The reader supports establishPACEChannel() with usage eID.
	 */
	public static final int READER_PACE_CAPABILITY_EID = 0x05;
	/**
	 * Feature Bit: The reader supports establishPACEChannel() with usage eSign.
	 */
	public static final int READER_PACE_CAPABILITY_ESIGN = 0x04;

	/**
	 * True only when the reader reported a control code for the execute-PACE feature tag.
	 */
	public boolean hasExecutePACE() throws ChannelException {
		return null != getFeatureMap().get(FEATURE_EXECUTE_PACE);
	}

	/**
	 * 
	 * @param command
	 *            The EXECUTE PACE command byte.
	 * @param commandData
	 *            The command data.
	 * @return Response Data
	 * @throws ChannelException
	 *             If this kind of feature is not supported, or a transmission error occured.
	 */
	public byte[] executePACE(byte command, byte[] commandData)
			throws ChannelException {
		try {
			// The length is sent as an unsigned 16-bit field, so 0x10000 bytes or more cannot be
			// encoded.
			if (commandData.length >= 0x10000) {
				throw new IllegalArgumentException("input data is too large");
			}
			Integer code = getFeatureMap().get(FEATURE_EXECUTE_PACE);
			if (code == null) {
				throw new ChannelException("Feature is not supported.");
			}
			logger.debug("code=" + code);

			// The input block is the command byte, then a little-endian 2-byte length, then the
			// data. For example, command 0x02 with 5 data bytes starts 02 05 00.
			ByteBuffer input = ByteBuffer.allocate(3 + commandData.length);
			input.order(ByteOrder.LITTLE_ENDIAN);
			input.put(command);
			input.putShort((short) commandData.length);
			input.put(commandData);
			// This checks that exactly 3 + length bytes were written, so the whole backing array
			// is sent.
			if (input.position() != input.capacity()) {
				throw new IllegalStateException("position != capacity");
			}
			// command data may contain a password, so only its length is logged
			logger.debug("Transmit: command {}, {} data bytes", command, commandData.length);
			byte[] result = card.transmitControlCommand(code, input.array());
			logger.debug("Result: {}", Hex.encodeLazy(result, " "));

			ByteBuffer output = ByteBuffer.wrap(result);
			output.order(ByteOrder.LITTLE_ENDIAN);
			// The reply is a little-endian 4-byte result word, a little-endian 2-byte length, then
			// that many response bytes. Any trailing bytes are ignored.
			int resultWord = output.getInt();
			int responseLength = output.getShort() & 0xFFFF;
			byte[] responseData = new byte[responseLength];
			output.get(responseData);
			// A nonzero result word carries the reader's error code together with the response
			// data, which establishPACEChannel decodes.
			if (resultWord != 0) {
				throw new ExecutePACEException(resultWord, responseData);
			}
			return responseData;
		} catch (CardException e) {
			throw new ChannelException(e);
		}
	}

	public BigInteger getReaderPACECapabilities() throws ChannelException {
		// The result is cached per card. A reader without the execute-PACE feature is recorded as
		// ZERO, so every capability bit tests false without sending a command.
		if (readerPaceCapability == null) {
			Integer code = getFeatureMap().get(FEATURE_EXECUTE_PACE);
			logger.debug("code=" + code);
			if (code == null) {
				readerPaceCapability = BigInteger.ZERO;
			} else {
				byte[] paceCapabilities = executePACE(
						IDX_GET_READER_PACE_CAPABILITIES, new byte[0]);
				// the reader sends the bitmap little-endian
				paceCapabilities = org.bouncycastle.util.Arrays.reverse(paceCapabilities);
				logger.debug("setting readerPaceCapability to "
						+ Hex.encode(paceCapabilities));
				// After reversing, the bytes are read as an unsigned big-endian number, so bit n
				// of the BigInteger is bit n of the reader's bitmap. For example, a single byte
				// 0x70 sets bits 4, 5 and 6, which are eSign, eID and PACE.
				readerPaceCapability = new BigInteger(1, paceCapabilities);
			}
		}
		return readerPaceCapability;
	}

	public boolean hasReaderPaceCapability(int capability)
			throws ChannelException {
		BigInteger capabilities = getReaderPACECapabilities();
		// The capability argument is a bit index such as READER_PACE_CAPABILITY_EID (5), not a
		// mask.
		return capabilities.testBit(capability);
	}

	/**
	 * Function index sent as the command byte of executePACE to run the PACE protocol in the
	 * reader.
	 */
	public static final byte IDX_ESTABLISH_PACE_CHANNEL = 0x02;

	public PACEResult establishPACEChannel(byte usage, byte[] CHAT, byte[] pin,
			byte[] certificateDescription) throws IOException, CardException,
			ChannelException {
		// The command data is the usage byte, then a 1-byte CHAT length and the CHAT, then a
		// 1-byte PIN length and the PIN, then a little-endian 2-byte length and the certificate
		// description. Each later field is written only when the earlier one is non-null, so a
		// null CHAT sends the usage byte alone.
		ByteArrayOutputStream commandData = new ByteArrayOutputStream();
		commandData.write(usage);
		if (CHAT != null) {
			if (CHAT.length >= 0x100) {
				throw new IllegalArgumentException("CHAT is too long");
			}
			commandData.write(CHAT.length);
			commandData.write(CHAT);
			if (pin != null) {
				if (pin.length >= 0x100) {
					throw new IllegalArgumentException("PIN is too long");
				}
				commandData.write(pin.length);
				commandData.write(pin);
				if (certificateDescription != null) {
					if (certificateDescription.length >= 0x10000) {
						throw new IllegalArgumentException("PIN is too long");
					}
					// The low byte is written first. For example, a 300-byte description (0x012C)
					// is written as 2C 01.
					commandData.write(certificateDescription.length & 0xFF);
					commandData.write(certificateDescription.length >> 8);
					commandData.write(certificateDescription);
				}
			}
		}
		byte[] commandDataBytes = commandData.toByteArray();
		byte[] resultData;
		try {
			resultData = executePACE(
                IDX_ESTABLISH_PACE_CHANNEL, commandDataBytes);
        } catch (ExecutePACEException ex) {
			// The low nibble of these result words is a remaining-attempt count. In the first
			// family, a count of 0 or 1 becomes blocked or suspended, and any other count falls
			// through to rethrow the original exception. In the second family, other counts become
			// WrongPinException carrying the count.
			if ((ex.getResult() & 0xFFFFFFF0) == 0xF00263C0) {
				// this is the pin-blocked/suspended signal
				int pinAttemptCount = ex.getResult() & 0x0000000F;
				if (0 == pinAttemptCount) {
					throw new PinBlockedException(ex);
				}
				if (1 == pinAttemptCount) {
					throw new PinSuspendedException(ex);
				}
            } else if ((ex.getResult() & 0xFFFFFFF0) == 0xF00663C0) {
                int pinAttemptCount = ex.getResult() & 0x0000000F;
                if (0 == pinAttemptCount) {
                    throw new PinBlockedException(ex);
                }
                if (1 == pinAttemptCount) {
                    throw new PinSuspendedException(ex);
                } else {
                    throw new WrongPinException(ex,pinAttemptCount);
                }
            } else if (ex.getResult() == 0xF0066300) {
                throw new WrongPinException(ex);
			} else if (ex.getResult() == 0xF0200001) {
				throw new PinRequestCanceledException(ex);
			} else if (ex.getResult() == 0xF0200002) {
				throw new PinRequestTimeoutException(ex);
			}
			// Result words not matched above are rethrown as the original ExecutePACEException.
			throw ex;
		}
		ByteBuffer paceBuffer = ByteBuffer.wrap(resultData);
		PACEResult result = new PACEResult();

		// The response is a little-endian 2-byte status, then a little-endian 2-byte card-access
		// length and its bytes. If the data ends there, cAR, cARprev and iDicc stay null.
		paceBuffer.order(ByteOrder.LITTLE_ENDIAN);
		result.statusbytes = paceBuffer.getShort();
		result.cardAccess = new byte[paceBuffer.getShort() & 0xFFFF];
		paceBuffer.get(result.cardAccess);
		if (paceBuffer.position() == paceBuffer.capacity())
			return result;
		// The two authority references each have a 1-byte length, and iDicc has a little-endian
		// 2-byte length.
		result.cAR = new byte[paceBuffer.get() & 0xFF];
		paceBuffer.get(result.cAR);
		result.cARprev = new byte[paceBuffer.get() & 0xFF];
		paceBuffer.get(result.cARprev);
		result.iDicc = new byte[paceBuffer.getShort() & 0xFFFF];
		paceBuffer.get(result.iDicc);
		return result;
	}

	/**
	 * Holds the parsed establishPACEChannel reply. The three fields after cardAccess are null when
	 * the reader returned only status and card access.
	 */
	public static class PACEResult {
		public short statusbytes;
		public byte[] cardAccess;
		public byte[] cAR;
		public byte[] cARprev;
		public byte[] iDicc;
	}

	/**
	 * True only when the reader reported a control code for the verify-PIN-direct feature tag.
	 */
	public boolean hasVerifyPinDirect() throws ChannelException {
		return null != getFeatureMap().get(FEATURE_VERIFY_PIN_DIRECT);
	}

	/**
	 * The system property name is this class's full name, a dot and the given name, for example
	 * com.c10n.scalibur.ReaderChannel.verifyPinDirect.timeout. A missing value returns the
	 * default, and a non-integer logs a warning and also returns the default.
	 */
	int getIntProperty(String name, int defaultValue) {
		String prop = ReaderChannel.class.getName() + "." + name;
		String valueText = System.getProperty(prop);
		if (null == valueText)
			return defaultValue;
		try {
			return Integer.parseInt(valueText);
		} catch (NumberFormatException e) {
			logger.warn("System property <" + prop + "> does not contain a vaild integer.");
			return defaultValue;
		}
	}

	/**
	 * Builds a VERIFY APDU whose PIN field is len copies of fillChar. The reader fills in the PIN
	 * before sending the APDU to the card. Any status other than 9000 becomes an exception.
	 */
	public void verifyPinDirect(boolean mf, int keyIdx, int offset, int len,
			byte fillChar) throws ChannelException, CardException {
		Integer code = getFeatureMap().get(FEATURE_VERIFY_PIN_DIRECT);
		if (null == code) {
			throw new ChannelException("Feature is not supported.");
		}

		int pinLenMin = len;
		// Bit 7 is the mf flag and the low five bits are keyIdx. For example, mf true with keyIdx
		// 3 gives 0x83. The value is passed as the APDU's P2, with P1 fixed at 0.
		int p1 = ((mf ? 1 : 0) << 7) | (keyIdx & 0x1f);
		byte[] pinData = new byte[pinLenMin];
		Arrays.fill(pinData, fillChar);
		byte[] verifyAPDU = new CommandAPDU(0x00, Commands.INS_VERIFY, 0x00, p1,
				pinData).getBytes();

		// The 19 fixed bytes are the fields written below, up to and including the 4-byte data
		// length, followed by the APDU itself.
		ByteBuffer input = ByteBuffer.allocate(19 + verifyAPDU.length);
		input.order(ByteOrder.LITTLE_ENDIAN);
		input.put((byte) getIntProperty("verifyPinDirect.timeout", 0)); // timeout
		input.put((byte) getIntProperty("verifyPinDirect.timeout2", 0)); // timeout2
		input.put((byte) 0x02); /* ucFormatString */
		// Only the low four bits of the PIN length fit. For example, length 6 gives 0x06, but 16
		// would give 0.
		input.put((byte) (pinLenMin & 0xf)); /* ucPINBlockString */
		input.put((byte) 0x00); /* ucPINLengthFormat */
		// In little-endian order the low byte (len) is written first and offset second. For
		// example, offset 4 and len 6 give 0x0406, written as 06 04.
		input.putShort((short) (offset << 8 | len & 0xff)); /* wPINMaxExtraDigit */
		input.put((byte) 0x02); /* bEntryValidationCondition */
		input.put((byte) 0x01); /* bNumberMessage */
		input.putShort((short) 0x0409); /* wLanguageId */
		input.put((byte) 0x00); /* ulMsgIndex1 */
		input.put(new byte[] { 0x00, 0x00, 0x00 }); /* ulTeoPrologue */
		input.putInt(verifyAPDU.length); /* ulDataLength */
		input.put(verifyAPDU);

		logger.debug("Transmit: {}", Hex.encodeLazy(input.array(), " "));
		byte[] result = card.transmitControlCommand(code, input.array());
		logger.debug("Result: {}", Hex.encodeLazy(result, " "));

		ResponseAPDU response = new ResponseAPDU(result);

		// 0x6400 maps to timeout, 0x6401 to cancel and 0x6402 or 0x6403 to failed entry. Any other
		// non-9000 status is thrown as a plain ApduException.
		if (0x9000 != response.getSW()) {
			ApduException ex = new ApduException(response);
			if (response.getSW() == 0x6400) {
				throw new PinRequestTimeoutException(ex);
			} else if (response.getSW() == 0x6401) {
				throw new PinRequestCanceledException(ex);
			} else if (response.getSW() == 0x6402) {
				throw new PinRequestFailedException(ex);
			} else if (response.getSW() == 0x6403) {
				throw new PinRequestFailedException(ex);
			} else {
				throw ex;
			}
		}
	}

	/**
	 * Same control block as the other verifyPinDirect, but it wraps a caller-built APDU and
	 * returns the response on 9000.
	 */
	public ResponseAPDU verifyPinDirect(CommandAPDU verifyApdu, int offset,
			int len) throws ChannelException, CardException {
		Integer code = getFeatureMap().get(FEATURE_VERIFY_PIN_DIRECT);
		if (null == code)
			throw new ChannelException("Feature is not supported.");

		byte[] verifyAPDU = verifyApdu.getBytes();
		// The minimum PIN length is the APDU's data length. A negative len also falls back to that
		// length for the maximum.
		int pinLenMin = verifyApdu.getData().length;
		if (0 > len)
			len = verifyApdu.getData().length;

		ByteBuffer input = ByteBuffer.allocate(19 + verifyAPDU.length);
		input.order(ByteOrder.LITTLE_ENDIAN);
		input.put((byte) getIntProperty("verifyPinDirect.timeout", 0)); // timeout
		input.put((byte) getIntProperty("verifyPinDirect.timeout2", 0)); // timeout2
		input.put((byte) 0x02); /* ucFormatString */
		input.put((byte) (pinLenMin & 0xf)); /* ucPINBlockString */
		input.put((byte) 0x00); /* ucPINLengthFormat */
		input.putShort((short) (offset << 8 | len & 0xff)); /* wPINMaxExtraDigit */
		input.put((byte) 0x02); /* bEntryValidationCondition */
		input.put((byte) 0x01); /* bNumberMessage */
		input.putShort((short) 0x0409); /* wLanguageId */
		input.put((byte) 0x00); /* ulMsgIndex1 */
		input.put(new byte[] { 0x00, 0x00, 0x00 }); /* ulTeoPrologue */
		input.putInt(verifyAPDU.length); /* ulDataLength */
		input.put(verifyAPDU);

		logger.debug("Transmit: {}", Hex.encodeLazy(input.array(), " "));
		byte[] result = getCard().transmitControlCommand(code, input.array());
		logger.debug("Result: {}", Hex.encodeLazy(result, " "));

		ResponseAPDU response = new ResponseAPDU(result);

		if (0x9000 != response.getSW()) {
			ApduException ex = new ApduException(response);
			if (response.getSW() == 0x6400) {
				throw new PinRequestTimeoutException(ex);
			} else if (response.getSW() == 0x6401) {
				throw new PinRequestCanceledException(ex);
			} else if (response.getSW() == 0x6402) {
				throw new PinRequestFailedException(ex);
			} else if (response.getSW() == 0x6403) {
				throw new PinRequestFailedException(ex);
			} else {
				throw ex;
			}
		}
		return response;
	}

	public boolean hasModifyPinDirect() throws ChannelException {
		return null != getFeatureMap().get(FEATURE_MODIFY_PIN_DIRECT);
	}

	/**
	 * With a fillChar, sends CHANGE REFERENCE DATA. P1 is 0 when confirm is set and 1 otherwise,
	 * and P2 is built from mf and keyIdx as in verifyPinDirect. With a null fillChar, sends a
	 * 4-byte RESET RETRY COUNTER APDU with P1 0x02 instead.
	 */
	public void modifyPinDirect(boolean mf, int keyIdx, int offset, int len, Byte fillChar, boolean confirm) throws ChannelException, CardException {
		Integer code = getFeatureMap().get(FEATURE_MODIFY_PIN_DIRECT);
		if (null == code) {
			throw new ChannelException("Feature is not supported.");
		}

		int pinLenMin = len;
		int p1 = confirm ? 0 : 1;
		int p2 = ((mf ? 1 : 0) << 7) | (keyIdx & 0x1f);
		int minPINSize = 0;
		int formatString = 1;
		byte[] verifyAPDU;

		if (null != fillChar) {
			int dataLength;
			// With confirm, the data holds two PIN slots of len bytes each, and the new PIN is
			// inserted at offset len. For example, len 6 gives 12 fill bytes with the insertion
			// offset at 6.
			if (confirm) {
				formatString = 3;
				dataLength = 2 * pinLenMin;
				minPINSize = (byte) pinLenMin;
			} else {
				formatString = 1;
				dataLength = pinLenMin;
				minPINSize = 0;
			}
			byte[] pinData = new byte[dataLength];
			Arrays.fill(pinData, fillChar.byteValue());
			verifyAPDU = new CommandAPDU(0x00, Commands.INS_CHANGE_REFERENCE_DATA, p1, p2, pinData).getBytes();
		} else {
			verifyAPDU = new byte[] { 0x00, (byte) Commands.INS_RESET_RETRY_COUNTER, 0x02, (byte) p2 };
		}

		// The 24 fixed bytes cover the modify fields written below, up to and including the 4-byte
		// data length. Three message indexes are sent because bNumberMessage is 3.
		ByteBuffer input = ByteBuffer.allocate(24 + verifyAPDU.length);
		input.order(ByteOrder.LITTLE_ENDIAN);
		input.put((byte) getIntProperty("modifyPinDirect.timeout", 0)); // timeout
		input.put((byte) getIntProperty("modifyPinDirect.timeout2", 0)); // timeout2
		input.put((byte) 0x02); /* ucFormatString */
		input.put((byte) (pinLenMin & 0xf)); /* ucPINBlockString */
		input.put((byte) 0x00); /* ucPINLengthFormat */
		input.put((byte) 0x00); /* ucInsertionOffOld */
		input.put((byte) minPINSize); /* ucInsertionOffNew */
		input.putShort((short) (offset << 8 | len & 0xff)); /* wPINMaxExtraDigit */
		input.put((byte) formatString); /* bConfirmPIN */
		input.put((byte) 0x02); /* bEntryValidationCondition */
		input.put((byte) 0x03); /* bNumberMessage */
		input.putShort((short) 0x0409); /* wLanguageId */
		input.put((byte) 0x00); /* ulMsgIndex1 */
		input.put((byte) 0x01); /* ulMsgIndex2 */
		input.put((byte) 0x02); /* ulMsgIndex3 */
		input.put(new byte[] { 0x00, 0x00, 0x00 }); /* ulTeoPrologue */
		input.putInt(verifyAPDU.length); /* ulDataLength */
		input.put(verifyAPDU);

		logger.debug("Transmit: {}", Hex.encodeLazy(input.array(), " "));
		byte[] result = card.transmitControlCommand(code, input.array());
		logger.debug("Result: {}", Hex.encodeLazy(result, " "));

		ResponseAPDU response = new ResponseAPDU(result);

		if (0x9000 != response.getSW()) {
			ApduException ex = new ApduException(response);
			if (response.getSW() == 0x6400) {
				throw new PinRequestTimeoutException(ex);
			} else if (response.getSW() == 0x6401) {
				throw new PinRequestCanceledException(ex);
			} else if (response.getSW() == 0x6402) {
				throw new PinRequestFailedException(ex);
			} else if (response.getSW() == 0x6403) {
				throw new PinRequestFailedException(ex);
			} else {
				throw ex;
			}
		}
	}

	public ResponseAPDU modifyPinDirect(CommandAPDU changePINAPDU, int offset, int len) throws ChannelException, CardException {
		Integer code = getFeatureMap().get(FEATURE_MODIFY_PIN_DIRECT);
		if (null == code)
			throw new ChannelException("Feature is not supported.");

		// P1 equal to 0 is read as the confirm form, where the data holds two PIN slots. So 12
		// data bytes give a minimum PIN length of 6 and a new-PIN offset of 6.
		boolean confirm = changePINAPDU.getP1() == 0;
		byte[] verifyAPDU = changePINAPDU.getBytes();
		int pinLenMin;
		int minPINSize;
		int formatString;
		if (confirm) {
			pinLenMin = changePINAPDU.getData().length / 2;
			minPINSize = pinLenMin;
			formatString = 3;
		} else {
			pinLenMin = changePINAPDU.getData().length;
			minPINSize = 0;
			formatString = 1;
		}
		// When one of the two lengths is missing it is copied from the other. If both are missing,
		// the call fails before anything is sent.
		if (0 > len) { // No Max PIN length given
			if (0 == pinLenMin)
				throw new ChannelException("PIN length is not defined");
			len = pinLenMin;
		} else if (0 == pinLenMin) { // No Min PIN length given
			pinLenMin = len;
		}

		ByteBuffer input = ByteBuffer.allocate(24 + verifyAPDU.length);
		input.order(ByteOrder.LITTLE_ENDIAN);
		input.put((byte) getIntProperty("modifyPinDirect.timeout", 0)); // timeout
		input.put((byte) getIntProperty("modifyPinDirect.timeout2", 0)); // timeout2
		input.put((byte) 0x02); /* ucFormatString */
		input.put((byte) (pinLenMin & 0xf)); /* ucPINBlockString */
		input.put((byte) 0x00); /* ucPINLengthFormat */
		input.put((byte) 0x00); /* ucInsertionOffOld */
		input.put((byte) minPINSize); /* ucInsertionOffNew */
		input.putShort((short) (offset << 8 | len & 0xff)); /* wPINMaxExtraDigit */
		input.put((byte) formatString); /* bConfirmPIN */
		input.put((byte) 0x02); /* bEntryValidationCondition */
		input.put((byte) 0x03); /* bNumberMessage */
		input.putShort((short) 0x0409); /* wLanguageId */
		input.put((byte) 0x00); /* ulMsgIndex1 */
		input.put((byte) 0x01); /* ulMsgIndex2 */
		input.put((byte) 0x02); /* ulMsgIndex3 */
		input.put(new byte[] { 0x00, 0x00, 0x00 }); /* ulTeoPrologue */
		input.putInt(verifyAPDU.length); /* ulDataLength */
		input.put(verifyAPDU);

		logger.debug("Transmit: {}", Hex.encodeLazy(input.array(), " "));
		byte[] result = getCard().transmitControlCommand(code, input.array());
		logger.debug("Result: {}", Hex.encodeLazy(result, " "));

		ResponseAPDU response = new ResponseAPDU(result);

		if (0x9000 != response.getSW()) {
			ApduException ex = new ApduException(response);
			if (response.getSW() == 0x6400) {
				throw new PinRequestTimeoutException(ex);
			} else if (response.getSW() == 0x6401) {
				throw new PinRequestCanceledException(ex);
			} else if (response.getSW() == 0x6402) {
				throw new PinRequestFailedException(ex);
			} else if (response.getSW() == 0x6403) {
				throw new PinRequestFailedException(ex);
			} else {
				throw ex;
			}
		}
		return response;
	}

	/**
	 * Nothing is released here. The Card's connection is left to the caller.
	 */
	@Override
	public void close() throws ChannelException {
	}

	public Card getCard() {
		return card;
	}
}
