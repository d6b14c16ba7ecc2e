/*
 * Holds the title, image, description and url of a web link preview read from JSON, where absent
 * keys become empty strings.
 */
package com.tellanix.uim.manager.api.models;

import org.json.JSONObject;

public class LinkPreview {

    private String title;
    private String image;
    private String description;
    private String url;

    public LinkPreview(JSONObject json) {
        title = json.optString("title");
        image = json.optString("image");
        description = json.optString("description");
        url = json.optString("url");
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * A preview counts as usable only when it has a description; for example, {"title":"A"} alone
     * gives false.
     */
    public boolean status() {
        return (!this.description.isEmpty()) ? true : false;
    }

    @Override
    public String toString() {
       // Lists the fields one per line in title, image, url, description order.
       return "title: " + this.title + "\n" +
               "image: " + this.image + "\n" +
               "url: " + this.url + "\n" +
                "description: " + this.description;
    }
}
