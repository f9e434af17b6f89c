/*
 * Serializable record of one picked image or video, holding its id, path, video flag, duration and
 * date as given to the constructor. A selection flag is toggled afterwards. The id and path can be
 * replaced, but the flag, duration and date are fixed once built.
 */
package com.torlefen.ui;

import java.io.Serializable;

public class PhotoUpImageItem implements Serializable {
    public PhotoUpImageItem(boolean isVideo, String imageId, String imagePath, long duration, long date) {
        _imageId = imageId;
        _imagePath = imagePath;
        _isVideo = isVideo;
        _duration = duration;
        _date = date;
    }

    private String _imagePath;
    private String _imageId;
    /**
     * The constructor does not take the selection state, so every item starts unselected.
     */
    private boolean _isSelected = false;
    private boolean _isVideo;
    private long _duration;
    private long _date;

    public boolean isVideo() {
        return _isVideo;
    }

    public long get_duration() {
        return _duration;
    }

    public long get_date() {
        return _date;
    }

    /**
     * @return the _imageId
     */
    public String getImageId() {
        return _imageId;
    }

    /**
     * @param imageId the _imageId to set
     */
    public void setImageId(String imageId) {
        _imageId = imageId;
    }

    /**
     * @return the _imagePath
     */
    public String getImagePath() {
        return _imagePath;
    }

    /**
     * @param imagePath the _imagePath to set
     */
    public void setImagePath(String imagePath) {
        _imagePath = imagePath;
    }

    /**
     * @return the _isSelected
     */
    public boolean isSelected() {
        return _isSelected;
    }

    /**
     * @param isSelected the _isSelected to set
     */
    public void setSelected(boolean isSelected) {
        _isSelected = isSelected;
    }
}
