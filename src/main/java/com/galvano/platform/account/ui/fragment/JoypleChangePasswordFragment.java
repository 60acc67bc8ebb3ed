/*
 * A two-step password-change screen. In the first step the top field shows the account email
 * read-only and the user enters the current password, which requestCheckPassword sends to the
 * server. On success it swaps in a new instance of the same fragment with REQUEST_CHANGE_PWD set
 * to true and the same email. In that second step the top field takes the new password and the
 * bottom field its confirmation. requestEditPassword then submits the password, logs out, logs
 * back in with the stored email and the new password, and goes back. The Next button and the
 * keyboard's next/done actions share the validation helpers, while the text watchers switch Next
 * on and off.
 */
package com.galvano.platform.account.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.BackPressEditText;
import com.galvano.platform.account.ui.custom.LockableScrollView;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.utils.AsyncErrorDialog;
import com.galvano.platform.common.utils.JoypleUtil;

public class JoypleChangePasswordFragment extends BaseFragment {

    private BackPressEditText mEditEmailNPwd, mEditPassword;
    private TextView mTxtEmailNPwdErr, mTxtPasswordErr;
    private View mLineEmailNPwd, mLinePassword;
    private LockableScrollView mScrollView;
    /**
     * Selects the step for the whole fragment: false means the current-password check, true means
     * entering the new password. It is read by the watchers, the editor action, the click handler
     * and init.
     */
    private boolean mbIsRequestChangePwd = false;
    /**
     * The account email from the arguments. In the first step it is shown in the top field; in the
     * second step it is used only to log in again after the password is changed. Bundle.getString
     * returns null when the key is absent, so this can be null rather than "".
     */
    private String mEmail;
    /**
     * mBtnDisableNext is an overlay shown while mBtnNext is disabled; the watchers always set the
     * two together.
     */
    private RelativeLayout mBtnNext, mBtnDisableNext;
    private TextView mTxtBtnNext;
    private TextView mTxtEmailNPwd, mTxtPassword;

    /**
     * Keys of the argument bundle read in init and written by requestCheckPassword when it builds
     * the second-step instance.
     */
    static public String EMAIL_ACCOUNT = "email_account";
    static public String REQUEST_CHANGE_PWD="request_change_pwd";

    /**
     * BaseFragment uses fragmentType and layoutId to inflate and track the screen. The second-step
     * instance overrides the type through setFragmentType after construction.
     */
    public JoypleChangePasswordFragment() {
        fragmentType = FragmentType.JOYPLE_CHANGE_PASSWORD;
        layoutId = JR.layout("fragment_joyple_change_password");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates layoutId into rootView; if that left it null there is nothing to
        // bind, so the fragment closes itself.
        super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            finish();
            return null;
        }

        mScrollView = (LockableScrollView) rootView.findViewById(JR.id("joyple_change_email_scroll"));

        mTxtEmailNPwd = (TextView)rootView.findViewById(JR.id("joyple_change_email_n_pwd_text"));
        mTxtEmailNPwd.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_email_account"));
        mTxtPassword= (TextView)rootView.findViewById(JR.id("joyple_change_password_password_text"));
        mTxtPassword.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_password"));

