/*
 * Reads the uri's bytes on a background task into one EditText and then tracks the session with
 * four flags: loaded gates editing and saving, modified drives the title star and what goes into
 * saved state, saving keeps writes from overlapping, and saveFailed lets back leave after a failed
 * write. LoadTask and SaveTask both run through PriorityAsyncTask.executeParallel and apply their
 * results in onPostExecute. After a configuration change, unsaved text comes back from the bundle
 * instead of the file.
 */
package com.zaldenex.filemanager.texteditor;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.zaldenex.filemanager.core.AppUtils;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.vkkarthiapp.filemanager.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * The app's text editor (ACTION_VIEW, data = the file's uri, type text/plain). The file is read as
 * UTF-8; the save button writes it back, and leaving with unsaved changes saves them first. The
 * result is RESULT_OK once the file was written. The title shows the file name, with a leading
 * "*" while there are unsaved changes.
 */
public class TextEditorActivity extends AppCompatActivity {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Larger files are not opened: the whole text is held by the edit field.
     */
    private static final int MAX_SIZE = 1024 * 1024;

    private static final int MENU_SAVE = 1;

    private Uri uri;
    private EditText editText;
    /**
     * Stays false until the file text is in the field, so the watcher and save ignore anything
     * before that.
     */
    private boolean loaded;
    private boolean modified;
    private boolean saving;
    private boolean saveFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uri = getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }

        editText = new EditText(this);
        editText.setGravity(Gravity.TOP | Gravity.START);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setHorizontallyScrolling(false);
        editText.setTypeface(Typeface.MONOSPACE);
        editText.setBackgroundColor(Color.TRANSPARENT);
        int padding = AppUtils.dpToPx(this, 16);
        editText.setPadding(padding, padding, padding, padding);
        // Disabled until the text arrives, so typing cannot happen and then be overwritten by the
        // loaded content.
        editText.setEnabled(false);
        setContentView(editText);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Setting the loaded text is not an edit.
                if (loaded && !modified) {
                    // Only the first edit changes the title; later ones find modified already set.
                    modified = true;
                    updateTitle();
                }
            }
        });

        if (savedInstanceState != null && savedInstanceState.getBoolean("loaded")
                && savedInstanceState.containsKey("text")) {
            // Unsaved edits come back from the saved state; an unmodified text is read again.
            editText.setText(savedInstanceState.getString("text"));
            // Set after setText so restoring the text is not taken as an edit; modified then comes
            // from the bundle.
            loaded = true;
            modified = savedInstanceState.getBoolean("modified");
            editText.setEnabled(true);
        } else {
            // Also reached when the earlier load had not finished, because loaded was saved as
            // false.
            new LoadTask().executeParallel();
        }
        updateTitle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("loaded", loaded);
        outState.putBoolean("modified", modified);
        // Only unsaved edits go into the state, which must stay under the binder limit (MAX_SIZE is 1 MiB).
        if (modified) {
            outState.putString("text", editText.getText().toString());
        }
    }

    private void updateTitle() {
        String name = uri.getLastPathSegment();
        setTitle(modified ? "*" + name : name);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.abc_action_mode_done);
        // mutate gives this icon its own state, so the white tint does not change other users of
        // the same drawable.
        Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.ic_save_black).mutate());
        DrawableCompat.setTint(icon, Color.WHITE);
        item.setIcon(icon);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            save(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unsaved changes are saved before leaving. When saving failed once, leaving drops them.
     */
    @Override
    public void onBackPressed() {
        if (modified && !saveFailed) {
            // Finishes only after a successful write; a failure sets saveFailed, so the next back
            // press leaves.
            save(true);
        } else {
            super.onBackPressed();
        }
    }

    private void save(boolean finishAfter) {
        // Before loading, the field is empty and would overwrite the file; during a write the call
        // is dropped, so a back press then needs repeating.
        if (!loaded || saving) {
            return;
        }
        saving = true;
        // The text is copied here on the calling thread; the task writes this snapshot, not the
        // live field.
        new SaveTask(editText.getText().toString(), finishAfter).executeParallel();
    }

    private class LoadTask extends PriorityAsyncTask<Void, Void, String> {

        LoadTask() {
            super(PriorityAsyncTask.Priority.HIGHER);
        }

        @Override
        protected String doInBackground2(Void... params) {
            try {
                InputStream in = getContentResolver().openInputStream(uri);
                if (in == null) {
                    // A null stream counts as a load failure.
                    return null;
                }
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        // Checked after each chunk, so exactly MAX_SIZE bytes are accepted and
                        // MAX_SIZE + 1 is rejected; at most one more 8192-byte buffer is read past
                        // the limit first.
                        if (out.size() > MAX_SIZE) {
                            return null;
                        }
                    }
                    // Byte sequences that are not valid UTF-8 become replacement characters, and a
                    // later save writes those characters back.
                    return new String(out.toByteArray(), UTF_8);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                return null;
            } catch (SecurityException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String text) {
            // Skips touching the view once the activity is already going away.
            if (isFinishing()) {
                return;
            }
            // null covers a too-large file, a null stream, and I/O or permission errors alike;
            // each closes the editor.
            if (text == null) {
                Toast.makeText(TextEditorActivity.this, R.string.error_file_load, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // setText runs while loaded is still false, so the watcher does not mark the freshly
            // loaded text as modified.
            editText.setText(text);
            editText.setEnabled(true);
            loaded = true;
        }
    }

    private class SaveTask extends PriorityAsyncTask<Void, Void, Boolean> {

        private final String text;
        private final boolean finishAfter;

        SaveTask(String text, boolean finishAfter) {
            super(PriorityAsyncTask.Priority.HIGHER);
            this.text = text;
            this.finishAfter = finishAfter;
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            try {
                // "wt" replaces the whole content.
                OutputStream out = getContentResolver().openOutputStream(uri, "wt");
                if (out == null) {
                    return false;
                }
                try {
                    // The whole snapshot is encoded and written in one call.
                    out.write(text.getBytes(UTF_8));
                } finally {
                    out.close();
                }
                return true;
            } catch (IOException e) {
                return false;
            } catch (SecurityException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared first, so another save can start whether or not this one succeeded.
            saving = false;
            if (success) {
                // Edits made while writing stay unsaved.
                modified = !text.equals(editText.getText().toString());
                saveFailed = false;
                // Stays RESULT_OK even if a later save fails, since the file was written at least
                // once.
                setResult(RESULT_OK);
                updateTitle();
                if (finishAfter) {
                    finish();
                }
            } else {
                // A later successful save clears this again.
                saveFailed = true;
                Toast.makeText(TextEditorActivity.this, R.string.error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
