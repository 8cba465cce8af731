/*
 * Activity subclass with no members; all behaviour comes from Activity.
 */
package com.peldatia.locker.home;

import android.app.Activity;

public class ClearHomeDummyActivity extends Activity {
}
