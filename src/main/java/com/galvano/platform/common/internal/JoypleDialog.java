/*
 * Alert dialog that is built only through its Builder: create() copies the settings in through
 * private setters, onCreate inflates the layout, binds the views and sets localized default button
 * labels, and init() then applies the stored settings. Layout 1 holds a single confirm button and
 * layout 2 holds confirm plus cancel, and the listeners that were set decide which one shows. A
 * button click first dismisses the dialog when it is cancelable, then calls the matching listener.
 * show() copies the host activity's system UI visibility onto the dialog window.
 */
package com.galvano.platform.common.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;

public class JoypleDialog extends Dialog {

	private Context mContext;
	
	private CharSequence mTitle;
	/**
	 * Color -1 means keep the layout's own color. Because opaque white is also -1 as an int,
	 * passing it has the same effect.
	 */
	private int mTitleColor;
	private CharSequence mMainContent;
	private int mMainContentColor;
	private CharSequence mSubContent;
	private int mSubContentColor;
	/**
	 * The override does not call super, so this flag only decides whether a button click dismisses
	 * the dialog.
	 */
	private boolean mCancelable;
	private CharSequence mTxtPositive;
	private DialogInterface.OnClickListener mPositiveListener;
	private CharSequence mTxtNegative;
	private DialogInterface.OnClickListener mNegativeListener;
	/**
	 * Drawable resource for the cancel button background, supplied by the Builder.
	 */
	private int mViewCancel2BackgroundResource;
	
	/* UI elements */
	private FrameLayout mContentFrameLayout;
	private RelativeLayout mLayoutBtn1;
	private RelativeLayout mLayoutBtn2;
	private RelativeLayout mBtnConfirm1;
	private RelativeLayout mBtnConfirm2;
	private RelativeLayout mBtnCancel2;
	
	private TextView mTxtConfirm1;
	private TextView mTxtConfirm2;
	private TextView mTxtCancel2;
	private TextView mTxtTitle;
	private TextView mTxtMainContent;
	private TextView mTxtSubContent;
	
	private View mViewCancel2;
	
	/**
	 * Private, so instances come only from Builder.create().
	 */
	private JoypleDialog(Context context) {
		super(context);
		
		mContext  = context;
	}
	
	private void setTitle(@ColorInt int color, CharSequence title) {
		mTitleColor = color;
		mTitle = title;
	}
	
	private void setMainContent(@ColorInt int color, CharSequence content) {
		mMainContentColor = color;
		mMainContent = content;
	}
	
	private void setSubContent(@ColorInt int color, CharSequence content) {
		mSubContentColor = color;
		mSubContent = content;
	}
	
	@Override
	public void setCancelable(boolean flag) {
		mCancelable = flag;
	}

	private void setPositiveListener(CharSequence text, DialogInterface.OnClickListener listener) {
		mTxtPositive = text;
		mPositiveListener = listener;
	}
	
	private void setNegativeListener(CharSequence text, DialogInterface.OnClickListener listener) {
		mTxtNegative = text;
		mNegativeListener = listener;
	}

