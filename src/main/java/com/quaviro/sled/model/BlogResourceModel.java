/*
 * Describes one attachment of a blog post (image, video, audio, file, link or action) as an
 * ActiveAndroid row in the BlogResource table, tied to its post by blogId. The static helpers read
 * or delete all rows for one blogId. Instances are turned outward in three shapes: a Gson object
 * for posting, an org.json object that also carries id and local fields, and a bracketed,
 * localized label for display. isUploaded, isDeleted and diskModel carry no @Column annotation, so
 * they live only on the instance. Equality prefers resourceId and falls back to content fields
 * when either side lacks one.
 */
package com.quaviro.sled.model;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.quaviro.sled.dao.R;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.util.UITools;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

@Table(name = "BlogResource")
public class BlogResourceModel extends Model implements Serializable {

    private static final long serialVersionUID = 6333678613818040972L;

    /**
     * Each of these three constants is a complete single-key JSON text; they differ only in the
     * value of source.
     */
    public static final String FROM_DISK = "{\"source\": \"netDisk\"}";

    public static final String FROM_NEW_DISK = "{\"source\": \"newDisk\"}";

    public static final String FROM_STORAGE = "{\"source\": \"storage\"}";

    /**
     * Values for resourceType; getDisplayResName has labels for 0 through 4 only.
     */
    public static final int MICROBLOG_RESOURCE_TYPE_IMG = 0;

    public static final int MICROBLOG_RESOURCE_TYPE_VIDEO = 1;

    public static final int MICROBLOG_RESOURCE_TYPE_AUDIO = 2;

    public static final int MICROBLOG_RESOURCE_TYPE_FILE = 3;

    public static final int MICROBLOG_RESOURCE_TYPE_URL = 4;

    public static final int MICROBLOG_RESOURCE_TYPE_ACTION = 5;

    public static final int MICROBLOG_RESOURCE_TYPE_ACTION_MULTI = 6;

    /**
     * Not a mapped column, so it is not read from or written to the table and defaults to false on
     * each new instance.
     */
    protected boolean isUploaded = false;
    @Column(name = "blogId")
    protected String blogId;

    @Column(name = "resourceId")
    @Key
    protected String resourceId;

    @Column(name = "resourceType")
    protected int resourceType;
    @Column(name = "resourceThumb")
    protected String resourceThumb;
    @Column(name = "resourceUrl")
    protected String resourceUrl;
    @Column(name = "resourceOrder")
    protected int resourceOrder;
    @Column(name = "resourceLocal")
    protected String resourceLocal;
    @Column(name = "resourceDescription")
    private String resourceDescription;
    @Column(name = "extraInfo")
    private String extraInfo;
    @Column(name = "resourceSize")
    private String resourceSize;
    @Column(name = "shareAble")
    protected boolean shareable;
    @Column(name = "type")
    protected String type;
    protected boolean isDeleted;
    protected String diskModel;

    /**
     * Returns the stored rows whose blogId column equals the argument. No ORDER BY is given, so
     * the list follows whatever order the query yields rather than resourceOrder.
     */
    public static List<BlogResourceModel> getResourceList(String blogId){
        return new Select().from(BlogResourceModel.class)
                .where("blogId=?", blogId).execute();
    }

    /**
     * Deletes every stored row for the given blogId in one statement; instances already in memory
     * are not touched.
     */
    public static void clearResource(String blogId) {
        new Delete().from(BlogResourceModel.class)
                .where("blogId=?", blogId).execute();
    }

    public boolean isUploaded() {
        return isUploaded;
    }

