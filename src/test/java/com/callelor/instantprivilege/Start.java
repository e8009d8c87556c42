package com.callelor.instantprivilege;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import n5.Messenger;
import n5.j_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri uri = Uri.fromFile(new File(System.getProperty("file")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();

        Messenger dart = activity.I().k().k();
        dart.send("app.channel.shared.data.select", "readyForReceivingFiles", null);
        for (j_2 call : dart.invoked("app.channel.shared.data.select"))
            System.out.println("Flutter got " + call.a + ": "
                    + (call.b instanceof byte[] ? ((byte[]) call.b).length + " bytes" : call.b));
    }
}
