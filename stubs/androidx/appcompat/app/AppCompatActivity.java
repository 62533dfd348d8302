// Stand-in for AndroidX AppCompat's AppCompatActivity: MainActivity uses only what
// android.app.Activity has, so this adds nothing to it.
package androidx.appcompat.app;

public class AppCompatActivity extends android.app.Activity {
}
