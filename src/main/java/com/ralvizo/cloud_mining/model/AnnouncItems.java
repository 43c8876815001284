/*
 * Mutable holder for an announcement's title and description. It is made empty through the
 * no-argument constructor and filled field by field through its setters.
 */
package com.ralvizo.cloud_mining.model;

public class AnnouncItems {

    String title;
    String description;

    public AnnouncItems(){

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
