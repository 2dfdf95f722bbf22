/*
 * Wraps a list of loaded videos. The no-argument constructor leaves items null, and the class
 * exposes no getter for it.
 */
package com.ixrator.funklips.event;

import com.ixrator.funklips.model.Video;

import java.util.List;

public class DataLoadedEvent {
    private List<Video> items;

    public DataLoadedEvent(){}

    public DataLoadedEvent(List<Video> items) {
        this.items = items;
    }
}
