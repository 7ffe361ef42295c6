/*
 * Builds a small form in code for one contact's name and address, on a Dialog subclass. Callers
 * set the contact, the read-only mode and the listener after construction. The save button runs
 * onSave, which checks the address, writes both fields into the contact and hands the contact to
 * the listener. With a listener set, closing after a save is the listener's job; without one,
 * onSave closes the dialog itself. The cancel button always just closes.
 */
package com.quaviro.sled.email.wedget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.email.entity.Contact;
import com.quaviro.sled.email.utils.EmailUtil;

/**
 * Shows or edits one address-book entry (name and address). Read-only mode only shows it; in edit
 * mode "保存" hands the edited contact to the listener, which closes the dialog when it was saved.
 */
public class EditEmailContactDialog extends Dialog {

    /**
     * Gets the contact that onSave built; the dialog stays open until the implementation dismisses
     * it.
     */
    public interface IAddContact {
        void AddContact(Contact contact);
    }

    /**
     * The contact being edited, or null for a new one; onSave writes into this object rather than
     * into a copy.
     */
    protected Contact contact;
    protected boolean readOnly;
    protected IAddContact listener;
    protected EditText nameView;
    protected EditText emailView;
    protected TextView saveView;

    public EditEmailContactDialog(Context context) {
        super(context);
        // Must come before setContentView, since Android only accepts window features before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(16);
        root.setPadding(padding, padding, padding, padding);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF);
        bg.setCornerRadius(dp(8));
        root.setBackground(bg);

        TextView title = new TextView(context);
        title.setText("邮件联系人");
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        root.addView(title);
        nameView = new EditText(context);
        nameView.setHint("姓名");
        nameView.setSingleLine(true);
        root.addView(nameView);
        emailView = new EditText(context);
        emailView.setHint("邮箱地址");
        emailView.setSingleLine(true);
        // The email input type only lets the keyboard offer an address layout; checking the
        // address happens in onSave.
        emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        root.addView(emailView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancelView = createButton(context, "取消");
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        saveView = createButton(context, "保存");
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSave();
            }
        });
        // Cancel and save split the row equally; when save is hidden, cancel takes the whole row.
        buttons.addView(cancelView, new LinearLayout.LayoutParams(0, dp(44), 1));
        buttons.addView(saveView, new LinearLayout.LayoutParams(0, dp(44), 1));
        root.addView(buttons);
        // The form is 85% of the screen width, truncated, so a 1080-pixel-wide screen gives 918
        // pixels.
        setContentView(root, new ViewGroup.LayoutParams(
                (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT));
        // A transparent window lets the rounded white card of root show.
        if (getWindow() != null) getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    protected int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getContext().getResources().getDisplayMetrics());
    }

    protected TextView createButton(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(0xFF3A7BD5);
        return tv;
    }

    public void setOnAddContactlistener(IAddContact listener) {
        this.listener = listener;
    }

    /**
     * True turns off editing of both fields and removes save, leaving cancel as the only action;
     * false restores them.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        nameView.setEnabled(!readOnly);
        emailView.setEnabled(!readOnly);
        saveView.setVisibility(readOnly ? View.GONE : View.VISIBLE);
    }

    public void setContact(Contact contact) {
        this.contact = contact;
        // Null clears both fields, and onSave then creates a new Contact.
        nameView.setText(contact == null ? "" : contact.getName());
        emailView.setText(contact == null ? "" : contact.getEmail());
    }

    protected void onSave() {
        String name = nameView.getText().toString().trim();
        String email = emailView.getText().toString().trim();
        // String.matches needs the whole address to match EmailUtil.emailCheckStr. On failure a
        // toast shows, nothing is changed and the dialog stays open.
        if (TextUtils.isEmpty(email) || !email.matches(EmailUtil.emailCheckStr)) {
            Toast.makeText(getContext(), "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show();
            return;
        }
        // Edits the given contact in place, so any list holding it sees the new name and address
        // before the listener runs.
        Contact result = contact == null ? new Contact() : contact;
        result.setName(TextUtils.isEmpty(name) ? email : name);
        result.setEmail(email);
        // With a listener set, the dialog is not closed here, so the listener decides whether it
        // stays open.
        if (listener != null) {
            listener.AddContact(result);
        } else {
            dismiss();
        }
    }
}
