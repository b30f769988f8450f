package com.lanbelor.releaseinfo;

/**
 * Base of the generated build and version info classes (e.g. dormera.AppReleaseInfo), which
 * are loaded by name and read through these getters.
 */
public abstract class ReleaseInfo {

	public ReleaseInfo() {
	}

	public abstract String getVersion();

	public abstract String getBuildNumber();

	public abstract String getBuildTimeStamp();

	public abstract String getBuildHost();
}
