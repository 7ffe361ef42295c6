/*
 * Holds one blog post for display: a BaseBlogModel with the post itself, an optional second
 * BaseBlogModel for the forwarded source, counters, flags and several lists. The pass-through
 * getters read blogInfo and fall back to null, 0 or -1 when it is unset, so a partly filled model
 * can be read without null checks. List getters create and keep an empty list on first read. The
 * exception is getResourceList, which returns null when unset and otherwise returns a reordered
 * copy. The type parameter only sets the element type of the comment list.
 */
package com.quaviro.sled.model;

import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BlogModelV1<T> implements Serializable{

    public static final int PRIVATE_TYPE_DEPARTMENT = 1;
    public static final int PRIVATE_TYPE_GROUP = 0;
    public static final int PRIVATE_TYPE_PERSON = 2;
    public static final int PRIVATE_TYPE_PROJECT=3;

    public static final int BLOG_SCOPE_TYPE_PUBLIC=1; // 全员可见
    public static final int BLOG_SCOPE_TYPE_WORKMATE=2; // 工作圈可见
    public static final int BLOG_SCOPE_TYPE_FRIEND=3; // 好友可见
    public static final int BLOG_SCOPE_TYPE_CUSTOM=4; // 自定义的
    public static final int BLOG_SCOPE_TYPE_PRIVATE=5; // 仅仅自己可见

    protected BaseBlogModel blogInfo; //原帖

    protected BaseBlogModel baseBlog; //转发被转贴者

    /**
     * Read through getCommentCount, which turns a negative stored value into 0.
     */
    protected int commentCount;

    protected int commentAndReplyCount;

    protected int forwardCount; //转发

    protected int praiseCount; //点赞

    protected boolean isFavor; //是否收藏[扩展]

    protected boolean isPraise; //是否已经点赞

    protected List<BlogPraiseModel> praiseList; // 点赞用户列表

    protected List<BlogPraiseModel> forwardList; // 转发用户列表

    protected List<T> commentList; // 评论列表

    protected List<Object> topicList; // 话题列表

    protected ArrayList<DBlogLabelModel> labelList; // 标签列表

    protected List<BlogCommentV2Model> hotCommentList; // 热门评论列表

    protected List<BlogResourceModel> resourceList; // 资源列表

    protected String rawJsonStr; // 原始数据

    protected boolean isTop;//是否置顶

    protected int level;

    /**
     * Plain fields of a single post. BlogModelV1 reads several of them directly instead of through
     * the getters.
     */
    public static class BaseBlogModel implements Serializable{

        private String blogId;

        private String content;

        private String accountId;

        private String accountName;

        private String accountImage;

        private long publishTime;

        private String forwardFrom;

        private String baseBlogId;

        private String sourceId;

        /**
         * Starts at -1, outside the BLOG_SCOPE_TYPE range of 1 to 5, so an unset scope differs
         * from every scope code.
         */
        private int blogScopeType = -1;

        private String sourceName;

        private String actionParams;

        private BlogLocation location;

        /**
         * Either this or isArchived makes isDeleted return true.
         */
        protected boolean isDeleted;

        protected boolean isArchived;

        private BlogResourceModel firstPicture;

        private int accountType;

        private String blogAction;

        private String accountOrgId;

        private String accountOrgName;

        private String accountEnterprise;

        private String accountEcode;

        private String commentId;

        private String replyId;

        public String getBlogId() {
            return blogId;
        }

        public void setBlogId(String blogId) {
            this.blogId = blogId;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getAccountId() {
            return accountId;
        }

        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }

        public String getAccountName() {
            return accountName;
        }

        public void setAccountName(String accountName) {
            this.accountName = accountName;
        }

        public String getAccountImage() {
            return accountImage;
        }

        public void setAccountImage(String accountImage) {
            this.accountImage = accountImage;
        }

        public long getPublishTime() {
            return publishTime;
        }

        /**
         * A primitive argument resolves to the long overload further down. This one is chosen for
         * a Long object, and unboxing throws NullPointerException when that object is null.
         */
        public void setPublishTime(Long publishTime) {
            this.publishTime = publishTime;
        }

        public String getForwardFrom() {
            return forwardFrom;
        }

        public void setForwardFrom(String forwardFrom) {
            this.forwardFrom = forwardFrom;
        }

        public String getBaseBlogId() {
            return baseBlogId;
        }

        public void setBaseBlogId(String baseBlogId) {
            this.baseBlogId = baseBlogId;
        }

        public String getSourceId() {
            return sourceId;
        }

        public void setSourceId(String sourceId) {
            this.sourceId = sourceId;
        }

        public int getBlogScopeType() {
            return blogScopeType;
        }

        public void setBlogScopeType(int blogScopeType) {
            this.blogScopeType = blogScopeType;
        }

        public String getSourceName() {
            return sourceName;
        }

        public void setSourceName(String sourceName) {
            this.sourceName = sourceName;
        }

        public String getActionParams() {
            return actionParams;
        }

        public void setActionParams(String actionParams) {
            this.actionParams = actionParams;
        }

        public BlogLocation getLocation() {
            return location;
        }

        public void setLocation(BlogLocation location) {
            this.location = location;
        }

        public BlogResourceModel getFirstPicture() {
            return firstPicture;
        }

        public void setFirstPicture(BlogResourceModel firstPicture) {
            this.firstPicture = firstPicture;
        }

        public int getAccountType() {
            return accountType;
        }

        public void setAccountType(int accountType) {
            this.accountType = accountType;
        }

        public void setPublishTime(long publishTime) {
            this.publishTime = publishTime;
        }

        public String getCommentId() {
            return commentId;
        }

        public void setCommentId(String commentId) {
            this.commentId = commentId;
        }

        public String getReplyId() {
            return replyId;
        }

        public void setReplyId(String replyId) {
            this.replyId = replyId;
        }

        /**
         * Reports an archived post as deleted too, so callers cannot tell the two states apart
         * through this method.
         */
        public boolean isDeleted() {
            return isDeleted||isArchived;
        }

        public void setDeleted(boolean deleted) {
            isDeleted = deleted;
        }

        public String getBlogAction() {
            return blogAction;
        }

        public void setBlogAction(String blogAction) {
            this.blogAction = blogAction;
        }

        /**
         * Serializes only blogId, so a post with id "b1" prints as {"blogId":"b1"} and all other
         * fields are left out.
         */
        @Override
        public String toString() {
            JsonObject jsonObject=new JsonObject();
            jsonObject.addProperty("blogId",blogId);
            return jsonObject.toString();
        }

        /**
         * Wraps this same instance, not a copy, in a new raw-typed BlogModelV1 whose counters,
         * flags and lists are all at their defaults. Later changes made through the wrapper's
         * setters reach this object.
         */
        public BlogModelV1 toBlogModel(){
            BlogModelV1 blogModelV1=new BlogModelV1();
            blogModelV1.setBlogInfo(this);
            return blogModelV1;
        }

        public String getAccountOrgId() {
            return accountOrgId;
        }

        public void setAccountOrgId(String accountOrgId) {
            this.accountOrgId = accountOrgId;
        }

        public String getAccountOrgName() {
            return accountOrgName;
        }

        public void setAccountOrgName(String accountOrgName) {
            this.accountOrgName = accountOrgName;
        }

        public String getAccountEnterprise() {
            return accountEnterprise;
        }

        public void setAccountEnterprise(String accountEnterprise) {
            this.accountEnterprise = accountEnterprise;
        }

        public String getAccountEcode() {
            return accountEcode;
        }

        public void setAccountEcode(String accountEcode) {
            this.accountEcode = accountEcode;
        }
    }

    public static class BlogLocation implements Serializable{
        private String addr;
        private String latitude;
        private String longitude;

        public String getAddr() {
            return addr;
        }

        public void setAddr(String addr) {
            this.addr = addr;
        }

        public String getLatitude() {
            return latitude;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        /**
         * Builds a JSON object from the three string fields, so a location prints as
         * {"addr":"A","latitude":"1.0","longitude":"2.0"}.
         */
        @Override
        public String toString() {
            JsonObject jsonObject=new JsonObject();
            jsonObject.addProperty("addr",addr);
            jsonObject.addProperty("latitude",latitude);
            jsonObject.addProperty("longitude",longitude);
            return jsonObject.toString();
        }
    }

    public String getRawJsonStr() {
        return rawJsonStr;
    }

    public void setRawJsonStr(String rawJsonStr) {
        this.rawJsonStr = rawJsonStr;
    }

    public BaseBlogModel getBlogInfo() {
        return blogInfo;
    }

    /**
     * Stores the reference as given. Every pass-through getter below reads it, and so do
     * setSourceName and setActionParams.
     */
    public void setBlogInfo(BaseBlogModel blogInfo) {
        this.blogInfo = blogInfo;
    }

    /**
     * Kept separate from blogInfo, and none of the pass-through getters read it, so they always
     * describe blogInfo.
     */
    public BaseBlogModel getBaseBlog() {
        return baseBlog;
    }

    public void setBaseBlog(BaseBlogModel baseBlog) {
        this.baseBlog = baseBlog;
    }

    /**
     * Clamps a negative count to 0 and stores the result, so the field stays non-negative after
     * the first read. setCommentCount itself accepts any value.
     */
    public int getCommentCount() {
        if (commentCount<0){
            commentCount=0;
        }
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getCommentAndReplyCount() {
        return commentAndReplyCount;
    }

    public void setCommentAndReplyCount(int commentAndReplyCount) {
        this.commentAndReplyCount = commentAndReplyCount;
    }

    public int getForwardCount() {
        return forwardCount;
    }

    public void setForwardCount(int forwardCount) {
        this.forwardCount = forwardCount;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public boolean isFavor() {
        return isFavor;
    }

    public void setFavor(boolean favor) {
        isFavor = favor;
    }

    public boolean isPraise() {
        return isPraise;
    }

    public void setPraise(boolean praise) {
        isPraise = praise;
    }

    /**
     * Creates and keeps an empty list on first read, so the result is never null and anything
     * added to it stays on the model.
     */
    public List<BlogPraiseModel> getPraiseList() {
        if(praiseList==null){
            praiseList=new ArrayList<BlogPraiseModel>();
        }
        return praiseList;
    }

    public void setPraiseList(List<BlogPraiseModel> praiseList) {
        this.praiseList = praiseList;
    }

    public List<BlogPraiseModel> getForwardList() {
        if(forwardList==null){
            forwardList=new ArrayList<BlogPraiseModel>();
        }
        return forwardList;
    }

    public void setForwardList(List<BlogPraiseModel> forwardList) {
        this.forwardList = forwardList;
    }

    /**
     * Uses the same lazy empty-list creation as getPraiseList, so callers can add comments without
     * a prior setCommentList.
     */
    public List<T> getCommentList() {
        if (commentList==null){
            commentList=new ArrayList<>();
        }
        return commentList;
    }

    public void setCommentList(List<T> commentList) {
        this.commentList = commentList;
    }

    public List<Object> getTopicList() {
        if(topicList==null){
            topicList=new ArrayList<>();
        }
        return topicList;
    }

    public void setTopicList(List<Object> topicList) {
        this.topicList = topicList;
    }

    public ArrayList<DBlogLabelModel> getLabelList() {
        if (labelList==null){
            labelList=new ArrayList<>();
        }
        return labelList;
    }

    public void setLabelList(ArrayList<DBlogLabelModel> labelList) {
        this.labelList = labelList;
    }

    /**
     * Backed by hotCommentList and created lazily like the other lists.
     */
    public List<BlogCommentV2Model> getHostCommentList() {
        if (hotCommentList==null){
            hotCommentList=new ArrayList<>();
        }
        return hotCommentList;
    }

    public void setHostCommentList(List<BlogCommentV2Model> hostCommentList) {
        this.hotCommentList = hostCommentList;
    }

    /**
     * Synchronized on this model. Copies the stored list so the field itself is never reordered,
     * and puts each resource into one of four buckets by type. It then moves every video right
     * before the first image and every file right before the first URL. Resources of other types
     * keep their relative places, and a null field returns null instead of an empty list.
     */
    public synchronized List<BlogResourceModel> getResourceList() {
        if (resourceList==null){
            return null;
        }
        // This local list hides the field. From here on the name refers to the copy, and the field
        // is read only once, by addAll.
        List<BlogResourceModel> resourceList=new ArrayList<>();
        resourceList.addAll(this.resourceList);
        List<BlogResourceModel> videos=new ArrayList<>();
        List<BlogResourceModel> urls=new ArrayList<>();
        List<BlogResourceModel> imgs=new ArrayList<>();
        List<BlogResourceModel> files=new ArrayList<>();
        for (int i=0;i<resourceList.size();i++){
            BlogResourceModel model=resourceList.get(i);
            // Resources whose type matches none of the four constants go into no bucket and are
            // never moved.
            if (model.getResourceType()==BlogResourceModel.MICROBLOG_RESOURCE_TYPE_URL){
                urls.add(model);
            }else if (model.getResourceType()==BlogResourceModel.MICROBLOG_RESOURCE_TYPE_VIDEO){
                videos.add(model);
            }else if (model.getResourceType()==BlogResourceModel.MICROBLOG_RESOURCE_TYPE_FILE){
                files.add(model);
            }else if (model.getResourceType()==BlogResourceModel.MICROBLOG_RESOURCE_TYPE_IMG){
                imgs.add(model);
            }
        }
        // 把视频资源放到第一张图片之前
        if (!videos.isEmpty()&&!imgs.isEmpty()){
            resourceList.removeAll(videos);
            int index=resourceList.indexOf(imgs.get(0));
            if (index>=0){
                resourceList.addAll(index,videos);
            }
        }
        // 把文件放到第一个url之前
        if (!urls.isEmpty()&&!files.isEmpty()){
            resourceList.removeAll(files);
            int index=resourceList.indexOf(urls.get(0));
            if (index>=0){
                resourceList.addAll(index,files);
            }
        }
        return resourceList;
    }

    /**
     * Stores the given list as is; getResourceList only copies it and never changes it.
     */
    public void setResourceList(List<BlogResourceModel> resourceList) {
        this.resourceList = resourceList;
    }

    /**
     * Reads the field directly and returns null when blogInfo is unset.
     */
    public String getBlogId(){
        return blogInfo!=null?blogInfo.blogId:null;
    }

    public String getContent(){
        return blogInfo!=null?blogInfo.content:null;
    }

    public String getAccountId(){
        return blogInfo!=null?blogInfo.accountId:null;
    }

    public String getAccountName(){
        return blogInfo!=null?blogInfo.accountName:null;
    }

    public String getAccountImage(){
        return blogInfo!=null?blogInfo.accountImage:null;
    }

    /**
     * 0 means either that there is no blogInfo or that the post's time was never set.
     */
    public long getPublishTime(){
        return blogInfo!=null?blogInfo.publishTime:0;
    }

    public String getForwardFrom(){
        return blogInfo!=null?blogInfo.forwardFrom:null;
    }

    public String getBaseBlogId(){
        return blogInfo!=null?blogInfo.baseBlogId:null;
    }

    public String getSourceId(){
        return blogInfo!=null?blogInfo.sourceId:null;
    }

    /**
     * Returns 0 when there is no blogInfo but -1 for a post whose scope was never set; neither
     * value is a BLOG_SCOPE_TYPE code.
     */
    public int getBlogScopeType(){
        return blogInfo!=null?blogInfo.blogScopeType:0;
    }

    public String getSourceName(){
        return blogInfo!=null?blogInfo.sourceName:null;
    }
    /**
     * Does nothing when blogInfo is null, so the value is dropped instead of stored elsewhere.
     */
    public void setSourceName(String sourceName){
        if (blogInfo!=null){
            blogInfo.sourceName=sourceName;
        }
    }

    public String getActionParams(){
        return blogInfo!=null?blogInfo.actionParams:null;
    }

    public void setActionParams(String actionParams){
        if (blogInfo!=null){
            blogInfo.actionParams=actionParams;
        }
    }

    public BlogLocation getLocation(){
        return blogInfo!=null?blogInfo.location:null;
    }

    /**
     * False when there is no blogInfo; otherwise true for posts that are deleted or archived.
     */
    public boolean isDeleted(){
        return blogInfo!=null&&blogInfo.isDeleted();
    }

    public BlogResourceModel getFirstPicture(){
        return blogInfo!=null?blogInfo.firstPicture:null;
    }

    /**
     * Returns -1 when there is no blogInfo, while a BaseBlogModel whose type was never set reports
     * 0.
     */
    public int getAccountType() {
        return blogInfo!=null?blogInfo.accountType:-1;
    }

    /**
     * Goes through the getter instead of the field, with the same result.
     */
    public String getBlogAction() {
        return blogInfo!=null?blogInfo.getBlogAction():null;
    }

    public String getAccountOrgId() {
        return blogInfo!=null?blogInfo.accountOrgId:null;
    }

    public String getAccountOrgName() {
        return blogInfo!=null?blogInfo.accountOrgName:null;
    }

    public String getAccountEnterprise() {
        return blogInfo!=null?blogInfo.accountEnterprise:null;
    }

    public String getAccountEcode() {
        return blogInfo!=null?blogInfo.accountEcode:null;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean top) {
        isTop = top;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
