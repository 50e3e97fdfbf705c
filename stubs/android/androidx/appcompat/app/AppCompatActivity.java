/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves.
 * The app uses nothing beyond a plain android.app.Activity.
 */
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Extends plain Activity, unlike appcompat, which builds on FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
