/*
 * Runs an email-and-password sign-up screen that either creates a new account and logs in, or adds
 * an email login to an existing account, depending on fragmentType. onCreateView binds and
 * localizes the views, then init() wires the listeners. Both the keyboard Done action and the
 * register button run the same checks in order: email, password, confirmation, and (in Korea only)
 * the policy checkbox. They then call requestJoin or requestAddEmailAccount, whose callbacks
 * either report errors on this screen or close it.
 */
package com.galvano.platform.account.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.BackPressEditText;
import com.galvano.platform.account.ui.custom.LockableScrollView;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.AsyncErrorDialog;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Field and label views are cached as members in onCreateView and then read by every listener, so
 * none of the listeners may fire before onCreateView has finished binding.
 */
public class JoypleRegisterNEnrollFragment extends BaseFragment {
	private static String TAG = JoypleUtil.GetClassTagName(JoypleRegisterNEnrollFragment.class);

	/**
	 * Only read after a successful enroll, to choose between popping back to the previous fragment
	 * (the default) and finishing the activity with a result code; setMainFragmentType must be
	 * called before that point to change it.
	 */
	private FragmentType mMainFragmentType = FragmentType.JOYPLE_ACCOUNT_SETTING;

	private LockableScrollView mScrollView;

	private BackPressEditText mEditEmailNPwd, mEditPwd, mEditPwdConfirm;
	private TextView mTxtEmailNPwd, mTxtEmailPwd, mTxtEmailConfirm;
	private TextView mTxtEmailNPwdErr, mTxtEmailPwdErr, mTxtEmailConfirmErr;
	private View mLineEmailNPwd, mLinePassword, mLineConfirm;

	private RelativeLayout mLayoutPolicy;
	private CheckBox mCheckPolicy;
	private TextView mTxtPolicy;
	private TextView mTxtPolicyErr;

	private RelativeLayout mBtnRegister;
	private RelativeLayout mBtnDisableRegister;

	/**
	 * Starts in register mode; the request methods choose the join flow only while fragmentType is
	 * still JOYPLE_REGISTER, and any other value sends the entered data to the enroll flow.
	 */
	public JoypleRegisterNEnrollFragment() {
		fragmentType = FragmentType.JOYPLE_REGISTER;
		layoutId = JR.layout("fragment_joyple_register_n_enroll");
	}