	private void setNegativeButtonBackGround(int cancel2ButtonBackgroundResource){
		mViewCancel2BackgroundResource = cancel2ButtonBackgroundResource;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		
		setContentView(JR.layout("joyple_dialog"));
		
		mContentFrameLayout = (FrameLayout) findViewById(JR.id("joylpe_dialog_content_frame"));
		mLayoutBtn1 = (RelativeLayout) findViewById(JR.id("joyple_dialog_confirm_1_layout"));
		mLayoutBtn2 = (RelativeLayout) findViewById(JR.id("joyple_dialog_confirm_2_layout"));
		mBtnConfirm1 = (RelativeLayout) findViewById(JR.id("joyple_dialog_confirm_1_btn"));
		mBtnConfirm2 = (RelativeLayout) findViewById(JR.id("joyple_dialog_confirm_2_btn"));
		mBtnCancel2 = (RelativeLayout) findViewById(JR.id("joyple_dialog_cancel_2_btn"));
		mTxtConfirm1 = (TextView) findViewById(JR.id("joyple_dialog_confirm_1_text"));
		// Default localized labels; init() replaces them when the Builder supplied button text.
		mTxtConfirm1.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_common_confirm_btn_title"));
		mTxtConfirm2 = (TextView) findViewById(JR.id("joyple_dialog_confirm_2_text"));
		mTxtConfirm2.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_common_confirm_btn_title"));
		mTxtCancel2 = (TextView) findViewById(JR.id("joyple_dialog_cancel_2_text"));
		mTxtCancel2.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_common_cancel_btn_title"));
		mViewCancel2 = findViewById(JR.id("joyple_dialog_cancel_2_bg"));
		// Applied here because the view only exists after setContentView.
		mViewCancel2.setBackgroundResource(mViewCancel2BackgroundResource);

		mTxtTitle = (TextView) findViewById(JR.id("joyple_dialog_title_txt"));
		mTxtMainContent = (TextView) findViewById(JR.id("joyple_dialog_main_content_txt"));
		mTxtSubContent = (TextView) findViewById(JR.id("joyple_dialog_sub_content_txt"));
		
		// Must follow the findViewById calls, since init() uses every bound view.
		init();
	}
	
