/*
 * Finishes at once with no UI, returning RESULT_OK and a true SHOW_OPEN_AS extra, which only a
 * caller that started it for a result receives.
 */
package com.zaldenex.filemanager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class OpenAsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("SHOW_OPEN_AS", true);
        setResult(RESULT_OK, resultIntent);
        finish();
    }


}
