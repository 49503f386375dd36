package com.valmevia.guido.and;

/**
 * Android build metadata for the Guido app.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.valmevia.guido.and";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.2.13";
    public static final int VERSION_CODE = 18;
    public static final String UPDATE_MANIFEST_URL = "https://updates.example/Guido/latest.json";
    public static final String APP_DOWNLOAD_URL = "https://updates.example/Guido/";
    public static final String APP_PAYMENT_URL = "https://portal.example/pay/?type=tour";
    public static final String APP_TOURS_URL = "https://portal.example/tours/";
    public static final String APP_GUIDO_PORTAL_URL = "https://portal.example/Guido/";
    public static final String APP_FEEDBACK_URL = "https://updates.example/Guido/feedback-submit.php";
    public static final String GUIDE_VIDEO_URL = "https://updates.example/Guido/media/dzA2S-260528-1232-hd.mp4";
    public static final String APP_CHANGELOG_URL = "https://github.com/example-owner/Guido/blob/main/CHANGELOG.md";
    public static final String APP_CHANGELOG_CURRENT = "- Publish each completed Guido implementation turn through the 0rig release workflow. The update site and GitHub Releases now distribute the same signed APK, and the update feed is switched after the APK upload.\n- Added screenshot capture to the toolbar and fullscreen tour player, with preview, save, share, and optional attachment to feedback.\n- Added a feedback form in About and Settings with review, explicit consent, sharing through Android, and a receipt for direct submissions.\n- Expanded About with app and install details, download sharing and a QR code, shared update actions, and readable release notes.\n- Added System, Light, and Dark theme choices and migrated the existing theme preference.\n- Updated the Guido feedback endpoint to store reports and validated images in private storage and give safe retries a stable report reference.";
}
