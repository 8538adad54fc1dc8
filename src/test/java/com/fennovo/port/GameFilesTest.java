package com.fennovo.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The rules of GameFiles that every scan rests on. */
public class GameFilesTest extends Phone {
    private static final long OTHER = 0x0004000000055d00L;

    private GameFiles.Dump inspect(String path, String kind, long title, boolean decrypted) throws Exception {
        return GameFiles.inspect(image(path, kind, title, decrypted));
    }

    @Test
    public void inspectsImagesByContent() throws Exception {
        for (String kind : new String[]{"cia", "cci", "cxi"}) {
            GameFiles.Dump game = inspect("game." + kind, kind, GameFiles.PROGRAM_ID, true);
            assertEquals(kind, game.kind);
            assertTrue(kind, game.game() && game.decrypted);
            assertFalse(inspect("encrypted." + kind, kind, GameFiles.PROGRAM_ID, false).decrypted);
            GameFiles.Dump other = inspect("other." + kind, kind, OTHER, true);
            assertEquals(OTHER, other.title);
            assertFalse(other.game() || other.dlc());
        }
        assertTrue(inspect("dlc.cia", "cia", DLC, true).dlc());
        assertFalse(inspect("dlc.cxi", "cxi", DLC, true).dlc());
        assertFalse(inspect("dlc2.cia", "cia", 0x0004008c00055d00L, true).dlc());
    }

    @Test
    public void inspectsArchivesAndShortOrBrokenFiles() throws Exception {
        assertEquals("rar", GameFiles.inspect(write("a.3ds", "Rar!\u001a\u0007\u0000".getBytes(StandardCharsets.ISO_8859_1), 7)).kind);
        assertEquals("zip", GameFiles.inspect(write("b.3ds", new byte[]{'P', 'K', 3, 4}, 4)).kind);
        assertEquals("7z", GameFiles.inspect(write("c.3ds", new byte[]{'7', 'z', (byte) 0xbc, (byte) 0xaf, 0x27, 0x1c}, 6)).kind);
        assertTrue(GameFiles.inspect(file("c.3ds")).archive());
        assertNull(GameFiles.inspect(write("short.3ds", new byte[]{'N'}, 511)).kind);
        assertNull(GameFiles.inspect(write("junk.3ds", new byte[]{1}, 20000)).kind);
        assertNull(GameFiles.inspect(file("missing.3ds")).kind);
        byte[] cci = image("cci", GameFiles.PROGRAM_ID, true);
        assertNull(GameFiles.inspect(write("cut.cci", cci, 0x500)).kind);
        cci[0x500] = 'X';
        assertNull(GameFiles.inspect(write("bad.cci", cci, cci.length)).kind);
        byte[] cia = image("cia", GameFiles.PROGRAM_ID, true);
        cia[4] = 1;
        assertNull(GameFiles.inspect(write("bad.cia", cia, cia.length)).kind);
    }

    @Test
    public void findPutsThePickedGameFirst() throws Exception {
        File home = game("FennoVo/a.3ds");
        File picked = game("Download/b.3ds");
        assertEquals(home, GameFiles.find(null, null).game.file);
        assertEquals(picked, GameFiles.find(null, picked).game.file);
        assertEquals(picked, GameFiles.find(picked.getParentFile(), null).game.file);
        File encrypted = image("Download/enc.3ds", "cci", GameFiles.PROGRAM_ID, false);
        assertEquals(home, GameFiles.find(null, encrypted).game.file);
    }

    @Test
    public void findTakesPatchAndTexturesFromTheTitleFolder() throws Exception {
        file("Download/0004000000123400/code.ips").createNewFile();
        game("Download/0004000000123400/game.3ds");
        file("load/textures/0004000000123400/a.png").createNewFile();
        file("load/textures/0004000000123400/ui/b.png").createNewFile();
        file("load/textures/0004000000123400/ui/c.PNG").createNewFile();
        GameFiles found = GameFiles.find(null, null);
        assertEquals(file("Download/0004000000123400"), found.patch);
        assertEquals(file("load/textures/0004000000123400"), found.textures);
        assertEquals(3, found.pictures);
        assertNull(found.game);
    }

    @Test
    public void findSkipsHiddenMediaAndSmallFiles() throws Exception {
        game(".oculto/a.3ds");
        game("DCIM/b.3ds");
        game("Juegos/.oculto/c.3ds");
        write("Download/small.3ds", image("cxi", GameFiles.PROGRAM_ID, true), 16 * 1024);
        GameFiles found = GameFiles.find(null, null);
        assertNull(found.game);
        assertTrue(found.misnamed.isEmpty() && found.unusable.isEmpty());
        File media = game("Juegos/DCIM/d.3ds");
        assertEquals(media, GameFiles.find(null, null).game.file);
    }

    @Test
    public void findSortsWhatIsNotTheGame() throws Exception {
        image("FennoVo/enc.3ds", "cci", GameFiles.PROGRAM_ID, false);
        image("FennoVo/other.3ds", "cci", OTHER, true);
        image("FennoVo/app.cia", "cia", 0x0004001000021000L, true);
        image("FennoVo/dlc.cia", "cia", DLC, true);
        image("Download/dlc.cia", "cia", DLC, true);
        image("Download/enc-dlc.cia", "cia", DLC, false);
        byte[] rar = "Rar!\u001a\u0007\u0000".getBytes(StandardCharsets.ISO_8859_1);
        write("Download/game.cia", rar, 20000);
        write("FennoVo/big.rar", rar, 101 << 20);
        write("Download/Persona Q.rar", rar, 101 << 20);
        write("Download/other.rar", rar, 101 << 20);
        write("FennoVo/small.rar", rar, 20000);
        GameFiles found = GameFiles.find(null, null);
        assertEquals(2, found.unusable.size());
        assertEquals(1, found.dlc.size());
        assertEquals(1, found.encryptedDlc.size());
        assertEquals(1, found.misnamed.size());
        assertEquals("rar", found.misnamed.get(0).kind);
        assertEquals(2, found.archives.size());
        assertEquals(3, GameFiles.find(file("Download"), null).archives.size());
    }
}
