package com.quaviro.contact.selector;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quaviro.sled.activity.NormalFragmentActivity;

import java.util.Collections;
import java.util.List;

import bingo.weex.module.IContactSelectorPlugin;

/**
 * The screen hosting the contact selector (ContactSelectorFragment). A light app shown as a page of
 * the selector reads and changes the selection through it (LinkModule's *_ContactSelector methods).
 */
public class ContactSelectorActivity extends NormalFragmentActivity implements IContactSelectorPlugin {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The opener's parameters and listener (ContactSelectorFragment.prepare) do not outlive the
        // screen: a recreated selector ends without a result rather than with a wrong one.
        if (savedInstanceState != null)
            finish();
    }

    protected ContactSelectorFragment selector() {
        Fragment fragment = getFragment();
        return fragment instanceof ContactSelectorFragment ? (ContactSelectorFragment) fragment : null;
    }

    @Override
    public List<SelectorModel> getSelectedList() {
        return selector() == null ? Collections.<SelectorModel>emptyList() : selector().getResult();
    }

    @Override
    public void addSelected(SelectorModel model) {
        if (selector() != null)
            selector().addChoose(Collections.singletonList(model));
    }

    @Override
    public void removeSelected(SelectorModel model) {
        if (selector() != null)
            selector().removeChoose(Collections.singletonList(model));
    }
}
