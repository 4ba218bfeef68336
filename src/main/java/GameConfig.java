/**
 * Holds the game's global settings as static fields: the static block sets defaults, and
 * loadConfig overwrites them from a key-value text resource. Most keys are read unconditionally,
 * so a missing key takes whatever DrawUtil returns for it rather than the default. Only
 * useCarmarkCache and fillMapBackColor keep their defaults unless a non-empty value is given. Some
 * settings are derived after reading: playMusic follows allowMusic, a zero rmsCount becomes 3, a
 * null model becomes a single space, and noCache turns false when any cache is enabled.
 */
public final class GameConfig {
    public static byte cutMapImg;
    public static byte cutAvImg;
    public static byte cutImg;
    public static byte barPercent;
    public static byte frameCount;
    public static boolean allowMusic;
    public static boolean musicClosed;
    public static boolean alowDebug;
    public static boolean debug;
    public static boolean notUseMusicClose;
    public static String model;
    public static short[] screenSize;
    public static byte rmsCount;
    public static String[] crack;
    public static boolean enableCache;
    public static boolean noCache;
    public static boolean cacheTxt;
    public static byte cacheTxtGroup;
    public static boolean cacheMap;
    public static byte cacheMapGroup;
    public static boolean cacheAv;
    public static byte cacheAvGroup;
    public static boolean cacheMusic;
    public static byte cacheMusicGroup;
    public static boolean needCopyRight;
    public static boolean useImgColorTable;
    public static boolean allowUseFrameSkip;
    public static boolean useGlassMirror;
    public static boolean useWaterMirror;
    public static boolean useAlphaMirror;
    public static boolean useZDialog;
    public static boolean useCarmarkCache;
    public static boolean fillMapBackColor;
    public static boolean playMusic;
    public static boolean useStart;
    public static boolean useEnemyFlash;
    public static boolean unloadBeforeBattle;
    public static boolean moreSleep;
    public static boolean useTouchScreen, unusedFlag2;

    /**
     * Logo files, per-logo display times in milliseconds and background colours, matched by index.
     * LogoScreen uses these when SmsConfig has no logo list.
     */
    public static String[] logo;
    public static short[] logoTime;
    public static int[] logoBgColor;

    static {
        // Defaults that apply before loadConfig runs. noCache starts true, and loadConfig can only
        // clear it.
        GameConfig.enableCache = false;
        GameConfig.barPercent = 80;
        GameConfig.frameCount = 8;
        GameConfig.noCache = true;
        GameConfig.allowUseFrameSkip = false;
        GameConfig.useGlassMirror = true;
        GameConfig.useWaterMirror = true;
        GameConfig.useAlphaMirror = true;
        GameConfig.useZDialog = true;
        GameConfig.useCarmarkCache = true;
    }

    public GameConfig() {
        super();
    }

