/*
 * Drives the launcher activity under Robolectric through helpers inherited from Phone. The tests
 * fake the storage permission, lay out files in the test storage, tap buttons and list items by
 * their Spanish text, and check the screen, dialogs, saved settings and files. Document requests
 * are answered by catching the activity's last started-for-result intent and feeding a result
 * back, which is how the driver and icon imports get their files.
 */
package com.fennovo.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Process;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 4, 6, 11 and 12: storage access, choosing the game, deleting, GPU driver, icon. */
public class ChoicesTest extends Phone {
    /**
     * Sets the all-files-access app-op for this package in the shadow AppOpsManager, which the
     * launcher reads; MODE_IGNORED acts as denied and MODE_ALLOWED as granted.
     */
    private void access(int mode) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), "com.fennovo.port", mode);
    }

    @Test
    public void asksForStorageAccess() throws Exception {
        game("FennoVo/Persona Q.3ds");
        access(AppOpsManager.MODE_IGNORED);
        launcher = Robolectric.buildActivity(Launcher.class).setup();
        // Without access the only way forward is the access button, so JUGAR is absent.
        assertTrue(screen().contains("Para empezar toca \"Dar acceso a los archivos\""));
        assertNull(button("JUGAR"));
        tap("Dar acceso a los archivos");
        Intent settings = shadowOf(launcher.get()).getNextStartedActivity();
        // The button opens the system page for this package's all-files access, named by a
        // package: URI.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.fennovo.port", settings.getDataString());

        access(AppOpsManager.MODE_ALLOWED);
        // Pausing and resuming stands in for coming back from the settings page, and with access
        // now allowed the launcher scans.
        launcher.pause().resume();
        scanned();
        assertNull(button("Dar acceso"));
        assertTrue(screen().contains("✓ Juego: Persona Q.3ds"));
    }

    /** Walks the folder browser from its root list down the named folders. */
    private void browse(String... folders) {
        // The browser's root list names internal storage; folders show the folder emoji and two
        // spaces before the name.
        item("Memoria interna");
        for (String folder : folders) item("📁  " + folder);
    }

    @Test
    public void choosesWhereTheGameIs() throws Exception {
        // The game sits five folders deep next to notas.3ds, which has the same extension but is
        // not a game.
        File game = game("a/b/c/d/e/Persona Q.3ds");
        write("a/b/c/d/e/notas.3ds", new byte[]{1}, 600);
        launch();
        browse("a", "b", "c", "d", "e");
        // The listing puts notas.3ds before Persona Q.3ds, an order that ignores letter case, and
        // both small files round down to 0 MB.
        assertTrue(dialogText(), dialogText().startsWith("Memoria interna/a/b/c/d/e\n⬆  Subir\n🎮  notas.3ds  ·  0 MB\n"
                + "🎮  Persona Q.3ds  ·  0 MB\n[Usar esta carpeta] [Cancelar]"));
        // The positive button uses the shown folder: its path is saved as picked_folder and the
        // scan finds the game there.
        press(AlertDialog.BUTTON_POSITIVE);
        scanned();
        assertEquals(game.getParent(), prefs().getString("picked_folder", null));
        assertTrue(screen().contains("✓ Juego: Persona Q.3ds"));

        tap("Cambiar el juego o la carpeta…");
        browse("a", "b", "c", "d", "e");
        // Tapping a file instead of the folder button checks that file, and notas.3ds is refused
        // with a dialog.
        item("notas.3ds");
        until(() -> dialogText().startsWith("No es un juego\nnotas.3ds no es un juego de 3DS."));
        press(AlertDialog.BUTTON_POSITIVE);
        tap("Cambiar el juego o la carpeta…");
        browse("a", "b", "c", "d", "e");
        item("Persona Q.3ds");
        // Picking the real game stores its full path as picked_game, and until waits for that
        // before the scan is checked.
        until(() -> game.getAbsolutePath().equals(prefs().getString("picked_game", null)));
        scanned();
        assertTrue(screen().contains("✓ Juego: Persona Q.3ds"));
    }

    @Test
    public void deletesAMisnamedFile() throws Exception {
        // A .cia name whose bytes begin with the zip signature PK 3 4 is misnamed, so the launcher
        // offers to delete it.
        File zip = write("Download/juego.cia", new byte[]{'P', 'K', 3, 4}, 20000);
        launch();
        tap("Borrar este archivo (0 MB)");
        // The confirmation names the file, its path under Memoria interna, and its size.
        assertTrue(dialogText().startsWith("¿Borrar juego.cia?\nMemoria interna/Download/juego.cia\n0 MB"));
        press(AlertDialog.BUTTON_POSITIVE);
        scanned();
        assertFalse(zip.exists());
        assertFalse(screen().contains("juego.cia"));
    }

    /** Answers the launcher's last document request with the document. */
    private void picked(Uri document) {
        Activity activity = launcher.get();
        // Takes the most recent startActivityForResult intent, so each import must be tapped just
        // before this is called.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
        // Idling the main looper lets the activity handle the result before the test looks at
        // files.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void importsAndRemovesAGpuDriver() throws Exception {
        // The zip holds a library in a subfolder, the library that meta.json names, and meta.json
        // itself.
        File zip = new File(folder.getRoot(), "turnip.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("lib/libfirst.so"));
            out.write(1);
            out.putNextEntry(new ZipEntry("libvulkan_freedreno.so"));
            out.write(2);
            out.putNextEntry(new ZipEntry("meta.json"));
            out.write("{\"libraryName\": \"libvulkan_freedreno.so\"}".getBytes(StandardCharsets.UTF_8));
        }
        launch();
        tap("Importar");
        picked(Uri.fromFile(zip));
        File drivers = new File(launcher.get().getFilesDir(), "gpu_driver");
        // active.txt holds meta.json's libraryName plus a newline, and libfirst.so is unpacked
        // without its lib/ folder.
        assertEquals("libvulkan_freedreno.so\n", Files.readString(new File(drivers, "active.txt").toPath()));
        assertTrue(new File(drivers, "libfirst.so").isFile());
        assertTrue(screen().contains("Controlador GPU: libvulkan_freedreno.so\n"));
        assertTrue(dialogText().startsWith("Controlador importado\nlibvulkan_freedreno.so"));

        // A provider's display name is kept inside the driver folder.
        Uri named = Uri.parse("content://drivers/1");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME));
        // The display name ../libvk ends up as libvk.so inside gpu_driver: the path part is
        // dropped and .so is added.
        cursor.setResults(new Object[][]{{"../libvk"}});
        ShadowContentResolver resolver = shadowOf(launcher.get().getContentResolver());
        resolver.setCursor(named, cursor);
        resolver.registerInputStream(named, new ByteArrayInputStream(new byte[]{3}));
        tap("Importar");
        picked(named);
        assertEquals("libvk.so\n", Files.readString(new File(drivers, "active.txt").toPath()));
        assertTrue(new File(drivers, "libvk.so").isFile());

        tap("Quitar");
        // Quitar empties the driver folder, and the screen goes back to the system driver.
        assertEquals(0, drivers.list().length);
        assertTrue(screen().contains("Controlador GPU: del sistema\n"));
    }

    @Test
    public void setsAndResetsTheCustomIcon() throws Exception {
        File picture = new File(folder.getRoot(), "foto.png");
        // A 640×480 picture shows that the saved icon is reshaped to a 432×432 square.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", picture);
        launch();
        tap("Icono de la app: Subir imagen personalizada");
        picked(Uri.fromFile(picture));
        File icon = new File(launcher.get().getFilesDir(), "custom_icon.png");
        Bitmap saved = BitmapFactory.decodeFile(icon.getAbsolutePath());
        assertEquals(432, saved.getWidth());
        assertEquals(432, saved.getHeight());
        Bitmap shown = ((BitmapDrawable) view(ImageView.class).getDrawable()).getBitmap();
        assertEquals(432, shown.getWidth());
        // Setting an icon also requests a shortcut, and the toast tells the user to accept that
        // prompt.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Acepta el aviso para poner el acceso directo"));

        tap("Icono de la app: Personalizado");
        // Resetting deletes custom_icon.png and shows the launcher mipmap again.
        item("Restablecer icono original");
        assertFalse(icon.exists());
        assertEquals(R.mipmap.ic_launcher, shadowOf(view(ImageView.class).getDrawable()).getCreatedFromResId());
    }
}
