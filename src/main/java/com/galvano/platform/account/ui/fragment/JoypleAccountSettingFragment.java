/*
 * Builds the account settings screen, which shows the local user key, the sign-in providers
 * already linked to the account, and buttons to link the rest. onCreateView finds the views and
 * sets localized labels, then init fills in the link state and attaches one shared touch listener
 * and one shared click listener. Link buttons call requestThirdPartyConnect; it links the
 * provider, refreshes the profile, then either redraws this screen or finishes the activity with a
 * result code. checkAccountSwitch handles link failures, including the duplicate-account dialogs.
 * The same fragment also serves a guest flow, chosen by fragmentType, which shows only the link
 * buttons and finishes after a successful link.
 */
package com.galvano.platform.account.ui.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleService;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.LockableScrollView;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.internal.JoypleDialog;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.AsyncErrorDialog;
import com.galvano.platform.common.utils.MessageUtils;

import org.json.JSONObject;

/**
 * fragmentType is set to JOYPLE_ACCOUNT_SETTING in the constructor; every other value, such as
 * JOYPLE_GUEST_ACCOUNT_LINK_UI, takes the guest branches in init, requestThirdPartyConnect and
 * checkAccountSwitch.
 */
public class JoypleAccountSettingFragment extends BaseFragment {

    private TextView mTxtChangePassword;

    private TextView mTxtUserKey;
    private RelativeLayout mBtnUserkeyCopy;
    private TextView mTxtUserKeyCopy;

    /**
     * Section containers for the "already linked" and "link now" groups; setAccountsInfo shows
     * each one only when at least one provider row inside it is visible.
     */
    private RelativeLayout mLayoutConnect;
    private RelativeLayout mLayoutAdd;

    /**
     * Per-provider rows in the linked section; setAuthInfo shows each one only when that
     * provider's service reports connected.
     */
    private RelativeLayout mLayoutConnectGoogle;
    private RelativeLayout mLayoutConnectFacebook;
    private RelativeLayout mLayoutConnectApple;
    private RelativeLayout mLayoutConnectVTC;
    private RelativeLayout mLayoutConnectEmail;

    /**
     * Per-provider rows in the link-now section; each is the opposite of the matching connect row
     * above, or both are hidden when the provider is disabled.
     */
    private RelativeLayout mLayoutAddGoogle;
    private RelativeLayout mLayoutAddFacebook;
    private RelativeLayout mLayoutAddApple;
    private RelativeLayout mLayoutAddVTC;
    private RelativeLayout mLayoutAddEmail;

    /**
     * Clickable link buttons; onClickListener tells them apart by view id.
     */
    private RelativeLayout mBtnAddGoogle;
    private RelativeLayout mBtnAddFacebook;
    private RelativeLayout mBtnAddApple;
    private RelativeLayout mBtnAddVTC;
    private RelativeLayout mBtnAddEmail;

    /**
     * Show the linked account id, or the localized no-info text, for each connected provider.
     */
    private TextView mTxtConnectGoogleAccount;
    private TextView mTxtConnectFacebookAccount;
    private TextView mTxtConnectAppleAccount;
    private TextView mTxtConnectVTCAccount;
    private TextView mTxtConnectEmailAccount;

    /**
     * Only set when the email service is connected; it is passed to the change-password fragment
     * and stays null if email was never seen as connected.
     */
    private String mEmailAccount;
    /**
     * Guards the Facebook row so it is only filled in once per init; init resets it to false
     * before the account info is drawn.
     */
    private boolean mIsSettingFacebook = false;

    
    /**
     * Only sets the screen type and layout resource; views are looked up later in onCreateView.
     */
    public JoypleAccountSettingFragment() {
        super();
        this.fragmentType = FragmentType.JOYPLE_ACCOUNT_SETTING;
        layoutId = JR.layout("fragment_joyple_account_settings");
    }

