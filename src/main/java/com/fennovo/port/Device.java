/*
 * Keeps the state that the launcher and the game both read: one private settings file, the
 * compiler assets unpacked into the app's files folder, and the paths of the game files that were
 * found. upgrade runs first and wipes the unpacked compiler when the stored app version differs.
 * After that, compilerReady is false until unpackCompiler copies the assets again and writes its
 * ready mark last. The rest describes the phone for the launcher: the GPU name from a throwaway GL
 * context, the SoC name and family, the packed Vulkan version and its text, and total memory.
 */
package com.fennovo.port;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.res.AssetManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What the launcher and the game share: the settings, the files handed on to the game, the
 * unpacked compiler, and what the phone is.
 */
final class Device {
    /**
     * The asset folder and the folder under getFilesDir share this name, so copy maps the assets
     * one to one.
     */
    private static final String COMPILER = "compiler";

    private Device() {}

    /** The one settings file, read by the launcher and by the game. */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** A new app version drops the unpacked compiler, so the next start unpacks the new one. */
    static void upgrade(Context context) {
        long version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // If the package info can't be read, the unpacked compiler and the stored version are
            // both left as they are.
            return;
        }
        SharedPreferences prefs = prefs(context);
        // The default -1 never equals a real version code, so the first start always deletes and
        // records; the same version keeps the unpacked files.
        if (prefs.getLong("version", -1) == version) return;
        // Deleting before the version is saved means that if the process dies in between, the next
        // start only deletes again.
        delete(new File(context.getFilesDir(), COMPILER));
        prefs.edit().putLong("version", version).apply();
    }

    private static void delete(File file) {
        // Children go first because a folder must be empty to be removed; listFiles gives null for
        // a plain or missing file, which ends the recursion. Failed deletes are ignored.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /** The mark that unpackCompiler leaves once everything is copied. */
    private static File ready(Context context) {
        return new File(new File(context.getFilesDir(), COMPILER), ".ready");
    }

    static boolean compilerReady(Context context) {
        // isFile is false both before the first unpack and after upgrade deletes the folder, so
        // either case calls for a new unpack.
        return ready(context).isFile();
    }

    /** Copies the assets under compiler/ into the files folder, then marks them ready. */
    static void unpackCompiler(Context context) throws IOException {
        // If copy throws, the mark below is never written and compilerReady stays false, so the
        // next call copies everything again.
        copy(context.getAssets(), COMPILER, new File(context.getFilesDir(), COMPILER));
        // An empty file is all the mark needs, and writing it last keeps a half-finished copy from
        // counting as ready.
        new FileOutputStream(ready(context)).close();
    }

    private static void copy(AssetManager assets, String path, File target) throws IOException {
        // An asset with no listed children is taken as a file and copied; otherwise it is a folder
        // and each child is copied under it, so compiler/placeholder.txt becomes
        // compiler/placeholder.txt under getFilesDir.
        String[] children = assets.list(path);
        if (children == null || children.length == 0) {
            // The parent is created here because a file can sit at any depth.
            target.getParentFile().mkdirs();
            try (InputStream in = assets.open(path)) {
                Launcher.copyDriverStream(in, target);
            }
            return;
        }
        // An existing folder is reused; if mkdirs fails on a missing one, the whole copy stops
        // with an IOException.
        if (!target.isDirectory() && !target.mkdirs()) throw new IOException("could not create " + target);
        for (String child : children) copy(assets, path + "/" + child, new File(target, child));
    }

    /** Saves where the found files are, for the game; what was not found clears its value. */
    static void remember(Context context, GameFiles files) {
        List<String> dlc = new ArrayList<>();
        // DLC paths are joined with newlines into one string, and with no DLC the key gets null.
        for (GameFiles.Dump item : files.dlc) dlc.add(item.file.getAbsolutePath());
        // putString with null removes the key, so a scan that no longer finds the patch or
        // textures leaves no old path for the game; apply writes in the background.
        prefs(context).edit()
                .putString("game", files.game == null ? null : files.game.file.getAbsolutePath())
                .putString("patch", files.patch == null ? null : files.patch.getAbsolutePath())
                .putString("textures", files.textures == null ? null : files.textures.getAbsolutePath())
                .putString("dlc", dlc.isEmpty() ? null : String.join("\n", dlc))
                .apply();
    }

    /** The bottom (touch) screen size in percent; 100 is the console's layout. */
    static int bottomSize(Context context) {
        // A missing value gives 100; setBottomSize stores whatever percent it is given.
        return prefs(context).getInt("bottom_size", 100);
    }

    static void setBottomSize(Context context, int percent) {
        prefs(context).edit().putInt("bottom_size", percent).apply();
    }

    /** The GPU's name from an offscreen GL context, or null when none can be had. */
    static String gpu() {
        EGLDisplay display = null;
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            // Each setup step returns null as soon as it fails: no display, no initialization, or
            // no ES2 pbuffer config.
            if (display == null || !EGL14.eglInitialize(display, new int[1], 0, new int[1], 0)) return null;
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            int[] attributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            // count[0] is the number of configs found, and zero means none fits these attributes.
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0)
                return null;
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // A 1×1 pbuffer is enough to make the context current without a window, which
            // glGetString needs.
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            try {
                if (!EGL14.eglMakeCurrent(display, surface, surface, context)) return null;
                return GLES20.glGetString(GLES20.GL_RENDERER);
            } finally {
                // Unbinds before destroying so the surface and context can be freed; this runs
                // even when eglMakeCurrent failed.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, surface);
                EGL14.eglDestroyContext(display, context);
            }
        } catch (Throwable e) {
            // Any error, including one thrown by the EGL calls themselves, gives null instead of
            // reaching the caller.
            return null;
        } finally {
            // Terminate runs for every display that was obtained, even when initialization or
            // config failed, and its own errors are dropped.
            if (display != null) {
                try {
                    EGL14.eglTerminate(display);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** The SoC model where the release knows it, else the hardware name. */
    static String socName() {
        // Build.SOC_MODEL exists only from API 31; an empty or unknown value falls back to
        // Build.HARDWARE.
        if (Build.VERSION.SDK_INT >= 31 && !Build.SOC_MODEL.isEmpty()
                && !Build.UNKNOWN.equals(Build.SOC_MODEL)) return Build.SOC_MODEL;
        return Build.HARDWARE;
    }

    /** The processor family told from the SoC name, or null when it matches none. */
    static String family() {
        // Locale.ROOT lowercasing lets the lowercase patterns match whatever the phone's language
        // is. matches must cover the whole string, and the first family that matches wins: SM8550
        // becomes sm8550, matches the sm digits pattern and gives Snapdragon.
        String soc = socName().toLowerCase(Locale.ROOT);
        if (soc.matches("(sm|sdm|msm|apq)\\d+.*|qcom|.*snapdragon.*"))
            return "Snapdragon";
        if (soc.matches(".*exynos.*|s5e\\d+.*|universal\\d+")) return "Exynos";
        if (soc.matches("mt\\d+.*|.*mediatek.*|.*dimensity.*|.*helio.*")) return "MediaTek";
        if (soc.matches(".*kirin.*|hi\\d+.*")) return "Kirin";
        if (soc.matches(".*tensor.*|gs\\d+|zuma.*")) return "Tensor";
        if (soc.matches(".*unisoc.*|ums\\d+.*|sc\\d+.*|t\\d{3}")) return "Unisoc";
        return null;
    }

    /** The Vulkan version as Vulkan packs it (0x401000 is 1.1), 0 when there is none. */
    static int vulkan(Context context) {
        FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
        if (features != null) {
            for (FeatureInfo feature : features) {
                // The version of the first feature with this name is returned; a null list or no
                // such feature gives 0.
                if ("android.hardware.vulkan.version".equals(feature.name)) return feature.version;
            }
        }
        return 0;
    }

    static String vulkanName(int version) {
        if (version == 0) return "sin Vulkan";
        // Major is the bits from 22 up, and minor is the ten bits from 12; 0x400003 gives 1 and 0,
        // so Vulkan 1.0.
        return "Vulkan " + (version >>> 22) + "." + ((version >>> 12) & 0x3ff);
    }

    static String memoryName(Context context) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        context.getSystemService(ActivityManager.class).getMemoryInfo(memory);
        // totalMem in bytes is divided by 1e9 and shown to one place in decimal gigabytes, so
        // 7,800,000,000 gives 7.8 GB; Locale.ROOT keeps the dot.
        return String.format(Locale.ROOT, "%.1f GB", memory.totalMem / 1e9);
    }
}
