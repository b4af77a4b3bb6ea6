package com.c10n.scalibur.sam.card;

import com.c10n.asn1.ASN1Exception;
import com.c10n.cvcert.CVCertificate;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.card.Asn1File;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.profile.EfFile;
import com.c10n.scalibur.profile.Pin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class provides access to a {@link SequenceOfCVCertificates} file.
 */
public class CertificatesFile extends Asn1File<SequenceOfCVCertificates> {
    final Logger logger = LoggerFactory.getLogger(CertificatesFile.class);

    GleuluidCard ctx = null;

    /**
     * create file object.
     *
     * @param ctx the {@link GleuluidCard card object}.
     * @param file the {@link EfFile}.
     * @param userPin a {@link Pin} for the file.
     * @param soPin a second {@link Pin} for the file.
     */
    public CertificatesFile(GleuluidCard ctx, EfFile file, Pin userPin, Pin soPin) {
        super(ctx,  file, SequenceOfCVCertificates.class, userPin, soPin);
        this.ctx = ctx;
    }

    /**
     * read and return all certificates from the certificates file.
     *
     * @param cred a {@link PinCallback} for the file credentials.
     * @return a {@link List} of all {@link CVCertificate}s.
     * @throws ChannelException if an error occurs.
     */
    public List<CVCertificate> getCertificates(PinCallback cred) throws ChannelException {
        return this.read(cred).getCertificates();
    };

    /**
     * adds the given {@link CVCertificate} to the certificates file.
     *
     * @param valueCallback a {@link PinCallback} with the file credentials.
     * @param credentials a {@link PinCallback} to unlock the write flag of the file.
     * @param cert a {@link CVCertificate} to write.
     * @throws ChannelException if an error occurs.
     */
    public void addCertificate(PinCallback valueCallback, PinCallback credentials, CVCertificate cert) throws ChannelException {
        // Read-modify-write of the whole file. getCertificates() is overridable, and in a caching
        // subclass this returns the cached list, so the add changes the cache as well.
        List<CVCertificate> certificates = this.getCertificates(valueCallback);
        certificates.add(cert);
        try {
            // The full sequence is re-encoded and written with the write credential; encoding
            // failures surface as ChannelException like channel errors.
            this.write(credentials, new SequenceOfCVCertificates(certificates));
        } catch (IOException | ASN1Exception e) {
            throw new ChannelException(e);
        }
    };

    /**
     * remove the given {@link CVCertificate} from the certificates file.
     *
     * @param valueCallback a {@link PinCallback} for the file credentials.
     * @param credentials a {@link PinCallback} to unlock the write flag of the file.
     * @param cert a {@link CVCertificate} to remove.
     * @throws ChannelException if an error occurs.
     */
    public void deleteCertificate(PinCallback valueCallback, PinCallback credentials, CVCertificate cert) throws ChannelException {
        List<CVCertificate> certificates = this.getCertificates(valueCallback);
        // List.remove uses equals() and drops only the first match; if the certificate is absent,
        // the unchanged list is still written back.
        certificates.remove(cert);
        try {
            this.write(credentials, new SequenceOfCVCertificates(certificates));
        } catch (IOException | ASN1Exception e) {
            throw new ChannelException(e);
        }
    };

    /**
     * delete all certificates from the file.
     *
     * @param cred a {@link PinCallback} for the file credentials.
     * @throws ChannelException if an error occurs.
     */
    public void deleteAllCertificate(PinCallback cred) throws ChannelException {
        // Nothing is read first, so only the write credential is needed; the file ends up holding
        // an empty sequence.
        List<CVCertificate> certificates = new ArrayList<>();
        try {
            this.write(cred, new SequenceOfCVCertificates(certificates));
        } catch (IOException | ASN1Exception e) {
            throw new ChannelException(e);
        }
    };

}
