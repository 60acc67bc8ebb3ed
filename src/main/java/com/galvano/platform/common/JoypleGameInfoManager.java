/*
 * Holds the SDK's process-wide game settings in one lazily created instance. initialize fills the
 * game code, client secret, market, application context, language and app version, and server
 * replies fill the rest. requestCrytInfo returns the cached CryptoInfo or calls requestKeyInfo,
 * which posts the client secret to the common server's /key/info, stores the server-driven UI
 * flags, webview orientations and log level, and caches a new CryptoInfo. settingGoogleAdid reads
 * the advertising id on a background task, and when its hash or the user key's hash differs from
 * the saved ones, encrypts both with that CryptoInfo and posts them. Methods that read
 * mMainContext see null until initialize has run.
 */
package com.galvano.platform.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoyplePairResult;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.internal.GoogleAdvertisingInfoAsyncTask;
import com.galvano.platform.common.internal.JoypleAppStatus;
import com.galvano.platform.common.internal.eJoypleScreenOrientation;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.log.collection.JoypleLogManager;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.CodecUtils;
import com.galvano.platform.common.utils.CryptoInfo;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class JoypleGameInfoManager
{

	/**
	 * Prefix put in front of every log message and response-handler name in this class.
	 */
	private static final String 				TAG 					= JoypleUtil.GetClassTagName(JoypleGameInfoManager.class);
		
	/**
	 * Returns the holder's single instance; the JVM initializes the holder class only on the first
	 * call, so every caller gets the same object.
	 */
	public static JoypleGameInfoManager GetInstance()
	{
		return GameInfoManagerHolder.INSTANCE;
	}

	/**
	 * Static, so the lifecycle callback is registered at most once per process; later initialize
	 * calls with other activities keep the first JoypleAppStatus.
	 */
	private static AtomicBoolean 				REGISTER_ACTIVITY_LIFECYCLED 			= new AtomicBoolean( false );
	
	/**
	 * Volatile, so the write in initializeContext is visible to callbacks that read it on other
	 * threads.
	 */
	private	volatile Context 					mMainContext;
	
	/**
	 * Stays null until the first initialize; isForeground returns false while it is null.
	 */
	private 	JoypleAppStatus 	mAppStatus									= null;
	/**
	 * -1 until initialize stores the real code.
	 */
	private 	int					mGameCode									= -1;
	private		String 				mClientSecret 								= "";
	private		Market 				mMarket;
	private		String 				mGameVer 									= "";
	/**
	 * Filled only by the advertising-info callback in settingGoogleAdid, and blanked there when
	 * tracking is disabled.
	 */
	private		String 				mGoogleAdid 								= "";
	private		boolean 			mGoogleAdidTrackingEnabled 					= true;
	private 	String				mJoypleLanguage 							= "";
	/**
	 * Cleared on every initialize, so the next requestCrytInfo fetches a fresh key from the
	 * server.
	 */
	private 	CryptoInfo 			mCryptoInfo;
	
	private  	boolean 			mbEnableVTC									= false;
	private		boolean 			mbUseMaintenanceJoyplePopUpUI				= false;			// 조이플 표준 UI 사용 여부
	/**
	 * Set by requestKeyInfo to true unless the server's joyple_notice_ui is 2.
	 */
	private		boolean 			mbUseGameMaintenaceService					= false;
	private		boolean 			mbUseAccountLinkUIByDuplicate				= true;				// 계정 복구&전환 팝업 출력 여부
	private		boolean 			mbEnableDuplicate							= false;			// 계정 복구&전환 사용 여부
	private		boolean 			mbEnableNewPolicyUI							= false;			// 조이플 정책 UI 변경 사용 여부
	private		boolean	    		mbActiveGuestTypeInLoginUI					= false;			// 로그인 팝업 내 게스트 버튼 활성화 여부. 클라이언트가 직접 활성화 설정해야됨
	/**
	 * Empty until settingCountryCode's reply or setCountryCode; isKorea reads it.
	 */
	private     String              mCountryCode                                = "";
	private     eJoypleScreenOrientation         mWebviewOrientation                         = eJoypleScreenOrientation.AUTO;
	private     eJoypleScreenOrientation         mHelpdeskWebviewOrientation                 = eJoypleScreenOrientation.AUTO;     
	private     boolean             mbIsChinaBuild                              = false;
	private     boolean             mbEnableChineseRelaNameDuplicate            = true;
	private		boolean 			mbIgnoreEula								= false;			// EULA 미사용 여부
	private		String 				mKakaoPlayerId 								= "";
	private		boolean 			mbOneStoreIapRelease								= true;			// 릴리즈 서버 여부
	
	/**
	 * Call with the launching activity before any method that needs the context, client secret or
	 * game code. A language set earlier through setJoypleLanguage is kept; only an empty one is
	 * replaced by the device language.
	 */
	void initialize(Activity 						activity, 
					String 							clientSecret, 
					int 							gameCode, 
					Market 							market )
	{		
		mGameCode 						= gameCode;
		mClientSecret		 			= clientSecret;
		mMarket 						= market;
		mCryptoInfo						= null;
		
		// The context is stored only on the first call; later calls leave the stored context as it
		// is.
		initializeContext( activity );
		
		if ( TextUtils.isEmpty( mJoypleLanguage ) )
		{
			mJoypleLanguage = DeviceUtilsManager.getDeviceLanguage( activity );
		}
		
		// compareAndSet lets exactly one caller win, even if two threads enter initialize at once.
		if ( REGISTER_ACTIVITY_LIFECYCLED.compareAndSet( false, true ) )
		{
			mAppStatus = new JoypleAppStatus(activity);
			activity.getApplication().registerActivityLifecycleCallbacks(mAppStatus);
		}
		
		try
		{
			// If the package lookup fails, the version falls back to an empty string rather than
			// throwing.
			mGameVer 	= activity.getPackageManager().getPackageInfo( activity.getPackageName() , 0 ).versionName;
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			mGameVer 	= "";
		}
		
	}
	
	
	/**
	 * On a cache hit the callback runs at once on the caller's thread; otherwise it runs later
	 * from the server reply. A null callback is allowed. Calls made before the cache is filled
	 * each send their own key request.
	 */
	public void requestCrytInfo( final IJoypleResultCallback< CryptoInfo > clientCallback )
	{
		if ( mCryptoInfo != null && mCryptoInfo.isValidCrypto() == true )
		{
			if ( clientCallback != null )
			{
				clientCallback.onResult( JoypleResult.GetSuccessResult( mCryptoInfo ) );
			}
			
			return;
		}
		
		requestKeyInfo( clientCallback );
	}
	
	
	/**
	 * Sends a GET to the common server with the game code and current language. optString returns
	 * an empty string when the reply has no url field, so success can deliver "".
	 */
	public void requestCommunityUrl( final IJoypleResultCallback<String> clientCallback )
	{
		String communityUrlRequest = JoypleServer.getInstance().getCommonServerUrl() + "/community/url";
		
		AbstractRequest.Builder requestBuilder =
				new AbstractRequest.Builder( communityUrlRequest )
				.method( HttpMethod.GET )
				.addParameters( "gcode", mGameCode )
				.addParameters( "lan", mJoypleLanguage );
		
		JSONRequestRunner requestRunner = new JSONRequestRunner( requestBuilder );
		
		requestRunner.call( new JoypleServerResponseHandler( TAG + "getCommunityUrl", new IJoypleResultCallback< JSONObject >() {
			
			@Override
			public void onResult( JoypleResult< JSONObject > result )
			{
				if( result.isSuccess() == false )
				{
					if( clientCallback != null )
					{
						clientCallback.onResult( JoypleResult.GetFailResult( result.getErrorCode(), result.getErrorMessage() ) );
					}
					
					return;
				}
				
				String url = result.getContent().optString( "url" );
				
				if( clientCallback != null )
				{
					clientCallback.onResult( JoypleResult.GetSuccessResult( url ) );
				}
			}
		} ) );
	}
	
	
	/**
	 * Does nothing once a code is set. The request is asynchronous, and a failed reply leaves the
	 * code empty, so a later call tries again; isKorea called before the reply sees "".
	 */
	public void settingCountryCode()
	{
	    if ( !ObjectUtils.isEmpty( mCountryCode ))
	    {
	        return;
	    }
	    
	    JoypleCommonImpl.GetInstance().requestCountryCode( new IJoypleResultCallback< String >() {

            @Override
            public void onResult( JoypleResult< String > result )
            {
                if( result.isSuccess() )
                {
                    mCountryCode = result.getContent();
                }
            }
            
        } );
	}
	
	/**
	 * Without a user key nothing is fetched or sent.
	 */
	public void settingGoogleAdid( final String userKey )
	{
		if( ObjectUtils.isEmpty( userKey ) )
		{
			JoypleLogger.d( TAG + "UserKey is empty!!!" );
			return;
		}
		
		try
		{
			// Probes for the advertising-id client class; if the library is absent, the background
			// task is never started.
			Class.forName( "com.google.android.gms.ads.identifier.AdvertisingIdClient" );
		}
		catch ( ClassNotFoundException e )
		{
			JoypleLogger.d( TAG + "get google AdvertisingId failed" );
			return;
		}
		
		new GoogleAdvertisingInfoAsyncTask().SetCallback( new IJoypleResultCallback<JoyplePairResult< String, Boolean >>() {
			
			@Override
			public void onResult( JoypleResult<JoyplePairResult< String, Boolean >> result )
			{
				if ( !result.isSuccess() )
				{
					JoypleLogger.d( TAG + "GoogleAdvertisingInfoAsyncTask failed" );
					return;
				}
				
				mGoogleAdid = result.getContent().GetFirst();
				mGoogleAdidTrackingEnabled = result.getContent().GetSecond();
				
				JoypleLogger.d( TAG + "Google Adid : %s, GoogleAdidTrackingEnabled : %s", mGoogleAdid, mGoogleAdidTrackingEnabled );
				
				// This empty check runs before the tracking-disabled blanking below, so a user who
				// opted out but has an id still goes on, with an empty adid.
				if ( ObjectUtils.isEmpty( mGoogleAdid ) || ObjectUtils.isEmpty( DeviceUtilsManager.getJoypleDeviceId( mMainContext ) ) )
				{
					JoypleLogger.d( TAG + "Google Adid or androidId is empty!!" );
					return;
				}
				
				// With tracking off, the hash of "" is compared and later saved, and getGoogleAdid
				// also returns "".
				if ( !mGoogleAdidTrackingEnabled )
				{
					mGoogleAdid = "";
				}
				
				// The preference hashes are written only in onComplete, so a failed or skipped
				// post leaves them unchanged and the next call with the same values sends again.
				final String hashAdid = CodecUtils.Sha256hash( mGoogleAdid );
				final String preferenceAdid = JoypleSharedPreferenceManager.getHashAdvertisingId( mMainContext );
				
				final String hashUserKey = CodecUtils.Sha256hash( userKey );
				final String preferenceUserKey = JoypleSharedPreferenceManager.getHashUserkey( mMainContext );
				
				// 이미 같은 값으로 전송된 경우 다시 보내지 않음
				if ( hashAdid.equals( preferenceAdid ) && hashUserKey.equals( preferenceUserKey ) )
				{
					JoypleLogger.d( TAG + "preferenceAdid && preferenceUserKey && preferenceGoogleAdidTrackingEnabled equal!!" );
					return;
				}
				
				// Reuses the cached key when it is still valid; otherwise this waits for a
				// /key/info round trip.
				requestCrytInfo( new IJoypleResultCallback<CryptoInfo>() {

					@Override
					public void onResult( JoypleResult<CryptoInfo> cryptResult )
					{
						try
						{
							if ( !cryptResult.isSuccess() )
							{
								JoypleLogger.d( TAG + "RequestCrytInfo is failed" );
								return;
							}
							
							CryptoInfo cryptoInfo = cryptResult.getContent();
							String encUserKey = CryptoUtil.AesEncryptWithCryptoInfo( userKey, cryptoInfo );
							
							String encAndroidId = CryptoUtil.AesEncryptWithCryptoInfo( DeviceUtilsManager.getJoypleDeviceId( mMainContext ) , cryptoInfo );
							
							String encGoogleAdid = "";
							
							// With tracking off, adid is sent as "" and adid_state as 0.
							if ( mGoogleAdidTrackingEnabled )
							{
								encGoogleAdid = CryptoUtil.AesEncryptWithCryptoInfo( mGoogleAdid, cryptoInfo );
							}
								
							JoypleAppRequest request = new JoypleAppRequest( JoypleAccountAPI.ADVERTISINGID_COLLECT_URI );
							
							// GetInstance() returns this same object, so this is the stored client
							// secret.
							request.addParameter( "c", GetInstance().getClientSecret() );
							request.addParameter( "userkey", encUserKey );
							request.addParameter( "udid", encAndroidId );
							request.addParameter( "adid", encGoogleAdid );
							request.addParameter( "adid_state", mGoogleAdidTrackingEnabled ? 1 : 0 );
							

							request.post( new JoypleAppResponse(){

								@Override
								public void onComplete( JSONObject object, Response response )
								{
									JoypleLogger.i( TAG + "collectAdvertisingId onComplete called" );
									// Saving both hashes here is what stops the next call with the
									// same adid and user key from posting again.
									JoypleSharedPreferenceManager.setHashAdvertisingId( mMainContext, hashAdid );
									JoypleSharedPreferenceManager.setHashUserkey( mMainContext, hashUserKey );
								}

								@Override
								public void onError( Response response )
								{
									// Errors are only logged; there is no retry, and the saved
									// hashes stay as they were.
									int errorCode = response.getAPIError().getErrorCode();
									String errorMessage = response.getAPIError().getErrorType();
									JoypleLogger.i( TAG + "collectAdvertisingId, errorCode:%d, errorMessage:%s", errorCode, errorMessage );
								}									
							} );
						}
						catch ( Exception e )
						{
							e.printStackTrace();
						}
					}
				} );
			}
		} ).execute( mMainContext );
	}
	
	
	/**
	 * Returns false until initialize has registered the lifecycle tracker.
	 */
	public boolean isForeground()
	{
		if(mAppStatus == null) {
			JoypleLogger.d(TAG + "AppStatus is null");
			return false;
		}
		return mAppStatus.isForeground();
	}
	
	public boolean isKorea()
	{		
		// MCC "450" returns true whatever the country code is; otherwise the stored code is
		// compared case-insensitively, so "KR" → "kr" → true, and an empty code gives false.
		if ( DeviceUtilsManager.GetInstance().getMcc().equals("450") )
		{
			return true;
		}
		return mCountryCode.toLowerCase().equals( "kr" );
	}
	
	public void setCountryCode( String countryCode )
	{
	    mCountryCode = countryCode;
	}
	
		
	public Context getMainContext()
	{
		return mMainContext;
	}
	
	public int getGameCode()
	{
		return mGameCode;
	}
	
	public String getClientSecret()
	{
		return mClientSecret;
	}
	
	public Market getMarket()
	{
		return mMarket;
	}
	
	public String getGameVer()
	{
		return mGameVer;
	}
	
	/**
	 * Hides the stored id while tracking is disabled, so callers get "" instead.
	 */
	public String getGoogleAdid()
	{
		if ( mGoogleAdidTrackingEnabled )
		{
			return mGoogleAdid;
		}
		
		return "";
	}
	
	
	public void setJoypleLanguage( String language )
	{
		mJoypleLanguage = language;
	}
	
	
	public String getJoypleLanguage()
	{
		return mJoypleLanguage;
	}
		
	
	public void setVTCEnabled(boolean bEnable)
	{
		mbEnableVTC = bEnable;
	}
	
	
	public boolean getVTCEnabled()
	{
		return mbEnableVTC;
	}
	
	
	public boolean isUseMaintenanceJoyplePopUpUi()
	{
		return mbUseMaintenanceJoyplePopUpUI;
	}
	
	
	public boolean isUseGameMaintenaceService()
	{
		return mbUseGameMaintenaceService;
	}
	
	
	public boolean isUIAccountLinkByDuplicate()
	{
		return mbUseAccountLinkUIByDuplicate;
	}
	
	
	public boolean isEnableDuplicate()
	{
		return mbEnableDuplicate;
	}
	
	
	public void setNewPolicyUi( boolean bUseUI )
	{
		mbEnableNewPolicyUI = bUseUI;
	}
	
	public boolean isEnableNewPolicyUi()
	{
		return mbEnableNewPolicyUI;
	}
	
	public eJoypleScreenOrientation getWebviewOrientation()
	{
		return mWebviewOrientation;
	}
	
	public eJoypleScreenOrientation getHelpdeskWebviewOrientation()
	{
		return mHelpdeskWebviewOrientation;
	}
	
	public void setChinaBuild( boolean bChina )
	{
	    mbIsChinaBuild = bChina;
	}
	
	public boolean isChinaBuild()
	{
	    return mbIsChinaBuild;
	}
	
	public void setUseChineseRealNameDuplicate ( boolean bEnable )
	{
	    mbEnableChineseRelaNameDuplicate = bEnable;
	}
	
	public boolean isEnableChineseRelaNameDuplicate( ) 
	{
	    return mbEnableChineseRelaNameDuplicate;
	}
	
	public void setIgnoreEula( boolean bIgnore )
	{
		mbIgnoreEula = bIgnore;
	}
	
	
	public boolean isIgnoreEula()
	{
		return mbIgnoreEula;
	}
	
	public void setKakaoPlayerId( String playerId )
	{
		mKakaoPlayerId = playerId;
	}
	
	public String getKakaoPlayerId()
	{
		return mKakaoPlayerId;
	}
	
	public void setOneStoreIapRelease( boolean bUse )
	{
		mbOneStoreIapRelease = bUse;
	}
	
	public boolean isOneStoreIapRelease()
	{
		return mbOneStoreIapRelease;
	}
	
	/**
	 * Plain substring check on the branch URL; a null or empty branch counts as not QA.
	 */
	public boolean isQAServer()
	{
		String branch = JoypleServer.getInstance().getBranchUrl();
		
		if( ObjectUtils.isEmpty( branch ) )
		{
			return false;
		}
		
		return branch.contains( "joyple-qa" );
	}
	
	
	
	public void setActiveGuestTypeInLoginUI( boolean bActive )
	{
		mbActiveGuestTypeInLoginUI = bActive;
	}

	public boolean isActiveGuestTypeInLoginUI()
	{
		return mbActiveGuestTypeInLoginUI;
	}
	
	
	
	/**
	 * Stores the application context, which outlives any activity, and falls back to the given
	 * context only when that returns null. Once set it is never replaced.
	 */
	private void initializeContext( Context context )
	{
		JoypleLogger.d(TAG + "applicationContext start");
		
        if ( context != null && mMainContext == null )
        {
        	Context applicationContext = context.getApplicationContext();
        	if(applicationContext != null) {
        		JoypleLogger.d(TAG + "applicationContext not null");
        	} else {
        		JoypleLogger.d(TAG + "applicationContext is null");
        	}
        	mMainContext = applicationContext != null ? applicationContext : context;
        }		
	}
	
	
	
	/**
	 * Posts the client secret to /key/info. A failure reaches the callback as a fail result and
	 * leaves every field unchanged. A success first applies the server's settings, then caches the
	 * key.
	 */
	private void requestKeyInfo(final IJoypleResultCallback< CryptoInfo > clientCallback)
	{
		JoypleLogger.d( TAG + "Request to requestKeyInfo" );
			
		String keyInfoUrl = JoypleServer.getInstance().getCommonServerUrl() + "/key/info";

		AbstractRequest.Builder requestBuilder =
				new AbstractRequest.Builder(keyInfoUrl)
				.method(HttpMethod.POST)
				.addParameters( "c", mClientSecret );

		
		JSONRequestRunner requestRunner = new JSONRequestRunner(requestBuilder);
		requestRunner.call( new JoypleServerResponseHandler( TAG + "requestKeyInfo", new IJoypleResultCallback< JSONObject >(){

			@Override
			public void onResult(JoypleResult<JSONObject> response )
			{
				if( response.isSuccess() == false )
				{
					if( clientCallback != null )
					{
						clientCallback.onResult( JoypleResult.GetFailResult( response.getErrorCode(), response.getErrorMessage() ) );
					}
		
					return;
				}

				JSONObject result = response.getContent();

				// Example: joyple_notice_ui 1 gives popup UI true and maintenance service true; 2
				// gives both false; 0 or a missing field gives false and true.
				mbUseMaintenanceJoyplePopUpUI 	= 	1 == result.optInt( "joyple_notice_ui" );
				mbUseGameMaintenaceService		= 	2 != result.optInt( "joyple_notice_ui" );
				// Defaults to 1, so a reply without this field keeps the account-link popup
				// enabled.
				mbUseAccountLinkUIByDuplicate 	= 	1 == result.optInt( "sdk_ui_account_link_flag" , 1 );
				mbEnableDuplicate 				= 	1 == result.optInt( "sdk_account_link_enable_duplicate_flag" );

				// A missing field reads as 0 and is mapped by FindByJoypleScreenValue, like any
				// other value.
				mWebviewOrientation =   eJoypleScreenOrientation.FindByJoypleScreenValue( result.optInt( "webview_rotation" ) );
				mHelpdeskWebviewOrientation = eJoypleScreenOrientation.FindByJoypleScreenValue( result.optInt( "helpdesk_webview_rotation" ) );
				
				// Log collection starts at level 1 when the server sends no level.
				JoypleLogManager.GetInstance().startWithLogLevel( result.optInt( "aos_log_level", 1 ) );
				
				
				// Built from the t, k and i fields; requestCrytInfo reuses it while isValidCrypto
				// returns true.
				mCryptoInfo = new CryptoInfo(result.optInt( "t" ),
											 result.optString( "k" ),
											 result.optString( "i" ) );

				if( clientCallback != null )
				{
					clientCallback.onResult( JoypleResult.GetSuccessResult( mCryptoInfo ) );
				}
			}
		} ) );
	}
	
	
	/**
	 * Holder class loaded only on first access to INSTANCE, which gives the lazy singleton.
	 */
	private static final class GameInfoManagerHolder
	{
		public final static JoypleGameInfoManager INSTANCE = new JoypleGameInfoManager();
	}
}
