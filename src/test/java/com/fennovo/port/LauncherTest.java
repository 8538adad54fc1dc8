package com.fennovo.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1, 3, 7, 8, 9 and 10: the start screen, the scan, play, the crash warning, options, phone. */
public class LauncherTest extends Phone {
    @Test
    public void startScreen() {
        launch();
        String screen = screen();
        assertTrue(screen.startsWith("Persona Q: Shadow of the Labyrinth\n"
                + "Port nativo para Android (3dsrecomp + Zakuro) · v1.0\n✗ No encontré el juego"));
        assertTrue(screen.contains("Buscar de nuevo\nTu teléfono y gráficos\nProcesador:"));
        assertTrue(screen.contains("Las partidas se guardan en " + new File(storage, "FennoVo/user")));
        assertTrue(screen.contains("Exportar registros de depuración"));
        assertEquals(R.mipmap.ic_launcher, shadowOf(view(ImageView.class).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void scanReportsWhatItFinds() throws Exception {
        game("FennoVo/Persona Q.3ds");
        file("FennoVo/0004000000123400/code.bin").createNewFile();
        file("FennoVo/0004000000123400/textures/a.png").createNewFile();
        file("FennoVo/0004000000123400/textures/ui/b.png").createNewFile();
        image("Download/dlc.cia", "cia", DLC, true);
        image("Download/copia.3ds", "cci", GameFiles.PROGRAM_ID, false);
        image("Download/otro.3ds", "cci", 0x0004000000055d00L, true);
        write("Download/bajado.3ds", new byte[]{'P', 'K', 3, 4}, 20000);
        launch();
        String screen = screen();
        assertTrue(screen, screen.contains("✓ Juego: Persona Q.3ds (0 MB)\n   Memoria interna/FennoVo\n"
                + "✓ Parche en español: Memoria interna/FennoVo/0004000000123400\n"
                + "✓ Texturas HD: 2 imágenes\n✓ DLC: dlc.cia\n"));
        assertTrue(screen.contains("⚠ Memoria interna/Download/bajado.3ds es un archivo .zip comprimido, no el juego.\n"
                + "Borrar este archivo (0 MB)"));
        assertTrue(screen.contains("⚠ copia.3ds está cifrado"));
        assertTrue(screen.contains("⚠ otro.3ds no es Persona Q de EE. UU. (0004000000055D00)"));
        assertNull(dialog());

        prefs().edit().putBoolean("hd_textures", false).apply();
        tap("Buscar de nuevo");
        scanned();
        assertTrue(screen().contains("• Texturas HD desactivadas (2 imágenes)"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("✓ Juego encontrado ("));
    }

    @Test
    public void scanWithoutGameOffersArchivesOrOpensThePickerOnce() throws Exception {
        launch();
        assertEquals("¿Dónde está el juego?", shadowOf(dialog()).getTitle());
        dialog().dismiss();
        tap("Buscar de nuevo");
        scanned();
        assertNull(dialog());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("✗ No encontré el juego"));

        write("Download/Persona Q.rar", "Rar!\u001a\u0007\u0000".getBytes("ISO-8859-1"), 101 << 20);
        write("Download/otro.rar", "Rar!\u001a\u0007\u0000".getBytes("ISO-8859-1"), 101 << 20);
        image("Download/dlc.cia", "cia", DLC, false);
        launch();
        String screen = screen();
        assertTrue(screen.contains("• DLC cifrado, no se usa"));
        assertTrue(screen, screen.contains("Encontré Memoria interna/Download/Persona Q.rar (106 MB)."));
        assertFalse(screen.contains("otro.rar"));
        assertTrue(screen.contains("Extraer aquí el juego"));
        assertNull(dialog());
    }

    @Test
    public void playUnpacksTheCompilerOnceThenStartsTheGame() throws Exception {
        File game = game("FennoVo/Persona Q.3ds");
        file("FennoVo/0004000000123400/code.bin").createNewFile();
        Launcher activity = launch();
        tap("JUGAR");
        assertEquals("Preparando el compilador (solo la primera vez)…", ShadowToast.getTextOfLatestToast());
        Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(GameActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(new File(activity.getFilesDir(), "compiler/placeholder.txt").isFile());
        assertEquals(game.getAbsolutePath(), prefs().getString("game", null));
        assertEquals(new File(storage, "FennoVo/0004000000123400").getAbsolutePath(), prefs().getString("patch", null));
        assertNull(prefs().getString("textures", null));

        ShadowToast.reset();
        tap("JUGAR");
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, ShadowToast.shownToastCount());

        // Asked to play right away: the launcher starts the game once the scan finds it.
        Launcher again = launch(new Intent().putExtra("play", true));
        assertEquals(GameActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        String shown = screen(Robolectric.buildActivity(GameActivity.class).setup().get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Juego: " + game.getAbsolutePath()));

        // A new version of the app drops the unpacked compiler.
        prefs().edit().putLong("version", 0).apply();
        launch();
        assertFalse(Device.compilerReady(activity));
    }

    @Test
    public void warnsWhenTheGameClosedAtStart() throws Exception {
        game("FennoVo/Persona Q.3ds");
        long now = System.currentTimeMillis();
        prefs().edit().putLong("started", now - 20000).putLong("alive", now - 10000).apply();
        launch();
        assertTrue(screen().contains("⚠ La última vez el juego se cerró al arrancar."));

        Robolectric.buildActivity(GameActivity.class).setup();
        assertEquals(prefs().getLong("started", 0), prefs().getLong("alive", 1));
        prefs().edit().putLong("started", now - 20000).apply();
        launch();
        assertFalse(screen().contains("se cerró al arrancar"));
    }

    @Test
    public void optionsAreSavedAndShownAgain() {
        launch();
        ((RadioButton) root().findViewById(3)).performClick();
        ((CheckBox) button("Usar solo los núcleos")).performClick();
        ((CheckBox) button("Texturas HD")).performClick();
        tap("Resolución del 3D");
        item("2x");
        tap("Opacidad de los controles");
        item("50 %");
        SeekBar size = view(SeekBar.class);
        size.setProgress(2);
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);

        launch();
        assertTrue(((RadioButton) root().findViewById(3)).isChecked());
        assertFalse(((CheckBox) button("Usar solo los núcleos")).isChecked());
        assertFalse(((CheckBox) button("Texturas HD")).isChecked());
        String screen = screen();
        assertTrue(screen, screen.contains("Resolución del 3D: 2x · 800×480\n"));
        assertTrue(screen.contains("Opacidad de los controles: 50 %\n"));
        assertTrue(screen.contains("Tamaño de la pantalla de abajo (táctil): 50 % (como en Persona Q2)"));
        String game = screen(Robolectric.buildActivity(GameActivity.class).setup().get().getWindow().getDecorView());
        assertTrue(game, game.contains("Modo: 2\nNúcleos rápidos: false\nTexturas HD: false\nResolución: 2\n"));
        assertTrue(game.contains("opacidad 50 %\nPantalla de abajo: 50 %"));
    }

    @Test
    public void describesThePhone() {
        ReflectionHelpers.setStaticField(Build.class, "SOC_MODEL", "SM8550");
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = "android.hardware.vulkan.version";
        vulkan.version = 0x400003;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(vulkan);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 7_800_000_000L;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        launch();
        String screen = screen();
        assertTrue(screen, screen.contains("Procesador: Snapdragon (SM8550)\nGPU: … · Vulkan 1.0\nMemoria: 7.8 GB\n"
                + "Xiaomi " + Build.MODEL + " · Android " + Build.VERSION.RELEASE
                + "\n• Vulkan 1.0: si hay fallos usa el modo compatible o CPU.\n"));
    }
}
