package com.c10n.scalibur.tr3110;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.bouncycastle.operator.OperatorCreationException;

/**
 * This class contains various configuration settings related to peer authentication.
 *
 */
public class PaConfig {
	
	private Set<TrustAnchor> trustAnchors = null;
	private CertStore intermediateCertificates = null;
	/**
	 * Revocation checking is on unless the three-argument constructor turns it off.
	 */
	private boolean checkCRL = true;

	/**
	 * Constructor configuration settings related to peer authentication.
	 * 
	 * 
	 * @param trustAnchors the trusted root certificates 
	 * @param intermediateCertificates unrelated intermediate certificates
	 */
	protected PaConfig(Set<TrustAnchor> trustAnchors, CertStore intermediateCertificates) {
		this.trustAnchors = trustAnchors;
		this.intermediateCertificates = intermediateCertificates;
	}
	
	protected PaConfig(Set<TrustAnchor> trustAnchors, CertStore intermediateCertificates, boolean checkCRL) {
		this.trustAnchors = trustAnchors;
		this.intermediateCertificates = intermediateCertificates;
		this.checkCRL = checkCRL;
	}
	
	/**
	 * @return the intermediate certificates
	 */
	public CertStore getIntermediateCertificates() {
		return intermediateCertificates;
	}
	
	/**
	 * @return the trusted root certificates
	 */
	
	public Set<TrustAnchor> getTrustAnchors() {
		return trustAnchors;
	}

	
	/**
	 * Verifies the given certificate 
	 * 
	 * Throws an exception if the certificate could not be verified using the specified trust anchor(s) and intermediate certificates.
	 * 
	 * @param certificate to be verified
	 * 
	 */
	public void verify(X509Certificate certificate) throws 	OperatorCreationException,
	InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, 
	CertPathBuilderException, CertificateException, CertPathValidatorException {
		X509CertSelector target = new X509CertSelector();
		target.setCertificate(certificate);

		// PKIX throws InvalidAlgorithmParameterException when the set of trust anchors is empty.
		PKIXBuilderParameters options = new PKIXBuilderParameters(trustAnchors, target);

		// With revocation enabled, PKIX needs revocation data such as CRLs for every certificate
		// on the path, or the check fails.
		options.setRevocationEnabled(checkCRL);
		// Intermediate certificates are looked up only in this store while the path is built.
		options.addCertStore(intermediateCertificates);
		// -1 removes the limit on how many intermediate certificates the path may hold.
		options.setMaxPathLength(-1); // accept unlimited chain length
			
		PKIXCertPathBuilderResult builderResult = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX", "BC").build(options);
		CertPath certPath = builderResult.getCertPath();
		CertPathValidator pathValidator = CertPathValidator.getInstance("PKIX", "BC");

		// The built path is validated again with the same options; any failure surfaces as an
		// exception, and a normal return means the certificate chains to a trust anchor.
		pathValidator.validate(certPath, options); 
	}	

}
