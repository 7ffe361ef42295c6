/*
 * Builds cache keys for stored files and thumbnails, and turns them into file paths under a root
 * by passing each key through AppInit.fileNameGenerator.
 */
package com.quaviro.sled.file.storage;

import com.quaviro.sled.AppInit;

public class FileStorageSetup {

    public static  String generateKey(String fileId){
        return "http://fileStorage?origin=" + fileId;
    }

    public static  String generateThumbnailKey(String fileId, int maxHeight, int maxWidth){
        // Height comes before width: fileId f1 at 100 by 200 gives "thumbnail=f1(100x200)".
        return "http://fileStorage?thumbnail=" + fileId + "(" + maxHeight + "x" + maxWidth + ")";
    }

    public static String makeFilePath(String rootPath, String fileId){
        return rootPath + "/" + AppInit.fileNameGenerator.generate(generateKey(fileId));
    }
    public static String makeThumbnailFilePath(String rootPath, String fileId, int maxHeight, int maxWidth ){
        return rootPath + "/" + AppInit.fileNameGenerator.generate(generateThumbnailKey(fileId, maxHeight, maxWidth));
    }

}
