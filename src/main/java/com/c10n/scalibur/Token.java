/*
 * Reads the object directories of a PKCS#15 application through Commands and turns their records
 * into PrivateKeyInfo, AuthenticationInfo and CertificateInfo lists. getOdfArray selects the
 * application, reads the object directory file and keeps one path per directory slot. readObjects
 * then selects the file a slot points to and parses its records one by one. The selection flag,
 * the directory array and each list and map are filled on first use and then reused. All card
 * traffic goes through the one Commands object that wraps the channel given to the constructor.
 */
package com.c10n.scalibur;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ParsedTag;
import com.c10n.asn1.parser.BERParser;
import com.c10n.asn1.parser.Parser;
import com.c10n.asn1.parser.TLVObject;
import com.c10n.asn1.pkcs15.AuthenticationType;
import com.c10n.asn1.pkcs15.BaseTypeChoice;
import com.c10n.asn1.pkcs15.CertificateType;
import com.c10n.asn1.pkcs15.PathOrObjects;
import com.c10n.asn1.pkcs15.PrivateKeyType;
import com.c10n.scalibur.protocol.Channel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Token {
	public static final byte[] PKCS15AID = new byte[] {
			(byte) 0xA0, 0x00, 0x00, 0x00, 0x63, 0x50, 0x4B, 0x43, 0x53, 0x2D, 0x31, 0x35
	};

	/**
	 * File identifiers inside the application; getOdfArray selects FID_ODF to find the
	 * directories.
	 */
	public static final int FID_ODF = 0x5031;
	public static final int FID_TokenInfo = 0x5032;
	public static final int FID_UnusedSpace = 0x5033;

	protected Commands cmds;

	/**
	 * A six-byte path must begin with these four bytes before selectEF accepts it.
	 */
	private static final byte[] appPath = new byte[] { 0x3F, 0x00, 0x50, 0x15 };

	private List<PrivateKeyInfo> prKeys = null;
	private List<AuthenticationInfo> authObjects = null;
	private Map<Integer, AuthenticationInfo> authInfoMap = null;
	private List<CertificateInfo> certs = null;
	private Map<ByteBuffer, CertificateInfo> certsMap = null;

	boolean appSelected = false;
	private PathOrObjects[] odfArray;

	public Token(Channel channel) {
		cmds = new Commands(channel);
	}

	/**
	 * Sends the select by name only once; later calls send nothing until clearCache resets the
	 * flag.
	 */
	void selectApplication() throws ChannelException {
		// if not selected, select pkcs15 app
		if (!appSelected) {
			cmds.selectByName(PKCS15AID, Commands.FO.FIRST_OR_ONLY, Commands.FCI.NONE);
			this.appSelected = true;
		}
	}

	/**
	 * Resets the selection flag, the directory array and the private key list, so the next access
	 * selects the application again and rereads them. The authentication and certificate lists and
	 * maps are not touched here.
	 */
	public void clearCache() {
		this.appSelected = false;
		this.odfArray = null;
		this.prKeys = null;
	}

	/**
	 * Reads the whole directory file and stores each context-specific entry under its tag number,
	 * so entry [4] lands in slot 4. Tag numbers 9 and above are dropped, and a repeated number
	 * overwrites the earlier slot.
	 */
	protected PathOrObjects[] getOdfArray() throws ChannelException, IOException, ASN1Exception {
		if (this.odfArray == null) {
			selectApplication();
			cmds.selectEF(FID_ODF, Commands.FCI.NONE);
			byte[] buffer = cmds.readBinaryAll();
			Parser p = new BERParser(buffer);
			odfArray = new PathOrObjects[9];
			TLVObject segment;
			while ((segment = p.read()) != null) {
				ParsedTag tag = segment.getTag();
				// context specific tags index the ODF entries
				if (tag.getTagClass() == 2 && tag.getTagNumber() < odfArray.length) {
					Parser inner = segment.getChildParser();
					// Each entry holds one PathOrObjects value, read as the first child of the
					// tagged element.
					odfArray[tag.getTagNumber()] = inner.read().newASN1Object(PathOrObjects.class);
					inner.close();
				}
			}
			p.close();
		}

		return odfArray;
	}

	/**
	 * Accepts a two-byte file id, or a six-byte path beginning with appPath; any other length
	 * throws PKCS15Exception. Only the last two bytes pick the file.
	 */
	protected void selectEF(byte[] path) throws PKCS15Exception, ChannelException {
		// read FID (DF-Name)
		int fid;
		int pathLen = path.length;
		if (pathLen == 6) {
			// 6 Byte path - check
			int running = 0;
			int len = appPath.length;

			while (running < len) {
				if (appPath[running] != path[running]) {
					throw new PKCS15Exception("The path is not supported.");
				}
				running++;
			}

		} else if (pathLen != 2) {
			throw new PKCS15Exception("The path is not supported.");
		}

		// Big-endian file id from the last two bytes, so 0x44 followed by 0x01 gives 0x4401.
		fid = (path[path.length - 2] & 0xff) << 8 | (path[path.length - 1] & 0xff);

		// select app and EF
		selectApplication();
		cmds.selectEF(fid, Commands.FCI.NONE);
	}

	/**
	 * Reads at most 256 bytes per command. For len 600 it reads 256 at pos, 256 at pos+256 and the
	 * last 88 at pos+512. offset and rest move by the bytes actually returned, so a short answer
	 * is made up by further reads.
	 */
	protected byte[] readBinary(int pos, int len) throws IOException, ChannelException {
		if (len <= 256) {
			return cmds.readBinary(pos, len);
		}

		// read via buffer
		int offset = pos;
		int rest = len;
		ByteArrayOutputStream stream = new ByteArrayOutputStream(len);
		byte readPackageData[];
		while (rest > 256) {
			readPackageData = cmds.readBinary(offset, 256);
			offset += readPackageData.length;
			rest -= readPackageData.length;
			stream.write(readPackageData);
		}

		if (rest > 0) {
			stream.write(cmds.readBinary(offset, rest));
		}

		return stream.toByteArray();

	}

	/**
	 * Reads records from 1 upward until the card answers 0x6A83; an ODF without the entry gives an
	 * empty list. javaClass must declare a constructor taking (Token, int, the ASN.1 base type).
	 */
	@SuppressWarnings("unchecked")
	private <Type> List<Type> readObjects(int odfIndex, Class<Type> javaClass, Class<? extends BaseTypeChoice<?>> asn1Class) throws IOException, ASN1Exception,
			PKCS15Exception, ChannelException {
		PathOrObjects odfData = getOdfArray()[odfIndex];
		// an ODF without this directory lists no objects of its kind
		if (null == odfData) {
			return new ArrayList<Type>();
		}
		selectEF(odfData.path.path.getValue());
		odfData.path.dump();

		List<Type> retList = new ArrayList<Type>();

		// Record numbers start at 1 and rise until the card reports the end; recNr also advances
		// past skipped records.
		int recNr = 1;
		while (true) {
			byte[] data;

			try {
				data = cmds.readRecord(0, recNr, 256);
			} catch (ApduException e) {
				// stop when file is at end - code 0x6A83
				if (e.getResponse().getSW() == 0x6A83) {
					break;
				}

				// rethrow otherwise
				throw e;
			}

			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			// This first byte becomes the int constructor argument of the new object.
			int keyReference = stream.read();

			// records starting with a zero byte are skipped
			if (keyReference != 0) {
				// skip the length byte
				stream.read();

				// this is the usual start of entry, we just read out now the
				// entry (reading it)
				BaseTypeChoice<?> key = BERParser.parse(asn1Class, stream);
				key.dump();
				// create class and add it

				try {
					// Unchecked exceptions pass through unchanged. Checked ones from the
					// constructor lookup or call, such as NoSuchMethodException when javaClass
					// lacks the expected constructor, are wrapped in PKCS15Exception.
					retList.add(javaClass.getDeclaredConstructor(Token.class, Integer.TYPE, key.getBaseType()).newInstance(this, keyReference, key.value));
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new PKCS15Exception(e);
				}
			}

			recNr++;
		}

		return retList;
	}

	public List<PrivateKeyInfo> getPrivateKeyInfos() throws IOException, ASN1Exception, ChannelException, PKCS15Exception {
		if (null == prKeys) {
			// ODF entry 0: private keys
			prKeys = readObjects(0, PrivateKeyInfo.class, PrivateKeyType.class);
		}
		return prKeys;
	}

	public List<AuthenticationInfo> getAuthenticationInfos() throws ChannelException, IOException, ASN1Exception, PKCS15Exception {
		if (null == authObjects) {
			// ODF entry 8: authentication objects
			authObjects = readObjects(8, AuthenticationInfo.class, AuthenticationType.class);
		}
		return authObjects;
	}

	/**
	 * Keyed by auth id. Entries with id -1 are left out, and for a repeated id the first entry in
	 * record order is kept.
	 */
	public Map<Integer, AuthenticationInfo> getAuthenticationInfoMap() throws IOException, ASN1Exception, PKCS15Exception, ChannelException {
		if (null == authInfoMap) {
			List<AuthenticationInfo> list = getAuthenticationInfos();

			authInfoMap = new HashMap<Integer, AuthenticationInfo>();
			for (AuthenticationInfo info : list) {
				int id = info.getAuthId();

				if (id == -1 || authInfoMap.containsKey(id)) {
					continue;
				}
				authInfoMap.put(id, info);
			}
		}

		return authInfoMap;
	}

	public List<CertificateInfo> getCertificateInfos() throws IOException, ASN1Exception, PKCS15Exception, ChannelException {
		if (null == certs) {
			// ODF entry 4: certificates
			certs = readObjects(4, CertificateInfo.class, CertificateType.class);
		}
		return certs;
	}

	public AuthenticationInfo getAuthenticationInfo(byte[] id) throws IOException, ASN1Exception, PKCS15Exception, ChannelException {
		Map<Integer, AuthenticationInfo> map = getAuthenticationInfoMap();
		// Only the first byte of id is used, widened as a signed value, so an id starting with
		// 0x81 looks up key -127.
		int myID = id[0];
		return map.get(myID);
	}

	public CertificateInfo getCertificateInfo(byte[] id) throws IOException, ASN1Exception, PKCS15Exception, ChannelException {
		Map<ByteBuffer, CertificateInfo> map = getCertificateInfoMap();
		return map.get(ByteBuffer.wrap(id));
	}

	/**
	 * ByteBuffer keys compare by content, so a lookup with a different array holding the same
	 * bytes finds the entry. For a repeated id the last certificate in the list wins.
	 */
	public Map<ByteBuffer, CertificateInfo> getCertificateInfoMap() throws IOException, ASN1Exception, PKCS15Exception, ChannelException {
		if (null == certsMap) {
			certsMap = new HashMap<ByteBuffer, CertificateInfo>();
			for (CertificateInfo info : getCertificateInfos()) {
				certsMap.put(ByteBuffer.wrap(info.getID()), info);
			}
		}
		return certsMap;
	}
}
