/*
 * Runs an email and password login panel inside a JoypleActivity. init binds the widgets under a
 * root view, sets localized labels, pre-fills the saved email and attaches the listeners; the
 * panel's visibility comes from mEmailVisible, which starts as GONE until onClickEmail reveals it.
 * Text watchers switch the login button and its disabled overlay as the fields change. The login
 * button and the keyboard Done action both run isValidateEmail and then isValidatePassword, and
 * they pass the pair to the listener's result only when both checks pass. setResultInfo turns an
 * error code from the login attempt back into error text, cleared fields and focus. init must run
 * before any other method, because the listeners, onClickEmail and setResultInfo all use the
 * fields it assigns.
 */
package com.galvano.platform.account.ui.view;

import android.app.Activity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.ui.common.JoypleActivity;
import com.galvano.platform.account.ui.custom.BackPressEditText;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.utils.JoypleUtil;

public class JoypleEmailLoginView {
	private RelativeLayout mLayoutEmailContext;
	private RelativeLayout mBtnRegister;
	private RelativeLayout mBtnFindPassword;
	private RelativeLayout mBtnLogin;
	private RelativeLayout mBtnDisableLogin;
	private TextView mTxtFindPassword;
	private TextView mTxtRegister;
	private TextView mTxtEmailError;
	private TextView mTxtEmailPasswordError;
	private TextView mTxtEmail;
	private TextView mTxtPassword;
	private View mLineEmail;
	private View mLinePassword;
	private BackPressEditText mEditEmail;
	private BackPressEditText mEditPassword;
	private JoypleActivity mMainActivity;
	/**
	 * Panel visibility that init applies. It starts as GONE and onClickEmail sets it to VISIBLE,
	 * so a later call to init keeps an already revealed panel visible.
	 */
	private int mEmailVisible = View.GONE;

	/**
	 * Events passed to the listener's onClick: the register button sends REGISTER_N_ENROLL and the
	 * forgot-password button sends FIND_EMAIL.
	 */
	public enum JoypleEmailClickEvent {
		REGISTER_N_ENROLL, FIND_EMAIL
	}

	/**
	 * Callback for the host. onClick reports register and forgot-password taps, and result
	 * receives the email and password only after both validators have passed.
	 */
	public interface JoypleEmailLisener {
		public void onClick(JoypleEmailClickEvent event);

		public void result(String email, String password);
	}

	private JoypleEmailLisener mEmailListener;

	/**
	 * The activity must be a JoypleActivity, or the cast throws ClassCastException. Showing and
	 * hiding the soft keyboard is handed off to it.
	 */
	public JoypleEmailLoginView(Activity activity, JoypleEmailLisener emailListener) {
		mMainActivity = (JoypleActivity) activity;
		mEmailListener = emailListener;
	}

