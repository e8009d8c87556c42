/*
 * Grants storage reading, starts MainActivity with a VIEW intent for the path in the file system
 * property, sends the ready message, then prints every call the activity made on the select
 * channel, showing byte arrays only by their length.
 */
package com.callelor.instantprivilege;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, not a test: Android starts MainActivity with a file shared by a VIEW intent,
 * and the Flutter side, played through the stand-in, reports that it is ready and prints what the
 * activity sends it. Run alone: mvn test -Dtest=Start -Dfile=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        // the user has let the app read files
        MainActivityTest.grant();
        // Without -Dfile the property is null and new File throws NullPointerException.
        Uri uri = Uri.fromFile(new File(System.getProperty("file")));
        MainActivity activity = MainActivityTest.start(new Intent(Intent.ACTION_VIEW, uri)).get();

        MainActivityTest.ready(activity);
        for (MethodCall call : MainActivityTest.dart(activity).invoked(MainActivityTest.SELECT))
            System.out.println("Flutter got " + call.method + ": "
                    + (call.arguments instanceof byte[] ? ((byte[]) call.arguments).length + " bytes" : call.arguments));
    }
}
