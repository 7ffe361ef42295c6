/*
 * Wraps a collected microblog's raw text and uses that same text as its search keyword, which is
 * null until it is set or parsed.
 */
package com.quaviro.sled.model.collection;


/**
 * A collected microblog (its raw content).
 */
public class BlogCollectionContent extends CollectionContent {
    protected String rawBlogContent;

    @Override
    public String getKeyword() {
        return rawBlogContent;
    }

    public String getRawBlogContent() {
        return rawBlogContent;
    }

    public void setRawBlogContent(String rawBlogContent) {
        this.rawBlogContent = rawBlogContent;
    }

}
