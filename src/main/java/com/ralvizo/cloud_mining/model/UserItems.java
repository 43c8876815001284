/*
 * Wraps one string, check_auth; because the field is private, Firebase maps it through
 * getCheck_auth and setCheck_auth.
 */
package com.ralvizo.cloud_mining.model;

public class UserItems {

    private String check_auth;

    public UserItems(){

    }

    public UserItems(String check_auth){
        this.check_auth = check_auth;
    }

    public String getCheck_auth() {
        return check_auth;
    }

    public void setCheck_auth(String check_auth) {
        this.check_auth = check_auth;
    }
}
