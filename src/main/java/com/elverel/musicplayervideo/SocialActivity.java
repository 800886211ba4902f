/*
 * Builds the social and about screen. It has themed rows to rate the app, invite friends, open the
 * developer's store listing and send a bug report, plus a Facebook block that switches between a
 * login button and the user's profile. Which of the two shows depends only on the Facebook id
 * stored in PreferenceStore. Login runs as a chain: a click registers a callback once and starts
 * LoginManager, and the result returns through onActivityResult to callbackManager. A successful
 * login then fetches the Graph profile, stores name, id and email, and refreshes the views.
 * Finally it merges the profile into OneSignal tags on a background thread.
 */
package com.elverel.musicplayervideo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.SendButton;
import com.facebook.share.widget.ShareButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.onesignal.OneSignal;
import com.elverel.theme.view.MaterialDesignIconView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.PreferenceStore;
import unnamed.ThreadPool;
import unnamed.NetworkUtils;
import unnamed.Logger;
import unnamed.IntentUtils;
import unnamed.StringUtils;

public class SocialActivity extends DBFragmentActivity implements View.OnClickListener, AppConstants, DBFragmentActivity.PlayingStateListener {

    public final static String TAG = SocialActivity.class.getSimpleName();

    // The login callback is registered only once
    private boolean callbackRegistered;
    /**
     * Read permissions requested at login; onConfigReady fills the list at its end with the public
     * profile and email.
     */
    private ArrayList<String> permissions;
    private LikeView likeView;
    private SendButton sendButton;
    private LoginButton loginButton;
    private ShareButton shareButton;
    private TextView nameText;
    private ImageView avatarView;
    private MaterialDesignIconView indicatorIcon;
    private RelativeLayout socialLayout;
    /**
     * The login callback registered on loginButton gets its results through this manager, which
     * onActivityResult feeds.
     */
    private CallbackManager callbackManager;
    /**
     * Image options for the avatar, built in onConfigReady and set to null in onDestroy.
     */
    private DisplayImageOptions avatarImageOptions;

    /**
     * Each divider id gets the theme divider color in onConfigReady.
     */
    public final static int[] dividerIds = new int[]{R.id.divider1,
            R.id.divider2, R.id.divider3, R.id.divider4, R.id.divider5, R.id.divider6
    };

    /**
     * Icon views tinted with the theme icon color. img_indicator1 is not in this list;
     * updateRateIndicator colors it by the rated state.
     */
    public final static int[] iconIds = new int[]{R.id.ic_rate_meapp,
            R.id.ic_share_meapp, R.id.img_indicator2, R.id.ic_more_game, R.id.img_indicator3, R.id.ic_email, R.id.img_indicator4
    };

