/*
 * Stand-in for Flutter's activity. As Flutter does, it gives the activity an engine on create (the
 * one provideFlutterEngine returns, else a new one) and hands it to configureFlutterEngine.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {
    public FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = provideFlutterEngine();
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine();
        }
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine provideFlutterEngine() {
        return null;
    }

    public void configureFlutterEngine(FlutterEngine engine) {
    }
}
