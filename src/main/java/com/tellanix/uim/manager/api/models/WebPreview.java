/*
 * Holds link preview metadata read from a JSON object with snake_case keys such as thumbnail_url
 * and provider_name. Every string field is null when its key is missing, and each thumbnail
 * dimension is 0 when missing or unreadable.
 */
package com.tellanix.uim.manager.api.models;

import org.json.JSONObject;

public class WebPreview {
    private String description;
    private String providerName;
    private String providerUrl;
    private double thumbnailHeight;
    private String thumbnailUrl;
    private double thumbnailWidth;
    private String title;
    private String type;
    private String url;
    private String version;

    public WebPreview(JSONObject jPreview) {
        this.thumbnailUrl = jPreview.optString("thumbnail_url", null);
        this.providerName = jPreview.optString("provider_name", null);
        this.providerUrl = jPreview.optString("provider_url", null);
        this.title = jPreview.optString("title", null);
        this.version = jPreview.optString("version", null);
        this.description = jPreview.optString("description", null);
        this.type = jPreview.optString("type", null);
        this.url = jPreview.optString("url", null);
        // Dimensions are read as doubles, so integer or fractional JSON numbers both work; 0 marks
        // a size that was absent or not readable as a number.
        this.thumbnailWidth = jPreview.optDouble("thumbnail_width", 0);
        this.thumbnailHeight = jPreview.optDouble("thumbnail_height", 0);
    }

    public String getDescription() {
        return description;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getProviderUrl() {
        return providerUrl;
    }

    public float getThumbnailHeight() {
        // Narrowed to float for callers; for example, 120 comes back as 120.0f.
        return (float)thumbnailHeight;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public float getThumbnailWidth() {
        // Same narrowing to float as the height.
        return (float)thumbnailWidth;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }
}
