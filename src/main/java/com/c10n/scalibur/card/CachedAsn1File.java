/*
 * Asn1File that keeps the last object read or written and returns it without touching the card
 * until clear empties the cache.
 */
package com.c10n.scalibur.card;

import com.c10n.asn1.ASN1Object;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.profile.EfFile;
import com.c10n.scalibur.profile.Pin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedAsn1File <T extends ASN1Object> extends Asn1File<T> {
	final Logger logger = LoggerFactory.getLogger(CachedAsn1File.class);
	private T data = null;
	public CachedAsn1File(AbstractCard parent, EfFile file, Class<T> c, Pin readPin, Pin writePin) {
		super(parent, file, c, readPin, writePin);
	}
	
	@Override
	public T read(PinCallback pc) throws ChannelException {
		// A cached value is returned with no PIN check or card access.
		if (null == data)
			data = super.read(pc);
		return data;
	}
	
	@Override
	public T read() throws ChannelException {
		if (null == data)
			data = super.read();
		return data;
	}
	
	@Override
	public void write(PinCallback pc, T data) throws ChannelException {
		// The value is stored only after super.write returns, so a failed write keeps the old
		// cached value.
		super.write(pc, data);
		this.data = data;
	}

	public void clear() {
		data = null;
	}
}
