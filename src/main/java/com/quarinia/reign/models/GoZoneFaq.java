/*
 * A read-only title and description pair; nothing shown sets them, so both start null.
 */
package com.quarinia.reign.models;

public class GoZoneFaq {
    private String title;
    private String description;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
