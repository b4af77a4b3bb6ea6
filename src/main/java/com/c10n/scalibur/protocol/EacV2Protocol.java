/*
 * Turns remote calls into bytes. An interface is numbered by its position in a fixed list, and a
 * method by its MethodId annotation. Arguments and results are converted to and from byte arrays
 * by their type. Remote references and string arrays are built from length-prefixed blobs, written
 * by writeBlob and writeInt and read back by readBlob and readInt. For each type, the serialize
 * and deserialize branches must therefore stay in step, and both ends must share the same list
 * order and annotation values.
 */
package com.c10n.scalibur.protocol;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.parser.BERParser;
import com.c10n.asn1.tr3110.SecurityInfos;
import com.c10n.cvcert.CVCertificate;
import com.c10n.recares.Control;
import com.c10n.recares.LocalReference;
import com.c10n.recares.Protocol;
import com.c10n.recares.RecaresException;
import com.c10n.recares.RemoteReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class EacV2Protocol implements Protocol {

	UUID protocolId = UUID.fromString("1afcb7d5-cc71-40b5-aa4e-f4f15ce5c48d");
	/**
	 * An interface's id is its index in this list. Reordering or inserting entries changes the ids
	 * in every serialized RemoteReference and in every interface lookup.
	 */
	List<Class<?>> whiteList = Arrays.asList(
			Control.class,
			Channel.class,
			LocalCard.class,
			LocalPACE.class,
			RemoteCA.class,
			RemoteCard.class,
			RemoteTA.class,
			RemoteTerminal.class
	);
	
	static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * 131071 (0x1FFFF) is the largest blob length that writeBlob and readBlob accept.
	 */
	int MAX_BLOB_SIZE = (1 << 17) - 1;
	
	@Override
	public UUID getProtocolId() {
		return protocolId;
	}

	@Override
	public int getInterfaceId(Class<?> remoteInterface) throws RecaresException {
		// indexOf returns -1 for any class that is not in the list.
		int interfaceId = whiteList.indexOf(remoteInterface);
		if (0 > interfaceId) {
			throw new RecaresException("interface not found");
		}
		return interfaceId;
	}

	@Override
	public boolean isRemoteInterface(Class<?> remoteInterface) {
		return whiteList.contains(remoteInterface);
	}	

	@Override
	public Class<?> getInterface(int interfaceId) {
		// There is no range check here; deserialize checks the id before it calls this method.
		return whiteList.get(interfaceId);
	}
	
	@Override
	public int getMethodId(Class<?> remoteInterface, Method method) throws RecaresException {
		// The remoteInterface argument is not used; the id comes only from the annotation on the
		// method.
		MethodId methodIdAnnotation = method.getAnnotation(MethodId.class);
		if (null == methodIdAnnotation) {
			throw new RecaresException("methodId not found");
		}
		return methodIdAnnotation.value();
	}

	@Override
	public Method getMethod(Class<?> remoteInterface, int methodId) throws RecaresException {
		// getMethods includes inherited public methods. The first method whose annotation value
		// matches is returned, so ids within one interface have to be distinct.
		Method[] methods = remoteInterface.getMethods();
		for (int i = 0, len = methods.length; i < len; i++) {
			MethodId methodIdAnnotation = methods[i].getAnnotation(MethodId.class);
			if (null != methodIdAnnotation && methodIdAnnotation.value() == methodId) {
				return methods[i];
			}
		}
		throw new RecaresException("method not found");
	}

	@Override
	public byte[] serialize(Object argument) throws RecaresException {
		try {
			// A null argument serializes to null instead of raising an exception.
			if (null == argument) {
				return null;
			}
			if (argument instanceof byte[]) {
				return (byte[]) argument;
			}
			if (argument instanceof String) {
				return ((String) argument).getBytes(UTF8);
			}
			if (argument instanceof CommandAPDU) {
				return ((CommandAPDU) argument).getBytes();
			}
			if (argument instanceof ResponseAPDU) {
				return ((ResponseAPDU) argument).getBytes();
			}
			if (argument instanceof LocalReference) {
				return ((LocalReference) argument).objectID;
			}
			if (argument instanceof RemoteReference) {
				RemoteReference<?> objRef = (RemoteReference<?>) argument;
				ByteArrayOutputStream blob = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(blob);
				// The layout is the interface id as an int blob, followed by the object id blob;
				// deserialize reads them back in the same order.
				writeInt(dos, getInterfaceId(objRef.remoteInterface));
				writeBlob(dos, objRef.objectID);
				dos.close();
				return blob.toByteArray();
			}
			if (argument instanceof String[]) {
				String[] strings = (String[]) argument;
				ByteArrayOutputStream blob = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(blob);
				// The layout is the string count as an int blob, followed by one UTF-8 blob per
				// string.
				writeInt(dos, strings.length);
				for (String string : strings) {
					writeBlob(dos, string.getBytes(UTF8));
				}
				dos.close();
				return blob.toByteArray();
			}
			if (argument instanceof CVCertificate) {
				return ((CVCertificate) argument).getEncoded();
			}
			if (argument instanceof SecurityInfos) {
				return DEREncoder.encode((SecurityInfos) argument);
			}
			if (argument instanceof PublicKey) {
				return ((PublicKey) argument).getEncoded();
			}
		} catch (IOException | ASN1Exception e) {
		    throw new RecaresException(e);
		}
		// Reached for any type that has no branch above, for example an Integer.
		throw new RecaresException("argument type " + argument.getClass() + " is not supported");
	}

	@SuppressWarnings("unchecked")
	@Override
	public <Type> Type deserialize(Class<Type> type, byte[] data) throws RecaresException {
	    try {
	    	// Null data gives null for every type. The type is compared exactly, so subclasses and
	    	// unlisted classes fall through to the final exception.
	    	if (null == data) {
	    		return null;
	    	}
    		if (type == byte[].class) {
    			return type.cast(data);
    		}
    		if (type == String.class) {
    			return type.cast(new String(data, UTF8));
    		}
    		if (type == CommandAPDU.class) {
    			return type.cast(new CommandAPDU(data));
    		}
    		if (type == ResponseAPDU.class) {
    			return type.cast(new ResponseAPDU(data));
    		}
    		if (type == LocalReference.class) {
    			return type.cast(new LocalReference(data));
    		}
    		if (type == RemoteReference.class) {
    			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    			int interfaceId = readInt(dis);
    			// The id is checked before getInterface is called, because that list lookup would
    			// otherwise throw IndexOutOfBoundsException for a bad id.
    			if (0 > interfaceId || whiteList.size() <= interfaceId) {
    				throw new RecaresException("interface not found");
    			}
    			Class<?> remoteInterface = getInterface(interfaceId);
    			byte[] objectID = readBlob(dis);
    			return type.cast(new RemoteReference<>(objectID, remoteInterface));
    		}
    		if (type == String[].class) {
    			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    			int count = readInt(dis);
    			// Each string needs at least one length byte, so a count larger than the remaining
    			// bytes cannot be valid. This also bounds the array allocation: with 3 bytes left,
    			// a count of 1000 is rejected.
    			if (0 > count || dis.available() < count) {
    				throw new RecaresException("invalid number of strings");
    			}
    			String[] strings = new String[count];
    			for (int i = 0, len = strings.length; i < len; i++) {
    				byte[] string = readBlob(dis);
    				strings[i] = new String(string, UTF8);
    			}
    			return type.cast(strings);
    		}
    		if (type == CVCertificate.class) {
    			return type.cast(new CVCertificate(data));
    		}
    		if (type == SecurityInfos.class) {
    			return type.cast(BERParser.parse(SecurityInfos.class, data));
    		}
    		if (type == PublicKey.class) {
			    // The bytes are decoded as an EC key from X.509 SubjectPublicKeyInfo, which is the
			    // form PublicKey.getEncoded gives in serialize. A missing "BC" provider surfaces
			    // as a GeneralSecurityException, which is wrapped in RecaresException.
			    return type.cast(KeyFactory.getInstance("EC", "BC").generatePublic(new X509EncodedKeySpec(data)));
    		}
	    } catch (IOException | ASN1Exception | GeneralSecurityException e) {
	    	throw new RecaresException(e);
	    }
        throw new RecaresException("argument type " + type + " is not supported");
	}
	
	@Override
	public void writeBlob(OutputStream out, byte[] data) throws RecaresException {
	    try {
	    	if (null == data) {
	    		// Null is written as the single byte 0x80, because write keeps only the low eight
	    		// bits of -0x80.
	    		out.write(-0x80);
	    	} else {
	    		int size = data.length;
	    		if (MAX_BLOB_SIZE < size) {
	    			throw new RecaresException("blob is too long");
	    		}
	    		// This is a DER definite length. For example, 5 becomes 05, 300 becomes 82 01 2C,
	    		// and the maximum 131071 becomes 83 01 FF FF.
	    		out.write(DEREncoder.encodeLength(size));
	    		out.write(data);
	    	}
		} catch (IOException e) {
			throw new RecaresException(e);
		}
	}

	@Override
	public byte[] readBlob(DataInputStream in) throws RecaresException {
	    try {
			// A negative parsed length is returned as null, which matches the null case in
			// writeBlob.
			int size = BERParser.parseLength(in);
			if (0 > size) {
				return null;
			}
			// The size is checked before allocating, so a declared length cannot force an array
			// larger than MAX_BLOB_SIZE.
			if (MAX_BLOB_SIZE < size) {
				throw new RecaresException("blob is too long");
			}
			byte[] data = new byte[size];
			// If fewer bytes remain, this throws EOFException, which is reported as
			// RecaresException.
			in.readFully(data);
			return data;
		} catch (IOException | ASN1Exception e) {
			throw new RecaresException(e);
		}
	}
	
	@Override
	public void writeInt(OutputStream out, int i) throws RecaresException {
		// The value is written as minimal big-endian two's complement. For example, 300 becomes 01
		// 2C and is written as the blob 02 01 2C, while -1 becomes FF.
		writeBlob(out, BigInteger.valueOf(i).toByteArray());
	}
	
	@Override
	public int readInt(DataInputStream in) throws RecaresException {
		byte[] data = readBlob(in);
		BigInteger bi = new BigInteger(data);
		int i = bi.intValue();
		// Rejects values that do not fit in an int. For example, the bytes 01 00 00 00 00 (2^32)
		// give an intValue of 0, which does not compare equal.
		if (0 != bi.compareTo(BigInteger.valueOf(i))) {
			throw new RecaresException("unable to convert blob to int");
		}
		return i;
	}

}
