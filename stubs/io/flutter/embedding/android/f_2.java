// Stand-in for Flutter's Android embedding and engine (not served by any registry here): the
// activity that MainActivity extends, with its engine, Dart executor and binary messenger, as far
// as MainActivity calls them. The Dart side is played by a run or a test through n5.Messenger.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;

import n5.Messenger;

public class f_2 extends Activity {

    private final Engine engine = new Engine();

    /**
     * @return the engine of this activity
     */
    public Engine I() {
        return engine;
    }

    /**
     * @return the activity's Context
     */
    public Context a() {
        return this;
    }

    /**
     * The engine; k() gives its Dart executor
     */
    public static final class Engine {
        private final DartExecutor dartExecutor = new DartExecutor();

        public DartExecutor k() {
            return dartExecutor;
        }
    }

    /**
     * The Dart executor; k() gives the binary messenger
     */
    public static final class DartExecutor {
        private final Messenger messenger = new Messenger();

        public Messenger k() {
            return messenger;
        }
    }
}
