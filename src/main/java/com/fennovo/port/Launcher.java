/*
 * Builds the game's start screen entirely in code and launches GameActivity from it. Each resume
 * checks storage access and runs GameFiles.find on a worker thread. show() turns the result into a
 * status summary, warning rows with extract or delete buttons, a crash warning and the play
 * button. Using a picked game or folder, extracting and deleting lead back to a rescan, and the
 * volatile busy flag keeps a scan and an extraction from overlapping. Options, picked paths and
 * start timestamps live in the shared preferences from Device.prefs, while the custom icon and the
 * GPU driver are files in the app's private folder. start() needs a completed scan first, since it
 * reads the files field that show() sets.
 */
package com.fennovo.port;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Start screen: finds the game files, holds the options and launches the game. */
public class Launcher extends Activity {
    /**
     * Request code for the runtime permission request used before API 30. The result handler below
     * rescans without looking at this code or at the grant results.
     */
    private static final int ASK_ACCESS = 2;
    /**
     * Request codes for the two document pickers. onActivityResult compares against these to route
     * a successful result to importDriver or onIconPicked.
     */
    private static final int PICK_DRIVER = 42;
    private static final int PICK_ICON = 43;
    /**
     * ARGB colours shared by the text, card, button and problem helpers, so changing one here
     * restyles every place that uses it.
     */
    private static final int ACCENT = 0xFFFFD60A;
    private static final int BACKGROUND = 0xFF101014;
    private static final int CARD = 0xFF1E1E26;
    private static final int WARN = 0xFFFFA040;

    /**
     * Bound to the main looper so the extraction progress runnable can reschedule itself every 500
     * ms on the UI thread while the worker thread blocks inside Rar.extract.
     */
    private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    private TextView status;
    private TextView warning;
    private TextView phone;
    private TextView driverText;
    /**
     * Holds the warning rows built by problem(). show() and extract() clear it before adding
     * anything, so rows never pile up across scans.
     */
    private LinearLayout problems;
    private LinearLayout working;
    private TextView workingText;
    private ProgressBar workingBar;
    private Button cancel;
    private Button play;
    private Button access;
    private Button choose;
    private Button rescan;
    /**
     * Result of the latest scan, set only in show(). start() refuses to launch while it is null or
     * has no game file on disk.
     */
    private GameFiles files;
    /**
     * GPU name reported by Device.gpu() on a background thread. It stays null until that thread
     * finishes, and describePhone() prints an ellipsis in the meantime.
     */
    private String gpu;
    /**
     * Lets show() open the folder picker by itself at most once per activity instance, so repeated
     * scans that find nothing do not keep popping the dialog.
     */
    private boolean asked;
    /**
     * True while a scan or an extraction runs. scan() returns at once while it is set, and show()
     * keeps the play button hidden. It is set and cleared from the UI thread.
     */
    private volatile boolean busy;
    private View workingCard;
    /**
     * Set by iconChoice(). It is rerun after the custom icon is saved or deleted and on every
     * resume, so the button label tracks whether custom_icon.png exists.
     */
    private Runnable iconButtonUpdate;
    private android.widget.ImageView appIcon;

    /**
     * Every key this screen reads or writes lives in the preferences returned here: mode,
     * fast_cores, hd_textures, the picked paths and the started and alive values.
     */
    private android.content.SharedPreferences prefs() {
        return Device.prefs(this);
    }

    /**
     * Base spacing in pixels: 16 dp scaled by screen density, so a density of 2.75 gives 44 px.
     * Margins, paddings and corner radii are fractions or multiples of it.
     */
    private int pad;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Must be computed before any view is built, because text, card, button and spaced all
        // read pad.
        pad = (int) (16 * getResources().getDisplayMetrics().density);
        Device.upgrade(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // One and a half pads on the sides and top and two pads at the bottom. With pad at 44 px
        // that is 66 px and 88 px.
        root.setPadding(pad + pad / 2, pad + pad / 2, pad + pad / 2, pad * 2);
        root.setBackgroundColor(BACKGROUND);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        
        appIcon = new android.widget.ImageView(this);
        // Called only after appIcon is assigned, because updateHeaderIcon returns early while the
        // field is null.
        updateHeaderIcon();
        header.addView(appIcon, new LinearLayout.LayoutParams(pad * 4, pad * 4));
        
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding(pad, 0, 0, 0);
        TextView title = text("Persona Q: Shadow of the Labyrinth", 21, ACCENT);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        titles.addView(title);
        // version() falls back to an empty string, so the subtitle still renders when the package
        // info cannot be read.
        titles.addView(text("Port nativo para Android (3dsrecomp + Zakuro) · " + version(), 13, Color.GRAY));
        header.addView(titles);
        root.addView(header);

        // Left empty here. scan() and show() fill it with the access instructions, the searching
        // note or the summary of found files.
        status = text("", 15, Color.WHITE);
        status.setLineSpacing(0, 1.15f);
        root.addView(card(status), spaced());

        problems = new LinearLayout(this);
        problems.setOrientation(LinearLayout.VERTICAL);
        root.addView(problems);

        working = new LinearLayout(this);
        working.setOrientation(LinearLayout.VERTICAL);
        workingText = text("", 14, Color.WHITE);
        workingBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 makes the bar per mille. The extraction loop sets written * 1000 /
        // total, so 300 MB written of 1.2 GB shows 250.
        workingBar.setMax(1000);
        // Cancelling only signals the RAR library, and the worker thread keeps waiting in
        // Rar.extract until it returns. The button is disabled so it cannot be pressed twice.
        // extract's completion code hides the card.
        cancel = button("Cancelar", false, v -> {
            if (Rar.available()) Rar.cancel();
            cancel.setEnabled(false);
            workingText.setText("Cancelando cuando termine el archivo actual…");
        });
        working.addView(workingText);
        working.addView(workingBar);
        working.addView(cancel);
        // Hidden until extract() shows it, and hidden again when the extraction ends, whether it
        // succeeded or failed.
        workingCard = card(working);
        workingCard.setVisibility(View.GONE);
        root.addView(workingCard, spaced());

        access = button("Dar acceso a los archivos", true, v -> askAccess());
        // start() checks the last scan result itself and rescans if it is missing or stale.
        play = button("JUGAR", true, v -> start());
        play.setTextSize(20);
        // A null folder opens the root list of storage locations rather than the contents of a
        // folder.
        choose = button("Elegir dónde está el juego…", false, v -> browse(null));
        // Passing true makes the finished scan show a toast with the result and the time.
        rescan = button("Buscar de nuevo", false, v -> scan(true));
        root.addView(access, spaced());
        root.addView(play, spaced());
        root.addView(choose, spaced());
        root.addView(rescan, spaced());

        warning = text("", 14, WARN);
        warning.setVisibility(View.GONE);
        root.addView(warning, spaced());

        // options() also starts the background GPU lookup, so the phone description updates
        // shortly after the screen appears.
        root.addView(options());

        root.addView(text("Las partidas se guardan en "
                + new File(GameFiles.home(), "user").getAbsolutePath()
                + "\nSi algo falla, manda " + new File(GameFiles.home(), "zakuro.log").getAbsolutePath()
                + " con el modelo del teléfono.", 12, Color.GRAY), spaced());

        // Button to export debugging logs to a public file
        root.addView(button("Exportar registros de depuración", false, v -> exportLogs()), spaced());

        // The column sits in a ScrollView so it can scroll when it is taller than the screen. The
        // background is set on both views so no uncoloured area shows below short content.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BACKGROUND);
        scroll.addView(root);
        setContentView(scroll);
    }

