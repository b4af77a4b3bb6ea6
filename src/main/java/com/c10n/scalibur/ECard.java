/*
 * Drives one identity card session over a Channel, with Commands issuing the APDUs: it reads and
 * caches the CardAccess and CardSecurity security infos, runs the authentication chain and reads
 * data groups afterwards. generalAuthenticate fixes the call order: PACE, terminal authentication,
 * passive authentication, chip authentication, and then selection of the eID application. The
 * protocol objects receive this card and read the credentials, certificates and authorization
 * template that the setters stored here before the run. The parsed files and their class-keyed
 * maps are built lazily on first use and then reused. Restricted identification, auxiliary-data
 * verification and data-group reads assume that authentication has already succeeded.
 */
package com.c10n.scalibur;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.Constructed;
import com.c10n.asn1.GenericConstructed;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.ParsedTag;
import com.c10n.asn1.cvc.AuthorizationTemplate;
import com.c10n.asn1.cvc.UnsignedInteger;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.parser.BERParser;
import com.c10n.asn1.parser.Parser;
import com.c10n.asn1.tr3110.Authentication;
import com.c10n.asn1.tr3110.DHPublicKeyDO;
import com.c10n.asn1.tr3110.DiscretionaryData;
import com.c10n.asn1.tr3110.DiscretionaryDataTemplate;
import com.c10n.asn1.tr3110.EIDDate;
import com.c10n.asn1.tr3110.Place;
import com.c10n.asn1.tr3110.RestrictedIdentificationInfoParam;
import com.c10n.asn1.tr3110.SecurityInfo;
import com.c10n.asn1.tr3110.SecurityInfos;
import com.c10n.asn1.universal.ObjectIdentifier;
import com.c10n.cvcert.CVCertificate;
import com.c10n.scalibur.asn1.DHPublicKeyInfo;
import com.c10n.scalibur.protocol.Channel;
import com.c10n.scalibur.protocol.LocalCard;
import com.c10n.scalibur.protocol.LocalPACE;
import com.c10n.scalibur.protocol.RemoteCard;
import com.c10n.scalibur.tki.AbstractTerminalKey;
import com.c10n.scalibur.tki.SimpleTerminalKey;
import com.c10n.scalibur.tki.TkiException;
import com.c10n.scalibur.tr3110.ATforCAorRI;
import com.c10n.scalibur.tr3110.ChipAuthentication;
import com.c10n.scalibur.tr3110.DynamicAuthenticationData;
import com.c10n.scalibur.tr3110.PACEImpl;
import com.c10n.scalibur.tr3110.PaConfig;
import com.c10n.scalibur.tr3110.TerminalAuthenticationImpl;
import com.c10n.utilities.coder.Hex;
import com.c10n.utilities.file.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;
import javax.smartcardio.CardException;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as both the local and the remote card view. Its state is per session and unsynchronized,
 * so one instance should be driven by one caller at a time.
 */
public class ECard implements LocalCard, RemoteCard {

    /**
     * Shared by the static certificate loaders as well as the instance methods, which is why it is
     * static.
     */
    static final Logger logger = LoggerFactory.getLogger(ECard.class);

    /**
     * The Application IDentifier (AID) for the eID application. The
     * card is accessible through this AID after EAC.
     */
    public static final byte[] EID_AID = new byte[]{
            (byte) 0xE8, 0x07, 0x04, 0x00, 0x7F, 0x00, 0x07, 0x03, 0x02,};

    /**
     * Stays null until setChannel or setCommands runs, and every card command depends on it.
     */
    protected Channel channel = null;

    /**
     * Wraps the current channel. The two are replaced together, so commands never target a stale
     * channel.
     */
    protected Commands cmds = null;

    /**
     * Cache of the parsed CardAccess. It is filled on the first getCardAccess call or set directly
     * through setCardAccess.
     */
    protected SecurityInfos cardAccess = null;

    /**
     * Groups the CardAccess entries by the runtime class of their parameter object, so that
     * several entries of one protocol share a list.
     */
    private Map<Class<? extends Constructed>, List<SecurityInfo>> cardAccessMap = null;

    /**
     * Raw CMS bytes read from the card. They are kept so that the signed-data wrapper can be
     * rebuilt without reading the file again.
     */
    protected byte[] encodedSignedCardSecurity = null;

    /**
     * Parsed content of the signed CardSecurity. It is filled only after the CMS content type has
     * been checked.
     */
    private SecurityInfos cardSecurity = null;

    /**
     * Same grouping as cardAccessMap, but for CardSecurity. Passive authentication and restricted
     * identification look entries up in it.
     */
    private Map<Class<? extends Constructed>, List<SecurityInfo>> cardSecurityMap = null;

