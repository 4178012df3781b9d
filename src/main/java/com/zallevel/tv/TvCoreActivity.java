package com.zallevel.tv;

import android.app.Activity;

/**
 * The TV core activity that NativeMedia starts for result with request code 1.
 */
public class TvCoreActivity extends Activity {
}
