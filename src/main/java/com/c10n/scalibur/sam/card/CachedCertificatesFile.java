package com.c10n.scalibur.sam.card;

import com.c10n.cvcert.CVCertificate;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.profile.EfFile;
import com.c10n.scalibur.profile.Pin;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class implements a certificates file. it will read the file from a {@link GleuluidCard} and cache its certificates, saving successive round-trips.
 */
public class CachedCertificatesFile extends CertificatesFile {
    final Logger logger = LoggerFactory.getLogger(CachedCertificatesFile.class);

    GleuluidCard ctx = null;
    private List<CVCertificate> certificates = null;

    public CachedCertificatesFile(GleuluidCard ctx, EfFile file, Pin userPin, Pin soPin) {
        super(ctx,  file,  userPin,  soPin);
    }

    @Override
    public List<CVCertificate> getCertificates(PinCallback cred) throws ChannelException {
        // A null cache means nothing has been read since creation or the last clear(), so the file
        // is read from the card once and the same list instance is kept.
        if (null == certificates) {
            certificates = this.read(cred).getCertificates();
        }
        return certificates;
    };

    @Override
    public void addCertificate(PinCallback valueCallback, PinCallback credentials, CVCertificate cert) throws ChannelException {
        // the super call works on the cached list returned by getCertificates(), so it already holds the new certificate.
        try {
            super.addCertificate(valueCallback, credentials, cert);
        } catch (ChannelException | RuntimeException e) {
            // the write failed, so the list no longer matches the card: it is read again next time
            certificates = null;
            throw e;
        }
    };

    @Override
    public void deleteCertificate(PinCallback valueCallback, PinCallback credentials, CVCertificate cert) throws ChannelException {
        // The super call removes the certificate from the cached list returned by getCertificates().
        try {
            super.deleteCertificate(valueCallback, credentials, cert);
        } catch (ChannelException | RuntimeException e) {
            certificates = null;
            throw e;
        }
    };
    public void deleteAllCertificates(PinCallback cred) throws ChannelException {
        super.deleteAllCertificate(cred);
        // The super call writes an empty file without reading first, so the cache may still be
        // unloaded here.
        if (null != certificates) {
            certificates.clear();
        }
    };
    /**
     * clear the cached certificates.
     */
    public void clear() {
        // Forces the next getCertificates() to read from the card again; the card calls this after
        // every connect.
        certificates = null;
    }
}