    private String version() {
        try {
            // versionName comes from the installed package. Any lookup failure yields an empty
            // string instead of an exception.
            return "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private TextView text(String value, float size, int color) {
        // Sizes are in scaled pixels, the TextView default unit, so they follow the user's font
        // size setting.
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private LinearLayout.LayoutParams spaced() {
        // Returns a new LayoutParams on each call, so callers such as problem() can change the top
        // margin without affecting other views.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Three quarters of a pad above each spaced view, which is 33 px when pad is 44.
        lp.topMargin = pad * 3 / 4;
        return lp;
    }

    /** Groups related controls in a visually separated surface. */
    private View card(View content) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(CARD);
        // Cards use a corner radius of 0.75 pad; buttons use 0.6 pad.
        background.setCornerRadius(pad * 0.75f);
        box.setBackground(background);
        box.addView(content);
        return box;
    }

    private Button button(String label, boolean accent, View.OnClickListener action) {
        // The action may be null. choice() and iconChoice() pass null and attach their own
        // listener afterwards, because that listener refers to the button itself.
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        GradientDrawable shape = new GradientDrawable();
        // Accent buttons get the accent fill with black text; the others get a dark fill with
        // white text.
        shape.setColor(accent ? ACCENT : 0xFF343440);
        shape.setCornerRadius(pad * 0.6f);
        button.setBackground(shape);
        button.setTextColor(accent ? Color.BLACK : Color.WHITE);
        button.setPadding(pad, pad * 3 / 4, pad, pad * 3 / 4);
        button.setOnClickListener(action);
        return button;
    }

    /** Graphics options, explained in terms of how much GPU headroom they need. */
    private View options() {
        // Builds, from top to bottom: the phone description, the render mode radio group, two
        // checkboxes, the GPU driver row, the picture choices, the icon button and the
        // bottom-screen size slider. Each control writes its preference as soon as it changes, so
        // there is no save step.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, pad, 0, 0);
        TextView heading = text("Tu teléfono y gráficos", 18, ACCENT);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(heading);
        phone = text("", 14, 0xFFCCCCCC);
        box.addView(phone);
        describePhone();
        // Device.gpu() runs on its own thread. describePhone runs once with gpu still unset and
        // again on the UI thread when the name arrives.
        new Thread(() -> {
            String name = Device.gpu();
            runOnUiThread(() -> {
                gpu = name;
                describePhone();
            });
        }).start();

        android.content.SharedPreferences prefs = prefs();
        RadioGroup group = new RadioGroup(this);
        group.setPadding(0, pad / 3, 0, 0);
        String[] options = {
                "Automático: dibuja en la GPU con todo lo que tenga (recomendado)",
                "GPU modo compatible: para drivers con fallos gráficos o cierres (Kirin, Mali y Adreno antiguos)",
                "CPU: sin GPU, mucho más lento, solo si lo demás falla",
        };
        for (int i = 0; i < options.length; i++) {
            RadioButton radio = new RadioButton(this);
            radio.setId(i + 1); // Ids start at 1; the saved mode is the id minus one.
            radio.setText(options[i]);
            radio.setTextColor(Color.WHITE);
            group.addView(radio);
        }
        // The stored mode defaults to 0, which checks id 1, the first (automatic) option. A stored
        // 2 checks the CPU option.
        group.check(prefs.getInt("mode", 0) + 1);
        // Choosing the compatible mode (id 2) stores 1.
        group.setOnCheckedChangeListener((g, id) -> prefs.edit().putInt("mode", id - 1).apply());
        box.addView(group);

        CheckBox fastCores = new CheckBox(this);
        fastCores.setText("Usar solo los núcleos rápidos del procesador para emular (recomendado)");
        fastCores.setTextColor(Color.WHITE);
        // Both checkboxes default to true when their key is missing, matching the default that
        // show() uses for hd_textures.
        fastCores.setChecked(prefs.getBoolean("fast_cores", true));
        fastCores.setOnCheckedChangeListener((b, c) -> prefs.edit().putBoolean("fast_cores", c).apply());
        box.addView(fastCores);

        CheckBox hdTextures = new CheckBox(this);
        hdTextures.setText("Texturas HD (si tu teléfono va justo de memoria o de velocidad, desactívalas)");
        hdTextures.setTextColor(Color.WHITE);
        hdTextures.setChecked(prefs.getBoolean("hd_textures", true));
        hdTextures.setOnCheckedChangeListener((b, c) -> prefs.edit().putBoolean("hd_textures", c).apply());
        box.addView(hdTextures);

        // GPU custom driver selection and import controls
        LinearLayout driverRow = new LinearLayout(this);
        // The driver label takes weight 1 so it fills the width left over by the two buttons.
        driverRow.setOrientation(LinearLayout.HORIZONTAL);
        driverRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        driverRow.setPadding(0, pad / 3, 0, pad / 3);
        driverText = text("Controlador GPU: del sistema", 14, Color.WHITE);
        driverRow.addView(driverText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        // Import opens the system document picker, and the chosen file is processed in
        // onActivityResult through importDriver.
        driverRow.addView(button("Importar", false, v -> pickDriver()));
        // Remove deletes everything in the driver folder, which also drops active.txt and returns
        // the label to the system driver.
        driverRow.addView(button("Quitar", false, v -> removeDriver()));
        box.addView(driverRow);
        // showDriver needs driverText to be assigned, so it runs only after the row is built.
        showDriver();

        TextView picture = text("", 18, ACCENT);
        picture.setText("Imagen y controles");
        picture.setTypeface(Typeface.DEFAULT_BOLD);
        picture.setPadding(0, pad, 0, 0);
        box.addView(picture);
        // Value 0 is the automatic resolution, and 1 to 4 are the multipliers named in the labels.
        // It is stored under resolution with 0 as the fallback.
        box.addView(choice("Resolución del 3D", "resolution", 0, new int[]{0, 1, 2, 3, 4},
                new String[]{
                        "Automática según la GPU (recomendada)",
                        "1x · 400×240, la más rápida",
                        "2x · 800×480",
                        "3x · 1200×720",
                        "4x · 1600×960, solo GPUs de gama alta",
                }));
        // Only 30 and 60 are offered, and 30 is the fallback when nothing is stored.
        box.addView(choice("Fotogramas por segundo", "fps", 30, new int[]{30, 60},
                new String[]{
                        "30 FPS (recomendado): dibuja la mitad, la GPU va el doble de holgada",
                        "60 FPS: como la consola, para GPUs potentes",
                }));
        // Both control settings store percentages directly, with 100 as the fallback.
        box.addView(choice("Tamaño de los controles", "controls_size", 100,
                new int[]{80, 90, 100, 110, 120}, new String[]{"80 %", "90 %", "100 %", "110 %", "120 %"}));
        box.addView(choice("Opacidad de los controles", "controls_opacity", 100,
                new int[]{30, 50, 75, 100}, new String[]{"30 %", "50 %", "75 %", "100 %"}));
        box.addView(text("Con la resolución automática, si tu GPU no llega a la velocidad completa "
                        + "el juego baja un paso solo y lo recuerda. El contador muestra los FPS y la "
                        + "resolución que se usa.", 12, Color.GRAY));

        // Custom icon button
        box.addView(iconChoice());

        TextView touch = text("", 18, ACCENT);
        touch.setText("Pantalla táctil");
        touch.setTypeface(Typeface.DEFAULT_BOLD);
        touch.setPadding(0, pad, 0, 0);
        box.addView(touch);
        final TextView label = text("", 14, Color.WHITE);
        box.addView(label);
        SeekBar size = new SeekBar(this);
        // Twelve steps of 5 from 40: progress p stands for 40 + 5p percent, so the slider covers
        // 40 % to 100 %.
        size.setMax(12);
        int current = Device.bottomSize(this);
        // Reverse mapping: a stored 50 gives progress 2. A size off the 5-step grid rounds down,
        // so 63 gives 4, which becomes 60 once the user moves the slider.
        size.setProgress((current - 40) / 5);
        // The label starts with the stored value itself, not the rounded slider position.
        label.setText(sizeLabel(current));
        size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only the label follows the drag; the value is saved once, when the finger lifts.
                label.setText(sizeLabel(40 + progress * 5));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Saved through Device rather than written to the preferences here.
                Device.setBottomSize(Launcher.this, 40 + bar.getProgress() * 5);
            }
        });
        box.addView(size);
        box.addView(text("Con el teléfono en horizontal. Más pequeña, la pantalla de arriba se ve más "
                + "grande; los botones van encima de la imagen, como en Persona Q2. También se cambia "
                + "dentro del juego: MENÚ → Settings.", 12, Color.GRAY));
        return box;
    }

    private static String sizeLabel(int percent) {
        // Adds a note only at exactly 100 and 50, the two reference sizes named in the label text.
        // Other values get no suffix.
        return "Tamaño de la pantalla de abajo (táctil): " + percent + " %"
                + (percent == 100 ? " (como en la consola)" : percent == 50 ? " (como en Persona Q2)" : "");
    }

    /** Shows the custom icon in the header, or the default launcher icon. */
    private void updateHeaderIcon() {
        // Returns while appIcon is null, which happens only before onCreate creates it. A file
        // that exists but cannot be decoded falls through to the default launcher icon.
        if (appIcon == null) return;
        File customFile = new File(getFilesDir(), "custom_icon.png");
        if (customFile.exists()) {
            Bitmap bmp = BitmapFactory.decodeFile(customFile.getAbsolutePath());
            if (bmp != null) {
                appIcon.setImageBitmap(bmp);
                return;
            }
        }
        appIcon.setImageResource(R.mipmap.ic_launcher);
    }

    /** Button to upload a custom square icon. It is automatically cropped to the center. */
    private Button iconChoice() {
        // Built with a null listener first because both lambdas below refer to btn.
        final Button btn = button("", false, null);
        // Kept in a field so onIconPicked, the reset branch and onResume can refresh the label
        // after the file changes.
        iconButtonUpdate = () -> {
            File f = new File(getFilesDir(), "custom_icon.png");
            btn.setText("Icono de la app: " + (f.exists() ? "Personalizado (cambiar/restablecer)" : "Subir imagen personalizada"));
        };
        iconButtonUpdate.run();
        btn.setOnClickListener(v -> {
            File customFile = new File(getFilesDir(), "custom_icon.png");
            // With no custom icon there is nothing to reset or pin, so the picker opens directly.
            // With one, a three-item menu offers replace, reset or pin.
            if (customFile.exists()) {
                new AlertDialog.Builder(this)
                        .setTitle("Icono de la app")
                        .setItems(new String[]{"Subir nueva imagen", "Restablecer icono original", "Crear acceso directo en pantalla de inicio"}, (dialog, which) -> {
                            // The index order of the items array decides the action: 0 picks a new
                            // image, 1 resets and 2 pins.
                            if (which == 0) {
                                pickIcon();
                            } else if (which == 1) {
                                // The delete result is not checked. The header and the label
                                // reread the file afterwards, so they show whatever is left on
                                // disk.
                                customFile.delete();
                                updateHeaderIcon();
                                if (iconButtonUpdate != null) iconButtonUpdate.run();
                                Toast.makeText(Launcher.this, "Icono restablecido al predeterminado", Toast.LENGTH_SHORT).show();
                            } else if (which == 2) {
                                pinShortcut();
                            }
                        })
                        .setNegativeButton("Cancelar", null)
                        .show();
            } else {
                pickIcon();
            }
        });
        return btn;
    }

    private void pickIcon() {
        // ACTION_OPEN_DOCUMENT limited to images. The Uri comes back in onActivityResult under
        // PICK_ICON.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_ICON);
    }

    private void onIconPicked(Uri uri) {
        // Decodes the chosen image, crops the centred square and scales it to 432×432. It then
        // writes custom_icon.png, refreshes the header and the button, and requests a pinned
        // shortcut. Any Throwable, including running out of memory on a large picture, ends in a
        // toast.
        try {
            Bitmap source;
            try (java.io.InputStream fileIn = getContentResolver().openInputStream(uri)) {
                source = BitmapFactory.decodeStream(fileIn);
            }
            // decodeStream returns null for data it cannot read. Turning that into an exception
            // sends it to the shared toast below.
            if (source == null) throw new java.io.IOException("No se pudo abrir la imagen");

            // Crop the image to a square, taking the center portion of the original picture
            int minDim = Math.min(source.getWidth(), source.getHeight());
            // The offsets centre the square: for a 1920×1080 image, minDim is 1080, x is 420 and y
            // is 0.
            int x = (source.getWidth() - minDim) / 2;
            int y = (source.getHeight() - minDim) / 2;
            Bitmap square = Bitmap.createBitmap(source, x, y, minDim, minDim);
            // Scale to high quality standard size
            square = Bitmap.createScaledBitmap(square, 432, 432, true);

            // The file name never changes, so a new image replaces the previous one and every
            // reader of custom_icon.png sees it.
            File out = new File(getFilesDir(), "custom_icon.png");
            try (FileOutputStream fileOut = new FileOutputStream(out)) {
                square.compress(Bitmap.CompressFormat.PNG, 100, fileOut);
            }
            updateHeaderIcon();
            if (iconButtonUpdate != null) iconButtonUpdate.run();

            // Attempt to pin a home screen shortcut automatically!
            pinShortcut();
        } catch (Throwable e) {
            Toast.makeText(this, "No se pudo usar esa imagen: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** Attempts to create a home screen shortcut launcher icon with the custom image. */
    private void pinShortcut() {
        // Without pinning support the image is still saved, so the toast only confirms that. The
        // icon is read back from disk rather than passed in, and a missing or unreadable file
        // returns without any message.
        try {
            android.content.pm.ShortcutManager sm = getSystemService(android.content.pm.ShortcutManager.class);
            if (sm == null || !sm.isRequestPinShortcutSupported()) {
                Toast.makeText(this, "Imagen guardada.", Toast.LENGTH_LONG).show();
                return;
            }
            File f = new File(getFilesDir(), "custom_icon.png");
            Bitmap bmp = null;
            if (f.exists()) {
                bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
            }
            if (bmp == null) return;
            
            // The shortcut id is fixed, so every request is for the same shortcut. Its intent
            // reopens this launcher screen, and the saved image becomes an adaptive icon.
            android.content.pm.ShortcutInfo shortcut = new android.content.pm.ShortcutInfo.Builder(this, "custom-icon")
                    .setIntent(new Intent(Intent.ACTION_MAIN).setClass(this, Launcher.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    .setShortLabel("PQ")
                    .setLongLabel("Persona Q")
                    .setIcon(android.graphics.drawable.Icon.createWithAdaptiveBitmap(bmp))
                    .build();
            // The request only brings up the system's confirmation prompt, so the toast asks the
            // user to accept it.
            sm.requestPinShortcut(shortcut, null);
            Toast.makeText(this, "Acepta el aviso para poner el acceso directo con tu imagen en la pantalla de inicio.", Toast.LENGTH_LONG).show();
        } catch (Throwable e) {
            Toast.makeText(this, "Error al crear acceso directo: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private Button choice(String name, String key, int fallback, int[] values, String[] labels) {
        // Generic picker for an int preference. The button shows the name and the label whose
        // value matches the stored int, and a dialog lets the user choose. values and labels must
        // have the same length.
        final Button btn = button("", false, null);
        // Without a match the text falls back to labels[0], and with duplicate values the last
        // match wins. With controls_opacity set to 75, the button shows the label at index 2.
        Runnable refresh = () -> {
            int current = prefs().getInt(key, fallback);
            String shown = labels[0];
            for (int i = 0; i < values.length; i++) {
                if (values[i] == current) shown = labels[i];
            }
            btn.setText(name + ": " + shown);
        };
        refresh.run();
        btn.setOnClickListener(v -> {
            int current = prefs().getInt(key, fallback);
            // The preselected item uses the same match and defaults to index 0 when the stored
            // value is not in the list.
            int checked = 0;
            for (int i = 0; i < values.length; i++) {
                if (values[i] == current) checked = i;
            }
            new AlertDialog.Builder(this)
                    .setTitle(name)
                    .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                        // Saves at once, refreshes the button text and closes the dialog. Cancel
                        // leaves the stored value untouched.
                        prefs().edit().putInt(key, values[which]).apply();
                        refresh.run();
                        dialog.dismiss();
                    })
                    .setNegativeButton("Cancelar", null)
                    .show();
        });
        return btn;
    }

    private void describePhone() {
        // Reads everything synchronously except the GPU name, which comes from the gpu field.
        String family = Device.family();
        int vulkan = Device.vulkan(this);
        StringBuilder text = new StringBuilder("Procesador: ")
                .append(family == null ? "desconocido" : family)
                .append(" (").append(Device.socName()).append(")\n")
                .append("GPU: ").append(gpu == null ? "…" : gpu)
                .append(" · ").append(Device.vulkanName(vulkan)).append('\n')
                .append("Memoria: ").append(Device.memoryName(this)).append('\n')
                .append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" · Android ").append(Build.VERSION.RELEASE);
        // A value of 0 is treated as no Vulkan at all and gets the blocking notice. Any nonzero
        // value below 0x401000 gets the Vulkan 1.0 note.
        if (vulkan == 0) {
            text.append("\n✗ Este teléfono no tiene Vulkan: el juego no puede mostrarse.");
        } else if (vulkan < 0x401000) {
            text.append("\n• Vulkan 1.0: si hay fallos usa el modo compatible o CPU.");
        }
        phone.setText(text.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the document picker, the settings screen or the game refreshes the icon
        // and the label and rescans. Changes made elsewhere, such as granting all-files access,
        // then show without a manual rescan.
        updateHeaderIcon();
        if (iconButtonUpdate != null) {
            iconButtonUpdate.run();
        }
        scan(false);
    }

    /** Android 11 needs a special switch; older releases use the usual permission. */
    private boolean hasAccess() {
        // From API 30 the all-files access switch decides; below that, the write-storage runtime
        // permission is checked. Api30Helper keeps the newer call in its own class.
        if (Build.VERSION.SDK_INT >= 30) {
            return Api30Helper.isExternalStorageManager();
        }
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void askAccess() {
        if (Build.VERSION.SDK_INT >= 30) {
            // The per-app all-files settings screen is tried first. If no activity handles it, the
            // general list of apps with that access opens instead. No result comes back; onResume
            // rescans on return.
            try {
                Intent it = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                it.setData(Uri.parse("package:" + getPackageName()));
                startActivity(it);
            } catch (Exception e) {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
        } else {
            // Before API 30 both storage permissions are requested together, and the answer
            // arrives in onRequestPermissionsResult.
            requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, ASK_ACCESS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Rescans whatever the answer was, because scan() checks access itself and shows the
        // instructions again if access was denied.
        scan(false);
    }

    private File pickedFolder() {
        // Set by the folder picker or by pick(), and null when nothing was chosen. Both picked
        // paths are passed to GameFiles.find.
        String path = prefs().getString("picked_folder", null);
        return path != null ? new File(path) : null;
    }

    private File pickedGame() {
        String path = prefs().getString("picked_game", null);
        return path != null ? new File(path) : null;
    }

    /** Scanning touches storage, so it runs off the UI thread. */
    private void scan(boolean toast) {
        // Ignored while a scan or an extraction is running, so a resume during an extraction does
        // not start a second worker.
        if (busy) return;

        // Without access, choose and rescan are disabled, play is hidden and only the instructions
        // show; the scan itself is skipped.
        boolean granted = hasAccess();
        access.setVisibility(granted ? View.GONE : View.VISIBLE);
        choose.setEnabled(granted);
        rescan.setEnabled(granted);
        if (!granted) {
            play.setVisibility(View.GONE);
            problems.removeAllViews();
            status.setText("Para empezar toca \"Dar acceso a los archivos\" y activa el "
                    + "permiso para Persona Q.\n\nLo necesita para leer el juego, el parche "
                    + "y las texturas donde los tengas (por ejemplo en Descargas) y para "
                    + "guardar las partidas en la carpeta FennoVo.");
            return;
        }

        // busy is set before the thread starts and cleared on the UI thread when the thread ends.
        // The picked paths are read here, on the UI thread, and captured by the worker.
        busy = true;
        rescan.setEnabled(false);
        rescan.setText("Buscando…");
        status.setText("Buscando el juego, el parche y las texturas en el teléfono…");
        File folder = pickedFolder();
        File picked = pickedGame();
        new Thread(() -> {
            // Creates the home folder before the search runs.
            GameFiles.home().mkdirs();
            GameFiles found = GameFiles.find(folder, picked);
            runOnUiThread(() -> {
                busy = false;
                rescan.setEnabled(true);
                rescan.setText("Buscar de nuevo");
                // show() runs before the auto-start check, so files is up to date when start()
                // reads it.
                show(found);
                // Asked to play right away: start once the game is found.
                if (getIntent().getBooleanExtra("play", false) && found.game != null) {
                    getIntent().removeExtra("play");
                    start();
                }
                if (toast) {
                    // The time in the toast tells repeated rescans apart.
                    String hora = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.ROOT)
                            .format(new java.util.Date());
                    Toast.makeText(this, (found.game != null
                            ? "✓ Juego encontrado" : "✗ No encontré el juego") + " (" + hora + ")",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    private static String size(long bytes) {
        // Decimal units with a dot as separator: 1,500,000,000 bytes gives 1.50 GB, and
        // 750,000,000 gives 750 MB.
        if (bytes >= 1000000000L) return String.format(java.util.Locale.ROOT, "%.2f GB", bytes / 1e9);
        return String.format(java.util.Locale.ROOT, "%.0f MB", bytes / 1e6);
    }

    /** Where a file lives: internal storage by name, anything else by its full path. */
    private static String where(File file) {
        // With storage at /storage/emulated/0, the path /storage/emulated/0/Download becomes
        // Memoria interna/Download. Paths elsewhere stay absolute.
        String path = file.getAbsolutePath();
        String internal = GameFiles.storage().getAbsolutePath();
        return path.startsWith(internal) ? "Memoria interna" + path.substring(internal.length()) : path;
    }

    private void show(GameFiles found) {
        // Stores the result and passes it to Device.remember before building the UI, so start()
        // and Device work from the same scan.
        files = found;
        Device.remember(this, files);
        StringBuilder text = new StringBuilder();
        if (found.game != null) {
            text.append("✓ Juego: ").append(found.game.file.getName())
                    .append(" (").append(size(found.game.file.length())).append(")\n")
                    .append("   ").append(where(found.game.file.getParentFile())).append('\n');
        } else {
            text.append("✗ No encontré el juego (Persona Q USA, .cia o .3ds descifrado).\n");
        }
        if (found.patch != null) {
            text.append("✓ Parche en español: ").append(where(found.patch)).append('\n');
        } else {
            text.append("• Sin parche en español (carpeta 0004000000123400 con code.bin y romfs)\n");
        }
        // The preference only changes the wording; the texture pack is reported either way.
        boolean hdOn = prefs().getBoolean("hd_textures", true);
        if (found.textures != null && hdOn) {
            text.append("✓ Texturas HD: ").append(found.pictures).append(" imágenes\n");
        } else if (found.textures != null) {
            text.append("• Texturas HD desactivadas (").append(found.pictures).append(" imágenes)\n");
        } else {
            text.append("• Sin pack de texturas HD\n");
        }
        for (GameFiles.Dump dlc : found.dlc) {
            text.append("✓ DLC: ").append(dlc.file.getName()).append('\n');
        }
        // The encrypted-DLC note appears only when no usable DLC was found. Otherwise the list of
        // DLC names stands alone.
        if (found.dlc.isEmpty() && !found.encryptedDlc.isEmpty()) {
            text.append("• DLC cifrado, no se usa (descífralo en la 3DS con GodMode9)\n");
        } else if (found.dlc.isEmpty()) {
            text.append("• Sin DLC\n");
        }
        status.setText(text.toString().trim());

        problems.removeAllViews();
        // For each misnamed file, a null kind means it is not a console game at all; otherwise it
        // is an archive of that kind. Only RAR archives get an extract button, and every row gets
        // a delete button that shows the file's size.
        for (GameFiles.Dump misnamed : found.misnamed) {
            String what = misnamed.kind == null
                    ? "no es un juego de 3DS"
                    : "es un archivo ." + misnamed.kind + " comprimido, no el juego";
            // A file sitting directly in the home folder is flagged as downloaded. That adds the
            // note that it is no longer needed and is passed to extract, which then shortens its
            // low-space message.
            boolean downloaded = misnamed.file.getParentFile() != null
                    && misnamed.file.getParentFile().equals(GameFiles.home());
            List<Button> offer = new ArrayList<>();
            if ("rar".equals(misnamed.kind)) {
                offer.add(button("Extraer este .rar", false, v -> extract(misnamed.file, downloaded)));
            }
            offer.add(button("Borrar este archivo (" + size(misnamed.file.length()) + ")",
                    false, v -> delete(misnamed.file)));
            problem("⚠ " + where(misnamed.file) + " " + what + "."
                    + (downloaded
                    ? " Lo copió aquí la versión anterior al elegir el .rar; ya no hace falta."
                    : ""), offer);
        }
        for (GameFiles.Dump bad : found.unusable) {
            String why;
            // A title equal to GameFiles.PROGRAM_ID means the right game, but encrypted. Any other
            // title is shown as 16 hex digits so the user can see which game it is.
            if (bad.title == GameFiles.PROGRAM_ID) {
                why = "está cifrado: hace falta un dump descifrado "
                        + "(GodMode9 en la 3DS, \"Build CIA (decrypted)\").";
            } else {
                why = "no es Persona Q de EE. UU. ("
                        + String.format(java.util.Locale.ROOT, "%016X", bad.title)
                        + "), que es la versión que trae este port.";
            }
            // These rows offer no buttons; the empty list still builds the warning card.
            problem("⚠ " + bad.file.getName() + " " + why, new ArrayList<>());
        }
        if (found.game == null) {
            // Archives are offered only while no game was found, and only RAR, the one format
            // extract handles.
            for (GameFiles.Dump archive : found.archives) {
                if (!"rar".equals(archive.kind)) continue;
                List<Button> offer = new ArrayList<>();
                offer.add(button("Extraer aquí el juego", true, v -> extract(archive.file, false)));
                problem("Encontré " + where(archive.file) + " (" + size(archive.file.length())
                        + "). Puedo extraer el juego, el DLC y el parche a la carpeta FennoVo.", offer);
            }
        }

        // If the game closed by itself on the last try, say so here.
        android.content.SharedPreferences prefs = prefs();
        // started and alive are written elsewhere. A recorded start with alive less than 15000
        // after it counts as a crash at start: started 1000 and alive 9000 differ by 8000, so the
        // warning shows. A started of 0 means no start was recorded.
        long started = prefs.getLong("started", 0);
        long alive = prefs.getLong("alive", 0);
        if (found.game != null && started != 0 && alive - started < 15000) {
            warning.setText("⚠ La última vez el juego se cerró al arrancar. Prueba "
                    + "\"GPU modo compatible\" abajo; si sigue pasando, \"CPU\", y mándame "
                    + new File(GameFiles.home(), "zakuro.log").getAbsolutePath()
                    + " con el modelo del teléfono.");
            warning.setVisibility(View.VISIBLE);
        } else {
            warning.setVisibility(View.GONE);
        }

        // Hidden while busy, so play cannot start during an extraction.
        play.setVisibility(found.game != null && !busy ? View.VISIBLE : View.GONE);
        choose.setText(found.game != null
                ? "Cambiar el juego o la carpeta…" : "Elegir dónde está el juego…");

        // When nothing at all turned up, the folder picker opens once by itself, and asked stops
        // it from reopening on later scans.
        if (found.game == null && found.archives.isEmpty() && found.misnamed.isEmpty() && !asked) {
            asked = true;
            browse(null);
        }
    }

    /** One highlighted warning row with the things it can offer. */
    private void problem(String message, List<Button> buttons) {
        // Buttons get half a pad above them instead of the three quarters that spaced() gives.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(text(message, 14, WARN));
        for (Button button : buttons) {
            LinearLayout.LayoutParams lp = spaced();
            lp.topMargin = pad / 2;
            box.addView(button, lp);
        }
        problems.addView(card(box), spaced());
    }

    private void delete(final File file) {
        // Asks for confirmation first. A failed delete only shows a toast, and in both cases a
        // quiet rescan updates the warning rows.
        new AlertDialog.Builder(this)
                .setTitle("¿Borrar " + file.getName() + "?")
                .setMessage(where(file) + "\n" + size(file.length()) + "\n\nNo se puede deshacer.")
                .setPositiveButton("Borrar", (dialog, which) -> {
                    if (!file.delete()) {
                        Toast.makeText(this, "No pude borrarlo",
                                Toast.LENGTH_LONG).show();
                    }
                    scan(false);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /** A plain picker over the folders Android lets us read: internal storage and SD cards. */
    private void browse(final File folder) {
        // Without access it asks for access instead of showing a list that would be empty.
        if (!hasAccess()) {
            askAccess();
            return;
        }
        final List<File> choices = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        // With no folder it shows the root list: internal storage, its Download folder, and each
        // readable card under /storage whose name fits the pattern.
        if (folder == null) {
            choices.add(GameFiles.storage());
            names.add("📱  Memoria interna");
            choices.add(new File(GameFiles.storage(), "Download"));
            names.add("⬇  Descargas");
            File[] media = new File("/storage").listFiles();
            if (media != null) {
                for (File card : media) {
                    // SD cards show up as four hex digits, a dash and four more.
                    if (card.getName().matches("[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}") && card.canRead()) {
                        choices.add(card);
                        names.add("💾  Tarjeta SD (" + card.getName() + ")");
                    }
                }
            }
        } else {
            File parent = folder.getParentFile();
            // The up entry is null at the internal storage root or when the parent cannot be read,
            // and choosing null reopens the root list.
            choices.add(parent != null && parent.canRead()
                    && !folder.equals(GameFiles.storage()) ? parent : null);
            names.add("⬆  Subir");
            File[] children = folder.listFiles();
            if (children != null) {
                // Folders come first, then names compared without regard to case.
                Arrays.sort(children, (x, y) -> x.isDirectory() != y.isDirectory()
                        ? (x.isDirectory() ? -1 : 1)
                        : x.getName().compareToIgnoreCase(y.getName()));
                for (File child : children) {
                    // Hidden entries are skipped, and files are listed only when GameFiles
                    // recognises the name as a game or an archive.
                    if (child.getName().startsWith(".")) continue;
                    if (child.isDirectory()) {
                        choices.add(child);
                        names.add("📁  " + child.getName());
                    } else if (GameFiles.gameName(child.getName())) {
                        choices.add(child);
                        names.add("🎮  " + child.getName() + "  ·  " + size(child.length()));
                    } else if (GameFiles.archiveName(child.getName())) {
                        choices.add(child);
                        names.add("📦  " + child.getName() + "  ·  " + size(child.length()));
                    }
                }
            }
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(folder == null ? "¿Dónde está el juego?" : where(folder))
                .setItems(names.toArray(new String[0]), (menu, which) -> {
                    // A null entry or a folder opens another picker one level on; a file goes to
                    // pick(), which inspects it.
                    File chosen = choices.get(which);
                    if (chosen == null || chosen.isDirectory()) browse(chosen);
                    else pick(chosen);
                })
                .setNegativeButton("Cancelar", null);
        // Only inside a folder can that folder be chosen as a whole. Choosing it clears any picked
        // game and runs a rescan with a toast.
        if (folder != null) {
            dialog.setPositiveButton("Usar esta carpeta", (d, w) -> {
                prefs().edit().putString("picked_folder", folder.getAbsolutePath())
                        .remove("picked_game").apply();
                scan(true);
            });
        } else {
            dialog.setMessage(null);
        }
        dialog.show();
    }

    /** What was chosen decides what to do: use it, unpack it, or explain. */
    private void pick(File file) {
        // GameFiles.inspect reads the file, so it runs on a worker thread, and the decision is
        // made back on the UI thread.
        new Thread(() -> {
            GameFiles.Dump dump = GameFiles.inspect(file);
            runOnUiThread(() -> {
                // The order of checks matters. A decrypted game is used, and a RAR is extracted
                // before the general archive case is tested. An encrypted game, DLC and another
                // title each get their own explanation, and anything left over is reported as not
                // a game.
                if (dump.game() && dump.decrypted) {
                    // Stores the file and its parent folder, and the rescan with a toast then
                    // applies them.
                    prefs().edit()
                            .putString("picked_game", file.getAbsolutePath())
                            .putString("picked_folder", file.getParentFile().getAbsolutePath())
                            .apply();
                    scan(true);
                } else if ("rar".equals(dump.kind)) {
                    extract(file, false);
                } else if (dump.archive()) {
                    message("Archivo ." + dump.kind,
                            "Este port solo extrae .rar. Extrae el ." + dump.kind
                                    + " con otra app (por ejemplo RAR o ZArchiver) y luego "
                                    + "elige la carpeta donde quedó el juego.");
                } else if (dump.game()) {
                    message("Juego cifrado", "Este .cia está cifrado. Hace falta un dump "
                            + "descifrado: en la 3DS, GodMode9 → \"Build CIA (decrypted)\" "
                            + "o \"Decrypt file\".");
                } else if (dump.dlc()) {
                    message("Esto es el DLC", "Elige el juego (el .cia más grande); "
                            + "el DLC se encuentra solo si está en la misma carpeta.");
                } else if (dump.kind != null) {
                    message("Otro juego", "No es Persona Q de EE. UU. ("
                            + String.format(java.util.Locale.ROOT, "%016X", dump.title) + ").");
                } else {
                    message("No es un juego", file.getName() + " no es un juego de 3DS.");
                }
            });
        }).start();
    }

    private void message(String title, String text) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(text)
                .setPositiveButton("Entendido", null).show();
    }

    /** Unpacks a .rar into the FennoVo folder, then offers to delete the archive. */
    private void extract(final File archive, final boolean downloaded) {
        // Without the RAR library it explains the problem instead of extracting.
        if (!Rar.available()) {
            message("No puedo extraer", "Falta la librería de RAR en esta instalación. Extrae el .rar con la app RAR y elige la carpeta.");
            return;
        }
        final File target = GameFiles.home();
        target.mkdirs();

        // From here until the completion callback the screen is locked: busy is set, play is
        // hidden, the picker and rescan are disabled, the warnings are cleared and the progress
        // card is shown.
        busy = true;
        play.setVisibility(View.GONE);
        choose.setEnabled(false);
        rescan.setEnabled(false);
        problems.removeAllViews();
        workingCard.setVisibility(View.VISIBLE);
        cancel.setEnabled(true);
        workingBar.setProgress(0);
        workingText.setText("Leyendo " + archive.getName() + "…");

        new Thread(() -> {
            // Rar.list returns text: OK on the first line, then one line per entry with size, tab
            // and name. Anything else carries the error after its first line, and null means the
            // archive could not be read.
            String listing = Rar.list(archive.getAbsolutePath());
            List<String> names = new ArrayList<>();
            long total = 0;
            String problem = null;
            if (listing == null || !listing.startsWith("OK\n")) {
                problem = listing == null ? "no se pudo leer" : listing.substring(listing.indexOf('\n') + 1);
            } else {
                // substring(3) skips the OK line. Lines with no tab, or a tab at position 0, are
                // skipped, and each size is added to the total.
                for (String line : listing.substring(3).split("\n")) {
                    int tab = line.indexOf('\t');
                    if (tab <= 0) continue;
                    total += Long.parseLong(line.substring(0, tab));
                    names.add(line.substring(tab + 1));
                }
                // Needs the unpacked size plus 200 MB to spare.
                long free = new StatFs(target.getAbsolutePath()).getAvailableBytes();
                // 200 × 1024 × 1024 is a margin of 209,715,200 bytes. For 1,200,000,000 bytes of
                // content, needed is 1,409,715,200, shown as 1.41 GB.
                long needed = total + 200 * 1024 * 1024;
                if (free < needed) {
                    // The advice to extract elsewhere is left out for a file that was copied into
                    // the home folder.
                    problem = "no hay espacio: hacen falta " + size(needed) + " libres y hay "
                            + size(free) + (downloaded ? "" : ". Borra algo o extrae el .rar "
                            + "en otra parte con la app RAR.");
                }
            }
            final long totalBytes = total;
            if (problem == null) {
                // A one-element array lets the worker signal the UI runnable. The runnable checks
                // it before each pass and stops reposting once it is set.
                final boolean[] done = {false};
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (done[0]) return;
                        // Progress sums the on-disk lengths of every listed entry under the
                        // target, so it rises as the files are written.
                        long written = 0;
                        for (String entry : names) written += new File(target, entry).length();
                        // Progress is the size of what is already on disk.
                        String current = Rar.current();
                        // A zero total leaves the bar at 0 instead of dividing by zero.
                        workingBar.setProgress(totalBytes > 0 ? (int) (written * 1000 / totalBytes) : 0);
                        workingText.setText("Extrayendo a " + where(target) + "\n"
                                + new File(current).getName() + "\n"
                                + size(written) + " de " + size(totalBytes));
                        handler.postDelayed(this, 500);
                    }
                });
                // Blocks this worker until the extraction ends. The return value is the error
                // text, and null means success.
                problem = Rar.extract(archive.getAbsolutePath(), target.getAbsolutePath());
                done[0] = true;
            }
            final String error = problem;
            runOnUiThread(() -> {
                // busy is cleared and the controls are re-enabled on both paths. On error, the
                // rescan restores the warning rows that were cleared at the start.
                busy = false;
                workingCard.setVisibility(View.GONE);
                choose.setEnabled(true);
                rescan.setEnabled(true);
                if (error != null) {
                    message("No se pudo extraer", error);
                    scan(false);
                    return;
                }
                // The saved picks are dropped so the next scan is no longer tied to the folder or
                // game chosen before.
                prefs().edit().remove("picked_game").remove("picked_folder").apply();
                new AlertDialog.Builder(this)
                        .setTitle("✓ Extraído")
                        .setMessage("El juego quedó en " + where(target)
                                + ".\n\n¿Borrar " + archive.getName() + " (" + size(archive.length())
                                + ") para liberar espacio? Ya no hace falta.")
                        .setPositiveButton("Borrar el .rar", (d, w) -> {
                            // Both buttons rescan with a toast, and the dialog cannot be dismissed
                            // without choosing one.
                            archive.delete();
                            scan(true);
                        })
                        .setNegativeButton("Conservarlo", (d, w) -> scan(true))
                        .setCancelable(false)
                        .show();
            });
        }).start();
    }

    /** Starts the game, unpacking the compiler in the background the first time. */
    private void start() {
        // A result whose game file has since gone triggers a rescan with a toast instead of a
        // launch.
        if (files == null || files.game == null || !files.game.file.isFile()) {
            scan(true);
            return;
        }
        // The chosen files are remembered again right before the launch.
        Device.remember(this, files);
        // When the compiler is already unpacked the game starts at once. Otherwise the compiler is
        // unpacked on a worker thread first.
        if (Device.compilerReady(this)) {
            startActivity(new Intent(this, GameActivity.class));
            return;
        }
        Toast.makeText(this, "Preparando el compilador (solo la primera vez)…",
                Toast.LENGTH_LONG).show();
        new Thread(() -> {
            try {
                Device.unpackCompiler(this);
            } catch (Exception e) {
                Log.w("FennoVo", "could not unpack the compiler", e);
            }
            runOnUiThread(() -> startActivity(new Intent(this, GameActivity.class)));
        }).start();
    }

    // Custom GPU driver helpers
    private File driverDir() {
        // Created on demand. It holds the imported .so files and active.txt, which names the one
        // in use.
        File f = new File(getFilesDir(), "gpu_driver");
        if (!f.exists()) f.mkdirs();
        return f;
    }

    private String activeDriver() {
        // Returns the first line of active.txt, trimmed. A missing, empty or unreadable file gives
        // an empty string, which means the system driver.
        try {
            File active = new File(driverDir(), "active.txt");
            try (BufferedReader reader = new BufferedReader(new java.io.FileReader(active))) {
                String name = reader.readLine();
                return name == null ? "" : name.trim();
            }
        } catch (Exception e) {
            return "";
        }
    }

    private void showDriver() {
        // driverText is null until options() builds the row.
        if (driverText == null) return;
        String loaded = activeDriver();
        driverText.setText(loaded.isEmpty() ? "Controlador GPU: del sistema" : "Controlador GPU: " + loaded);
    }

    private void removeDriver() {
        // Deletes every file in the folder, active.txt included, so activeDriver returns an empty
        // string afterwards.
        File dir = driverDir();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) f.delete();
        }
        showDriver();
        Toast.makeText(this, "Controlador del sistema activado", Toast.LENGTH_LONG).show();
    }

    private void pickDriver() {
        // Any MIME type is accepted, because both .zip packages and bare .so files can be
        // imported.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, PICK_DRIVER);
    }

    static void copyDriverStream(java.io.InputStream in, File out) throws java.io.IOException {
        // Copies in 64 KiB blocks until read returns 0 or -1. The output is closed here, but the
        // caller owns and closes the input. This lets the zip stream go on to its next entry.
        try (java.io.OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
        }
    }

    private String getDisplayName(Uri uri) {
        // Asks the content provider for the display name. If that fails or is missing, it uses the
        // last path segment after its final slash, and driver.zip when there is no segment, which
        // sends the file down the zip branch.
        try {
            android.database.Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                        if (idx >= 0) return cursor.getString(idx);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ignored) {}
        String path = uri.getLastPathSegment();
        return path == null ? "driver.zip" : path.substring(path.lastIndexOf('/') + 1);
    }

    private void importDriver(Uri uri) {
        try {
            // File.getName keeps only the last path component of the display name.
            String name = new File(getDisplayName(uri)).getName();
            File dir = driverDir();
            // The old driver files and active.txt are removed before the new file is read, so a
            // failed import leaves the system driver active.
            File[] old = dir.listFiles();
            if (old != null) {
                for (File f : old) f.delete();
            }

            String loaded = null;
            // Zip packages are searched for .so files and an optional meta.json; any other file is
            // copied as a single library.
            if (name.toLowerCase(java.util.Locale.ROOT).endsWith(".zip")) {
                java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(getContentResolver().openInputStream(uri));
                try {
                    java.util.zip.ZipEntry entry;
                    String libraryName = null;
                    while ((entry = zin.getNextEntry()) != null) {
                        // Entries are reduced to their base name, so folders inside the zip are
                        // flattened.
                        String fileName = new File(entry.getName()).getName();
                        if (entry.isDirectory()) continue;
                        // meta.json is read in full, and only its libraryName string is pulled out
                        // with a regular expression.
                        if (fileName.equals("meta.json")) {
                            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                            byte[] buf = new byte[8192];
                            int len;
                            while ((len = zin.read(buf)) > 0) bos.write(buf, 0, len);
                            String json = bos.toString("UTF-8");
                            java.util.regex.Matcher libMatcher = java.util.regex.Pattern.compile("\"libraryName\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
                            if (libMatcher.find()) libraryName = libMatcher.group(1);
                        } else if (fileName.endsWith(".so")) {
                            copyDriverStream(zin, new File(dir, fileName));
                            // The first .so found becomes the active one unless meta.json names
                            // another.
                            if (loaded == null) loaded = fileName;
                        }
                    }
                    // Checked after the loop, so meta.json may come before or after the libraries.
                    // A libraryName with no matching extracted file is ignored. With libA.so,
                    // libB.so and libraryName libB.so, libB.so becomes active.
                    if (libraryName != null && new File(dir, libraryName).exists()) {
                        loaded = libraryName;
                    }
                } finally {
                    zin.close();
                }
            } else {
                // A bare file without the .so suffix gets one appended.
                if (!name.endsWith(".so")) name += ".so";
                try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new java.io.IOException("Cannot open selected file");
                    copyDriverStream(in, new File(dir, name));
                }
                loaded = name;
            }

            // A zip with no .so inside fails here, after the old driver has already been cleared.
            if (loaded == null) throw new java.io.IOException("No hay ningún archivo .so dentro");

            // active.txt holds the chosen name and a newline, and activeDriver trims it when
            // reading.
            try (java.io.FileWriter fw = new java.io.FileWriter(new File(dir, "active.txt"))) {
                fw.write(loaded + "\n");
            }
            showDriver();
            new AlertDialog.Builder(this)
                .setTitle("Controlador importado")
                .setMessage(loaded + "\n\nCierra el juego por completo y ábrelo otra vez. Para volver al controlador del sistema pulsa Quitar.")
                .setPositiveButton("OK", null)
                .show();
        } catch (Exception e) {
            // String.valueOf shows null when the exception carries no message.
            new AlertDialog.Builder(this)
                .setTitle("Error al importar controlador")
                .setMessage(String.valueOf(e.getMessage()))
                .setPositiveButton("OK", null)
                .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that were cancelled or carry no Uri are ignored for both pickers.
        if (requestCode == PICK_DRIVER && resultCode == RESULT_OK && data != null && data.getData() != null) {
            importDriver(data.getData());
        } else if (requestCode == PICK_ICON && resultCode == RESULT_OK && data != null && data.getData() != null) {
            onIconPicked(data.getData());
        }
    }

    /** Writes logcat and the game log to Download/pq-log.txt and offers to share it. */
    private void exportLogs() {
        // Builds one text report: app, device and Android details, the last 500 logcat lines, then
        // the first readable zakuro.log among three locations. The report is written to the public
        // Download folder and offered through a share chooser.
        try {
            File publicDownloadsDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
            if (!publicDownloadsDir.exists()) {
                publicDownloadsDir.mkdirs();
            }
            File file = new File(publicDownloadsDir, "pq-log.txt");
            StringBuilder sb = new StringBuilder();
            sb.append("=== Persona Q Port Log Export ===\n");
            try {
                sb.append("App: ").append(getPackageManager().getPackageInfo(getPackageName(), 0).versionName).append("\n");
            } catch (Exception e) {}
            sb.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
            sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
            sb.append("Date: ").append(new java.util.Date().toString()).append("\n\n");

            try {
                // logcat -d dumps the log and exits, and -t 500 keeps only the last 500 lines. A
                // failure is written into the report instead of aborting the export.
                Process proc = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "500"});
                try (BufferedReader br = new BufferedReader(new java.io.InputStreamReader(proc.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                }
            } catch (Exception e) {
                sb.append("logcat capture error: ").append(e.getMessage()).append("\n");
            }

            // The three locations are checked in this order, and only the first readable one is
            // copied because of the break after it.
            File[] privateLogs = {
                new File(GameFiles.home(), "zakuro.log"),
                new File(getFilesDir(), "zakuro.log"),
                new File(getExternalFilesDir(null), "zakuro.log")
            };
            for (File pl : privateLogs) {
                if (pl != null && pl.exists() && pl.canRead()) {
                    sb.append("\n=== ").append(pl.getName()).append(" (").append(pl.getPath()).append(") ===\n");
                    try (BufferedReader br = new BufferedReader(new java.io.FileReader(pl))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                    }
                    break;
                }
            }

            try (java.io.FileWriter fw = new java.io.FileWriter(file)) {
                fw.write(sb.toString());
            }
            Toast.makeText(this, "Registros exportados a Download/pq-log.txt", Toast.LENGTH_SHORT).show();

            // The share Uri is the package name plus .logprovider with the file's absolute path
            // appended. Read permission on it is granted through the ClipData and the flag.
            Uri uri = Uri.parse("content://" + getPackageName() + ".logprovider" + file.getAbsolutePath());
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Persona Q Debug Log");
            shareIntent.setClipData(android.content.ClipData.newRawUri("Log", uri));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Compartir archivo de registros"));

        } catch (Exception e) {
            Toast.makeText(this, "Error al exportar registros: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the API 30 call in a separate class, and hasAccess calls it only after checking
     * SDK_INT.
     */
    static final class Api30Helper {
        static boolean isExternalStorageManager() {
            return android.os.Environment.isExternalStorageManager();
        }
    }
}
