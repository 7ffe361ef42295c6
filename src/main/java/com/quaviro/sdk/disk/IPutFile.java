/*
 * Declares one upload operation for a disk model, reporting progress to listeners.
 */
package com.quaviro.sdk.disk;

import com.quaviro.sled.model.UploadDiskModel;

public interface IPutFile {

	String upload(UploadDiskModel uploadDiskModel,ProgressListenerList listener) throws Throwable;
}
