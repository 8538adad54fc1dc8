/*
 * Runs the Launcher against a real folder and prints what it shows instead of asserting on it. The
 * only failures it raises itself are a missing storage property and the 20 s timeout of until().
 */
package com.fennovo.port;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the program as its users do, for the README's start command (the test run leaves it out):
 * the Launcher on the phone here, Robolectric, with the folder that -Dstorage names as the phone's
 * storage and all-files access switched on, and prints what the screen and any open dialog show
 * once the scan has ended. With -Dplay the Launcher gets the boolean extra "play"; the host's part
 * of starting the activity that it asks for is done here, and that screen is printed too.
 */
public class Start extends Phone {
    @Test
    public void start() {
        String storage = System.getProperty("storage");
        assertNotNull("name the phone's storage folder with -Dstorage=FOLDER", storage);
        // The path is made absolute, and mkdirs() lets a folder that does not exist yet be named.
        File root = new File(storage).getAbsoluteFile();
        root.mkdirs();
        use(root);
        // Boolean.getBoolean reads a system property and is true only for the text "true",
        // ignoring case.
        boolean play = Boolean.getBoolean("play");
        launch(new Intent().putExtra("play", play));
        System.out.println(screen());
        System.out.println(dialogText());
        if (!play) return;
        // With no JUGAR button shown, the launcher starts nothing, so waiting below would only
        // time out.
        if (button("JUGAR") == null) {
            System.out.println("(no game found: nothing to start)");
            return;
        }
        // A one-element array lets the lambda store the intent it polls for.
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(launcher.get()).getNextStartedActivity()) != null);
        System.out.println("\n== " + next[0].getComponent().getShortClassName() + " ==");
        // The started intent is used to build GameActivity, and the text of its decor view is
        // printed.
        System.out.println(screen(Robolectric.buildActivity(GameActivity.class, next[0]).setup().get()
                .getWindow().getDecorView()));
    }
}
