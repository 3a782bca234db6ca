/*
 * Every method reads or writes the shared static prefs field directly. Loads build fresh objects,
 * so a missing key falls back to the default of the matching no-argument constructor (or empty,
 * false and 0 for a server slot). Saves write every field of the given object in one editor and
 * apply it. To change a single value, a caller loads the record, edits it and saves it back, as
 * AgcPresenter does for the audio source.
 */
package app.logger;

import android.content.SharedPreferences;

/**
 * The app's one settings file. Server slot 0 uses bare keys, slots 1 and 2 add the suffix 2 or 3.
 * While prefs is null every load returns the defaults and every save is skipped. MainActivity.setUp
 * opens prefs.
 */
public final class SettingsStore {

    /**
     * Set once by MainActivity.setUp. Other code reads and writes the same file directly, for
     * example AUTOSTART, THEME, LANG and WIZARD_SHOWN, so new keys here must not reuse those
     * names.
     */
    public static SharedPreferences prefs;

    private SettingsStore() {}

    public static ServerCredentials loadPrimaryServerCredentials() {
        return loadServerCredentials("");
    }

    public static ServerCredentials loadSecondaryServerCredentials() {
        return loadServerCredentials("2");
    }

    public static ServerCredentials loadTertiaryServerCredentials() {
        return loadServerCredentials("3");
    }

    /**
     * The suffix is appended to every key. For example, "2" reads ENABLED2, AUTOCONNECT2, PHONE2
     * and so on through PASSWORD2, while "" reads the bare slot-0 keys.
     */
    private static ServerCredentials loadServerCredentials(String suffix) {
        if (prefs == null) {
            // These values match the getter defaults below, so a missing file looks the same as a
            // slot that was never saved.
            return new ServerCredentials(false, false, "", "", "", 0, "", "");
        }
        // Each missing key falls back on its own: false, "" or port 0. ConnectionPresenter shows
        // port 0 as an empty field.
        return new ServerCredentials(prefs.getBoolean("ENABLED" + suffix, false),
                prefs.getBoolean("AUTOCONNECT" + suffix, false), prefs.getString("PHONE" + suffix, ""),
                prefs.getString("ALIAS" + suffix, ""), prefs.getString("IP" + suffix, ""),
                prefs.getInt("PORT" + suffix, 0), prefs.getString("LOGIN" + suffix, ""),
                prefs.getString("PASSWORD" + suffix, ""));
    }

    public static Settings load() {
        // d supplies each key's fallback, so a file with no SLEEP_TIME still yields 500 while the
        // stored keys win.
        Settings d = new Settings();
        if (prefs == null) {
            return d;
        }
        return new Settings(prefs.getInt("SLEEP_TIME", d.sleepTime), prefs.getInt("WAKE_UP_INTERVAL", d.wakeUpInterval),
                prefs.getBoolean("USE_MUTED_PLAYER", d.useMutedPlayer),
                prefs.getBoolean("PAUSE_MUTED_PLAYER", d.pauseMutedPlayer));
    }

    public static void save(Settings settings) {
        if (prefs == null) {
            return;
        }
        // All four keys go into one editor, so they change together. apply updates the in-memory
        // values at once and writes to disk in the background.
        prefs.edit()
                .putInt("SLEEP_TIME", settings.sleepTime)
                .putInt("WAKE_UP_INTERVAL", settings.wakeUpInterval)
                .putBoolean("USE_MUTED_PLAYER", settings.useMutedPlayer)
                .putBoolean("PAUSE_MUTED_PLAYER", settings.pauseMutedPlayer)
                .apply();
    }

    public static AgcSettings loadAgcSettings() {
        AgcSettings d = new AgcSettings();
        if (prefs == null) {
            return d;
        }
        // A key stored earlier under a different type makes its getter throw. PEAK_REDUCE and the
        // other float keys must therefore always be written with putFloat.
        return new AgcSettings(prefs.getInt("AUDIO_MODE", d.mode), prefs.getInt("AUDIO_SOURCE", d.source),
                prefs.getBoolean("USE_BUILT_IN_AGC", d.useBuiltInAgc),
                prefs.getBoolean("USE_BUILT_IN_ECHO_CANCELLING", d.useBuiltInEchoCancelling),
                prefs.getBoolean("USE_BUILT_IN_NOISE_CANCELLING", d.useBuiltInNoiseCancelling),
                prefs.getBoolean("USE_AGC", d.useAgc), prefs.getFloat("PEAK_REDUCE", d.peakReduce),
                prefs.getFloat("NOISE_THRESHOLD", d.noiseThreshold), prefs.getInt("AVG_IN_TIME", d.avgInTime),
                prefs.getInt("AVG_OUT_TIME", d.avgOutTime), prefs.getInt("IDEAL_AVG", d.idealAvg),
                prefs.getInt("TIME_GAIN", d.timeGain), prefs.getInt("TIME_REDUCE", d.timeReduce),
                prefs.getInt("TIME_NOISE", d.timeNoise), prefs.getFloat("GAIN_MAX", d.gainMax),
                prefs.getFloat("GAIN_MIN", d.gainMin));
    }

