package ng.boba.keyboardapp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "example.chatapp.keyboard";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0.1";
    public static final String API_BASE_URL = "https://api.chatapp.example";
    public static final String WEB_APP_URL = "https://app.chatapp.example";
    public static final String GOOGLE_SERVER_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID";
    public static final boolean EMAIL_SIGNIN = false;
    public static final boolean DEBUG = false;
    public static final String STORE = "direct";
}
