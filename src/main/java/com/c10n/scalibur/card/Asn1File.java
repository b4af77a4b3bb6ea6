/*
 * Reads and writes one elementary file on the card as an ASN.1 object of a fixed type, BER-parsed
 * on read and DER-encoded on write. The PIN-taking read and write open an exclusive session that
 * resets on close. They verify the matching PIN through the Spe from useSpe or with a value from
 * the callback, then call the plain read or write, which perform no PIN step of their own.
 */
package com.c10n.scalibur.card;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.parser.BERParser;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.SmartCardEFInputStream;
import com.c10n.scalibur.card.pin.IgnoreSpePinCallback;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.profile.EfFile;
import com.c10n.scalibur.profile.Pin;
import com.c10n.scalibur.profile.Spe;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Asn1File <T extends ASN1Object> extends Operation {
	final Logger logger = LoggerFactory.getLogger(Asn1File.class);

	private Class<T> type;
	private EfFile file;
	
	Pin readPin;
	Pin writePin;

	public Asn1File(AbstractCard parent, EfFile file, Class<T> type, Pin readPin, Pin writePin) {
		super(parent);
		this.file = file;
		this.type = type;
		this.readPin = readPin;
		this.writePin = writePin;
	}
	
	public T read(PinCallback pc) throws ChannelException {
		// Passing true makes closing this call AbstractCard.reset, which reconnects to the card.
		try (AbstractCard.Exclusive e = ctx.exclusive(true)) {
			if (null != readPin) {
				Spe spe = useSpe(readPin);
				// The callback path is taken when the callback asks to ignore Spe, when no Spe is
				// available, or when it cannot verify.
				if( pc instanceof IgnoreSpePinCallback || null == spe || !spe.isVerifySupported() ) {
					// The lock is released without reset while getPin runs, so other users can
					// reach the card while the callback waits, and it is taken again before
					// verifying.
					e.end(false);
					try (PinCallback.PinValue pin = pc.getPin()) {
						e.begin(true);
						if (null != pin) {
							logger.debug("verify readPIN");
							readPin.verify(pin.getValue());
						}
					} catch(SCaliburException ex) {
						throw new ChannelException(ex);
					}
				} else {
					logger.debug("verify readPIN with SPE");
					spe.verify();
				}
			}
			return read();
		} catch(RuntimeException | ChannelException t) {
			// Runtime and channel exceptions pass through unchanged; any other exception is
			// wrapped in ChannelException.
			throw t;
		} catch (Exception t) {
			throw new ChannelException(t);
		}
	}

	/**
	 * Read the file.
	 * 
	 * @return The content of the file.
	 * @throws ChannelException If no channel can be established.
	 */
	public T read() throws ChannelException {
		SmartCardEFInputStream source = new SmartCardEFInputStream(ctx.getProfile().getCommands(), file);
		// The file is selected before BERParser.parse starts reading from the stream.
		file.select();
		try {
			return BERParser.parse(type, source);
		} catch (IOException | ASN1Exception ex) {
			logger.error("unable to read data", ex);
			throw new ChannelException(ex);
		}
	}

	public void write(PinCallback pc, T object) throws ChannelException {
		try (AbstractCard.Exclusive e = ctx.exclusive(true)) {
			if (null != writePin) {
				Spe spe = useSpe(writePin);
				if( pc instanceof IgnoreSpePinCallback || null == spe || !spe.isVerifySupported() ) {
					// A null callback skips the PIN step and goes straight to the write.
					if (null != pc) {
						e.end(false);
						try (PinCallback.PinValue pin = pc.getPin()) {
							e.begin(true);
							// A null PIN skips verification, as on the read path.
							if (null != pin) {
								logger.debug("verify writePIN");
								writePin.verify(pin.getValue());
							}
						} catch(SCaliburException ex) {
							throw new ChannelException(ex);
						}
					}
				} else {
					logger.debug("verify writePIN with SPE");
					spe.verify();						
				}
			}
			write(object);
		} catch(RuntimeException | ChannelException t) {
			throw t;
		} catch (Exception e) {
			throw new ChannelException(e);
		}
	}

	
	/**
	 * Encodes the whole object first, so an encoding failure leaves the file untouched; only then
	 * does it select the file and overwrite it with updateBinaryAll.
	 */
	public void write(T object) throws ChannelException {
		byte[] data;
		try{
			data = DEREncoder.encode(object);
		} catch(IOException | ASN1Exception e) {
			throw new ChannelException(e);
		}

		file.select();
		ctx.getProfile().getCommands().updateBinaryAll(data);
	}
}
