/*
 * createContentView does all its lookups synchronously in the local contacts: the unit by id, its
 * parent, its child units and its users. Each becomes a row in that order, followed by the send
 * button. A missing id or an unknown unit gives a single not-found row. Parent and child rows open
 * this same card for the other unit, so the user can walk the unit tree.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;

/**
 * A unit's card ("orgId" extra, from the local contacts): its name, the unit above it and the units and users in it
 * (each opens its card), and the button that opens the unit's chat.
 */
public class ContactOrganizationCardFragment extends SimplePageFragment {

    @Override
    protected String getDefaultTitle() {
        return "组织名片";
    }

    @Override
    protected View createContentView(final Context context) {
        String orgId = getIntent() == null ? null : getIntent().getStringExtra("orgId");
        final DOrganizationModel org = orgId == null ? null : DOrganizationModel.getById(orgId);
        ViewGroup[] scroll = new ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        if (org == null) {
            createRow(context, list, "组织不存在", null, null);
            return scroll[0];
        }
        createRow(context, list, org.getName(), org.getFullName(), null)[0].setTextSize(18);
        // A unit without a parent id, or whose parent is not stored locally, gets no parent row.
        final DOrganizationModel parent = org.getParentId() == null ? null : DOrganizationModel.getById(org.getParentId());
        if (parent != null)
            createRow(context, list, "上级部门", parent.getName(), v -> ModuleApiManager.getContactApi().startContactOrganizationCardActivity(context, parent.getOrgId()));
        for (final DOrganizationModel child : DOrganizationModel.getChildOrganQuery(null, orgId).queryList())
            createRow(context, list, child.getName(), "部门", v -> ModuleApiManager.getContactApi().startContactOrganizationCardActivity(context, child.getOrgId()));
        for (final DUserModel user : DUserModel.getUserQueryByOrgId(null, orgId).queryList())
            createRow(context, list, user.getName(), user.getPostDescription(), v -> ModuleApiManager.getContactApi().startContactUserCardActivity(context, user.getUserId()));
        // The chat is keyed by the unit's own id and enterprise code.
        createButton(context, list, "发消息", v -> ModuleApiManager.getMsgCenterApi().goToActivityChat(context, org.getECode(), org.getOrgId(), org.getName(), 4));
        return scroll[0];
    }
}
