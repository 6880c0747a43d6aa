// Stand-in for the support library's AppCompatActivity, which no registry here serves: the app's
// activities use only what the platform Activity already does, so this hands all of it on.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
