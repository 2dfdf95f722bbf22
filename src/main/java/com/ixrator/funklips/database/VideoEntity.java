/*
 * Read-only record of a stored video: an id, a server id, and cover and video URLs, all fixed at
 * construction and read through getters.
 */
package com.ixrator.funklips.database;

public class VideoEntity {

    private int id;
    private int serverId;
    private String coverUrl;
    private String videoUrl;

    public VideoEntity(int id, int serverId, String coverUrl, String videoUrl) {
        this.id = id;
        this.serverId = serverId;
        this.coverUrl = coverUrl;
        this.videoUrl = videoUrl;
    }

    public VideoEntity(int serverId, String coverUrl, String videoUrl) {
        // Always uses 0 as the id. Only the four-argument constructor sets any other id.
        this(0, serverId, coverUrl, videoUrl);
    }

    public int getId() {
        return id;
    }

    public int getServerId() {
        return serverId;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
