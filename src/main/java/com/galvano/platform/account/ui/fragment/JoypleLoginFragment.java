/*
 * Login screen that offers sign-in through external providers, a guest account, or email and
 * password, and reports the outcome to the hosting activity as a result code. onCreateView binds
 * the views, fills localized labels, registers a status callback that onDestroyView removes, and
 * then calls init to wire clicks and show only the provider rows that are available. Provider taps
 * go through loginWithType and email submissions through requestJoypleLoginAPI, and both end in
 * mAuthorizationCallback, which clears the loading state and turns the result into an activity
 * result or an on-screen retry. The register flow and the status callback share
 * mbIsClickJoypleRegister so that the policy screen opened for registration does not hide this
 * view.
 */
package com.galvano.platform.account.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.LockableScrollView;
import com.galvano.platform.account.ui.view.JoypleEmailLoginView;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.JoypleStatusManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.AsyncErrorDialog;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.List;

public class JoypleLoginFragment extends BaseFragment {
	private static String TAG = JoypleUtil.GetClassTagName(JoypleLoginFragment.class);

	private LockableScrollView mMainScroll;

	/**
	 * Outer rows whose visibility init sets per provider; the mBtn fields below are the views
	 * inside them that take the clicks.
	 */
	private RelativeLayout mLayoutGoogle;
	private RelativeLayout mLayoutFacebook;
	private RelativeLayout mLayoutApple;
	private RelativeLayout mLayoutVtc;
	private RelativeLayout mLayoutGuest;

	private RelativeLayout mBtnGoogle;
	private RelativeLayout mBtnFacebook;
	private RelativeLayout mBtnEmail;
	private RelativeLayout mBtnApple;
	private RelativeLayout mBtnVtc;
	private RelativeLayout mBtnGuest;


	/**
	 * Created only once per fragment instance, so the same listener survives view recreation; init
	 * rebinds it to each new rootView.
	 */
	private JoypleEmailLoginView mJoypleEmailLoginView = null;
	
	/**
	 * Set just before the register flow opens the policy UI, and cleared by mJoypleStatusCallback
	 * on the next JOYPLE_POLICY_SHOW.
	 */
	private boolean mbIsClickJoypleRegister = false;

	/**
	 * Sets the fragment type and the layout resource name before onCreateView runs.
	 */
	public JoypleLoginFragment()
	{
		fragmentType = FragmentType.JOYPLE_LOGIN;
		layoutId = JR.layout("fragment_joyple_login");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// If the base class produced no view, the fragment finishes and returns null rather than
		// failing on the findViewById calls below.
		if(rootView == null)
		{
			finish();
			return null;
		}

		mMainScroll = (LockableScrollView) rootView.findViewById(JR.id("joyple_login_scroll"));

		mLayoutGoogle = rootView.findViewById(JR.id("joyple_login_google_layout"));
		mLayoutFacebook = rootView.findViewById(JR.id("joyple_login_facebook_layout"));
		mLayoutApple = rootView.findViewById(JR.id("joyple_login_apple_layout"));
		mLayoutVtc = rootView.findViewById(JR.id("joyple_login_vtc_layout"));
		mLayoutGuest = rootView.findViewById(JR.id("joyple_login_guest_layout"));

		mBtnGoogle = rootView.findViewById(JR.id("joyple_login_google_btn"));
		mBtnFacebook = rootView.findViewById(JR.id("joyple_login_facebook_btn"));
		mBtnEmail = rootView.findViewById(JR.id("joyple_login_email_btn"));
		mBtnApple = rootView.findViewById(JR.id("joyple_login_apple_btn"));
		mBtnVtc = rootView.findViewById(JR.id("joyple_login_vtc_btn"));
		mBtnGuest = rootView.findViewById(JR.id("joyple_login_guest_btn"));

		// Each label is looked up by its localization key; headerText is reused for all five
		// labels, and the VTC row gets no label here.
		TextView headerText = rootView.findViewById(JR.id("joyple_sign_in_google"));
		String localizeString = LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_sign_in_google");
		headerText.setText(localizeString);

		headerText = rootView.findViewById(JR.id("joyple_sign_in_facebook"));
		localizeString = LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_sign_in_facebook");
		headerText.setText(localizeString);

		headerText = rootView.findViewById(JR.id("joyple_sign_in_email"));
		localizeString = LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_sign_in_email");
		headerText.setText(localizeString);

		headerText = rootView.findViewById(JR.id("joyple_sign_in_apple"));
		localizeString = LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_sign_in_apple");
		headerText.setText(localizeString);

		headerText = rootView.findViewById(JR.id("joyple_sign_in_guest"));
		localizeString = LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_sign_in_guest");
		headerText.setText(localizeString);

		// Paired with the removal in onDestroyView, so status events reach this fragment only
		// while its view exists.
		JoypleStatusManager.GetInstance().addStatusCallback(mJoypleStatusCallback);
		
		init();
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		JoypleStatusManager.GetInstance().removeStatusCallback(mJoypleStatusCallback);
	}

