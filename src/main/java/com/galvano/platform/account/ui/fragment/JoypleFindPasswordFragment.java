/*
 * Collects an email address and requests a password reset, using one class in two modes chosen by
 * fragmentType. The constructor sets input mode. After a successful request, a new instance is
 * given the finished type and switched in through fragmentAware, and it shows a "sent" message. In
 * input mode the next button stays disabled until the text watcher sees a valid address. Both a
 * next click and the keyboard's done action run isValidateEmail and then callPasswordFindAPI.
 * Failures go through handleFindPasswordError, which shows an inline error or a dialog depending
 * on the code. A separate underlined link opens the customer-service UI.
 */
package com.galvano.platform.account.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.BackPressEditText;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.utils.AsyncErrorDialog;
import com.galvano.platform.common.utils.JoypleUtil;

public class JoypleFindPasswordFragment extends BaseFragment {

	private RelativeLayout mLayoutSendArea;
	private RelativeLayout mLayoutFinish;
	private RelativeLayout mBtnNext;
	private RelativeLayout mBtnDisableNext;

	private BackPressEditText mEditEmail;
	private View mLineEmail;
	private TextView mTxtEmail;
	private TextView mTxtEmailError;

	private TextView mTxtCustomer;

	public JoypleFindPasswordFragment() {
		super();
		this.fragmentType = FragmentType.JOYPLE_FIND_PASSWORD;
		this.layoutId = JR.layout("fragment_joyple_find_password");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// With no root view the fragment closes itself before any view lookups can dereference
		// null.
		if (this.rootView == null) {
			this.finish();
			return null;
		}

		mLayoutSendArea = (RelativeLayout) rootView.findViewById(JR.id("joyple_find_password_contents_send_area"));
		mLayoutFinish = (RelativeLayout) rootView.findViewById(JR.id("joyple_find_send_finish"));
		mBtnNext = (RelativeLayout) rootView.findViewById(JR.id("joyple_find_password_next_btn"));
		mBtnDisableNext = (RelativeLayout) rootView.findViewById(JR.id("joyple_find_password_next_disable_btn"));

		mEditEmail = (BackPressEditText) rootView.findViewById(JR.id("joyple_find_password_email_edit"));
		mEditEmail.setHint(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_enter_your_email_address"));
		mLineEmail = rootView.findViewById(JR.id("joyple_find_password_email_edit_focus_line"));
		mTxtEmail = (TextView) rootView.findViewById(JR.id("joyple_find_password_email_text"));
		mTxtEmail.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_email_account"));
		mTxtEmailError = (TextView) rootView.findViewById(JR.id("joyple_find_password_email_error_text"));

		mTxtCustomer = (TextView) rootView.findViewById(JR.id("joyple_find_password_customer_btn"));
		mTxtCustomer.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_see_more_game_customer_support"));

		// These labels are filled once here and are not touched again by init or the listeners.
		TextView guideText = (TextView) rootView.findViewById(JR.id("joyple_find_password_guide_text"));			
		guideText.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_forgot_passsword_temporary_password_send"));
		
		TextView nextText = (TextView) rootView.findViewById(JR.id("joyple_find_password_next_text"));			
		nextText.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_button_title_next"));
		
		TextView finishText = (TextView) rootView.findViewById(JR.id("joyple_find_send_finish_text"));			
		finishText.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_forgot_passsword_temporary_password_sent"));				
		
		
		
		// init relies on every view bound above, including the fragment type, so it runs last.
		init();

		return rootView;
	}

	private void init() {
		mTxtEmailError.setVisibility(View.GONE);

		SpannableString content = new SpannableString(mTxtCustomer.getText());
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		mTxtCustomer.setText(content);

		mBtnNext.setOnClickListener(this.onClickListener);
		mTxtCustomer.setOnClickListener(this.onClickListener);

		// The mode is read here, so the finished type has to be set before the view is created;
		// callPasswordFindAPI does this before switching. In finished mode the form is hidden and
		// next is enabled so it acts as a back button.
		if (this.fragmentType == FragmentType.JOYPLE_FIND_PASSWROD_FINISHED) {
			mLayoutSendArea.setVisibility(View.GONE);
			mLayoutFinish.setVisibility(View.VISIBLE);
			mBtnNext.setEnabled(true);
			mBtnDisableNext.setVisibility(View.GONE);
		} else {
			mLayoutSendArea.setVisibility(View.VISIBLE);
			mLayoutFinish.setVisibility(View.GONE);
			// Input mode starts with next disabled and the disabled-style button shown. The text
			// watcher below is the only place that changes this while the user types.
			mBtnNext.setEnabled(false);
			mBtnDisableNext.setVisibility(View.VISIBLE);
		}

		// Returning false keeps the click listener working; the listener only swaps the link color
		// between orange on press and white on release or cancel.
		mTxtCustomer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mTxtCustomer.setTextColor(JR.colorData("JoypleOrangeText"));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mTxtCustomer.setTextColor(JR.colorData("JoypleWhiteText"));
					break;
				}
				return false;
			}
		});

		// The button state is recomputed on every edit. For example, clearing the field gives an
		// empty string, which disables next and shows the disabled button.
		mEditEmail.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String email = s.toString();
				if (!TextUtils.isEmpty(email) && JoypleUtil.isValidateEmailAddress(email)) {
					mBtnNext.setEnabled(true);
					mBtnDisableNext.setVisibility(View.GONE);
				} else {
					mBtnNext.setEnabled(false);
					mBtnDisableNext.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mEditEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// For an invalid address, returning true marks the done action as handled and
				// stops there. A valid address sends the request and returns false, so the default
				// done handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String email = mEditEmail.getText().toString();
					if (!isValidateEmail(email)) {
						return true;
					}

					callPasswordFindAPI(email);
				}
				return false;
			}
		});

		mEditEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// While focused, the underline is shown and the label turns orange; otherwise the
				// underline is hidden and the label is gray.
				int visible = hasFocus ? View.VISIBLE : View.GONE;
				int color = hasFocus ? JR.colorData("JoypleOrangeText") : JR.colorData("JoypleGrayText");

				mLineEmail.setVisibility(visible);
				mTxtEmail.setTextColor(color);
			}
		});
	}

	/**
	 * One listener serves both the next button and the support link, telling them apart by view
	 * id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();

			if (id == mBtnNext.getId()) {

				// In finished mode, next only navigates back and does no validation.
				if (fragmentType == FragmentType.JOYPLE_FIND_PASSWROD_FINISHED) {
					back();
					return;
				}

				String email = mEditEmail.getText().toString();
				// isValidateEmail already shows its own error message, so an invalid address just
				// stops here.
				if (!isValidateEmail(email)) {
					return;
				}

				callPasswordFindAPI(email);

			} else if (id == mTxtCustomer.getId()) {
				// The callback is empty, so the result of the customer-service screen is ignored.
				Joyple.getInstance().showCustomerServiceByUI(JoypleFindPasswordFragment.this.getActivity(), new IJoypleResultCallback<Void>() {

					@Override
					public void onResult(JoypleResult<Void> result) {

					}
				});
			}
		}
	};

	/**
	 * Two checks run in order: empty input, then address format. Each failure sets an error
	 * message, requests focus and hides the keyboard. Only a format failure clears the field.
	 */
	private boolean isValidateEmail(String email) {

		if (TextUtils.isEmpty(email)) {
			mTxtEmailError.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_emptyemail_label_title"));
			mTxtEmailError.setVisibility(View.VISIBLE);
			mEditEmail.requestFocus();

			hideSoftKeyboard(mEditEmail);

			return false;
		}

		if (!JoypleUtil.isValidateEmailAddress(email)) {
			mTxtEmailError.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_invalidemail_label_title"));
			mTxtEmailError.setVisibility(View.VISIBLE);
			// Clearing the text fires the text watcher, which disables next again.
			mEditEmail.setText("");
			mEditEmail.requestFocus();

			hideSoftKeyboard(mEditEmail);

			return false;
		}

		mTxtEmailError.setVisibility(View.GONE);

		return true;
	}

	private void callPasswordFindAPI(String email) {

		// The keyboard is hidden before the progress indicator appears. On both paths, progress is
		// hidden first thing in the callback.
		hideSoftKeyboard(mEditEmail);

		JoypleLoadingManager.GetInstance().showProgress(this.getActivity(), true);
		Profile.requestFindPassword(this.activity, email, new IJoypleResultCallback<Void>() {

			@Override
			public void onResult(JoypleResult<Void> result) {

				JoypleLoadingManager.GetInstance().hideProgress(JoypleFindPasswordFragment.this.getActivity(), true);

				// On success a new instance is created and set to finished mode before
				// fragmentSwitch, so its init sees that mode. The early return skips the error
				// handling.
				if (result.isSuccess()) {
					JoypleFindPasswordFragment fragmentPasswordFinish = new JoypleFindPasswordFragment();
					fragmentPasswordFinish.setFragmentType(FragmentType.JOYPLE_FIND_PASSWROD_FINISHED);
					JoypleFindPasswordFragment.this.fragmentAware.fragmentSwitch(fragmentPasswordFinish);
					return;
				}

				handleFindPasswordError(result.getErrorCode());
			}
		});
	}

	private void handleFindPasswordError(int errorCode) {

		// Every error clears and refocuses the email field; the text watcher then disables next.
		mEditEmail.setText("");
		mEditEmail.requestFocus();

		// The unregistered-user code, -115 and -127 show an inline error under the field. -141 and
		// every other code open a dialog instead.
		if (errorCode == JoypleException.LOGIN_UNREGISTERD_USER_CODE) {

			mTxtEmailError.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_findpw_notexist_label_title"));
			mTxtEmailError.setVisibility(View.VISIBLE);

		} else if (errorCode == -115) {

			mTxtEmailError.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_invalidemail_label_title"));
			mTxtEmailError.setVisibility(View.VISIBLE);

		} else if (errorCode == -127) {

			mTxtEmailError.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_findpw_withdraw_label_title"));
			mTxtEmailError.setVisibility(View.VISIBLE);

		} else if (errorCode == -141) {

			AsyncErrorDialog alert = new AsyncErrorDialog(JoypleFindPasswordFragment.this.getActivity(), LanguageDataAdapter.GetInstance()
					.getLocalizeString("errorui_findpw_notcert_label_title"));
			alert.show();

		} else {
			AsyncErrorDialog alert = new AsyncErrorDialog(JoypleFindPasswordFragment.this.getActivity(), LanguageDataAdapter.GetInstance().getLocalizeString(
					"alert_common_errortry_label_title"));
			alert.show();
		}
	}
}
