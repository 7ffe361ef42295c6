/*
 * Feeds address suggestions to the login address field and reports the configured server settings
 * that match the typed domain. setAutoCompleteTextView loads the configuration list and adds a
 * text watcher. After each edit, updateSuggestions rebuilds the dropdown from the name before '@'
 * and the known domains, and checkConfig looks for a configured domain equal to the text after
 * '@'. A clicked suggestion is passed on through the FilterableListener.
 */
package com.quaviro.sled.email.newcode.utils;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.quaviro.sled.email.entity.EMailConfigModel;
import com.quaviro.sled.email.utils.EmailUtil;
import com.quaviro.sled.view.LinkCommonAutoCompleteView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Completes the mail address typed in the login screen with known domains (the configured ones
 * first, then common public ones), and reports the server settings of a configured domain once the
 * address uses it.
 */
public class EmailInputAutoCompleteHelper {

    public interface OnEMailConfigChanged {
        void onChanged(EMailConfigModel config);
    }

    protected LinkCommonAutoCompleteView autoCompleteTextView;
    protected OnEMailConfigChanged onEMailConfigChanged;
    protected LinkCommonAutoCompleteView.FilterableListener filterableListener;
    protected List<EMailConfigModel> configList;
    /**
     * The configuration last reported. It is reset to null when the typed domain matches none, so
     * reaching the same domain again reports it anew.
     */
    protected EMailConfigModel lastConfig;

    public void setAutoCompleteTextView(LinkCommonAutoCompleteView view) {
        this.autoCompleteTextView = view;
        if (view == null) return;
        // The list is loaded only here. Before this call, checkConfig returns early and domains()
        // offers only the common suffixes.
        configList = EMailConfigModel.getEMailConfigList();
        // A threshold of 1 lets the dropdown open after a single typed character.
        view.setThreshold(1);
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSuggestions(s.toString());
                checkConfig(s.toString());
            }
        });
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (filterableListener != null && item != null) {
                    // The clicked entry's text is handed to filterableListener.onReplaceText. When
                    // there is no listener or no item, nothing more happens here.
                    filterableListener.onReplaceText(item.toString());
                }
            }
        });
    }

    public void setOnEMailConfigChanged(OnEMailConfigChanged onEMailConfigChanged) {
        this.onEMailConfigChanged = onEMailConfigChanged;
    }

    public void setFilterableListener(LinkCommonAutoCompleteView.FilterableListener filterableListener) {
        this.filterableListener = filterableListener;
    }

    protected List<String> domains() {
        // LinkedHashSet keeps insertion order and drops repeats, so configured domains come first
        // and a suffix equal to one of them appears once. The leading '@' is stripped so both
        // sources compare alike.
        Set<String> domains = new LinkedHashSet<String>();
        if (configList != null) {
            for (EMailConfigModel config : configList) {
                String domain = config.getDomain();
                if (!TextUtils.isEmpty(domain)) domains.add(domain);
            }
        }
        for (String suffix : EmailUtil.emailSuffix) {
            domains.add(suffix.startsWith("@") ? suffix.substring(1) : suffix);
        }
        return new ArrayList<String>(domains);
    }

    protected void updateSuggestions(String text) {
        if (autoCompleteTextView == null) return;
        List<String> suggestions = new ArrayList<String>();
        if (!TextUtils.isEmpty(text)) {
            int at = text.indexOf('@');
            String name = at >= 0 ? text.substring(0, at) : text;
            // Example: "li@ex" gives name "li" and typedDomain "ex". Without an '@', typedDomain
            // is empty, so every domain is offered as li@domain.
            String typedDomain = at >= 0 ? text.substring(at + 1) : "";
            // Text that starts with '@' has an empty name and gets an empty list.
            if (!TextUtils.isEmpty(name)) {
                for (String domain : domains()) {
                    if (domain.startsWith(typedDomain) && !domain.equals(typedDomain)) {
                        suggestions.add(name + "@" + domain);
                    }
                }
            }
        }
        // A new adapter is set on every edit, even an empty one, so earlier suggestions do not
        // linger.
        autoCompleteTextView.setAdapter(new ArrayAdapter<String>(autoCompleteTextView.getContext(),
                android.R.layout.simple_dropdown_item_1line, suggestions));
    }

    protected void checkConfig(String text) {
        if (onEMailConfigChanged == null || configList == null || TextUtils.isEmpty(text)) return;
        int at = text.indexOf('@');
        if (at < 0) return;
        String typedDomain = text.substring(at + 1).toLowerCase();
        for (EMailConfigModel config : configList) {
            String domain = config.getDomain();
            if (domain != null && domain.toLowerCase().equals(typedDomain)) {
                // This compares identity. The listener fires on the first match, and fires again
                // only after a different configuration or no match has been seen.
                if (config != lastConfig) {
                    lastConfig = config;
                    onEMailConfigChanged.onChanged(config);
                }
                return;
            }
        }
        lastConfig = null;
    }
}
