/*
 * Base for the account UI fragments: it binds each fragment to its host activity, which must be
 * both a JoypleActivity and a FragmentAware, and sends finishing, going back and main visibility
 * changes through that FragmentAware. layoutId must hold a layout resource by the time
 * onCreateView runs, and titleRes and fragmentType are read by other code through the getters. The
 * instance is retained, so initialize runs once per instance from onCreate, while
 * onActivityCreated re-points the host references after each activity recreation. Most other
 * lifecycle callbacks only log.
 */
package com.galvano.platform.account.ui.common;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.AsyncErrorDialog;
import com.galvano.platform.common.utils.JoypleUtil;

public class BaseFragment extends Fragment {

    /**
     * Prefix put in front of every log message this class writes.
     */
    private static String TAG = JoypleUtil.GetClassTagName(BaseFragment.class);
    /**
     * JoypleActivity uses this type's name() as the transaction tag and back-stack entry name, so
     * it must be set before the fragment is added or switched in, or name() throws
     * NullPointerException.
     */
    protected FragmentType fragmentType;
    protected int titleRes;
    protected Resources res;
    /**
     * Layout used by onCreateView: 0 throws, -1 gives a fragment with no view, and any other value
     * is inflated.
     */
    protected int layoutId;
    protected Activity activity;
    protected JoypleActivity joypleActivity;
    protected FragmentAware fragmentAware;
    protected View rootView;

    /**
     * The casts throw ClassCastException unless the host is both a JoypleActivity and a
     * FragmentAware. Since the fragment is retained, this runs once per instance, so
     * fragmentOnStart is not called again when the activity is recreated.
     */
    protected void initialize() {
        // Keeps an activity that was assigned before onCreate; otherwise takes the current host.
        if (activity == null) {
            this.activity = this.getActivity();
        }
        this.joypleActivity = (JoypleActivity) activity;
        this.fragmentAware = (FragmentAware) activity;
        this.fragmentAware.fragmentOnStart(this);
        if (res == null) {
            this.res = this.getResources();
        }
    }

    public void setFragmentType(FragmentType type) {
        this.fragmentType = type;
    }

    public FragmentType getFragmentType() {
        return this.fragmentType;
    }

    public int getTitleRes() {
        return this.titleRes;
    }

    /**
     * finish, back and setMainVisibility only forward to the host's FragmentAware, so they work
     * only after onCreate has filled fragmentAware.
     */
    protected void finish() {
        this.fragmentAware.fragmentFinish(this);
    }

    protected void back() {
        this.fragmentAware.fragmentPushBack();
    }

    protected void setMainVisibility(int visibility) {
        this.fragmentAware.setMainVisibility(visibility);
    }

    /**
     * Uses the cached activity, so it also depends on onCreate having run; HIDE_NOT_ALWAYS leaves
     * open a keyboard that was shown with SHOW_FORCED.
     */
    protected void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); //서브 컨트롤같은 경우 플래그 바꿀것
    }

    protected void showSoftkeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Flag 0 asks for the keyboard without forcing it; the request normally takes effect only
        // when the view has focus.
        imm.showSoftInput(view, 0);
    }

    protected void switchFragment(BaseFragment old, BaseFragment newFragment) {
    }

    /**
     * Logs the failed result, then shows an error dialog for its code, except for the
     * unregistered-user and wrong-password codes, which get no dialog here.
     */
    protected void finishLoginActivityByLoginError(JoypleResult<Void> result) {
        int errorCode = result.getErrorCode();
        String errorType = result.getErrorMessage();
        JoypleLogger.e(TAG + " finishLoginActivityByLoginError ACCESS_FAILED: errorCode:%d, errorType:%s", errorCode, errorType);
        switch (errorCode) {
            case JoypleException.LOGIN_UNREGISTERD_USER_CODE:
            case JoypleException.LOGIN_WRONG_PASSWORD_CODE:
                break;
            default:
                // The dialog is built on getActivity(), the current host, not on the cached field.
                new AsyncErrorDialog(getActivity()).show(errorCode);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained, so when the activity is recreated, onCreate is not called
        // again and neither is initialize; onActivityCreated takes the new activity.
        setRetainInstance(true);
        initialize();
        JoypleLogger.v(TAG + "%s", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (this.layoutId == 0) {
            throw new JoypleRuntimeException("BaseFragment's layout resource not exists.");
        } else if (this.layoutId == -1) {
            // Only logs; rootView stays null, so nothing in the fragment may rely on a view
            // existing.
            Log.d(TAG, "Galvano.getStaticContext() is null");
            rootView = null;
            return null;
        } else {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself; passing true would attach it twice.
            rootView = inflater.inflate(this.layoutId, container, false);
            return rootView;
        }
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        JoypleLogger.v(TAG + "%s", "onViewCreated");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained fragment outlives a recreated activity: point at the one hosting it now.
        this.activity = this.getActivity();
        this.joypleActivity = (JoypleActivity) activity;
        this.fragmentAware = (FragmentAware) activity;
        JoypleLogger.v(TAG + "%s", "onActivityCreated:saveInstanceState:" + savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        JoypleLogger.v(TAG + "%s", "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        JoypleLogger.v(TAG + "%s", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        JoypleLogger.v(TAG + "%s", "onPause");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        JoypleLogger.v(TAG + "%s", "onSaveInstanceState:" + outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        JoypleLogger.v(TAG + "%s", "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        JoypleLogger.v(TAG + "%s", "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        JoypleLogger.v(TAG + "%s", "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        JoypleLogger.v(TAG + "%s", "onDetach");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
