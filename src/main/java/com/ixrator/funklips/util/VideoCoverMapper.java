/*
 * Collects each video's cover URL into a new list, in the same order; an empty input gives an
 * empty list.
 */
package com.ixrator.funklips.util;

import java.util.ArrayList;
import java.util.List;

import com.ixrator.funklips.model.Video;

public class VideoCoverMapper {

    public static List<String> getCoverUrls(List<Video> videos) {

        // Initialize cover url array
        List<String> coverUrls = new ArrayList<>();

        // Store cover urls
        for (Video video:videos)
            coverUrls.add(video.getCoverUrl());

        return coverUrls;
    }
}
