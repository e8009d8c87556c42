// Stand-in for Flutter's Android embedding and engine (not served by any registry here): the
// activity that MainActivity extends, with its engine, as far as MainActivity calls them. The Dart
// side is played by a run or a test through the engine's BinaryMessenger.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

    /**
     * Made with the activity here; Flutter sets up the engine in onCreate.
     */
    private final FlutterEngine flutterEngine = new FlutterEngine();

    /**
     * @return the engine of this activity
     */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /**
     * @return the activity's Context
     */
    public Context getContext() {
        return this;
    }
}
