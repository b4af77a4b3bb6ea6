package com.c10n.scalibur.bio;

import java.util.Collection;
import java.util.List;

/**
 * Main entry point for providing a back end for biometrics support, this
 * interface should be implemented by the service that detects and instantiates
 * the scanner objects.
 */
public interface BiometricsProvider {
	/**
	 * Detects all scanners and returns a list of instantiated scanner objects.
	 * 
	 * @return List of instantiated scanners
	 * @throws BiometricsException
	 */
	public List<? extends Scanner> detectScanners() throws BiometricsException;
	
	/**
	 * Returns true to indicate that this provider conflicts with any of the given providers.
	 * 
	 * @param provider
	 * @return
	 */
	public boolean conflictsWith (Collection<BiometricsProvider> provider);
}
