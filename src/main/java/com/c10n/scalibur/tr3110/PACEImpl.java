package com.c10n.scalibur.tr3110;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.cvc.AuthorizationTemplate;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.parser.BERParser;
import com.c10n.asn1.tr3110.PACEDomainParameterInfoParam;
import com.c10n.asn1.tr3110.PACEInfoParam;
import com.c10n.asn1.tr3110.SecurityInfo;
import com.c10n.asn1.universal.ObjectIdentifier;
import com.c10n.asn1.universal.OctetString;
import com.c10n.scalibur.ApduException;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.Commands;
import com.c10n.scalibur.DetermineRetriesException;
import com.c10n.scalibur.ECard;
import com.c10n.scalibur.PACE;
import com.c10n.scalibur.PACECredential;
import com.c10n.scalibur.PinBlockedException;
import com.c10n.scalibur.PinSuspendedException;
import com.c10n.scalibur.WrongPinException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.ECPointUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Performing the Password Autenticated Connection Establishment (PACE)
 * protocol in EAC paradigm.
 * 
 * protocol:
 * 	1a) ICC --  encrypted nonce                                 --> Terminal 
 *  1b) ICC <-- general authenticate(2)                         --  Terminal
 * 	2a) ICC --  public mapping data (Point on EC)               --> Terminal
 *  2b) ICC <-- general authenticate(4)                         --  Terminal
 * 	3a) ICC --  public key (point on EC)                        --> Terminal
 *  3b) ICC <-- general authenticate(6)                         --  Terminal
 * 	4a) ICC --  data for secure messaging (authentication token --> Terminal
 * 	                                        certificate_holder  
 * 	                                        authorization)
 * 
 * outcome:
 *   Session Key for Secure Messaging
 *      K_MAC
 *      K_ENC
 *      
 */ 

public class PACEImpl extends SharedAlgorithms implements PACE {
	
	final Logger logger = LoggerFactory.getLogger(PACEImpl.class);

	protected byte[] macKey;
	protected byte[] encKey;
	protected ECPublicKey pubKeyCard; // declared by step 3a)

	private ECard ecard;
	private SecurityInfo paceInfo;
	private PACEInfoParam paceInfoParam;
	private List<String> certificateAuthorityReferences = new ArrayList<>();
	private ProtocolParameter protocolParameter;
	
	
	
	@Override
	public String getCipherAlgorithm() {
		return protocolParameter.cipher();
	}
	
	@Override
	public int getCipherStrength() {
		return protocolParameter.cipherKeySize();
	}

	public String getKeyExchangeAlgorithm() {
		return protocolParameter.keyExchange();
	}
	
	public String getMode() {
		return protocolParameter.mode();
	}
	
	/**
	 * 
	 * Password is encoded according ISO_8859-1.
	 * 
	 * 
	 * @param password the password
	 * @return the ISO/IEC 8859 data
	 * @throws UnsupportedEncodingException if 'ISO-8859-1' is unsupported, which is highly unlikely
	 */
	public static byte[] encodePassword (char[] password) throws UnsupportedEncodingException {
		ByteBuffer bb;
		byte[] passwordBytes;
		
		// Encodes each char as one ISO-8859-1 byte, so "1234" becomes the four bytes 0x31 0x32
		// 0x33 0x34.
		bb = Charset.forName("ISO-8859-1").encode(CharBuffer.wrap(password));
		
		// The backing array can be returned only when it holds exactly the encoded bytes with no
		// offset or slack; the caller then owns it and must zero it.
		if (bb.hasArray() && bb.arrayOffset() == 0 && bb.array().length == bb.remaining()) {
			// optimize as we can directly return the underlying byte[]
			return bb.array();
		} else {
			passwordBytes = new byte[bb.remaining()];
			bb.get(passwordBytes);
			// The copy is what the caller gets, so the intermediate buffer is cleared to leave no
			// plain password bytes behind.
			Arrays.fill(bb.array(), (byte)0);
			return passwordBytes;
		}		
	}
	
