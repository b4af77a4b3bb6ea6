/*
 * Stand-in: a SAM card for the tools of com.c10n.scalibur.sam.tools, since no such card can be had
 * here. It plugs into the vpcd reader of a real pcscd and answers the commands the tools send:
 * files, PINs, key generation and signing really happen, in this process's memory.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.CommandAPDU;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECCurve;

/**
 * Usage: {@code java -cp "target/test-classes:target/classes:target/lib/*" stubs.SamCard}, with
 * the settings {@code -Dsam.userPin=123456 -Dsam.soPin=87654321 -Dvpcd.host=localhost
 * -Dvpcd.port=35963} (the defaults shown).
 */
public class SamCard extends VirtualCard {

	static final byte[] AID = { (byte) 0xA0, 0, 0, 0, 0x63, 0x53, 0x43, 0x53, 0x41, 0x4D, 0x76, 0x31 };
	static final int CONFIG = 0x012D, TRUST_ANCHORS = 0x012E, CERTIFICATES = 0x012F;
	static final int USER_PIN = 3, SO_PIN = 4, PIN_LENGTH = 10, TRIES = 3, MAX_FILE = 0x8000;
	static final BouncyCastleProvider BC = new BouncyCastleProvider();

	final Map<Integer, byte[]> files = new HashMap<>();
	final Map<Integer, byte[]> pins = new HashMap<>();
	final Map<Integer, Integer> tries = new HashMap<>();
	final Map<Integer, KeyPair> keys = new HashMap<>();

	// volatile state, cleared on reset
	boolean applicationSelected;
	Integer currentFile;
	boolean userVerified, soVerified;
	Integer keyReference;
	int algorithm;
	Map<Integer, byte[]> curveParameters = new HashMap<>();

	public SamCard(String host, int port, String userPin, String soPin) {
		super(host, port);
		files.put(CONFIG, hex("3013020100300612001200040030061200120004 00"));
		files.put(TRUST_ANCHORS, new byte[] { 0x30, 0 });
		files.put(CERTIFICATES, new byte[] { 0x30, 0 });
		pins.put(USER_PIN, pad(userPin.getBytes(StandardCharsets.UTF_8)));
		pins.put(SO_PIN, pad(soPin.getBytes(StandardCharsets.UTF_8)));
		tries.put(USER_PIN, TRIES);
		tries.put(SO_PIN, TRIES);
	}

	public static void main(String[] args) throws Exception {
		new SamCard(System.getProperty("vpcd.host", "localhost"),
				Integer.getInteger("vpcd.port", DEFAULT_PORT),
				System.getProperty("sam.userPin", "123456"),
				System.getProperty("sam.soPin", "87654321")).run();
	}

	@Override
	protected byte[] getAtr() {
		return hex("3B8880010000000000000000 09");
	}

	@Override
	protected synchronized void reset() {
		applicationSelected = false;
		currentFile = null;
		userVerified = false;
		soVerified = false;
		keyReference = null;
		curveParameters.clear();
	}

	@Override
	protected synchronized byte[] process(byte[] bytes) {
		try {
			CommandAPDU apdu = new CommandAPDU(bytes);
			// Any CLA other than 00 or 80 gets 6E00 here. That includes 10, which ISO 7816-4
			// defines as command chaining, so this stub accepts no chained or secure-messaging
			// command.
			if (apdu.getCLA() != 0x00 && apdu.getCLA() != 0x80) {
				return sw(0x6E00);
			}
			switch (apdu.getINS()) {
			case 0xA4:
				return select(apdu);
			case 0xB0:
				return readBinary(apdu);
			case 0xD6:
				return updateBinary(apdu);
			case 0xD7:
				return sw(0x6A84);
			case 0x20:
				return verify(apdu);
			case 0x24:
				return changeReferenceData(apdu);
			case 0x22:
				return manageSecurityEnvironment(apdu);
			case 0x2A:
				return computeDigitalSignature(apdu);
			case 0xDA:
				return putData(apdu);
			case 0x46:
				return generate(apdu);
			default:
				return sw(0x6D00);
			}
		} catch (IllegalArgumentException e) {
			return sw(0x6700);
		} catch (Exception e) {
			e.printStackTrace();
			return sw(0x6F00);
		}
	}

	byte[] select(CommandAPDU apdu) {
		if (apdu.getP1() == 0x04 && Arrays.equals(AID, apdu.getData())) {
			applicationSelected = true;
			currentFile = null;
			return sw(0x9000);
		}
		if (apdu.getP1() == 0x02 && applicationSelected && apdu.getNc() == 2) {
			int fid = ((apdu.getData()[0] & 0xFF) << 8) | (apdu.getData()[1] & 0xFF);
			if (files.containsKey(fid)) {
				currentFile = fid;
				return sw(0x9000);
			}
		}
		return sw(0x6A82);
	}

