// Stand-in for AndroidX's AppCompatActivity, on the framework's Activity.
package unnamed;

import android.app.Activity;

public abstract class HostActivity extends Activity {
}
