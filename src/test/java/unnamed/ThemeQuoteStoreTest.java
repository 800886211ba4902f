package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The app's two database assets, read through ThemeQuoteStore as the app reads them. */
@RunWith(RobolectricTestRunner.class)
public class ThemeQuoteStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    private String asset(String name) throws Exception {
        File dir = folder.newFolder();
        assertTrue(FileUtils.copyAsset(context, name, name, dir.getAbsolutePath()));
        return new File(dir, name).getAbsolutePath();
    }

    @Test
    public void themesOfEncryptedDbLoadWithTheirColours() throws Exception {
        ArrayList<ColorTheme> themes = ThemeQuoteStore.loadThemes(asset("encrypted.db"), "YOUR_DATABASE_KEY");
        assertEquals(5, themes.size());
        ColorTheme ocean = themes.get(0);
        assertEquals("Ocean", ocean.getTitle());
        assertEquals(Color.parseColor("#1565C0"), ocean.getTrackId());
        assertEquals(Color.parseColor("#0D47A1"), ocean.getColorMainDark());
        assertEquals(Color.parseColor("#FFB300"), ocean.getColorAccent());
        assertEquals(Color.parseColor("#FFFFFF"), ocean.getTextColor());
        assertEquals(Color.parseColor("#BBDEFB"), ocean.getBodyColor());
        assertEquals("assets://themes/1/bg_ocean.png", ocean.getThemeName());
        assertFalse(ocean.isDark());
        ColorTheme midnight = themes.get(3);
        assertEquals("Midnight", midnight.getTitle());
        assertTrue(midnight.isDark());
        assertEquals("", themes.get(4).getThemeName());
    }

    @Test
    public void aQuoteComesInTheLanguageAndNoneForALanguageWithoutQuotes() throws Exception {
        String path = asset("quotes.db");
        KeyValue quote = ThemeQuoteStore.getRandomQuote(path, "YOUR_DATABASE_KEY", "FR");
        assertTrue(Arrays.asList("Sans la musique, la vie serait une erreur.",
                "Là où s'arrêtent les mots, commence la musique.").contains(quote.getKey()));
        assertEquals(quote.getKey().startsWith("Sans") ? "Friedrich Nietzsche" : "Heinrich Heine", quote.getValue());
        // Chinese has no quotes of its own and gets English ones
        assertTrue(ThemeQuoteStore.getRandomQuote(path, "YOUR_DATABASE_KEY", "ZH").getKey().contains("usic"));
        assertNull(ThemeQuoteStore.getRandomQuote(path, "YOUR_DATABASE_KEY", "IT"));
    }
}
