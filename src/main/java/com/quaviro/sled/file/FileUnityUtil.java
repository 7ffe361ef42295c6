/*
 * Abstract handle for a file known by a URI. create picks a subclass from the URI's scheme, and
 * each subclass supplies how to open, download and cancel. The shared state (uri, scheme, name,
 * size and a string extras map) is saved and restored through Externalizable. context is not
 * serialized and must be set again after reading. A msgId extra links the file to a chat message,
 * which the encryption helpers use to find the cipher key and decrypt a downloaded copy.
 */
package com.quaviro.sled.file;

import android.content.Context;
import android.text.TextUtils;

import com.quaviro.sled.common.R;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.FileStorageMessageContent;
import com.quaviro.sled.model.message.MessageContent;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.ProgressListener;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

public abstract class FileUnityUtil implements Externalizable {
    
    protected String uri;
    protected ImageDownloader.Scheme scheme;
    
    protected String name;
    protected long size;
    /**
     * Filled in at declaration so putExtra works whatever constructor ran; readExternal replaces
     * it with the stored map.
     */
    protected Map<String, String> extraMap = new HashMap<>();
    
    protected Context context;
    
    /**
     * Externalizable restoration needs a no-arg constructor; the fields stay unset until
     * readExternal runs.
     */
    public FileUnityUtil(){
        
    }
    
    public FileUnityUtil(Context context, String uri) {
        this.context = context;
        this.uri = uri;
        scheme = ImageDownloader.Scheme.ofUri(uri);
    }
    
    /**
     * http and https go to HttpFileUnityUtil, store to StoreUnityUtil and new-disk to
     * NewDiskUnityUtil. Any other recognised scheme, such as a file or content uri, also becomes a
     * StoreUnityUtil with its uri left unchanged.
     */
    public static FileUnityUtil create(Context context, String uri, String name, long size){
        
        ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(uri);
        
        FileUnityUtil fileUnityUtil;
        
        if(scheme == ImageDownloader.Scheme.HTTP || scheme == ImageDownloader.Scheme.HTTPS){
            fileUnityUtil = new HttpFileUnityUtil(context, uri);
        }
        else if(scheme == ImageDownloader.Scheme.STORE){
            fileUnityUtil = new StoreUnityUtil(context, uri);
        }
        else if(scheme == ImageDownloader.Scheme.NEW_DISK){
            fileUnityUtil = new NewDiskUnityUtil(context, uri);
        }
        else if(scheme == ImageDownloader.Scheme.UNKNOWN){ // uri without a scheme is wrapped as a store uri
            uri = ImageDownloader.Scheme.STORE.wrap(uri);
            fileUnityUtil = new StoreUnityUtil(context, uri);
        }
        else{
            fileUnityUtil = new StoreUnityUtil(context, uri);
        }
        
        // Name and size are set afterwards because the subclass constructors take only context and
        // uri.
        fileUnityUtil.setName(name);
        fileUnityUtil.setSize(size);
        
        return fileUnityUtil;
    }

    public abstract void openDetail();
    
    /**
     * By default isForceOnline is ignored; a subclass can override this to use it.
     */
    public void openDetail(boolean isForceOnline){
        openDetail();
    }
    
    public abstract void downloadFile(String saveFilePath, ProgressListener listener) throws Exception;
    
    public abstract void cancel();

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public void putExtra(String key, String value){
        extraMap.put(key, value);
    }

    /**
     * An empty or null name gets the unknown-file icon; otherwise FileUtil chooses one from the
     * name.
     */
    public int getIconResId(){
        if(TextUtils.isEmpty(name))
            return R.drawable.file_ic1_unkonw;
        
        return FileUtil.getFileIconByName(name);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(uri);
        
        out.writeObject(scheme);
        out.writeLong(size);
        out.writeObject(name);
        out.writeObject(extraMap);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        uri = (String)in.readObject();
        
        scheme = (ImageDownloader.Scheme)in.readObject();
        size = in.readLong();
        name = (String)in.readObject();
        extraMap = (Map<String, String>)in.readObject();
    }

    /**
     * Returns null when no msgId extra was stored; otherwise looks the message up by that id.
     */
    protected DMessageModel getFromMsg() {
        String msgId = extraMap.get("msgId");
        if (TextUtils.isEmpty(msgId)) {
            return null;
        }

        return DMessageModel.getById(msgId);
    }

    /**
     * Null when there is no message or when its content is not file-storage content.
     */
    protected FileStorageMessageContent getFileStorageMessageContent() {
        DMessageModel m = getFromMsg();
        if (m == null) {
            return null;
        }

        MessageContent content = m.getMessageContent();
        if (!(content instanceof FileStorageMessageContent)) {
            return null;
        }

        return (FileStorageMessageContent)content;
    }

    /**
     * Counts as encrypted only when the linked message has a non-empty cipher key. Any error
     * during the lookup is logged and treated as not encrypted.
     */
    public boolean isEncryptedFile() {
        try {
            FileStorageMessageContent content = getFileStorageMessageContent();
            if (content == null) {
                return false;
            }

            if (!TextUtils.isEmpty(content.getCipherKey())) {
                return true;
            }
        } catch (Throwable throwable) {
            ThrowableExtension.printStackTrace(throwable);
        }

        return false;
    }

    /**
     * Expects the message and its file-storage content to exist, so call it only after
     * isEncryptedFile returns true. The message's talk-with type and id are passed with the key to
     * the client's encryptor, which writes the decrypted src to dest.
     */
    public void decryptFile(String src, String dest) throws Exception {
        DMessageModel m = getFromMsg();
        FileStorageMessageContent content = getFileStorageMessageContent();
        String key = content.getCipherKey();

        MessageService.getClient().getMessageEncryptor()
                .decryptMedia(m.getTalkWithType(), m.getTalkWithId(), src, dest, key);
    }
}
