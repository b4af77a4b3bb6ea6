/*
 * Tests the ASN.1 layer. Most cases build input with Bouncy Castle, parse it with BERParser into
 * the library's typed or generic classes, check the fields, and re-encode with DEREncoder, which
 * must give byte-identical output. Other cases cover DER SET OF ordering, refusal of incomplete
 * structures, tag overriding in DERSortingEncoder, PKCS #15 and DH key structures, and EIDDate
 * used from several threads at once.
 */
package com.c10n.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.c10n.asn1.cvc.DHPublicKeyParam;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.encoder.DERSortingEncoder;
import com.c10n.asn1.parser.BERParser;
import com.c10n.asn1.pkcs15.CommonKeyAttributes;
import com.c10n.asn1.pkcs15.RSAPrivateKeyObject;
import com.c10n.asn1.tr3110.EIDDate;
import com.c10n.asn1.tr3110.ChipAuthenticationDomainParameterInfoParam;
import com.c10n.asn1.tr3110.ChipAuthenticationInfoParam;
import com.c10n.asn1.tr3110.OIDs;
import com.c10n.asn1.tr3110.PACEDomainParameterInfoParam;
import com.c10n.asn1.tr3110.PACEInfoParam;
import com.c10n.asn1.tr3110.SecurityInfo;
import com.c10n.asn1.tr3110.SecurityInfoParam;
import com.c10n.asn1.tr3110.SecurityInfos;
import com.c10n.asn1.tr3110.TerminalAuthenticationInfoParam;
import com.c10n.asn1.universal.ASN1Integer;
import com.c10n.asn1.universal.SequenceOfASN1Object;
import com.c10n.asn1.universal.SetOfASN1Object;
import com.c10n.asn1.x509.AlgorithmIdentifier;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.interfaces.DHPublicKey;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.jcajce.spec.DHDomainParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

/**
 * The expected encodings are made with Bouncy Castle's own ASN.1 classes.
 */
class Asn1Test {

	static DERSequence sequence(ASN1Encodable... items) {
		return new DERSequence(items);
	}

	static ASN1ObjectIdentifier oid(String oid) {
		return new ASN1ObjectIdentifier(oid);
	}

	static org.bouncycastle.asn1.ASN1Integer integer(long value) {
		return new org.bouncycastle.asn1.ASN1Integer(value);
	}

	/** EF.CardAccess of an eID card: PACE, its domain parameters, CA, CA domain parameters, TA, one unknown entry. */
	static byte[] cardAccess() throws Exception {
		// Six SecurityInfo entries, each a SEQUENCE led by its protocol OID. DERSet sorts them by
		// their encodings, so the bytes need not follow this order, and the test finds entries by
		// class, not by index.
		ASN1EncodableVector infos = new ASN1EncodableVector();
		// A PACEInfo with a full cipher-suite OID that checkOid accepts, version 2 and parameterId
		// 13.
		infos.add(sequence(oid(OIDs.id_PACE_ECDH_GM_AES_CBC_CMAC_128), integer(2), integer(13)));
		// A PACEDomainParameterInfo: the bare mapping OID, which checkOid refuses, with an
		// AlgorithmIdentifier naming standardized domain parameter 13.
		infos.add(sequence(oid(OIDs.id_PACE_ECDH_GM), sequence(oid(OIDs.standardizedDomainParameters), integer(13))));
		// The test below expects these two entries to decode as chip authentication info and its
		// domain parameter info, each ending in key id 41.
		infos.add(sequence(oid("0.4.0.127.0.7.2.2.3.2.2"), integer(2), integer(41)));
		infos.add(sequence(oid("0.4.0.127.0.7.2.2.3.2"), sequence(oid(OIDs.standardizedDomainParameters), integer(13)), integer(41)));
		infos.add(sequence(oid(OIDs.id_TA), integer(2)));
		// The parser has no class for this OID, but the entry must still parse and count among the
		// six.
		infos.add(sequence(oid("1.2.3.4"), integer(5)));
		return new DERSet(infos).getEncoded("DER");
	}