    /**
     * Protocol variable: PACE
     */
    protected PACE pACE;

    /**
     * Protocol variable: Authorisation Template
     */
    private AuthorizationTemplate chat;
    /**
     * Protocol variable: PACECredential
     */
    PACECredential paceCred;

    /**
     * Protocol variable: TerminalAuthentication
     */
    protected TerminalAuthenticationImpl tA;

    /**
     * Protocol variable: Certificate
     */
    private AbstractTerminalKey terminalKey;
    /**
     * Terminal certificate. getCertificate checks its holder reference before it looks in
     * cvCertMap.
     */
    private CVCertificate taCert;
    /**
     * Keyed by certificate holder reference. A later certificate with the same reference replaces
     * the earlier one.
     */
    Map<String, CVCertificate> cvCertMap = null;

    /**
     * Protocol variable: Chip Authentification
     */
    protected ChipAuthentication cA;

    /**
     * Lazily built CMS wrapper around encodedSignedCardSecurity, shared by getCardSecurity and
     * doPA.
     */
    private CMSSignedData signedCardSecurity = null;

    /**
     * Must be set through setPACredentials before doPA runs, because doPA dereferences it to find
     * and verify the signer certificate.
     */
    PaConfig paCredentials = null;

    /**
     * Created on the first addAuxiliaryData call; each later call appends another template to it.
     */
    private Authentication auxiliaryData = null;

    private byte[] certificateDescription;

    /**
     * Requested access bits used by the no-argument generalAuthenticate. The value is 0 until
     * setAccess changes it.
     */
    private long access = 0;

    /**
     * Factory hook called by setChannel; subclasses can override it to supply a different command
     * set for the same channel.
     */
    public Commands newCommands(Channel channel) {
        return new Commands(channel);
    }

    @Override
    public void setChannel(Channel channel) {
        this.channel = channel;
        // Rebuilding the commands here keeps them bound to the new channel.
        cmds = newCommands(channel);
    }

    public Channel getChannel() {
        return channel;
    }

    public Commands getCommands() {
        return cmds;
    }

    /**
     * Uses the given set of commands and takes over their channel.
     *
     * @param cmds commands to use for this card.
     */
    public void setCommands(Commands cmds) {
        this.cmds = cmds;
        // The channel is taken from the commands rather than passed separately, so the two cannot
        // disagree.
        this.channel = cmds.getChannel();
    }

    @Override
    public SecurityInfos getCardAccess() throws IOException, ASN1Exception,
            ChannelException {
        // The file is read only once; later calls return the cached object even if the channel
        // changes.
        if (cardAccess == null) {
            // Selecting the master file first makes the elementary file selection independent of
            // whatever was selected before.
            cmds.selectMF(Commands.FCI.NONE);
            // This elementary file is the one the code parses as CardAccess.
            cmds.selectEF(0x011c, Commands.FCI.NONE);
            byte[] raw = cmds.readBinaryAll();
            cardAccess = BERParser.parse(SecurityInfos.class, raw);
        }
        return cardAccess;
    }

    /**
     * Lets callers supply CardAccess bytes obtained elsewhere. getCardAccess then returns this
     * parse without touching the card.
     */
    public void setCardAccess(byte[] bytes) throws IOException, ASN1Exception {
        cardAccess = BERParser.parse(SecurityInfos.class, bytes);
    }

    /**
     * Builds on getCardAccess, so the first call may trigger the card read. For example, two
     * entries whose parameters share a class end up in one list, in file order.
     */
    public Map<Class<? extends Constructed>, List<SecurityInfo>> getCardAccessMap()
            throws IOException, ASN1Exception, ChannelException {
        if (cardAccessMap == null) {
            cardAccessMap = new HashMap<Class<? extends Constructed>, List<SecurityInfo>>();
            SecurityInfos ci = getCardAccess();
            for (SecurityInfo securityInfo : ci.getObjects()) {
                List<SecurityInfo> list = cardAccessMap
                        .get(securityInfo.securityInfoParam.getClass());
                if (list == null) {
                    list = new ArrayList<SecurityInfo>();
                    cardAccessMap
                            .put(securityInfo.securityInfoParam.getClass(), list);
                }
                list.add(securityInfo);
            }
        }
        return cardAccessMap;
    }

    @Override
    public byte[] getEncodedSignedCardSecurity() throws IOException,
            ASN1Exception, ChannelException {
        // Only the raw bytes are cached here. Parsing and signature checks happen in
        // getSignedCardSecurity and doPA.
        if (encodedSignedCardSecurity == null) {
            cmds.selectMF(Commands.FCI.NONE);
            // This elementary file holds the signed CardSecurity structure.
            cmds.selectEF(0x011d, Commands.FCI.NONE);
            encodedSignedCardSecurity = cmds.readBinaryAll();
        }
        return encodedSignedCardSecurity;
    }

