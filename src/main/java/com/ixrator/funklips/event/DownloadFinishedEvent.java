/*
 * Reports a finished download as a file path plus an integer status, both fixed at construction
 * and read through getters.
 */
package com.ixrator.funklips.event;

public class DownloadFinishedEvent {

    private String path;
    private int status;

    public DownloadFinishedEvent(String path, int status) {
        this.path = path;
        this.status = status;
    }

    public String getPath() {
        return path;
    }

    public int getStatus() {
        return status;
    }
}