	@Test
	void securityInfosDecodeIntoTheirClassesAndEncodeBackToTheSameBytes() throws Exception {
		byte[] encoded = cardAccess();
		SecurityInfos infos = BERParser.parse(SecurityInfos.class, encoded);

		List<SecurityInfo> list = infos.getObjects();
		assertEquals(6, list.size());
		SecurityInfo pace = list.stream().filter(i -> i.securityInfoParam instanceof PACEInfoParam).findFirst().get();
		assertEquals(OIDs.id_PACE_ECDH_GM_AES_CBC_CMAC_128, pace.protocol.toString());
		// getInt succeeds only because the optional parameterId is present in this encoding.
		assertEquals(13, ((PACEInfoParam) pace.securityInfoParam).parameterId.getInt());
		assertEquals(2, ((PACEInfoParam) pace.securityInfoParam).version.getInt());
		assertTrue(list.stream().anyMatch(i -> i.securityInfoParam instanceof PACEDomainParameterInfoParam));
		assertTrue(list.stream().anyMatch(i -> i.securityInfoParam instanceof ChipAuthenticationInfoParam));
		assertTrue(list.stream().anyMatch(i -> i.securityInfoParam instanceof TerminalAuthenticationInfoParam));
		assertTrue(list.stream().anyMatch(i -> i.securityInfoParam instanceof SecurityInfoParam));
		ChipAuthenticationDomainParameterInfoParam ca = (ChipAuthenticationDomainParameterInfoParam) list.stream()
				.filter(i -> i.securityInfoParam instanceof ChipAuthenticationDomainParameterInfoParam)
				.findFirst().get().securityInfoParam;
		AlgorithmIdentifier domain = ca.domainParameter;
		assertEquals(OIDs.standardizedDomainParameters, domain.algorithm.toString());
		assertEquals(41, ca.keyId.getInt());

		// Re-encoding the parsed tree must reproduce the sorted DER bytes exactly, the unknown
		// entry included.
		assertArrayEquals(encoded, DEREncoder.encode(infos));
		// The dump must show object identifiers as dotted decimal text.
		assertTrue(infos.dumpToString().contains("0.4.0.127.0.7.2.2.4.2.2"));
	}

	@Test
	void pacePrefixesBelongToTheDomainParameterInfo() {
		// A cipher-suite OID is accepted. The bare mapping OID used for the domain parameter entry
		// is refused, and null gives false without throwing.
		assertTrue(PACEInfoParam.checkOid(OIDs.id_PACE_DH_IM_AES_CBC_CMAC_256));
		assertTrue(!PACEInfoParam.checkOid(OIDs.id_PACE_ECDH_GM));
		assertTrue(!PACEInfoParam.checkOid(null));
	}

	@Test
	void genericDecodeGivesUniversalTypes() throws Exception {
		// SEQUENCE { INTEGER 300, SET { INTEGER 1 }, OCTET STRING 01 02 }. The value 300 needs two
		// content bytes, 01 2C, so getInt must join multi-byte integers.
		byte[] encoded = sequence(integer(300), new DERSet(integer(1)),
				new org.bouncycastle.asn1.DEROctetString(new byte[] { 1, 2 })).getEncoded("DER");
		// Asking for plain ASN1Object leaves the choice of class to the tags: SEQUENCE and SET
		// must come back as the generic list classes.
		ASN1Object object = BERParser.parse(ASN1Object.class, encoded);

		SequenceOfASN1Object sequence = assertInstanceOf(SequenceOfASN1Object.class, object);
		assertEquals(300, ((ASN1Integer) sequence.getObjects().get(0)).getInt());
		assertInstanceOf(SetOfASN1Object.class, sequence.getObjects().get(1));
		// The dump writes octet string content as hex bytes separated by a space.
		assertTrue(object.dumpToString().contains("01 02"));
		assertArrayEquals(encoded, DEREncoder.encode(object));
	}

	@Test
	void setOfIsInUnsignedOrderAndKeepsEqualElements() throws Exception {
		SetOfASN1Object set = new SetOfASN1Object();
		// Two equal values and a negative one. DER orders SET OF elements by their encodings
		// compared as unsigned bytes, so the required order is 1 (02 01 01) twice, then -1 (02 01
		// FF), then 200 (02 02 00 C8, whose length byte is larger). Duplicates are kept.
		for (long value : new long[] { 200, 1, -1, 1 }) {
			set.getObjects().add(new ASN1Integer(value));
		}
		// DERSet sorts its elements itself, so listing them in input order still yields the sorted
		// expectation.
		byte[] expected = new DERSet(new ASN1Encodable[] { integer(200), integer(1), integer(-1), integer(1) })
				.getEncoded("DER");

		assertArrayEquals(expected, DEREncoder.encode(set));
	}

