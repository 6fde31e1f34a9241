/*
 * Stand-in for the uni-app host's page activity: the launcher activity that holds the modules.
 */
package io.dcloud.feature.uniapp;

import android.app.Activity;

public class UniPageActivity extends Activity {
}
