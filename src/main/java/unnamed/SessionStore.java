package unnamed;

/**
 * The device id (OAID) that records carry.
 */
final class SessionStore {
    private static final String PREFS = "reyun_session";
    private static volatile String oaid;

    static void save(String id, boolean persist) {
        oaid = id;
        if (persist) {
            PreferenceUtils.putString(TrackingCore.context, PREFS, "oaid", id);
        }
    }

    static String get() {
        if (oaid == null && TrackingCore.context != null) {
            oaid = PreferenceUtils.getString(TrackingCore.context, PREFS, "oaid", null);
        }
        return oaid;
    }
}