    /**
     * All view lookups happen here, so every field above is null until this has run, and init must
     * run after them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // If the base class left no root view, the fragment calls finish() and returns no view, so
        // none of the fields are set and init is never called.
        if (rootView == null) {
            finish();
            return null;
        }

        // The scroll view supports locking; it is unlocked here so the full provider list can
        // scroll.
        LockableScrollView scroll = (LockableScrollView)rootView.findViewById(JR.id("joyple_account_setting_scroll"));
        scroll.setScrollingEnabled(true);

        TextView title = (TextView)rootView.findViewById(JR.id("joyple_account_setting_number_label"));
        title.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_userkey_label_title"));

        title = (TextView)rootView.findViewById(JR.id("joyple_account_setting_add_label"));
        title.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_link_link_now"));

        title = (TextView)rootView.findViewById(JR.id("joyple_account_setting_connect_label"));
        title.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_link_already_linked"));

        mTxtChangePassword = (TextView)rootView.findViewById(JR.id("joyple_account_connect_email_change_pwd"));
        mTxtChangePassword.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_email_change_password"));

        mTxtUserKey = (TextView) rootView.findViewById(JR.id("joyple_account_setting_userkey"));

        mBtnUserkeyCopy = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_setting_userkey_copy_btn"));

        mLayoutConnect = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_setting_connect_layout"));
        mLayoutAdd = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_setting_add_layout"));

        mLayoutConnectGoogle = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_connect_google_layout"));
        mLayoutConnectFacebook = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_connect_facebook_layout"));
        mLayoutConnectApple = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_connect_apple_layout"));
        mLayoutConnectVTC = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_connect_vtc_layout"));
        mLayoutConnectEmail = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_connect_email_layout"));

        mLayoutAddGoogle = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_google_layout"));
        mLayoutAddFacebook = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_facebook_layout"));
        mLayoutAddApple = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_apple_layout"));
        mLayoutAddVTC = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_vtc_layout"));
        mLayoutAddEmail = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_email_layout"));

        mBtnAddGoogle = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_google_btn"));
        mBtnAddFacebook = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_facebook_btn"));
        mBtnAddApple = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_apple_btn"));
        mBtnAddVTC = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_vtc_btn"));
        mBtnAddEmail = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_email_btn"));

        mTxtUserKeyCopy = (TextView) rootView.findViewById(JR.id("joyple_account_setting_userkey_text"));
        mTxtUserKeyCopy.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_copy"));

        mTxtConnectGoogleAccount = (TextView) rootView.findViewById(JR.id("joyple_account_connect_google_account"));
        mTxtConnectFacebookAccount = (TextView) rootView.findViewById(JR.id("joyple_account_connect_facebook_account"));
        mTxtConnectAppleAccount = (TextView) rootView.findViewById(JR.id("joyple_account_connect_apple_account"));
        mTxtConnectVTCAccount= (TextView) rootView.findViewById(JR.id("joyple_account_connect_vtc_account"));
        mTxtConnectEmailAccount = (TextView) rootView.findViewById(JR.id("joyple_account_connect_email_account"));

        title = (TextView) rootView.findViewById(JR.id("joyple_link_google"));
        title.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_link_google"));

        title = (TextView) rootView.findViewById(JR.id("joyple_link_facebook"));
        title.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_link_facebook"));

        title = (TextView) rootView.findViewById(JR.id("joyple_link_email"));
        title.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_link_email"));

        title = (TextView) rootView.findViewById(JR.id("joyple_link_apple"));
        title.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_link_apple"));

        // Must come after the labels are set, because init underlines the current text of the copy
        // and change-password labels.
        init();

        return rootView;
    }

    /**
     * Resets the Facebook guard, underlines two labels, draws the account state for the current
     * mode, then registers listeners.
     */
    private void init(){
        mIsSettingFacebook = false;

        // The span covers the whole text, from 0 to its length, so the label set in onCreateView
        // is fully underlined; an empty label gives an empty span.
        SpannableString content = new SpannableString(mTxtUserKeyCopy.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        mTxtUserKeyCopy.setText(content);

        content = new SpannableString(mTxtChangePassword.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        mTxtChangePassword.setText(content);

        // The normal settings screen draws each provider's real link state; any other fragment
        // type uses the guest layout, which only offers link buttons.
        if(fragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING) {
            setAccountsInfo();
        }else{
            setAccountsInfoWithGuest();
        }

        // The touch listener only tints these two views and returns false, so the click listener
        // registered below still receives the tap.
        mBtnUserkeyCopy.setOnTouchListener(onTouchListener);
        mTxtChangePassword.setOnTouchListener(onTouchListener);

        mBtnUserkeyCopy.setOnClickListener(onClickListener);
        mBtnAddGoogle.setOnClickListener(onClickListener);
        mBtnAddFacebook.setOnClickListener(onClickListener);
        mBtnAddEmail.setOnClickListener(onClickListener);
        mBtnAddVTC.setOnClickListener(onClickListener);
        mBtnAddApple.setOnClickListener(onClickListener);
        mTxtChangePassword.setOnClickListener(onClickListener);
    }
    
    /**
     * Shows the user key (empty text if there is no local user), then asks setAuthInfo to draw
     * each provider row and uses the returned states to decide which section headers to show.
     */
    private void setAccountsInfo() {
        JoypleUser myUser = Profile.getLocalUser();

        String userKey = "";
        if (myUser != null) {
            userKey = myUser.getUserKey();
        }

        mTxtUserKey.setText(userKey);

        // With no service list the rows and section containers keep the visibility they were
        // inflated with; only the user key has been set.
        if (Profile.getServices() == null) {
            JoypleLogger.d("joyple serviceList Error");
            return;
        }

        boolean connectAccountFlag = false;
        boolean addAccountFlag = false;

        // The provider list comes from AuthType; each code draws its own row. For example, Google
        // connected and Facebook not connected set both flags, so both sections show; if every
        // provider is disabled, both sections are hidden.
        int[] authCodeArr = AuthType.getJoypleUIAuthCode();
        for (int authCode : authCodeArr) {
            ConnectServceState state = setAuthInfo(authCode);
            switch (state) {
                case CONNECTED:
                    connectAccountFlag = true;
                    break;
                case ADD:
                    addAccountFlag = true;
                    break;
                case NOT_SUPPORTED:
                    break;
            }
        }

        // A section stays visible only if at least one provider returned that state; NOT_SUPPORTED
        // rows count toward neither section.
        if (connectAccountFlag == true) {
            mLayoutConnect.setVisibility(View.VISIBLE);
        } else {
            mLayoutConnect.setVisibility(View.GONE);
        }

        if (addAccountFlag == true) {
            mLayoutAdd.setVisibility(View.VISIBLE);
        } else {
            mLayoutAdd.setVisibility(View.GONE);
        }
    }

    /**
     * Result of drawing one provider row: hidden because the provider is disabled, shown as
     * linked, or shown as available to link.
     */
    enum ConnectServceState{
        NOT_SUPPORTED,
        CONNECTED,
        ADD
    }

    /**
     * Sets one provider's connect and add rows so that at most one of them is visible, and returns
     * which state it chose so setAccountsInfo can decide on the section headers.
     */
    private ConnectServceState setAuthInfo(int authCode) {
        AuthType type = AuthType.valueOf(authCode);

        // A disabled provider has both of its rows hidden and counts toward neither section; only
        // the four providers listed in the switch have rows to hide.
        if (Joyple.getInstance().enableAuthProvider(type) == false) {
            // visible 처리 안되게 함.
            switch (type) {
                case GOOGLE:
                    mLayoutConnectGoogle.setVisibility(View.GONE);
                    mLayoutAddGoogle.setVisibility(View.GONE);
                    break;
                case FACEBOOK:
                    mLayoutConnectFacebook.setVisibility(View.GONE);
                    mLayoutAddFacebook.setVisibility(View.GONE);
                    break;
                case APPLE:
                    mLayoutConnectApple.setVisibility(View.GONE);
                    mLayoutAddApple.setVisibility(View.GONE);
                    break;
                case VTC:
                    mLayoutConnectVTC.setVisibility(View.GONE);
                    mLayoutAddVTC.setVisibility(View.GONE);
                    break;
            }

            return ConnectServceState.NOT_SUPPORTED;
        }

        // A missing service means not connected with an empty account id, so that provider falls
        // into the ADD branch below.
        JoypleService service = Profile.getService(authCode);
        boolean isConnected = false;
        String accountId = "";

        if (service != null) {
            // The service reports its link state as an int; only the value 1 counts as connected.
            isConnected = (service.isConnected() == 1);
            accountId = service.getServiceId();
        }

        switch (type) {
            case GOOGLE: {
                if(isConnected) {
                    mLayoutConnectGoogle.setVisibility(View.VISIBLE);
                    mLayoutAddGoogle.setVisibility(View.GONE);
                    mTxtConnectGoogleAccount.setText(accountId);
                    return ConnectServceState.CONNECTED;
                }else{
                    mLayoutConnectGoogle.setVisibility(View.GONE);
                    mLayoutAddGoogle.setVisibility(View.VISIBLE);
                    return ConnectServceState.ADD;
                }
            }
            // The guard field makes later calls return CONNECTED without touching the Facebook
            // views, so after the first connected draw the Facebook row is not redrawn until init
            // runs again.
            case FACEBOOK:
            {
                // FACEBOOK 은 1번만 처리되게 막음
                if (mIsSettingFacebook == true)
                    return ConnectServceState.CONNECTED;

                // Setting the guard happens only on the connected path; a not-connected Facebook
                // row is still redrawn on every call.
                if(isConnected) {
                    mIsSettingFacebook = true;
                    mLayoutConnectFacebook.setVisibility(View.VISIBLE);
                    mLayoutAddFacebook.setVisibility(View.GONE);

                    // An empty service id shows the localized no-info text instead of a blank
                    // line.
                    if (accountId.length() > 0) {
                        mTxtConnectFacebookAccount.setText(accountId);
                    } else {
                        mTxtConnectFacebookAccount.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_no_info"));
                    }

                    return ConnectServceState.CONNECTED;
                }else{
                    mLayoutConnectFacebook.setVisibility(View.GONE);
                    mLayoutAddFacebook.setVisibility(View.VISIBLE);
                    return ConnectServceState.ADD;
                }
            }
            // The Apple row always shows the localized no-info text rather than the service id.
            case APPLE: {
                if(isConnected) {
                    mLayoutConnectApple.setVisibility(View.VISIBLE);
                    mLayoutAddApple.setVisibility(View.GONE);
                    mTxtConnectAppleAccount.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_no_info"));
                    return ConnectServceState.CONNECTED;
                }else{
                    mLayoutConnectApple.setVisibility(View.GONE);
                    mLayoutAddApple.setVisibility(View.VISIBLE);
                    return ConnectServceState.ADD;
                }
            }
            case VTC: {
                if(isConnected) {
                    mLayoutConnectVTC.setVisibility(View.VISIBLE);
                    mLayoutAddVTC.setVisibility(View.GONE);
                    mTxtConnectVTCAccount.setText(accountId);
                    return ConnectServceState.CONNECTED;
                }else{
                    mLayoutConnectVTC.setVisibility(View.GONE);
                    mLayoutAddVTC.setVisibility(View.VISIBLE);
                    return ConnectServceState.ADD;
                }
            }
            case EMAIL: {
                if(isConnected) {
                    // The id is kept so the change-password screen can be told which email account
                    // to change.
                    mEmailAccount = accountId;
                    mLayoutConnectEmail.setVisibility(View.VISIBLE);
                    mLayoutAddEmail.setVisibility(View.GONE);
                    mTxtConnectEmailAccount.setText(accountId);
                    return ConnectServceState.CONNECTED;
                }else{
                    mLayoutConnectEmail.setVisibility(View.GONE);
                    mLayoutAddEmail.setVisibility(View.VISIBLE);
                    return ConnectServceState.ADD;
                }
            }
        }

        // Reached for any auth type not handled by the switch; it counts toward the link-now
        // section even though no row was changed.
        return ConnectServceState.ADD;
    }

    /**
     * Guest mode shows the user key and the link-now section, hides the linked section, and only
     * hides rows for disabled providers; enabled rows keep their inflated visibility.
     */
    private void setAccountsInfoWithGuest() {
        mLayoutConnect.setVisibility(View.GONE);
        mLayoutAdd.setVisibility(View.VISIBLE);

        JoypleUser myUser = Profile.getLocalUser();

        String userKey = "";
        if(myUser != null) {
            userKey = myUser.getUserKey();
        }

        mTxtUserKey.setText(userKey);

        // Each provider is checked on its own; email has no check here, so its rows are never
        // hidden in guest mode.
        if(Joyple.getInstance().enableAuthProvider(AuthType.GOOGLE) == false) {
            // visible 처리 안되게 함.
            mLayoutConnectGoogle.setVisibility(View.GONE);
            mLayoutAddGoogle.setVisibility(View.GONE);
        }
        if(Joyple.getInstance().enableAuthProvider(AuthType.FACEBOOK) == false)
        {
            // visible 처리 안되게 함.
            mLayoutConnectFacebook.setVisibility(View.GONE);
            mLayoutAddFacebook.setVisibility(View.GONE);
        }
        if(Joyple.getInstance().enableAuthProvider(AuthType.APPLE) == false)
        {
            // visible 처리 안되게 함.
            mLayoutConnectApple.setVisibility(View.GONE);
            mLayoutAddApple.setVisibility(View.GONE);
        }
        if(Joyple.getInstance().enableAuthProvider(AuthType.VTC) == false)
        {
            // visible 처리 안되게 함.
            mLayoutConnectVTC.setVisibility(View.GONE);
            mLayoutAddVTC.setVisibility(View.GONE);
        }
    }

    /**
     * Gives press feedback on the copy button and change-password label: orange while pressed,
     * white on release or cancel. Other views and moves change nothing.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            int id = view.getId();
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    if(id == mBtnUserkeyCopy.getId())
                    {
                        mTxtUserKeyCopy.setTextColor(JR.colorData("JoypleOrangeText"));
                    }
                    else if(id == mTxtChangePassword.getId()){
                        mTxtChangePassword.setTextColor(JR.colorData("JoypleOrangeText"));
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if(id == mBtnUserkeyCopy.getId())
                    {
                        mTxtUserKeyCopy.setTextColor(JR.colorData("JoypleWhiteText"));
                    }
                    else if(id == mTxtChangePassword.getId()){
                        mTxtChangePassword.setTextColor(JR.colorData("JoypleWhiteText"));
                    }
                    break;
            }

            // Returning false leaves the event unconsumed, so the normal click handling still runs
            // after the colour change.
            return false;
        }
    };

    /**
     * One listener for every clickable view, dispatching on view id; ids that match nothing are
     * ignored.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int id = view.getId();
            if(id == mBtnUserkeyCopy.getId()) {
                // The key is read from the profile again at click time rather than from the label;
                // with no local user nothing is copied and no toast is shown.
                JoypleUser user = Profile.getLocalUser();
                if(user != null)
                {
                    String userKey = user.getUserKey();
                    // The key goes to the system clipboard as plain text, then a toast with the
                    // localized copy label confirms it.
                    final ClipboardManager cbManager = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Joyple UserKey Copy",userKey);
                    cbManager.setPrimaryClip(clip);
                    MessageUtils.toast(getActivity(), LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_copy"));
                }
            }
            else if(id == mBtnAddGoogle.getId())
            {
                requestThirdPartyConnect(AuthType.GOOGLE);
            }
            else if(id == mBtnAddFacebook.getId())
            {
                requestThirdPartyConnect(AuthType.FACEBOOK);
            }
            else if(id == mBtnAddApple.getId()) {
                requestThirdPartyConnect(AuthType.APPLE);
            }
            else if(id == mBtnAddVTC.getId())
            {
                requestThirdPartyConnect(AuthType.VTC);
            }
            else if(id == mBtnAddEmail.getId()) {
                // Email linking opens the enroll screen and passes it this fragment's type as its
                // main fragment type.
                JoypleRegisterNEnrollFragment fragment = new JoypleRegisterNEnrollFragment();
                fragment.setFragmentType(FragmentType.JOYPLE_ENROLL);
                fragment.setMainFragmentType(fragmentType);
                fragmentAware.fragmentSwitch(fragment);
            }
            else if (id == mTxtChangePassword.getId()) {
                
                // The change-password screen gets the email account through its arguments; if
                // email was never drawn as connected the value is null.
                JoypleChangePasswordFragment fragment = new JoypleChangePasswordFragment();
                Bundle arguments = new Bundle();
                arguments.putString(JoypleChangePasswordFragment.EMAIL_ACCOUNT, mEmailAccount);
                fragment.setArguments(arguments);
                fragmentAware.fragmentSwitch(fragment);
            }
        }
    };

    /**
     * Starts linking the given provider to the current account and, after a successful link and
     * profile refresh, either redraws this screen or ends the guest flow.
     */
    private void requestThirdPartyConnect(AuthType authType) {
        // When flagStartSync returns false the request is dropped with no progress or callback; if
        // it passes, the link callback always calls flagEndSync.
        if (!fragmentAware.flagStartSync()) {
            return;
        }

        // The guest link screen restores the session from stored token info before linking.
        if(fragmentType == FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI){
            JoypleSession.restoreSessionByTokenInfo();
        }

        JoypleLoadingManager.GetInstance().showProgress(getActivity(), true);

        // The client for this provider's login type has its own link-error dialog flag turned off;
        // link errors are reported here through checkAccountSwitch.
        AuthClient client = AuthClient.getInstance(authType.getLoginType());
        client.setShowThirdPartyLinkErrorDialog(false);
        // Results arrive through the callback; the progress shown just above is hidden when the
        // callback runs.
        Joyple.getInstance().linkServiceWithAuthType(activity, authType, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> linkResult) {
                JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);
                // The sync flag is released before the result is checked, so a failed or cancelled
                // link still allows a new request.
                fragmentAware.flagEndSync();

                // Any failure stops here; checkAccountSwitch has already shown whatever dialog or
                // activity result that error needs.
                if (!checkAccountSwitch(linkResult)) {
                    return;
                }

                // The profile is fetched again so the service list, and with it the connected
                // rows, reflect the new link; a failed fetch leaves the screen as it was.
                com.galvano.platform.Joyple.User.RequestProfile(getActivity(), new IJoypleResultCallback<JoypleProfile>() {
                    @Override
                    public void onResult(JoypleResult<JoypleProfile> profileResult) {
                        JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);
                        if ( !profileResult.isSuccess() ) {
                            return;
                        }

                        // The settings screen redraws in place with init's guard still set; other
                        // modes set result code 15010 on the activity and finish the fragment.
                        if(fragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING){
                            setAccountsInfo();
                        }else {
                            getActivity().setResult(15010);
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns true only when the link succeeded; every failure returns false after showing the
     * matching dialog or ending the activity.
     */
    private boolean checkAccountSwitch(JoypleResult<Void> result) {
        boolean ret = true;

        if (result.isSuccess()) {
            return ret;
        }

        // Cancellation ends quietly with no dialog.
        if ( result.getErrorCode() == -501) {
            /*
             * User cancel
             */
            ret = false;
        } else if(result.getErrorCode() == JoypleException.ACCOUNTS_CONNECT_EXISTS_GAMEINFO || result.getErrorCode() == JoypleException.ACCOUNTS_CONNECT_SERVICED_ON) {
            // Both "already linked elsewhere" error codes are handled alike; the outcome depends
            // on the screen mode and on the two game-info settings below.
            ret = false;
            // Outside the settings screen these errors only show the account-connected error
            // dialog.
            if(fragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING){
                // When the game does not use the in-UI duplicate flow, the activity finishes with
                // result 15019 and the error code and message in an extra bundle.
                if(JoypleGameInfoManager.GetInstance().isUIAccountLinkByDuplicate() == true) {
                    // With duplicates enabled, the server is asked about the conflicting account;
                    // otherwise a plain dialog reports that the account is already connected.
                    if(JoypleGameInfoManager.GetInstance().isEnableDuplicate()){
                        JoypleLoadingManager.GetInstance().showProgress(getActivity(), true);
                        Joyple.getInstance().requestVerityAccount(getActivity(), new IJoypleResultCallback<JSONObject>() {
                            @Override
                            public void onResult(JoypleResult<JSONObject> verifyResult) {
                                JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);
                                if ( !verifyResult.isSuccess() ) {
                                    new AsyncErrorDialog(getActivity(),  LanguageDataAdapter.GetInstance().getLocalizeString("joyple_alert_server_status")).show();
                                    return;
                                }

                                JSONObject jsonData = verifyResult.getContent();
                                // A missing "dup_type" reads as 0. Only 2 opens the choose-account
                                // dialog; any other value shows the account-connected error.
                                int dupType = jsonData.optInt("dup_type");
                                if ( dupType == 2) {
                                    showLinkDialog(jsonData);
                                } else {
                                    new AsyncErrorDialog(activity, LanguageDataAdapter.GetInstance().getLocalizeString("errorui_account_connected_label_title")).show();
                                }
                            }
                        });
                    } else {
                        // Information-only dialog; its button has an empty handler, so pressing it
                        // changes no state.
                        new JoypleDialog.Builder(getActivity())
                                .setTitle(LanguageDataAdapter.GetInstance().getLocalizeString("alert_duplication_account_head_label_title"))
                                .setMainContent(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_account_connected_label_title"))
                                .setPositiveButton(null, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {

                                }
                                }).create().show();
                    }
                } else {
                    // Sets result code 15019 on the activity, with the error code and message in a
                    // bundle under the "error" extra, then finishes.
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("errorCode", result.getErrorCode());
                    bundle.putString("errorMsg", result.getErrorMessage());
                    intent.putExtra("error", bundle);

                    getActivity().setResult(15019, intent);
                    getActivity().finish();
                }
            }else{
                // Guest mode has no duplicate-account flow, so the error is only shown.
                new AsyncErrorDialog(getActivity(), LanguageDataAdapter.GetInstance().getLocalizeString("errorui_account_connected_label_title")).show();
            }
        }
        else {
            // Any other error code shows the generic server-status dialog.
            ret = false;
            new AsyncErrorDialog(getActivity(), LanguageDataAdapter.GetInstance().getLocalizeString("joyple_alert_server_status")).show();
        }
        return ret;
    }

    /**
     * Shows the duplicate-account dialog; confirming ends the activity with the server's JSON,
     * cancelling only closes the dialog.
     */
    private void showLinkDialog(final JSONObject jsonData) {
        LanguageDataAdapter adapter = LanguageDataAdapter.GetInstance();

        JoypleDialog.Builder confirmDialogBuilder = new JoypleDialog.Builder(getActivity())
                .setTitle(adapter.getLocalizeString("alert_duplication_account_head_label_title"));

        // Joins three localized strings with one newline after the first and a blank line after
        // the second.
        String content = adapter.getLocalizeString("alert_duplication_account_guide_label_text");
        content += "\n";

        content += adapter.getLocalizeString("alert_duplication_account_select_label_text");
        content += "\n\n";

        content += adapter.getLocalizeString("alert_duplication_account_small_guide_label_text");
        confirmDialogBuilder.setMainContent(content);

        // Both buttons pass null as their label.
        confirmDialogBuilder.setPositiveButton(null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent();
                // The whole server response is passed back as a JSON string, or an empty string if
                // it is null.
                intent.putExtra("data", jsonData == null ? "" : jsonData.toString());

                // Result code 15009 with the "data" extra is the only way this dialog reports a
                // choice; the activity finishes right after.
                getActivity().setResult(15009, intent);
                getActivity().finish();
            }
        }).setNegativeButton(null, new DialogInterface.OnClickListener() {
            // Empty handler: cancelling leaves the account and this screen unchanged.
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }
}