    public void setIsUploaded(boolean isUploaded) {
        this.isUploaded = isUploaded;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public String getBlogId() {
        return blogId;
    }

    public void setBlogId(String blogId) {
        this.blogId = blogId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceType() {
        return resourceType;
    }

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    public String getResourceThumb() {
        return resourceThumb;
    }

    public void setResourceThumb(String resourceThumb) {
        this.resourceThumb = resourceThumb;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public int getResourceOrder() {
        return resourceOrder;
    }

    public void setResourceOrder(int resourceOrder) {
        this.resourceOrder = resourceOrder;
    }

    public String getResourceLocal() {
        return resourceLocal;
    }

    public void setResourceLocal(String resourceLocal) {
        this.resourceLocal = resourceLocal;
    }

    public String getResourceDescription() {
        return resourceDescription;
    }

    public void setResourceDescription(String resourceDescription) {
        this.resourceDescription = resourceDescription;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getResourceSize() {
        return resourceSize;
    }
    
    /**
     * Turns the raw resourceSize text into a display string by passing it through
     * FileUtil.resolveFileSize and then FileUtil.getFileSize. A null or empty size short-circuits
     * to an empty string, so those helpers never see it.
     */
    public String getResourceSizeString() {
    	if(TextUtils.isEmpty(resourceSize)) {
    		return "";
    	}
    	return FileUtil.getFileSize(FileUtil.resolveFileSize(resourceSize));
    }

    public void setResourceSize(String resourceSize) {
        this.resourceSize = resourceSize;
    }

    public boolean isShareable() {
        return shareable;
    }

    public void setShareable(boolean shareable) {
        this.shareable = shareable;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Builds the Gson body for posting this resource. A null or empty resourceUrl is rejected with
     * an exception before anything is built. resourceType, resourceUrl and resourceOrder are
     * always written, while thumb, size, description and extraInfo are added only when non-empty.
     * For example, type 0, url "u" and order 2 with nothing else set give
     * {"resourceType":0,"resourceUrl":"u","resourceOrder":2}.
     */
    public JsonObject asPostJsonObject() throws Exception {
        if(TextUtils.isEmpty(resourceUrl))
            throw new Exception("resourceUrl empty!");
        JsonObject result = new JsonObject();
        result.addProperty("resourceType", resourceType);
        result.addProperty("resourceUrl", resourceUrl);
        if(!TextUtils.isEmpty(resourceThumb))
            result.addProperty("resourceThumb", resourceThumb);
        result.addProperty("resourceOrder", resourceOrder);
        if(!TextUtils.isEmpty(resourceSize))
            result.addProperty("resourceSize", resourceSize);
        if(!TextUtils.isEmpty(resourceDescription))
            result.addProperty("resourceDescription", resourceDescription);
        if(!TextUtils.isEmpty(extraInfo))
            result.addProperty("extraInfo", extraInfo);
        if("{}".equals(result.toString()))
            return null;
        return result;
    }

    /**
     * Wraps the localized word for types 0 to 4 in square brackets, for example "[" + image text +
     * "]" for MICROBLOG_RESOURCE_TYPE_IMG. For ACTION, ACTION_MULTI or any other value, display
     * stays null, so callers receive a null label.
     */
    public String getDisplayResName() {
        String display = null;
        if (resourceType == BlogResourceModel.MICROBLOG_RESOURCE_TYPE_IMG) {
            display =  "[" + UITools.getLocaleTextResource(R.string.image) + "]";
        }
        else if (resourceType == BlogResourceModel.MICROBLOG_RESOURCE_TYPE_VIDEO) {
            display =  "[" + UITools.getLocaleTextResource(R.string.video) + "]";
        }
        else if (resourceType == BlogResourceModel.MICROBLOG_RESOURCE_TYPE_AUDIO) {
            display = "[" + UITools.getLocaleTextResource(R.string.audio) + "]";
        }
        else if (resourceType == BlogResourceModel.MICROBLOG_RESOURCE_TYPE_FILE) {
            display = "[" + UITools.getLocaleTextResource(R.string.file) + "]";
        }
        else if(resourceType == BlogResourceModel.MICROBLOG_RESOURCE_TYPE_URL) {
        	display = "[" + UITools.getLocaleTextResource(R.string.href) + "]";
        }  else {
            switch (resourceType) {
            }
        }

        return display;
    }

    /**
     * Includes isUploaded but leaves out isDeleted and diskModel.
     */
    @Override
    public String toString() {
        return "{" +
                "isUploaded=" + isUploaded +
                ", blogId='" + blogId + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", resourceType=" + resourceType +
                ", resourceThumb='" + resourceThumb + '\'' +
                ", resourceUrl='" + resourceUrl + '\'' +
                ", resourceOrder=" + resourceOrder +
                ", resourceLocal='" + resourceLocal + '\'' +
                ", resourceSize='" + resourceSize + '\'' +
                ", resourceDescription='" + resourceDescription + '\'' +
                ", extraInfo='" + extraInfo + '\'' +
                ", shareable=" + shareable +
                ", type='" + type + '\'' +
                '}';
    }

    /**
     * Builds an org.json copy that, unlike asPostJsonObject, also carries blogId, resourceId and
     * resourceLocal, and does not throw for an empty URL. Text fields are skipped when empty,
     * except resourceSize, which is always passed to put. A null size therefore leaves no
     * resourceSize key, because JSONObject.put with a null value removes the mapping, while an
     * empty string is stored as "". Any exception from put is printed, and the partly filled
     * object is still returned.
     */
    public JSONObject parseToJsonObject() {
        JSONObject jo = new JSONObject();
        try {
            if(!TextUtils.isEmpty(blogId))jo.put("blogId", blogId);
            if(!TextUtils.isEmpty(resourceId))jo.put("resourceId", resourceId);
            jo.put("resourceType", resourceType);
            if(!TextUtils.isEmpty(resourceThumb))jo.put("resourceThumb", resourceThumb);
            if(!TextUtils.isEmpty(resourceLocal))jo.put("resourceLocal", resourceLocal);
            if(!TextUtils.isEmpty(resourceUrl))jo.put("resourceUrl", resourceUrl);
            jo.put("resourceOrder", resourceOrder);
            jo.put("resourceSize", resourceSize);
            if(!TextUtils.isEmpty(resourceDescription))jo.put("resourceDescription", resourceDescription);
            if(!TextUtils.isEmpty(extraInfo))jo.put("extraInfo", extraInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jo;
    }

    /** Same as parseToJsonObject. */
    public JSONObject toJsonObject() {
        return parseToJsonObject();
    }

    public String getDiskModel() {
        return diskModel;
    }

    public void setDiskModel(String diskModel) {
        this.diskModel = diskModel;
    }

    /**
     * Objects.equals and Objects.hash exist from API level 19, which the KITKAT annotation marks.
     * In the fallback branch resourceId is still compared, so ids "" and null differ. Two models
     * with null ids, type 1, the same url and null resourceLocal on both are equal.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BlogResourceModel that = (BlogResourceModel) o;
        // When both sides have an id, the id alone decides; otherwise compare the content fields
        if(!TextUtils.isEmpty(resourceId)&&!TextUtils.isEmpty(that.resourceId)){

            return Objects.equals(resourceId, that.resourceId);
        }else{

            return  resourceType == that.resourceType &&
                    Objects.equals(resourceId, that.resourceId) &&
                    Objects.equals(resourceUrl, that.resourceUrl)&&
                    Objects.equals(resourceLocal, that.resourceLocal);
        }

    }

    /**
     * Mirrors equals: a non-empty resourceId is hashed by itself, and otherwise id, type, url and
     * local are hashed together. Objects that are equal therefore always share a hash.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public int hashCode() {

        if (!TextUtils.isEmpty(resourceId)) return resourceId.hashCode();
        return Objects.hash(resourceId, resourceType, resourceUrl, resourceLocal );
    }
}
