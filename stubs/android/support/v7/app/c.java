// Stand-in for the support library's activity under its shrunk name, which exists nowhere: it
// hands everything on to the framework's Activity.
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity {
}
