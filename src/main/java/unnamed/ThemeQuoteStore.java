/*
 * Reads color themes, a trial counter and random music quotes from encrypted SQLCipher files
 * through EncryptedDatabase. Each static method opens its own connection for the given file and
 * key, runs its queries and closes the cursor and database in finally, so no connection outlives a
 * call. Errors are printed and turned into a default result: null for themes and quotes, and the
 * value reached so far for the trial count.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;

import java.util.ArrayList;

public class ThemeQuoteStore implements AppConstants {

    public static final String TAG = ThemeQuoteStore.class.getSimpleName();

    public ThemeQuoteStore() {

    }

    /**
     * Builds one ColorTheme per row of the themes table. A null list means the database did not
     * open or some row failed to parse. One bad row discards every theme already read, because
     * themes is set to null in catch.
     */
    public static ArrayList<ColorTheme> loadThemes(String encFilePath, String encryptionKey) {
        EncryptedDatabase database = new EncryptedDatabase(encFilePath, encryptionKey);
        database.open();
        Cursor cursor = null;
        ArrayList<ColorTheme> themes = null;
        try {
            cursor = database.rawQuery("select * from themes");
            if (cursor != null) {
                themes = new ArrayList<ColorTheme>();
                ColorTheme theme = null;
                while (cursor.moveToNext()) {
                    theme = new ColorTheme();
                    // The id column is parsed as an int. A non-numeric or missing value throws and
                    // ends the whole load.
                    theme.setPrimaryColor(Integer.parseInt(database.getColumnValue(cursor, "id")));
                    theme.setTitle(database.getColumnValue(cursor, "name"));

                    // Color.parseColor accepts strings such as #RRGGBB or #AARRGGBB and throws on
                    // anything else, which also aborts the load.
                    theme.setColorMain(Color.parseColor((database.getColumnValue(cursor, "main_color"))));
                    theme.setColorMainDark(Color.parseColor((database.getColumnValue(cursor, "main_color_dark"))));
                    theme.setColorAccent(Color.parseColor((database.getColumnValue(cursor, "main_color_accent"))));
                    theme.setTextColor(Color.parseColor((database.getColumnValue(cursor, "txt_headline_color"))));
                    theme.setBodyColor(Color.parseColor((database.getColumnValue(cursor, "txt_body_color"))));
                    theme.setSecondaryColor(Color.parseColor((database.getColumnValue(cursor, "txt_overlay_color"))));
                    theme.setAllSongsColor(Color.parseColor((database.getColumnValue(cursor, "home_all_song_color"))));
                    theme.setArtistColor(Color.parseColor(database.getColumnValue(cursor, "home_artist_color")));
                    theme.setAlbumColor(Color.parseColor(database.getColumnValue(cursor, "home_album_color")));
                    theme.setRecentColor(Color.parseColor(database.getColumnValue(cursor, "home_recent_color")));

                    theme.setPlaylistColor(Color.parseColor(database.getColumnValue(cursor, "home_playlist_color")));
                    theme.enqueueFirst(Color.parseColor(database.getColumnValue(cursor, "home_sleep_color")));
                    theme.enqueueSecond(Color.parseColor(database.getColumnValue(cursor, "home_equalizer_color")));
                    theme.enqueueThird(Color.parseColor(database.getColumnValue(cursor, "home_theme_color")));
                    theme.enqueueFourth(Color.parseColor(database.getColumnValue(cursor, "home_share_color")));
                    theme.setHomeIconColor(Color.parseColor(database.getColumnValue(cursor, "home_icon_color")));

                    theme.setIconColor(Color.parseColor(database.getColumnValue(cursor, "icon_color")));
                    theme.setGridItemColor(Color.parseColor(database.getColumnValue(cursor, "grid_item_color")));
                    theme.setGridIconColor(Color.parseColor(database.getColumnValue(cursor, "grid_icon_color")));
                    theme.setDividerColor(Color.parseColor(database.getColumnValue(cursor, "divider_color")));
                    theme.setOverlayColor(Color.parseColor(database.getColumnValue(cursor, "overlay_img")));
                    theme.setGridTextColor(Color.parseColor(database.getColumnValue(cursor, "grid_txt_headline_color")));
                    theme.setGridBodyColor(Color.parseColor(database.getColumnValue(cursor, "grid_txt_body_color")));
                    theme.setHomeTextColor(Color.parseColor(database.getColumnValue(cursor, "home_txt_headline_color")));
                    theme.setHomeBodyColor(Color.parseColor(database.getColumnValue(cursor, "home_txt_body_color")));
                    theme.setFbTextColor(Color.parseColor(database.getColumnValue(cursor, "txtfb_color")));

                    String premium = database.getColumnValue(cursor, "premium");
                    // Boolean.parseBoolean gives true only for "true" in any case; null or any
                    // other text gives false.
                    boolean premiumTheme = Boolean.parseBoolean(premium);

                    theme.setDark(premiumTheme);

                    // set image name
                    String imgName = database.getColumnValue(cursor, "bg");
                    // The literal text "null" in the bg column is treated as no image, and an
                    // empty name is stored.
                    if (!StringUtils.isEmpty(imgName) && !imgName.equalsIgnoreCase("null")) {
                        theme.setThemeName(imgName);
                    } else {
                        theme.setThemeName("");
                    }
                    themes.add(theme);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            themes = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return themes;
    }

    /**
     * Returns trial_count from the row with id 1 when the trial table exists, or 0 when that row
     * is missing. Without the table, update true creates it with id 1 and count 1 and returns 1,
     * while update false returns 0.
     */
    public static int getTrialCount(String imageFilePath, String encryptionKey, boolean update) {
        int result = 0;
        EncryptedDatabase database = new EncryptedDatabase(imageFilePath, encryptionKey);
        database.open();
        Cursor cursor = null;
        try {
            if (database.hasTable("trial")) {
                cursor = database.rawQuery("select * from trial where trial.id=\"1\"");
                if (cursor.moveToNext()) {
                    // A non-numeric count throws before result is set, so the catch leaves 0.
                    result = (Integer.parseInt(database.getColumnValue(cursor, "trial_count")));
                } else {
                    result = 0;
                }
            } else {
                if (update) {
                    // insert new entry
                    database.execSql("create table trial(id,trial_count);");
                    ContentValues values = new ContentValues();
                    values.put("id", "1");
                    values.put("trial_count", "1");
                    database.insert("trial", values);
                    result = 1;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return result;
    }

    /**
     * Writes the count as text into the row with id 1, but only when the trial table already
     * exists; no table or row is created here.
     */
    public static void setTrialCount(String imageFilePath, String encryptionKey, int trialCount) {
        EncryptedDatabase database = new EncryptedDatabase(imageFilePath, encryptionKey);
        database.open();
        Cursor cursor = null;
        try {
            if (database.hasTable("trial")) {
                ContentValues values = new ContentValues();
                values.put("trial_count", String.valueOf(trialCount));
                database.update("trial", values, "id=\"1\"");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Picks one random quote for a language code. The data column becomes the key and author the
     * value, or the result is null when no row matches.
     */
    public static KeyValue getRandomQuote(String encFilePath, String encryptionKey, String lan) {
        EncryptedDatabase database = new EncryptedDatabase(encFilePath, encryptionKey);
        database.open();
        Cursor cursor = null;
        KeyValue quote = null;
        try {

            // patch for zh
            if (lan.equalsIgnoreCase("ZH") || lan.toUpperCase().contains("JA") || lan.equalsIgnoreCase("HI")) {
                lan = "EN";
            }

            // patch for uk
            if (lan.equalsIgnoreCase("UK")) {
                lan = "RU";
            }
            // sqlEscapeString turns the code into a quoted literal, and ORDER BY RANDOM() LIMIT 1
            // lets SQLite pick the row.
            cursor = database.rawQuery("select * from musicquotes where musicquotes.lan="
                    + DatabaseUtils.sqlEscapeString(lan) + " ORDER BY RANDOM() LIMIT 1");
            if (cursor.moveToNext()) {
                quote = new KeyValue();
                quote.setKey(database.getColumnValue(cursor, "data"));
                quote.setValue(database.getColumnValue(cursor, "author"));
            }
        } catch (Exception e) {
            // This also covers a null lan and a null cursor from an unopened database; both throw
            // inside the try and give null.
            e.printStackTrace();
            quote = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }

        return quote;
    }

}
