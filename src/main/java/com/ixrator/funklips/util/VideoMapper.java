/*
 * Converts stored video entities into Video models, keeping the server id, cover URL and video URL
 * and filling the remaining constructor arguments with zero.
 */
package com.ixrator.funklips.util;

import java.util.ArrayList;
import java.util.List;

import com.ixrator.funklips.database.VideoEntity;
import com.ixrator.funklips.model.Video;

public class VideoMapper {

    public static List<Video> toVideos(List<VideoEntity> videoEntities) {

        // Initialize Videos list
        List<Video> videos = new ArrayList<>();

        // Map VideoEntity data to Video data
        for (VideoEntity videoEntity:videoEntities) {
            // Input order is kept, with exactly one Video per entity.
            videos.add(new Video(videoEntity.getServerId(), 0, 0, videoEntity.getCoverUrl(),
                    videoEntity.getVideoUrl(), 0d));
        }

        return videos;
    }
}
