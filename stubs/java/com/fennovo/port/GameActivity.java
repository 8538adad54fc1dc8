/*
 * Stand-in for the recompiled game and its renderer, which are not part of this project and are
 * not rebuilt here. It stamps "started" and "alive" as the game does, so that the launcher can
 * tell a crash at start, and shows in plain text what the launcher handed on.
 */
package com.fennovo.port;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class GameActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable alive = new Runnable() {
        @Override
        public void run() {
            Device.prefs(GameActivity.this).edit().putLong("alive", System.currentTimeMillis()).apply();
            handler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        SharedPreferences prefs = Device.prefs(this);
        long now = System.currentTimeMillis();
        prefs.edit().putLong("started", now).putLong("alive", now).apply();
        TextView text = new TextView(this);
        text.setText("Juego: " + prefs.getString("game", null)
                + "\nParche: " + prefs.getString("patch", null)
                + "\nTexturas: " + prefs.getString("textures", null)
                + "\nDLC: " + prefs.getString("dlc", null)
                + "\nModo: " + prefs.getInt("mode", 0)
                + "\nNúcleos rápidos: " + prefs.getBoolean("fast_cores", true)
                + "\nTexturas HD: " + prefs.getBoolean("hd_textures", true)
                + "\nResolución: " + prefs.getInt("resolution", 0)
                + "\nFPS: " + prefs.getInt("fps", 30)
                + "\nControles: " + prefs.getInt("controls_size", 100) + " %, opacidad "
                + prefs.getInt("controls_opacity", 100) + " %"
                + "\nPantalla de abajo: " + Device.bottomSize(this) + " %"
                + "\nControlador GPU: " + driver());
        setContentView(text);
    }

    private String driver() {
        try (BufferedReader reader = new BufferedReader(new FileReader(
                new File(new File(getFilesDir(), "gpu_driver"), "active.txt")))) {
            return reader.readLine();
        } catch (Exception e) {
            return "del sistema";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(alive, 5000);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(alive);
        super.onPause();
    }
}
