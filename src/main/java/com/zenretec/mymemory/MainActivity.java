/*
 * Builds a single vertical screen in code and routes each sentence, typed and sent with Send or
 * returned by the speech recognizer, through MemoryParser.parse into a save, a lookup or a usage
 * hint on the answer line. The store is opened in onCreate and closed in onDestroy. Every save,
 * update or delete is followed by refresh, which reloads the entries list and the adapter together
 * so a tapped row position always indexes the matching entry. Tapping a row opens an edit dialog
 * keyed by the entry's id, and the id is looked up again before the dialog is built.
 */
package com.zenretec.mymemory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The one screen, built in code: a sentence typed or spoken is saved or answered, and the list of
 * memories opens each for editing or deletion.
 */
public final class MainActivity extends Activity {
    /** The Talk shortcut's action: listening starts as the screen opens. */
    public static final String ACTION_TALK = "com.zenretec.mymemory.TALK";
    /**
     * Request code that onActivityResult checks so that results from any other request are
     * ignored.
     */
    private static final int REQUEST_SPEECH = 1;
    /**
     * Shown both when edit finds no row for the tapped id and when delete reports that nothing was
     * removed.
     */
    private static final String GONE = "This memory no longer exists";

    private MemoryStore store;
    private EditText input;
    private TextView answer;
    private ArrayAdapter<String> adapter;
    /**
     * Snapshot from store.all() kept in the same order as the adapter rows; the item click turns a
     * list position into an id through it, so it must only be replaced together with the adapter
     * contents.
     */
    private List<MemoryStore.Entry> entries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store must exist before refresh runs at the end of this method.
        store = new MemoryStore(this);

        input = new EditText(this);
        input.setHint("my keys are in the drawer");
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handle(input.getText().toString());
            }
        });
        Button talk = new Button(this);
        talk.setText(R.string.shortcut_talk);
        talk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listen();
            }
        });
        answer = new TextView(this);
        // The adapter holds only display strings; ids are looked up through entries.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                edit(entries.get(position).id);
            }
        });

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(input);
        screen.addView(send);
        screen.addView(talk);
        screen.addView(answer);
        // Zero height with weight 1 gives the list all the vertical space left below the fixed
        // views.
        screen.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(screen);
        refresh();

        // A null saved state means a fresh launch, so a recreated activity that still carries the
        // Talk intent does not start listening again.
        if (savedInstanceState == null && ACTION_TALK.equals(getIntent().getAction())) {
            listen();
        }
    }

    @Override
    protected void onDestroy() {
        store.close();
        super.onDestroy();
    }

    private void listen() {
        // Free-form recognition; the phrases come back through onActivityResult under
        // REQUEST_SPEECH.
        startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), REQUEST_SPEECH);
    }

    /** The first recognized phrase is handled as typed text; a cancelled or empty result is not. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SPEECH || resultCode != RESULT_OK || data == null) {
            return;
        }
        ArrayList<String> phrases = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (phrases != null && !phrases.isEmpty()) {
            handle(phrases.get(0));
        }
    }

    /**
     * Parses the text once and picks a branch by type; an IllegalArgumentException, which the
     * store throws for rejected input, is shown as the answer instead of crashing.
     */
    private void handle(String text) {
        MemoryParser.Result result = MemoryParser.parse(text);
        try {
            if (result.type == MemoryParser.Type.SAVE) {
                // Only saves change the store, so only this branch refreshes the list; queries
                // leave it as it is.
                MemoryStore.Entry entry = store.save(result.item, result.location);
                answer.setText("Remembered: " + line(entry));
                refresh();
            } else if (result.type == MemoryParser.Type.QUERY) {
                StringBuilder matches = new StringBuilder();
                for (MemoryStore.Entry entry : store.find(result.item)) {
                    // A newline goes between matches but not before the first, in the order find
                    // returns them, e.g. "keys: in the drawer\ncar keys: on the hook".
                    matches.append(matches.length() == 0 ? "" : "\n").append(line(entry));
                }
                // An empty builder means find returned nothing; otherwise the builder itself is
                // passed as the CharSequence to show.
                answer.setText(matches.length() == 0
                        ? "I don't remember where " + result.item + " is" : matches);
            } else {
                answer.setText("Try \"my keys are in the drawer\" or \"where are my keys?\"");
            }
        } catch (IllegalArgumentException e) {
            answer.setText(e.getMessage());
        }
    }

    /** Save, Delete and Cancel each close the dialog; a refusal is shown on the answer line. */
    private void edit(final long id) {
        // The row is reloaded by id because the list may be older than the store.
        MemoryStore.Entry entry = store.get(id);
        if (entry == null) {
            answer.setText(GONE);
            // Refreshing drops the stale row from the list.
            refresh();
            return;
        }
        final EditText item = new EditText(this);
        item.setText(entry.item);
        final EditText location = new EditText(this);
        location.setText(entry.location);
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(item);
        fields.addView(location);

        new AlertDialog.Builder(this)
                .setTitle("Edit memory")
                .setView(fields)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The fields are read when Save is pressed, so the user's edits are
                            // what gets stored.
                            answer.setText("Saved: " + line(store.update(id,
                                    item.getText().toString(), location.getText().toString())));
                        } catch (IllegalArgumentException e) {
                            answer.setText(e.getMessage());
                        }
                        // Refreshes whether the update succeeded or was refused.
                        refresh();
                    }
                })
                .setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A false result means the row was already gone.
                        answer.setText(store.delete(id) ? "Deleted" : GONE);
                        refresh();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Replaces entries first and then rebuilds the adapter from it in the same order, keeping
     * positions aligned.
     */
    private void refresh() {
        entries = store.all();
        adapter.clear();
        for (MemoryStore.Entry entry : entries) {
            adapter.add(line(entry));
        }
    }

    /**
     * Formats an entry as "item: location", e.g. "keys: in the drawer"; used both for answers and
     * for list rows.
     */
    private static String line(MemoryStore.Entry entry) {
        return entry.item + ": " + entry.location;
    }
}
