/*
 * Profile record that WithdraFragment reads from users/<uid> through getValue(User.class), which
 * needs the public empty constructor and the getters and setters to map fields by name. hashPower
 * holds the plan name that the fragment compares with Basic, Standard, Platinum and the other
 * plans. The full constructor's timestamp parameter fills createdOn, so the stored property is
 * createdOn, not timestamp.
 */
package com.ralvizo.cloud_mining.model;

public class User {

    String uid;
    String deviceId;
    String username;
    String email;
    String hashPower;
    String invitedBy;
    long createdOn;
    String realDeviceId;

    public User(){

    }

    public User(String uid,String deviceId,String username, String email, String hashPower, String invitedBy, long timestamp, String realDeviceId) {
        this.uid = uid;
        this.deviceId = deviceId;
        this.username = username;
        this.email = email;
        this.hashPower = hashPower;
        this.invitedBy = invitedBy;
        this.createdOn = timestamp;
        this.realDeviceId = realDeviceId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getHashPower() {
        return hashPower;
    }

    public void setHashPower(String hashPower) {
        this.hashPower = hashPower;
    }

    public String getInvitedBy() {
        return invitedBy;
    }

    public void setInvitedBy(String invitedBy) {
        this.invitedBy = invitedBy;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public String getRealDeviceId() {
        return realDeviceId;
    }

    public void setRealDeviceId(String realDeviceId) {
        this.realDeviceId = realDeviceId;
    }
}
