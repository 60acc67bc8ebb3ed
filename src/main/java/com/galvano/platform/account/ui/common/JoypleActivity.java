/*
 * Host activity for the account fragments: it owns the FragmentManager and the container view id
 * into which BaseFragment instances are added, replaced and popped. Each fragment's FragmentType
 * name is used as its tag and back-stack entry name, which popFragment turns back into a
 * FragmentType to decide how far to pop. onCreate must have run and setContentViewId must have
 * been called before addFragment or switchFragment. The lifecycle overrides log, and onDestroy
 * also sets the async-UI flag on the Joyple singleton to false.
 */
package com.galvano.platform.account.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

public class JoypleActivity extends FragmentActivity implements BaseFragmentSupport {

    private static String TAG = JoypleUtil.GetClassTagName(JoypleActivity.class);
    /**
     * Application context, taken only if no context was set earlier.
     */
    protected Context _context;
    protected FragmentManager _fragmentManager;
    /**
     * Id of the container view that holds the current fragment; it stays 0 until setContentViewId
     * is called.
     */
    protected int _contentViewId;

    private void initialize() {
        if (this._context == null) {
            this._context = this.getApplicationContext();
        }
        // Every transaction method uses this manager, so calling one before onCreate throws
        // NullPointerException.
        _fragmentManager = getSupportFragmentManager();
    }

    protected void setContentViewId(int id) {
        _contentViewId = id;
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); //서브 컨트롤같은 경우 플래그 바꿀것
    }

    public void showSoftkeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    @Override
    public void addFragment(BaseFragment fragment) {
        FragmentTransaction transaction = _fragmentManager.beginTransaction();
        transaction.add(_contentViewId, fragment, fragment.getFragmentType().name());
        transaction.commit();
    }

    @Override
    public void switchFragment(BaseFragment fragment) {
        FragmentTransaction transaction = _fragmentManager.beginTransaction();
        // setCustomAnimations takes them in enter, exit, pop-enter, pop-exit order, so the last
        // two play when this entry is popped.
        transaction.setCustomAnimations(
                JR.anim("layout_leftin"),        //fragment in
                JR.anim("layout_leftout"),       //fragment out
                JR.anim("layout_rightin"),       //fragment in ( back )
                JR.anim("layout_rightout"));     //fragment out ( back )

        transaction.replace(_contentViewId, fragment, fragment.getFragmentType().name());
        transaction.addToBackStack(fragment.getFragmentType().name());
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean popFragment() {
        if (_fragmentManager.getBackStackEntryCount() > 1) {
            FragmentManager.BackStackEntry lastEntry = _fragmentManager.getBackStackEntryAt(_fragmentManager.getBackStackEntryCount() - 1);
            JoypleLogger.d(TAG + "Fragment back name : " + lastEntry.getName());

            // valueOf throws IllegalArgumentException for a name that is not a FragmentType
            // constant, so every back-stack entry must be named as switchFragment names it.
            if (FragmentType.valueOf(lastEntry.getName()).getBackType() == FragmentType.BackType.PASS) {
                FragmentManager.BackStackEntry previousEntry = _fragmentManager.getBackStackEntryAt(_fragmentManager.getBackStackEntryCount() - 2);
                _fragmentManager.popBackStack(previousEntry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return false;
            }
        }
        _fragmentManager.popBackStack();

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, so it comes here before any
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.initialize();
        JoypleLogger.v(TAG + "%s", "onCreate, bundle:" + savedInstanceState);

    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        JoypleLogger.v(TAG + "%s", "onAttachFragment");
    }

    @Override
    protected void onStart() {
        super.onStart();
        JoypleLogger.v(TAG + "%s", "onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        JoypleLogger.v(TAG + "%s", "onRestart");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        JoypleLogger.v(TAG + "%s", "onRestoreInstanceState:" + savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        JoypleLogger.v(TAG + "onActivityResult, requestCode:%d resultCode:%d intentData:%s", requestCode, resultCode, (data == null ? "NULL" : data.toString()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        JoypleLogger.v(TAG + "%s", "onResume");
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        JoypleLogger.v(TAG + "%s", "onResumeFragments");
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        super.startActivityFromFragment(fragment, intent, requestCode);
        JoypleLogger.v(TAG + "%s", "startActivityFromFragment");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        JoypleLogger.v(TAG + "%s", "onBackPressed");
    }

    @Override
    protected void onPause() {
        super.onPause();
        JoypleLogger.v(TAG + "%s", "onPause");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        JoypleLogger.v(TAG + "onSaveInstanceState:%s", outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        JoypleLogger.v(TAG + "%s", "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        JoypleLogger.v(TAG + "%s", "onDestroy");
        // onDestroy runs for every destruction of the activity, so the flag is false after it goes
        // away for any reason.
        Joyple.getInstance().setAsyncJoypleUI(false);
    }
}
