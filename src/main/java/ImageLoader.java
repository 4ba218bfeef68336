import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads images and raw bytes from resources and keeps them in numbered cache groups (the groups
 * GameConfig names for texts, maps, animations and music; 0 holds menu images). A negative group
 * is never cached. A .gf image is loaded like a .png.
 */
public class ImageLoader {

    // group number -> (path -> Image or byte[])
    private static Hashtable groups = new Hashtable();
    private static boolean enabled = true;
    // Images listed by preload, loaded again by loadGroup(0).
    private static Vector preloaded = new Vector();

    /** Starts with empty caches; false turns caching off for the run. */
    public static void init(boolean cache) {
        // With caching off, put stores nothing, so every load reads the resource again.
        enabled = cache;
        groups.clear();
        preloaded.removeAllElements();
    }

    /** Loads the images listed one per line in the text resource list into group 0. */
    public static void preload(String list) {
        String text = DrawUtil.readText(list, false);
        if (text == null) {
            return;
        }
        int from = 0;
        // The last line needs no trailing newline. trim drops a trailing '\r', and blank lines are
        // skipped.
        while (from < text.length()) {
            int end = text.indexOf('\n', from);
            if (end < 0) {
                end = text.length();
            }
            String path = text.substring(from, end).trim();
            if (path.length() > 0) {
                // The path is kept even when the image fails to load, so loadGroup(0) tries it
                // again.
                preloaded.addElement(path);
                loadImage(path, 0);
            }
            from = end + 1;
        }
    }

    /** Empties group, then loads group 0's preloaded images again. */
    public static void loadGroup(int group) {
        clearCache(group);
        if (group == 0) {
            for (int i = 0; i < preloaded.size(); i++) {
                loadImage((String) preloaded.elementAt(i), 0);
            }
        }
    }

    /** The image at path, kept in group; null when missing or unreadable. */
    public static Image loadImage(String path, int group) {
        Object cached = get(path, group);
        // A path cached as bytes in this group is not taken as an image. It is read again, and the
        // image replaces the bytes entry.
        if (cached instanceof Image) {
            return (Image) cached;
        }
        byte[] data = DrawUtil.readBytes(path);
        if (data == null) {
            return null;
        }
        Image image;
        try {
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
        put(path, group, image);
        return image;
    }

    /** The resource's bytes, kept in group; null when missing. */
    public static byte[] loadBytes(String path, int group) {
        Object cached = get(path, group);
        if (cached instanceof byte[]) {
            return (byte[]) cached;
        }
        byte[] data = DrawUtil.readBytes(path);
        if (data != null) {
            put(path, group, data);
        }
        return data;
    }

    /** The animation sheet of av with its images; null when it cannot be loaded. */
    public static AnimationSheet loadAnimation(String av, String pics, String[] resPaths, String[] itemAvs,
            int[] packageWeaponIds, int[] itemWeaponIds, int n, boolean mirrored, boolean b, int level) {
        return AnimationSheet.load(av, pics, resPaths, itemAvs, packageWeaponIds, itemWeaponIds, n, mirrored, b,
                level);
    }

    /** Drops every cached item; objects already handed out stay usable. */
    public static void clearCache() {
        // This drops group 0 as well, and preloaded images come back only through loadGroup(0).
        groups.clear();
    }

    public static void clearCache(int group) {
        // Hashtable compares keys with equals, so a new Integer finds the stored group.
        groups.remove(new Integer(group));
    }

    private static Object get(String path, int group) {
        Hashtable items = (Hashtable) groups.get(new Integer(group));
        return items == null ? null : items.get(path);
    }

    private static void put(String path, int group, Object item) {
        // Negative groups and disabled caching store nothing, so get never finds them.
        if (!enabled || group < 0) {
            return;
        }
        Hashtable items = (Hashtable) groups.get(new Integer(group));
        if (items == null) {
            items = new Hashtable();
            groups.put(new Integer(group), items);
        }
        items.put(path, item);
    }
}
