/*
 * Supplies version data from the version.properties resource on the classpath. The constructor
 * reads the resource once into fields, and the getters return those fields. The parent class
 * formats the values into the version string.
 */
package com.c10n.scalibur;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Version extends SCalibur.Version {
	final Logger logger = LoggerFactory.getLogger(SCalibur.class);

	int major;
	int minor;
	String revision;
	String branch;
	String hash;
	String commitDate;
	String buildDate;

	Properties properties = new Properties();

	public Version() {
		try {
			try (InputStream in = getClass().getResourceAsStream("/com/c10n/scalibur/version.properties")) {
				properties.load(in);
			}

			major = Integer.parseInt(properties.getProperty("version.major"));
			minor = Integer.parseInt(properties.getProperty("version.minor"));
			// A missing revision becomes the empty string, which makes getVersionString use the
			// commit hash instead.
			revision = properties.getProperty("version.revision");

			if (null == revision) {
				revision = "";
			}

			commitDate = properties.getProperty("version.commitDate");
			buildDate = properties.getProperty("version.buildDate");
			branch = properties.getProperty("version.branch");
			hash = properties.getProperty("version.hash");
		} catch (IOException e) {
			logger.error("unable to load version properties!", e);
		}
	}

	@Override
	public int getMajor() {
		return major;
	}

	@Override
	public int getMinor() {
		return minor;
	}

	@Override
	public String getBranch() {
		return branch;
	}

	@Override
	public String getRevision() {
		return revision;
	}

	@Override
	public String getCommitHash() {
		return hash;
	}

	@Override
	public String getCommitDate() {
		return commitDate;
	}

	@Override
	public String getBuildDate() {
		return buildDate;
	}
}