	public void setMainFragmentType(FragmentType fragmentType) {
		mMainFragmentType = fragmentType;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// A null rootView after the base inflation leaves nothing to bind, so the fragment
		// finishes itself instead of returning a half-built view.
		if (rootView == null) {
			finish();
			return null;
		}

		mScrollView = (LockableScrollView) rootView.findViewById(JR.id("joyple_register_scroll"));

		mEditEmailNPwd = (BackPressEditText) rootView.findViewById(JR.id("joyple_register_email_edit"));
		mEditEmailNPwd.setHint(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_enter_your_email_address"));
		mEditPwd = (BackPressEditText) rootView.findViewById(JR.id("joyple_register_password_edit"));
		mEditPwd.setHint(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_enter_your_password"));
		mEditPwdConfirm = (BackPressEditText) rootView.findViewById(JR.id("joyple_register_confirm_password_edit"));
		mEditPwdConfirm.setHint(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_enter_your_password_again"));

		mTxtEmailNPwd = (TextView) rootView.findViewById(JR.id("joyple_register_account_text"));
		mTxtEmailNPwd.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_email_account"));
		mTxtEmailPwd = (TextView) rootView.findViewById(JR.id("joyple_register_password_text"));
		mTxtEmailPwd.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_password"));
		mTxtEmailConfirm = (TextView) rootView.findViewById(JR.id("joyple_register_confirm_password_text"));
		mTxtEmailConfirm.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_comfirm_password"));

		mTxtEmailNPwdErr = (TextView) rootView.findViewById(JR.id("joyple_register_email_error_text"));
		mTxtEmailPwdErr = (TextView) rootView.findViewById(JR.id("joyple_register_password_error_text"));
		mTxtEmailConfirmErr = (TextView) rootView.findViewById(JR.id("joyple_register_confirm_password_error_text"));

		mLineEmailNPwd = rootView.findViewById(JR.id("joyple_register_email_edit_focus_line"));
		mLinePassword = rootView.findViewById(JR.id("joyple_register_password_edit_focus_line"));
		mLineConfirm = rootView.findViewById(JR.id("joyple_register_confirm_password_edit_focus_line"));

		mLayoutPolicy = (RelativeLayout) rootView.findViewById(JR.id("joyple_register_policy_layout"));
		mCheckPolicy = (CheckBox) rootView.findViewById(JR.id("joyple_register_policy_checkBox"));
		mTxtPolicy = (TextView) rootView.findViewById(JR.id("joyple_register_policy_text"));
		mTxtPolicyErr = (TextView) rootView.findViewById(JR.id("joyple_register_policy_error_text"));

		TextView btnText = (TextView) rootView.findViewById(JR.id("joyple_register_try_btn_text"));
		btnText.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_button_title_next"));
		mBtnRegister = (RelativeLayout) rootView.findViewById(JR.id("joyple_register_try_btn"));
		mBtnDisableRegister = (RelativeLayout) rootView.findViewById(JR.id("joyple_register_try_disable_btn"));

		// init() must run after every findViewById above, because it dereferences each of these
		// fields when it attaches listeners and sets visibility.
		init();

		return rootView;
	}

	/**
	 * Resets the screen to its empty state and attaches the editor, focus, text and click
	 * listeners shared by the three input fields.
	 */
	private void init() {
		// The policy row is hidden by default and only shown for Korea; its error label stays
		// hidden until a failed check or an unchecked box reveals it.
		mLayoutPolicy.setVisibility(View.GONE);
		mTxtPolicyErr.setVisibility(View.GONE);

		mTxtPolicy.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_policy_14"));
		mTxtPolicyErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_register_policy_14"));

		// 약관 체크박스
		if (JoypleGameInfoManager.GetInstance().isKorea()) {
			mLayoutPolicy.setVisibility(View.VISIBLE);
		}

		// Unchecking the box shows the policy error right away, and checking it hides the error
		// again, independently of the submit checks.
		mCheckPolicy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mTxtPolicyErr.setVisibility(View.GONE);
				} else {
					mTxtPolicyErr.setVisibility(View.VISIBLE);
				}
			}
		});

		// The focus underlines start hidden; onFocusChangeListener shows the one belonging to the
		// focused field.
		mLineEmailNPwd.setVisibility(View.GONE);
		mLinePassword.setVisibility(View.GONE);
		mLineConfirm.setVisibility(View.GONE);

		mTxtEmailNPwdErr.setText("");
		mTxtEmailPwdErr.setText("");
		mTxtEmailConfirmErr.setText("");

		// INVISIBLE rather than GONE keeps each error line's space reserved, so showing an error
		// later does not shift the layout.
		mTxtEmailNPwdErr.setVisibility(View.INVISIBLE);
		mTxtEmailPwdErr.setVisibility(View.INVISIBLE);
		mTxtEmailConfirmErr.setVisibility(View.INVISIBLE);

		mEditEmailNPwd.setOnEditorActionListener(onEditorActionListener);
		mEditPwd.setOnEditorActionListener(onEditorActionListener);
		mEditPwdConfirm.setOnEditorActionListener(onEditorActionListener);

		mEditEmailNPwd.setOnFocusChangeListener(onFocusChangeListener);
		mEditPwd.setOnFocusChangeListener(onFocusChangeListener);
		mEditPwdConfirm.setOnFocusChangeListener(onFocusChangeListener);

