/*
 * Checks the log export end to end. It seeds a zakuro.log in the FennoVo folder, taps the export
 * button and reads the text written to Download/pq-log.txt. It then follows the share chooser to
 * the content URI and reads the same text back through the content resolver.
 */
package com.fennovo.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Job 13: the exported log, shared through the app's own provider. */
public class LogsTest extends Phone {
    @Test
    public void exportsTheLogAndServesIt() throws Exception {
        // The log must exist before launch() so that the export finds it; its text must appear
        // unchanged under a header that holds its absolute path.
        Files.writeString(file("FennoVo/zakuro.log").toPath(), "renderer: vulkan\n");
        Launcher activity = launch();
        tap("Exportar registros de depuración");
        File log = new File(storage, "Download/pq-log.txt");
        String text = Files.readString(log.toPath());
        assertTrue(text, text.startsWith("=== Persona Q Port Log Export ===\nApp: 1.0\nDevice: "));
        assertTrue(text.contains("logcat"));
        assertTrue(text.contains("=== zakuro.log (" + new File(storage, "FennoVo/zakuro.log") + ") ===\nrenderer: vulkan\n"));

        // The started activity is the chooser; its EXTRA_INTENT holds the share intent, whose
        // EXTRA_STREAM is the URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Uri uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The expected URI is the provider authority with the absolute path appended, so the
        // path's leading slash starts the URI path.
        assertEquals("content://com.fennovo.port.logprovider" + log.getAbsolutePath(), uri.toString());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals(text, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