    public SecurityInfos getCardSecurity() throws IOException, ASN1Exception,
            ChannelException {
        // Unwraps the CMS envelope without checking its signature; doPA is where the signer and
        // the signature are verified.
        if (cardSecurity == null) {
            try {
                CMSSignedData signed = getSignedCardSecurity();
                // Rejects any content type other than the expected OID before the payload is
                // parsed as SecurityInfos.
                if (!"0.4.0.127.0.7.3.2.1".equals(signed.getSignedContentTypeOID())) {
                    throw new ASN1Exception("unexcpeted OID " + signed
                            .getSignedContentTypeOID());
                }
                byte[] content = (byte[]) signed.getSignedContent().getContent();
                cardSecurity = BERParser.parse(SecurityInfos.class, content);
            } catch (CMSException exception) {
                throw new ASN1Exception("can not parse signed card Security", exception);
            }
        }
        return cardSecurity;
    }

    public Map<Class<? extends Constructed>, List<SecurityInfo>> getCardSecurityMap()
            throws IOException, ASN1Exception, ChannelException {
        // Mirrors getCardAccessMap but reads CardSecurity, and it may trigger both the file read
        // and the CMS parse on first use.
        if (cardSecurityMap == null) {
            cardSecurityMap = new HashMap<Class<? extends Constructed>, List<SecurityInfo>>();
            SecurityInfos ci = getCardSecurity();
            for (SecurityInfo securityInfo : ci.getObjects()) {
                List<SecurityInfo> list = cardSecurityMap
                        .get(securityInfo.securityInfoParam.getClass());
                if (list == null) {
                    list = new ArrayList<SecurityInfo>();
                    cardSecurityMap
                            .put(securityInfo.securityInfoParam.getClass(), list);
                }
                list.add(securityInfo);
            }
        }
        return cardSecurityMap;
    }

    /* PACE ---------------------------------------------------------------- */

    protected PACE initializePACE() throws IOException, ASN1Exception, ChannelException, CardException {
        // reader feature 0x20: the reader performs PACE itself
        if ((channel instanceof ReaderChannel) && (null != (((ReaderChannel) channel).getFeatureMap().get(ReaderChannel.FEATURE_EXECUTE_PACE)))) {
            // Taken only when the channel is a ReaderChannel and its feature map contains an entry
            // for the execute-PACE feature.
            return initializeReaderPACE();
        } else {
            // Used for plain channels and for readers without that feature; the protocol then runs
            // on the host.
            return initializeSoftwarePACE();
        }
    }

    protected PACE initializeReaderPACE() {
        pACE = new ReaderPACE(this);
        return pACE;
    }

    protected PACE initializeSoftwarePACE() throws IOException, ASN1Exception, ChannelException {
        pACE = new PACEImpl(this);
        return pACE;
    }

    @Override
    public LocalPACE getPACE() {
        return pACE;
    }

    public AuthorizationTemplate getAuthorizationTemplate() {
        return chat;
    }

    /**
     * Convenience overload that wraps the type and PIN in a PACECredential. The char array is
     * stored by reference, not copied here.
     */
    public void setPACECredentials(PacePinType type, char[] pin) {
        setPACECredentials(new PACECredential(type, pin));
    }

    public void setPACECredentials(PACECredential paceCred) {
        this.paceCred = paceCred;
    }

    public PACECredential getPACECredentials() {
        return paceCred;
    }

    /* MainProcess --------------------------------------------------------- */

    @Override
    public void generalAuthenticate() throws IOException, ASN1Exception, GeneralSecurityException, ChannelException, CardException, CertificateNotFoundException, IllegalStateException, CMSException, OperatorCreationException, TkiException {
        generalAuthenticate(getAccess());
    }

    public void generalAuthenticate(long requestedAccess) throws IOException, ASN1Exception, GeneralSecurityException, ChannelException, CardException, CertificateNotFoundException, IllegalStateException, CMSException, OperatorCreationException, TkiException {
        // Builds a template with the fixed OID, the IS role and the requested access bits.
        generalAuthenticate(new AuthorizationTemplate("0.4.0.127.0.7.3.1.2.2", AuthorizationTemplate.Role.IS, requestedAccess));
    }