	byte[] readBinary(CommandAPDU apdu) {
		if (null == currentFile) {
			return sw(0x6986);
		}
		if (currentFile != CONFIG && !userVerified) {
			return sw(0x6982);
		}
		byte[] file = files.get(currentFile);
		// Bit 8 of P1 is masked off, and P1-P2 is always read as a 15-bit offset into the selected
		// file. ISO 7816-4 instead treats P1 with bit 8 set as a short file identifier, with the
		// offset in P2 alone, and this stub has no such addressing.
		int offset = ((apdu.getP1() & 0x7F) << 8) | apdu.getP2();
		if (offset >= file.length) {
			return sw(0x6B00);
		}
		return ok(Arrays.copyOfRange(file, offset, offset + Math.min(apdu.getNe(), file.length - offset)));
	}

	byte[] updateBinary(CommandAPDU apdu) {
		if (null == currentFile) {
			return sw(0x6986);
		}
		if (!soVerified) {
			return sw(0x6982);
		}
		// As in readBinary, P1 bit 8 is dropped rather than taken as an ISO 7816-4 short file
		// identifier, so an update can only go to the file chosen by the last SELECT.
		int offset = ((apdu.getP1() & 0x7F) << 8) | apdu.getP2();
		byte[] data = apdu.getData();
		if (offset + data.length > MAX_FILE) {
			return sw(0x6A84);
		}
		byte[] file = files.get(currentFile);
		if (offset + data.length > file.length) {
			file = Arrays.copyOf(file, offset + data.length);
		}
		System.arraycopy(data, 0, file, offset, data.length);
		files.put(currentFile, file);
		return sw(0x9000);
	}

	byte[] verify(CommandAPDU apdu) {
		int reference = apdu.getP2();
		if (!pins.containsKey(reference)) {
			return sw(0x6A88);
		}
		if (0 == apdu.getNc()) {
			return isVerified(reference) ? sw(0x9000) : sw(0x63C0 | tries.get(reference));
		}
		return checkPin(reference, apdu.getData());
	}

	byte[] changeReferenceData(CommandAPDU apdu) {
		int reference = apdu.getP2();
		byte[] data = apdu.getData();
		if (!pins.containsKey(reference) || data.length != 2 * PIN_LENGTH) {
			return sw(0x6A80);
		}
		byte[] check = checkPin(reference, Arrays.copyOf(data, PIN_LENGTH));
		if (!Arrays.equals(check, sw(0x9000))) {
			return check;
		}
		byte[] newPin = Arrays.copyOfRange(data, PIN_LENGTH, 2 * PIN_LENGTH);
		int length = 0;
		while (length < PIN_LENGTH && newPin[length] != (byte) 0xFF) {
			length++;
		}
		if (length < 4) {
			return sw(0x6A80);
		}
		pins.put(reference, newPin);
		return sw(0x9000);
	}

	/** Compares a padded PIN; a failure counts down, and at 0 the PIN is blocked. */
	byte[] checkPin(int reference, byte[] value) {
		int left = tries.get(reference);
		if (0 == left) {
			return sw(0x6983);
		}
		if (!Arrays.equals(pins.get(reference), pad(value))) {
			tries.put(reference, --left);
			setVerified(reference, false);
			return 0 == left ? sw(0x6983) : sw(0x63C0 | left);
		}
		tries.put(reference, TRIES);
		setVerified(reference, true);
		return sw(0x9000);
	}

	boolean isVerified(int reference) {
		return reference == USER_PIN ? userVerified : soVerified;
	}

	void setVerified(int reference, boolean verified) {
		if (reference == USER_PIN) {
			userVerified = verified;
		} else {
			soVerified = verified;
		}
	}

	/** MSE SET DST: {@code 84 01 keyRef 80 01 algorithm}. */
	byte[] manageSecurityEnvironment(CommandAPDU apdu) {
		Map<Integer, byte[]> objects = tlv(apdu.getData());
		if (apdu.getP1() != 0x41 || apdu.getP2() != 0xB6 || !objects.containsKey(0x84) || !objects.containsKey(0x80)) {
			return sw(0x6A80);
		}
		keyReference = objects.get(0x84)[0] & 0xFF;
		algorithm = objects.get(0x80)[0];
		curveParameters.clear();
		return sw(0x9000);
	}

