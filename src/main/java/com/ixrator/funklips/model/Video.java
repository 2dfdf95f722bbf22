/*
 * Describes one feed video by id, size, cover and video URLs and duration, and implements
 * Parcelable so it can pass between Android components. writeToParcel writes the fields in a fixed
 * order, and the private Parcel constructor reads them back in that same order. CREATOR is the
 * entry point Android uses to rebuild instances. Equality and hashing use only id.
 */
package com.ixrator.funklips.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Video implements Parcelable {

    private int id;
    private int width;
    private int height;
    private String coverUrl;
    private String videoUrl;
    private double duration;

    public Video() {
    }

    public Video(int id, int width, int height, String coverUrl, String videoUrl, double duration) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.coverUrl = coverUrl;
        this.videoUrl = videoUrl;
        this.duration = duration;
    }

    /**
     * Reads must match writeToParcel exactly: three ints, two strings, then one double. Java
     * evaluates these arguments left to right, which keeps that order.
     */
    private Video(Parcel in) {
        this(in.readInt(), in.readInt(), in.readInt(), in.readString(), in.readString(), in.readDouble());
    }

    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(coverUrl);
        dest.writeString(videoUrl);
        dest.writeDouble(duration);
    }

    @Override
    public boolean equals(Object o) {
        // Two videos with the same id are equal even when their URLs or sizes differ, so sets and
        // map keys hold only one per id.
        return o instanceof Video && ((Video) o).id == id;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal ids give equal hash codes.
        return id;
    }
}
