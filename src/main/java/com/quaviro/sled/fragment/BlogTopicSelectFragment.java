package com.quaviro.sled.fragment;

import android.content.Intent;

import com.quaviro.link.business.SquareData;

/**
 * Picks a topic while writing rich text ("#" typed in the editor). The caller's
 * "from_type_flag" is returned with the topic; the "##" action returns "##" (keep a plain '#').
 */
public class BlogTopicSelectFragment extends MicroblogProjectTopicListFragment {

    @Override
    protected void readType() {
        type = SquareData.LIST_TYPE_TOPIC;
    }

    @Override
    protected String getDefaultTitle() {
        return "选择话题";
    }

    @Override
    protected void putExtraResult(Intent data) {
        data.putExtra("from_type_flag", getIntent() == null ? 1 : getIntent().getIntExtra("from_type_flag", 1));
    }

    @Override
    protected void onActionClick() {
        if (searchView.getText().toString().trim().isEmpty()) {
            Intent data = new Intent();
            data.putExtra("topic", "##");
            putExtraResult(data);
            setResult(android.app.Activity.RESULT_OK, data);
            finish();
            return;
        }
        super.onActionClick();
    }
}
