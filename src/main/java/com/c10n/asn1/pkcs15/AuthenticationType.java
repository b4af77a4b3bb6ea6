package com.c10n.asn1.pkcs15;

public class AuthenticationType extends BaseTypeChoice<AuthenticationObject> {
	/**
	 * Entries are tried in order. The PIN entry wins when both match, and the ellipsis flag stops
	 * parse from calling the overlap ambiguous.
	 */
	public static Entry[] mapping = {
		new Entry(AuthenticationObject_PinAttributes.class),
		// unknown types must be last and therefore must come with the ellipsis flag
		new Entry(AuthenticationObject_Other.class, false, true)
	};

	@Override
	public Class<AuthenticationObject> getBaseType() {
		return AuthenticationObject.class;
	}
}
