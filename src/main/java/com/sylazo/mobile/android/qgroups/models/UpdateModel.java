/*
 * Holds one version-check result: the current major and minor version strings, release notes, a
 * flag saying whether updating is required, and a release date stored as a long. It has only plain
 * getters and setters, and it implements Serializable so Java serialization can write it, for
 * example into an Intent extra.
 */
package com.sylazo.mobile.android.qgroups.models;

import java.io.Serializable;

public class UpdateModel implements Serializable{
	
	protected String currentMajorVersion;
	protected String currentMinorVersion;
	protected String releaseNotes;
	protected boolean requireUpdate;
	protected long releaseDate;
	
	public String getCurrentMajorVersion() {
		return currentMajorVersion;
	}
	public void setCurrentMajorVersion(String currentMajorVersion) {
		this.currentMajorVersion = currentMajorVersion;
	}
	public String getCurrentMinorVersion() {
		return currentMinorVersion;
	}
	public void setCurrentMinorVersion(String currentMinorVersion) {
		this.currentMinorVersion = currentMinorVersion;
	}
	public String getReleaseNotes() {
		return releaseNotes;
	}
	public void setReleaseNotes(String releaseNotes) {
		this.releaseNotes = releaseNotes;
	}
	public boolean isRequireUpdate() {
		return requireUpdate;
	}
	public void setRequireUpdate(boolean requireUpdate) {
		this.requireUpdate = requireUpdate;
	}
	public long getReleaseDate() {
		return releaseDate;
	}
	public void setReleaseDate(long releaseDate) {
		this.releaseDate = releaseDate;
	}
	
}
