/*
 * Checks that NFCActivity is the target of all three NFC dispatch actions and that it handles the
 * NDEF record it is given. A URI record makes the activity start a view intent for the address and
 * finish. Text and plain-text MIME records are shown as a toast instead and start nothing. The
 * deliver helper builds each tag intent, and Robolectric runs the activity through its start-up
 * before the assertions read the started intents and toasts.
 */
package com.quaviro.sled.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** A tag routed by the NFC dispatch reaches NFCActivity, which opens its web address or shows its text. */
@RunWith(RobolectricTestRunner.class)
public class NFCActivityTest {

    /**
     * Puts the single record into an NdefMessage inside a Parcelable array under
     * EXTRA_NDEF_MESSAGES, the form NfcAdapter uses for discovered tags. setup() runs onCreate,
     * onStart and onResume, so the activity has handled the tag by the time it is returned.
     */
    static Activity deliver(NdefRecord record) {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(RuntimeEnvironment.getApplication(), NFCActivity.class);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{new NdefMessage(record)});
        return Robolectric.buildActivity(NFCActivity.class, intent).setup().get();
    }

    /** The tags of the system's dispatch (NDEF of any type, tech, any tag) resolve to NFCActivity. */
    @Test
    public void tagsOfTheDispatchResolveToNFCActivity() {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        for (Intent tag : new Intent[]{new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain"),
                new Intent(NfcAdapter.ACTION_TECH_DISCOVERED), new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)}) {
            ResolveInfo found = packages.resolveActivity(tag, 0);
            // The action is the assertion message, so a failure names the dispatch level that
            // missed. A null resolution is compared as null instead of throwing on activityInfo.
            assertEquals(tag.getAction(), NFCActivity.class.getName(), found == null ? null : found.activityInfo.name);
        }
    }

    @Test
    public void urlTagOpensTheAddressAndTextTagIsShown() {
        Activity activity = deliver(NdefRecord.createUri("https://example.org/card/42"));
        // A web address makes the activity finish itself once it has started the viewer.
        assertTrue(activity.isFinishing());
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/card/42", view.getDataString());

        deliver(NdefRecord.createTextRecord("zh", "会议室 3"));
        assertEquals("会议室 3", ShadowToast.getTextOfLatestToast());
        // A text record starts no activity, so nothing is queued behind the viewer intent taken
        // earlier.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // a UTF-16 text record, and a MIME record
        byte[] lang = "en".getBytes(StandardCharsets.US_ASCII), text = "room".getBytes(StandardCharsets.UTF_16);
        byte[] payload = new byte[1 + lang.length + text.length];
        // Status byte of an NDEF text record: bit 0x80 marks UTF-16 and the low six bits give the
        // language code length. For "en" the length is 2, so the byte is 0x82.
        payload[0] = (byte) (0x80 | lang.length);
        System.arraycopy(lang, 0, payload, 1, lang.length);
        // Java's UTF_16 encoder writes a byte-order mark before the text. The activity has to
        // accept that mark to read back "room", and the payload is 1 + 2 + 10 = 13 bytes.
        System.arraycopy(text, 0, payload, 1 + lang.length, text.length);
        // Built by hand because createTextRecord encodes its text as UTF-8. The empty byte array
        // gives a record with no id.
        deliver(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload));
        assertEquals("room", ShadowToast.getTextOfLatestToast());
        // A MIME record of type text/plain is shown as a toast in the same way as a text record.
        deliver(NdefRecord.createMime("text/plain", "badge 7".getBytes(StandardCharsets.UTF_8)));
        assertEquals("badge 7", ShadowToast.getTextOfLatestToast());
    }
}