    /**
     * Runs the full sequence. Each step reads state left by the earlier ones, so reordering them
     * or calling a step's doX directly breaks the chain.
     */
    public void generalAuthenticate(AuthorizationTemplate CHAT) throws IOException, ASN1Exception, GeneralSecurityException, ChannelException, CardException, CertificateNotFoundException, IllegalStateException, CMSException, OperatorCreationException, TkiException {
        // A null template falls back to the one in the terminal certificate, which throws
        // CertificateNotFoundException if no TA credentials were set.
        if (CHAT != null) {
            this.chat = CHAT;
        } else {
            this.chat = getTACertificate().getHolderAuthTempl();
        }

        initializePACE();
        pACE.doPACE();

        initializeTA();
        tA.doTA();

        // Passive authentication runs after TA and before CA; if the CardSecurity signature or the
        // subset check fails, CA is never attempted.
        doPA();

        initializeCA();
        cA.doCA();

        // Only reached when every earlier step succeeded.
        afterEAC();
    }

    /**
     * Re-selects the eID application by its AID so that data group reads that follow address the
     * right application.
     */
    public void afterEAC() throws ChannelException, IOException {
        cmds.selectByName(ECard.EID_AID, Commands.FO.FIRST_OR_ONLY, Commands.FCI.NONE);
    }

    /* TerminalAuthentication ------------------------------------------ */

    @Override
    public TerminalAuthenticationImpl initializeTA() throws IOException, ASN1Exception, ChannelException {
        // A fresh TA object per run; it calls back into this card for certificates and keys.
        tA = new TerminalAuthenticationImpl(this);
        return tA;
    }

    public TerminalAuthenticationImpl getTerminalAuthentication() {
        return tA;
    }

    @Override
    public void verifiyCertificate(CVCertificate cvc) throws UnsupportedEncodingException, ChannelException {
        cmds.mseSetDST(cvc.getAuthorityReference());
        cmds.psoVerifyCertificate(cvc.getCertificate());
    }

    public AbstractTerminalKey getTerminalKey() {
        return terminalKey;
    }

    /**
     * Rebuilds the public half from the CV certificate. EC keys pass the private key's domain
     * parameters into the conversion, while RSA keys need none.
     */
    public static KeyPair getKeyPair(PrivateKey key, CVCertificate cvCertificate) throws ASN1Exception, GeneralSecurityException {
        PublicKey publicKey = null;

        if (key instanceof ECPrivateKey) {
            publicKey = cvCertificate.getCVPublicKey().getPublicKey(((ECPrivateKey) key).getParams());
        }
        if (key instanceof RSAPrivateKey) {
            publicKey = cvCertificate.getCVPublicKey().getPublicKey();
        }

        // Any key that is neither EC nor RSA leaves publicKey null and is rejected.
        if (null == publicKey) {
            throw new GeneralSecurityException("unsupported TA key pair");
        }

        return new KeyPair(publicKey, key);
    }

    public void setTACredentials(PrivateKey key, CVCertificate terminalCVCert, CVCertificate caVerifyCert
    ) throws UnsupportedEncodingException, ASN1Exception, GeneralSecurityException {
        // Single-certificate overload that funnels into the collection variant.
        setTACredentials(key, terminalCVCert, Collections.singletonList(caVerifyCert));
    }

    public void setTACredentials(PrivateKey key, CVCertificate terminalCVCert, String directory) throws IOException, ASN1Exception, GeneralSecurityException {
        // Loads every .cvc or .cvcert file in the directory as a link or verify certificate.
        setTACredentials(key, terminalCVCert, loadCertificates(new File(directory)));
    }

    public void setTACredentials(PrivateKey key, CVCertificate terminalCVCert, Collection<CVCertificate> caLinkCerts) throws UnsupportedEncodingException, ASN1Exception, GeneralSecurityException {
        // Raw private keys are wrapped in a SimpleTerminalKey, after getKeyPair has checked that
        // they match a supported key type.
        setTACredentials(new SimpleTerminalKey(getKeyPair(key, terminalCVCert)), terminalCVCert, caLinkCerts);

    }

    public void setTACredentials(AbstractTerminalKey abstractTerminalKey, CVCertificate terminalCVCert,
                                 CVCertificate caVerifyCert
    ) throws UnsupportedEncodingException {
        setTACredentials(abstractTerminalKey, terminalCVCert, Collections.singletonList(caVerifyCert));
    }

    public void setTACredentials(AbstractTerminalKey abstractTerminalKey, CVCertificate terminalCVCert,
                                 String directory
    ) throws IOException, ASN1Exception {
        setTACredentials(abstractTerminalKey, terminalCVCert, loadCertificates(new File(directory)));
    }