	@Test
	void missingMandatoryFieldIsRefused() {
		// The AlgorithmIdentifier is left empty, so encoding must fail and name the missing
		// mandatory field instead of writing an incomplete SEQUENCE.
		ASN1Exception e = assertThrows(ASN1Exception.class, () -> DEREncoder.encode(new AlgorithmIdentifier()));
		assertTrue(e.getMessage().contains("algorithm is null and not optional"), e.getMessage());
	}

	@Test
	void sortingEncoderKeepsTheGivenTag() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DERSortingEncoder encoder = new DERSortingEncoder(out);
		// Tag 0x31 is given with length -1. The expected output shows the length 3 filled in from
		// the content written afterwards.
		encoder.writeTagLength(0x31, -1);
		// INTEGER 5 goes out under the given tag 0x80 instead of its universal tag 0x02, as 80 01
		// 05.
		encoder.write(0x80, new ASN1Integer(5));
		encoder.flush();

		assertArrayEquals(new byte[] { 0x31, 3, (byte) 0x80, 1, 5 }, out.toByteArray());
	}

	@Test
	void pkcs15KeyObjectsTakeTheirStandardForms() throws Exception {
		// CommonKeyAttributes with an end date, [0] IMPLICIT GeneralizedTime, and no start date
		byte[] attributes = sequence(new DEROctetString(new byte[] { 1 }), new DERBitString(new byte[] { 0x20 }, 5),
				new DERTaggedObject(false, 0, new DERGeneralizedTime("20301231000000Z"))).getEncoded("DER");
		// The assertions require three things: the [0] tagged time fills endDate, startDate stays
		// null, and the encoding comes back unchanged.
		CommonKeyAttributes decoded = BERParser.parse(CommonKeyAttributes.class, attributes);
		assertEquals(null, decoded.startDate);
		assertTrue(decoded.endDate != null);
		assertArrayEquals(attributes, DEREncoder.encode(decoded));

		// an RSA private key of modulus and private exponent alone
		byte[] key = sequence(new DERTaggedObject(false, 0, integer(3233)), new DERTaggedObject(false, 2, integer(413)))
				.getEncoded("DER");
		// Only the [0] and [2] fields are present, and they must map to the modulus and the
		// private exponent.
		RSAPrivateKeyObject rsa = BERParser.parse(RSAPrivateKeyObject.class, key);
		assertEquals(3233, rsa.modulus.getInt());
		assertEquals(413, rsa.privateExponent.getInt());
	}

	@Test
	void dhPublicKeyCarriesTheSubgroupOrder() throws Exception {
		// A tiny group. 22 = 2 × 11, and 4 = 2^2 has order 11 mod 23, so q is the subgroup order.
		// DHDomainParameterSpec carries q, which a plain DHParameterSpec cannot.
		BigInteger p = new BigInteger("23"), q = new BigInteger("11"), g = new BigInteger("4");
		// The provider instance is passed directly, so this test does not depend on Bouncy Castle
		// being registered.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", new BouncyCastleProvider());
		generator.initialize(new DHDomainParameterSpec(p, q, g));
		DHPublicKeyParam param = new DHPublicKeyParam((DHPublicKey) generator.generateKeyPair().getPublic(), true);

		// The subgroup order and the prime taken from the key must come out as the q and p given.
		assertEquals(q, param.subGroupOrder.getBigInteger());
		assertEquals(p, param.primeModulus.getBigInteger());
	}

	@Test
	void eidDatesFormatAndParseInParallel() throws Exception {
		// Four tasks each format and parse their own EIDDate 2000 times. No instance is shared
		// between tasks, so a mismatch points to state shared by all instances.
		ExecutorService threads = Executors.newFixedThreadPool(4);
		List<Future<Boolean>> results = new ArrayList<>();
		for (int t = 0; t < 4; t++) {
			// One start time per task: 3650, 7300, 10950 and 14600 days after the epoch for t = 0
			// to 3, at 86400000 ms a day.
			Date date = new Date(86400000L * 365 * (10 + 10 * t));
			results.add(threads.submit(() -> {
				EIDDate eidDate = new EIDDate(date);
				String expected = eidDate.getString();
				for (int i = 0; i < 2000; i++) {
					eidDate.setDate(date);
					// Both re-setting the date and the round trip through getDate into a new
					// instance must keep giving the first string.
					if (!expected.equals(eidDate.getString()) || !expected.equals(new EIDDate(eidDate.getDate()).getString())) {
						return false;
					}
				}
				return true;
			}));
		}
		for (Future<Boolean> result : results) {
			// get waits for each task and rethrows any exception the task threw. A false return
			// fails here.
			assertTrue(result.get());
		}
		threads.shutdown();
	}
}