	public void init(View topView) {
		mLayoutEmailContext = (RelativeLayout) topView.findViewById(JR.id("joyple_email_contents_area"));

		mBtnRegister = (RelativeLayout) topView.findViewById(JR.id("joyple_email_register_btn"));
		mBtnFindPassword = (RelativeLayout) topView.findViewById(JR.id("joyple_email_forgot_password_btn"));
		mBtnLogin = (RelativeLayout) topView.findViewById(JR.id("joyple_email_login_try_btn"));
		mBtnDisableLogin = (RelativeLayout) topView.findViewById(JR.id("joyple_email_login_try_disable_btn"));

		TextView loginTryText = (TextView) topView.findViewById(JR.id("joyple_email_login_try_text"));
		loginTryText.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_login_login_top_title"));

		mEditEmail = (BackPressEditText) topView.findViewById(JR.id("joyple_email_account_edit"));
		mEditEmail.setHint(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_enter_your_email_address"));
		mEditPassword = (BackPressEditText) topView.findViewById(JR.id("joyple_email_password_edit"));
		mEditPassword.setHint(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_enter_your_password"));

		mTxtRegister = (TextView) topView.findViewById(JR.id("joyple_email_register_text"));
		mTxtRegister.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_with_email"));

		mTxtFindPassword = (TextView) topView.findViewById(JR.id("joyple_email_forgot_password_text"));
		mTxtFindPassword.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_forgot_passsword"));

		mTxtEmailError = (TextView) topView.findViewById(JR.id("joyple_email_account_error_text"));
		mTxtEmailPasswordError = (TextView) topView.findViewById(JR.id("joyple_email_password_error_text"));

		mTxtEmail = (TextView) topView.findViewById(JR.id("joyple_email_account_text"));
		mTxtEmail.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_email_account"));

		mTxtPassword = (TextView) topView.findViewById(JR.id("joyple_email_password_text"));
		mTxtPassword.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_password"));

		mLineEmail = topView.findViewById(JR.id("joyple_email_account_edit_focus_line"));
		mLinePassword = topView.findViewById(JR.id("joyple_email_password_edit_focus_line"));

		mLineEmail.setVisibility(View.GONE);
		mLinePassword.setVisibility(View.GONE);

		// Applies the stored visibility, so the panel's state follows the latest onClickEmail call
		// rather than the layout default.
		mLayoutEmailContext.setVisibility(mEmailVisible);

		mTxtEmailError.setText("");
		mTxtEmailPasswordError.setText("");

		// Builds the span from the text already set, so this must come after the localized setText
		// calls. The underline covers the full length, and an empty label gives a zero-length
		// span.
		SpannableString contentRegister = new SpannableString(mTxtRegister.getText());
		contentRegister.setSpan(new UnderlineSpan(), 0, contentRegister.length(), 0);
		mTxtRegister.setText(contentRegister);

		SpannableString contentFindPassword = new SpannableString(mTxtFindPassword.getText());
		contentFindPassword.setSpan(new UnderlineSpan(), 0, contentFindPassword.length(), 0);
		mTxtFindPassword.setText(contentFindPassword);

		mTxtEmailError.setVisibility(View.INVISIBLE);
		mTxtEmailPasswordError.setVisibility(View.INVISIBLE);

		// The saved email is set before the text watchers are attached, so no watcher fires here.
		// The login button therefore stays disabled by the call below until either field is
		// edited.
		mEditEmail.setText(JoypleSharedPreferenceManager.getLoginEmail(mMainActivity));

		mBtnRegister.setOnClickListener(onClickListener);
		mBtnFindPassword.setOnClickListener(onClickListener);
		// The touch listener only recolors the label text and returns false, so these taps still
		// reach onClickListener.
		mBtnRegister.setOnTouchListener(onTouchListener);
		mBtnFindPassword.setOnTouchListener(onTouchListener);

		mBtnLogin.setOnClickListener(onClickListener);
		mBtnLogin.setEnabled(false);

		mEditEmail.setOnEditorActionListener(onEditorActionListener);
		mEditPassword.setOnEditorActionListener(onEditorActionListener);

		mEditEmail.setOnFocusChangeListener(onFocusChangeListener);
		mEditPassword.setOnFocusChangeListener(onFocusChangeListener);

		// Enables login when either field has text and disables it only when both are empty. For
		// example, email "a" with an empty password enables the button, and the validators then
		// catch the empty field on submit.
		mEditEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (TextUtils.isEmpty(s.toString())) {
					if (mEditPassword.getText().toString().length() == 0) {
						mBtnLogin.setEnabled(false);
						mBtnDisableLogin.setVisibility(View.VISIBLE);
					} else {
						mBtnLogin.setEnabled(true);
						mBtnDisableLogin.setVisibility(View.GONE);
					}
				} else {
					mBtnLogin.setEnabled(true);
					mBtnDisableLogin.setVisibility(View.GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mEditPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Mirror of the email watcher with the roles swapped. Clearing the password while
				// the email still has text leaves the button enabled.
				if (TextUtils.isEmpty(s.toString())) {
					if (mEditEmail.getText().toString().length() == 0) {
						mBtnLogin.setEnabled(false);
						mBtnDisableLogin.setVisibility(View.VISIBLE);
					} else {
						mBtnLogin.setEnabled(true);
						mBtnDisableLogin.setVisibility(View.GONE);
					}
				} else {
					mBtnLogin.setEnabled(true);
					mBtnDisableLogin.setVisibility(View.GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	/**
	 * Stricter rule than the watchers: both fields need text. For example, lengths 3 and 0 give a
	 * disabled button with the overlay shown.
	 */
	private void settingEnableLoginBtn() {
		int emailCount = mEditEmail.getText().toString().length();
		int passwordCount = mEditPassword.getText().toString().length();
		boolean bEnable = emailCount > 0 && passwordCount > 0;

		mBtnLogin.setEnabled(bEnable);
		mBtnDisableLogin.setVisibility(bEnable ? View.GONE : View.VISIBLE);
	}

	/**
	 * Returning true consumes the IME action, so the keyboard's default move to the next field or
	 * close does not happen and focus stays where the validator put it.
	 */
	private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean bRet = false;
			int id = v.getId();

			if (id == mEditEmail.getId()) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					String email = mEditEmail.getText().toString();
					// On Next, an empty or badly formed email consumes the action, which keeps the
					// cursor in the email field with the error shown. A valid email lets focus
					// move on.
					bRet = !isValidateEmail(email);
				}
			} else if (id == mEditPassword.getId()) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String email = mEditEmail.getText().toString();
					String password = mEditPassword.getText().toString();

					// Short-circuit: if the email fails, the password is not checked, so its error
					// label is left as it was. Unlike the button path, the keyboard is not hidden
					// here before result is called.
					if (!isValidateEmail(email) || !isValidatePassword(password)) {
						bRet = true;
					} else {
						mEmailListener.result(email, password);
					}
				}
			}

			return bRet;
		}
	};

	/**
	 * The focused field shows its underline and an orange label, and losing focus hides the
	 * underline and turns the label gray. Focus requests made by the validators and setResultInfo
	 * pass through here too.
	 */
	private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			int id = v.getId();
			int focusOn = hasFocus ? View.VISIBLE : View.GONE;
			int txtColor = hasFocus ? JR.colorData("JoypleOrangeText") : JR.colorData("JoypleGrayText");

			if (id == mEditEmail.getId()) {
				mLineEmail.setVisibility(focusOn);
				mTxtEmail.setTextColor(txtColor);
			} else if (id == mEditPassword.getId()) {
				mLinePassword.setVisibility(focusOn);
				mTxtPassword.setTextColor(txtColor);
			}
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();

			if (id == mBtnRegister.getId()) {
				mMainActivity.hideSoftKeyboard(mEditEmail);
				mEmailListener.onClick(JoypleEmailClickEvent.REGISTER_N_ENROLL);
			} else if (id == mBtnFindPassword.getId()) {
				mMainActivity.hideSoftKeyboard(mEditEmail);
				mEmailListener.onClick(JoypleEmailClickEvent.FIND_EMAIL);
			} else if (id == mBtnLogin.getId()) {
				String email = mEditEmail.getText().toString();
				String password = mEditPassword.getText().toString();

				// The validators have already shown the error, moved focus and hidden the
				// keyboard, so this just returns. The keyboard is hidden only once both checks
				// pass.
				if (!isValidateEmail(email) || !isValidatePassword(password)) {
					return;
				}

				mMainActivity.hideSoftKeyboard(mEditEmail);

				mEmailListener.result(email, password);
			}
		}
	};

	/**
	 * Gives pressed feedback: orange on press, white on release or cancel. ACTION_CANCEL is
	 * included so the text does not stay orange when a gesture is dropped.
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			int id = v.getId();

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (id == mBtnRegister.getId()) {
						mTxtRegister.setTextColor(JR.colorData("JoypleOrangeText"));
					} else if (id == mBtnFindPassword.getId()) {
						mTxtFindPassword.setTextColor(JR.colorData("JoypleOrangeText"));
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (id == mBtnRegister.getId()) {
						mTxtRegister.setTextColor(JR.colorData("JoypleWhiteText"));
					} else if (id == mBtnFindPassword.getId()) {
						mTxtFindPassword.setTextColor(JR.colorData("JoypleWhiteText"));
					}
					break;
			}
			return false;
		}
	};

	/**
	 * Has side effects as well as the check. On failure it shows the matching error, focuses the
	 * email field, hides the keyboard and returns false. On success it clears and hides the error.
	 */
	private boolean isValidateEmail(String email) {
		if (TextUtils.isEmpty(email)) {
			mTxtEmailError.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_emptyemail_label_title"));
			mTxtEmailError.setVisibility(View.VISIBLE);
			mEditEmail.requestFocus();
			mMainActivity.hideSoftKeyboard(mEditEmail);
			return false;
		}

		if (!JoypleUtil.isValidateEmailAddress(email)) {
			mTxtEmailError.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_invalidemail_label_title"));
			mTxtEmailError.setVisibility(View.VISIBLE);
			// A badly formed address is wiped. That fires the email watcher, which disables login
			// if the password is also empty.
			mEditEmail.setText("");
			mEditEmail.requestFocus();
			mMainActivity.hideSoftKeyboard(mEditEmail);
			return false;
		}

		mTxtEmailError.setText("");
		mTxtEmailError.setVisibility(View.INVISIBLE);
		return true;
	}

	/**
	 * Checks only that the password is non-empty. There is no length or format rule here.
	 */
	private boolean isValidatePassword(String password) {
		if (TextUtils.isEmpty(password)) {
			mTxtEmailPasswordError.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_emptypw_label_title"));
			mTxtEmailPasswordError.setVisibility(View.VISIBLE);
			mEditPassword.requestFocus();
			mMainActivity.hideSoftKeyboard(mEditPassword);
			return false;
		}

		mTxtEmailPasswordError.setText("");
		mTxtEmailPasswordError.setVisibility(View.INVISIBLE);
		return true;
	}

	/**
	 * Reveals the panel and records that in mEmailVisible so a later call to init keeps it
	 * visible. It then focuses the email field and opens the keyboard.
	 */
	public void onClickEmail() {
		mEmailVisible = View.VISIBLE;
		mLayoutEmailContext.setVisibility(mEmailVisible);

		mEditEmail.setFocusable(true);
		mEditEmail.requestFocus();
		mMainActivity.showSoftkeyboard(mEditEmail);
	}

	/**
	 * Maps a login error code to feedback. Each branch resets one or both fields and focuses the
	 * one to retype. Clearing both fields fires both watchers and ends with login disabled and the
	 * overlay visible. The -513 branch and the fallback branch set no message and leave any
	 * earlier error text as it was.
	 */
	public void setResultInfo(int errorCode) {

		if (errorCode == JoypleException.LOGIN_UNREGISTERD_USER_CODE) {// 계정이 없다.
			mTxtEmailError.setVisibility(View.VISIBLE);
			mTxtEmailError.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_findpw_notexist_label_title"));
			mEditEmail.setText("");
			mEditPassword.setText("");
			mEditEmail.requestFocus();
		}

		else if (errorCode == JoypleException.LOGIN_WRONG_PASSWORD_CODE) {// 계정비밀번호 오류
			mTxtEmailPasswordError.setVisibility(View.VISIBLE);
			mTxtEmailPasswordError.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_invalid_account_password"));
			mEditPassword.setText("");
			mEditPassword.requestFocus();
		}

		else if (errorCode == JoypleException.DUPLICATED_EMAIL) {// 이미 존재하는 이메일 입니다.
			mTxtEmailError.setVisibility(View.VISIBLE);
			mTxtEmailError.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_duplemail_label_title"));
			mEditEmail.setText("");
			mEditPassword.setText("");
			mEditEmail.requestFocus();
		}

		else if (errorCode == -513) {

			mEditPassword.setText("");
			mEditPassword.requestFocus();
		} else {
			mEditEmail.setText("");
			mEditPassword.setText("");
			mEditEmail.requestFocus();
		}

	}
}
