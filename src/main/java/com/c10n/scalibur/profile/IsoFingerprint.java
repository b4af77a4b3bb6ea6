/*
 * Wraps one ISO 7816 biometric reference, identified by authId and local, under a card path:
 * verify sends minutiae in a biometric data template, reset first writes a template describing the
 * reference and then the new minutiae, and readRetryCounter and isExisting probe the reference
 * with an empty verify. Every operation selects the path before its commands. Status words
 * reporting retries are mapped to fingerprint exceptions, with the retry parsing shared from
 * IsoPin.
 */
package com.c10n.scalibur.profile;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ParsedTag;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.gixel.SDO;
import com.c10n.asn1.gixel.SDOWrapper;
import com.c10n.asn1.iso7816.BDT;
import com.c10n.asn1.iso7816.BHT;
import com.c10n.asn1.iso7816.BIT;
import com.c10n.asn1.iso7816.BMoCParameters;
import com.c10n.asn1.universal.OctetString;
import com.c10n.scalibur.ApduException;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.Commands;
import com.c10n.scalibur.FingerprintBlockedException;
import com.c10n.scalibur.WrongFingerprintException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fingerprint Verify, Change (Reset) and check-existence which
 * all uses the ISO 7816 types, commands and semantics.
 *
 */
public class IsoFingerprint {
	final Logger logger = LoggerFactory.getLogger(IsoFingerprint.class);
		
	ProfileContext ctx;
	CardPath path;
	boolean local; 
	int authId;
	int minMinutiae;
	int maxMinutiae;
	

	public IsoFingerprint(ProfileContext ctx, CardPath path, boolean local, int authId, int minMinutiae, int maxMinutiae) {
		this.ctx = ctx;
		this.path = path;
		this.local= local;
		this.authId = authId;
		this.minMinutiae = minMinutiae;
		this.maxMinutiae = maxMinutiae;
	}
	
	/**
	 * A retry count above zero means a wrong fingerprint with attempts left, zero means blocked; a
	 * status word that carries no count is rethrown unchanged by retriesFromException.
	 */
	static void convertException(ApduException e) throws ChannelException {
		int retries = IsoPin.retriesFromException(e);
		if (0 < retries) throw new  WrongFingerprintException(e, retries);
		else throw new  FingerprintBlockedException(e);	
	}

	public int getMinMinutiae() {
		return minMinutiae;
	}

	public int getMaxMinutiae() {
		return maxMinutiae;
	}
	
	
	/**
	 * Verifying FP.
	 * 
	 * @param data
	 * @throws ChannelException
	 */
	public void verify(byte[] data) throws ChannelException {
		Commands cmds = ctx.getCommands();
		path.select();		
		try {
			BDT bdt = new BDT(); 
		    bdt.biometricData = new OctetString(data);
			byte[] enc = DEREncoder.encode(bdt);
			// Sent with the odd-instruction variant of verify, which carries the encoded template.
			cmds.verifyOdd(local, authId, enc);
		} catch (ApduException e) {
			convertException(e);	
		}
		catch (IOException | ASN1Exception e) {
			throw new ChannelException(e);
		}
	}
	
	/**
	 * Changing FP for card internal matching: writes the biometric
	 * information template and then the new reference minutiae.
	 * 
	 * @param data
	 * @param subtype the biometric subtype (finger)
	 * @throws ChannelException
	 */
	public void reset(byte[] data, int subtype) throws ChannelException {
		try {
			Commands cmds = ctx.getCommands();
			
			path.select();
	
		    SDO sdo = new SDO(); 
			// The tag combines a fixed prefix with the reference id, e.g. authId 0x11 gives
			// 0xBF8211.
			sdo.setDynamicTag(new ParsedTag(0xbf8200 | authId));
			SDOWrapper sdoWrapper = new SDOWrapper();
			sdoWrapper.sdo = sdo;
	
			BIT bit = new BIT();
			
			bit.referenceDataQualifier = new OctetString(new byte[]{1});
			
			bit.bHT = new BHT();
			bit.bHT.biometricType = new OctetString(new byte[]{8});
			bit.bHT.biometricSubtype = new OctetString(new byte[]{(byte) subtype});
			bit.bHT.formatOwner = new OctetString(new byte[]{1,1});
			bit.bHT.formatType = new OctetString(new byte[]{0,5});
			bit.bHT.bMoCParameters = new BMoCParameters();
			// Byte casts keep only the low eight bits, so bounds must fit 0 to 255; e.g. 300 would
			// be sent as 44.
			bit.bHT.bMoCParameters.minAndMaxNumberOfMinutiae = new OctetString(new byte[]{(byte) minMinutiae, (byte) maxMinutiae });
			bit.bHT.bMoCParameters.minutiaeOrder = new OctetString(new byte[]{0});
			bit.bHT.bMoCParameters.featureHandlingIndicator = new OctetString(new byte[]{0});
			sdo.dOUP = bit;
			
			cmds.putData(Commands.FID_CURRENT_DF, DEREncoder.encode(sdoWrapper));
						
			BDT bdt = new BDT();
			bdt.biometricData = new OctetString(data);
			byte[] enc = DEREncoder.encode(bdt);
			// Card errors from either command are not converted here and propagate as
			// ApduException.
			cmds.changeReferenceData(local, authId, enc);
 

		}
		catch (IOException | ASN1Exception e) {
			throw new ChannelException(e);
		}
	}
	
	/**
	 * Reads the remaining verification retries by sending a verify
	 * command without data.
	 */
	public int readRetryCounter() throws ChannelException {
		Commands cmds = ctx.getCommands();
		path.select();
		try {
			// A verify with no data only queries the state; the count comes from the status word
			// in the exception.
			cmds.verify(local, authId, null);
			// Success leaves no count to read, so it is reported as an error.
			throw new ChannelException("unexpected error");
		} catch (ApduException e) {
			return IsoPin.retriesFromException(e);
		}
	}
	

	public boolean isExisting() throws ChannelException {
		try {
			path.select();
			ctx.getCommands().verify(local, authId, null);
			return true;
		}
		catch (ApduException e) {
			// 0x6A88 is taken as absence; any 63Cx status, including a blocked 63C0, shows the
			// reference exists; other errors propagate.
			if (0x6A88 == e.getResponse().getSW()) return false;
			else if (0x63c0 == (e.getResponse().getSW() & 0xfff0)) return true;
			else throw e;
		}
	}	   
}