        mTxtEmailNPwdErr = (TextView) rootView.findViewById(JR.id("joyple_change_email_n_pwd_error_text"));
        mTxtPasswordErr = (TextView) rootView.findViewById(JR.id("joyple_change_password_error_text"));
        mEditEmailNPwd = (BackPressEditText) rootView.findViewById(JR.id("joyple_change_email_n_pwd_edit"));
        mEditEmailNPwd.setHint(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_enter_your_email_address"));
        mEditPassword = (BackPressEditText) rootView.findViewById(JR.id("joyple_change_password_edit"));
        mEditPassword.setHint(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_enter_your_password"));
        mLineEmailNPwd = rootView.findViewById(JR.id("joyple_change_email_n_pwd_edit_focus_line"));
        mLinePassword = rootView.findViewById(JR.id("joyple_change_password_edit_focus_line"));

        mBtnNext = (RelativeLayout) rootView.findViewById(JR.id("joyple_change_password_next_try_btn"));
        mBtnDisableNext= (RelativeLayout) rootView.findViewById(JR.id("joyple_change_password_next_try_disable_btn"));
        mTxtBtnNext = (TextView)rootView.findViewById(JR.id("joyple_change_password_try_btn_text"));
        mTxtBtnNext.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_button_title_next"));
        // init must run after every view above is found, because it configures them and installs
        // listeners that read them.
        init();
        return rootView;
    }

    /**
     * Resets the error texts and focus lines, installs the listeners, reads the arguments and
     * adapts the labels and input types to the step. Next ends disabled until a watcher reacts to
     * typing.
     */
    private void init() {
        mTxtEmailNPwdErr.setText("");
        mTxtPasswordErr.setText("");
        mTxtEmailNPwdErr.setVisibility(View.INVISIBLE);
        mTxtPasswordErr.setVisibility(View.INVISIBLE);
        mLineEmailNPwd.setVisibility(View.GONE);
        mLinePassword.setVisibility(View.GONE);

        mEditEmailNPwd.setOnEditorActionListener(onEditorActionListener);
        mEditPassword.setOnEditorActionListener(onEditorActionListener);
        mEditEmailNPwd.setOnFocusChangeListener(onFocusChangeListener);
        mEditPassword.setOnFocusChangeListener(onFocusChangeListener);

        mEmail = "";
        // Defaults apply when no arguments are given: Bundle.getBoolean returns false for a
        // missing key, so such an instance acts as the first step.
        mbIsRequestChangePwd = false;

        if (getArguments() != null) {
            mbIsRequestChangePwd = getArguments().getBoolean(REQUEST_CHANGE_PWD);
            mEmail = getArguments().getString(EMAIL_ACCOUNT);
        }


        // In change mode the email field is reused for the new password and the password field for its confirmation
        if (mbIsRequestChangePwd) {
            mTxtEmailNPwd.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_email_new_password"));
            mTxtPassword.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_comfirm_password"));
            // Masks the new-password entry, because the layout's top field is otherwise an email
            // field.
            mEditEmailNPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mEditEmailNPwd.setHint(LanguageDataAdapter.GetInstance().getLocalizeString("ui_email_enter_your_new_password"));
            mEditPassword.setHint(LanguageDataAdapter.GetInstance().getLocalizeString("ui_email_confirm_your_new_password"));
        } else {
            // In the first step the email is display only. The field cannot take focus, and its
            // text is set before the watcher below is added, so setting it does not enable Next.
            mEditEmailNPwd.setFocusable(false);
            mEditEmailNPwd.setText(mEmail);
            mEditEmailNPwd.setTextColor(JR.colorData("JoypleGrayText"));
        }
        // Next is enabled whenever either field has text and disabled only when both are empty.
        // For example, top "abc" with bottom "" enables it. Emptiness and format are checked later
        // by the validators.
        mEditEmailNPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s.toString())) {
                    if (mEditPassword.getText().toString().length() == 0) {
                        mBtnNext.setEnabled(false);
                        mBtnDisableNext.setVisibility(View.VISIBLE);
                    } else {
                        mBtnNext.setEnabled(true);
                        mBtnDisableNext.setVisibility(View.GONE);
                    }
                } else {
                    mBtnNext.setEnabled(true);
                    mBtnDisableNext.setVisibility(View.GONE);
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
                if (TextUtils.isEmpty(s.toString())) {
                    // In the second step both fields count, the same as in the top watcher. In the
                    // first step the top field always holds the email, so only the password field
                    // decides: clearing it always disables Next.
                    if (mbIsRequestChangePwd) {
                        if (mEditEmailNPwd.getText().toString().length() == 0) {
                            mBtnNext.setEnabled(false);
                            mBtnDisableNext.setVisibility(View.VISIBLE);
                        } else {
                            mBtnNext.setEnabled(true);
                            mBtnDisableNext.setVisibility(View.GONE);
                        }
                    } else {
                        mBtnNext.setEnabled(false);
                        mBtnDisableNext.setVisibility(View.VISIBLE);
                    }
                } else {
                    mBtnNext.setEnabled(true);
                    mBtnDisableNext.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mBtnNext.setOnClickListener(onClickListener);
        // Starts disabled even though the first step prefills the email. The user must type in the
        // password field before Next becomes clickable.
        mBtnNext.setEnabled(false);

    }

    /**
     * Returning true consumes the IME action, so focus stays where a failed validation put it.
     * Returning false lets the default handling run, for example moving focus to the next field on
     * IME_ACTION_NEXT.
     */
    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            int viewId = v.getId();
            if (viewId == mEditEmailNPwd.getId()) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    final String email = mEditEmailNPwd.getText().toString();
                    // In the second step, pressing next on the new-password field checks its
                    // format before the user moves on to the confirmation.
                    if (mbIsRequestChangePwd) {
                        if (!isValidatePassword(mTxtEmailNPwdErr, mEditEmailNPwd, email)) {
                            return true;
                        }
                    } else {
                        if (!isValidatePassword(mTxtPasswordErr, mEditPassword, email)) {
                            return true;
                        }
                    }
                }
            } else if (viewId == mEditPassword.getId()) {
                // Done on the bottom field runs the same chain as the Next button, in the same
                // order: field checks, then the match check, then the request.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    final String email = mEditEmailNPwd.getText().toString();
                    final String pwd = mEditPassword.getText().toString();

                    if (mbIsRequestChangePwd) {
                        if (!isValidatePassword(mTxtEmailNPwdErr, mEditEmailNPwd, email)) {
                            return true;
                        }
                        if (!isValidatePassword(mTxtPasswordErr, mEditPassword, pwd)) {
                            return true;
                        }
                        if (!isValidatePwdConfirm(email, pwd)) {
                            return true;
                        }
                        requestEditPassword(pwd);
                    } else {
                        if (!isValidatePassword(mTxtPasswordErr, mEditPassword, pwd)) {
                            return true;
                        }
                        requestCheckPassword(pwd);
                    }
                }
            }
            return false;
        }
    };

    /**
     * Shows the underline only while its field has focus, and re-enables scrolling on every focus
     * change of either field.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean focus) {
            mScrollView.setScrollingEnabled(true);
            int viewId = view.getId();
            int lineVisibility = View.VISIBLE;
            if (!focus) {
                lineVisibility = View.GONE;
            }
            if (viewId == mEditEmailNPwd.getId()) {
                mLineEmailNPwd.setVisibility(lineVisibility);
            } else if (viewId == mEditPassword.getId()) {
                mLinePassword.setVisibility(lineVisibility);
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int viewId = v.getId();
            // In the second step the new password is validated first, then the confirmation, then
            // the match. The first failing check shows its error and stops, so only one request
            // can be sent per click.
            if (viewId == mBtnNext.getId()) {
                final String email = mEditEmailNPwd.getText().toString();
                final String pwd = mEditPassword.getText().toString();
                if (mbIsRequestChangePwd) {
                    if (!isValidatePassword(mTxtEmailNPwdErr, mEditEmailNPwd, email)) {
                        return;
                    }
                    if (!isValidatePassword(mTxtPasswordErr, mEditPassword, pwd)) {
                        return;
                    }
                    if (!isValidatePwdConfirm(email, pwd)) {
                        return;
                    }
                    requestEditPassword(pwd);
                } else {
                    if (!isValidatePassword(mTxtPasswordErr, mEditPassword, pwd)) {
                        return;
                    }
                    requestCheckPassword(pwd);
                }
            }
        }
    };

    /**
     * Returns false and shows an error when pwd is empty or fails JoypleUtil.isValidatePassword.
     * An empty entry keeps the field as it is, while a bad format clears it. Both cases focus the
     * field and hide the keyboard. On success the error view is set INVISIBLE rather than GONE, so
     * the layout keeps its space.
     */
    private boolean isValidatePassword(TextView errorView, EditText edit, String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            String emptyPassword = LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_emptypw_label_title");
            errorView.setText(emptyPassword);
            errorView.setVisibility(View.VISIBLE);
            edit.requestFocus();
            hideSoftKeyboard(edit);
            return false;
        } else if (!JoypleUtil.isValidatePassword(pwd)) {
            String invalidPassword = LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_invalidpw_label_title");
            errorView.setText(invalidPassword);
            errorView.setVisibility(View.VISIBLE);
            edit.setText("");
            edit.requestFocus();
            hideSoftKeyboard(edit);
            return false;
        }

        errorView.setText("");
        errorView.setVisibility(View.INVISIBLE);

        return true;
    }

    /**
     * newPassword is the top field and pwd the confirmation. The comparison is exact and
     * case-sensitive: "Abc123!" against "abc123!" shows the different-password message and clears
     * only the confirmation field.
     */
    private boolean isValidatePwdConfirm(String newPassword, String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            mTxtPasswordErr.setVisibility(View.VISIBLE);
            mTxtPasswordErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_emptypw_label_title"));
            mEditPassword.requestFocus();
            hideSoftKeyboard(mEditPassword);
            return false;
        } else if (!newPassword.equals(pwd)) {
            mTxtPasswordErr.setVisibility(View.VISIBLE);
            mTxtPasswordErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_login_differpw_label_title"));
            mEditPassword.setText("");
            mEditPassword.requestFocus();
            hideSoftKeyboard(mEditPassword);
            return false;
        }

        mTxtPasswordErr.setText("");
        mTxtPasswordErr.setVisibility(View.INVISIBLE);

        return true;
    }

    /**
     * Shows the progress indicator and hides it when the server answers. On failure the password
     * is cleared and refocused.
     */
    private void requestCheckPassword(final String pwd) {
        JoypleLoadingManager.GetInstance().showProgress(getActivity(), true);
        Profile.requestCheckPassword(getActivity(), pwd, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);
                if (!result.isSuccess()) {
                    mEditPassword.setText("");
                    mEditPassword.requestFocus();
                    // Error code -114 gets the different-password message under the field; any
                    // other failure gets the generic error text in the same place.
                    if (result.getErrorCode() == -114) {
                        mTxtPasswordErr.setVisibility(View.VISIBLE);
                        mTxtPasswordErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_login_differpw_label_title"));
                    } else {
                        mTxtPasswordErr.setVisibility(View.VISIBLE);
                        mTxtPasswordErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_main_default_error"));
                    }
                } else {
                    // On success the same fragment class is pushed in second-step mode. mEmail is
                    // forwarded so that the new instance can log in again after the change.
                    final JoypleChangePasswordFragment fragment = new JoypleChangePasswordFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(REQUEST_CHANGE_PWD, true);
                    bundle.putString(EMAIL_ACCOUNT, mEmail);
                    fragment.setArguments(bundle);
                    fragment.setFragmentType(FragmentType.JOYPLE_CHANGE_PASSWORD_CONFIRM);
                    fragmentAware.fragmentSwitch(fragment);
                }
            }
        });
    }

    /**
     * Submits the new password and, on success, chains logout and then loginWithEmail so the
     * session uses the new credentials. Only a successful login calls back(); a failed login shows
     * a dialog and leaves the screen open.
     */
    private void requestEditPassword(final String password) {

        JoypleLoadingManager.GetInstance().showProgress(getActivity(), true);
        Profile.requestEditPassword(getActivity(), password, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);

                // On failure both fields are cleared and focus returns to the new-password field,
                // so the user has to enter both again.
                if (!result.isSuccess()) {
                    mEditEmailNPwd.setText("");
                    mEditPassword.setText("");
                    mEditEmailNPwd.requestFocus();

                    // Error code -124 shows the invalid-password message under the top field; any
                    // other error code opens a generic error dialog instead of an inline message.
                    if (result.getErrorCode() == -124) {
                        mTxtEmailNPwdErr.setVisibility(View.VISIBLE);
                        mTxtEmailNPwdErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_invalidpw_label_title"));
                    } else {
                        AsyncErrorDialog errorDialog = new AsyncErrorDialog(getActivity(),
                                LanguageDataAdapter.GetInstance().getLocalizeString("ui_main_default_error"));
                        errorDialog.show();
                    }
                    return;
                }
                // The progress indicator was already hidden above. The logout result is not
                // checked: login with the stored email and the new password is attempted whatever
                // logout returns.
                Joyple.getInstance().logout(getActivity(), new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        Joyple.getInstance().loginWithEmail(getActivity(), mEmail, password, new IJoypleResultCallback<Void>() {
                            @Override
                            public void onResult(JoypleResult<Void> result) {
                                // Hidden again once the login answers, which closes the whole
                                // logout-and-login sequence.
                                JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);
                                if (!result.isSuccess()) {
                                    AsyncErrorDialog errorDialog = new AsyncErrorDialog(getActivity(),
                                            LanguageDataAdapter.GetInstance().getLocalizeString("ui_main_default_error"));
                                    errorDialog.show();
                                } else {
                                    back();
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}
