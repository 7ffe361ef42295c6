/*
 * Contract for a model that can load its avatar into an ImageView.
 */
package com.quaviro.sled.module;

import android.widget.ImageView;

public interface ISelectModel {
    void setAvatar(ImageView imageView);
}