    /**
     * All overloads end here. The whole certificate map is replaced, not merged, so certificates
     * from earlier calls are dropped.
     */
    public void setTACredentials(AbstractTerminalKey abstractTerminalKey,
                                 CVCertificate terminalCVCert, Collection<CVCertificate> caLinkCerts
    ) throws UnsupportedEncodingException {
        this.terminalKey = abstractTerminalKey;
        taCert = terminalCVCert;
        cvCertMap = new HashMap<String, CVCertificate>();
        for (CVCertificate cert : caLinkCerts) {
            cvCertMap.put(cert.getHolderReference(), cert);
        }
    }

    /**
     * Throws instead of returning null, which generalAuthenticate relies on when it is given no
     * template.
     */
    public CVCertificate getTACertificate() throws CertificateNotFoundException {
        if (null != taCert) {
            return taCert;
        }
        throw new CertificateNotFoundException("Terminal certificate not found.");
    }

    /**
     * Resolves a holder reference. The terminal certificate wins first; otherwise the link map is
     * consulted, and a miss or an empty map both end in CertificateNotFoundException.
     */
    public CVCertificate getCertificate(String CHR) throws IOException,
            ASN1Exception, CertificateNotFoundException {
        CVCertificate cert;

        if (CHR.equals(taCert.getHolderReference())) {
            cert = taCert;
        } else {
            if (null != cvCertMap) {
                cert = cvCertMap.get(CHR);
                if (null == cert) {
                    throw new CertificateNotFoundException("Certificate not found.");
                }
            } else {
                throw new CertificateNotFoundException("Certificate not found.");
            }
        }
        return cert;
    }

