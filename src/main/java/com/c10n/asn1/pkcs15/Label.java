package com.c10n.asn1.pkcs15;

import com.c10n.asn1.universal.UTF8String;

import java.io.IOException;

public class Label extends UTF8String {
	/**
	 * This leaves the value unset. The String constructor may throw IOException.
	 */
	public Label() {
		// new object without label value
	}
	
	public Label(String label) throws IOException {
		super(label);
	}
}
