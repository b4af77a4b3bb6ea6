package com.c10n.scalibur.sam.card;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.universal.OctetString;
import com.c10n.asn1.universal.SequenceOf;
import com.c10n.cvcert.CVCertificate;
import com.c10n.utilities.coder.Hex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class represents a sequence of CVCertificates, as used in the
 * TrustAnchorsFile and CvCertificatesFile.
 */
public class SequenceOfCVCertificates extends SequenceOf<OctetString> {
    final static Logger logger = LoggerFactory.getLogger(SequenceOfCVCertificates.class);

    private static final long serialVersionUID = 5714952344286290449L;

    /**
     * create an empty instance.
     */
    public SequenceOfCVCertificates() {
        // Each certificate is held as an OCTET STRING of its encoding, not as a parsed structure.
        super(OctetString.class);
    }

    /**
     * create an instance with the given List of {@link CVCertificate}s.
     *
     * @param certs the {@link CVCertificate}s to add to the list.
     * @throws IOException if an error occurs during encoding.
     * @throws ASN1Exception if an error occurs during encoding.
     */
    public SequenceOfCVCertificates(List<CVCertificate> certs) throws IOException, ASN1Exception {
        super(OctetString.class);
        List<OctetString> list = this.getObjects();
        for (CVCertificate cert : certs) {
            // Certificates are encoded in list order, so the file keeps the order of the given
            // list.
            list.add(new OctetString(cert.getEncoded()));
        }
    }

    /**
     * get all contained certificates.
     *
     * @return an {@link ArrayList} of contained {@link CVCertificate}s.
     */
    public ArrayList<CVCertificate> getCertificates() {
        // Entries that fail to parse are logged and skipped, so the result can be shorter than the
        // stored sequence. Every entry is also logged as hex at debug level.
        ArrayList<CVCertificate> ret = new ArrayList<>(this.getObjects().size());
        for (OctetString os : this.getObjects()) {
            logger.debug("CVCertificate: {}", Hex.encode(os.getValue()));
            try {
                CVCertificate cvc = new CVCertificate(os.getValue());
                ret.add(cvc);
            } catch (ASN1Exception | IOException e) {
                logger.error("unable to parse certificate", e);
            }
        }
        return ret;
    }
}