	/**
	 * 
	 * This method wraps the password encoding and the key derivation
	 * 
	 * @param password from which the key is derived
	 * @return key
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	public byte[] deriveKeyFromPassword(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] passwordBytes;
		byte[] key;
		
		passwordBytes = encodePassword(password);
		// The password bytes are cleared right after derivation so they do not outlive the key;
		// only the derived key is returned.
		key = deriveKey(passwordBytes, null, 3);
		Arrays.fill(passwordBytes, (byte) 0);
		
		return key;
	}
	
	/**
	 * 
	 * 
	 * encrypted nonce should be 8 byte for DES or 16 byte for AES
	 * 
	 * 
	 * 
	 * @param key the key, trusted to be symmetric
	 * @param encryptedNonce nonce, trusted to be 8 byte for DES or 16 byte for AES
	 * @return The decrypted, unsigned nonce
	 * @throws GeneralSecurityException
	 */
	public byte[] decryptNonce(byte[] key, byte[] encryptedNonce) throws GeneralSecurityException {
		Cipher c;
		SecretKeySpec kskeySpec;
		AlgorithmParameters algParam;
		byte[] unsignedNonce;
		
		c = Cipher.getInstance(getCipherAlgorithm() + "/" + getMode() + "/NoPadding");
		
		// Two-key 3DES: the key must hold at least 16 bytes, K1 in bytes 0-7 and K2 in bytes 8-15.
		if (getCipherAlgorithm().endsWith("DESede")) {
			// JAVA DES needs a 24 byte key
			byte[] des3Key = new byte[24]; 
			// Builds K1 || K2 || K1, e.g. a key 00..07 08..0F becomes 00..07 08..0F 00..07, the
			// 24-byte form Java expects.
			for (int i = 0; i < 8; i++) {
				des3Key[i] = key[i];
				des3Key[i + 8] = key[i + 8];
				des3Key[i + 16] = key[i];
			}
			key = des3Key;
		}
		
		kskeySpec = new SecretKeySpec(key, getCipherAlgorithm());
		
		algParam  = AlgorithmParameters.getInstance(getCipherAlgorithm());
		// The IV is all zero bytes, one block long: 8 for DESede, 16 for AES.
		algParam.init(new IvParameterSpec(new byte[c.getBlockSize()]));
		c.init(Cipher.DECRYPT_MODE, kskeySpec, algParam);
		
		// NoPadding means the encrypted nonce must be a whole number of blocks, or doFinal throws.
		unsignedNonce = c.doFinal(encryptedNonce);
		
		return unsignedNonce;
	}
	
	PublicKey decodeECPublicKey(ECParameterSpec ecps, byte[] publicKey) throws GeneralSecurityException {
    	 ECPoint point;

    	 // The point is decoded on the mapped curve, and the key is built with the ephemeral
    	 // parameters passed in, not the static ones.
    	 point = ECPointUtil.decodePoint(ecps.getCurve(), publicKey);
    	 // A point not on the curve is rejected before any key agreement uses it.
    	 if (!isPointOnCurve(publicKey, EC5Util.convertCurve(ecps.getCurve())))
    		 throw new GeneralSecurityException("publicKey is not on curve.");
    	 return KeyFactory.getInstance(getKeyExchangeAlgorithm()).generatePublic(
    			 new ECPublicKeySpec(point, ecps));
	}
	
