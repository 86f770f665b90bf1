package com.lanvino.common.uiframework.activities;

import android.app.Activity;

/**
 * The base of the app's activities.
 */
public abstract class AbstractActivity extends Activity {
}
