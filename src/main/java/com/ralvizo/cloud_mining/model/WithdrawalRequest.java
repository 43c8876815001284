/*
 * Mutable record of one withdrawal request: who asked (uid, email, username), its nodeId and
 * status, the amount in satoshi, the request time and a payout address. It can be built empty and
 * filled by setters, or built in one call with everything but the address.
 */
package com.ralvizo.cloud_mining.model;

public class WithdrawalRequest {

    String nodeId;
    String uid;
    String email;
    String username;
    String status;
    /**
     * Whole satoshi as a long, so amounts stay exact integers; for example, 12345678 is 0.12345678
     * BTC.
     */
    long satoshi;
    long requestAt;
    String address;

    public WithdrawalRequest(){

    }

    /**
     * Leaves address null; setAddress must be called afterwards when a request needs one.
     */
    public WithdrawalRequest(String nodeId, String uid, String email, String username, String status, long satoshi, long requestAt) {
        this.nodeId = nodeId;
        this.uid = uid;
        this.email = email;
        this.username = username;
        this.status = status;
        this.satoshi = satoshi;
        this.requestAt = requestAt;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getSatoshi() {
        return satoshi;
    }

    public void setSatoshi(long satoshi) {
        this.satoshi = satoshi;
    }

    public long getRequestAt() {
        return requestAt;
    }

    public void setRequestAt(long requestAt) {
        this.requestAt = requestAt;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
