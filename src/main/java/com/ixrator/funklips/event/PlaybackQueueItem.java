package com.ixrator.funklips.event;

import com.ixrator.funklips.model.Video;

public class PlaybackQueueItem {

    private int index;
    private Video video;
    private int position = -1;
    
    public PlaybackQueueItem(Video video, int index){
        this.index = index;
        this.video = video;
    }

    public PlaybackQueueItem(Video video, int index, int position){
        this.index = index;
        this.video = video;
        this.position = position;
    }
    
    public int getPosition(){
        return position;
    }
    
    public Video getVideo(){
        return video;
    }
    
    public String getUrl() {
        return video.getVideoUrl();
    }

    public int getIndex(){
        return index;
    }
}
