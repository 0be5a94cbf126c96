package com.renvozo.gridpuzzle;

import android.support.v4.app.FragmentActivity;

/**
 * Base FragmentActivity of the app's screens.
 */
public abstract class MTFragmentActivity extends FragmentActivity {
}
