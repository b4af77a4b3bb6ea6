package com.c10n.scalibur.bio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Biometrics implements AutoCloseable {
	final Logger logger = LoggerFactory.getLogger(Biometrics.class); 
	
	String[] scannerNames = new String[0];
	Map<String,Scanner> devices = new HashMap<String,Scanner>();
	List<Scanner> deviceList = new ArrayList<Scanner>();
	
	List<BiometricsProvider> providers;

	public Biometrics() {
		providers = new ArrayList<BiometricsProvider>();
		for (BiometricsProvider p : ServiceLoader.load(BiometricsProvider.class)) {
			// Each provider is checked only against those already accepted, so of two conflicting
			// providers the one ServiceLoader yields first is kept.
			if (p.conflictsWith(providers))
				logger.warn("conflicting BiometricsProvider detected, {} will be ignored.", p.getClass());
			else
				providers.add(p);			
		}

		resync();
	}

	/**
	 * Resynchronizes the list of scanners.  This will call detectScanners()
	 * on all loaded BiometricsProviders and is automatically called in the 
	 * constructor.
	 * 
	 * If a scanner with a duplicate name is detected, it is ignored and a 
	 * warning is emitted in the log output.
	 */
	public void resync() {
		List<String> names = new ArrayList<String>();
		// scanners are detected anew, so those of an earlier call are forgotten
		devices.clear();
		deviceList.clear();
		
		for (BiometricsProvider p : providers) {
			// Any Throwable, Errors included, only skips the rest of that provider. Scanners from
			// it that were registered before the failure stay.
			try {
				List<? extends Scanner> scanners = p.detectScanners();
				for (Scanner scanner : scanners) {
					String name = scanner.getName();
					// The first scanner registered under a name wins, and later ones with the same
					// name are dropped.
					if (devices.containsKey(name))
						logger.warn("duplicate scanner name [{}]", name);
					else {
						devices.put(name, scanner);
						names.add(name);
						deviceList.add(scanner);					
					}
				}
			} catch (Throwable t) {
				logger.warn("unable to initialize BiometricsProvider {}", p.getClass());
				logger.debug("exception caught", t);
			}
		}
				
		scannerNames = names.toArray(new String[0]);
	}
	
	/**
	 * @return The names of all available scanners
	 */
	public String[] getScannerNames() {
		// Returns the internal array, not a copy.
		return scannerNames;
	}

	/**
	 * Retrieve a scanner by name. Use one of the names returned by
	 * getScannerNames().
	 * 
	 * @param name
	 * @return Scanner or null if unavailable
	 */
	public Scanner getScanner(String name) {
		return devices.get(name);
	}
	
	/**
	 * @return List of currently available Scanner objects
	 */
	public List<? extends Scanner> getScanners() {
		// Returns the internal list, not a copy.
		return deviceList;
	}

	@Override
	public void close() throws Exception {
		for (BiometricsProvider p : providers) {
			if (p instanceof AutoCloseable)
				((AutoCloseable)p).close();
		}
	}
		
}