    public static Collection<CVCertificate> loadCertificates(File directory) throws IOException, ASN1Exception {
        // Filters by extension, case-insensitively. For example, "root.CVC" and "a.b.cvcert" pass,
        // while "readme" (no dot) and "x." (empty extension) do not.
        File[] files = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Find . and extract extension
                int index = name.lastIndexOf('.');
                if (0 > index) return false;
                String extension = name.substring(index + 1).toLowerCase();
                switch (extension) {
                    case "cvc":
                    case "cvcert":
                        return true;
                    default:
                        return false;
                }
            }
        });
        ArrayList<CVCertificate> result = new ArrayList<CVCertificate>();
        // Files are loaded in listFiles order, and one unreadable file aborts the whole load.
        for (File f : files) {
            result.add(loadCertificate(f));
        }
        return result;
    }

    public static CVCertificate loadCertificate(File file) throws IOException, ASN1Exception {
        logger.debug("Loading certificate from file <{}>.", file);
        CVCertificate result = FileHelper.readEncodedStream(file, CVCertificate.class);
        // The full dump is built only when trace logging is on, as the placeholder style defers
        // formatting.
        logger.trace("Certificate:\n{}", result.getCertificate().dumpToString());
        return result;
    }

    /**
     * Stream variant of the file loader; the stream is passed to FileHelper as it is.
     */
    public static CVCertificate loadCertificate(FileInputStream fileInputStream) throws IOException, ASN1Exception {
        logger.debug("Loading certificate from stream");
        CVCertificate result = FileHelper.readEncodedStream(fileInputStream, CVCertificate.class);
        logger.trace("Certificate:\n{}", result.getCertificate().dumpToString());
        return result;
    }

    /* ChipAuthentication ------------------------------------------------ */

    @Override
    public ChipAuthentication initializeCA() throws IOException, ASN1Exception, ChannelException {
        // A fresh CA object per run. It works from the state that PACE and TA left on this card.
        cA = new ChipAuthentication(this);
        return cA;
    }

    public ChipAuthentication getChipAuthentication() {
        return cA;
    }

    /* ---------------------------------------------------------------------- */

    private CMSSignedData getSignedCardSecurity() throws CMSException, IOException, ASN1Exception, ChannelException {
        // Parses the raw bytes only once; getCardSecurity and doPA share the result.
        if (null == signedCardSecurity) {
            byte[] signedCardSecurityBytes = getEncodedSignedCardSecurity();
            signedCardSecurity = new CMSSignedData(signedCardSecurityBytes);
        }
        return signedCardSecurity;
    }

    /**
     * Requires every CardAccess entry to appear, byte-identical after DER encoding, among the
     * CardSecurity entries with the same parameter class. For example, a CardAccess PACE entry
     * with a different parameter ID than any CardSecurity PACE entry fails here.
     */
    private void compareCardAccessAndCardSecurity() throws IOException, ASN1Exception, ChannelException {

        Map<Class<? extends Constructed>, List<SecurityInfo>> securityMap = getCardSecurityMap();

        SecurityInfos ci = getCardAccess();
        for (SecurityInfo aSecurityInfo : ci.getObjects()) {
            List<SecurityInfo> bSecurityInfoList = securityMap.get(aSecurityInfo.securityInfoParam.getClass());
            // A parameter class that is missing from CardSecurity fails at once, before any
            // encodings are compared.
            if (bSecurityInfoList == null) {
                throw new ChannelException("Card Access not a subset of Card Security");
            }

            boolean found = false;
            for (SecurityInfo bSecurityInfo : bSecurityInfoList) {
                // Comparing DER encodings avoids depending on equals in the ASN.1 classes.
                byte[] cardSecurityEncoded = DEREncoder.encode(bSecurityInfo);
                byte[] cardAccessEncoded = DEREncoder.encode(aSecurityInfo);
                if (Arrays.equals(cardSecurityEncoded, cardAccessEncoded)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new ChannelException("Card Access not a subset of Card Security");
            }
        }
    }

    /* Passive Authentication */

    public void setPACredentials(PaConfig paConfig) {
        paCredentials = paConfig;
    }

    @Override
    public void doPA() throws ASN1Exception, IOException, ChannelException, CertStoreException, InvalidAlgorithmParameterException, CertPathBuilderException, NoSuchAlgorithmException,
            NoSuchProviderException, CertificateException, CertPathValidatorException, OperatorCreationException {
        try {
            // Only the first signer in the CMS structure is examined.
            SignerInformation signerInfo = getSignedCardSecurity().getSignerInfos().getSigners().toArray(new SignerInformation[0])[0];
            // A certificate must match whichever the signer id holds: the subject key identifier
            // (DER-encoded, as the selector takes it), or issuer and serial number.
            X509CertSelector selector = new X509CertSelector();
            byte[] subjectKeyIdentifier = signerInfo.getSID().getSubjectKeyIdentifier();
            selector.setSubjectKeyIdentifier(null == subjectKeyIdentifier ? null : new DEROctetString(subjectKeyIdentifier).getEncoded());
            if (null != signerInfo.getSID().getIssuer()) {
                selector.setIssuer(new X500Principal(signerInfo.getSID().getIssuer().getEncoded()));
            }
            selector.setSerialNumber(signerInfo.getSID().getSerialNumber());
            // Signer certificates are searched only in the configured intermediate store, not
            // inside the CMS structure itself.
            Collection<? extends Certificate> signerCertificateList = paCredentials.getIntermediateCertificates().getCertificates(selector);
            if (signerCertificateList.isEmpty()) {
                throw new ChannelException("no DS certificate found");
            }
            // When several certificates match, the first one returned by the store is used and a
            // warning is logged.
            if (signerCertificateList.size() > 1) {
                logger.warn("found more than one DS certificate");
            }
            X509Certificate dsCertificate = (X509Certificate) signerCertificateList.iterator().next();

            // Validates the signer certificate against the configured PA trust setup before its
            // key is used.
            paCredentials.verify(dsCertificate);

            // Checks the CardSecurity signature with the signer certificate's key, using Bouncy
            // Castle digest calculators.
            if (!signerInfo.verify(new JcaSignerInfoVerifierBuilder(new BcDigestCalculatorProvider()).build(dsCertificate))) {
                throw new ChannelException("Singnature of card is wrong");
            }

        } catch (CMSException exception) {
            throw new ASN1Exception(exception);
        }

        // Runs only after the signature checks pass, so the subset test compares CardAccess
        // against verified content.
        compareCardAccessAndCardSecurity();
    }

    /**
     * Copies the domain parameters p, q and g and the public value from the key info into a DH
     * public-key data object, each as an unsigned integer, tagged with the given algorithm OID.
     */
    public static ASN1Object decodePublicKeyDO(ObjectIdentifier restrictedIdentifierAlgorithm, DHPublicKeyInfo publicKey) throws ASN1Exception, IOException {
        DHPublicKeyDO dhPublicKey = new DHPublicKeyDO();
        dhPublicKey.objectIdentifier = restrictedIdentifierAlgorithm;
        dhPublicKey.primeModulus = new UnsignedInteger(publicKey.algorithm.parameters.p.getBigInteger());
        dhPublicKey.order = new UnsignedInteger(publicKey.algorithm.parameters.q.getBigInteger());
        dhPublicKey.generator = new UnsignedInteger(publicKey.algorithm.parameters.g.getBigInteger());
        dhPublicKey.publicValue = new UnsignedInteger(publicKey.subjectPublicKey.inner.getBigInteger());
        return dhPublicKey;
    }

    /**
     * Diagnostic restricted identification run that dumps its inputs and logs the result instead
     * of returning it. It uses the first RI entry in CardSecurity.
     */
    public void testRI(DHPublicKeyInfo publicKey) throws IOException, ASN1Exception, ChannelException, CMSException {
        SecurityInfo securityInfo = getCardSecurityMap().get(RestrictedIdentificationInfoParam.class).get(0);
        securityInfo.dump();
        RestrictedIdentificationInfoParam param = (RestrictedIdentificationInfoParam) securityInfo.securityInfoParam;

        // Selects the eID application itself, unlike identify, which relies on the current
        // selection.
        cmds.selectByName(ECard.EID_AID, Commands.FO.FIRST_OR_ONLY, Commands.FCI.NONE);

        ATforCAorRI at = new ATforCAorRI();
        at.mechanismReference = securityInfo.protocol;
        // The key ID from the RI parameters picks which card key the MSE Set AT addresses.
        at.privateKeyReference = param.params.keyId;

        cmds.mseSetAT(Commands.ATParam.INTERNAL, at.getEncoded());

        DynamicAuthenticationData dad = new DynamicAuthenticationData();
        ASN1Object publicKeyDO = decodePublicKeyDO(securityInfo.protocol, publicKey);
        // The public key object is retagged so that it nests under the dynamic authentication data
        // under this tag.
        ParsedTag tag = new ParsedTag(0xa0);
        publicKeyDO.setDynamicTag(tag);

        dad.getObjects().add(publicKeyDO);
        dad.dump();


        // The third argument is passed to generalAuthenticate as the response length.
        byte[] result = cmds.generalAuthenticate(false, DEREncoder.encode(dad), 256);

        DynamicAuthenticationData dadr = BERParser.parse(DynamicAuthenticationData.class, result);
        GenericPrimitive ri = (GenericPrimitive) dadr.getObjects().get(0);
        // Only the first response object is checked, and it must carry this tag; any other tag is
        // rejected.
        if (ri.getDynamicTag().getTagCode() != 0x81) {
            throw new IOException("unexpected tag in CA response");
        }

        logger.debug("RI :{}", Hex.encodeLazy(ri.getValue(), " "));

        logger.debug("RI Selected");
    }

    /**
     * Same exchange as testRI, but the caller supplies the already encoded public-key object and
     * receives the value bytes of the tagged response.
     */
    public byte[] identify(byte[] data) throws IOException, ASN1Exception, ChannelException, CMSException {

        SecurityInfo securityInfo = getCardSecurityMap().get(RestrictedIdentificationInfoParam.class).get(0);
        RestrictedIdentificationInfoParam param = (RestrictedIdentificationInfoParam) securityInfo.securityInfoParam;

        ATforCAorRI at = new ATforCAorRI();
        at.mechanismReference = securityInfo.protocol;
        at.privateKeyReference = param.params.keyId;

        cmds.mseSetAT(Commands.ATParam.INTERNAL, at.getEncoded());

        DynamicAuthenticationData dad = new DynamicAuthenticationData();
        // The input is parsed generically, so any well-formed BER object is sent after retagging,
        // with no check of its content.
        ASN1Object publicKeyDO = BERParser.parse(ASN1Object.class, data);
        ParsedTag tag = new ParsedTag(0xa0);
        publicKeyDO.setDynamicTag(tag);

        dad.getObjects().add(publicKeyDO);
        dad.dump();


        byte[] result = cmds.generalAuthenticate(false, DEREncoder.encode(dad), 256);

        DynamicAuthenticationData dadr = BERParser.parse(DynamicAuthenticationData.class, result);
        GenericPrimitive ri = (GenericPrimitive) dadr.getObjects().get(0);
        if (ri.getDynamicTag().getTagCode() != 0x81) {
            throw new IOException("unexpected tag in CA response");
        }

        return ri.getValue();
    }

    /**
     * Reads four elementary files from the current selection, each a constructed object whose
     * first child is primitive. The first three values are decoded as ISO-8859-1 text and the last
     * as hex; each is also printed to stderr.
     */
    public List<String> testAuthentication() throws IOException, ASN1Exception, ChannelException {
        List<String> returnList = new ArrayList<String>();

        cmds.selectEF(0x104, Commands.FCI.NONE);
        byte[] data = cmds.readBinaryAll();
        GenericPrimitive gc = (GenericPrimitive) BERParser.parse(GenericConstructed.class, data).getObjects().get(0);
        returnList.add(new String(gc.getValue(), "ISO-8859-1"));
        System.err.println(new String(gc.getValue(), "ISO-8859-1"));

        cmds.selectEF(0x105, Commands.FCI.NONE);
        data = cmds.readBinaryAll();
        gc = (GenericPrimitive) BERParser.parse(GenericConstructed.class, data).getObjects().get(0);
        returnList.add(new String(gc.getValue(), "ISO-8859-1"));
        System.err.println(new String(gc.getValue(), "ISO-8859-1"));

        cmds.selectEF(0x108, Commands.FCI.NONE);
        data = cmds.readBinaryAll();
        gc = (GenericPrimitive) BERParser.parse(GenericConstructed.class, data).getObjects().get(0);
        returnList.add(new String(gc.getValue(), "ISO-8859-1"));
        System.err.println(new String(gc.getValue(), "ISO-8859-1"));

        cmds.selectEF(0x112, Commands.FCI.NONE);
        data = cmds.readBinaryAll();
        gc = (GenericPrimitive) BERParser.parse(GenericConstructed.class, data).getObjects().get(0);
        returnList.add(Hex.encode(gc.getValue()));
        System.err.println(Hex.encode(gc.getValue()));

        return returnList;
    }

    /**
     * Encodes the OID in DER and asks the card to verify the matching auxiliary data item.
     */
    public void verify(String oid) throws IOException, ASN1Exception, ChannelException {
        ObjectIdentifier identifier = new ObjectIdentifier(oid);
        cmds.verifyAuthenticatedAuxiliaryData(DEREncoder.encode(identifier));
    }

    /**
     * @return the auxiliaryData
     */
    public Authentication getAuxiliaryData() throws IOException, ASN1Exception {
        // Returns null until addAuxiliaryData has been called at least once.
        return auxiliaryData;
    }

    /**
     * Only the value bytes of the primitive are copied into the template; its tag is dropped.
     * Repeated OIDs are appended again, not replaced.
     */
    public void addAuxiliaryData(String oid, GenericPrimitive data) throws IOException, ASN1Exception {
        DiscretionaryDataTemplate ddt = new DiscretionaryDataTemplate();
        ddt.oid = new ObjectIdentifier(oid);
        ddt.data = new DiscretionaryData(data.getValue());
        if (auxiliaryData == null) {
            auxiliaryData = new Authentication();
        }
        auxiliaryData.getObjects().add(ddt);
    }

    /**
     * @return the certificateDescription
     */
    public byte[] getCertificateDescription() {
        return certificateDescription;
    }

    /**
     * @param certificateDescription the certificateDescription to set
     */
    public void setCertificateDescription(byte[] certificateDescription) {
        this.certificateDescription = certificateDescription;
    }

    /**
     * Because & binds tighter than |, the file ID is 0x0100 | (number & 0xff). For example, number
     * 5 gives 0x0105, and 0x1ff keeps only 0xff, giving 0x01ff.
     */
    public byte[] readDG(int number) throws ChannelException, IOException,
            ASN1Exception {
        cmds.selectEF(0x0100 | number & 0xff, Commands.FCI.NONE);
        byte[] data = cmds.readBinaryAll();
        // A data group is expected to be one constructed wrapper whose first child is the
        // primitive that holds the value.
        GenericConstructed gc = BERParser.parse(GenericConstructed.class, data);
        return ((GenericPrimitive) gc.getObjects().get(0)).getValue();
    }

    public String readStringDG(int number) throws ChannelException, IOException,
            ASN1Exception {
        // The value bytes are decoded as UTF-8.
        return new String(readDG(number), "UTF-8");
    }

    public Date readDateDG(int number) throws ChannelException, IOException,
            ASN1Exception, ParseException {
        String date = readStringDG(number);
        // The shared formatter is locked so that concurrent callers do not parse through it at the
        // same time.
        synchronized (EIDDate.DATE_FORMAT) {
            return EIDDate.DATE_FORMAT.parse(date);
        }
    }

    public Place readPlaceDG(int number) throws ChannelException, IOException,
            ASN1Exception, ParseException {
        // Uses the same file ID mapping as readDG, but keeps the nested structure instead of
        // taking one primitive.
        cmds.selectEF(0x0100 | number & 0xff, Commands.FCI.NONE);
        byte[] data = cmds.readBinaryAll();

        BERParser parser = new BERParser(data);
        Parser childParser = BERParser.parse(data).getChildParser();
        // The first child inside the outer wrapper is decoded as a Place object.
        Place place = childParser.read().newASN1Object(Place.class);
        // The child parser is closed before the outer one.
        childParser.close();
        parser.close();
        return place;

    }

    /**
     * @return the access
     */
    public long getAccess() {
        // Read by the no-argument generalAuthenticate to build its authorization template.
        return access;
    }

    /**
     * @param access the access to set
     */
    public void setAccess(long access) {
        this.access = access;
    }
}
