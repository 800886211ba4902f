/*
 * Drives the social screen, the premium screen and the rate dialog, and checks the intents each
 * one starts and the preferences it records. The private helpers read the application's queue of
 * started activities, so each call of next, opened or chosen consumes one intent, and the reads
 * must follow the order of the clicks. The after-method clears recorded test purchases and lets
 * the image loader download again, because both are held in static, process-wide state that the
 * tests share.
 */
package com.elverel.musicplayervideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elverel.musicplayervideo.android.iab.v3.BillingProcessor;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.PreferenceStore;

/** J44 to J46: the social screen, premium, and the rate prompt. */
public class SocialPremiumTest extends AppTest {

    /**
     * Undoes the two process-wide switches the tests flip, so the next test starts unpaid and with
     * downloads allowed. The loader is touched only when isInited reports that it was set up.
     */
    @After
    public void unpaid() {
        BillingProcessor.clearTestPurchases();
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().denyNetworkDownloads(false);
    }

    /**
     * Takes and removes the next activity intent the application recorded. It returns null when
     * none is queued, so callers that dereference it fail when a launch is missing.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Class name of the component the next started intent targets. An implicit intent has no
     * component, so it fails here.
     */
    private String opened() {
        return next().getComponent().getClassName();
    }

    /** The intent a chooser offers. */
    private Intent chosen() {
        // A chooser wraps the real intent in EXTRA_INTENT. The action check makes a direct launch
        // fail here rather than on a later assertion.
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void socialScreenRatesSharesMailsAndReportsTheFailedLogin() {
        MainActivity main = startMain();
        ImageLoader.getInstance().denyNetworkDownloads(true); // the profile picture is not fetched
        click(main, R.id.layout_share);
        SocialActivity social = follow(SocialActivity.class);
        View root = social.getWindow().getDecorView();

        // Rating opens the store page for this package and sets the rated flag. After that, the
        // row's indicator shows a chevron.
        click(social, R.id.layout_rate_me);
        Intent rate = next();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), rate.getDataString());
        assertTrue(PreferenceStore.isRateApp(app));
        assertEquals(icon(R.string.icon_chevron_right), text(root, R.id.img_indicator1));

        click(social, R.id.layout_share); // the invite dialog cannot show: nothing opens

        // The share row above must start nothing. Otherwise this read would take its intent
        // instead of the developer page, and the assertion would fail.
        click(social, R.id.layout_new_game);
        assertEquals("https://play.google.com/store/apps/developer?id=ExampleDeveloper", next().getDataString());

        // The mail intent is wrapped in a chooser, and its body carries the version text.
        click(social, R.id.layout_email);
        Intent mail = chosen();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());
        assertEquals("Version 1.0", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Login fails under the test runtime. The error toast and the hidden social block are both
        // checked.
        click(social, R.id.login_button);
        assertEquals(app.getString(R.string.info_login_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, social.findViewById(R.id.layout_social).getVisibility());

        // a stored Facebook profile shows the profile block with its like, share and send buttons
        PreferenceStore.setFbId(app, "42");
        PreferenceStore.setName(app, "Ann");
        // A fresh social screen is started so that it reads the stored id and name while it is
        // created.
        social = start(SocialActivity.class, new Intent(app, SocialActivity.class));
        assertEquals(View.GONE, social.findViewById(R.id.login_button).getVisibility());
        assertEquals("Ann", text(social.getWindow().getDecorView(), R.id.tv_name_fb));
        for (int id : new int[]{R.id.btn_like, R.id.btn_share, R.id.btn_send}) {
            assertTrue(social.findViewById(id).isShown());
        }
    }

    @Test
    public void premiumOpensFromItsThreePlacesAndOnlyAPurchaseTurnsItOn() {
        // Premium is reached from three places: the main toolbar, the main premium tile and the
        // player's menu. The first request intent is kept so that its result can later be routed
        // back to main.
        MainActivity main = startMain();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The toolbar menu is filled in after start, so the item is awaited before it is invoked.
        waitUntil(() -> toolbar.getMenu().findItem(R.id.action_pro_version) != null);
        toolbar.getMenu().performIdentifierAction(R.id.action_pro_version, 0);
        Intent request = next();
        assertEquals(ShowPremiumActivity.class.getName(), request.getComponent().getClassName());
        click(main, R.id.layout_premium);
        assertEquals(ShowPremiumActivity.class.getName(), opened());
        click(main, R.id.layout_child_listen);
        MusicPlayerActivity player = follow(MusicPlayerActivity.class);
        shadowOf(player).clickMenuItem(R.id.action_pro_version);
        assertEquals(ShowPremiumActivity.class.getName(), opened());

        // the billing stand-in answers unpaid: the app stays free, its ad slot empty
        ShowPremiumActivity premium = start(ShowPremiumActivity.class, request);
        // Lets pending billing setup run before the upgrade click.
        idle();
        click(premium, R.id.btn_upgrade);
        assertEquals(app.getString(R.string.info_premium_error), ShadowToast.getTextOfLatestToast());
        assertFalse(premium.isFinishing());
        assertFalse(PreferenceStore.isPremium(app));
        assertEquals(View.GONE, main.findViewById(R.id.layout_ad).getVisibility());

        // a recorded purchase turns premium on
        BillingProcessor.recordTestPurchase("com.elverel.musicplayervideo.pro");
        // The recorded purchase takes effect only once idle runs the pending work. The screen then
        // finishes and the premium flag is set.
        idle();
        assertTrue(premium.isFinishing());
        assertTrue(PreferenceStore.isPremium(app));
        // The premium screen's result is delivered to main by hand, with the same request. Main
        // then hides the premium tile, shows the pro badge and hides the menu item.
        shadowOf(main).receiveResult(request, shadowOf(premium).getResultCode(), shadowOf(premium).getResultIntent());
        assertEquals(View.GONE, main.findViewById(R.id.layout_premium).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_pro_version).getVisibility());
        assertFalse(toolbar.getMenu().findItem(R.id.action_pro_version).isVisible());
    }

    @Test
    public void ratePromptComesEveryFifthStartUntilAnswered() {
        // With the stored start count at 4, this start falls on a prompt turn and the rate dialog
        // shows.
        PreferenceStore.putPreference(app, "base_rate_count", "4");
        startMain();
        MaterialDialog dialog = dialog();
        assertEquals(app.getString(R.string.base_rate_title), dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), next().getDataString());
        assertTrue(PreferenceStore.isRateApp(app));

        // Count 9 would be another prompt turn. Because the prompt was answered above, no new
        // dialog appears, and the latest dialog is still the one that was answered.
        PreferenceStore.putPreference(app, "base_rate_count", "9");
        startMain();
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
