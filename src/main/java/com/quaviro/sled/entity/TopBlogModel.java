/*
 * Groups a list of BlogModelV1 posts under an integer level. It can pick one level's list out of a
 * successful DataResult2 reply, marking each picked post as top and stamping it with that level.
 */
package com.quaviro.sled.entity;

import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.model.BlogModelV1;

import java.util.List;

public class TopBlogModel {
    private int level;
    private List<BlogModelV1> blogList;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public List<BlogModelV1> getBlogList() {
        return blogList;
    }

    public void setBlogList(List<BlogModelV1> blogList) {
        this.blogList = blogList;
    }

    /**
     * Returns null for a null or failed result, null data, or no matching level. If levels repeat,
     * only the first match is used. The posts are changed in place, so the returned list holds the
     * same objects as the result.
     */
    public static List<BlogModelV1> getLevel(int level, DataResult2<List<TopBlogModel>> result) {
        if (result == null || !result.isSuccess()) return null;
        
        List<TopBlogModel> models = result.getData();
        if (models == null) return null;
        
        List<BlogModelV1> rs = null;
        for (TopBlogModel m : models) {
            if (m.getLevel() == level) {
                rs = m.getBlogList();
                break;
            }
        }
        
        if (rs != null && !rs.isEmpty()) {
            for (BlogModelV1 model : rs) {
                model.setTop(true);
                model.setLevel(level);
            }
        }
        
        return rs;
    }
}
