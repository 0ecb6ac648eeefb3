/*
 * Runs the main screen: a single start/stop button walks a StartState machine while ads, a
 * pro-upgrade hint, review prompts and app updates run alongside. The button begins in AD_LOADING
 * and moves to LOADED when onAdTimeout fires. A tap then goes through startCapture: overlay
 * permission, an optional interstitial, screen-capture consent, OCR setup on the single-thread
 * executor, event loading, and finally startFloatService, which sets START. Every failure on that
 * path falls back to LOADED. State changes from worker threads are pushed to the UI thread by
 * updateUi. Static fields (instance, projectionManager, button geometry) expose this activity's
 * state to other classes.
 */
package net.telmerel.android.umaevents;

import android.animation.Animator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.telmerel.android.umaevents.ads.AdHelper;
import net.telmerel.android.umaevents.ads.AdHelperFactory;
import net.telmerel.android.umaevents.service.floatbutton.FloatService;

import billing.AdCallback;
import billing.AdManager;
import billing.AdsProvider;
import app.events.DataLoader;
import app.events.EventStore;
import app.events.ServerLoader;
import menu.SideMenu;
import app.ocr.TessDataLoader;
import app.settings.FastSettingManager;
import state.StartState;

public class MainActivity extends AppCompatActivity {
    /**
     * Assigned the package name in onCreate before createChannel reads it.
     */
    public static String channelId = "";
    /**
     * Set in onCreate; loadEvents uses it as the Toast context from its completion callback.
     */
    public static MainActivity instance;
    public static MediaProjectionManager projectionManager;
    /**
     * Both geometry values are written by layoutStartButton after the first layout pass and stay 0
     * until then.
     */
    public static int startBtnHeight = 0;
    public static int startBtnTopMargin = 0;
    /**
     * True while the system overlay settings screen is open; cleared when its result arrives and
     * again in onResume.
     */
    public static boolean awaitingOverlayPermission = false;
    /**
     * Read by the spin animation's end listener to decide whether to loop again or stop.
     */
    private boolean animating = false;
    private AdCallback adCallback;
    private AdHelper adHelper;
    private AdManager adManager;
    /**
     * The result code is not used; the permission is read again instead. If granted, startCapture
     * runs again and now passes its overlay check; if not, the button goes back to LOADED.
     */
    ActivityResultLauncher<Intent> overlayLauncher = registerForActivityResult(new StartActivityForResult(), result -> {
        awaitingOverlayPermission = false;
        if (canDrawOverlays()) {
            startCapture();
        } else {
            state = StartState.LOADED;
        }
        updateUi();
    });
    /**
     * Only RESULT_OK carries a usable capture token; a declined consent dialog returns the button
     * to LOADED.
     */
    ActivityResultLauncher<Intent> projectionLauncher = registerForActivityResult(new StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK) {
            onProjectionResult(result);
        } else {
            state = StartState.LOADED;
        }
        updateUi();
    });

    /**
     * Starts in AD_LOADING so the button shows the loading spinner until onAdTimeout first fires.
     */
    private StartState state = StartState.AD_LOADING;
    public TextView statusText;
    public AppUpdateManager updateManager;
    private AnimationSet spinAnimation;
    /**
     * The projection result code and intent are kept until startFloatService passes them to the
     * service as extras.
     */
    private int projectionResultCode;
    private Intent projectionIntent;
    /**
     * Request code passed to the immediate in-app update flow in checkAppUpdate.
     */
    public int requestCode = 2001;
    /**
     * A pool of one thread, so the OCR loader and then the event loader run one at a time, in
     * submission order.
     */
    private ExecutorService executor;
    protected LinearLayout mainContent;
    protected LinearLayout proHintBox;
    public TextView proHintInfo;
    private Button proHintBuy;
    private ImageButton proHintClose;
    protected MaterialToolbar toolbar;
    protected DrawerLayout drawerLayout;
    protected TextView startBtnText;
    protected FrameLayout startBtnBox;
    private ImageView startBtnImage;
    protected SideMenu sideMenu;
    protected FastSettingManager settingManager;
    private FirebaseAnalytics analytics;

    /**
     * Uses channelId as the channel ID, so it must run after onCreate has assigned it; low
     * importance and private lockscreen visibility. When no manager is returned, the failure is
     * only logged.
     */
    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        channel.setLightColor(Color.WHITE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        } else {
            Log.d("createNotificationChannel", "null");
        }
    }

    /**
     * Paid users skip the native ad and go straight to onAdTimeout. Otherwise the native ad is
     * shown and onAdTimeout is queued 750 ms later. onAdTimeout only acts in AD_LOADING, so calls
     * after the first one change nothing.
     */
    private void loadAd() {
        boolean paidUser = AdsProvider.isPaid();
        if (paidUser) {
            onAdTimeout();
            return;
        }
        adHelper = AdHelperFactory.create();
        adHelper.init(this);
        adHelper.showNative(findViewById(R.id.native_ad_block));
        startBtnText.postDelayed(new Runnable() {
            @Override
            public void run() {
                onAdTimeout();
            }
        }, 750);
    }

    /**
     * Completion listener for the review flow; its outcome is not needed.
     */
    private static void ignoreResult(Task<Void> task) {
    }

    /**
     * A failed review-info request is dropped without showing anything.
     */
    private void showReview(ReviewManager manager, Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            ReviewInfo reviewInfo = task.getResult();
            Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
            flow.addOnCompleteListener(MainActivity::ignoreResult);
        }
    }

    public void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Opens the overlay permission page for this package; the answer comes back through
     * overlayLauncher.
     */
    public void requestOverlayPermission() {
        awaitingOverlayPermission = true;
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        overlayLauncher.launch(intent);
    }

    /**
     * Both onReady and onUpdated lead to onAdClosed. onError does nothing, which leaves
     * scheduleAdTimeout to move the button out of AD_LOADING.
     */
    public void initAdManager() {
        adCallback = new AdCallback() {
            @Override
            public void onReady() {
                onAdClosed();
            }

            @Override
            public void onError() {
            }

            @Override
            public void onUpdated() {
                onAdClosed();
            }
        };

        adManager = AdsProvider.getManager();
        adManager.setCallback(adCallback);
        adManager.start(MainActivity.this);
    }

    public void setupClicks() {
        toolbar.setNavigationOnClickListener(view -> drawerLayout.openDrawer(GravityCompat.START));
        startBtnBox.setOnClickListener(view -> {
            onStartClicked();
        });
    }

    /**
     * The static prefs must be set before the loader is built. The callback picks onOcrReady or
     * showInitFailed from the loader's ready flag, and the loader runs on the executor, off the UI
     * thread.
     */
    public void initOcr() {
        TessDataLoader.prefs = getSharedPreferences("fs", MODE_PRIVATE);
        final TessDataLoader tessLoader = new TessDataLoader(MainActivity.this);

        tessLoader.gpuEnabled = isGpuEnabled();
        // The classifier is on if either setting equals "true" in any case; for example filter
        // "false" with auto_recognition "TRUE" turns it on.
        tessLoader.useClassifier = settingManager.getSelectedValue("filter").equalsIgnoreCase("true")
                || settingManager.getSelectedValue("auto_recognition").equalsIgnoreCase("true");

        tessLoader.setCallback(new Runnable() {
            @Override
            public void run() {
                if (tessLoader.ready) {
                    onOcrReady();
                } else {
                    showInitFailed(tessLoader.status);
                }
            }
        });
        executor.submit(tessLoader);
    }

    public void setState(StartState state) {
        this.state = state;
        updateUi();
    }

    /**
     * Fills the %price% placeholder with the billing price, then makes the hint visible and fades
     * it to full opacity over 500 ms.
     */
    public void showProHint() {
        String price = AdsProvider.getPrice();
        String text = getString(R.string.pro_hint_info)
                .replace("%price%", price);
        proHintInfo.setText(text);

        proHintBox.setVisibility(View.VISIBLE);
        proHintBox.animate().alpha(1f).setDuration(500);
    }

    /**
     * Reads the open counter that tryShowProHint increments. A review is asked for only from 20
     * onward when the count ends in 6: 26, 36, 46 and so on.
     */
    public void maybeRequestReview() {
        SharedPreferences sharedPref = getSharedPreferences("fs", MODE_PRIVATE);
        int appOpenTime = sharedPref.getInt("app_open_time", 0);
        if (appOpenTime < 20) return;
        if (appOpenTime % 10 != 6) return;
        ReviewManager manager = ReviewManagerFactory.create(MainActivity.this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            showReview(manager, task);
        });
    }

    /**
     * The guard stops a second start while the loop is running; the animation listener restarts
     * each pass for as long as animating stays true.
     */
    public void startSpin() {
        if (animating) return;
        animating = true;
        startBtnImage.startAnimation(spinAnimation);
    }

    /**
     * Shows LOADING before the permission check, so the spinner also covers the settings
     * round-trip. shouldShowAd runs even when adHelper is null, so its counter still advances. The
     * interstitial waits 500 ms. Its first callback goes on to requestProjection and its second
     * returns the button to LOADED.
     */
    public void startCapture() {
        setLineHeight();

        state = StartState.LOADING;
        updateUi();

        if (!canDrawOverlays()) {
            requestOverlayPermission();
            return;
        }

        boolean shouldAd = shouldShowAd();
        if (shouldAd && adHelper != null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adHelper.showInterstitial(new Runnable() {
                        @Override
                        public void run() {
                            requestProjection();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            state = StartState.LOADED;
                            updateUi();
                        }
                    });
                }
            }, 500);
        } else {
            requestProjection();
        }
    }

    /**
     * Only clears the flag; the current rotation finishes and the end listener then restores full
     * alpha.
     */
    public void stopSpin() {
        animating = false;
    }

    /**
     * The service is stopped through its static instance, and only when that instance exists.
     */
    public void stopService() {
        state = StartState.LOADED;
        if (isServiceRunning()) {
            FloatService.instance.stopSelf();
        }
        updateUi();
    }

    /**
     * Buyers of remove_ad return early, so their counter never advances. The counter is
     * incremented on every other call, and the hint shows when the value before incrementing is 5,
     * 15, 25, and so on. Exceptions from showProHint are only printed.
     */
    public void tryShowProHint() {
        boolean removeAds = adManager.isPurchased("remove_ad");
        if (removeAds) return;

        SharedPreferences sharedPref = getSharedPreferences("fs", MODE_PRIVATE);
        int appOpenTime = sharedPref.getInt("app_open_time", 0);
        Log.d("tryShowProHint", "tryShowProHint: " + appOpenTime);
        sharedPref.edit().putInt("app_open_time", appOpenTime + 1).apply();
        if (appOpenTime % 10 != 5) return;

        try {
            showProHint();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void showInitFailed(String reason) {
        // The reason is appended directly after the localized failure text, with no separator
        // added.
        String msg = getString(R.string.initfail) + reason;
        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
        state = StartState.LOADED;
        updateUi();
    }

    public void onOcrReady() {
        loadEvents();
    }

    /**
     * Has effect only in AD_LOADING. It is reached from loadAd (paid users, or after 750 ms) and
     * from the 3.5 s fallback in scheduleAdTimeout.
     */
    public void onAdTimeout() {
        if (state != StartState.AD_LOADING) return;
        state = StartState.LOADED;
        updateUi();
    }

    /**
     * Running is judged only by FloatService's static instance being non-null.
     */
    public boolean isServiceRunning() {
        return FloatService.instance != null;
    }

    /**
     * Starts an immediate update only when one is available and the immediate type is allowed.
     * Failed or null info tasks are ignored, and exceptions from starting the flow are printed.
     */
    public void checkAppUpdate() {
        updateManager = AppUpdateManagerFactory.create(MainActivity.this);
        updateManager.getAppUpdateInfo().addOnCompleteListener(new OnCompleteListener<AppUpdateInfo>() {
            @Override
            public void onComplete(Task<AppUpdateInfo> task) {
                if (task == null || !task.isSuccessful()) return;
                AppUpdateInfo info = task.getResult();
                if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        updateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, MainActivity.this, requestCode);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Taps in LOADING or AD_LOADING change nothing, so the button cannot restart a capture already
     * in progress.
     */
    public void onStartClicked() {
        if (state == StartState.LOADED) {
            startCapture();
        } else if (state == StartState.START) {
            stopService();
        }
        updateUi();
    }

    /**
     * One full turn about the image centre in 750 ms with overshoot. The listener dims the image
     * to 0.75 at the start of each pass. At the end it loops again while animating is set, or
     * otherwise restores full alpha.
     */
    public void createSpinAnimation() {
        spinAnimation = new AnimationSet(true);

        RotateAnimation spin = new RotateAnimation(
                0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        spinAnimation.setDuration(750);
        spinAnimation.setInterpolator(new OvershootInterpolator());
        spinAnimation.addAnimation(spin);

        spinAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                startBtnImage.setAlpha(0.75f);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!animating) {
                    startBtnImage.setAlpha(1.0f);
                } else {
                    startBtnImage.startAnimation(spinAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Also builds SideMenu from the navigation view and wires the hint buttons.
     */
    public void findViews() {
        startBtnBox = findViewById(R.id.start_btn_box);
        toolbar = findViewById(R.id.toolbar);
        drawerLayout = findViewById(R.id.drawerLayout);
        startBtnText = findViewById(R.id.start_btn_text);
        mainContent = findViewById(R.id.main_content);
        NavigationView sideMenuView = findViewById(R.id.side_menu);
        sideMenu = new SideMenu(MainActivity.this, sideMenuView);
        startBtnImage = findViewById(R.id.start_btn_image);
        proHintBox = findViewById(R.id.pro_hint_box);
        proHintClose = findViewById(R.id.pro_hint_close);
        proHintBuy = findViewById(R.id.pro_hint_buy);
        proHintInfo = findViewById(R.id.pro_hint_info);
        statusText = findViewById(R.id.textview);

        // Posted so that layoutStartButton runs after layout, when the container and button
        // heights are known.
        startBtnBox.post(new Runnable() {
            @Override
            public void run() {
                layoutStartButton();
            }
        });

        // An empty listener still makes the hint box clickable, so touches on it are taken by the
        // box rather than by the views behind it.
        proHintBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        proHintBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideProHint();
                sideMenu.openPurchase();
            }
        });

        proHintClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideProHint();
            }
        });
    }

    /**
     * Copies the status text's line height into EventStore.iconSize; called at the start of each
     * capture.
     */
    public void setLineHeight() {
        TextView statusView = findViewById(R.id.textview);
        EventStore.iconSize = statusView.getLineHeight();
    }

    /**
     * Stores the manager in the static field, then opens the screen-capture consent dialog; the
     * answer arrives in projectionLauncher.
     */
    public void requestProjection() {
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = projectionManager.createScreenCaptureIntent();
        projectionLauncher.launch(intent);
    }

    /**
     * Fills the settings views when server data arrives, and expands the settings bottom sheet
     * when the loader reports a change.
     */
    public void initServerLoader() {
        final ServerLoader serverLoader = new ServerLoader(MainActivity.this);
        serverLoader.setOnLoaded(new Runnable() {
            @Override
            public void run() {
                settingManager.populateViews();
            }
        });
        serverLoader.setOnChanged(new Runnable() {
            @Override
            public void run() {
                settingManager.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        serverLoader.start();
    }

    public boolean canDrawOverlays() {
        return Settings.canDrawOverlays(this);
    }

    /**
     * Fades the hint out over 500 ms. It is set to GONE only when the fade ends, so it stops
     * taking space and touches only after it is invisible.
     */
    public void hideProHint() {
        final LinearLayout target = proHintBox;
        target.animate().alpha(0).setDuration(500)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        target.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    /**
     * Reads the "setting" preferences file, not "fs"; the value is false when never stored.
     */
    public boolean isGpuEnabled() {
        SharedPreferences prefs = getSharedPreferences("setting", MODE_PRIVATE);
        return prefs.getBoolean("gpu", false);
    }

    /**
     * Runs on the executor. A null result means success and starts the float service; any non-null
     * result is shown as a toast, and the button returns to LOADED.
     */
    public void loadEvents() {
        DataLoader.prefs = getSharedPreferences("fs", MODE_PRIVATE);
        final DataLoader loader = new DataLoader(MainActivity.this,
                findViewById(R.id.textview));
        loader.setOnDone(new Runnable() {
            @Override
            public void run() {
                String errMsg = loader.result;
                if (errMsg != null) {
                    Toast.makeText(instance, errMsg, Toast.LENGTH_LONG).show();
                    onLoadFailed();
                    return;
                }
                startFloatService();
            }
        });
        executor.submit(loader);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // instance, channelId and executor are assigned before anything below uses them.
        instance = MainActivity.this;
        channelId = getPackageName();
        executor = Executors.newFixedThreadPool(1);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Views are bound before the spin animation, click handlers and settings manager, which
        // all reference them.
        findViews();
        // Kept invisible until layoutStartButton has positioned it and faded it in.
        startBtnBox.setAlpha(0f);

        createSpinAnimation();
        setupClicks();
        initSettings();
        initAnalytics();

        initServerLoader();
        checkAppUpdate();
        createChannel();

        initAdManager();
        scheduleAdTimeout();
        // The review check is delayed 100 ms, and any exception from it is dropped.
        startBtnBox.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    maybeRequestReview();
                } catch (Exception ex) {
                }
            }
        }, 100);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Each creation makes its own pool; work already submitted still finishes.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Shows START if a service from an earlier session is still running, then refreshes the
        // settings views and, for paid users, hides ads.
        super.onResume();
        if (isServiceRunning()) {
            state = StartState.START;
        }
        refreshState();
        awaitingOverlayPermission = false;
    }

    public void onLoadFailed() {
        state = StartState.LOADED;
        updateUi();
    }

    /**
     * Hands the projection token to FloatService as a foreground service. The analytics event
     * stores the server code in upper case, so a stored "jp" is sent as "JP", and "JP" is used
     * when none is stored. Analytics errors are printed and do not stop the switch to START.
     */
    public void startFloatService() {
        Intent it = new Intent(MainActivity.this, FloatService.class);
        it.putExtra("data", projectionIntent);
        it.putExtra("resultCode", projectionResultCode);
        startForegroundService(it);

        try {
            Bundle params = new Bundle();
            params.putString("system", "android");
            params.putString("app_version", "android_1.6.21global");
            params.putString("langcode", getString(R.string.langcode));
            SharedPreferences prefs = getSharedPreferences("fs", MODE_PRIVATE);
            String server = prefs.getString("server", "JP").toUpperCase();
            params.putString("server", server);
            analytics.logEvent("start_system", params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        state = StartState.START;
        updateUi();
    }

    /**
     * Paid users never see an ad. Otherwise the "ad" open counter is incremented on every call,
     * before the decision.
     */
    public boolean shouldShowAd() {
        boolean isPaid = AdsProvider.isPaid();

        if (isPaid) return false;

        SharedPreferences prefs = getSharedPreferences("ad", MODE_PRIVATE);
        int times = prefs.getInt("open_time", 0);
        prefs.edit().putInt("open_time", times + 1).apply();

        // After the first few starts, an ad is shown on every other one
        if (times <= 5) {
            return false;
        }
        // The count tested is the value before incrementing: 6 and 8 show an ad, while 7 and 9 do
        // not.
        return times % 2 == 0;
    }

    /**
     * Ad callbacks may arrive off the UI thread, so this work is posted to it. loadAd then shows
     * the native ad and queues its 750 ms timeout.
     */
    public void onAdClosed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tryShowProHint();
                settingManager.refreshOptions();
                loadAd();
            }
        });
    }

    /**
     * Called from onResume; ads are hidden only when a helper exists and the user has paid.
     */
    public void refreshState() {
        settingManager.populateViews();
        updateUi();
        boolean paid = AdsProvider.isPaid();
        if (paid) {
            hideAds();
        }
    }

    public void hideAds() {
        if (adHelper != null) {
            adHelper.hide();
        }
    }

    /**
     * Sets the top margin to half the content height minus two-thirds of the button height, with
     * integer division first. Example: content 1200 and button 301 give 600 - (100 * 2) = 400. The
     * button then fades in over 500 ms.
     */
    public void layoutStartButton() {
        int fullBox = mainContent.getHeight();
        int btnBox = startBtnBox.getHeight();

        startBtnHeight = btnBox;
        startBtnTopMargin = (fullBox / 2) - (btnBox / 3) * 2;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) startBtnBox.getLayoutParams();
        params.setMargins(0, startBtnTopMargin, 0, 0);
        startBtnBox.setLayoutParams(params);
        startBtnBox.animate().alpha(1f).setDuration(500).start();
    }

    /**
     * Keeps the intent and code for startFloatService, then starts OCR setup, which leads on to
     * loadEvents.
     */
    public void onProjectionResult(ActivityResult result) {
        projectionIntent = result.getData();
        projectionResultCode = result.getResultCode();
        initOcr();
    }

    /**
     * A 3.5 s fallback that leaves AD_LOADING even if the ad manager never calls back.
     */
    public void scheduleAdTimeout() {
        toolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                onAdTimeout();
            }
        }, 3500);
    }

    /**
     * START shows the stop text, LOADED shows the start text, and each of these ends the spin
     * loop.
     */
    public void updateUi() {
        Runnable target = new Runnable() {
            @Override
            public void run() {
                if (state == StartState.START) {
                    startBtnText.setText(R.string.stop);
                    stopSpin();
                    return;
                }
                if (state == StartState.LOADED) {
                    startBtnText.setText(R.string.start);
                    stopSpin();
                    return;
                }
                // Both the ad-loading and the loading state show the spinning loading button
                if (state != StartState.LOADING && state != StartState.AD_LOADING) {
                    return;
                }
                startBtnText.setText(R.string.loading);
                startSpin();
            }
        };

        // updateUi is reached from executor callbacks, so the view changes run directly only on
        // the main looper and are posted otherwise.
        boolean isUiThread = Looper.myLooper() == Looper.getMainLooper();
        if (isUiThread) {
            target.run();
        } else {
            runOnUiThread(target);
        }
    }

    /**
     * Must run before initServerLoader, initOcr and refreshState, which all use settingManager;
     * onCreate calls it first.
     */
    public void initSettings() {
        settingManager = new FastSettingManager(MainActivity.this);
    }

}
