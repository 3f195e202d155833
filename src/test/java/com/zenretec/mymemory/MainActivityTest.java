/*
 * Drives MainActivity only through its view tree, reaching the children of the root LinearLayout
 * by index (0 input, 1 Send, 2 Talk, 3 answer, 4 list), so changing the order of the addView calls
 * in onCreate breaks these helpers. Each test starts its own activity and asserts on the answer
 * text and the list rows after each action. The edit helper works through the latest alert dialog,
 * and the speech tests answer the recognizer request through the shadow activity.
 */
package com.zenretec.mymemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Drives the screen by its views: field, Send, Talk, answer line, list. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Both fields are set by start and used by every helper below.
     */
    private MainActivity activity;
    private LinearLayout screen;

    private void start(Intent intent) {
        // setup() runs the activity through its lifecycle up to resumed; a null intent stands for
        // a plain launch.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The content frame's first child is the LinearLayout passed to setContentView.
        screen = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
    }

    private String answer() {
        return ((TextView) screen.getChildAt(3)).getText().toString();
    }

    /**
     * Send's click handler runs handle synchronously, so the answer can be read right after the
     * click.
     */
    private String send(String text) {
        ((EditText) screen.getChildAt(0)).setText(text);
        screen.getChildAt(1).performClick();
        return answer();
    }

    /**
     * Reads the adapter's display strings in list order.
     */
    private List<String> rows() {
        ListView list = (ListView) screen.getChildAt(4);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((String) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /** Taps the first row, fills the dialog's fields where given, and presses a button. */
    private void editFirst(String item, String location, int button) {
        ((ListView) screen.getChildAt(4)).performItemClick(null, 0, 0);
        // The latest dialog is the one edit just showed for the clicked row.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is the fields layout, with the item at child 0 and the location at
        // child 1; a null argument leaves that field as loaded.
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        if (item != null) ((EditText) fields.getChildAt(0)).setText(item);
        if (location != null) ((EditText) fields.getChildAt(1)).setText(location);
        dialog.getButton(button).performClick();
        // Runs any work the button click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remembersListsAndAnswers() {
        start(null);
        assertEquals("Remembered: passport: in the top drawer",
                send("I have kept my passport in the top drawer"));
        send("my car keys are on the hook");
        // The later save is expected first in the list.
        assertEquals(Arrays.asList("car keys: on the hook", "passport: in the top drawer"), rows());
        // At this point only "car keys" matches the query "keys".
        assertEquals("car keys: on the hook", send("where are my keys?"));
        send("my keys are in the drawer");
        // After an exact "keys" row exists, it is expected above the contained match.
        assertEquals("keys: in the drawer\ncar keys: on the hook", send("where are my keys?"));
        assertEquals("I don't remember where umbrella is", send("where is my umbrella?"));
        // A sentence without a location phrase gets the usage hint.
        assertEquals("Try \"my keys are in the drawer\" or \"where are my keys?\"",
                send("my keys are lost"));
        // The store's length refusal reaches the answer line through handle's catch.
        assertEquals("Location is too long",
                send("my keys are in " + new String(new char[2000]).replace('\0', 'x')));
        // The refused save left the three earlier rows unchanged.
        assertEquals(3, rows().size());
    }

    @Test
    public void editsRefusesAnEmptyItemAndDeletes() {
        start(null);
        send("my keys are in the drawer");
        // The only row is tapped, renamed and saved.
        editFirst("house keys", "on the hook", AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("house keys: on the hook"), rows());
        // An empty item is refused with the store's message and the row stays as it was.
        editFirst("", null, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Item is required", answer());
        assertEquals(Arrays.asList("house keys: on the hook"), rows());
        // The neutral button is Delete, which empties the list.
        editFirst(null, null, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList(), rows());
    }

    @Test
    public void talkShortcutAndButtonHandTheFirstPhraseOn() {
        // The Talk action makes onCreate start recognition with no click.
        start(new Intent(MainActivity.ACTION_TALK));
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        // Only the first phrase is used; the second would save a different item.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(
                        "hey my memory, my glasses are on the table", "my glass is on the tablet"))));
        assertEquals(Arrays.asList("glasses: on the table"), rows());

        // Child 2 is the Talk button.
        screen.getChildAt(2).performClick();
        request = shadow.getNextStartedActivityForResult().intent;
        // A cancelled result leaves the answer from the shortcut run and starts no further
        // request.
        shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Remembered: glasses: on the table", answer());
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void appShellHasItsLabelAndTheTalkShortcut() throws Exception {
        start(null);
        assertEquals("My Memory", activity.getTitle().toString());
        String action = null;
        // The loop keeps the action of the last intent tag found in the shortcuts resource.
        XmlResourceParser xml = activity.getResources().getXml(R.xml.shortcuts);
        while (xml.next() != XmlResourceParser.END_DOCUMENT) {
            if (xml.getEventType() == XmlResourceParser.START_TAG && "intent".equals(xml.getName())) {
                action = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "action");
            }
        }
        assertEquals(MainActivity.ACTION_TALK, action);
        assertEquals("Talk", ((TextView) screen.getChildAt(2)).getText().toString());
    }
}