	public ECPublicKeyParameters agreeOnH() throws GeneralSecurityException, IOException, ASN1Exception, ChannelException {
		KeyPair agreement;
		KeyPairGenerator agreementGenerator;
		ECPrivateKey agreementPrivate;
		ECPublicKey agreementPublic;
		ECPublicKeyParameters H;
		// first key pair on the static domain parameters
		
		agreementGenerator = KeyPairGenerator.getInstance(getKeyExchangeAlgorithm(), "BC");
		// This pair lives on the static domain parameters; its private scalar is needed below to
		// compute H.
		agreementGenerator.initialize(getDomainParameter());
		agreement = agreementGenerator.generateKeyPair();
		agreementPrivate = (ECPrivateKey) agreement.getPrivate();
		agreementPublic = (ECPublicKey) agreement.getPublic();
		
		H = (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(agreementPublic);
		// send own mapping data and receive the card's point on the curve
		byte [] mappedNonce;
		org.bouncycastle.math.ec.ECPoint Gbc;
		// Sends the terminal's static-curve public point as mapping data; the card answers with
		// its own point.
		mappedNonce = mapNonce(encodeECPublicKey(H));
		Gbc = H.getParameters().getCurve().decodePoint(mappedNonce);
		// The card's mapping point is checked before it is multiplied by the private scalar.
		if (!isPointOnCurve(Gbc, H.getParameters().getCurve()))
   		 throw new GeneralSecurityException("publicKey is not on curve.");

		// shared point H = card point * own private key
		org.bouncycastle.math.ec.ECPoint H2;
		// H = card point * own private scalar; the card computes the same point from its own
		// scalar and the terminal point.
		H2 = Gbc.multiply(agreementPrivate.getS());
		
		// Keeps the static domain parameters, so mapECDHGeneric can take G, n and cofactor from
		// the result.
		return new ECPublicKeyParameters(H2, H.getParameters());
	}

	public ECParameterSpec mapECDHGeneric(byte[] decryptedNonce) throws GeneralSecurityException, ChannelException, IOException, ASN1Exception {
		
		ECPublicKeyParameters H =agreeOnH();
		
		// new generator G' = s * G + H
		ECDomainParameters G = H.getParameters();
		// Signum 1 reads the nonce as an unsigned big-endian number, so a leading byte of 0x80 or
		// more still gives a positive s.
		BigInteger s = new BigInteger(1, decryptedNonce);
		// Generic mapping: G' = s*G + H on the static curve; order and cofactor stay unchanged.
		org.bouncycastle.math.ec.ECPoint G2 =G.getG().multiply(s).add(H.getQ());

		
		// normalize() gives affine coordinates, which the JCA ECPoint needs.
		return new ECParameterSpec(EC5Util.convertCurve(G.getCurve(),null),
									new ECPoint(G2.normalize().getXCoord().toBigInteger(),G2.normalize().getYCoord().toBigInteger()),
									G.getN(),
									G.getH().intValue());
	}
	
	
	/**
	 * Performs the protocol including the mutual authentication
	 * 
	 * @param password card access number or the like
	 * @throws GeneralSecurityException
	 * @throws IOException
	 * @throws ASN1Exception
	 * @throws ChannelException
	 */
	public void doProtocol(char[] password) throws GeneralSecurityException, IOException, ASN1Exception, ChannelException {
		byte[] encryptedNonce;
		byte[] decryptedNonce;
		byte[] sharedSecret;
		ECParameterSpec ephemeralDomainParameter;
		KeyPair ephemeralKeys;
		KeyPairGenerator ephemeralKeysGenerator;
		ECPublicKey terminalKey;
		KeyAgreement keyAgreement;
		byte[] terminalToken;
		byte[] cardToken;
		

		// 1a) ICC      --  encrypted nonce                            --> Terminal  
		encryptedNonce = encryptedNonce();
		
		// decrypt the nonce and map it to ephemeral domain parameters (step 2)
		decryptedNonce = decryptNonce(deriveKeyFromPassword(password), encryptedNonce);
		
		// The nonce must be decrypted before mapping, since mapECDHGeneric needs it to build G'.
		ephemeralDomainParameter = mapECDHGeneric(decryptedNonce);
		// The ephemeral pair must be generated on the mapped parameters, so a fresh generator is
		// set up for them.
		ephemeralKeysGenerator = KeyPairGenerator.getInstance(getKeyExchangeAlgorithm(), "BC");// use another KeyPairGenereator instance
		ephemeralKeysGenerator.initialize(ephemeralDomainParameter);
		ephemeralKeys = ephemeralKeysGenerator.generateKeyPair();     // compute ephemeral keys
		terminalKey = (ECPublicKey) ephemeralKeys.getPublic();
		// 3a) / 3b) exchange the ephemeral public keys
		pubKeyCard = (ECPublicKey) decodeECPublicKey(ephemeralDomainParameter
				, performKeyAgreement(encodeECPublicKey(ephemeralKeys.getPublic())));
		
		// A card that echoes the terminal's own ephemeral key is rejected before any shared secret
		// is derived.
		if (pubKeyCard.getW().equals(terminalKey.getW())) {
			throw new  GeneralSecurityException("Public keys are equal");
		}
		
		// ephemeral shared secret K and the session keys derived from it
		keyAgreement = KeyAgreement.getInstance(getKeyExchangeAlgorithm(), "BC");
		keyAgreement.init(ephemeralKeys.getPrivate());
		keyAgreement.doPhase(pubKeyCard, true);
		sharedSecret = keyAgreement.generateSecret();

		// Both session keys come from the same shared secret and are kept for the secure messaging
		// built in doPACE.
		macKey = deriveKeyForAuthentication(sharedSecret, null);
		encKey = deriveKeyForEncryption(sharedSecret, null);

		// 4a) send the authentication token and receive the card's token
		terminalToken = computeAuthenticationToken(macKey, pubKeyCard); 

		cardToken = mutualAuthentication(terminalToken);
	
		// verify the card's authentication token
		if (!Arrays.equals(cardToken, computeAuthenticationToken(macKey, ephemeralKeys.getPublic()))) {
			throw new GeneralSecurityException ("authentication tokens are different");
		}
	}
	
	/**
	 * 
	 * @return Idicc compressed card public key determined in step 3a 
	 */
	@Override
	public byte[] getIDicc() {
		// Meaningful only once doProtocol has set pubKeyCard in step 3a.
		return compressECPublicKey(pubKeyCard);
	}
	
	private Commands getCmds() {
		return ecard.getCommands();
	}
	
	@Override
	public String[] getCertificateAuthorityReferences() {
		return certificateAuthorityReferences.toArray(new String[0]);
	}

	/**
	 * 
	 * Create new PACE channel for ecard
	 * 
	 * @param ecard the card to establish the channel with
	 */
	public PACEImpl(ECard ecard) throws IOException, ASN1Exception, ChannelException {
		this.ecard = ecard;
		// Only the first PACEInfo from the card access data is used; its protocol OID fixes
		// cipher, key size, mode and mapping.
		paceInfo = ecard.getCardAccessMap().get(PACEInfoParam.class).get(0);
		paceInfoParam = (PACEInfoParam)paceInfo.securityInfoParam;	
		// An OID not listed in ProtocolParameter makes the constructor throw ASN1Exception.
		protocolParameter = new ProtocolParameter(paceInfo.protocol);
	}
	
	@Override
	public String getProtocolOID() {
		return paceInfo.protocol.toString();
	}
	
	protected byte[] encryptedNonce() throws IOException, ASN1Exception, ChannelException {
		DynamicAuthenticationData ap = new DynamicAuthenticationData();
		byte[] response;

		try {
			// First command of the chained General Authenticate sequence; it carries empty dynamic
			// authentication data.
			response = getCmds().generalAuthenticate(true, DEREncoder.encode(ap), 256);
		} catch (ApduException e) {
			// Status word 0x6982 at this step is reported as a suspended PIN; any other failure is
			// passed on unchanged.
			if ( (0x6982) ==  e.getResponse().getSW() )
				throw new PinSuspendedException(e);
			else
				throw(e);
		}
		
		ap = BERParser.parse(DynamicAuthenticationData.class, response);
		GenericPrimitive el1 = (GenericPrimitive)ap.getObjects().get(0);			
		
		// The encrypted nonce must come back under tag 0x80.
		if (el1.getDynamicTag().getTagCode() != 0x80) {
			throw new IOException("unexpected tag in PACE response");
		}
		return el1.getValue();
	}
		
	protected byte[] mapNonce(byte[] mappingData) throws IOException, ASN1Exception, ChannelException {
		// Only ECDH with generic mapping is carried out; every other mapping or key exchange
		// throws ChannelException.
		if (protocolParameter.mapping().equals("GM") && protocolParameter.keyExchange().equals("ECDH") ) { 
			DynamicAuthenticationData ap = new DynamicAuthenticationData(); 
					  
			// Terminal mapping data goes out under tag 0x81, and the card's mapping data must come
			// back under tag 0x82.
			ap.getObjects().add(new GenericPrimitive(0x81,mappingData )); // PCD mapping data
			
			byte[] response = getCmds().generalAuthenticate(true, DEREncoder.encode(ap), 256);

			//    DynamicAuthenticationData ER
			ap = BERParser.parse(DynamicAuthenticationData.class, response);
			
			//     DO Mapping Data (step 2a)
			GenericPrimitive el1 = (GenericPrimitive)ap.getObjects().get(0);
			if (el1.getDynamicTag().getTagCode() != 0x82) {
				throw new IOException("unexpected tag in PACE response");
			}
	
			return el1.getValue(); 
		} else if (protocolParameter.mapping().equals("GM") && protocolParameter.keyExchange().equals("DH") ) {
			throw new ChannelException("unsupported mapping type. / untested code branch");
		} else {
			throw new ChannelException("unsupported mapping type.");
		}

	}

	protected byte[] performKeyAgreement(byte[] terminalPublicKey) throws IOException, ASN1Exception, ChannelException 
	{
		DynamicAuthenticationData ap = new DynamicAuthenticationData(); 
		  
		// The terminal's ephemeral key goes out under 0x83; the card's key must come back under
		// 0x84.
		ap.getObjects().add(new GenericPrimitive(0x83, terminalPublicKey)); // ephemeral public key of the terminal
		
		byte[] response = getCmds().generalAuthenticate(true, DEREncoder.encode(ap), 256);
		
		//    DynamicAuthenticationData ER
		ap = BERParser.parse(DynamicAuthenticationData.class, response);
		
		//     DO ephemeral public key of the card (step 3a)
		GenericPrimitive el1 = (GenericPrimitive)ap.getObjects().get(0);
		
		if (el1.getDynamicTag().getTagCode() != 0x84) {
			throw new IOException("unexpected tag in PACE response");
		}

		return el1.getValue(); 
		
	}

	
	
	protected byte[] mutualAuthentication(byte[] token) throws IOException, ASN1Exception, ChannelException {
		DynamicAuthenticationData ap = new DynamicAuthenticationData();
		byte[] response;
		DynamicAuthenticationData responseData;

		  
		ap.getObjects().add(new GenericPrimitive(0x85, token)); // authentication token of the terminal

		try {
			// Chaining is off here because this is the last command of the sequence.
			response = getCmds().generalAuthenticate(false, DEREncoder.encode(ap), 256);
		} catch (ApduException e) {
			int sw = e.getResponse().getSW();
			// 0x63Cx carries the remaining tries in the low nibble: 0 means blocked, 1 suspended,
			// otherwise a wrong PIN, e.g. 0x63C2 reports 2 tries left.
			if ( (sw & 0xfff0) == 0x63C0) {
				sw = sw & 0xf;
				if (0 == sw) {
					throw new PinBlockedException(e);
				}
				if (1 == sw) {
					throw new PinSuspendedException(e);
				}
				throw new WrongPinException(e,sw);
			} else if (sw == 0x6300) { // workaround for card that do not give the number of retries remaining 
				throw new WrongPinException("", e);
			} else {
				throw e;
			}
		}
		
		responseData = BERParser.parse(DynamicAuthenticationData.class, response);
		
		logger.debug("DynamicAuthenticationData\n{}", responseData.dumpToString());
		
		List<?> objects = responseData.getObjects();
		GenericPrimitive el1 = (GenericPrimitive)objects.get(0);
		
		// The card's authentication token must be the first object, tagged 0x86.
		if (el1.getDynamicTag().getTagCode() != 0x86) {
			throw new IOException("unexpected tag in PACE response");
		}
		// Optional certificate authority references follow under 0x87 and 0x88; the list is
		// cleared only when at least one is present.
		if (objects.size() > 1) {
			certificateAuthorityReferences.clear();
			GenericPrimitive el2 = (GenericPrimitive)objects.get(1);
			if (el2.getDynamicTag().getTagCode() != 0x87) {
				throw new IOException("unexpected tag in PACE response");
			}
			certificateAuthorityReferences.add(new String(el2.getValue(), "ISO-8859-1"));
			if (objects.size() > 2) {
				GenericPrimitive el3 = (GenericPrimitive)objects.get(2);
				if (el3.getDynamicTag().getTagCode() != 0x88) {
					throw new IOException("unexpected tag in PACE response");
				}
				certificateAuthorityReferences.add(new String(el3.getValue(), "ISO-8859-1"));
			}
		}
		
		return el1.getValue();
	}
	
	protected AuthorizationTemplate getAuthorizationTemplate() {
		return ecard.getAuthorizationTemplate();
	}
	
	protected PACECredential getPACECredentials() {
		return ecard.getPACECredentials();
	}
	

	/**
	 * Maps the PACE protocol OID to key exchange, mapping, cipher, key size in bits, mode and
	 * authentication; OIDs without a cipher suffix get null and -1.
	 */
	static class ProtocolParameter extends GeneralProtocolParameter {
		private String mapping = null;

		public ProtocolParameter(ObjectIdentifier protocol) throws ASN1Exception {
			super(protocol);
			
			
			switch (protocol.toString()) {
			case "0.4.0.127.0.7.2.2.4":
				init(null,  null, null,      -1, null, null);
				break;
			
			case "0.4.0.127.0.7.2.2.4.1":   			       //PACE-DH-GM
				init("DH",  "GM", null,      -1, null, null);
				break;

			case "0.4.0.127.0.7.2.2.4.1.1": // CBC-CMAC-3DES   PACE-DH-GM-3DES-CBC-CBC
				init("DH",  "GM", "DESede", 128, "CBC", "CBC");
				break;

			case "0.4.0.127.0.7.2.2.4.1.2":    // CBC-CMAC-AES  PACE-DH-GM-AES-CBC-CMAC-128
				init("DH",  "GM", "AES",   128, "CBC", "CMAC");
				break;

			case "0.4.0.127.0.7.2.2.4.1.3":    // CBC-CMAC-AES  PACE-DH-GM-AES-CBC-CMAC-192
				init("DH",  "GM", "AES",   192, "CBC", "CMAC");
				break;

			case "0.4.0.127.0.7.2.2.4.1.4":    // CBC-CMAC-AES  PACE-DH-GM-AES-CBC-CMAC-256
				init("DH",  "GM", "AES",   256, "CBC", "CMAC");
				break;

			case "0.4.0.127.0.7.2.2.4.2":           		                              // PACE-ECDH-GM
				init("ECDH", "GM", null,     -1, null, null);
				break;

			case "0.4.0.127.0.7.2.2.4.2.1": // CBC-CMAC-3DES  PACE-ECDH-GM-3DES-CBC-CBC
				init("ECDH","GM", "DESede", 128, "CBC", "CBC");
				break;

			case "0.4.0.127.0.7.2.2.4.2.2":    // CBC-CMAC-AES  PACE-ECDH-GM-AES-CBC-CMAC-128
				init("ECDH", "GM", "AES",   128, "CBC", "CMAC");
				break;

			case "0.4.0.127.0.7.2.2.4.2.3":    // CBC-CMAC-AES  PACE-ECDH-GM-AES-CBC-CMAC-192
				init("ECDH", "GM", "AES",   192, "CBC", "CMAC");
				break;

			case "0.4.0.127.0.7.2.2.4.2.4":    // CBC-CMAC-AES  PACE-ECDH-GM-AES-CBC-CMAC-256
				init("ECDH", "GM", "AES",   256, "CBC", "CMAC");
				break;

			case "0.4.0.127.0.7.2.2.4.3":                  // PACE-DH-IM
				init("DH",  "IM", null,      -1, null, null);
				//  ... doesn't need break; - cascades into next label
			case "0.4.0.127.0.7.2.2.4.3.1": // CBC-CMAC-3DES  PACE-DH-IM-3DES-CBC-CBC
				init("DH",  "IM", "DESede", 128, "CBC", "CBC");
				break;

			case "0.4.0.127.0.7.2.2.4.3.2":    // CBC-CMAC-AES  PACE-DH-IM-AES-CBC-CMAC-128
				init("DH",  "IM", "AES",   128, "CBC", "CMAC");
				break;

			case "0.4.0.127.0.7.2.2.4.3.3":    // CBC-CMAC-AES  PACE-DH-IM-AES-CBC-CMAC-192
				init("DH",  "IM", "AES",   192, "CBC", "CMAC");
				break;

			case "0.4.0.127.0.7.2.2.4.3.4":    // CBC-CMAC-AES  PACE-DH-IM-AES-CBC-CMAC-256
				init("DH",  "IM", "AES",   256, "CBC", "CMAC");
				break;

			case "0.4.0.127.0.7.2.2.4.4":                  //PACE-ECDH-IM
				init("ECDH", "IM", null,     -1, null, null);
				//  ... doesn't need break; - cascades into next label
			case "0.4.0.127.0.7.2.2.4.4.1": // CBC-CMAC-3DES  PACE-ECDH-IM-3DES-CBC-CBC
				init("ECDH","IM", "DESede", 128, "CBC", "CBC");
				break;

			case "0.4.0.127.0.7.2.2.4.4.2":    // CBC-CMAC-AES  PACE-ECDH-IM-AES-CBC-CMAC-128
				init("ECDH", "IM", "AES",   128, "CBC", "CMAC");
				break;

			case "0.4.0.127.0.7.2.2.4.4.3":    // CBC-CMAC-AES  PACE-ECDH-IM-AES-CBC-CMAC-192
				init("ECDH", "IM", "AES",   192, "CBC", "CMAC");
				break;

			case "0.4.0.127.0.7.2.2.4.4.4":    // CBC-CMAC-AES  PACE-ECDH-IM-AES-CBC-CMAC-256
				init("ECDH", "IM", "AES",   256, "CBC", "CMAC");
				break;

			default:
				throw new ASN1Exception("PACEInfo.protocol is an unknown OID.");
			}

		}
		
	    /**
	     * Initialize the protocol parameter.
	     * 
	     * @param keyExchange the key exchange algorithm
	     * @param cipher the cipher algorithm
	     * @param cipherKeySize the cipher key size in bit
	     * @param mode the cipher mode
	     * @param authentication the authentication algorithm
	    * @param mapping the mapping algorithm
	    */
		   protected void init(String keyExchange, String mapping, String cipher, int cipherKeySize, String mode, String authentication) {
			   // The mapping is kept here because the base class init takes no mapping argument.
			   super.init(keyExchange, cipher, cipherKeySize, mode, authentication);
			   this.mapping = mapping;
		   }
		   
		   
	    public String mapping() { return mapping; }
	    
	    
	}
	
	
	@Override
	public void doPACE() throws IOException, ASN1Exception, GeneralSecurityException, ChannelException {
		PACECredential pc;
	
		ATforPACE at;

		// Secure messaging is cleared first so MSE Set AT and the General Authenticate steps are
		// sent unprotected.
		getCmds().setSecureMessaging(null);

		
		pc = getPACECredentials();
		at = new ATforPACE();
		
		//put protocol identifier
		at.mechanismReference = new ObjectIdentifier(paceInfo.protocol.toString());
		
		// put keyreference (PIN type)
		at.keyReference = new OctetString(new byte[] { pc.pinType.value });
		
		// put optional id of parameter file 
		if (paceInfoParam.parameterId!=null) {
			at.keyReferenceForSessionKeyComputation = paceInfoParam.parameterId;
		}
		
		// put authorization template
		at.certificateHolderAuthorizationTemplate = getAuthorizationTemplate();

		try {
			// When pc.pin is null the call is only used to learn the retry counter, so the
			// protocol is not started.
			getCmds().mseSetAT(Commands.ATParam.MUTUAL, at.getEncoded());
			
			if ( null == pc.pin ) {
				throw new DetermineRetriesException();
			}
		} catch (ApduException e) {
			int sw = e.getResponse().getSW();
			// The low nibble is the number of tries left; with no PIN given it is handed to the
			// caller as the retry count.
			if ((sw & 0xfff0) == 0x63C0) {
				sw &= 0xf;
				
				if ( null == pc.pin ) {
					throw new DetermineRetriesException(sw);
				}

				
				// No tries left means blocked; with tries left the protocol still goes ahead.
				if (0 == sw) {
					throw new PinBlockedException(e);
				} else {
					logger.debug("Warning: {} tries remaining", sw);
				}
			} else {
				throw(e);
			}
		}
		doProtocol(pc.pin);

		SecureMessaging.CipherAlgorithm cipherAlgorithm;
		// "3DES" and "DESede" both select the same triple-DES secure messaging; any other cipher
		// name throws.
		switch(getCipherAlgorithm()) {
		  case "3DES":   
		  case "DESede":
			  cipherAlgorithm = SecureMessaging.CipherAlgorithm.TRIPPLEDES;
			  break;
		  case "AES" :
			  cipherAlgorithm = SecureMessaging.CipherAlgorithm.AES;
			  break;
		  default:
			  throw new InvalidParameterException("Algorithm not supported.");
		}
		SecureMessaging sm = new SecureMessaging(encKey, macKey, cipherAlgorithm);

		// Secure messaging is installed only after the mutual authentication succeeded.
		getCmds().setSecureMessaging(sm);
	}

	protected AlgorithmParameterSpec getDomainParameter()
			throws IOException, ASN1Exception, ChannelException, GeneralSecurityException 
	{
		List<SecurityInfo> infos;
		PACEDomainParameterInfoParam domainParameterInfoParam;
		
		// A standard parameter id in PACEInfo takes precedence over the one in
		// PACEDomainParameterInfo.
		if (paceInfoParam.parameterId != null) {
			return getStandardDomainParameter(paceInfoParam.parameterId.getBigInteger().intValue());
		}
		infos = ecard.getCardAccessMap().get(PACEDomainParameterInfoParam.class);
		// Only the first PACEDomainParameterInfo is consulted.
		domainParameterInfoParam = (PACEDomainParameterInfoParam)infos.get(0).securityInfoParam;
		if (domainParameterInfoParam.parameterId != null) {
			return getStandardDomainParameter(domainParameterInfoParam.parameterId.getBigInteger().intValue());
		} 

		// Explicit domain parameters are not accepted; only standardized ids lead to parameters.
		throw new InvalidParameterSpecException("PACE domain parameters might be unsafe.");
	}
	
}
