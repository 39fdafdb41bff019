/*
 * Shows the editor's tool menu as a vertical card list: a free eye colour card, two pro cards
 * (background and face paint), and an advert card for each listed app not installed on the device.
 * Tapping a card calls openCard, which starts the matching editor with the image file and eye
 * points that came in through the intent. For users who are not premium, pro cards are locked
 * until the user agrees in the reward dialog to watch an interstitial or, when none is loaded, a
 * full-screen advert for an uninstalled app. Agreeing stamps lastVideoAdTime and saves it to
 * preferences, which unlocks the pro cards for an hour. When the ad closes, handleAdClosed reopens
 * the card stored in pendingCardId.
 */
package com.brirato.niceeyesfree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.brirato.vyslib.ActivityFullScreenAd;
import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.DeviceConfig;
import com.brirato.vyslib.slidingtabs.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.List;

//**************************************************************************
public class ActivityEditorCards extends ActivityBase {
    private final String tag = "ActivityEditorCards";

    @Override
    protected final String getLogTagName() {
        return tag;
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_editorcards;
    }

    /**
     * Input from the launching intent, forwarded unchanged to whichever editor a card opens.
     */
    String imageFile = null;
    EyePoints eyePoints = null;
    boolean isSample = false;

    /**
     * Stays null for premium users, so every ad path checks it for null before use.
     */
    private InterstitialAd interstitialAd = null;
    /**
     * Time of the last interstitial request in milliseconds; zero means no request is timing, so
     * the listener skips reporting load time.
     */
    long adRequestTime = 0;
    /**
     * Set when an interstitial has closed or failed to load; isInterstitialReady consumes the flag
     * and fires a fresh request. Guarded by adLock because the ad callbacks also write it.
     */
    boolean reloadPending = false;
    final Object adLock = new Object();

    //**************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showHomeMenu = true;
        showEmailMenu = true;
        showLoveMenu = true;
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Load whatever intent info we received
        Intent intent = getIntent();
        // Missing extras are only reported below; the activity keeps running with null values,
        // which are then forwarded to the editors.
        eyePoints = intent.getParcelableExtra("iin_eyepts");
        isSample = intent.getBooleanExtra("iin_sample", false);
        imageFile = intent.getStringExtra("iin_imfile");

        if (imageFile == null || imageFile.isEmpty()){
            NiceEyesApp.trackError(logTag, "IntentNullImFile", this);
        }
        if (eyePoints == null){
            NiceEyesApp.trackError(logTag, "IntentNullEyePts", this);
        }


