/*
 * Reads and writes app settings as strings in one SharedPreferences file named "ypy_prefs", opened
 * with mode 0, which is private mode. Every typed getter and setter goes through putPreference and
 * getPreference. Setters convert with String.valueOf, and getters convert back with the matching
 * parse method, passing their default as a string. copyThemeSettings links this store to
 * ColorTheme by writing six of its colours and, optionally, its name.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    public static final String TAG = PreferenceStore.class.getSimpleName();

    /**
     * Opens the file, writes one key, and commits synchronously on the calling thread. The boolean
     * that commit returns is discarded. Each call is a separate commit, so a caller that sets
     * several keys produces several separate disk writes.
     */
    public static void putPreference(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences("ypy_prefs", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns defValue only when the key is absent. A stored value, even an empty string, comes
     * back as it is.
     */
    public static String getPreference(Context context, String key, String defValue) {
        SharedPreferences pref = context.getSharedPreferences("ypy_prefs", 0);
        return pref.getString(key, defValue);
    }

    public static boolean isFirstTime(Context context) {
        // Boolean.parseBoolean yields true only for "true" in any letter case. The default
        // "false", a missing key or any other text all give false, and every boolean getter here
        // relies on this.
        return Boolean.parseBoolean(getPreference(context, "first_time", "false"));
    }

    public static void setFirstTime(Context context, boolean first) {
        putPreference(context, "first_time", String.valueOf(first));
    }

    public static boolean isPremiumChecked(Context context) {
        boolean b = Boolean.parseBoolean(getPreference(context, "check_premium3", "false"));
        return b;
    }

    public static void setPremiumChecked(Context context, boolean first) {
        putPreference(context, "check_premium3", String.valueOf(first));
    }

    public static boolean isHelpShown(Context context) {
        return Boolean.parseBoolean(getPreference(context, "help", "false"));
    }

    public static void setHelpShown(Context context, boolean shown) {
        putPreference(context, "help", String.valueOf(shown));
    }

    public static void setOnline(Context baseContext, boolean online) {
        putPreference(baseContext, "online", String.valueOf(online));
    }

    public static boolean isOnline(Context context) {
        return Boolean.parseBoolean(getPreference(context, "online", "false"));
    }

    public static int getColorMain(Context context) {
        // Integer.parseInt throws NumberFormatException when the stored text is not a decimal int,
        // so a non-numeric value under this key makes the getter throw instead of falling back to
        // "0". Colour ints round-trip through their signed decimal text; for example, a negative
        // int is written with a leading minus and parsed back unchanged.
        return Integer.parseInt(getPreference(context, "color_main", "0"));
    }

    public static void setColorMain(Context context, int color_main) {
        putPreference(context, "color_main", String.valueOf(color_main));
    }

    public static int getSleepTime(Context context) {
        // Defaults to 30 when nothing has been stored under sleep_time.
        return Integer.parseInt(getPreference(context, "sleep_time", "30"));
    }

    public static void setSleepTime(Context context, int sleepTime) {
        putPreference(context, "sleep_time", String.valueOf(sleepTime));
    }

    public static int getColorMainDark(Context context) {
        return Integer.parseInt(getPreference(context, "color_main_dark", "0"));
    }

    public static void setColorMainDark(Context context, int color_main_dark) {
        putPreference(context, "color_main_dark", String.valueOf(color_main_dark));

    }

    public static int getTextColor(Context context) {
        return Integer.parseInt(getPreference(context, "text_color", "0"));
    }

    public static void setTextColor(Context context, int text_color) {
        putPreference(context, "text_color", String.valueOf(text_color));
    }

    public static int getBodyColor(Context context) {
        return Integer.parseInt(getPreference(context, "body_color", "0"));
    }

    public static void setBodyColor(Context context, int body_color) {
        putPreference(context, "body_color", String.valueOf(body_color));
    }

	public static int getIconColor(Context context) {
		return Integer.parseInt(getPreference(context, "icon_color", "0"));
	}

	public static void setIconColor(Context context, int icon_color) {
		putPreference(context, "icon_color", String.valueOf(icon_color));
	}

    public static int getColorAccent(Context context) {
        return Integer.parseInt(getPreference(context, "color_accent", "0"));
    }

    public static void setColorAccent(Context context, int color_accent) {
        putPreference(context, "color_accent", String.valueOf(color_accent));
    }

    public static int getThemeId(Context context) {
        // Default 1 when the theme key is absent, unlike the 0 default of the colour getters.
        return Integer.parseInt(getPreference(context, "theme", "1"));
    }

    public static short getBassBoost(Context context) {
        // Stored under the key bassbootst. Short.parseShort throws for non-numeric text or values
        // outside -32768 to 32767, but anything written by setBassBoost parses back.
        return Short.parseShort(getPreference(context, "bassbootst", "0"));
    }

    public static void setBassBoost(Context context, short bass_boost) {
        putPreference(context, "bassbootst", String.valueOf(bass_boost));

    }

    public static short getVirtualizer(Context context) {
        return Short.parseShort(getPreference(context, "virtualizer", "0"));
    }

    public static void setVirtualizer(Context context, short virtualizer) {
        putPreference(context, "virtualizer", String.valueOf(virtualizer));
    }

    public static short getReverb(Context context) {
        // The default String.valueOf(0) is the string "0", the same as the literal defaults the
        // other numeric getters use.
        return Short.parseShort(getPreference(context, "revert", String.valueOf(0)));
    }

    public static void setReverb(Context context, short reverb) {
        putPreference(context, "revert", String.valueOf(reverb));

    }

    public static boolean isEqualizerOn(Context context) {
        return Boolean.parseBoolean(getPreference(context, "equalizer", "false"));
    }

    public static void setEqualizerOn(Context context, boolean equalizer_on) {
        putPreference(context, "equalizer", String.valueOf(equalizer_on));

    }

    public static boolean isTrial(Context context) {
        boolean b = Boolean.parseBoolean(getPreference(context, "trial", "false"));
        return b;
    }

    public static void setTrial(Context context, boolean trial) {
        putPreference(context, "trial", String.valueOf(trial));
    }

    public static String getEqualizerPreset(Context context) {
        // The preset id is kept and returned as text without parsing, so any string written by
        // setEqualizerPreset comes back unchanged; the default is "0".
        return getPreference(context, "equalizer_preset", "0");

    }

    public static void setEqualizerPreset(Context context, String preset_id) {
        putPreference(context, "equalizer_preset", preset_id);
    }

    public static String getThemes(Context context) {
        // An empty string means no theme name has been stored. copyThemeSettings writes here only
        // when its flag is set.
        return getPreference(context, "themes", "");

    }

    public static void setThemes(Context context, String preset_id) {
        putPreference(context, "themes", preset_id);

    }

    public static String getEqualizerParam(Context context) {
        return getPreference(context, "equalizer_param", "");

    }

    public static void setEqualizerParam(Context context, String param) {
        putPreference(context, "equalizer_param", param);

    }

    public static void setRepeatMode(Context context, int mode) {
        putPreference(context, "repeat", String.valueOf(mode));
    }

    public static int getRepeatMode(Context context) {
        return Integer.parseInt(getPreference(context, "repeat", "0"));
    }

    public static void setShuffle(Context context, boolean shuffle) {
        putPreference(context, "shuffle", String.valueOf(shuffle));
    }

    public static boolean isShuffle(Context context) {
        // Unlike the other flags, shuffle defaults to true, so it reads as on until
        // setShuffle(false) has been stored.
        return Boolean.parseBoolean(getPreference(context, "shuffle", "true"));
    }

    public static void setShuffleVideo(Context context, boolean shuffle_video) {
        putPreference(context, "shuffle_video", String.valueOf(shuffle_video));
    }

    public static boolean isShuffleVideo(Context context) {
        return Boolean.parseBoolean(getPreference(context, "shuffle_video", "false"));
    }

    public static void setRepeatVideo(Context context, boolean repeat_video) {
        putPreference(context, "repeat_video", String.valueOf(repeat_video));
    }

    public static boolean isRepeatVideo(Context context) {
        return Boolean.parseBoolean(getPreference(context, "repeat_video", "false"));

    }

    public static void setMigrated(Context context, boolean migrate) {
        putPreference(context, "migrate", String.valueOf(migrate));

    }

    public static boolean isMigrated(Context context) {
        return Boolean.parseBoolean(getPreference(context, "migrate", "false"));
    }

    public static void setPremium(Context context, boolean preimium) {
        // Uses the key premium1, which is separate from the check_premium3 key read by
        // isPremiumChecked, so the two flags are set and read independently.
        putPreference(context, "premium1", String.valueOf(preimium));

    }

    public static boolean isPremium(Context context) {
        boolean b = Boolean.parseBoolean(getPreference(context, "premium1", "false"));
        return b;
    }

    public static void setColorTheme(Context context, int colorId) {
        putPreference(context, "color_theme", String.valueOf(colorId));
    }

    public static int getColorTheme(Context context) {
        return Integer.parseInt(getPreference(context, "color_theme", "1"));
    }

    public static void setLanguage(Context context, String lan) {
        // The language code is kept as raw text, and an empty string comes back when nothing is
        // stored.
        putPreference(context, "lan", lan);
    }

    public static String getLanguage(Context context) {
        return getPreference(context, "lan", "");
    }

    public static void setTrackId(Context context, long track_id) {
        putPreference(context, "track_id", String.valueOf(track_id));
    }

    public static long getTrackId(Context context) {
        // Parsed with Long.parseLong, so ids beyond the int range round-trip. The default is 0.
        return Long.parseLong(getPreference(context, "track_id", "0"));
    }

    public static void setArrange(Context context, int arrange) {
        putPreference(context, "arrange", String.valueOf(arrange));
    }

    public static int getArrange(Context context) {
        return Integer.parseInt(getPreference(context, "arrange", "0"));
    }

    public static void setName(Context context, String string) {
        putPreference(context, "name", string);
    }

    public static String getName(Context context) {
        return getPreference(context, "name", "");
    }

    public static void setFbId(Context context, String fb_id) {
        putPreference(context, "fb_id", fb_id);
    }

    public static String getFbId(Context context) {
        return getPreference(context, "fb_id", "");
    }

    public static void setEmail(Context context, String email) {
        putPreference(context, "email", email);
    }

    public static void setRateApp(Context context, boolean ratedApp) {
        putPreference(context, "rateapp", String.valueOf(ratedApp));
    }

    public static boolean isRateApp(Context context) {
        return Boolean.parseBoolean(getPreference(context, "rateapp", "false"));
    }

    public static int getInterstitialCount(Context context) {
        return Integer.parseInt(getPreference(context, "intertestialCount", "0"));
    }

    public static void setInterstitialCount(Context context, int intertestialCount) {
        putPreference(context, "intertestialCount", String.valueOf(intertestialCount));

    }

    /**
     * Does nothing for a null theme. Otherwise it writes colorMain, colorMainDark, colorAccent,
     * bodyColor, textColor and iconColor in that order, each with its own commit. Other ColorTheme
     * fields and its menu and song colour lists are not stored.
     */
    public static void copyThemeSettings(Context context, ColorTheme colorTheme, boolean setThemeName) {
        if (colorTheme != null) {
            setColorMain(context, colorTheme.getColorMain());
            setColorMainDark(context, colorTheme.getColorMainDark());
            setColorAccent(context, colorTheme.getColorAccent());
            setBodyColor(context, colorTheme.getBodyColor());
            setTextColor(context, colorTheme.getTextColor());
			setIconColor(context, colorTheme.getIconColor());
            // With setThemeName false, the stored themes value is left as it was, so the colours
            // can change while the name stays the same.
            if (setThemeName)
                setThemes(context, colorTheme.getThemeName());
        }

    }

}
