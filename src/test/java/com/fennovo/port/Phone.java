/*
 * Test base that runs under Robolectric and makes a JUnit temporary folder the emulated external
 * storage. It writes fake 3DS images into that folder, launches the Launcher and reads the screen
 * and AlertDialogs back as text. The @Before call to use() must run before the file helpers,
 * because file() and write() resolve paths against storage. launch() stores the controller in
 * launcher, which root(), screen(), view() and button() read afterwards. until() idles the main
 * looper in a loop, so that work posted from background threads reaches the UI while a test waits.
 */
package com.fennovo.port;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The phone for the tests: a folder as its storage, game files made in it, the screen as text. */
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {
    static final long DLC = 0x0004008c00123400L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The root that every relative path in file() resolves against; only use() sets it.
     */
    File storage;
    /**
     * Set only by launch(); root() and every view lookup throw NullPointerException before the
     * first launch.
     */
    ActivityController<Launcher> launcher;

    @Before
    public void phone() throws IOException {
        use(folder.newFolder("storage"));
    }

    /** Makes the folder the phone's storage, with all-files access and its free space. */
    void use(File root) {
        storage = root;
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        ShadowEnvironment.addExternalDir(root.getAbsolutePath());
        // Converts the folder's usable space into a block count, capped at Integer.MAX_VALUE
        // because registerStats takes ints.
        int blocks = (int) Math.min(Integer.MAX_VALUE, root.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        // The same count is registered as total, free and available blocks for GameFiles.home(),
        // so the app sees the real folder's free space.
        ShadowStatFs.registerStats(GameFiles.home(), blocks, blocks, blocks);
    }

    /**
     * Creates only the parent directories, so that callers can write at once; the file itself is
     * not created here.
     */
    File file(String path) {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Writes a 3DS image of kind "cia", "cci" or "cxi" for the title, its first NCCH marked
     * no-crypto when decrypted.
     */
    File image(String path, String kind, long title, boolean decrypted) throws IOException {
        byte[] data = image(kind, title, decrypted);
        return write(path, data, data.length);
    }

    /**
     * Builds a 20000-byte zeroed image. "cci" puts NCSD at 0x100 and the NCCH at 0x400, and "cia"
     * puts the NCCH at 0x2240. Any other kind, including a misspelt one, gets the cxi layout with
     * the NCCH at offset 0.
     */
    static byte[] image(String kind, long title, boolean decrypted) {
        byte[] data = new byte[20000];
        int ncch = 0;
        if (kind.equals("cci")) {
            put(data, 0x100, "NCSD");
            data[0x120] = 2;
            ncch = 0x400;
        } else if (kind.equals("cia")) {
            data[0] = 0x20;
            data[1] = 0x20;
            data[17] = 2;
            // Big-endian: when n is 0 the shift is 56, so the most significant byte of the title
            // is written first, at 0x21cc.
            for (int n = 0; n < 8; n++) data[0x21cc + n] = (byte) (title >>> (56 - 8 * n));
            ncch = 0x2240;
        }
        put(data, ncch + 0x100, "NCCH");
        // Little-endian inside the NCCH header: when n is 0 the shift is 0, so the lowest byte
        // goes to offset 0x118.
        for (int n = 0; n < 8; n++) data[ncch + 0x118 + n] = (byte) (title >>> (8 * n));
        // When decrypted is false this byte stays 0.
        if (decrypted) data[ncch + 0x18f] = 4;
        return data;
    }

    File game(String path) throws IOException {
        // A decrypted cxi image for GameFiles.PROGRAM_ID, 20000 bytes long.
        return image(path, "cxi", GameFiles.PROGRAM_ID, true);
    }

    /** Writes the head, at the given length; a large file stays sparse. */
    File write(String path, byte[] head, long length) throws IOException {
        File file = file(path);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.write(head);
            // Runs after the write, so a larger length adds a hole beyond the head, and a length
            // smaller than the head truncates it.
            out.setLength(length);
        }
        return file;
    }

    private static void put(byte[] data, int offset, String text) {
        // Casts each char to one byte, so only characters up to 0xFF keep their value.
        for (int n = 0; n < text.length(); n++) data[offset + n] = (byte) text.charAt(n);
    }

    Launcher launch() {
        return launch(new Intent());
    }

    /** Starts the launcher as the phone does and waits for its scan. */
    Launcher launch(Intent intent) {
        // setup() drives the activity through create, start and resume and makes it visible before
        // the scan is awaited.
        launcher = Robolectric.buildActivity(Launcher.class, intent).setup();
        scanned();
        return launcher.get();
    }

    SharedPreferences prefs() {
        return Device.prefs(RuntimeEnvironment.getApplication());
    }

    void until(BooleanSupplier done) {
        // Waits for up to 20 s; past that deadline the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first on each pass runs callbacks that background work has posted before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void scanned() {
        // The scan counts as finished once the rescan button is shown and enabled.
        until(() -> button("Buscar de nuevo") != null && button("Buscar de nuevo").isEnabled());
    }

    View root() {
        return launcher.get().getWindow().getDecorView();
    }

    /** Every text that the screen shows. */
    String screen() {
        return screen(root());
    }

    static String screen(View root) {
        StringBuilder text = new StringBuilder();
        for (View view : shown(root))
            if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        return text.toString();
    }

    /** The shown views, depth first. */
    static List<View> shown(View root) {
        List<View> views = new ArrayList<>();
        views(root, views);
        return views;
    }

    private static void views(View view, List<View> into) {
        // An invisible or gone view hides its whole subtree, even children that are themselves set
        // to visible.
        if (view.getVisibility() != View.VISIBLE) return;
        into.add(view);
        if (view instanceof ViewGroup)
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) views(((ViewGroup) view).getChildAt(n), into);
    }

    /** The first shown view of the kind. */
    <T extends View> T view(Class<T> kind) {
        for (View view : shown(root())) if (kind.isInstance(view)) return kind.cast(view);
        return null;
    }

    Button button(String label) {
        for (View view : shown(root()))
            if (view instanceof Button && ((Button) view).getText().toString().startsWith(label)) return (Button) view;
        return null;
    }

    void tap(String label) {
        Button button = button(label);
        assertNotNull(label, button);
        button.performClick();
        // Idling after the click runs whatever the click posted before the test inspects the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest dialog is checked; once it is dismissed this returns null, even if an
        // older dialog is still showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The open dialog's title, message, items and buttons. */
    static String dialogText() {
        AlertDialog dialog = dialog();
        if (dialog == null) return "";
        ShadowAlertDialog shadow = shadowOf(dialog);
        StringBuilder text = new StringBuilder().append(shadow.getTitle()).append('\n');
        if (shadow.getMessage() != null && shadow.getMessage().length() > 0) text.append(shadow.getMessage()).append('\n');
        if (dialog.getListView() != null) for (CharSequence item : shadow.getItems()) text.append(item).append('\n');
        // Buttons are appended in the order positive, neutral, negative, each as "[label] ".
        // trim() drops the last space, giving for example "Title\nitem\n[Sí] [No]".
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) text.append('[').append(button.getText()).append("] ");
        }
        return text.toString().trim();
    }

    /** Taps the open dialog's item that holds the text. */
    static void item(String text) {
        // Needs an open dialog, or shadowOf gets null. The first item that contains the text is
        // clicked.
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int n = 0; n < items.length; n++) {
            if (items[n].toString().contains(text)) {
                shadowOf(dialog()).clickOnItem(n);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(text + " not in " + dialogText());
    }

    static void press(int which) {
        // which is one of the AlertDialog.BUTTON_* constants; a missing dialog or button throws
        // NullPointerException.
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
