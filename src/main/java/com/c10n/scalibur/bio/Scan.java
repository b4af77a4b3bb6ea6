package com.c10n.scalibur.bio;

import java.awt.image.RenderedImage;

/**
 * A single series of biometric scans.
 * 
 */
public interface Scan {
	/**
	 * Renders the scan data as an image.
	 * 
	 * @return RenderedImage of the scanned data
	 * @throws BiometricsException on failure to convert/render
	 */
	public RenderedImage toImage() throws BiometricsException;
	
	/**
	 * Extract template data from a given scan template.
	 * 
	 * @param type Template flags
	 * @return byte[] of the template data
	 * @throws BiometricsException on failure
	 */
	public byte[] extract (int type) throws BiometricsException;
}
