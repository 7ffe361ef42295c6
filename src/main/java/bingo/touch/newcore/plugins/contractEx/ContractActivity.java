/*
 * Builds its screen in code: a multiple-choice list above a full-width OK button. Contacts load at
 * once when READ_CONTACTS is granted, otherwise after the permission answer. The contacts list and
 * the list rows share positions, and finishWithSelection relies on that to build the result.
 */
package bingo.touch.newcore.plugins.contractEx;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone's contacts (name and number) for multiple choice. OK returns RESULT_OK with the extra
 * "result": the chosen entries as "name-phone" joined by commas ("" when none); back returns
 * RESULT_CANCELED. Asks for READ_CONTACTS when it is not granted.
 */
public class ContractActivity extends Activity {
	private static final int REQUEST_PERMISSION = 1;
	/**
	 * Each entry is {name, number}, in the same order as the list rows, so a checked row position
	 * indexes this list directly.
	 */
	private final List<String[]> contacts = new ArrayList<String[]>();
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Height 0 with weight 1 gives the list all the space above the button.
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithSelection();
			}
		});
		root.addView(ok, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);

		if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			loadContacts();
		} else {
			requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_PERMISSION);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A denial loads nothing, so the list stays empty and OK returns "".
		if (requestCode == REQUEST_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			loadContacts();
		}
	}

	private void loadContacts() {
		contacts.clear();
		List<String> labels = new ArrayList<String>();
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
				null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String name = cursor.getString(0);
					String number = cursor.getString(1);
					// A phone row without a number is skipped in both lists together, which keeps
					// rows and entries aligned.
					if (number == null)
						continue;
					// The result joins entries with "," and splits name from number with "-", so
					// those characters are taken out of the number and turned into spaces in the
					// name: "Ann, B" with "555-0100 22" becomes the entry "Ann  B-555010022".
					number = number.replace(" ", "").replace("-", "");
					// A contact without a name uses its number as the name.
					name = name == null ? number : name.replace(",", " ").replace("-", " ");
					contacts.add(new String[]{name, number});
					labels.add(name + "  " + number);
				}
			} finally {
				cursor.close();
			}
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));
	}

	private void finishWithSelection() {
		StringBuilder sb = new StringBuilder();
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		for (int i = 0; i < contacts.size(); i++) {
			// A null checked array counts as nothing checked. Two picks give, for example,
			// "Ann-5550100,Bob-5550111".
			if (checked != null && checked.get(i)) {
				if (sb.length() > 0)
					sb.append(',');
				sb.append(contacts.get(i)[0]).append('-').append(contacts.get(i)[1]);
			}
		}
		Intent data = new Intent();
		data.putExtra("result", sb.toString());
		setResult(RESULT_OK, data);
		finish();
	}
}
