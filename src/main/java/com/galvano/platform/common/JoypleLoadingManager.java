package com.galvano.platform.common;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A modal progress overlay per activity. Callable from any thread: the views change on the UI
 * thread, in call order.
 */
public class JoypleLoadingManager {

    private static final String TAG = JoypleUtil.GetClassTagName(JoypleLoadingManager.class);

    private static final class JoypleLoadingHolder {
        public static final JoypleLoadingManager INSTANCE = new JoypleLoadingManager();
    }

    public static JoypleLoadingManager GetInstance() {
        return JoypleLoadingHolder.INSTANCE;
    }

    private final Map<Activity, View> mProgressViews = new WeakHashMap<Activity, View>();
    /** While the Joyple account UI runs, only its own calls (isJoypleUI true) change the overlay. */
    private volatile boolean mRunJoypleUI = false;
    /** Set when the legacy policy overlay took the progress away, to bring it back afterwards. */
    private volatile boolean mHiddenByLegacyPolicy = false;

    public void setRunJoypleUI(boolean runJoypleUI) {
        mRunJoypleUI = runJoypleUI;
    }

    public void showProgress(Activity activity) {
        showProgress(activity, false);
    }

    public void showProgress(Activity activity, boolean isJoypleUI) {
        if (mRunJoypleUI && !isJoypleUI) {
            return;
        }
        setProgress(activity, true);
    }

    public void hideProgress(Activity activity) {
        hideProgress(activity, false);
    }

    public void hideProgress(Activity activity, boolean isJoypleUI) {
        if (mRunJoypleUI && !isJoypleUI) {
            return;
        }
        setProgress(activity, false);
    }

    /**
     * Hides the progress so the legacy policy overlay can be used.
     */
    public void hideProgressWithLegacyPolicy(Activity activity) {
        mHiddenByLegacyPolicy = isLoading(activity);
        setProgress(activity, false);
    }

    /**
     * Shows the progress again if the legacy policy overlay had hidden it.
     */
    public void showProgressWithLegacyPolicy(Activity activity) {
        if (mHiddenByLegacyPolicy) {
            mHiddenByLegacyPolicy = false;
            setProgress(activity, true);
        }
    }

    public boolean isLoading(Activity activity) {
        synchronized (mProgressViews) {
            return activity != null && mProgressViews.containsKey(activity);
        }
    }

    private void setProgress(final Activity activity, final boolean show) {
        if (activity == null) {
            JoypleLogger.d(TAG + "setProgress activity is null");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mProgressViews) {
                    View view = mProgressViews.get(activity);
                    if (show && view == null && !activity.isFinishing()) {
                        view = createProgressView(activity);
                        activity.addContentView(view, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        mProgressViews.put(activity, view);
                    } else if (!show && view != null) {
                        mProgressViews.remove(activity);
                        if (view.getParent() != null) {
                            ((ViewManager) view.getParent()).removeView(view);
                        }
                    }
                }
            }
        });
    }

    private View createProgressView(Activity activity) {
        FrameLayout layout = new FrameLayout(activity);
        layout.setBackgroundColor(Color.argb(0x66, 0, 0, 0));
        // Takes every touch, so the screen below cannot be used while loading.
        layout.setClickable(true);
        ProgressBar progressBar = new ProgressBar(activity);
        layout.addView(progressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return layout;
    }
}
