/*
 * Declares a contact selector plugin that reads the selected models and adds or removes one at a
 * time.
 */
package bingo.weex.module;

import com.quaviro.contact.selector.SelectorModel;

import java.util.List;

public interface IContactSelectorPlugin
{
    List<SelectorModel> getSelectedList();
    void addSelected(SelectorModel model);
    void removeSelected(SelectorModel model);
}
