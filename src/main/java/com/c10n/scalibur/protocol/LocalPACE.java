/*
 * Remote interface that returns the IDicc bytes and the certificate authority references as
 * strings.
 */
package com.c10n.scalibur.protocol;

public interface LocalPACE {
	
	@MethodId(0)
	byte[] getIDicc();
	
	@MethodId(1)
	String[] getCertificateAuthorityReferences();

}
