/*
 * Finds this program's game files on device storage and sorts what it finds. find() walks the
 * folders from places() breadth-first and reads the header bytes of each candidate file through
 * inspect() and ncch(). It then files each resulting Dump into a new GameFiles: the decrypted
 * game, decrypted and encrypted DLC, other or encrypted titles, misnamed files, large archives,
 * and the first patch and texture folders. One set of canonical paths is shared across all places,
 * so a folder listed under an earlier place is never listed again.
 */
package com.fennovo.port;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class GameFiles {
    static final String TITLE_ID = "0004000000123400";
    static final long PROGRAM_ID = 0x0004000000123400L;
    static final long DLC_HIGH = 0x0004008cL;

    /**
     * Only compared against lower-cased names of folders directly inside a place root, so a deeper
     * folder called "music" is still searched.
     */
    private static final Set<String> SKIPPED = new HashSet<>(Arrays.asList(
            "android", "dcim", "pictures", "movies", "music", "ringtones", "notifications",
            "alarms", "podcasts", "audiobooks", "recordings", "whatsapp", "telegram",
            "lost.dir", "screenshots", "snapchat", "instagram"));

    /**
     * Holds the first decrypted game found. A decrypted game file picked by the user wins because
     * find() sets it before the scan starts.
     */
    Dump game;
    /**
     * unusable gets encrypted copies of the game and any other title whose upper 32 bits match
     * PROGRAM_ID; dlc keeps one decrypted DLC per title id.
     */
    final List<Dump> unusable = new ArrayList<>(), dlc = new ArrayList<>();
    final List<Dump> encryptedDlc = new ArrayList<>();
    /**
     * Each is the first matching folder met during the walk, so earlier places win.
     */
    File patch, textures;
    /**
     * Full count of PNGs under textures, filled in only after the walk ends.
     */
    int pictures;
    final List<Dump> archives = new ArrayList<>();
    /**
     * Files with a game extension whose header is an archive or is not recognised at all.
     */
    final List<Dump> misnamed = new ArrayList<>();

    /**
     * kind is null when no known header matched; then game(), dlc() and archive() are all false.
     */
    static final class Dump {
        final File file;
        final String kind;
        final long title;
        final boolean decrypted;

        Dump(File file, String kind, long title, boolean decrypted) {
            this.file = file;
            this.kind = kind;
            this.title = title;
            this.decrypted = decrypted;
        }

        boolean game() {
            return title == PROGRAM_ID && ("cia".equals(kind) || "cci".equals(kind) || "cxi".equals(kind));
        }

        /**
         * The upper half must equal DLC_HIGH and the lower half must equal the lower half of
         * PROGRAM_ID (0x123400), so only DLC for this one game matches.
         */
        boolean dlc() {
            return "cia".equals(kind) && (title >>> 32) == DLC_HIGH && (title & 0xffffffffL) == 0x123400L;
        }

        boolean archive() {
            return "rar".equals(kind) || "zip".equals(kind) || "7z".equals(kind);
        }
    }

    static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    static File home() {
        return new File(storage(), "FennoVo");
    }

    /**
     * Rounds up to a multiple of 64, e.g. 0x2020 becomes 0x2040.
     */
    private static long align(long value) {
        return (value + 63L) / 64L * 64L;
    }

    /**
     * Sniffs the first 512 bytes: archive signatures first, then an NCSD or NCCH header at 0x100,
     * then a CIA layout. Any read or seek failure, such as readFully running past the end, yields
     * a Dump with a null kind.
     */
    static Dump inspect(File file) {
        try (RandomAccessFile bytes = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[512];
            int read = bytes.read(head);
            if (read >= 7 && head[0] == 'R' && head[1] == 'a' && head[2] == 'r' && head[3] == '!'
                    && head[4] == 0x1a && head[5] == 7) {
                return new Dump(file, "rar", 0, true);
            }
            if (read >= 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) {
                return new Dump(file, "zip", 0, true);
            }
            if (read >= 6 && head[0] == '7' && head[1] == 'z'
                    && (head[2] & 0xff) == 0xbc && (head[3] & 0xff) == 0xaf) {
                return new Dump(file, "7z", 0, true);
            }
            // The checks below read up to offset 0x104 and 0x18f, so shorter files, including
            // empty ones where read is -1, are rejected here.
            if (read < 512) return new Dump(file, null, 0, false);
            if (magic(head, 0x100, "NCSD")) {
                // The first partition's offset is stored in 0x200-byte units, e.g. 4 gives byte
                // 0x800; masking keeps a large value from going negative.
                return ncch(file, bytes, (le32(head, 0x120) & 0xffffffffL) * 0x200L, "cci");
            }
            if (magic(head, 0x100, "NCCH")) {
                return ncch(file, bytes, 0, "cxi");
            }
            // Only a CIA whose header-size field is 0x2020 and whose next 16-bit field is zero is
            // parsed further.
            if (le32(head, 0) != 0x2020 || le16(head, 4) != 0) {
                return new Dump(file, null, 0, false);
            }
            long headerSize = le32(head, 0) & 0xffffffffL;
            long certificateSize = le32(head, 8) & 0xffffffffL;
            long ticketSize = le32(head, 12) & 0xffffffffL;
            long tmdSize = le32(head, 16) & 0xffffffffL;
            // Sections follow one another, each start aligned to 64 bytes: certificates, ticket,
            // TMD, then content.
            long certificateOffset = align(headerSize);
            long ticketOffset = align(certificateOffset + certificateSize);
            long tmdOffset = align(ticketOffset + ticketSize);
            long contentOffset = align(tmdOffset + tmdSize);
            byte[] title = new byte[8];
            bytes.seek(tmdOffset + 0x18c);
            bytes.readFully(title);
            long titleId = 0;
            // The CIA title id is stored big-endian, unlike the little-endian NCCH fields.
            for (byte value : title) titleId = (titleId << 8) | (value & 0xffL);
            byte[] ncch = new byte[0x100];
            bytes.seek(contentOffset + 0x100);
            bytes.readFully(ncch);
            // Reading 0x100 bytes from contentOffset+0x100 puts flag byte 0x18f of the content's
            // NCCH header at index 0x8f, the same bit ncch() tests.
            boolean decrypted = magic(ncch, 0, "NCCH") && (ncch[0x8f] & 4) != 0;
            return new Dump(file, "cia", titleId, decrypted);
        } catch (Exception ignored) {
            return new Dump(file, null, 0, false);
        }
    }

    private static Dump ncch(File file, RandomAccessFile bytes, long position, String kind) throws IOException {
        byte[] head = new byte[512];
        bytes.seek(position);
        bytes.readFully(head);
        if (!magic(head, 0x100, "NCCH")) return new Dump(file, null, 0, false);
        // The title id is little-endian: low word at 0x118, high word at 0x11c.
        long titleId = (le32(head, 0x118) & 0xffffffffL) | (((long) le32(head, 0x11c)) << 32);
        return new Dump(file, kind, titleId, (head[0x18f] & 4) != 0);
    }

    private static boolean magic(byte[] data, int offset, String value) {
        for (int n = 0; n < value.length(); n++)
            if (data[offset + n] != value.charAt(n)) return false;
        return true;
    }

    private static int le32(byte[] d, int o) {
        return (d[o] & 0xff) | ((d[o + 1] & 0xff) << 8) | ((d[o + 2] & 0xff) << 16) | ((d[o + 3] & 0xff) << 24);
    }

    private static int le16(byte[] d, int o) {
        return (d[o] & 0xff) | ((d[o + 1] & 0xff) << 8);
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static boolean gameName(String name) {
        String extension = extension(name);
        return extension.equals("cia") || extension.equals("3ds")
                || extension.equals("cci") || extension.equals("cxi");
    }

    static boolean archiveName(String name) {
        String extension = extension(name);
        return extension.equals("rar") || extension.equals("zip") || extension.equals("7z");
    }

    private static boolean patchFolder(File folder) {
        return new File(folder, "code.bin").isFile()
                || new File(folder, "exheader.bin").isFile()
                || new File(new File(folder, "romfs"), "mod.cpk").isFile()
                || new File(folder, "code.ips").isFile();
    }

    /**
     * With full false, it returns as soon as one PNG is seen, serving as an existence check.
     */
    private static int pngs(File folder, int depth, boolean full) {
        File[] children = folder.listFiles();
        // Folders more than 8 levels below the start contribute nothing.
        if (children == null || depth > 8) return 0;
        int count = 0;
        for (File child : children) {
            if (child.isDirectory()) count += pngs(child, depth + 1, full);
            else if (child.getName().toLowerCase(Locale.ROOT).endsWith(".png")) count++;
            if (!full && count > 0) return count;
        }
        return count;
    }

    /**
     * Each entry is {folder, maximum depth}; earlier entries are walked first, so the chosen
     * folder and the app home take precedence. Volumes under /storage named like XXXX-XXXX in hex
     * are added last.
     */
    static List<Object[]> places(File selected) {
        List<Object[]> places = new ArrayList<>();
        if (selected != null) places.add(new Object[]{selected, 7});
        places.add(new Object[]{home(), 7});
        places.add(new Object[]{new File(storage(), Environment.DIRECTORY_DOWNLOADS), 6});
        places.add(new Object[]{new File(storage(), Environment.DIRECTORY_DOCUMENTS), 5});
        places.add(new Object[]{storage(), 4});
        File[] devices = new File("/storage").listFiles();
        if (devices != null) {
            for (File device : devices) {
                if (device.getName().matches("[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}"))
                    places.add(new Object[]{device, 5});
            }
        }
        return places;
    }

    /**
     * A decrypted game file chosen by the user is taken before scanning; other files are only
     * inspected when their extension matches and their size passes a threshold.
     */
    static GameFiles find(File selectedFolder, File selectedGameFile) {
        GameFiles found = new GameFiles();
        Set<String> seen = new HashSet<>();
        Set<Long> dlc = new HashSet<>();
        if (selectedGameFile != null && selectedGameFile.isFile()) {
            Dump file = inspect(selectedGameFile);
            if (file.game() && file.decrypted) found.game = file;
        }
        // caps the number of directory entries listed across all places
        int visited = 0;
        for (Object[] place : places(selectedFolder)) {
            int maxDepth = (Integer) place[1];
            ArrayDeque<Object[]> folders = new ArrayDeque<>();
            folders.add(new Object[]{place[0], 0});
            // Once the visited cap is reached, every remaining place is abandoned too.
            while (!folders.isEmpty() && visited < 40000) {
                Object[] item = folders.poll();
                File folder = (File) item[0];
                int depth = (Integer) item[1];
                String id;
                try {
                    id = folder.getCanonicalPath();
                } catch (Exception e) {
                    id = folder.getAbsolutePath();
                }
                // Canonical paths make a folder reached through another route or place count once.
                if (!seen.add(id)) continue;
                File[] children = folder.listFiles();
                if (children == null) continue;
                visited += children.length;
                // A folder named after the title id is checked only for patch and texture content;
                // its children are neither descended into nor inspected.
                if (folder.getName().equalsIgnoreCase(TITLE_ID)) {
                    if (found.patch == null && patchFolder(folder)) found.patch = folder;
                    File textures = new File(folder, "textures");
                    if (found.textures == null && textures.isDirectory() && pngs(textures, 0, false) > 0)
                        found.textures = textures;
                    File parent = folder.getParentFile();
                    if (found.textures == null && parent != null && parent.getName().equalsIgnoreCase("textures")
                            && pngs(folder, 0, false) > 0) found.textures = folder;
                    continue;
                }
                for (File child : children) {
                    String name = child.getName();
                    if (child.isDirectory()) {
                        String lower = name.toLowerCase(Locale.ROOT);
                        // Hidden folders are skipped at every depth.
                        boolean skip = name.startsWith(".") || (depth == 0 && SKIPPED.contains(lower));
                        if (depth < maxDepth && !skip) folders.add(new Object[]{child, depth + 1});
                        continue;
                    }
                    if (gameName(name) && child.length() > 16 * 1024) {
                        Dump file = inspect(child);
                        if (file.game()) {
                            // A decrypted game found after the first one is ignored.
                            if (found.game == null && file.decrypted) found.game = file;
                            else if (!file.decrypted && !contains(found.unusable, child)) found.unusable.add(file);
                        } else if (file.dlc()) {
                            if (file.decrypted) {
                                // The title set drops a second decrypted DLC with an id already
                                // kept.
                                if (dlc.add(file.title)) found.dlc.add(file);
                            } else found.encryptedDlc.add(file);
                        } else if (file.archive()) {
                            found.misnamed.add(file);
                        } else if ("cia".equals(file.kind) || "cci".equals(file.kind) || "cxi".equals(file.kind)) {
                            // Other titles whose upper 32 bits equal 0x40000, the upper half of
                            // PROGRAM_ID; anything else is dropped.
                            if (file.title != 0 && file.title >>> 32 == 0x40000)
                                found.unusable.add(file);
                        } else {
                            found.misnamed.add(file);
                        }
                    } else if (archiveName(name) && child.length() > 100 * 1024 * 1024
                            && (name.toLowerCase(Locale.ROOT).contains("persona")
                            || folder.equals(home())
                            || (selectedFolder != null && folder.equals(selectedFolder)))) {
                        found.archives.add(inspect(child));
                    }
                }
            }
        }
        // Counts every PNG here, since the walk only checked that one existed.
        if (found.textures != null) found.pictures = pngs(found.textures, 0, true);
        return found;
    }

    private static boolean contains(List<Dump> files, File file) {
        for (Dump item : files) if (item.file.equals(file)) return true;
        return false;
    }
}
