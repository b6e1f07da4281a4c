/*
 * Builds a list of mounted storages in three passes that share one set of seen paths, so a path
 * found twice is listed once, at the place it was first found. The primary storage counts only
 * when mounted, read-only included. Cards are numbered in the order found, starting at 1, and the
 * primary takes number 1 when the system reports it removable. A pass that fails, such as an
 * unreadable /proc/mounts, is logged and the list keeps what earlier passes found.
 */
package ru.zenvotia.callrecorder.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the mounted storages: first the primary external storage (Environment), then the SD cards
 * named by SECONDARY_STORAGE or found in /proc/mounts. Index 1, when present, is the first SD card.
 */
public class StorageUtils {

    /**
     * number is 0 for the non-removable primary and otherwise the card's position among removable
     * storages, counted from 1.
     */
    public static class StorageInfo {

        private final String path;
        private final boolean removable;
        private final int number;

        StorageInfo(String path, boolean removable, int number) {
            this.path = path;
            this.removable = removable;
            this.number = number;
        }

        public String getDisplayName() {
            if (!removable) {
                return "Internal storage (" + path + ")";
            }
            // Example: card 1 reads "SD card (path)" and card 2 reads "SD card 2 (path)"; the
            // first card carries no number.
            return "SD card" + (number > 1 ? " " + number : "") + " (" + path + ")";
        }

        public String getDisplayPath() {
            return path;
        }
    }

    public static List<StorageInfo> getStorageList() {
        List<StorageInfo> list = new ArrayList<StorageInfo>();
        Set<String> paths = new LinkedHashSet<String>();

        File primary = Environment.getExternalStorageDirectory();
        String primaryState = Environment.getExternalStorageState();
        boolean primaryRemovable = false;
        // Post-incremented at each card, so the next card gets the next number whichever pass
        // finds it.
        int removableNumber = 1;
        if (primary != null && (Environment.MEDIA_MOUNTED.equals(primaryState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(primaryState))) {
            try {
                // If this query throws, the primary stays marked as internal and takes number 0.
                primaryRemovable = Environment.isExternalStorageRemovable();
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
            paths.add(primary.getPath());
            list.add(new StorageInfo(primary.getPath(), primaryRemovable, primaryRemovable ? removableNumber++ : 0));
        }

        // Older devices name their SD cards here, separated by ':'.
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondary)) {
            // File.pathSeparator is ':' on Android, matching the separator of this variable.
            for (String path : secondary.split(File.pathSeparator)) {
                if (isNewStorage(path, paths)) {
                    paths.add(path);
                    list.add(new StorageInfo(path, true, removableNumber++));
                }
            }
        }

        // Each line: device, mount point, file system type, options.
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("\\s+");
                // Fields are split on runs of whitespace; a line with fewer than three fields is
                // skipped.
                if (parts.length < 3) {
                    continue;
                }
                String device = parts[0];
                String mountPoint = parts[1];
                // A vold block device is a card unless mounted under /mnt/secure, /mnt/asec or
                // /mnt/obb, which hold app containers rather than user files.
                boolean voldCard = device.startsWith("/dev/block/vold/")
                        && !mountPoint.startsWith("/mnt/secure")
                        && !mountPoint.startsWith("/mnt/asec")
                        && !mountPoint.startsWith("/mnt/obb");
                // Newer devices show a card as /storage/XXXX-XXXX.
                boolean storageCard = mountPoint.startsWith("/storage/")
                        && !mountPoint.startsWith("/storage/emulated")
                        && !mountPoint.startsWith("/storage/self");
                // A card already named by SECONDARY_STORAGE is not listed again, since its path is
                // already in the seen set.
                if ((voldCard || storageCard) && isNewStorage(mountPoint, paths)) {
                    paths.add(mountPoint);
                    list.add(new StorageInfo(mountPoint, true, removableNumber++));
                }
            }
        } catch (IOException e) {
            Logger.e(e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.e(e.getMessage());
                }
            }
        }
        return list;
    }

    /**
     * Rejects empty paths, paths already seen, and paths that are not a readable directory; the
     * caller adds the path to the set only after this passes.
     */
    private static boolean isNewStorage(String path, Set<String> paths) {
        if (TextUtils.isEmpty(path) || paths.contains(path)) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() && dir.canRead();
    }
}
