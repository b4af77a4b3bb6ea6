package com.c10n.scalibur.tr3110;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.tr3110.ChipAuthenticationDomainParameterInfoParam;
import com.c10n.asn1.tr3110.OIDs;
import com.c10n.asn1.tr3110.SecurityInfo;
import com.c10n.asn1.x9.ECDSASigValue;
import com.c10n.cvcert.CVCertificate;
import com.c10n.scalibur.CertificateNotFoundException;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.Commands;
import com.c10n.scalibur.ECard;
import com.c10n.scalibur.protocol.RemoteTA;
import com.c10n.scalibur.tki.TkiException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Terminal authentication version 2 (BSI TR-03110): sends the terminal's certificate chain to
 * the card, then proves the possession of the terminal key by signing the card's challenge. The
 * ephemeral key pair made here is used again by chip authentication.
 * <p>
 * doTA uses only the methods of {@link RemoteTA}, so that a subclass can answer them remotely.
 */
public class TerminalAuthenticationImpl extends SharedAlgorithms implements RemoteTA {

    private ECard ecard;
    private KeyPair ephemeralKeyPair = null;

    public TerminalAuthenticationImpl(ECard ecard) {
        this.ecard = ecard;
    }

    public void doTA() throws IOException, ASN1Exception, GeneralSecurityException,
            ChannelException, CertificateNotFoundException, TkiException {
        Commands cmds = ecard.getCommands();

        // 1. the chain from the card's trust point down to the terminal certificate
        verifyCertificateChain(ecard.getPACE().getCertificateAuthorityReferences());

        // 2. MSE:Set AT with the terminal's key and ephemeral public key
        CVCertificate terminalCertificate = getTerminalCertificate();
        ATforTA at = new ATforTA();
        at.mechanismReference = terminalCertificate.getCVPublicKey().objectIdentifier;
        at.keyReference = new GenericPrimitive(0x83,
                terminalCertificate.getHolderReference().getBytes("ISO-8859-1"));
        at.auxiliaryData = getAuxiliaryData();
        at.ephemeralPublicKey = new GenericPrimitive(0x91, compressEphemeralPublicKey());
        cmds.mseSetAT(Commands.ATParam.EXTERNAL, at.getEncoded());

        // 3. the challenge of the card, signed by the terminal
        byte[] challenge = cmds.getChallenge(8);
        cmds.externalAuthenticate(sign(challenge));
    }

    private byte[] compressEphemeralPublicKey() throws GeneralSecurityException, IOException, ASN1Exception {
        PublicKey publicKey = getEphemeralPublicKey();
        return compressPublicKey(publicKey, publicKey instanceof ECPublicKey ? "ECDH" : "DH");
    }

    /**
     * Walks up from the terminal certificate until a certificate is issued by one of the given
     * authority references, then sends the chain top-down, the terminal certificate last.
     */
    @Override
    public void verifyCertificateChain(String[] certRefs) throws GeneralSecurityException,
            ChannelException, IOException, ASN1Exception, CertificateNotFoundException {
        List<String> trusted = Arrays.asList(certRefs);
        List<CVCertificate> chain = new ArrayList<CVCertificate>();
        CVCertificate certificate = getTerminalCertificate();
        chain.add(certificate);
        while (!trusted.contains(certificate.getAuthorityReference())) {
            certificate = ecard.getCertificate(certificate.getAuthorityReference());
            if (chain.contains(certificate)) {
                throw new CertificateNotFoundException("no certificate chain to "
                        + Arrays.toString(certRefs));
            }
            chain.add(certificate);
        }
        Collections.reverse(chain);
        for (CVCertificate cert : chain) {
            ecard.verifiyCertificate(cert);
        }
    }

    /**
     * Signs ID_PICC || r_PICC || Comp(ephemeral public key) [|| auxiliary data] with the terminal
     * key. An ECDSA signature is returned as plain r || s.
     */
    @Override
    public byte[] sign(byte[] challenge) throws GeneralSecurityException, ASN1Exception, IOException,
            ChannelException, CertificateNotFoundException, TkiException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(ecard.getPACE().getIDicc());
        message.write(challenge);
        message.write(compressEphemeralPublicKey());
        ASN1Object auxiliaryData = getAuxiliaryData();
        if (null != auxiliaryData) {
            message.write(DEREncoder.encode(auxiliaryData));
        }

        CVCertificate terminalCertificate = getTerminalCertificate();
        byte[] signature = ecard.getTerminalKey().sign(message.toByteArray(), terminalCertificate);
        if (terminalCertificate.getCVPublicKey().objectIdentifier.toString().startsWith(OIDs.id_TA_ECDSA)) {
            PublicKey publicKey = ecard.getTerminalKey().getPublicKey(terminalCertificate);
            signature = new ECDSASigValue(signature).getPlainSignature(((ECPublicKey) publicKey).getParams());
        }
        return signature;
    }

    /**
     * One key pair, made on first use on the chip authentication domain parameters of the card.
     */
    @Override
    public PublicKey getEphemeralPublicKey() throws GeneralSecurityException, IOException, ASN1Exception {
        return getEphemeralKeyPair().getPublic();
    }

    public PrivateKey getEphemeralPrivateKey() throws GeneralSecurityException, IOException, ASN1Exception {
        return getEphemeralKeyPair().getPrivate();
    }

    private KeyPair getEphemeralKeyPair() throws GeneralSecurityException, IOException, ASN1Exception {
        if (null == ephemeralKeyPair) {
            AlgorithmParameterSpec spec = getDomainParameter();
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    spec instanceof ECGenParameterSpec ? "ECDH" : "DH", "BC");
            generator.initialize(spec);
            ephemeralKeyPair = generator.generateKeyPair();
        }
        return ephemeralKeyPair;
    }

    /**
     * Only standardized domain parameters are accepted, as for PACE.
     */
    protected AlgorithmParameterSpec getDomainParameter() throws GeneralSecurityException, IOException, ASN1Exception {
        try {
            List<SecurityInfo> infos = ecard.getCardAccessMap().get(ChipAuthenticationDomainParameterInfoParam.class);
            if (null != infos) {
                ChipAuthenticationDomainParameterInfoParam param
                        = (ChipAuthenticationDomainParameterInfoParam) infos.get(0).securityInfoParam;
                if (OIDs.standardizedDomainParameters.equals(param.domainParameter.algorithm.toString())) {
                    return getStandardDomainParameter(
                            new java.math.BigInteger(((GenericPrimitive) param.domainParameter.parameters).getValue()).intValue());
                }
            }
        } catch (ChannelException e) {
            throw new IOException(e);
        }
        throw new InvalidParameterSpecException("CA domain parameters might be unsafe.");
    }

    @Override
    public ASN1Object getAuxiliaryData() throws IOException, ASN1Exception {
        return ecard.getAuxiliaryData();
    }

    @Override
    public CVCertificate getTerminalCertificate() throws CertificateNotFoundException {
        return ecard.getTACertificate();
    }

    @Override
    public int getCipherStrength() {
        return -1;
    }

    @Override
    public String getCipherAlgorithm() {
        return null;
    }

    @Override
    public String getProtocolOID() {
        try {
            return getTerminalCertificate().getCVPublicKey().objectIdentifier.toString();
        } catch (CertificateNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
