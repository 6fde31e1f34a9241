/*
 * Hosts the fragment of a DCDramaPage in a full-screen activity with a black, edge-to-edge window.
 * Callers go through open(), which stores the page in a static map under a random UUID and puts
 * only that string key in the Intent. onCreate looks the page up by that key and attaches its
 * fragment to a container built in code. The map entry is removed when the activity really
 * finishes or back is pressed. Immersive window setup runs at creation and again each time the
 * window regains focus.
 */
package io.dcloud.feature.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import io.dcloud.sdk.core.v3.drama.DCDramaPage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AOLDramaDetailActivity extends FragmentActivity {
    private static final String EXTRA_SESSION_ID = "aol_drama_session_id";
    /**
     * Pages keyed by session UUID. Every access locks the map itself, so open() and the lifecycle
     * methods can reach it from different threads.
     */
    private static final Map<String, DCDramaPage> SESSIONS = new HashMap<>();

    /**
     * View id given to the root container and used as the target of the fragment replace. It only
     * has to match between setId and replace.
     */
    private static final int CONTAINER_ID = 230755586;

    /**
     * Null if the activity was started without the extra; lookups and removals then do nothing.
     */
    private String sessionId;

    /**
     * Returns without doing anything when either argument is null. The page is registered before
     * startActivity, so the entry exists by the time onCreate reads it.
     */
    public static void open(Context context, DCDramaPage dramaPage) {
        if (context == null || dramaPage == null) {
            return;
        }
        String id = UUID.randomUUID().toString();
        synchronized (SESSIONS) {
            SESSIONS.put(id, dramaPage);
        }
        Intent intent = new Intent(context, AOLDramaDetailActivity.class);
        intent.putExtra(EXTRA_SESSION_ID, id);
        // A context that is not an Activity has no task to launch into, so Android requires
        // NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ensure fullscreen immersive mode
        applyImmersiveMode();

        // Root container with black background for immersive content
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        container.setBackgroundColor(Color.BLACK);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(container);

        // The map lives only in this process's memory. If the activity is recreated in a new
        // process, the lookup returns null and the screen closes.
        sessionId = getIntent().getStringExtra(EXTRA_SESSION_ID);
        DCDramaPage dramaPage = getSession(sessionId);
        if (dramaPage == null) {
            finish();
            return;
        }

        Fragment fragment = dramaPage.getFragment();
        if (fragment == null) {
            removeSession(sessionId);
            finish();
            return;
        }

        // commitAllowingStateLoss lets the transaction run even if instance state was already
        // saved.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(CONTAINER_ID, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system can bring the bars back, for example after a swipe, so the flags are
        // reapplied whenever focus returns.
        if (hasFocus) {
            applyImmersiveMode();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On a configuration change the activity is destroyed but not finishing. Keeping the entry
        // then lets the recreated instance, which gets the same intent, find the page again.
        if (isFinishing()) {
            removeSession(sessionId);
        }
    }

    @Override
    public void onBackPressed() {
        // Removing here and again in onDestroy is harmless, because removing an absent key does
        // nothing.
        removeSession(sessionId);
        super.onBackPressed();
    }

    private static DCDramaPage getSession(String id) {
        if (id == null) {
            return null;
        }
        synchronized (SESSIONS) {
            return SESSIONS.get(id);
        }
    }

    private static void removeSession(String id) {
        if (id == null) {
            return;
        }
        synchronized (SESSIONS) {
            SESSIONS.remove(id);
        }
    }

    /**
     * Lays the content out under transparent status and navigation bars and into the display
     * cutout. The navigation bar is hidden and returns only briefly on swipe; on Android 11+ the
     * status bar stays shown.
     */
    private void applyImmersiveMode() {
        Window window = getWindow();

        // Remove decor background
        window.setBackgroundDrawable(null);

        // Clear fullscreen, no-limits and translucent decor flags
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        // Allow content to draw under system bars
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // These transparent colors apply only because FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set
        // just above.
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Allow drawing into the display cutout area
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }

        // Legacy flags for older releases
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Insets controller on Android 11+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ counterpart of the LAYOUT_* flags above: content is no longer inset to
            // fit the system bars.
            window.setDecorFitsSystemWindows(false);
            final WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.show(WindowInsets.Type.statusBars());
                controller.hide(WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }
}
