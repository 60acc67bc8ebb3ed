/*
 * Hosts the account screens (login, switch account, account settings, guest account link) inside
 * one activity with a title bar and a slide-out side menu. onCreate binds views and localizes the
 * menu labels, and init reads the UI type from the intent extras to pick the first fragment and
 * remember it as the main fragment type. Fragments call back through the FragmentAware methods to
 * switch, pop or finish, and each switch or pop re-derives the title bar text through
 * setMainTitle. A lock-guarded flag set in onBackPressed and cleared in fragmentPushBack keeps a
 * back press from starting while the previous one is still handled.
 */
package com.galvano.platform.account.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galvano.platform.Joyple;
import com.galvano.platform.account.core.JoypleUIType;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentAware;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.common.JoypleActivity;
import com.galvano.platform.account.ui.custom.SlideMenu;
import com.galvano.platform.account.ui.fragment.JoypleAccountSettingFragment;
import com.galvano.platform.account.ui.fragment.JoypleDeleteAccountFragment;
import com.galvano.platform.account.ui.fragment.JoypleLoginFragment;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleActivityHelper;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.policy.model.PolicyType;
import com.galvano.platform.common.utils.AsyncErrorDialog;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.webview.JoypleWebViewManager;

import java.util.List;

import org.json.JSONObject;

public class JoypleMainActivity extends JoypleActivity implements FragmentAware {

	private static String TAG = JoypleUtil.GetClassTagName(JoypleMainActivity.class);
	
	/**
	 * Activity 상단 영역.
	 */
	private RelativeLayout mMainBackground;
	private RelativeLayout mMainLayout;
	private RelativeLayout mBtnBack;
	private RelativeLayout mBtnMenu;
	private RelativeLayout mBtnClose;
	private RelativeLayout mLayoutGames;	

	private ImageButton mBtnGames;
	private ImageButton mBtnCommunity;
	private ImageButton mBtnHelp;
	private ImageButton mBtnClauses;
	
	private ImageButton mBtnDelete;
	
	private TextView mTxtTitle;
	private TextView mTxtGames;
	private TextView mTxtCommunity;
	private TextView mTxtHelp;
	private TextView mTxtClauses;
	private TextView mTxtDelete;

	private SlideMenu mSlidingMenu;
	
	private JoypleUIType mUiType;
	/**
	 * Type of the first fragment shown; fragmentPushBack restores the title from it once the back
	 * stack is back at its base depth, and the help button checks it to decide whether to pass
	 * user details.
	 */
	private FragmentType mMainFragmentType;

	private final Object mBtnSyncLock = new Object();
	/**
	 * Set by flagStartSync and cleared by flagEndSync, always under mBtnSyncLock. While it is
	 * true, onBackPressed returns without doing anything.
	 */
	private boolean mbBtnSync = false;
	
	// 소프트 홈 키 숨김 처리용
	private View mDecorView;
	/**
	 * Captured once in onCreate so that onWindowFocusChanged can reapply the same base flags each
	 * time the window regains focus.
	 */
	private int mUiOption;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The activity finishes before any layout is set or any view is bound, so no other
		// callback here may assume the view fields are non-null after this early exit.
		if (JoypleGameInfoManager.GetInstance().getMainContext() == null) {
			Log.d(TAG, "Galvano.getStaticContext() is null");
			finish();
			
			return;
		}
		
		// ADJUST_PAN pans the window when the soft keyboard opens instead of resizing it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		mDecorView = getWindow().getDecorView();
		mUiOption = getWindow().getDecorView().getSystemUiVisibility();
		
		JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);
		
		setContentView(getViewWithCustomMenu());
		
		// Tells the base activity which container hosts fragments, so it must run after
		// setContentView has inflated the layout that contains this id.
		setContentViewId(JR.id("joyple_main_content"));

		mMainBackground = (RelativeLayout) findViewById(JR.id("joyple_main_background"));
		mMainLayout = (RelativeLayout) findViewById(JR.id("joyple_main_layout"));
		mBtnBack = (RelativeLayout) findViewById(JR.id("joyple_main_pre_btn"));
		mBtnMenu = (RelativeLayout) findViewById(JR.id("joyple_menu_btn"));
		mBtnClose = (RelativeLayout) findViewById(JR.id("joyple_main_close_btn"));

		mLayoutGames = (RelativeLayout) findViewById(JR.id("joyple_menu_game_layout"));

		mBtnGames = (ImageButton) findViewById(JR.id("joyple_menu_game_btn"));
		mBtnCommunity = (ImageButton) findViewById(JR.id("joyple_menu_community_btn"));
		mBtnHelp = (ImageButton) findViewById(JR.id("joyple_menu_help_btn"));
		mBtnClauses = (ImageButton) findViewById(JR.id("joyple_menu_clauses_btn"));
		mBtnDelete = (ImageButton) findViewById(JR.id("joyple_menu_delete_btn"));

		mTxtTitle = (TextView) findViewById(JR.id("joyple_main_title_text"));

		mTxtGames = (TextView) findViewById(JR.id("joyple_menu_game_text"));
		mTxtCommunity = (TextView) findViewById(JR.id("joyple_menu_community_text"));
		mTxtHelp = (TextView) findViewById(JR.id("joyple_menu_help_text"));
		mTxtClauses = (TextView) findViewById(JR.id("joyple_menu_clauses_text"));
		mTxtDelete = (TextView) findViewById(JR.id("joyple_menu_delete_text"));

		// 메뉴 관련 로컬라이즈 처리 (러시아어는 영어로 표시)
		if (JoypleGameInfoManager.GetInstance().getJoypleLanguage().equals("ru")) {
			// The "en" language code is passed explicitly, so these labels skip the current
			// language's strings. The title bar and the other screens still use getLocalizeString
			// with the current language.
			mTxtGames.setText(LanguageDataAdapter.GetInstance().getLocalizeStringWithLanguageCode("ui_see_more_galvano_games", "en"));
			mTxtCommunity.setText(LanguageDataAdapter.GetInstance().getLocalizeStringWithLanguageCode("ui_see_more_community", "en"));
			mTxtHelp.setText(LanguageDataAdapter.GetInstance().getLocalizeStringWithLanguageCode("ui_see_more_game_customer_support", "en"));
			mTxtClauses.setText(LanguageDataAdapter.GetInstance().getLocalizeStringWithLanguageCode("ui_see_more_term_of_use", "en"));
			mTxtDelete.setText(LanguageDataAdapter.GetInstance().getLocalizeStringWithLanguageCode("ui_see_more_delete_platform_account", "en"));
		} else {
			mTxtGames.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_see_more_galvano_games"));
			mTxtCommunity.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_see_more_community"));
			mTxtHelp.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_see_more_game_customer_support"));
			mTxtClauses.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_see_more_term_of_use"));
			mTxtDelete.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_see_more_delete_platform_account"));
		}
		
		init();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		// Focus returns after dialogs, web views or app switches, and the system bars can reappear
		// then, so the same hiding call is repeated.
		if (hasFocus) {
			
			JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);
		}
	}

	/**
	 * The side menu is inflated with mSlidingMenu as its parent for layout params but is not
	 * attached (false). SlideMenu.setMenu then takes ownership of it.
	 */
	private View getViewWithCustomMenu() {
		View view = getLayoutInflater().inflate(JR.layout("joyple_main"), null);
		mSlidingMenu = (SlideMenu) view.findViewById(JR.id("joyple_main_base"));
		
		View menuView = getLayoutInflater().inflate(JR.layout("joyple_menu"), mSlidingMenu, false);
		mSlidingMenu.setMenu(menuView);
		
		return view;
	}

	/**
	 * The click and touch listeners are assigned to the same menu buttons. The touch listener only
	 * recolors labels and returns false, so taps still reach the click listener.
	 */
	private void init() {
		mMainBackground.setOnClickListener(mOnClickListener);
		mBtnBack.setOnClickListener(mOnClickListener);
		mBtnMenu.setOnClickListener(mOnClickListener);
		mBtnClose.setOnClickListener(mOnClickListener);
		mBtnDelete.setOnClickListener(mOnClickListener);
		
		mBtnGames.setOnClickListener(mOnClickListener);
		mBtnCommunity.setOnClickListener(mOnClickListener);
		mBtnHelp.setOnClickListener(mOnClickListener);
		mBtnClauses.setOnClickListener(mOnClickListener);

		mBtnDelete.setOnTouchListener(mOnTouchListener);
		
		mBtnGames.setOnTouchListener(mOnTouchListener);
		mBtnCommunity.setOnTouchListener(mOnTouchListener);
		mBtnHelp.setOnTouchListener(mOnTouchListener);
		mBtnClauses.setOnTouchListener(mOnTouchListener);

		// The back button starts hidden because the first fragment is the base of the stack.
		// fragmentOnStart shows it when a LAYER fragment starts, and fragmentPushBack hides it
		// again at the base.
		mBtnBack.setVisibility(View.INVISIBLE);
		
		if (JoypleGameInfoManager.GetInstance().isChinaBuild()) {
			mLayoutGames.setVisibility(View.GONE);
		}
		
		// UI 타입에 따른 Fragment 생성
		mUiType = JoypleUIType.LOGIN_UI;
		
		Bundle b = getIntent().getExtras();

		// Without extras the UI type stays LOGIN_UI. If the key is missing, 0 is passed to
		// JoypleUIType.valueOf, and that method decides the resulting type.
		if (b != null) {
			mUiType = JoypleUIType.valueOf(b.getInt("joyple_main_ui_type", 0));
		}

		// LOGIN_UI and SWITCH_ACCOUNT_UI share the login fragment, and setMainTitle tells them
		// apart by mUiType. The default branch adds no fragment and sets no title.
		switch (mUiType) {
		case LOGIN_UI:
		case SWITCH_ACCOUNT_UI:
			JoypleLoginFragment loginFragment = new JoypleLoginFragment();
			mMainFragmentType = loginFragment.getFragmentType();
			setMainTitle(mMainFragmentType);
			addFragment(loginFragment);
			break;

		case ACCOUNT_SETTING_UI:
			mBtnMenu.setVisibility(View.VISIBLE);
			JoypleAccountSettingFragment accSettingFragment = new JoypleAccountSettingFragment();
			accSettingFragment.setFragmentType(FragmentType.JOYPLE_ACCOUNT_SETTING);
			mMainFragmentType = FragmentType.JOYPLE_ACCOUNT_SETTING;
			setMainTitle(mMainFragmentType);
			addFragment(accSettingFragment);
			break;

		// Guest link reuses the account-setting fragment with a different fragment type, and it
		// also hides the menu's delete entry and its label.
		case GUEST_ACCOUNT_LINK_UI:
			mBtnMenu.setVisibility(View.VISIBLE);
			mBtnDelete.setVisibility(View.GONE);
			mTxtDelete.setVisibility(View.GONE);
			
			JoypleAccountSettingFragment accGuestLinkFragment = new JoypleAccountSettingFragment();
			accGuestLinkFragment.setFragmentType(FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI);
			mMainFragmentType = FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI;
			setMainTitle(mMainFragmentType);
			addFragment(accGuestLinkFragment);
			break;

		default:
			break;
		}
	}

	/**
	 * Maps a fragment type to a localized title string. Paired types such as REGISTER/ENROLL and
	 * CHANGE_PASSWORD/CHANGE_PASSWORD_CONFIRM share one title, and unlisted types leave the
	 * current title unchanged.
	 */
	private void setMainTitle(FragmentType type) {
		switch (type) {
		case JOYPLE_LOGIN:
			if (mUiType == JoypleUIType.LOGIN_UI) {
				mTxtTitle.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_login_title"));
			} else {
				mTxtTitle.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_switch_account_title"));
			}
			break;

		case JOYPLE_ACCOUNT_SETTING:
			mTxtTitle.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_account_settings_title"));
			break;

		case JOYPLE_GUEST_ACCOUNT_LINK_UI:
			mTxtTitle.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_link_account_title"));
			break;

		case JOYPLE_REGISTER:
		case JOYPLE_ENROLL:
			mTxtTitle.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_title"));
			break;

		case JOYPLE_FIND_PASSWORD:
			mTxtTitle.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_finding_password"));
			break;
			
		case JOYPLE_DELETE_ACCOUNT:
			mTxtTitle.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_see_more_delete_platform_account"));
			break;

		case JOYPLE_CHANGE_PASSWORD:
		case JOYPLE_CHANGE_PASSWORD_CONFIRM:
			mTxtTitle.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_email_change_password"));
			break;

		default:
			break;
		}
	}
	
	private void showPolicyWebView() {
		if ( Joyple.Common.IsEnableNewPolicyUI() ) {
			Joyple.Common.RequestPolicyInfo(this, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
				@Override
				public void onResult(final JoypleResult<List<JoyplePolicyInfo>> result) {
					// The callback's thread is not guaranteed, so the error dialog is posted to
					// the UI thread. The early return skips opening the web view.
					if ( !result.isSuccess() ) {
						runOnUiThread(new Runnable() {
	
							@Override
							public void run() {
								final String title = LanguageDataAdapter.GetInstance().getLocalizeString("joyple_alert_network_status");
								new AsyncErrorDialog(JoypleMainActivity.this, title).show(result.getErrorCode());
							}
						});
						
						return;
					}
					
					// 서비스 약관 URL 사용 (마지막 항목 기준)
					String url = "";
					// The loop does not stop at the first match, so the last SERVICE_AD or SERVICE
					// entry wins. For example, with the list [SERVICE, PRIVACY, SERVICE_AD], the
					// SERVICE_AD URL is used. If nothing matches, url keeps its initial value.
					for (JoyplePolicyInfo info : result.getContent()) {
						if ( info.getType() == PolicyType.SERVICE_AD || info.getType() == PolicyType.SERVICE ) {
							url = info.getUrl();
						}
					}
					
					Joyple.Common.ShowWebview(JoypleMainActivity.this, false, url, null);
				}
			});
		} else {
			Joyple.Common.RequestPolicyUrl(this, JoypleGameInfoManager.GetInstance().getJoypleLanguage(), new IJoypleResultCallback<JSONObject>() {
	
				@Override
				public void onResult(final JoypleResult<JSONObject> result) {
					if (!result.isSuccess()) {
						runOnUiThread(new Runnable() {
	
							@Override
							public void run() {
								final String title = LanguageDataAdapter.GetInstance().getLocalizeString("joyple_alert_network_status");
								new AsyncErrorDialog(JoypleMainActivity.this, title).show(result.getErrorCode());
							}
						});
						
						return; 
					}
					
					// JSONObject.optString returns an empty string when the key is absent, so a
					// missing "url2" falls through to the policy manager's stored value.
					String url = result.getContent().optString("url2");
					url = (url.isEmpty()) ? JoyplePolicyManager.GetInstance().getClickBarGalvanoPolicy() : url;
					
					Joyple.Common.ShowWebview(JoypleMainActivity.this, false, url, null);
				}
			});
		}
	}

	/**
	 * Appends a lang parameter with "&", so the input must already carry a query string. Only ko,
	 * en, ja, zh and zt map to themselves; any other language (for example "ru") gets "&lang=ko".
	 */
	private String getUrlWithLanguage(String url) {
		String locale = JoypleGameInfoManager.GetInstance().getJoypleLanguage();
		if ("ko".equals(locale)) {
			url = url + "&lang=ko";
		} else if ("en".equals(locale)) {
			url = url + "&lang=en";
		} else if ("ja".equals(locale)) {
			url = url + "&lang=ja";
		} else if ("zh".equals(locale)) {
			url = url + "&lang=zh";
		} else if ("zt".equals(locale)) {
			url = url + "&lang=zt";
		} else {
			url = url + "&lang=ko";
		}

		return url;
	}

	private String getPolicyTitle() {
		return LanguageDataAdapter.GetInstance().getLocalizeString("ui_setting_clickwrap_label_title_");
	}
	
	
	/**
	 * OnClick 이벤트 처리.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Views are matched by resource id against the bound fields, so each clickable view
			// needs a distinct id.
			final int viewId = view.getId();

			if (viewId == mMainBackground.getId()) {
				hideSoftKeyboard(mMainBackground);
				
			} else if (viewId == mBtnBack.getId()) {
				fragmentPushBack();
				
			} else if (viewId == mBtnMenu.getId()) {
				// The menu button toggles the menu. When the menu is open, the back key also
				// closes it through fragmentPushBack.
				if (mSlidingMenu.isShowMenu()) {
					mSlidingMenu.closeMenu();
					
				} else {
					mSlidingMenu.openMenu();
				}
			} else if (viewId == mBtnClose.getId()) {
				// Closing reports 15012 as the result code, the same code fragmentPushBack sets
				// when the back stack is empty.
				setResult(15012);
				finish();

			} else if (viewId == mBtnGames.getId()) {
				String url = getUrlWithLanguage("http://games.example/?platform=Y");
				String title = LanguageDataAdapter.GetInstance().getLocalizeString("ui_joycitygame_joycitygame_top_title");
				
				JoypleWebViewManager.GetInstance().showWebView(JoypleMainActivity.this, true, url, title, null);

			} else if (viewId == mBtnCommunity.getId()) {
				// On failure this branch does nothing, unlike the policy branch, which shows an
				// error dialog.
				JoypleGameInfoManager.GetInstance().requestCommunityUrl(new IJoypleResultCallback<String>() {
					@Override
					public void onResult(final JoypleResult<String> result) {
						
						if (result.isSuccess()) {
							String url = result.getContent();
							Joyple.Common.ShowWebview(JoypleMainActivity.this, false, url, null);
						}
					}
				});
			} else if (viewId == mBtnHelp.getId()) {
				// Only the account-setting main screen passes nickname, server name and user
				// fields to customer service; every other UI type uses the overload without user
				// details.
				if (mMainFragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING) {
					String userName = com.galvano.platform.account.core.Joyple.getInstance().getNickName();
					String serverName = com.galvano.platform.account.core.Joyple.getInstance().getServerName();
					String extras = com.galvano.platform.account.core.Joyple.getInstance().getUserFields();

					com.galvano.platform.account.core.Joyple.getInstance().showCustomerServiceByUI(JoypleMainActivity.this, userName, serverName, extras, new IJoypleResultCallback<Void>() {
						public void onResult(JoypleResult<Void> result) {
							
						}
					});
				} else {
					com.galvano.platform.account.core.Joyple.getInstance().showCustomerServiceByUI(JoypleMainActivity.this, new IJoypleResultCallback<Void>() {
						public void onResult(JoypleResult<Void> result) {
							
						}
					});
				}
				
			} else if (viewId == mBtnClauses.getId()) {
				showPolicyWebView();
				
			} else if (viewId == mBtnDelete.getId()) {

				// The menu is closed before the switch so the delete-account fragment is not
				// covered by the open menu.
				mSlidingMenu.closeMenu();
				
				fragmentSwitch(new JoypleDeleteAccountFragment());
			}
		}
	};
	
	/**
	 * OnTouch 이벤트 처리.
	 */
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			final int viewId = view.getId();

			// DOWN highlights the label under the pressed button, and UP or CANCEL restores the
			// gray color. CANCEL is included so a drag off the button does not leave the label
			// highlighted.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				if (viewId == mBtnGames.getId()) {
					mTxtGames.setTextColor(JR.colorData("JoypleWhiteText"));
					
				} else if (viewId == mBtnCommunity.getId()) {
					mTxtCommunity.setTextColor(JR.colorData("JoypleWhiteText"));
					
				} else if (viewId == mBtnHelp.getId()) {
					mTxtHelp.setTextColor(JR.colorData("JoypleWhiteText"));
					
				} else if (viewId == mBtnClauses.getId()) {
					mTxtClauses.setTextColor(JR.colorData("JoypleWhiteText"));
					
				} else if (viewId == mBtnDelete.getId()) {
					mTxtDelete.setTextColor(JR.colorData("JoypleWhiteText"));
				}

				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				
				if (viewId == mBtnGames.getId()) {
					mTxtGames.setTextColor(JR.colorData("JoypleGrayText"));
					
				} else if (viewId == mBtnCommunity.getId()) {
					mTxtCommunity.setTextColor(JR.colorData("JoypleGrayText"));
					
				} else if (viewId == mBtnHelp.getId()) {
					mTxtHelp.setTextColor(JR.colorData("JoypleGrayText"));
					
				} else if (viewId == mBtnClauses.getId()) {
					mTxtClauses.setTextColor(JR.colorData("JoypleGrayText"));
					
				} else if (viewId == mBtnDelete.getId()) {
					mTxtDelete.setTextColor(JR.colorData("JoypleGrayText"));
				}
				
				break;
				
			default:
				break;
			}

			// Returning false leaves the event unconsumed, so the button's own press state and
			// click handling still run.
			return false;
		}
	};

	@Override
	public void fragmentOnStart(BaseFragment fragment) {
		// Only fragments whose menu type is LAYER swap the menu button for the back button. Other
		// types leave both buttons as they are.
		if (fragment.getFragmentType().getMenuType() == FragmentType.MenuType.LAYER) {
			if (mBtnBack != null) {
				mBtnBack.setVisibility(View.VISIBLE);
			}
			if (mBtnMenu != null) {
				mBtnMenu.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void fragmentSwitch(BaseFragment fragment) {
		// The title is updated after the switch from the new fragment's own type, so every
		// fragment type that can be switched to needs a case in setMainTitle to get a title.
		switchFragment(fragment);

		setMainTitle(fragment.getFragmentType());
	}

	@Override
	public void fragmentPushBack() {
		// 진행 중인 작업 있으면 종료 시키고 리턴.
		if (JoypleLoadingManager.GetInstance().isLoading(this)) {
			flagEndSync();
			return;
		}

		if (mSlidingMenu.isShowMenu()) {
			mSlidingMenu.closeMenu();
			
			// 중복 체크 방지
			flagEndSync();

			return;
		}
		
		// With an empty back stack the activity finishes without calling flagEndSync. The flag
		// stays set, but the activity is already closing.
		if (_fragmentManager.getBackStackEntryCount() == 0) {
			setResult(15012);
			finish();

			return;
		}

		flagEndSync();
		hideSoftKeyboard(mMainBackground);

		// pop 되지 않은 경우 백스택 기준 개수를 하나 늘림
		int minEntryCount = !popFragment() ? 2 : 1;

		if (_fragmentManager.getBackStackEntryCount() <= minEntryCount) {
			mBtnBack.setVisibility(View.INVISIBLE);
			
			if (mUiType == JoypleUIType.GUEST_ACCOUNT_LINK_UI || mUiType == JoypleUIType.ACCOUNT_SETTING_UI) {
				mBtnMenu.setVisibility(View.VISIBLE);
			}
			setMainTitle(mMainFragmentType);
			
		} else {
			// The title is taken from the top back-stack entry's name through
			// FragmentType.valueOf, so entries must be added under names equal to FragmentType
			// constants. Any other name makes valueOf throw IllegalArgumentException.
			String fragmentName = _fragmentManager.getBackStackEntryAt(_fragmentManager.getBackStackEntryCount() - 1).getName();
			setMainTitle(FragmentType.valueOf(fragmentName));
		}
	}

	@Override
	public void fragmentFinish(BaseFragment fragment) {
		finish();
	}

	@Override
	public void setMainVisibility(final int visibility) {
		if (mMainLayout != null) {
			
			// Posted to the UI thread so fragments may call this from background callbacks. A null
			// mMainLayout means onCreate exited early, and then nothing is posted.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mMainLayout.setVisibility(visibility);
				}
			});
		}
	}
	
	@Override
	public boolean flagStartSync() {
		boolean retValue = false;

		synchronized (mBtnSyncLock) {
			if (!mbBtnSync) {
				mbBtnSync = true;
				retValue = true;

				JoypleLogger.d(TAG + "Starting async Joyple UI Btn");
			}
		}
		
		return retValue;
	}

	@Override
	public void flagEndSync() {
		synchronized (mBtnSyncLock) {
			JoypleLogger.d(TAG + "Ending async Joyple UI Btn");
			mbBtnSync = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * onActivityResult.
	 * 
	 * @param requestCode
	 *            Int
	 * @param resultCode
	 *            Int
	 * @param data
	 *            Intent
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded to the shared helper after the framework call so that flows
		// started from this activity can receive them.
		JoypleActivityHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * onRequestPermissionsResult.
	 * 
	 * @param requestCode
	 *            Int
	 * @param permissions
	 *            String[]
	 * @param grantResults
	 *            int[]
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permission results are forwarded the same way as activity results, after the superclass
		// handling.
		JoypleActivityHelper.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	@Override
	public void onBackPressed() {
		// A second back press while the first is still being handled is ignored. fragmentPushBack
		// clears the flag on each path that returns or pops.
		if (!flagStartSync()) {

			return;
		}
		fragmentPushBack();
	}
}
