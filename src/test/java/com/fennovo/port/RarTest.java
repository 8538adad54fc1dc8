package com.fennovo.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.Test;

/** Job 5: unpacking a .rar through the RAR library. */
public class RarTest extends Phone {
    /** A RAR 4 archive that stores the files uncompressed. */
    static byte[] rar(String[] names, byte[][] contents) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{'R', 'a', 'r', '!', 0x1a, 7, 0});
        block(out, 0x73, 0, new byte[6], new byte[0]);
        for (int n = 0; n < names.length; n++) {
            byte[] name = names[n].getBytes(StandardCharsets.UTF_8);
            CRC32 crc = new CRC32();
            crc.update(contents[n]);
            byte[] fields = new byte[25];
            le(fields, 0, contents[n].length, 4);
            le(fields, 4, contents[n].length, 4);
            fields[8] = 3;
            le(fields, 9, crc.getValue(), 4);
            le(fields, 13, 0x5a210000L, 4);
            fields[17] = 29;
            fields[18] = 0x30;
            le(fields, 19, name.length, 2);
            le(fields, 21, 0100644, 4);
            block(out, 0x74, 0x8000, concat(fields, name), contents[n]);
        }
        block(out, 0x7b, 0x4000, new byte[0], new byte[0]);
        return out.toByteArray();
    }

    private static void block(ByteArrayOutputStream out, int type, int flags, byte[] fields, byte[] data) {
        byte[] head = new byte[7 + fields.length];
        head[2] = (byte) type;
        le(head, 3, flags, 2);
        le(head, 5, head.length, 2);
        System.arraycopy(fields, 0, head, 7, fields.length);
        CRC32 crc = new CRC32();
        crc.update(head, 2, head.length - 2);
        le(head, 0, crc.getValue(), 2);
        out.writeBytes(head);
        out.writeBytes(data);
    }

    private static void le(byte[] into, int offset, long value, int size) {
        for (int n = 0; n < size; n++) into[offset + n] = (byte) (value >>> (8 * n));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    public void extractsTheRarThenOffersToDeleteIt() throws Exception {
        byte[] game = image("cxi", GameFiles.PROGRAM_ID, true);
        byte[] rar = rar(new String[]{"Persona Q.3ds", "0004000000123400/code.bin"},
                new byte[][]{game, "code".getBytes(StandardCharsets.UTF_8)});
        File archive = write("Download/Persona Q.3ds", rar, rar.length);
        launch();
        tap("Extraer este .rar");
        until(() -> dialog() != null && dialogText().startsWith("✓ Extraído"));
        assertTrue(dialogText().contains("¿Borrar Persona Q.3ds (0 MB) para liberar espacio?"));
        File home = new File(storage, "FennoVo");
        assertTrue(java.util.Arrays.equals(game, Files.readAllBytes(new File(home, "Persona Q.3ds").toPath())));
        assertEquals("code", Files.readString(new File(home, "0004000000123400/code.bin").toPath()));

        press(AlertDialog.BUTTON_POSITIVE);
        scanned();
        assertFalse(archive.exists());
        assertTrue(screen().contains("✓ Juego: Persona Q.3ds (0 MB)\n   Memoria interna/FennoVo\n✓ Parche en español"));
    }

    @Test
    public void aBrokenRarEndsInAnError() throws Exception {
        write("Download/roto.3ds", "Rar!\u001a\u0007\u0000broken".getBytes(StandardCharsets.ISO_8859_1), 20000);
        launch();
        tap("Extraer este .rar");
        until(() -> dialog() != null && dialogText().startsWith("No se pudo extraer"));
    }
}