        // Premium users never get an interstitial, so no ad unit or listener is created for them.
        if (!premiumUser) {

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.google_ads_id_fullsrcproupgrade));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    trackEvent(logTag, "InterAdListener", "AdFailedLoad:" + errorCode);
                    if (adRequestTime > 0) {
                        // Elapsed load time, cast to int for the analytics value; for example, a
                        // request at 1000 ms answered at 3500 ms reports 2500.
                        int loadTime = (int)(System.currentTimeMillis() - adRequestTime);
                        trackEventWithValue(logTag, "InterAdTime", "LoadFailTime", loadTime);
                    }
                    synchronized (adLock) {
                        reloadPending = true;
                    }
                }

                @Override
                public void onAdLoaded() {
                    trackEvent(logTag, "InterAdListener", "AdLoaded");
                    if (adRequestTime > 0) {
                        int loadTime = (int)(System.currentTimeMillis() - adRequestTime);
                        trackEventWithValue(logTag, "InterAdTime", "LoadTime", loadTime);
                    }
                }

                @Override
                public void onAdOpened() {
                    trackEvent(logTag, "InterAdListener", "AdOpened");
                }

                @Override
                public void onAdClosed() {
                    trackEvent(logTag, "InterAdListener", "AdClosed");
                    // The pending card is opened first, then a reload is flagged so the next pro
                    // tap can request a new interstitial.
                    handleAdClosed();
                    synchronized (adLock) {
                        reloadPending = true;
                    }
                }
            });

        }

        SharedPreferences prefs = getSharedPreferences(NiceEyesApp.getPrefsName(), 0);
        // Restores the unlock timestamp saved by loadPremiumStatus, so an unlock survives the
        // activity being stopped and recreated.
        lastVideoAdTime = prefs.getLong(prefKeyLastVideoAd, 0);
    }

    //**************************************************************************
    @Override
    public void onPause() {
        super.onPause();
    }

    List<CardItem> cards;
    RecyclerItemClickListener tabListener;

    //**************************************************************************
    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();

        RecyclerView rv = (RecyclerView)findViewById(R.id.cardList);
        if (rv != null) {

            rv.setHasFixedSize(true);
            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            rv.setLayoutManager(llm);
            rv.setItemAnimator(new DefaultItemAnimator());

            // Rebuilt on every resume, so an app installed while away loses its advert card; the
            // click listener indexes this list by adapter position, so both must stay in the same
            // order.
            cards = new ArrayList<CardItem>();
            int adCardBg = ContextCompat.getColor(this, R.color.adcard_bg);
            // Fully transparent ARGB value, so the feature cards get no tint, unlike the app
            // advert cards, which use adCardBg.
            int noColorFilter = Color.parseColor("#00000000");

            cards.add(new CardItem(getString(R.string.CardTitle_EyeColor), getString(R.string.CardDesc_EyeColor),
                    getString(R.string.card_action_free),
                    R.drawable.card_eyecolor, noColorFilter, cardIdEyeColor));

            String payAction = getString(R.string.card_action_pro);
            // Both pro cards share one label, which shows the locked wording while isProLocked
            // holds.
            if (isProLocked()) payAction = getString(R.string.card_action_prolocked);

            cards.add(new CardItem(getString(R.string.CardTitle_Background), getString(R.string.CardDesc_Background),
                    payAction,
                    R.drawable.card_background, noColorFilter, cardIdBackground));

            cards.add(new CardItem(getString(R.string.CardTitle_FacePaint), getString(R.string.CardDesc_FacePaint),
                    payAction,
                    R.drawable.card_tattoo, noColorFilter, cardIdFacePaint));

            // Only apps not installed get a card, and its id is cardIdAppAdBase plus the array
            // index, so openCard can map it back; with all three missing the ids are 9005, 9006
            // and 9007.
            for(int i = 0; i < appUrls.length; i++) {
                if (!AppUtils.isPackageInstalled(getString(appUrls[i]), this)) {
                    cards.add(new CardItem(getString(appNames[i]), getString(appDescriptions[i]),
                            getString(R.string.card_action_appad),
                            appIcons[i], adCardBg, cardIdAppAdBase + i));
                }
            }

            CardAdapter adapter = new CardAdapter(cards);
            rv.setAdapter(adapter);

            // Every resume adds the listener anew, so the one added before is removed first.
            rv.removeOnItemTouchListener(tabListener);
            tabListener = new RecyclerItemClickListener(this,
                    new RecyclerItemClickListener.OnItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            CardItem card = cards.get(position);
                            openCard(card.cardId);
                        }
                    });
            rv.addOnItemTouchListener(tabListener);

        }


        // Starts loading an interstitial early, so one may be ready when a locked pro card is
        // tapped.
        if (isProLocked() && !premiumUser) {
            requestNewInterstitial();
        }

    }

    //**************************************************************************
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //**************************************************************************
    @Override
    protected void onStop() {
        // store the time the last video ad was shown
        loadPremiumStatus();
        // dismiss the unlock dialog if it is showing
        if (rewardDialog != null) {
            // Persisting before stopping keeps a just-granted unlock; the dialog is dismissed so
            // it is not left showing while the activity is stopped.
            rewardDialog.dismiss();
        }
        super.onStop();
    }

    //**************************************************************************
    private void loadPremiumStatus() {
        // Despite the name, this writes lastVideoAdTime to preferences; onCreate reads it back.
        // Mode 0 is the private preferences mode.
        SharedPreferences.Editor editor = getSharedPreferences(NiceEyesApp.getPrefsName(), 0).edit();
        editor.putLong(prefKeyLastVideoAd, lastVideoAdTime);
        editor.apply();
    }

    private final int cardIdEyeColor = 9001;
    private final int cardIdBackground = 9002;
    private final int cardIdFacePaint = 9003;
    /**
     * Advert cards count up from this base by app index, so the three feature ids must stay below
     * it.
     */
    private final int cardIdAppAdBase = 9005;

    //**************************************************************************
    final void openCard(int cardId) {
        switch (cardId) {
            case cardIdEyeColor:
                trackEvent(logTag, "Card", "EyeColor");
                Intent intentEye = new Intent(this, ActivityEditorEyeColor.class);
                intentEye.putExtra("iin_imfile", imageFile);
                intentEye.putExtra("iin_eyepts", eyePoints);
                startActivity(intentEye);
                break;
            case cardIdBackground:
                trackEvent(logTag, "Card", "BG");
                // A locked card shows the reward dialog when either an interstitial is loaded or
                // an app is left to advertise; with neither, execution falls through and the
                // editor opens without any unlock.
                if (isProLocked()) {
                    // Besides answering, this call re-requests an ad if a reload was flagged.
                    if (isInterstitialReady()) {
                        trackEvent(logTag, "ProCard", "AdAvailable");
                        showRewardDialog(cardIdBackground);
                        break;
                    } else {
                        trackEvent(logTag, "ProCard", "NoAd");
                        if (hasUninstalledApps()) {
                            trackEvent(logTag, "ProCard", "InternalAd");
                            showRewardDialog(cardIdBackground);
                            break;
                        }
                    }
                }
                // Reached when unlocked, when the user is premium, or when no ad of either kind is
                // available.
                Intent intentBg = new Intent(this, ActivityEditorBackground.class);
                intentBg.putExtra("iin_imfile", imageFile);
                intentBg.putExtra("iin_eyepts", eyePoints);
                startActivity(intentBg);
                break;
            case cardIdFacePaint:
                trackEvent(logTag, "Card", "Tattoo");
                if (isProLocked()) {
                    if (isInterstitialReady()) {
                        trackEvent(logTag, "ProCard", "AdAvailable");
                        showRewardDialog(cardIdFacePaint);
                        break;
                    } else {
                        trackEvent(logTag, "ProCard", "NoAd");
                        if (hasUninstalledApps()) {
                            trackEvent(logTag, "ProCard", "InternalAd");
                            showRewardDialog(cardIdFacePaint);
                            break;
                        }
                    }
                }
                Intent intentCheek = new Intent(this, ActivityEditorCheekPaint.class);
                intentCheek.putExtra("iin_imfile", imageFile);
                intentCheek.putExtra("iin_eyepts", eyePoints);
                startActivity(intentCheek);
                break;
            default:
                // Any other id is treated as an advert card; for example, id 9006 gives index 1.
                // The range check below ignores ids that map outside the arrays.
                int appIndex = cardId - cardIdAppAdBase;
                trackEvent(logTag, "Card", "Ad:" + appIndex);
                if (appIndex >= 0 && appIndex < appNames.length) {
                    String appName = getString(appNames[appIndex]);
                    final String appUrl = getString(appUrls[appIndex]);
                    int appAdImage = appAdImages[appIndex];

                    NiceEyesApp.trackEvent(logTag, "Card", appName, this);

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The app's URL string is handed to the store listing helper;
                                    // Cancel only closes the dialog.
                                    AppUtils.openStoreListing(ActivityEditorCards.this, appUrl);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Get the layout inflater
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // Inflated with no parent, since the dialog builder attaches the view itself.
                    View view = inflater.inflate(R.layout.dialog_downloadapp, null);
                    ImageView iv = (ImageView)view.findViewById(R.id.imageView);


                    iv.setImageResource(appAdImage);
                    builder.setView(view);
                    builder.setTitle(appName);
                    builder.setNegativeButton(R.string.dialog_btn_cancel, dialogClickListener);
                    builder.setPositiveButton(R.string.dialog_btn_download, dialogClickListener);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                break;
        }
    }

    //**************************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        // The up arrow closes this screen straight away, returning to the previous activity
        // without the go-home confirmation.
        if (id == android.R.id.home) {
            // No need for dialog
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    //**************************************************************************
    @Override
    public final void onHomeSelected() {
        // Asks before leaving the editor. Yes clears the back stack down to the home screen and
        // finishes this activity, while No keeps editing.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(ActivityEditorCards.this, ActivityHome.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // go back and continue editing
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_msg_gohome).
                setPositiveButton(R.string.dialog_btn_yes, dialogClickListener);

        builder.setTitle(R.string.dialog_title_gohome);
        builder.setNegativeButton(R.string.dialog_btn_no, dialogClickListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //**************************************************************************
    private void requestNewInterstitial() {
        // Skips the request when an ad is already loaded or there is no ad object; adRequestTime
        // is then zeroed so the load-time events are not sent from a stale start.
        if (interstitialAd != null && !interstitialAd.isLoaded()) {
            AdRequest.Builder builder = new AdRequest.Builder();
            // In debug builds the configured test devices and the emulator are registered, so
            // requests from them are served as test ads.
            if (DeviceConfig.isDebugMode(getApplicationContext())) {
                String[] test_devices = getResources().getStringArray(R.array.test_device_ids);
                for (String deviceId : test_devices) {
                    builder.addTestDevice(deviceId);
                }
                builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            }
            AdRequest adRequest = builder.build();
            adRequestTime = System.currentTimeMillis();
            interstitialAd.loadAd(adRequest);
        } else {
            adRequestTime = 0;
        }
    }

    //**************************************************************************
    private boolean isInterstitialReady() {
        boolean returnValue = false;
        // With no ad loaded, it still returns false even if it starts a new request here, because
        // loading completes later through the listener.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            returnValue = true;
        } else {
            // Check if we should reload the interstitial ad as a previous interstitial ad has been
            // shown or failed to load. If this has happened, let's fire up another request.
            synchronized (adLock) {
                // Clearing the flag inside the lock ensures one closed or failed ad triggers
                // exactly one new request.
                if (reloadPending) {
                    reloadPending = false;
                    requestNewInterstitial();
                }
            }
        }
        return returnValue;
    }

    //**************************************************************************
    private boolean hasUninstalledApps() {
        boolean returnValue = false;
        // True if at least one listed app is missing; the loop checks all entries and does not
        // stop at the first hit.
        for(int i = 0; i < appUrls.length; i++) {
            String appUrl = getString(appUrls[i]);
            if (!AppUtils.isPackageInstalled(appUrl, this)) {
                returnValue = true;
            }
        }
        return returnValue;
    }

    /**
     * Request code for the full-screen app advert started by the reward dialog; any other code
     * goes to the base class.
     */
    private final int requestAdCode = 9572;

    //**************************************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == requestAdCode) {
            if (resultCode == RESULT_OK) {
                // RESULT_OK means the user tapped through the advert, so its returned URL opens in
                // the store; any other result counts as the ad being closed and unlocks the
                // pending card.
                String url = data.getStringExtra("iout_url");
                AppUtils.openStoreListing(this, url);
            } else {
                handleAdClosed();
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //**************************************************************************
    final void handleAdClosed() {
        trackEvent(logTag,"RewardUser", "AdClosed");
        // pendingCardId is set by showRewardDialog. By now lastVideoAdTime is fresh, so openCard
        // finds the card unlocked and opens the editor directly. A zero id is reported as an error
        // event.
        if (pendingCardId > 0) {
            openCard(pendingCardId);
        } else {
            if (DeviceConfig.isAnalyticsEnabled(getApplicationContext()) && analyticsTracker != null) {
                analyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ErrorAPP")
                        .setAction(logTag)
                        .setLabel("CallBackEmpty")
                        .setValue(0L)
                        .build());
            }
        }
    }

    /**
     * The five app arrays are parallel: one index picks the name, description, URL, icon and
     * advert image of the same app, so they must keep the same length and order.
     */
    private final int[] appNames = new int[] {
            R.string.app_name_niceeyeslive,
            R.string.app_name_face28,
            R.string.app_name_faceswap
    };
    private final int[] appDescriptions = new int[] {
            R.string.app_desc_niceeyeslive,
            R.string.app_desc_face28,
            R.string.app_desc_faceswap
    };
    private final int[] appUrls = new int[] {
            R.string.app_url_niceeyeslive,
            R.string.app_url_face28,
            R.string.app_url_faceswap
    };
    private final int[] appIcons = new int[] {
            R.drawable.ic_launcher_nel,
            R.drawable.ic_launcher_f28,
            R.drawable.ic_launcher_fs
    };
    private final int[] appAdImages = new int[] {
            R.drawable.ad_nel,
            R.drawable.ad_f28,
            R.drawable.ad_fs
    };
    /**
     * Milliseconds of the last accepted reward, or zero when none has been given; it drives
     * isProLocked and is persisted under prefKeyLastVideoAd.
     */
    private long lastVideoAdTime = 0;
    private AlertDialog rewardDialog = null;
    private final String prefKeyLastVideoAd = "lastvideoad";
    /**
     * How long one reward keeps the pro cards unlocked: 3600 seconds, one hour.
     */
    private final long videoAdCooldownSeconds = 3600;
    /**
     * Static, so the id outlives a single activity instance; zero means no card is waiting.
     */
    private static int pendingCardId = 0;

    //**************************************************************************
    private boolean isProLocked() {
        // Locked only for users who are not premium and either have never been rewarded or were
        // rewarded more than the cooldown ago. Example: a reward 30 minutes ago gives 1,800,000
        // ms, which is not over 3,600,000, so the cards stay unlocked.
        boolean showVideoAd = false;
        if (!premiumUser) {
            if (lastVideoAdTime == 0) {
                showVideoAd = true;
            } else {
                long videoAdCooldownMillis = videoAdCooldownSeconds * 1000;
                if ((System.currentTimeMillis() - lastVideoAdTime) > videoAdCooldownMillis) {
                    showVideoAd = true;
                }
            }
        }
        return showVideoAd;
    }

    //**************************************************************************
    private void showRewardDialog(int cardId) {
        trackEvent(logTag, "RewardDialog", "Open");
        // Stored before the dialog shows, so handleAdClosed knows which card to open after any of
        // the ad paths ends.
        pendingCardId = cardId;
        rewardDialog =  new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_unlock_title)
                .setMessage(R.string.dialog_unlock_msg)
                .setCancelable(true)
                .setPositiveButton(R.string.dialog_unlock_OK, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                trackEvent(logTag, "RewardDialog", "Yes");
                                // The unlock is stamped and saved as soon as the user agrees,
                                // before any ad is shown or has finished.
                                lastVideoAdTime = System.currentTimeMillis();
                                loadPremiumStatus();
                                // Loaded status is checked again here, since it may have changed
                                // since openCard.
                                if (interstitialAd != null && interstitialAd.isLoaded()) {
                                    trackEvent(logTag, "RewardDialog", "ShowInterstitial");
                                    interstitialAd.show();
                                } else {
                                    trackEvent(logTag, "RewardDialog", "NoAdAvailable");
                                    // Fallback advert: the first listed app that is not installed
                                    // gets a full-screen ad, whose result comes back in
                                    // onActivityResult.
                                    for (int i = 0; i < appUrls.length; i++) {
                                        String appUrl = getString(appUrls[i]);
                                        if (!AppUtils.isPackageInstalled(appUrl, ActivityEditorCards.this)) {
                                            String appName = getString(appNames[i]);
                                            String desc = getString(appDescriptions[i]);
                                            int adImage = appAdImages[i];
                                            Intent intent = new Intent(ActivityEditorCards.this, ActivityFullScreenAd.class);
                                            intent.putExtra("iin_title", appName);
                                            intent.putExtra("iin_text", desc);
                                            intent.putExtra("iin_image", adImage);
                                            intent.putExtra("iin_url", appUrl);
                                            startActivityForResult(intent, requestAdCode);
                                            // Returns so that only one advert is launched; the
                                            // unlock then waits for that activity's result.
                                            return;
                                        }
                                    }
                                    // No app left to advertise, so unlock the pending card right away
                                    handleAdClosed();
                                }
                            }
                        })
                .show();

    }

}
