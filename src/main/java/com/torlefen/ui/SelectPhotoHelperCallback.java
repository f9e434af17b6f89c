/*
 * Receives SelectPhoneHelper's sorted media list on the main thread once loading finishes.
 */
package com.torlefen.ui;

import java.util.List;

public interface SelectPhotoHelperCallback {

    public void SelectPhotoSuccessed(List<PhotoUpImageItem> list);
}
