/*
 * Shows the signed-in user's key with a copy action and a button that withdraws the account.
 * onCreateView binds the views and sets localized labels, then init fills in the key, underlines
 * the copy label, builds the description and attaches listeners. One click listener serves both
 * buttons and tells them apart by view id. Copying puts the key on the clipboard and shows a
 * toast. Deleting shows a progress indicator and calls withdraw; on failure an error dialog
 * appears, and on success the hosting activity gets result code 15004 and is finished.
 */
package com.galvano.platform.account.ui.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.utils.AsyncErrorDialog;
import com.galvano.platform.common.utils.MessageUtils;
import com.galvano.platform.common.utils.ObjectUtils;

public class JoypleDeleteAccountFragment extends BaseFragment {

	private TextView mTxtUserKey;
	private TextView mTxtDesc;
	private TextView mTxtUserKeyCopy;
	private TextView mTxtUserKeyLab;
	private TextView mTxtDelete;

	private RelativeLayout mBtnUserKeyCopy;
	private RelativeLayout mBtnDelete;

	public JoypleDeleteAccountFragment() {
		super();
		this.fragmentType = FragmentType.JOYPLE_DELETE_ACCOUNT;
		this.layoutId = JR.layout("fragment_joyple_delete_account");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// If the base class produced no root view, the fragment closes itself before any
		// findViewById call, which would otherwise throw on a null view.
		if (this.rootView == null) {
			this.finish();
			return null;
		}

		mBtnUserKeyCopy = (RelativeLayout) rootView.findViewById(JR.id("joyple_delete_account_userkey_btn"));
		mBtnDelete = (RelativeLayout) rootView.findViewById(JR.id("joyple_delete_account_delete_btn"));
		mTxtUserKey = (TextView) rootView.findViewById(JR.id("joyple_delete_account_userkey_text"));
		mTxtDesc = (TextView) rootView.findViewById(JR.id("joyple_delete_account_desc_text"));
		mTxtUserKeyCopy = (TextView) rootView.findViewById(JR.id("joyple_delete_account_userkey_copy_text"));
		// The localized copy label must be set here, before init, because init reads this text
		// back to build the underlined version.
		mTxtUserKeyCopy.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_copy"));
		mTxtUserKeyLab = (TextView) rootView.findViewById(JR.id("joyple_delete_account_number_label"));
		mTxtUserKeyLab.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_userkey_label_title"));

		mTxtDelete = (TextView) rootView.findViewById(JR.id("joyple_txt_delete"));
		mTxtDelete.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_delete"));

		// init dereferences every view bound above, so it has to run after all the lookups.
		init();

		return rootView;
	}

	private void init() {

		// The key defaults to an empty string, so the text view stays blank when there is no local
		// user.
		String userKey = "";
		if (!ObjectUtils.isEmpty(Profile.getLocalUser())) {
			userKey = Profile.getLocalUser().getUserKey();
		}

		mTxtUserKey.setText(userKey);

		// The underline covers the whole current label text, from 0 to its length; an empty label
		// gives a zero-length span.
		SpannableString content = new SpannableString(mTxtUserKeyCopy.getText());
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		mTxtUserKeyCopy.setText(content);

		String text = LanguageDataAdapter.GetInstance().getLocalizeString("ui_possible_contact_custmer_support");
		String text2 = LanguageDataAdapter.GetInstance().getLocalizeString("errorui_if_you_unregister_need_wait_seven_days");
		// With localized texts A and B, the description reads "* A", a blank line, then "* B".
		mTxtDesc.setText("* " + text + "\n\n* " + text2);

		mBtnUserKeyCopy.setOnClickListener(this.onClickListener);
		mBtnDelete.setOnClickListener(this.onClickListener);

		// The touch listener only changes the label color: orange on press, white on release or
		// cancel. Because it returns false, the event still reaches the click listener.
		mBtnUserKeyCopy.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mTxtUserKeyCopy.setTextColor(JR.colorData("JoypleOrangeText"));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mTxtUserKeyCopy.setTextColor(JR.colorData("JoypleWhiteText"));
					break;
				}
				return false;
			}
		});
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();

			if (id == mBtnUserKeyCopy.getId()) {

				// The copy happens only when a local user exists; otherwise the click does nothing
				// and no toast appears.
				if (Profile.getLocalUser() != null) {
					String userKey = Profile.getLocalUser().getUserKey();
					ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("Joyple UserKey Copy", userKey);
					clipboard.setPrimaryClip(clip);

					MessageUtils.toast(JoypleDeleteAccountFragment.this.getActivity(), LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_copy"));
				}
			} else if (id == mBtnDelete.getId()) {

				// Progress is shown before withdraw starts and is hidden first thing in the
				// callback, whatever the outcome.
				JoypleLoadingManager.GetInstance().showProgress(JoypleDeleteAccountFragment.this.getActivity(), true);

				Joyple.getInstance().withdraw(JoypleDeleteAccountFragment.this.getActivity(), new IJoypleResultCallback<Void>() {

					@Override
					public void onResult(JoypleResult<Void> result) {
						JoypleLoadingManager.GetInstance().hideProgress(JoypleDeleteAccountFragment.this.getActivity(), true);

						// On failure the user stays on this screen and sees a server-status error
						// dialog.
						if (!result.isSuccess()) {
							AsyncErrorDialog dialog = new AsyncErrorDialog(JoypleDeleteAccountFragment.this.getActivity(), LanguageDataAdapter.GetInstance()
									.getLocalizeString("joyple_alert_server_status"));
							dialog.show();
							return;
						} else {
							// The host activity receives result code 15004 and is then finished,
							// which removes this fragment with it.
							JoypleDeleteAccountFragment.this.getActivity().setResult(15004);
							JoypleDeleteAccountFragment.this.getActivity().finish();
						}
					}
				});
			}
		}
	};
}