	@Override
	public void show() {
		// Focusable Flag를 막았다가 Dialog Show 이후 바로 Focusable Flag를 해제
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		super.show();
		
		// mContext must be an Activity or this cast throws. The host's system-bar visibility is
		// copied while the window is still not focusable, before it takes focus.
		getWindow().getDecorView().setSystemUiVisibility(((Activity)mContext).getWindow().getDecorView().getSystemUiVisibility());
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dismissal comes before the listener. When not cancelable, the dialog stays open and
			// the listener must close it.
			if(mCancelable) {
				dismiss();
			}

			// Both confirm buttons take the else branch. Listeners receive 0 for cancel and 1 for
			// confirm as the which argument.
			if (v.getId() == mBtnCancel2.getId()) { // when no button
				if(mNegativeListener != null) {
					mNegativeListener.onClick(JoypleDialog.this, 0);
				}
			} else { // when ok button
				if(mPositiveListener != null) {
					mPositiveListener.onClick(JoypleDialog.this, 1);
				}
			}
		}
	};

	private void init() {

        mBtnConfirm1.setOnClickListener(mOnClickListener);
        mBtnConfirm2.setOnClickListener(mOnClickListener);
        mBtnCancel2.setOnClickListener(mOnClickListener);

		// An empty title is made INVISIBLE, so its space is kept, while empty content below uses
		// GONE.
		if (TextUtils.isEmpty(mTitle)) {
			mTxtTitle.setVisibility(View.INVISIBLE);
		} else {
			mTxtTitle.setText(mTitle);
			if(mTitleColor != -1) {
				mTxtTitle.setTextColor(mTitleColor);
			}
		}
		
		if (TextUtils.isEmpty(mMainContent)) {
			mTxtMainContent.setVisibility(View.GONE);
		} else {
			mTxtMainContent.setText(mMainContent);
			if(mMainContentColor != -1) {
				mTxtMainContent.setTextColor(mMainContentColor);
			}
		}
		
		if (TextUtils.isEmpty(mSubContent)) {
			mTxtSubContent.setVisibility(View.GONE);

			// 서브 컨텐츠가 보이지 않는 경우 알맞은 위치에 오도록 처리
            FrameLayout.LayoutParams mainContainerLayoutParams = (FrameLayout.LayoutParams) mContentFrameLayout.getLayoutParams(); 
			// Without sub content the content frame's bottom margin is halved, for example 40 px
			// becomes 20 px.
			mainContainerLayoutParams.bottomMargin = mainContainerLayoutParams.bottomMargin / 2;
			mContentFrameLayout.setLayoutParams(mainContainerLayoutParams);
		} else {
			mTxtSubContent.setText(mSubContent);
			if(mSubContentColor != -1) {
				mTxtSubContent.setTextColor(mSubContentColor);
			}
		}

		

		if (mPositiveListener == null && mNegativeListener == null) {
			// With no listeners only the single confirm button shows, and forcing cancelable makes
			// that click close the dialog.
			mCancelable = true; // 왼쪽 버튼 하나만 보일 시 강제로 true 세팅
			mLayoutBtn1.setVisibility(View.VISIBLE);
			mLayoutBtn2.setVisibility(View.GONE);
		} else {
			if(!TextUtils.isEmpty(mTxtPositive)) {
				// Both confirm labels get the text because either layout may be the one shown.
				mTxtConfirm1.setText(mTxtPositive);
				mTxtConfirm2.setText(mTxtPositive);
			}
			
			if(!TextUtils.isEmpty(mTxtNegative)) {
				mTxtCancel2.setText(mTxtNegative);
			}
			
			// The two-button layout appears only when both listeners are set; otherwise layout 1
			// shows a single confirm button.
			if (mPositiveListener != null && mNegativeListener != null) {
                mLayoutBtn1.setVisibility(View.GONE);
				mLayoutBtn2.setVisibility(View.VISIBLE);
			} else {
                mLayoutBtn1.setVisibility(View.VISIBLE);
                mLayoutBtn2.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * Collects settings and applies them all in create(), before the dialog is shown, because
	 * onCreate and init() read them when the dialog first shows. The one-argument setters pass
	 * color -1, so the layout's color is kept.
	 */
	public static class Builder {
		private Context mContext;
		
		private CharSequence mTitle;
		private int mTitleColor = Color.TRANSPARENT;
		private CharSequence mMainContent;
		private int mMainContentColor = Color.TRANSPARENT;
		private CharSequence mSubContent;
		private int mSubContentColor = Color.TRANSPARENT;
		private boolean mCancelable = true;
		private CharSequence mTxtPositiveBtn;
		private CharSequence mTxtNegativeBtn;
		
		private int mPositiveButtonColor = Color.TRANSPARENT;
		private int mNegativeButtonColor = Color.TRANSPARENT;
		private DialogInterface.OnClickListener mPositiveListener;
		private DialogInterface.OnClickListener mNegativeListener;
		
		/**
		 * Default cancel background; setNegativeButtonBackGroundToLight swaps in the confirm
		 * button drawable.
		 */
		private int mNegativeButtonBackGround = JR.drawable("joyple_dialog_cancel_btn");

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(String title) {
			return setTitle(-1, title);
		}
		
		public Builder setTitle(@ColorInt int color, CharSequence title) {
			mTitleColor = color;
			mTitle = title;
			
			return this;
		}
		
		public Builder setMainContent(CharSequence content) {
			return setMainContent(-1, content);
		}
		
		public Builder setMainContent(@ColorInt int color, CharSequence content) {
			mMainContentColor = color;
			mMainContent = content;

			return this;
		}

		public Builder setSubContent(CharSequence content) {
			return setSubContent(-1, content);
		}
		
		public Builder setSubContent(@ColorInt int color, CharSequence content) {
			mSubContentColor = color;
			mSubContent = content;

			return this;
		}
		
		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;

			return this;
		}

		public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
			// Null text keeps the localized default label that onCreate sets.
			return setPositiveButton(null, listener);
		}
		
		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			mTxtPositiveBtn = text;
			mPositiveListener = listener;
			
			return this;
		}
		
		public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
			return setNegativeButton(null, listener);
		}
		
		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			mTxtNegativeBtn = text;
			mNegativeListener = listener;
			
			return this;
		}

		public Builder setNegativeButtonBackGroundToLight() {
			mNegativeButtonBackGround = JR.drawable("joyple_dialog_confirm_btn");
			return this;
		}

		/**
		 * Touches outside never close the dialog, and setCancelable here only affects whether
		 * button clicks dismiss it.
		 */
		public JoypleDialog create() {
			JoypleDialog dialog = new JoypleDialog(mContext);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitle(mTitleColor, mTitle);
			dialog.setMainContent(mMainContentColor, mMainContent);
			dialog.setSubContent(mSubContentColor, mSubContent);
			dialog.setCancelable(mCancelable);
			dialog.setPositiveListener(mTxtPositiveBtn, mPositiveListener);
			dialog.setNegativeListener(mTxtNegativeBtn, mNegativeListener);
			dialog.setNegativeButtonBackGround(mNegativeButtonBackGround);

			return dialog;
		}
	}

}
