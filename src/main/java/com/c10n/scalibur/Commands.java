/*
 * Builds ISO/IEC 7816-4 command APDUs for selecting files, reading and writing binary and record
 * data, checking and changing PINs, managing the security environment, hashing, signing,
 * decrypting and authenticating. Every command goes through transmit. It logs the command and
 * response, sends through the secure-messaging channel when one is set and otherwise through the
 * plain channel, and advances the progress callback. Most builders wrap transmit in _transmit,
 * which returns only the response data and turns every status other than 0x9000 into
 * ApduException. readBinary2 and readBinaryAll check the status themselves. The class byte for
 * every command comes from getCLA. setSecureMessaging and setChannel keep the secure-messaging
 * channel bound to the current plain channel.
 */
package com.c10n.scalibur;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.ParsedTag;
import com.c10n.asn1.cvc.Certificate;
import com.c10n.asn1.cvc.UnsignedInteger;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.scalibur.protocol.Channel;
import com.c10n.utilities.coder.Hex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

                /**
                 * Since it is itself a Channel, a Commands instance can be passed anywhere a
                 * Channel is accepted, including as the inner channel of another Commands.
                 */
                public class Commands implements Channel {
        final Logger logger = LoggerFactory.getLogger(Commands.class);

        /**
         * The plain channel that commands reach when no secure-messaging channel is set, and the
         * one handed to that channel as its transport.
         */
        Channel channel;

        public Commands(Channel channel) {
                this.channel = channel;
        }

        public static final int NE_MAX_SHORT = 256;
        public static final int NE_MAX_LONG = 65536;

        public static final int FID_MF = 0x3F00;
        public static final int FID_DIR = 0x2F00;
        public static final int FID_CURRENT_DF = 0x3FFF;

        public static final int INS_SELECT = 0xA4;
        public static final int INS_READ_BINARY = 0xB0;
        public static final int INS_READ_RECORD = 0xB2;
        public static final int INS_UPDATE_RECORD = 0xDC;
        public static final int INS_VERIFY = 0x20;
        public static final int ODD_INS_VERIFY = 0x21;
        public static final int INS_RESET_RETRY_COUNTER = 0x2C;
        public static final int INS_MSE = 0X22;
        public static final int INS_PSO = 0x2A;
        public static final int INS_EXTERNAL_AUTHENTICATE = 0x82;
        public static final int INS_MUTUAL_AUTHENTICATE = 0x82;
        public static final int INS_GENERAL_AUTHENTICATE = 0x86;
        public static final int INS_GET_CHALLENGE = 0x84;
        public static final int INS_CREATE_FILE = 0xE0;
        public static final int INS_UPDATE_BINARY = 0xD6;
        public static final int CHUNK_SIZE = 256;
        public static final int INS_PUT_DATA = 0xDB;
        public static final int INS_CHANGE_REFERENCE_DATA = 0x24;
        /**
         * While null, commands go out unwrapped over channel.
         */
        private SMChannel secureMessaging = null;

        /**
         * Base class byte for every command built here. Some builders OR extra bits onto it, such
         * as 0x80 or the chaining bit 0x10.
         */
        protected int getCLA() {
                return 0;
        }

        /**
         * When set, step() is called once for each APDU exchanged, so a multi-chunk read or write
         * reports one step per chunk.
         */
        ProgressCallback progressCallback = null;

        /**
         * Only the data passes to Hex.encodeLazy, so the hex text is built only if debug logging
         * is enabled.
         */
        @Override
        public ResponseAPDU transmit(CommandAPDU command) throws ChannelException {
                logger.debug("CMD: {}", Hex.encodeLazy(command.getBytes(), " "));
                // A command whose CLA already signals secure messaging drops the SM channel for
                // good. That command and every later one go straight to channel until
                // setSecureMessaging is called again.
                if (secureMessaging != null && isSecureMessagingSet(command.getCLA())) {
                        secureMessaging = null;
                }
                ResponseAPDU response;
                if (secureMessaging != null) {
                        response = secureMessaging.transmit(command);
                } else {
                        response = channel.transmit(command);
                }
                logger.debug("RES: {}", Hex.encodeLazy(response.getBytes(), " "));
                // Runs after a response has arrived. A transmit that throws never reaches it, so
                // failed exchanges are not counted.
                if (null != progressCallback) {
                        progressCallback.step();
                }
                return response;
        }

        /**
         * Checks the SM bits of both class formats. 0x0C has 0x40 clear and bits 0x0C set, so it
         * gives true. 0x60 gives true through the second test. 0x00 and 0x40 give false.
         */
        public static boolean isSecureMessagingSet(int CLA) {
                return ((CLA & 0x40) == 0x00 && (CLA & 0x0C) != 0) || ((CLA & 0x60) == 0x60);
        }

        /**
         * Any status other than 0x9000, including warnings such as 0x6282 or 0x61xx, throws
         * ApduException carrying the whole response. On success, only the data bytes are returned,
         * without SW1 and SW2.
         */
        public byte[] _transmit(CommandAPDU command) throws ChannelException {
                ResponseAPDU rapdu = transmit(command);
                if (rapdu.getSW() != 0x9000) {
                        throw new ApduException(rapdu);
                }
                return rapdu.getData();
        }

        /*
       * ISO/IEC 7816 -4 Identification Cards – Integrated Circuit Cards (ICC) with Contacts Part 4: Organization, security and commands for inter-industry data exchange 2005.
       */

        public enum FCI {
                /**
                 * Each value is the SELECT P2 bits that choose which file information comes back.
                 * NONE asks for nothing.
                 */
                NONE(0xC), FCP(0x04), FMD(0x08), FCI(0), PROPRIETARY(0xC);
                public final int mask;

                FCI(int n) {
                        this.mask = n;
                }
        }

        /**
         * Ne 0 leaves Le out. 256 is encoded as a short Le of 0x00, meaning up to 256 bytes.
         */
        protected int getSelectNe(FCI fci) {
                return fci == FCI.NONE ? 0 : NE_MAX_SHORT;
        }

        public byte[] selectMF(FCI fci) throws ChannelException {
                return _transmit(new CommandAPDU(getCLA(), INS_SELECT, 0x00, fci.mask, getSelectNe(fci)));
        }

        public byte[] selectParentDF(FCI fci) throws ChannelException {
                return _transmit(new CommandAPDU(getCLA(), INS_SELECT, 0x03, fci.mask, getSelectNe(fci)));
        }

        public byte[] selectChildDF(int FID, FCI fci) throws ChannelException {
                // The FID is sent big-endian in two bytes, so 0x2F00 becomes 0x2F 0x00. Bits above
                // 16 are dropped.
                byte[] fid = new byte[]{(byte) (FID >> 8), (byte) FID};
                return _transmit(new CommandAPDU(getCLA(), INS_SELECT, 0x01, fci.mask, fid, getSelectNe(fci)));
        }

        public byte[] selectEF(int FID, FCI fci) throws ChannelException {
                byte[] fid = new byte[]{(byte) (FID >> 8), (byte) FID};
                return _transmit(new CommandAPDU(getCLA(), INS_SELECT, 0x02, fci.mask, fid, getSelectNe(fci)));
        }

        public byte[] select(int FID, FCI fci) throws ChannelException {
                byte[] fid = new byte[]{(byte) (FID >> 8), (byte) FID};
                return _transmit(new CommandAPDU(getCLA(), INS_SELECT, 0x00, fci.mask, fid, getSelectNe(fci)));
        }

        public enum FO {
                /**
                 * These go into the low two bits of P2 and are ORed with the FCI bits when
                 * selecting by name.
                 */
                FIRST_OR_ONLY(0x00), LAST(0x01), NEXT(0x02), PREVIOUS(0x03);
                public final int mask;

                FO(int n) {
                        this.mask = n;
                }
        }

        public byte[] selectByName(byte[] name, FO fo, FCI fci) throws ChannelException {
                // For example, NEXT with FCP gives P2 = 0x02 | 0x04 = 0x06.
                return _transmit(new CommandAPDU(getCLA(), INS_SELECT, 0x04, fo.mask | fci.mask, name, getSelectNe(fci)));
        }

        /**
         * Packs each FID into two big-endian bytes, so {0x3F00, 0x2F00} becomes 3F 00 2F 00. An
         * empty path yields an empty array.
         */
        protected byte[] convertPath(int[] path) {
                int n = path.length;
                byte[] fid = new byte[2 * n];
                int i, p;
                for (i = 0; i < n; i++) {
                        p = path[i];
                        fid[2 * i] = (byte) (p >> 8);
                        fid[2 * i + 1] = (byte) p;
                }
                return fid;
        }

        public byte[] selectAbsolut(byte[] path, FCI fci) throws ChannelException {
                // P1 0x08 selects by a path that starts from the MF.
                return _transmit(new CommandAPDU(getCLA(), INS_SELECT, 0x08, fci.mask, path, getSelectNe(fci)));
        }

        public byte[] selectAbsolut(FCI fci, int... path) throws ChannelException {
                return selectAbsolut(convertPath(path), fci);
        }

        /**
         * A null fci requests no response data and returns null. Otherwise fci is filled in place
         * from the response and returned; parse and I/O errors surface as ChannelException.
         */
        public <FCIt extends FCIType> FCIt selectAbsolut(FCIt fci, int... path) throws ChannelException {
                try {
                        byte[] data = convertPath(path);
                        // A null fci sends P2 from FCI.NONE and no Le, and the response is neither
                        // parsed nor returned.
                        byte[] rapdu = _transmit(new CommandAPDU(getCLA(), INS_SELECT, 0x08, fci != null ? fci.getMask() : FCI.NONE.mask, data, fci != null ? NE_MAX_SHORT : 0));
                        if (fci != null) {
                                fci.parse(rapdu);
                        }
                        return fci;
                } catch (IOException | ASN1Exception ex) {
                        throw new ChannelException(ex);
                }
        }

        public byte[] selectRelative(byte[] path, FCI fci) throws ChannelException {
                // P1 0x09 selects by a path that starts from the current DF.
                return _transmit(new CommandAPDU(getCLA(), INS_SELECT, 0x09, fci.mask, path, getSelectNe(fci)));
        }

        public byte[] selectRelative(FCI fci, int... path) throws ChannelException {
                return selectRelative(convertPath(path), fci);
        }

        public byte[] readBinary(int offset, int le) throws ChannelException {
                // P1 bit 0x80 must stay clear, so the offset holds 15 bits: 0x1234 gives P1 0x12
                // and P2 0x34, and the usable range is 0..0x7FFF; a larger offset is refused.
                checkOffset(offset);
                return _transmit(new CommandAPDU(getCLA(), INS_READ_BINARY, (offset >> 8) & 0x7F, offset & 0xFF, le));
        }

        /**
         * Only the upper bound is tested. Without it, 0x8000 would mask to P1 0x00 and silently
         * read from offset 0.
         */
        private static void checkOffset(int offset) throws ChannelException {
                if (offset > 0x7FFF) {
                        throw new ChannelException("offset " + offset + " is beyond the 15 bits of READ BINARY");
                }
        }

        /**
         * Unlike readBinary, the raw response comes back with no status check, so callers must
         * inspect getSW themselves.
         */
        public ResponseAPDU readBinary2(int offset, int le) throws ChannelException {
                checkOffset(offset);
                return transmit(new CommandAPDU(getCLA(), INS_READ_BINARY, (offset >> 8) & 0x7F, offset & 0xFF, le));
        }

        /**
         * Reads from offset 0 in 256-byte requests, advancing by the bytes actually returned,
         * until a response carries no data or ends with 0x6282. A file that goes on past offset
         * 0x7FFF fails with ChannelException.
         */
        public byte[] readBinaryAll() throws ChannelException {
                List<byte[]> fragments = new ArrayList<>();
                int offset = 0;
                // 256 goes out as a short Le of 0x00.
                int chunksize = NE_MAX_SHORT;
                ResponseAPDU rapdu;
                // read until no more data arrives or the card reports end of file (0x6282)
                do {
                        rapdu = readBinary2(offset, chunksize);
                        int nr = rapdu.getNr();
                        // An empty response, whatever its status, ends the read. For a 600-byte
                        // file, the reads at 0, 256 and 512 return 256, 256 and 88 bytes, and if
                        // the read at 600 returns no data the loop stops.
                        if (nr == 0) {
                                break;
                        }
                        // Advancing by the count actually received, not by chunksize, keeps
                        // offsets right when the card returns fewer bytes than asked.
                        offset += nr;
                        fragments.add(rapdu.getData());
                } while (rapdu.getSW() != 0x6282);
                // The status is only checked when nothing at all was read. Data received before a
                // data-less response is returned as it is.
                if (fragments.size() == 0) {
                        if (rapdu.getSW() != 0x9000 && rapdu.getSW() != 0x6282) {
                                throw new ApduException(rapdu);
                        }
                        return new byte[0];
                } else if (fragments.size() == 1) {
                        return fragments.get(0);
                } else {
                        // offset now equals the total of all fragment lengths, so the buffer is
                        // sized exactly.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream(offset);
                        for (byte[] fragment : fragments) {
                                try {
                                        bos.write(fragment);
                                } catch (IOException ex) {
                                        throw new ApduException(ex);
                                }
                        }
                        return bos.toByteArray();
                }
        }

        public byte[] readRecord(int sfi, int record, int le) throws ChannelException {
                // P2 is the SFI in bits 8-4 plus 0x4, meaning P1 is a record number. SFI 1 gives
                // 0x0C, and SFI 0 gives 0x04, the current EF.
                return _transmit(new CommandAPDU(getCLA(), INS_READ_RECORD, record, (sfi & 0x1F) << 3 | 0x4, le));
        }

        public void updateRecord(int sfi, int record, byte[] data) throws ChannelException {
                _transmit(new CommandAPDU(getCLA(), INS_UPDATE_RECORD, record, (sfi & 0x1F) << 3 | 0x4, data));
        }

        /**
         * Wraps data in a TLV whose tag byte is the low byte of the record number, then writes it
         * as that record.
         */
        public void updateRecordTLV(int sfi, int record, byte[] data) throws ChannelException {
                try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bos.write(record & 0xFF);
                        // Lengths below 0xFF take one byte. Longer ones are 0xFF followed by two
                        // bytes, so 300 (0x12C) becomes FF 01 2C.
                        if (data.length >= 0xFF) {
                                bos.write(0xFF);
                                bos.write((data.length >> 8) & 0xFF);
                        }
                        bos.write(data.length & 0xFF);
                        bos.write(data);
                        updateRecord(sfi, record, bos.toByteArray());
                } catch (IOException ex) {
                        throw new ChannelException(ex);
                }
        }

        public byte[] verify(boolean global, int ref, byte[] pwd) throws ChannelException {
                // P2 carries 0x80 for a specific (DF-local) reference plus the reference in 5
                // bits: global with ref 3 gives 0x83. A null pwd sends no data field.
                return _transmit(new CommandAPDU(getCLA(), INS_VERIFY, 0x00, (global ? 0x80 : 0x00) | (ref & 0x1F), pwd));
        }

        public byte[] verifyOdd(boolean global, int ref, byte[] pwd) throws ChannelException {
                return _transmit(new CommandAPDU(getCLA(), ODD_INS_VERIFY, 0x00, (global ? 0x80 : 0x00) | (ref & 0x1F), pwd));
        }

        public byte[] verifyAuthenticatedAuxiliaryData(byte[] hdg) throws ChannelException {
                // The class byte gets 0x80 ORed in and P1 is 0x80, unlike the plain VERIFY above.
                return _transmit(new CommandAPDU(getCLA() | 0x80, INS_VERIFY, 0x80, 0x00, hdg));
        }

        public byte[] resetRetryCounter(boolean global, int ref, byte[] pwd) throws ChannelException {
                // With no data, P1 0x03 only resets the counter. With data, P1 0x02 also installs
                // pwd as the new reference data.
                return _transmit(new CommandAPDU(getCLA(), INS_RESET_RETRY_COUNTER, null == pwd ? 0x03 : 0x02, (global ? 0x80 : 0x00) | (ref & 0x1F), pwd));
        }

        public byte[] mseSetDST(byte[] oid) throws ChannelException {
                return mseSetDST(oid, null);
        }

        public byte[] mseSetDST(byte[] oid, byte[] par) throws ChannelException {
                try {
                        int p1 = 0x41;
                        // MANAGE SECURITY ENVIRONMENT / SET DST / TemplateSection
                        int p2 = 0xB6;
                        // MANAGE SECURITY ENVIRONMENT / SET DST / Verify
                        // signatureSection = Verify
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // The data field is a TLV tagged 0x84 holding oid, followed, when par is
                        // given, by a TLV tagged 0x80 holding par.
                        bos.write(DEREncoder.encodeTag(0x84));
                        bos.write(DEREncoder.encodeLength(oid.length));
                        bos.write(oid);
                        if (null != par) {
                                bos.write(DEREncoder.encodeTag(0x80));
                                bos.write(DEREncoder.encodeLength(par.length));
                                bos.write(par);
                        }
                        return _transmit(new CommandAPDU(getCLA(), INS_MSE, p1, p2, bos.toByteArray()));
                } catch (IOException ex) {
                        throw new ChannelException(ex);
                }
        }

        public enum ATParam {
                SM_COMMAND(0x1), SM_RESPONSE(0x2), SM_BOTH(0x3), INTERNAL(0x4), EXTERNAL(0x8), MUTUAL(0xC);
                public final int value;

                ATParam(int value) {
                        this.value = value;
                }
        }

        public byte[] mseSetAT(ATParam param, byte[] par) throws ChannelException {
                // The parameter sits in the high nibble of P1 with 0x1 below it: EXTERNAL gives
                // 0x81, MUTUAL 0xC1 and SM_BOTH 0x31.
                int p1 = (param.value & 0xF) << 4 | 0x1;
                // MANAGE SECURITY ENVIRONMENT / SET AT / challenge and/or a nonce
                int p2 = 0xA4;
                // MANAGE SECURITY ENVIRONMENT / SET AT / Authentication
                // Section = Initial Authentication
                return _transmit(new CommandAPDU(getCLA(), INS_MSE, p1, p2, par));
        }

        public enum CTParam {
                SM_COMMAND(0x1), SM_RESPONSE(0x2), SM_BOTH(0x3), DECIPHER(0x4), ENCIPHER(0x8);
                public final int value;

                CTParam(int value) {
                        this.value = value;
                }
        }

        public byte[] mseSetCT(CTParam param, byte[] par) throws ChannelException {
                // Same layout as SET AT: ENCIPHER gives 0x81 and SM_BOTH gives 0x31.
                int p1 = (param.value & 0xF) << 4 | 0x1;
                // MANAGE SECURITY ENVIRONMENT / SET CT / challenge and/or a nonce
                int p2 = 0xB8;
                // MANAGE SECURITY ENVIRONMENT / SET CT / Confidentiality Section = Confidentiality
                return _transmit(new CommandAPDU(getCLA(), INS_MSE, p1, p2, par));
        }

        public byte[] mseSetHT(byte[] par) throws ChannelException, IOException {
                // MANAGE SECURITY ENVIRONMENT / SET HT / ih=null
                int p1 = 0x41;
                int p2 = 0xAA;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // With no par, the data field is empty. Unlike the other MSE builders, encoding
                // IOExceptions are thrown as they are, not wrapped.
                if (null != par) {
                        bos.write(DEREncoder.encodeTag(0x80));
                        bos.write(DEREncoder.encodeLength(par.length));
                        bos.write(par);
                }
                return _transmit(new CommandAPDU(getCLA(), INS_MSE, p1, p2, bos.toByteArray()));
        }

        public byte[] mseSetDST(String oid) throws ChannelException {
                try {
                        // MANAGE SECURITY ENVIRONMENT/ SET DST / Template
                        // Section = Template
                        int p1 = 0x81;
                        // MANAGE SECURITY ENVIRONMENT / SET DST / Verify signatureSection = Verify
                        int p2 = 0xB6;
                        // ISO-8859-1 maps each character up to 0xFF to exactly one byte, so the
                        // TLV length equals the string length for such input.
                        byte[] oidbytes = oid.getBytes("ISO-8859-1");
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bos.write(DEREncoder.encodeTag(0x83));
                        bos.write(DEREncoder.encodeLength(oidbytes.length));
                        bos.write(oidbytes);
                        return _transmit(new CommandAPDU(getCLA(), INS_MSE, p1, p2, bos.toByteArray()));
                } catch (IOException ex) {
                        throw new ChannelException(ex);
                }
        }

        public byte[] psoComputeHash(byte[] data) throws ChannelException {
                return psoComputeHash(data, CHUNK_SIZE, true);
        }

        public byte[] psoComputeHash(byte[] data, int chunksize) throws ChannelException {
                return psoComputeHash(data, chunksize, true);
        }

        public byte[] psoComputeHash(byte[] data, boolean le) throws ChannelException {
                return psoComputeHash(data, CHUNK_SIZE, le);
        }

        public byte[] psoComputeHash(byte[] data, int chunksize, boolean expectResponse) throws ChannelException {
                int p1 = 0x90;
                int p2 = 0x80;
                int offset = 0;
                // Every chunk but the last goes out without Le, and its response data is dropped.
                // For 600 bytes at chunksize 256, commands carry 256, 256, then 88 bytes. For
                // exactly 512 bytes, the last command carries the second 256. A chunksize of 0 or
                // less sends everything in one command.
                if (chunksize > 0) {
                        while (data.length - offset > chunksize) {
                                byte[] d = Arrays.copyOfRange(data, offset, offset + chunksize);
                                _transmit(new CommandAPDU(getCLA(), INS_PSO, p1, p2, d));
                                offset += chunksize;
                        }
                }
                byte[] d = Arrays.copyOfRange(data, offset, data.length);
                CommandAPDU apdu;
                // Only the last command asks for a response (Ne 256), and only its data is
                // returned.
                if (expectResponse) {
                        apdu = new CommandAPDU(getCLA(), INS_PSO, p1, p2, d, CHUNK_SIZE);
                } else {
                        apdu = new CommandAPDU(getCLA(), INS_PSO, p1, p2, d);
                }
                return _transmit(apdu);
        }

        public byte[] psoComputeDigitalSignature(byte[] hash) throws ChannelException {
                // PERFORM SECURITY OPERATION / COMPUTE DIGITAL SIGNATURE
                int p1 = 0x9E;
                int p2 = 0x9A;
                // Ne 256 lets a result of up to 256 bytes come back in one short response.
                return _transmit(new CommandAPDU(getCLA(), INS_PSO, p1, p2, hash, CHUNK_SIZE));
        }

        public byte[] psoComputeDigitalSignature() throws ChannelException {
                // A null hash builds a command with no data field, still asking for up to 256
                // bytes.
                return psoComputeDigitalSignature(null);
        }

        public byte[] psoVerifyCertificate(Certificate cert) throws ChannelException {
                try {
                        int p1 = 0x00;
                        int p2 = 0xBE;
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        DEREncoder enc = new DEREncoder(bos);
                        cert.encodeTo(enc);
                        // The encoder is flushed before the buffer is read, so the command carries
                        // the whole encoded certificate.
                        enc.flush();
                        return _transmit(new CommandAPDU(getCLA(), INS_PSO, p1, p2, bos.toByteArray()));
                } catch (ASN1Exception | IOException ex) {
                        throw new ChannelException(ex);
                }
        }

        public byte[] externalAuthenticate(byte[] challenge) throws ChannelException {
                return _transmit(new CommandAPDU(getCLA(), INS_EXTERNAL_AUTHENTICATE, 0x00, 0x00, challenge));

        }

        public byte[] mutualAuthenticate(byte[] challenge) throws ChannelException {
                // Sends the same INS as externalAuthenticate but asks for up to 256 bytes back.
                return _transmit(new CommandAPDU(getCLA(), INS_MUTUAL_AUTHENTICATE, 0x00, 0x00, challenge, 256));
        }

        public byte[] generalAuthenticate(boolean command, byte[] data, int le) throws ChannelException {
                // Defaults to P1 0x00 and P2 0x00, a non-global reference 0.
                return generalAuthenticate(command, 0x00, false, 0x00, data, le);
        }

        public byte[] generalAuthenticate(boolean command, int p1, boolean global, int ref, byte[] data, int le) throws ChannelException {
                int p2 = (global ? 0x80 : 0x00) | (ref & 0x1F);
                // CLA bit 0x10 is the 7816-4 command-chaining flag. Pass command = true for every
                // part but the last.
                return _transmit(new CommandAPDU(getCLA() | (command ? 0x10 : 0x00), INS_GENERAL_AUTHENTICATE, p1, p2, data, le));

        }

        public byte[] getChallenge(int le) throws ChannelException {
                return _transmit(new CommandAPDU(getCLA(), INS_GET_CHALLENGE, 0x00, 0x00, le));
        }

        public byte[] createFile(byte[] data) throws ChannelException {
                return _transmit(new CommandAPDU(getCLA(), INS_CREATE_FILE, 0x00, 0x00, data));
        }

        public void updateBinary(int offset, byte[] data) throws ChannelException {
                // Offsets up to 0x7FFF fit the 15 bits of P1 and P2 with bit 0x80 of P1 clear.
                if (offset < 0x8000) {
                        _transmit(new CommandAPDU(getCLA(), INS_UPDATE_BINARY, (offset >> 8) & 0x7F, offset & 0xFF, data));
                } else {
                        // large offsets need the odd instruction with offset and data as TLV objects
                        try {
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                // The odd INS 0xD7 carries the offset as an unsigned integer under
                                // tag 0x54 and the data under tag 0x53.
                                UnsignedInteger tmplenoff = new UnsignedInteger(offset);
                                tmplenoff.setDynamicTag(new ParsedTag(0x54));
                                DEREncoder.encode(tmplenoff, bos);
                                DEREncoder.encode(new GenericPrimitive(0x53, data), bos);
                                _transmit(new CommandAPDU(getCLA(), 0xD7, 0x00, 0x00, bos.toByteArray()));
                        } catch (IOException | ASN1Exception ex) {
                                throw new ChannelException(ex);
                        }
                }
        }

        public void updateBinaryAll(byte[] data) throws ChannelException {
                // Null or empty data sends no command at all.
                if (null == data || data.length == 0) {
                        return;
                }
                int totallen = data.length;
                int offset = 0;
                int chunksize = CHUNK_SIZE;
                // The strict comparison leaves the final chunk, even a full one, to the call after
                // the loop. A 256-byte file is written in a single command.
                while (offset + chunksize < totallen) {
                        byte[] d = Arrays.copyOfRange(data, offset, offset + chunksize);
                        updateBinary(offset, d);
                        offset += d.length;
                        // Once the offset reaches 0x8000, every later write uses the TLV-wrapped
                        // odd instruction, and chunks drop to 248 bytes. With 40000 bytes, 128
                        // chunks of 256 reach exactly 0x8000 before the switch.
                        if (CHUNK_SIZE == chunksize && offset >= 0x8000) {
                                chunksize = CHUNK_SIZE - 8;
                        }
                }
                byte[] d = Arrays.copyOfRange(data, offset, totallen);
                updateBinary(offset, d);
        }

        public byte[] putData(int p1p2, byte[] data) throws ChannelException {
                // The high byte becomes P1 and the low byte P2, so 0x5F20 gives P1 0x5F and P2
                // 0x20.
                return _transmit(new CommandAPDU(getCLA(), INS_PUT_DATA, p1p2 >> 8, p1p2 & 0xFF, data, CHUNK_SIZE));
        }

        public byte[] changeReferenceData(boolean global, int ref, byte[] oldPin, byte[] newPin) throws ChannelException {
                // P1 0x01 means only the new value is sent. P1 0x00 sends the old value followed
                // by the new one.
                int p1 = null == oldPin ? 0x01 : 0x00;
                int p2 = (global ? 0x80 : 0x00) | (ref & 0x1F);
                int oldlen = null == oldPin ? 0 : oldPin.length;
                // pin holds oldPin followed by newPin. The finally block zeroes this combined copy
                // whether or not the command succeeds.
                byte[] pin = new byte[oldlen + newPin.length];
                ByteBuffer bb = ByteBuffer.wrap(pin);
                try {
                        if (null != oldPin) {
                                bb.put(oldPin);
                        }
                        bb.put(newPin);
                        return _transmit(new CommandAPDU(getCLA(), INS_CHANGE_REFERENCE_DATA, p1, p2, pin));
                } finally {
                        /* ensure that the plain bytes of the pin is not held in memory */
                        Arrays.fill(pin, (byte) 0);
                }

        }

        public byte[] changeReferenceData(boolean global, int ref, byte[] newPin) throws ChannelException {
                // Always P1 0x01 with newPin as the whole data field. Nothing here clears the
                // array.
                return _transmit(new CommandAPDU(getCLA(), INS_CHANGE_REFERENCE_DATA, 0x01, (global ? 0x80 : 0x00) | (ref & 0x1F), newPin));
        }

        public void setSecureMessaging(SMChannel smc) {
                // The SM channel is bound to the current plain channel so it wraps commands over
                // the same transport. Passing null turns secure messaging off.
                this.secureMessaging = smc;
                if (secureMessaging != null) {
                        secureMessaging.setChannel(channel);
                }
        }

        @Override
        public void close() throws ChannelException {
                // Closes only the plain channel. Any secure-messaging channel stays set.
                channel.close();
        }

        public void setChannel(Channel channel) {
                // Rebinds the SM channel too, so later wrapped commands use the new transport.
                this.channel = channel;
                if (null != secureMessaging) {
                        secureMessaging.setChannel(channel);
                }
        }

        public Channel getChannel() {
                return channel;
        }

        public byte[] psoDecrypt(byte[] data) throws ChannelException {
                // P1 0x80 asks for plain data out, and P2 0x86 marks the input as a cryptogram
                // preceded by a padding-indicator byte.
                return _transmit(new CommandAPDU(getCLA(), INS_PSO, 0x80, 0x86, data, CHUNK_SIZE));
        }

        public void setProgressCallback(ProgressCallback progressCallback) {
                // Passing null stops the per-APDU step calls.
                this.progressCallback = progressCallback;
        }
}
