/**
 * Loads distribution settings from /bin/sms.txt into static fields: an extra menu entry and its
 * link, an optional logo list that LogoScreen prefers over GameConfig's, the about text between
 * its section markers, and the free-code flag.
 */
public final class SmsConfig
{
    static String addMenu;
    static String addMenuLink;
    static String[] logo;
    static short[] logoTime;
    static int[] logoBgColor;
    static String aboutUs;
    static boolean useFreeCode;

    public SmsConfig() {
        super();
    }

    public static void loadSmsConfig() {
        final String file = DrawUtil.readText("/bin/sms.txt");
        SmsConfig.addMenu = DrawUtil.readString(file, "addMenu");
        SmsConfig.addMenuLink = DrawUtil.readString(file, "addMenuLink");
        SmsConfig.logo = DrawUtil.getStringArray(file, "logo");
        SmsConfig.logoTime = DrawUtil.readShortArray(file, "logoTime");
        SmsConfig.logoBgColor = DrawUtil.getIntArray(file, "logoBgColor");
        SmsConfig.aboutUs = DrawUtil.extractSection(file, "aboutus:", "aboutusEnd");
        SmsConfig.useFreeCode = DrawUtil.readBoolean(file, "useFreeCode");
        // An application property of this name overrides the text: "1" enables free code and any
        // other value disables it. Without the property, the value from the text stands.
        final String appProperty = Main.instance.getAppProperty("useFreeCode");
        if (appProperty != null) {
            if (appProperty.equals("1")) {
                SmsConfig.useFreeCode = true;
            }
            else {
                SmsConfig.useFreeCode = false;
            }
        }
        DrawUtil.readString(file, "smsNum");
        DrawUtil.readString(file, "CPID");
        DrawUtil.readString(file, "GAMEID");
        DrawUtil.readString(file, "channelCode");
    }
}
