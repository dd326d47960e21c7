package com.seltatro.ruulaitv.center;

/**
 * One entry of the "videos" or "lives" list of the center config: its title, the splash image
 * shown before it plays, and the stream url.
 */
public class VideoInfo {
    private String title;
    private String iconUrl;
    private String resourceUrl;

    /**
     * The fields are set only here and have no setters, so an entry never changes once built.
     */
    public VideoInfo(String title, String iconUrl, String resourceUrl) {
        this.title = title;
        this.iconUrl = iconUrl;
        this.resourceUrl = resourceUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }
}
