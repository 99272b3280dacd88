package com.pelvazo.model;

/** What the version check says about this version */
public class VersionInfo {
    /** "outdated" when a newer version exists */
    public String status;
    public boolean mandatory;
    /** Where the update is */
    public String url;
}