    /**
     * Text views given the theme text color and the regular typeface.
     */
    public final static int[] textIds = new int[]{R.id.tv_appname,
            R.id.tv_rate_us, R.id.tv_share, R.id.tv_new_game, R.id.tv_email,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_social);
        // Created here, before any login can start, so it exists when loginWithFacebook registers
        // against it and when onActivityResult forwards to it.
        callbackManager = CallbackManager.Factory.create();
        loadConfigAndShow();
    }

    @Override
    public void onConfigReady() {
        super.onConfigReady();
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setActionBarTitle(R.string.info_connect_with_your_friend);

        getSupportActionBar().setHomeAsUpIndicator(backArrowIcon);

        initBackground();
        loadAdBanner();
        registerNetworkListener(this);

        // Avatar loads keep the previous image until the new one arrives and show a placeholder
        // while loading. They round corners with a 1000-pixel radius and cache in memory and on
        // disk.
        avatarImageOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .showImageOnLoading(R.drawable.ic_rec_music_default)
                .displayer(new RoundedBitmapDisplayer(1000))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        for (int id : dividerIds) {
            findViewById(id).setBackgroundColor(themeConfig.getDividerColor());
        }

        for (int id : iconIds) {
            MaterialDesignIconView iconView = (MaterialDesignIconView) findViewById(id);
            iconView.setTextColor(themeConfig.getIconColor());
        }

        for (int id : textIds) {
            TextView textView = (TextView) findViewById(id);
            textView.setTextColor(themeConfig.getTextColor());
            textView.setTypeface(regularTypeface);
        }

        indicatorIcon = (MaterialDesignIconView) findViewById(R.id.img_indicator1);
        TextView versionText = (TextView) findViewById(R.id.tv_version);
        // The version label fills info_version_format1 with the version name from NetworkUtils.
        versionText.setText(String.format(getString(R.string.info_version_format1), NetworkUtils.getVersionName(this)));
        versionText.setTypeface(regularTypeface);
        versionText.setTextColor(themeConfig.getTextColor());

        nameText = (TextView) findViewById(R.id.tv_name_fb);
        nameText.setTypeface(boldTypeface);
        nameText.setTextColor(themeConfig.getTextColor());

        avatarView = (ImageView) findViewById(R.id.img_avatar);
        screenName = "SocialScreen";

        socialLayout = (RelativeLayout) findViewById(R.id.layout_social);
        findViewById(R.id.layout_rate_me).setOnClickListener(this);
        findViewById(R.id.layout_share).setOnClickListener(this);
        findViewById(R.id.layout_new_game).setOnClickListener(this);
        findViewById(R.id.layout_email).setOnClickListener(this);

        loginButton = (LoginButton) findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);

        likeView = (LikeView) findViewById(R.id.btn_like);
        likeView.setLikeViewStyle(LikeView.Style.BUTTON);

        shareButton = (ShareButton) findViewById(R.id.btn_share);
        sendButton = (SendButton) findViewById(R.id.btn_send);

        // These updates use the views looked up above, so they run after the lookups.
        updateRateIndicator();

        updateLoginViews();

        setupShareButton();

        setupSendButton();

        setupLikeView();

        permissions = new ArrayList<>();
        permissions.add("public_profile");
        permissions.add("email");
    }

    /**
     * Once the app is marked rated, shows a chevron in the icon color; otherwise shows a warning
     * glyph in pink. The glyph string resource passes through Html.fromHtml before display.
     */
    private void updateRateIndicator() {
        indicatorIcon.setText(Html.fromHtml(getString(PreferenceStore.isRateApp(this) ? R.string.icon_chevron_right : R.string.icon_warning)));
        if (PreferenceStore.isRateApp(SocialActivity.this))
            indicatorIcon.setTextColor(themeConfig.getIconColor());
        else
            indicatorIcon.setTextColor(getResources().getColor(R.color.pink));
    }

    private void updateLoginViews() {
        // An empty stored id means no login, and only the login button shows. Otherwise the
        // profile block shows the stored name and the avatar, loaded from the Graph picture URL
        // for that id.
        if (StringUtils.isEmpty(PreferenceStore.getFbId(this))) {
            socialLayout.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
        } else {
            socialLayout.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
            String pictureUrl = String.format("https://graph.facebook.com/%1$s/picture?type=large", PreferenceStore.getFbId(this));
            ImageLoader.getInstance().displayImage(pictureUrl, avatarView, avatarImageOptions);
            nameText.setText(PreferenceStore.getName(this));
        }

    }

    /**
     * The share button posts a link with the app name as title and info_share as description.
     */
    private void setupShareButton() {
        ShareLinkContent fbLink = new ShareLinkContent.Builder().setContentDescription(getString(R.string.info_share)).setContentTitle(getString(R.string.app_name)).setContentUrl(Uri.parse("https://social.example/music-player-page/")).build();
        shareButton.setShareContent(fbLink);
    }


    private void setupSendButton() {
        // Same link content as the share button, plus a preview image.
        ShareLinkContent sendLink = new ShareLinkContent.Builder().setContentDescription(getString(R.string.info_share)).setImageUrl(Uri.parse("https://images.example/music-player-banner.jpg")).setContentTitle(getString(R.string.app_name)).setContentUrl(Uri.parse("https://social.example/music-player-page/")).build();
        sendButton.setShareContent(sendLink);
    }

    private void setupLikeView() {
        // The like button targets the page as a PAGE object.
        likeView.setObjectIdAndType("https://social.example/music-player-page/", LikeView.ObjectType.PAGE);
    }

    private void showInviteDialog() {
        // The invite dialog only appears when AppInviteDialog.canShow() is true; otherwise tapping
        // the share row does nothing.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl("https://social.example/music-player-page/").setPreviewImageUrl("https://images.example/music-player-banner.jpg").build();
            AppInviteDialog.show(this, content);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                break;
            default:
                break;
        }
        // Home finishes the activity, then falls through to the superclass, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    private void goBack() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The image options are dropped after super.onDestroy().
        avatarImageOptions = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed: finish is called, and returning true stops further handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The app is marked rated as soon as its store page opens, whatever the user does
            // there, and the indicator refreshes at once.
            case R.id.layout_rate_me:
                IntentUtils.openUrl(this, String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName()));
                PreferenceStore.setRateApp(this, true);
                updateRateIndicator();
                break;
            case R.id.layout_share:
                showInviteDialog();
                break;
            case R.id.layout_new_game:
                IntentUtils.openUrl(this, "https://play.google.com/store/apps/developer?id=ExampleDeveloper");
                break;
            case R.id.layout_email:
                IntentUtils.sendEmail(this, "support@mail.example", getString(R.string.info_report_bug), null);
                break;
            case R.id.login_button:
                loginWithFacebook();
                break;
            default:
                break;

        }
    }

    /**
     * The login callback is registered on the first click only, so repeated clicks do not stack
     * callbacks. A read-permission login still starts on every click.
     */
    private void loginWithFacebook() {

        if (!callbackRegistered) {
            callbackRegistered = true;
            loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // A null result is ignored. Otherwise the login button hides at once, and a
                    // Graph me request for the current access token runs asynchronously.
                    if (loginResult != null) {
                        AccessToken accessToken = AccessToken.getCurrentAccessToken();
                        loginButton.setVisibility(View.GONE);
                        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {

                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // A failed request (e.g. no network) gives no object: the login
                                // button shows again.
                                if (object == null) {
                                    showLongToast(R.string.info_login_error);
                                    updateLoginViews();
                                    return;
                                }
                                // optString returns an empty string for missing keys, so none of
                                // these values is null.
                                String name = object.optString("name");
                                String id = object.optString("id");
                                String email = object.optString("email");
                                String gender = object.optString("gender");
                                String firstName = object.optString("first_name");
                                String lastName = object.optString("last_name");

                                // A missing name falls back to the unknown title. A missing email
                                // becomes a placeholder built from "fb_" and the id, so the stored
                                // email is never empty.
                                if (StringUtils.isEmpty(name))
                                    name = getString(R.string.title_unknown);

                                if (StringUtils.isEmpty(email))
                                    email = "fb_" + id + "@musicplayer.example";
                                // Email, id and name are saved before updateLoginViews runs, so
                                // the profile block shows the new user.
                                PreferenceStore.setEmail(SocialActivity.this, email);
                                PreferenceStore.setFbId(SocialActivity.this, id);
                                PreferenceStore.setName(SocialActivity.this, name);
                                updateLoginViews();
                                // Tag sync starts only after the stored profile and views are
                                // updated.
                                syncFacebookTags(id, name, email, firstName, lastName, gender);
                            }
                        });
                        request.executeAsync();
                    }
                }

                // Cancel and error both only show the login error toast; the login button stays
                // visible.
                @Override
                public void onCancel() {
                    showLongToast(R.string.info_login_error);
                }

                @Override
                public void onError(FacebookException e) {
                    showLongToast(R.string.info_login_error);
                }
            });
        }
        // This runs after the callback is in place, so the login outcome reaches it through
        // callbackManager.
        LoginManager.getInstance().logInWithReadPermissions(this, permissions);
    }


    /**
     * Merges the profile into the user's existing OneSignal tags. It fetches the current tags on a
     * ThreadPool worker, starts from an empty object when none exist, overwrites the profile keys,
     * and adds the default locale's language and country before sending the whole set back. Empty
     * name parts are sent as empty strings. An exception before sendTags is logged, and then
     * nothing is sent.
     */
    public void syncFacebookTags(final String facebookId, final String name, final String email, final String firstName, final String lastName, final String gender) {
        ThreadPool.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                OneSignal.getTags(new OneSignal.GetTagsHandler() {
                    @Override
                    public void tagsAvailable(JSONObject tags) {
                        Logger.debug(TAG, "========>Tags=" + (tags != null ? tags.toString() : null));
                        try {
                            if (tags == null)
                                tags = new JSONObject();

                            tags.put("facebookID", facebookId);
                            tags.put("email", email);
                            // The picture URL follows the same Graph pattern as updateLoginViews,
                            // built from the id.
                            tags.put("pictureURL", String.format("https://graph.facebook.com/%1$s/picture?type=large", facebookId));
                            tags.put("name", StringUtils.isEmpty(name) ? "" : name);
                            tags.put("first_name", StringUtils.isEmpty(firstName) ? "" : firstName);
                            tags.put("last_name", StringUtils.isEmpty(lastName) ? "" : lastName);
                            tags.put("gender", gender);
                            tags.put("language", Locale.getDefault().getLanguage());
                            tags.put("country", Locale.getDefault().getCountry());

                            OneSignal.sendTags(tags);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to callbackManager, which is how the login callback receives the outcome of
        // logInWithReadPermissions.
        super.onActivityResult(requestCode, resultCode, data);

        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {
        if(isPlaying)
            loadAdBanner();
    }
}
