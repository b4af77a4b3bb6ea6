package com.c10n.scalibur.ngeid.profile;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.profile.CardPath;
import com.c10n.scalibur.profile.IsoFingerprint;
import com.c10n.scalibur.profile.ProfileContext;

/**
 * The match-on-card fingerprint of one enrolled finger. It holds the
 * biometric subtype of that finger, so a reset only needs the new reference
 * minutiae.
 */
public class Fingerprint extends IsoFingerprint {

	int subtype;

	public Fingerprint(ProfileContext ctx, CardPath path, boolean local, int authId, int minMinutiae,
			int maxMinutiae, int subtype) {
		super(ctx, path, local, authId, minMinutiae, maxMinutiae);
		this.subtype = subtype;
	}

	/**
	 * Replaces the reference minutiae of this finger.
	 *
	 * @param minutiae the new reference minutiae
	 * @throws ChannelException
	 */
	public void reset(byte[] minutiae) throws ChannelException {
		reset(minutiae, subtype);
	}
}