		// textEditChange 부분: 모든 입력란이 비었을 때만 버튼 비활성화
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The button is disabled only when all three fields are empty. For example,
				// clearing the email while the password holds "a" keeps it enabled, because the
				// else branch checks the other two fields. Typing into any field enables it at
				// once.
				if (TextUtils.isEmpty(s.toString())) {
					if (mEditEmailNPwd.getText().toString().length() == 0 && mEditPwd.getText().toString().length() == 0 && mEditPwdConfirm.getText().toString().length() == 0) {
						mBtnRegister.setEnabled(false);
						mBtnDisableRegister.setVisibility(View.VISIBLE);
					} else {
						mBtnRegister.setEnabled(true);
						mBtnDisableRegister.setVisibility(View.GONE);
					}
				} else {
					mBtnRegister.setEnabled(true);
					mBtnDisableRegister.setVisibility(View.GONE);
				}
			}
		};

		mEditEmailNPwd.addTextChangedListener(textWatcher);
		mEditPwd.addTextChangedListener(textWatcher);
		mEditPwdConfirm.addTextChangedListener(textWatcher);

		mBtnRegister.setOnClickListener(onClickListener);
		// Disabled after the click listener is attached, so the button starts unusable until the
		// TextWatcher sees some input.
		mBtnRegister.setEnabled(false);
	}

	/**
	 * Returning true consumes the IME action, so focus stays on the current field when its value
	 * fails validation; returning false lets the keyboard move to the next field or close as
	 * usual.
	 */
	private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			int viewId = v.getId();

			if (viewId == mEditEmailNPwd.getId()) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					String emailText = mEditEmailNPwd.getText().toString();
					return !isValidateEmail(emailText);
				}
			} else if (viewId == mEditPwd.getId()) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					String passwordText = mEditPwd.getText().toString();
					return !isValidatePwd(passwordText);
				}
			} else if (viewId == mEditPwdConfirm.getId()) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String emailText = mEditEmailNPwd.getText().toString();
					String passwordText = mEditPwd.getText().toString();
					String confirmPwText = mEditPwdConfirm.getText().toString();
					// The || short-circuits, so only the first failing validator runs and moves
					// focus to its field. For example, with an invalid email, the password and
					// confirmation error labels keep whatever state they had before.
					if (!isValidateEmail(emailText) || !isValidatePwd(passwordText) || !isValidatePwdConfirm(passwordText, confirmPwText)) {
						return true;
					}

					// 한국이면서 약관 동의 하지 않으면 에러 표시 후 약관 영역으로 스크롤
					if (JoypleGameInfoManager.GetInstance().isKorea() && !mCheckPolicy.isChecked()) {
						mTxtPolicyErr.setVisibility(View.VISIBLE);
						hideSoftKeyboard(mEditEmailNPwd);
						mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
						return true;
					}

					// The confirmation text is sent as the password; it has just been checked to
					// equal passwordText.
					if (fragmentType == FragmentType.JOYPLE_REGISTER) {
						requestJoin(emailText, confirmPwText);
					} else {
						requestAddEmailAccount(emailText, confirmPwText);
					}
				}
			}

			// Also reached after a request is dispatched, so the Done action still gets its
			// default keyboard handling.
			return false;
		}
	};

	/**
	 * Shared by all three fields. The focused field shows its underline and an orange label, and
	 * the field losing focus reverts to a gray label with no underline.
	 */
	private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Scrolling is re-enabled on every focus change, whichever field is involved.
			mScrollView.setScrollingEnabled(true);

			int viewId = v.getId();
			int visibility = hasFocus ? View.VISIBLE : View.GONE;
			int resColorId = JR.colorData(hasFocus ? "JoypleOrangeText" : "JoypleGrayText");

			if (viewId == mEditEmailNPwd.getId()) {
				mLineEmailNPwd.setVisibility(visibility);
				mTxtEmailNPwd.setTextColor(resColorId);
			} else if (viewId == mEditPwd.getId()) {
				mLinePassword.setVisibility(visibility);
				mTxtEmailPwd.setTextColor(resColorId);
			} else if (viewId == mEditPwdConfirm.getId()) {
				mLineConfirm.setVisibility(visibility);
				mTxtEmailConfirm.setTextColor(resColorId);
			}
		}
	};

	/**
	 * Mirrors the Done path of onEditorActionListener. On an unchecked policy it only shows the
	 * error, without hiding the keyboard or scrolling down.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			if (viewId == mBtnRegister.getId()) {
				String emailText = mEditEmailNPwd.getText().toString();
				String passwordText = mEditPwd.getText().toString();
				String confirmPwText = mEditPwdConfirm.getText().toString();
				if (!isValidateEmail(emailText) || !isValidatePwd(passwordText) || !isValidatePwdConfirm(passwordText, confirmPwText)) {
					return;
				}

				// 한국이면서 약관 동의 하지 않으면 에러 표시
				if (JoypleGameInfoManager.GetInstance().isKorea() && !mCheckPolicy.isChecked()) {
					mTxtPolicyErr.setVisibility(View.VISIBLE);
					return;
				}

				if (fragmentType == FragmentType.JOYPLE_REGISTER) {
					requestJoin(emailText, confirmPwText);
				} else {
					requestAddEmailAccount(emailText, confirmPwText);
				}
			}
		}
	};

	/**
	 * Shows a localized error, moves focus to the email field and hides the keyboard on failure.
	 * On success it clears and hides the error line. Called on each Next, Done and button press,
	 * so the label always reflects the latest check.
	 */
	private boolean isValidateEmail(String emailText) {
		if (TextUtils.isEmpty(emailText)) {
			mTxtEmailNPwdErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_emptyemail_label_title"));
			mTxtEmailNPwdErr.setVisibility(View.VISIBLE);
			mEditEmailNPwd.requestFocus();

			hideSoftKeyboard(mTxtEmailNPwdErr);
			return false;
		} else if (!JoypleUtil.isValidateEmailAddress(emailText)) {
			mTxtEmailNPwdErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_invalidemail_label_title"));
			mTxtEmailNPwdErr.setVisibility(View.VISIBLE);
			// Clearing the field fires the TextWatcher, which disables the button again if the
			// other two fields are also empty.
			mEditEmailNPwd.setText("");
			mEditEmailNPwd.requestFocus();

			hideSoftKeyboard(mTxtEmailNPwdErr);
			return false;
		}

		mTxtEmailNPwdErr.setText("");
		mTxtEmailNPwdErr.setVisibility(View.INVISIBLE);
		return true;
	}

	/**
	 * Same pattern as isValidateEmail for the password field: an empty value keeps the text, while
	 * a value rejected by JoypleUtil.isValidatePassword is cleared before focus returns to the
	 * field.
	 */
	private boolean isValidatePwd(String pwText) {
		if (TextUtils.isEmpty(pwText)) {
			mTxtEmailPwdErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_emptypw_label_title"));
			mTxtEmailPwdErr.setVisibility(View.VISIBLE);
			mEditPwd.requestFocus();

			hideSoftKeyboard(mTxtEmailPwdErr);
			return false;
		} else if (!JoypleUtil.isValidatePassword(pwText)) {
			mTxtEmailPwdErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_invalidpw_label_title"));
			mTxtEmailPwdErr.setVisibility(View.VISIBLE);
			mEditPwd.setText("");
			mEditPwd.requestFocus();

			hideSoftKeyboard(mTxtEmailPwdErr);
			return false;
		}

		mTxtEmailPwdErr.setText("");
		mTxtEmailPwdErr.setVisibility(View.INVISIBLE);
		return true;
	}

	/**
	 * Compares the confirmation with the password text exactly, including case. Both come from
	 * getText().toString(), so neither is null here.
	 */
	private boolean isValidatePwdConfirm(String passwordText, String confirmPwText) {
		if (TextUtils.isEmpty(confirmPwText)) {
			mTxtEmailConfirmErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_emptypw_label_title"));
			mTxtEmailConfirmErr.setVisibility(View.VISIBLE);
			mEditPwdConfirm.requestFocus();

			hideSoftKeyboard(mTxtEmailConfirmErr);
			return false;
		} else if (!passwordText.equals(confirmPwText)) {
			mTxtEmailConfirmErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_login_differpw_label_title"));
			mTxtEmailConfirmErr.setVisibility(View.VISIBLE);
			mEditPwdConfirm.setText("");
			mEditPwdConfirm.requestFocus();

			hideSoftKeyboard(mTxtEmailConfirmErr);
			return false;
		}

		mTxtEmailConfirmErr.setText("");
		mTxtEmailConfirmErr.setVisibility(View.INVISIBLE);
		return true;
	}

	/**
	 * Empties all three fields and puts focus and the keyboard on the email field; error labels
	 * are left untouched so the caller can set one afterwards.
	 */
	private void initAccountsField() {
		mEditEmailNPwd.setText("");
		mEditPwd.setText("");
		mEditPwdConfirm.setText("");
		mEditEmailNPwd.requestFocus();
		showSoftkeyboard(mEditEmailNPwd);
	}

	/**
	 * 회원 가입 후 로그인 처리
	 */
	private void requestJoin(String emailText, String confirmPwText) {
		// The progress indicator shown here is hidden first thing in the callback, on both success
		// and failure.
		JoypleLoadingManager.GetInstance().showProgress(getActivity(), true);

		Joyple.getInstance().loginWithJoin(
				getActivity(), emailText, confirmPwText, new IJoypleResultCallback<Void>() {
					@Override
					public void onResult(JoypleResult<Void> result) {
						JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);

						// On failure the fields are cleared first, so the duplicate-email label
						// set afterwards is the only hint left. Any other error code gets a
						// generic dialog instead.
						if (!result.isSuccess()) {
							setMainVisibility(View.VISIBLE);
							JoypleLogger.i(TAG + "callJoinAPI() - onException:%s", result.getErrorMessage());
							initAccountsField();
							if (result.getErrorCode() == JoypleException.DUPLICATED_EMAIL) {
								mTxtEmailNPwdErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_duplemail_label_title"));
								mTxtEmailNPwdErr.setVisibility(View.VISIBLE);
							} else {
								new AsyncErrorDialog(getActivity(), LanguageDataAdapter.GetInstance().getLocalizeString("alert_enroll_unknown_label_title")).show();
							}
						} else {
							// On success the activity result is set before finishing, so the
							// caller receives this code when the screen closes.
							getActivity().setResult(15011);
							finish();
						}
					}
		});
	}

	/**
	 * Adds the email and password to the current account. On success it refreshes the profile
	 * before leaving the screen, and on failure it keeps the user here with an error.
	 */
	private void requestAddEmailAccount(String emailText, String confirmPwText) {
		JoypleLoadingManager.GetInstance().showProgress(getActivity(), true);
		Profile.requestEnrollAccount(
				getActivity(), emailText, confirmPwText, new IJoypleResultCallback<Void>() {
				@Override
				public void onResult(JoypleResult<Void> result) {
					JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);
	
					if (!result.isSuccess()) {
						// Error code -137 gets the same duplicate-email label that requestJoin
						// shows for DUPLICATED_EMAIL, but the typed values are kept and focus
						// returns to the email field.
						if (result.getErrorCode() == -137) {
							mTxtEmailNPwdErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_duplemail_label_title"));
							mTxtEmailNPwdErr.setVisibility(View.VISIBLE);
							mEditEmailNPwd.requestFocus();
							showSoftkeyboard(mEditEmailNPwd);
						} else {
							// Any other failure clears all fields before showing the generic error
							// dialog.
							initAccountsField();
							new AsyncErrorDialog(getActivity(), LanguageDataAdapter.GetInstance().getLocalizeString("alert_enroll_unknown_label_title")).show();
						}
					} else {
						// The profile is requested through the inherited activity field, not
						// getActivity(), and navigation waits for that second callback.
						com.galvano.platform.Joyple.User.RequestProfile(activity, new IJoypleResultCallback<JoypleProfile>() {

							@Override
							public void onResult(JoypleResult<JoypleProfile> result) {
								JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);
	
								// A failed profile request returns silently, leaving the user on
								// this screen even though the enroll call succeeded.
								if (!result.isSuccess()) {
									return;
								}
	
								// Within account settings the fragment stack is popped. Otherwise
								// the activity finishes with its own result code, distinct from
								// the one requestJoin sets.
								if (mMainFragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING) {
									fragmentAware.fragmentPushBack();
								} else {
									getActivity().setResult(15010);
									finish();
								}
							}
						});
					}
				}
		});
	}
}
