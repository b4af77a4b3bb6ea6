package com.c10n.scalibur.bio;

/**
 * Names are the keys in Biometrics. A scanner whose name is already registered is skipped there,
 * so of two devices sharing a name only the first is reachable.
 */
public interface Scanner {
	/**
	 * Returns the name of this device, this will be used as a key to access
	 * devices via their name.  Should be unique across all scanners.
	 * 
	 * @return Unique name of device.
	 */
	public String getName ();
	
	/**
	 * Capture will start the scanning process for a single, non-partial scan.
	 * This method is a blocking call that will only return once a scan has been
	 * taken successfully.
	 * 
	 * @return Scan, the scanned event, never null
	 * @throws BiometricsException Must throw CaptureCanceledException when the
	 * operation was aborted using cancel().
	 */
	public Scan capture() throws BiometricsException;
	
	/**
	 * Capture will start the scanning process for a single, non-partial scan.
	 * This method is a blocking call that will only return once a scan has been
	 * taken.
	 * 
	 * @return Scan the scanned event
	 * @throws BiometricsException
	 * @throws CaptureTimeoutException on timeout
	 */
	public Scan capture(long timeout) throws BiometricsException;
	
	/**
	 * Asynchronously cancel a capture() operation. A thread blocked in
	 * capture() should then fail with a CaptureCanceledException.
	 */
	public void cancel();
}
