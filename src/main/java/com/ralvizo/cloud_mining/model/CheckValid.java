/*
 * Holds two strings, playapp and userid, with an empty constructor plus getters and setters, so it
 * can be built field by field or all at once.
 */
package com.ralvizo.cloud_mining.model;

public class CheckValid {

    String playapp;
    String userid;

    public CheckValid(){

    }

    public CheckValid(String playapp,String userid){
        this.playapp = playapp;
        this.userid = userid;
    }

    public String getPlayapp() {
        return playapp;
    }

    public void setPlayapp(String playapp) {
        this.playapp = playapp;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