    public static void saveAgcSettings(AgcSettings settings) {
        if (prefs == null) {
            return;
        }
        // Every one of the sixteen fields is written. Saving an object that was not first loaded
        // overwrites all stored AGC values with whatever it holds.
        prefs.edit()
                .putInt("AUDIO_MODE", settings.mode)
                .putInt("AUDIO_SOURCE", settings.source)
                .putBoolean("USE_BUILT_IN_AGC", settings.useBuiltInAgc)
                .putBoolean("USE_BUILT_IN_ECHO_CANCELLING", settings.useBuiltInEchoCancelling)
                .putBoolean("USE_BUILT_IN_NOISE_CANCELLING", settings.useBuiltInNoiseCancelling)
                .putBoolean("USE_AGC", settings.useAgc)
                .putFloat("PEAK_REDUCE", settings.peakReduce)
                .putFloat("NOISE_THRESHOLD", settings.noiseThreshold)
                .putInt("AVG_IN_TIME", settings.avgInTime)
                .putInt("AVG_OUT_TIME", settings.avgOutTime)
                .putInt("IDEAL_AVG", settings.idealAvg)
                .putInt("TIME_GAIN", settings.timeGain)
                .putInt("TIME_REDUCE", settings.timeReduce)
                .putInt("TIME_NOISE", settings.timeNoise)
                .putFloat("GAIN_MAX", settings.gainMax)
                .putFloat("GAIN_MIN", settings.gainMin)
                .apply();
    }

    /**
     * One server slot as stored under ENABLED, AUTOCONNECT, PHONE, ALIAS, IP, PORT, LOGIN and
     * PASSWORD (plus the slot suffix).
     */
    public static final class ServerCredentials {
        /**
         * The fields are mutable and carry no checks. An empty string and port 0 are what an
         * unsaved slot yields.
         */
        public boolean enabled;
        public boolean autoConnect;
        public String phone;
        public String alias;
        public String ip;
        public int port;
        public String login;
        public String password;

        public ServerCredentials(boolean enabled, boolean autoConnect, String phone, String alias, String ip,
                int port, String login, String password) {
            this.enabled = enabled;
            this.autoConnect = autoConnect;
            this.phone = phone;
            this.alias = alias;
            this.ip = ip;
            this.port = port;
            this.login = login;
            this.password = password;
        }
    }

    /**
     * Service settings: sleep time in ms, wake-up interval in ms (-1 for none) and the muted
     * player switches.
     */
    public static final class Settings {
        public int sleepTime;
        public int wakeUpInterval;
        public boolean useMutedPlayer;
        public boolean pauseMutedPlayer;

        public Settings() {
            // Positional defaults: sleepTime 500, wakeUpInterval -1, useMutedPlayer true,
            // pauseMutedPlayer true.
            this(500, -1, true, true);
        }

        public Settings(int sleepTime, int wakeUpInterval, boolean useMutedPlayer, boolean pauseMutedPlayer) {
            this.sleepTime = sleepTime;
            this.wakeUpInterval = wakeUpInterval;
            this.useMutedPlayer = useMutedPlayer;
            this.pauseMutedPlayer = pauseMutedPlayer;
        }
    }

    /**
     * Audio capture settings: AudioManager mode, AudioRecord source, the built-in effects and the
     * custom AGC parameters (times in ms).
     */
    public static final class AgcSettings {
        public int mode;
        public int source;
        public boolean useBuiltInAgc;
        public boolean useBuiltInEchoCancelling;
        public boolean useBuiltInNoiseCancelling;
        public boolean useAgc;
        public float peakReduce;
        public float noiseThreshold;
        public int avgInTime;
        public int avgOutTime;
        public int idealAvg;
        public int timeGain;
        public int timeReduce;
        public int timeNoise;
        public float gainMax;
        public float gainMin;

        /** The defaults: in-communication mode, default source, no effects, custom AGC off. */
        public AgcSettings() {
            // By position: peakReduce 0.001, noiseThreshold 10, avgInTime 20, avgOutTime 500,
            // idealAvg 3000, timeGain 50, timeReduce 10, timeNoise 1000, gainMax 10, gainMin 0.5.
            this(3, 0, false, false, false, false, 0.001F, 10.0F, 20, 500, 3000, 50, 10, 1000, 10.0F, 0.5F);
        }

        /**
         * The parameter order is the same as the key order in loadAgcSettings. Swapping two
         * parameters of the same type, such as two ints, still compiles but stores values under
         * the wrong keys.
         */
        public AgcSettings(int mode, int source, boolean useBuiltInAgc, boolean useBuiltInEchoCancelling,
                boolean useBuiltInNoiseCancelling, boolean useAgc, float peakReduce, float noiseThreshold,
                int avgInTime, int avgOutTime, int idealAvg, int timeGain, int timeReduce, int timeNoise,
                float gainMax, float gainMin) {
            this.mode = mode;
            this.source = source;
            this.useBuiltInAgc = useBuiltInAgc;
            this.useBuiltInEchoCancelling = useBuiltInEchoCancelling;
            this.useBuiltInNoiseCancelling = useBuiltInNoiseCancelling;
            this.useAgc = useAgc;
            this.peakReduce = peakReduce;
            this.noiseThreshold = noiseThreshold;
            this.avgInTime = avgInTime;
            this.avgOutTime = avgOutTime;
            this.idealAvg = idealAvg;
            this.timeGain = timeGain;
            this.timeReduce = timeReduce;
            this.timeNoise = timeNoise;
            this.gainMax = gainMax;
            this.gainMin = gainMin;
        }
    }
}
