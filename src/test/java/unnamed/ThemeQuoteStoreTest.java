package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The quotes asset, read through ThemeQuoteStore as the app reads it (a quote in the app's language: PlayerJobsTest). */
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
    public void chineseGetsEnglishQuotesAndAnotherLanguageWithoutQuotesGetsNone() throws Exception {
        String path = asset("quotes.db");
        // Chinese has no quotes of its own and gets English ones
        assertTrue(ThemeQuoteStore.getRandomQuote(path, "YOUR_DATABASE_KEY", "ZH").getKey().contains("usic"));
        assertNull(ThemeQuoteStore.getRandomQuote(path, "YOUR_DATABASE_KEY", "IT"));
    }
}
