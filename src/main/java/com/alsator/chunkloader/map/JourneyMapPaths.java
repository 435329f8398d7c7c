/*
 * Turns server, world and dimension identifiers into folder names and resolves candidate world
 * directories and day tile paths under gameDir/journeymap/data. Every method is static, and
 * existence checks go through predicates the caller passes in, so no method touches the file
 * system itself. safe() is the shared sanitizer behind the name methods.
 */
package com.alsator.chunkloader.map;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/** Builds JourneyMap's on-disk folder names and paths for servers, worlds,
 * dimensions and day tiles. */
public final class JourneyMapPaths {

    /** Replaces every run of characters outside [\w\s\p{L}] with '~'; null
     * counts as empty. */
    public static String safe(String s) {
        // Keeps letters, digits, underscore and whitespace in their Unicode sense; e.g. "a//b:c"
        // becomes "a~b~c".
        return UNSAFE.matcher(s == null ? "" : s).replaceAll("~");
    }

    /** A subdirectory and its modification time. */
    public record Folder(String name, long modified) {}

    private static final Pattern UNSAFE = Pattern.compile("[^\\w\\s\\p{L}]+", Pattern.UNICODE_CHARACTER_CLASS);
    /**
     * Without the Unicode flag \W is ASCII-only, so unlike UNSAFE it also turns non-ASCII letters
     * into '~'.
     */
    private static final Pattern NON_WORD = Pattern.compile("\\W+");

    /** The server folder token: the address with non-word characters
     * collapsed to '~'. If nothing but '~' is left, the second name is used
     * the same way; failing that, "unnamed". Both null gives "offline". */
    public static String serverFolder(String address, String motd) {
        if (address == null && motd == null) return "offline";
        String name = address == null ? "" : NON_WORD.matcher(address).replaceAll("~").trim();
        // A name left with only '~', as ":::" gives, counts as no name.
        if (name.replace("~", "").isEmpty()) {
            String seconds = motd == null ? "" : NON_WORD.matcher(motd).replaceAll("~").trim();
            name = seconds;
        }
        if (name.replace("~", "").trim().isEmpty()) name = "unnamed";
        // safe() runs last, on the trimmed result.
        return safe(name.trim());
    }

    private JourneyMapPaths() {}

    /** The world folders to try, in resolution order.
     *
     * Single player yields one folder: the literal world name, unless that
     * doesn't exist and its sanitized twin does.
     *
     * Multiplayer yields the bare server folder first, then every folder named
     * {@code server + "_"...}, newest first. */
    public static List<Path> worldDirs(Path gameDir, boolean singlePlayer,
                                       String folder, String server,
                                       Predicate<Path> exists, List<Folder> folders) {
        Path mp = gameDir.resolve("journeymap").resolve("data").resolve("mp");
        List<Path> out = new ArrayList<>();
        if (singlePlayer) {
            Path literal = gameDir.resolve("journeymap").resolve("data").resolve("sp").resolve(folder);
            Path safeDir = gameDir.resolve("journeymap").resolve("data").resolve("sp").resolve(safe(folder));
            // The literal folder wins unless only the sanitized one exists, so with neither
            // present the literal path is returned.
            out.add(exists.test(literal) || !exists.test(safeDir) ? literal : safeDir);
            return out;
        }
        out.add(mp.resolve(server));
        String pfx = server + "_";
        List<Folder> bridge = new ArrayList<>();
        // The prefix includes '_', so for server "abc" a folder named "abcd" is excluded.
        for (Folder e : folders)
            if (e.name().startsWith(pfx)) bridge.add(e);
        // Newest first: abc_1 modified at 5 and abc_2 modified at 9 give mp/abc, mp/abc_2,
        // mp/abc_1. List.sort is stable, so ties keep the order of folders.
        bridge.sort(Comparator.comparingLong(Folder::modified).reversed());
        for (Folder e : bridge) out.add(mp.resolve(e.name()));
        return out;
    }

    /** Dimension directory name for a dimension id. The vanilla DIM folders
     * are used only when they exist; otherwise a minecraft-namespace id maps
     * to its path and any other id to its sanitized full form. */
    public static String dimensionFolder(String dimension, Predicate<String> existsUnder) {
        String vanilla = switch (dimension) {
            case "minecraft:overworld" -> "DIM0";
            case "minecraft:the_nether" -> "DIM-1";
            case "minecraft:the_end" -> "DIM1";
            default -> null;
        };
        // A vanilla DIM folder is returned only when existsUnder confirms it.
        if (vanilla != null && existsUnder.test(vanilla)) return vanilla;
        int colon = dimension.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : dimension.substring(0, colon);
        // With no colon, colon is -1 and substring(0) keeps the whole id, so "overworld" stays as
        // it is; "mymod:sky" becomes "mymod~sky".
        return "minecraft".equals(namespace) ? dimension.substring(colon + 1) : safe(dimension);
    }

    /** The day tile file {@code <dimension>/day/x,z.png} under a world folder. */
    public static Path dayTile(Path worldDir, String dimension, int rx, int rz) {
        // E.g. rx -1 and rz 2 resolve to day/-1,2.png under the given dimension folder.
        return worldDir.resolve(dimension).resolve("day").resolve(rx + "," + rz + ".png");
    }
}
