/*
 * Shows one full-screen AppView created in code, with no layout resource; super.onCreate runs
 * first as Activity requires.
 */
package com.ixledor.app_wsfiamedknuff1790451162833;

import android.app.Activity;
import android.os.Bundle;

import com.ixledor.generatedapp.AppView;

public final class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new AppView(this));
    }
}