	/** PSO COMPUTE DIGITAL SIGNATURE over a hash (ECDSA, plain r||s) or a DigestInfo (PKCS#1 v1.5). */
	byte[] computeDigitalSignature(CommandAPDU apdu) throws Exception {
		if (!userVerified) {
			return sw(0x6982);
		}
		KeyPair key = null == keyReference ? null : keys.get(keyReference);
		if (null == key) {
			return sw(0x6A88);
		}
		PrivateKey privateKey = key.getPrivate();
		if (algorithm == 0x04 && privateKey instanceof ECPrivateKey) {
			Signature signature = Signature.getInstance("NONEwithECDSA", BC);
			signature.initSign(privateKey);
			signature.update(apdu.getData());
			ASN1Sequence sequence = ASN1Sequence.getInstance(signature.sign());
			int length = (((ECPrivateKey) privateKey).getParams().getOrder().bitLength() + 7) / 8;
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			plain.write(unsigned(ASN1Integer.getInstance(sequence.getObjectAt(0)).getValue(), length));
			plain.write(unsigned(ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue(), length));
			return ok(plain.toByteArray());
		}
		if (algorithm == 0x09 && "RSA".equals(privateKey.getAlgorithm())) {
			Signature signature = Signature.getInstance("NONEwithRSA");
			signature.initSign(privateKey);
			signature.update(apdu.getData());
			return ok(signature.sign());
		}
		return sw(0x6A80);
	}

	/** PUT DATA of one EC domain parameter of the current key: {@code 83 02 2X 01 8F L value}. */
	byte[] putData(CommandAPDU apdu) {
		Map<Integer, byte[]> objects = tlv(apdu.getData());
		if (!objects.containsKey(0x83) || !objects.containsKey(0x8F)) {
			return sw(0x6A80);
		}
		curveParameters.put(objects.get(0x83)[0] & 0xFF, objects.get(0x8F));
		return sw(0x9000);
	}

	/**
	 * GENERATE ASYMMETRIC KEY PAIR into the current key: EC on the curve of the six pending domain
	 * parameters, else RSA of the size that the data gives.
	 */
	byte[] generate(CommandAPDU apdu) throws Exception {
		if (!soVerified) {
			return sw(0x6982);
		}
		if (null == keyReference) {
			return sw(0x6A88);
		}
		int size = new BigInteger(1, apdu.getData()).intValue();
		if (curveParameters.keySet().containsAll(Arrays.asList(0x21, 0x22, 0x23, 0x24, 0x25, 0x26))) {
			ECCurve curve = new ECCurve.Fp(number(0x21), number(0x22), number(0x23), number(0x25), number(0x26));
			ECParameterSpec spec = new ECParameterSpec(curve, curve.decodePoint(curveParameters.get(0x24)),
					number(0x25), number(0x26));
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
			generator.initialize(spec);
			KeyPair pair = generator.generateKeyPair();
			keys.put(keyReference, pair);
			java.security.spec.ECPoint w = ((ECPublicKey) pair.getPublic()).getW();
			int length = (curve.getFieldSize() + 7) / 8;
			ByteArrayOutputStream point = new ByteArrayOutputStream();
			point.write(0x04);
			point.write(unsigned(w.getAffineX(), length));
			point.write(unsigned(w.getAffineY(), length));
			return ok(point.toByteArray());
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(size);
		KeyPair pair = generator.generateKeyPair();
		keys.put(keyReference, pair);
		RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
		return ok(new org.bouncycastle.asn1.pkcs.RSAPublicKey(publicKey.getModulus(), publicKey.getPublicExponent())
				.getEncoded());
	}

	BigInteger number(int tag) {
		return new BigInteger(1, curveParameters.get(tag));
	}

	static byte[] unsigned(BigInteger value, int length) {
		byte[] bytes = value.toByteArray();
		byte[] result = new byte[length];
		int copy = Math.min(bytes.length, length);
		System.arraycopy(bytes, bytes.length - copy, result, length - copy, copy);
		return result;
	}

	/** Pads a PIN with FF to its fixed length. */
	static byte[] pad(byte[] pin) {
		byte[] padded = Arrays.copyOf(pin, Math.max(pin.length, PIN_LENGTH));
		Arrays.fill(padded, Math.min(pin.length, PIN_LENGTH), padded.length, (byte) 0xFF);
		return padded;
	}

	/** The primitive data objects of a flat BER-TLV list, one-byte tags. */
	static Map<Integer, byte[]> tlv(byte[] data) {
		Map<Integer, byte[]> objects = new HashMap<>();
		int i = 0;
		while (i + 1 < data.length) {
			int tag = data[i++] & 0xFF;
			int length = data[i++] & 0xFF;
			if (length > 0x80) {
				int count = length & 0x7F;
				length = 0;
				for (int k = 0; k < count; k++) {
					length = (length << 8) | (data[i++] & 0xFF);
				}
			}
			objects.put(tag, Arrays.copyOfRange(data, i, i + length));
			i += length;
		}
		return objects;
	}

	static byte[] hex(String text) {
		String digits = text.replace(" ", "");
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