    /**
     * s names the resource to read. Each call replaces the earlier values of every key read
     * unconditionally.
     */
    public static void loadConfig(final String s) {
        final String readText = DrawUtil.readText(s, false);
        GameConfig.cutMapImg = DrawUtil.readByte(readText, "cutMapImg");
        GameConfig.cutAvImg = DrawUtil.readByte(readText, "cutAvImg");
        GameConfig.cutImg = DrawUtil.readByte(readText, "cutImg");
        GameConfig.allowMusic = DrawUtil.readBoolean(readText, "allowMusic");
        GameConfig.playMusic = DrawUtil.readBoolean(readText, "playMusic");
        GameConfig.notUseMusicClose = DrawUtil.readBoolean(readText, "notUseMusicClose");
        GameConfig.alowDebug = DrawUtil.readBoolean(readText, "alowDebug");
        GameConfig.debug = DrawUtil.readBoolean(readText, "debug");
        GameConfig.model = DrawUtil.readString(readText, "model");
        GameConfig.allowUseFrameSkip = DrawUtil.readBoolean(readText, "allowUseFrameSkip");
        GameConfig.useGlassMirror = DrawUtil.readBoolean(readText, "useGlassMirror");
        GameConfig.useWaterMirror = DrawUtil.readBoolean(readText, "useWaterMirror");
        GameConfig.useAlphaMirror = DrawUtil.readBoolean(readText, "useAlphaMirror");
        DrawUtil.readBoolean(readText, "useMoonicNetPay");
        final String string = DrawUtil.readString(readText, "useCarmarkCache");
        // Only a non-empty value replaces the default of true, so an absent key leaves carmark
        // caching on.
        if (string != null && !string.equals("")) {
            GameConfig.useCarmarkCache = DrawUtil.parseBool(string);
        }
        final String string2 = DrawUtil.readString(readText, "fillMapBackColor");
        if (string2 != null && !string2.equals("")) {
            GameConfig.fillMapBackColor = DrawUtil.parseBool(string2);
        }
        // Keeps model non-null for callers; a missing key yields a single space.
        if (GameConfig.model == null) {
            GameConfig.model = " ";
        }
        DrawUtil.readString(readText, "modelNo");
        GameConfig.screenSize = DrawUtil.readShortArray(readText, "screenSize");
        GameConfig.rmsCount = DrawUtil.readByte(readText, "rmsCount");
        DrawUtil.getStringArray(readText, "rmsName");
        // A count of zero, including an absent key, falls back to 3.
        if (GameConfig.rmsCount == 0) {
            GameConfig.rmsCount = 3;
        }
        GameConfig.crack = DrawUtil.getStringArray(readText, "crack");
        // Replaces whatever was read for playMusic earlier, so music plays exactly when allowMusic
        // is set.
        if (GameConfig.allowMusic) {
            GameConfig.playMusic = true;
        }
        else {
            GameConfig.playMusic = false;
        }
        GameConfig.cacheTxt = DrawUtil.readBoolean(readText, "cacheTxt");
        GameConfig.cacheTxtGroup = DrawUtil.readByte(readText, "cacheTxtGroup");
        GameConfig.cacheMap = DrawUtil.readBoolean(readText, "cacheMap");
        GameConfig.cacheMapGroup = DrawUtil.readByte(readText, "cacheMapGroup");
        GameConfig.cacheAv = DrawUtil.readBoolean(readText, "cacheAv");
        GameConfig.cacheAvGroup = DrawUtil.readByte(readText, "cacheAvGroup");
        GameConfig.cacheMusic = DrawUtil.readBoolean(readText, "cacheMusic");
        GameConfig.cacheMusicGroup = DrawUtil.readByte(readText, "cacheMusicGroup");
        GameConfig.needCopyRight = DrawUtil.readBoolean(readText, "needCopyRight");
        GameConfig.useImgColorTable = DrawUtil.readBoolean(readText, "useImgColorTable");
        // noCache is only ever cleared here, never set back to true, so a second load keeps it
        // false once any cache has been enabled.
        if (GameConfig.cacheTxt || GameConfig.cacheMap || GameConfig.cacheAv || GameConfig.cacheMusic) {
            GameConfig.noCache = false;
        }
        GameConfig.useStart = DrawUtil.readBoolean(readText, "useStart");
        GameConfig.useEnemyFlash = DrawUtil.readBoolean(readText, "useEnemyFlash");
        GameConfig.unloadBeforeBattle = DrawUtil.readBoolean(readText, "unloadBeforeBattle");
        GameConfig.moreSleep = DrawUtil.readBoolean(readText, "moreSleep");
        DrawUtil.readByte(readText, "pansShowType");
        GameConfig.logo = DrawUtil.getStringArray(readText, "logo");
        GameConfig.logoTime = DrawUtil.readShortArray(readText, "logoTime");
        GameConfig.logoBgColor = DrawUtil.getIntArray(readText, "logoBgColor");
    }
}
