/*
 * Carries a Video, an integer action type and an optional list position to whatever handles the
 * event. All values are fixed at construction.
 */
package com.ixrator.funklips.event;

import com.ixrator.funklips.model.Video;

public class ActionEvent {

    private int actionType;
    private Video video;
    /**
     * -1 means no position was given. Only the three-argument constructor replaces it.
     */
    private int position = -1;
    
    public ActionEvent(Video video, int actionType){
        this.actionType = actionType;
        this.video = video;
    }

    public ActionEvent(Video video, int actionType, int position){
        this.actionType = actionType;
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
        // Dereferences video, so an event built with a null video throws NullPointerException
        // here.
        return video.getVideoUrl();
    }

    public int getActionType(){
        return actionType;
    }
}
