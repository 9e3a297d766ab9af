package hu.belvator.app;

/**
 * Build-specifikus konfigurációs mezők.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "hu.belvator.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.2.0";

    /** Az alkalmazáslistát (apps.json) szolgáltató konfiguráció URL-je. */
    public static final String CONFIG_URL = "https://map.maps-host.example/maps-app/apps.json";
}