	private void init(){
		mMainScroll.setScrollingEnabled(true);

		mBtnGoogle.setOnClickListener(mOnClickListener);
		mBtnFacebook.setOnClickListener(mOnClickListener);
		mBtnEmail.setOnClickListener(mOnClickListener);
		mBtnApple.setOnClickListener(mOnClickListener);
		mBtnVtc.setOnClickListener(mOnClickListener);
		mBtnGuest.setOnClickListener(mOnClickListener);

		if(null == mJoypleEmailLoginView){
			mJoypleEmailLoginView = new JoypleEmailLoginView(getActivity(), new JoypleEmailLoginView.JoypleEmailLisener() {
				@Override
				public void result(String userName, String password) {
					requestJoypleLoginAPI(userName, password);
				}

				@Override
				public void onClick(JoypleEmailLoginView.JoypleEmailClickEvent event) {
					// Only REGISTER_N_ENROLL leads to registration; every other event from the
					// email view opens the find-password screen.
					if(event == JoypleEmailLoginView.JoypleEmailClickEvent.REGISTER_N_ENROLL) {
						// EULA consent is reset before every registration attempt, whether or not
						// the policy UI is shown.
						Joyple.getInstance().setAllowedEULA(false);
						// When the EULA step is ignored, registration opens directly without the
						// policy UI or a progress indicator.
						if(Joyple.getInstance().isIgnoreEURA()) {
							JoypleRegisterNEnrollFragment registerNEnrollFragment = new JoypleRegisterNEnrollFragment();
							registerNEnrollFragment.setFragmentType(FragmentType.JOYPLE_REGISTER);
							fragmentAware.fragmentSwitch(registerNEnrollFragment);
						} else {
							// Must be set before showSelectPolicyUI, so that the
							// JOYPLE_POLICY_SHOW status it triggers does not make the main view
							// invisible.
							mbIsClickJoypleRegister = true;
							JoypleLoadingManager.GetInstance().showProgress(getActivity());
							JoyplePolicyManager.GetInstance().showSelectPolicyUI(getActivity(), new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
								@Override
								public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
									JoypleLoadingManager.GetInstance().hideProgress(getActivity());
									// On failure, an error dialog with code -521 is shown on the
									// UI thread and the screen stays as it is; on success, the
									// main view is made visible again and registration opens.
									if(!result.isSuccess()) {
										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												new AsyncErrorDialog(getActivity()).show(-521);
											}
										});
									} else {
										setMainVisibility(View.VISIBLE);
										JoypleRegisterNEnrollFragment registerNEnrollFragment = new JoypleRegisterNEnrollFragment();
										registerNEnrollFragment.setFragmentType(FragmentType.JOYPLE_REGISTER);
										fragmentAware.fragmentSwitch(registerNEnrollFragment);
									}
								}
							});
						}
					} else {
						JoypleFindPasswordFragment findPasswordFragment = new JoypleFindPasswordFragment();
						fragmentAware.fragmentSwitch(findPasswordFragment);
					}
				}
			});
		}

		mJoypleEmailLoginView.init(rootView);
		
		// The guest row is hidden only when game info disables it; otherwise it keeps its layout
		// visibility.
		if(!JoypleGameInfoManager.GetInstance().isActiveGuestTypeInLoginUI())
			mLayoutGuest.setVisibility(View.GONE);

		// All provider rows start hidden, and the loop shows only those whose type appears in the
		// provider list, so a provider missing from the list stays hidden and the email row is
		// never touched.
		mLayoutGoogle.setVisibility(View.GONE);
		mLayoutFacebook.setVisibility(View.GONE);
		mLayoutApple.setVisibility(View.GONE);
		mLayoutVtc.setVisibility(View.GONE);
		
		List<IIdpAuthInfo> authInfoList = Joyple.getInstance().getIAuthProviders();
		for(IIdpAuthInfo authInfo : authInfoList) {
			// Null entries in the provider list are skipped; the VTC row additionally needs
			// getVTCEnabled to be true.
			if( authInfo != null ) {
				AuthType authType = authInfo.getAuthType();
				if(authType == AuthType.GOOGLE) {
					mLayoutGoogle.setVisibility(View.VISIBLE);
				}else if(authType == AuthType.FACEBOOK) {
					mLayoutFacebook.setVisibility(View.VISIBLE);
				}else if(authType == AuthType.APPLE) {
					mLayoutApple.setVisibility(View.VISIBLE);
				}else if (authType == AuthType.VTC) {
					if(JoypleGameInfoManager.GetInstance().getVTCEnabled())
						mLayoutVtc.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Sets clickability for the Google, Facebook, email and Apple buttons; the click handler
	 * disables them while a provider login runs, and the error path turns them back on.
	 */
	private void setBtnEnable(boolean state) {
		mBtnGoogle.setClickable(state);
		mBtnFacebook.setClickable(state);
		mBtnEmail.setClickable(state);
		mBtnApple.setClickable(state);
	}

	/**
	 * Shows a blocking progress indicator and logs in with email; on failure the error code is
	 * first passed to the email view on the UI thread, then every result goes to
	 * mAuthorizationCallback, which hides the progress and finishes or retries.
	 */
	private void requestJoypleLoginAPI(String userID , String passWord) {

		JoypleLoadingManager.GetInstance().showProgress(getActivity(), true);

		Joyple.getInstance().loginWithEmail(getActivity(), userID, passWord, new IJoypleResultCallback<Void>() {
			@Override
			public void onResult(final JoypleResult<Void> result) {
				if(!result.isSuccess())
				{
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mJoypleEmailLoginView.setResultInfo(result.getErrorCode());
						}
					});
				}

				mAuthorizationCallback.onResult(result);
			}
		});
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// The email button starts no login itself; it hands over to the email view and returns
			// before the sync flag is taken.
			if(id == mBtnEmail.getId())
			{
				mJoypleEmailLoginView.onClickEmail();
				return;
			}

			// When flagStartSync returns false, the tap is ignored and the buttons and progress
			// state stay unchanged.
			if( fragmentAware.flagStartSync() == false )
				return;

			setBtnEnable(false);
			JoypleLoadingManager.GetInstance().setRunJoypleUI(true);
			JoypleLoadingManager.GetInstance().showProgress(getActivity(), true);

			// GOOGLE is the fallback if the tapped view matches none of the buttons below.
			AuthType type = AuthType.GOOGLE;
			if (id == mBtnGoogle.getId()) {
				type = AuthType.GOOGLE;
			} else if (id == mBtnFacebook.getId()) {
				type = AuthType.FACEBOOK;
			} else if (id == mBtnApple.getId()) {
				type = AuthType.APPLE;
			} else if (id == mBtnVtc.getId()) {
				type = AuthType.VTC;
			} else if (id == mBtnGuest.getId()) {
				type = AuthType.GUEST;
			}

			Joyple.getInstance().loginWithType(getActivity(), type, mAuthorizationCallback);
		}
	};

	/**
	 * Shared completion for provider and email logins; progress, the run flag and the sync flag
	 * are always released first, so a failed login leaves the UI free to retry.
	 */
	private IJoypleResultCallback<Void> mAuthorizationCallback = new IJoypleResultCallback<Void>() {
		@Override
		public void onResult(final JoypleResult<Void> result) {
			JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);
			JoypleLoadingManager.GetInstance().setRunJoypleUI(false);
			fragmentAware.flagEndSync();

			if( result.isSuccess() == false ) {
				JoypleLogger.d(TAG + "authorizationCallback, callback() , errorCode:%d, errorMsg : %s",	result.getErrorCode(), result.getErrorMessage());
				// Error -517 finishes with result 15018, and the withdrawn-user code finishes with
				// 15012 plus error_code and error_msg extras; any other error re-enables the
				// buttons and restores the main view on the UI thread.
				if (result.getErrorCode() == -517) {
					getActivity().setResult(15018);
					finish();
				} else if (result.getErrorCode() == JoypleException.LOGIN_WITHDRAW_USER_CODE) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("error_code", result.getErrorCode());
					resultIntent.putExtra("error_msg", result.getErrorMessage());
					getActivity().setResult(15012, resultIntent);
					finish();
				} else {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setBtnEnable(true);
							finishLoginActivityByLoginError(result);
							setMainVisibility(View.VISIBLE);
						}
					});
				}
				// Returning here keeps failures from reaching the success result below.
				return;
			}


			// On success the activity result is 15010; an exception from setResult or finish is
			// only printed, and the fragment then stays open.
			try {
				getActivity().setResult(15010);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Only JOYPLE_POLICY_SHOW is handled; every other status is ignored.
	 */
	private JoypleStatusManager.IStatusCallback mJoypleStatusCallback = new JoypleStatusManager.IStatusCallback() {
		@Override
		public void notityStatus(JoypleStatusManager.Status status) {
			if (status == JoypleStatusManager.Status.JOYPLE_POLICY_SHOW) {
				// Policy UI opened from the register button keeps the main view visible once
				if (mbIsClickJoypleRegister) {
					mbIsClickJoypleRegister = false;
					return;
				}
				// A policy screen that was not opened by the register button hides the main view;
				// it is shown again only by the register success path or the login error path.
				setMainVisibility(View.INVISIBLE);
			} 
		}
	};

}
