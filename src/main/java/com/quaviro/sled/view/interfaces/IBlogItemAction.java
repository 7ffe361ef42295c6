package com.quaviro.sled.view.interfaces;

import com.quaviro.sled.model.BlogCommentModel;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.view.BlogItemView;

/**
 * What a blog row offers to the list and to the long-press menu: its blog, opening it, and the
 * listener that hears favour, praise and other changes made from the row.
 */
public interface IBlogItemAction {

    void setModel(BlogModelV1<BlogCommentModel> blogModel);

    BlogModelV1 getModel();

    void handleBlogItemClick();

    BlogItemView.OnBlogItemListener getOnBlogItemListener();
}
