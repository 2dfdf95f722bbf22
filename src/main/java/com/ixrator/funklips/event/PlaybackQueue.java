package com.ixrator.funklips.event;

import com.ixrator.funklips.model.Video;

import java.util.List;

public class PlaybackQueue {
    private List<Video> items;

    public PlaybackQueue(){}

    public PlaybackQueue(List<Video> items) {
        this.items = items;
    }
}
