package com.quarinia.reign.models;

import java.io.Serializable;

/**
 * Serializable, so every field must stay a serializable type; adding a field that is not would
 * make serializing an instance fail.
 */
public class GoZoneVideo implements Serializable {
    private String title;
    private String description;
    private String number;
    private String name;
    /**
     * Read back through getThumbnailResId.
     */
    private int thumbnailId;

    /**
     * Creates a new video to display in the go zone, video section
     * @param title
     * @param description
     * @param number
     * @param name
     * @param thumbnailId
     */
    public GoZoneVideo(String title, String description, String number, String name, int thumbnailId){
        this.title = title;
        this.description = description;
        this.number = number;
        this.name = name;
        this.thumbnailId = thumbnailId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getThumbnailResId() {
        return thumbnailId;
    }
}
