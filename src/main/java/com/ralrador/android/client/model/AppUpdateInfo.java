/*
 * Plain holder for the details of an available application update: version numbers, the target
 * device and name, a description, a download location, a count and an expiry time. Apart from the
 * getters and setters, the only logic is the day count until expiry, which is derived from the
 * current clock.
 */
package com.ralrador.android.client.model;

public class AppUpdateInfo {

    private int updateType;
    private int major;
    private int minor;
    private int build;
    private int revision;
    private int count;
    /**
     * Epoch milliseconds, because getDaysLeft subtracts System.currentTimeMillis from it.
     */
    private long expiration;
    private String device;
    private String name;
    /**
     * Starts as an empty string, so getDescription returns "" rather than null until a description
     * is set.
     */
    private String desription="";
    private String downloadUrl;

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public int getUpdateType() {
        return this.updateType;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMajor() {
        return this.major;
    }

    public void setBuild(int build) {
        this.build = build;
    }

    public int getBuild() {
        return this.build;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public int getRevision() {
        return this.revision;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getMinor() {
        return this.minor;
    }


    public void setDevice(String device) {
        this.device = device;
    }

    public String getDevice() {
        return this.device;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public void setDescription(String description) {
        desription = description;
    }

    public String getDescription() {
        return this.desription;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public long getExpiration() {
        return this.expiration;
    }


    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return this.count;
    }

    public long getDaysLeft() {
        long daysLeft = 0;
        long currentTime = System.currentTimeMillis();
        // Integer division truncates toward zero; the divisor 86,400,000 ms still fits in an int.
        // 36 hours ahead gives 1, 12 hours past gives 0, and 36 hours past gives -1.
        daysLeft = (getExpiration() - currentTime) / (1000 * 60 * 60 * 24);
        return daysLeft;
    }


}
