package com.c10n.scalibur.sam.card;

import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.ASN1Integer;
import com.c10n.asn1.universal.Sequence;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.sam.card.kobj.Asn1KeyObject;
import com.c10n.scalibur.sam.card.kobj.GleuluidKeyObject;

/**
 * this class allows to be transformed to ASN.1 according to the <i>Config Data</i> file data structure.
 *
 */
@Tag(48)
public class ConfigDataFile extends Sequence {
    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = -2528519218391204392L;

    /** the cards serial number. */
    public ASN1Integer serial;
    /** the eID authentication keypair. */
    public Asn1KeyObject eIDKey;
    /** the ICAO mutual authentication key pair. */
    public Asn1KeyObject icaoKey;

    /**
     * create empty instance.
     */
    public ConfigDataFile() {
    }

    /**
     * create a new instance with the given data.
     *
     * @param serial the serial number.
     * @param eIDKey the eID keyobject.
     * @param icaoKey the ICAO keyobject.
     * @throws ChannelException if an error occurs while accessing the key data.
     */
    public ConfigDataFile(int serial, GleuluidKeyObject eIDKey, GleuluidKeyObject icaoKey) throws ChannelException {
        // Stored as an ASN.1 INTEGER; loadConfigData() reads it back with getInt().
        this.serial = new ASN1Integer(serial);
        // Wrapping reads the key data from the card object, which is why this constructor can
        // throw ChannelException.
        this.eIDKey = new Asn1KeyObject(eIDKey);
        this.icaoKey = new Asn1KeyObject(icaoKey);
    }
}
