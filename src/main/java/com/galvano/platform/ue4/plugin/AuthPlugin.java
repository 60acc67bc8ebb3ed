package com.galvano.platform.ue4.plugin;

import com.galvano.platform.account.ExistUser;
import com.galvano.platform.account.core.EmailOperationType;
import com.galvano.platform.account.core.JProfileUIState;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.JoypleUIType;
import com.galvano.platform.account.core.china.JoypleChineseRealNameInfo;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.ue4.JoypleConfig;
import com.galvano.platform.ue4.UE4SendObject;
import com.galvano.platform.ue4.UE4SendObject.Builder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges calls from the UE4 side to the Joyple SDK. Most methods post the SDK call to the UI
 * thread of JoypleConfig.UEGameActivity, which must be set before any of them runs. Each method
 * that takes a callback ID then sends one reply through UE4SendObject, keyed by that ID, with
 * result 1 for success and 0 for failure.
 */
public class AuthPlugin {
	/**
	 * TAG is prepended to every log format string in this class.
	 */
	private static final String TAG = JoypleUtil.GetClassTagName(AuthPlugin.class);

	/**
	 * 액세스토큰이 있는지 확인합니다.
	 * 
	 * @return 액세스 토큰이 있는 경우 true, 없는 경우 false
	 */

	public boolean HasAccessToken() {
		return Joyple.getInstance().hasPreferencesToken();
	}

	/**
	 * 로그인 상태인지 확인합니다.
	 * 
	 * @return 로그인된 상태면 true, 로그인안된 상태면 false
	 */

	public boolean IsLoggedIn() {
		// Returns true only when an active session exists and reports itself opened. A missing
		// session counts as logged out.
		if (JoypleSession.getActiveSession() != null) {
			return JoypleSession.getActiveSession().isOpened();
		} else {
			return false;
		}
	}

	public boolean IsAlreadyLogin() {
		return Joyple.getInstance().isAlreadyLogin();
	}

	/**
	 * 조이플 액세스토큰을 반환합니다.
	 * 
	 * @return 조이플 액세스토큰, 로그인이 되어있지 않은 경우 빈 문자열
	 */

	public String GetAccessToken() {
		// The check is on IsLoggedIn(), not HasAccessToken(). While no session is open this
		// returns "" whatever is stored.
		if (IsLoggedIn()) {
			return Joyple.getInstance().getAccessToken();
		}

		return "";
	}

	/**
	 * 조이플 리프레시토큰을 반환합니다.
	 * 
	 * @return 조이플 리프레시토큰, 로그인이 되어있지 않은 경우 빈 문자열
	 */

	public String GetRefreshToken() {
		// Gated the same way as GetAccessToken: "" unless a session is open.
		if (IsLoggedIn()) {
			return Joyple.getInstance().getRefreshToken();
		}

		return "";
	}

	/**
	 * 게스트 로그인인인지 확인합니다.
	 * 
	 * @return 게스트 로그인일 경우 true, 일반 로그인일 경우 false
	 */

	public boolean IsGuestUser() {
		return Joyple.getInstance().isGuestUser();
	}

	/**
	 * 로그인 타입을 확인합니다.
	 * 
	 * @return 로그인타입, 로그인 타입이 없는 경우 -1 반환
	 */

	public int GetCurrentAuthType() {
		// -1 means no auth type has been set. Otherwise the AuthType's login type code is
		// returned.
		if (Joyple.getInstance().getCurrentAuthType() == null) {
			return -1;
		} else {
			return Joyple.getInstance().getCurrentAuthType().getLoginType();
		}
	}

	/**
	 * EULA 무시 여부 플래그를 설정합니다.
	 */
	public void SetIgnoreEULA(boolean isIgnore) {

		Joyple.getInstance().setIgnoreEURA(isIgnore);

	}

	/**
	 * 고객센터를 호출할 때 사용할 고객 정보를 사전에 설정합니다.
	 * 
	 * @param nickName
	 *            설정할 게임 닉네임 정보
	 * @param serverName
	 *            설정할 게임 서버 정보
	 * @param userFields
	 *            추가로 설정할 고객 정보
	 */

	public void SetCustomerServiceInfo(String nickName, String serverName, String userFields) {
		JoypleLogger.v(TAG + "SetCustomerServiceInfo ( nickName : %s, serverName : %s, userFields : %s )", nickName,
				serverName, userFields);
		Joyple.getInstance().setCustomerServiceInfo(nickName, serverName, userFields);

	}

	/**
	 * 프로필 팝업을 표시합니다.
	 * 
	 * @param callbackID
	 *            결과를 전달할 콜백 ID
	 */

	public void ShowProfileByUI(final String callbackID) {
		JoypleLogger.v(TAG + "ShowProfileByUI ( callbackID : %s)", callbackID);
		// Showing SDK UI touches Android views, which must happen on the activity's UI thread. The
		// reply is sent from the SDK callback, once per call.
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().showProfileByUI(JoypleConfig.UEGameActivity,
						new IJoypleResultCallback<JProfileUIState>() {

							@Override
							public void onResult(JoypleResult<JProfileUIState> joypleReusult) {
								Builder builder;
								if (joypleReusult.isSuccess()) {
									// 1 reports success to UE4 and 0 reports failure. Every reply
									// in this class follows this rule.
									builder = new Builder(callbackID, 1); // 성공시
									JProfileUIState uiState = joypleReusult.getContent();
									Map<String, Object> map = new HashMap<String, Object>();
									// UE4 reads the profile UI state and its data under these two
									// keys.
									map.put("profile_ui_state", uiState.getUiStateType());
									map.put("profile_ui_data", uiState.getUiStateData());
									builder.responseData(map);
								} else {
									builder = new Builder(callbackID, 0); // 실패시
									builder.errorCode(joypleReusult.getErrorCode());
									builder.errorMessage(joypleReusult.getErrorMessage());
								}
								// The label is set after the branch, so both success and failure
								// replies carry it.
								builder.methodName("ShowProfileByUI(callbackID)");
								builder.logTag(TAG).build().SendUE4Message();

							}
						});

			}
		});
	}

	/**
	 * 고객센터 콘솔을 표시합니다.
	 * 
	 * @param gameNickname
	 *            확인 중인 게임 닉네임 정보
	 * @param gameServer
	 *            확인 중인 게임 서버 정보
	 * @param userFields
	 *            고객 센터 관련 유저 정보
	 * @param callbackID
	 *            결과를 전달할 콜백 ID
	 */

	public void ShowCustomerServiceByUI(final String gameNickname, final String gameServer, final String userFields,
			final String callbackID) {

		JoypleLogger.v(TAG
				+ "ShowCustomerServiceByUI ( callbackID : %s,gameNickName : %s, gameServerName : %s, userFieldsJson : %s)",
				callbackID, gameNickname, gameServer, userFields);
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().showCustomerServiceByUI(JoypleConfig.UEGameActivity, gameNickname, gameServer,
						userFields, new IJoypleResultCallback<Void>() {

							@Override
							public void onResult(JoypleResult<Void> joypleReusult) {
								Builder builder;
								if (joypleReusult.isSuccess()) {
									builder = new Builder(callbackID, 1); // 성공시
								} else {
									builder = new Builder(callbackID, 0); // 실패시
									builder.errorCode(joypleReusult.getErrorCode());
									builder.errorMessage(joypleReusult.getErrorMessage());
								}
								builder.methodName("ShowCustomerServiceByUI(callbackID)");
								builder.logTag(TAG).build().SendUE4Message();

							}
						});
			}
		});

	}

	/**
	 * 지정한 로그인 타입으로 로그인을 시도합니다.
	 * 
	 * @param authTypeCodes
	 *            로그인 타입 정보, AuthType 값 참조
	 * @param callbackId
	 *            결과를 전달할 콜백 ID
	 */

	public void Login(int authTypeCodes, String callbackId) {
		// The int code from the UE4 side is mapped to AuthType before posting, so the log line and
		// the SDK call see the same value.
		final AuthType authType = AuthType.valueOf(authTypeCodes);
		JoypleLogger.v(TAG + "Login ( callbackId : %s, authType : %s )", 
							callbackId, authType.toString());
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().loginWithType(JoypleConfig.UEGameActivity, authType, new IJoypleResultCallback<Void>() {

					@Override
					public void onResult(JoypleResult<Void> joypleResult) {
						Builder builder = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId,
					"Login(type, callbackId)", joypleResult);
						
						builder.build().SendUE4Message();
					}
				});
			}
		});

	}

	/**
	 * SNS액세스토큰을 이용해 로그인을 시도합니다.
	 * 
	 * @param authTypeCodes
	 *            로그인 타입 정보, AuthType 값 참조
	 * @param snsAccessToken
	 *            인증 토큰 정보
	 * @param callbackId
	 *            결과를 전달할 콜백 ID
	 */

	public void LoginWithSnsAccessToken(int authTypeCodes, String snsAccessToken, String callbackId) {
		final AuthType authType = AuthType.valueOf(authTypeCodes);
		// The token is replaced by "****" so it never reaches the log. The email methods mask the
		// password the same way.
		JoypleLogger.v(TAG + "LoginWithSnsAccessToken ( callbackId : %s, authType : %s, snsAccessToken : %s )", callbackId, authType.toString(), "****");
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().loginWithType(JoypleConfig.UEGameActivity, authType, snsAccessToken,
						new IJoypleResultCallback<Void>() {
							@Override
							public void onResult(JoypleResult<Void> joypleResult) {
								Builder builder = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId,
										"LoginWithSnsAccessToken(type, snsAccessToken, callbackID)", joypleResult);
								
								builder.build().SendUE4Message();
							}
						});
			}
		});
	}

	/**
	 * 이메일을 이용해 로그인을 시도합니다.
	 * 
	 * @param email
	 *            인증 정보
	 * @param password
	 *            비밀번호 정보
	 * @param callbackId
	 *            결과를 전달할 콜백 ID
	 */

	public void LoginWithEmail(final String email, final String password, String callbackId) {
		JoypleLogger.v(TAG + "LoginWithEmail ( callbackId : %s, email : %s, password : %s )", callbackId, email,
				"****");
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Joyple.getInstance().loginWithEmail(JoypleConfig.UEGameActivity, email, password, new IJoypleResultCallback<Void>() {
							@Override
							public void onResult(JoypleResult<Void> joypleResult) {
								Builder builder = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId,
										"LoginWithEmail(email, password, callbackId)", joypleResult);
								
								builder.build().SendUE4Message();
							}
						});
			}
		});
	}

	/**
	 * 이메일 가입을 통해 로그인을 시도합니다.
	 * 
	 * @param email
	 *            인증 정보
	 * @param password
	 *            비밀번호 정보
	 * @param callbackId
	 *            결과를 전달할 콜백 ID
	 */

	public void LoginWithJoin(final String email, final String password, String callbackId) {
		JoypleLogger.v(TAG + "LoginWithJoin ( callbackId : %s, email : %s, password : %s )", callbackId, email,
				"****");
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Joyple.getInstance().loginWithJoin(JoypleConfig.UEGameActivity, email, password,
						new IJoypleResultCallback<Void>() {
					@Override
					public void onResult(JoypleResult<Void> joypleResult) {
						Builder builder = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId, "LoginWithJoin(email, password, callbackId)", joypleResult);
						
						builder.build().SendUE4Message();
							}
						});
			}
		});
	}

	/**
	 * kakao 액세스토큰을 이용해 로그인을 시도합니다.
	 *
	 * @param kakaoAccessToken
	 *            인증 토큰 정보
	 * @param kakaoPlayerId
	 *            카카오 플레이어 ID 정보
	 * @param callbackId
	 *            결과를 전달할 콜백 ID
	 */

	public void LoginWithKakao(final String kakaoAccessToken, final String kakaoPlayerId, String callbackId) {
		JoypleLogger.v(TAG + "LoginWithKakao ( callbackId : %s, kakaoAccessToken : %s, kakaoPlayerID : %s )",
				callbackId, "****", kakaoPlayerId);
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Joyple.getInstance().loginWithKakao(JoypleConfig.UEGameActivity, kakaoAccessToken, kakaoPlayerId,
						new IJoypleResultCallback<Void>() {
					@Override
					public void onResult(JoypleResult<Void> joypleResult) {
						Builder builder = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId, "LoginWithKakao(kakaoAccessToken, kakaoPlayerId, callbackId)", joypleResult);
						
						builder.build().SendUE4Message();
							}
						});
			}
		});
	}

	/**
	 * 로그인 UI를 호출하고, 선택한 로그인 타입으로 로그인을 시도합니다.
	 *
	 * @param loginUItypes
	 *            로그인UI 타입 정보, JoypleUIType 값 참조
	 * @param callbackId
	 *            결과를 전달할 콜백 ID
	 */

	public void LoginByUI(int loginUItypes, String callbackId) {
		// The int code is mapped to JoypleUIType before posting, the same way the login calls map
		// AuthType.
		final JoypleUIType uiType = JoypleUIType.valueOf(loginUItypes);
		JoypleLogger.v(TAG + "LoginByUI ( callbackId : %s, loginUItype : %s )", callbackId, uiType.toString());
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Joyple.getInstance().loginByUI(JoypleConfig.UEGameActivity, uiType, new IJoypleResultCallback<Void>() {
							@Override
							public void onResult(JoypleResult<Void> joypleResult) {
								Builder builder = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId,
										"LoginByUI(loginUItype, callbackId)", joypleResult);
								
								builder.build().SendUE4Message();
							}
						});
			}
		});
	}

	/**
	 * 지정한 로그인 타입의 계정과 연동합니다.
	 *
	 * @param joypleAuthTypeCode 로그인 타입 정보, AuthType 값 참조
	 * @param callbackId
	 *            결과를 전달할 콜백 ID
	 */

	public void Link(int joypleAuthTypeCode, String callbackId) {

		final AuthType authType = AuthType.valueOf(joypleAuthTypeCode);
		JoypleLogger.v(TAG + "Link ( callbackId : %s, joypleAuthType : %s )", 
							callbackId, authType.toString());
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Joyple.getInstance().linkServiceWithAuthType(JoypleConfig.UEGameActivity, authType, new IJoypleResultCallback<Void>() {
							@Override
							public void onResult(JoypleResult<Void> joypleResult) {
								Builder builder = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId,
										"Link(joypleAuthType, callbackId)", joypleResult);
								
								builder.build().SendUE4Message();
							}
						});
			}
		});
	}

	/**
	 * Sns 액세스토큰을 이용해 지정한 로그인 타입의 계정과 연동합니다.
	 *
	 * @param joypleAuthTypeCode 로그인 타입 정보, AuthType 값 참조
	 * @param snsAccessToken
	 *            인증 토큰 정보
	 * @param callbackId
	 *            결과를 전달할 콜백 ID
	 */

	public void LinkWithSnsAccessToken(int joypleAuthTypeCode, String snsAccessToken, String callbackId) {
		// The code is converted once here; the runnable only uses the final authType.
		final AuthType authType = AuthType.valueOf(joypleAuthTypeCode);
		JoypleLogger.v(TAG + "LinkWithSnsAccessToken ( callbackId : %s, joypleAuthType : %s, snsAccessToken : %s )",
						callbackId, authType.toString(), "****");
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Joyple.getInstance().linkServiceWithAuthType(JoypleConfig.UEGameActivity, authType, snsAccessToken,
						new IJoypleResultCallback<Void>() {
							@Override
							public void onResult(JoypleResult<Void> joypleResult) {
								Builder builder = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId,
										"LinkWithSnsAccessToken(joypleAuthType, snsAccessToken, callbackId)", joypleResult);
								
								builder.build().SendUE4Message();
							}
						});
			}
		});
	}

	/**
	 * 이메일 계정을 등록하여 연동합니다.
	 *
	 * @param email
	 *            입력 중인 이메일 정보
	 * @param password
	 *            입력 중인 비밀번호 정보
	 * @param callbackId
	 *            결과를 전달할 콜백 ID
	 */

	public void LinkWithEmail(final String email, final String password, String callbackId) {
		JoypleLogger.v(TAG + "LinkWithEmail ( callbackID : %s, email : %s, password : %s )", 
				                callbackId, email, "****");
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Linking an email means registering it through managementEmailAccount with
				// EMAIL_REGISTER. ManagementEmailAccount makes the same SDK call with an operation
				// the caller chooses.
				Joyple.getInstance().managementEmailAccount(JoypleConfig.UEGameActivity, EmailOperationType.EMAIL_REGISTER, email, password, new IJoypleResultCallback<Void>() {
					@Override
					public void onResult(JoypleResult<Void> joypleResult) {
						Builder builder = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId,
								"LinkServiceWithAuthType(email, password, callbackId)", joypleResult);
						
						builder.build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * 게스트 유저를 다른 계정과 연동하기 위해 사용합니다.
	 *
	 * @param callbackId
	 *            결과를 전달할 콜백 ID
	 */

	public void LinkWithGuestByUI(String callbackId) {
		JoypleLogger.v(TAG + "LinkWithGuestByUI ( callbackId : %s )", callbackId);
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Joyple.getInstance().linkServiceWithGuestByUI(JoypleConfig.UEGameActivity, new IJoypleResultCallback<Void>() {
					@Override
					public void onResult(JoypleResult<Void> joypleResult) {
						Builder builder = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId,
								"LoginByUI(loginUItype, callbackId)", joypleResult);
						
						builder.build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * 계정 병합요청을 전송합니다.
	 * 
	 * @param userKeyStr
	 *            계정 병합 요청할 UserKey 정보
	 * @param callbackId
	 *            결과를 전달할 콜백 ID
	 */

	public void RequestMergeAccount(final String userKeyStr, String callbackId) {
		JoypleLogger.v(TAG + "RequestMergeAccount ( userKey : %s, callbackId : %s )", userKeyStr, callbackId);
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Joyple.getInstance().requestMergeAccount(JoypleConfig.UEGameActivity, userKeyStr,
						new IJoypleResultCallback<Void>() {
					@Override
					public void onResult(JoypleResult<Void> joypleResult) {
						Builder builder = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId, "RequestMergeAccount(userKey, callbackId)", joypleResult);
						builder.build().SendUE4Message();
							}
						});
			}
		});
	}

	/**
	 * 계정의 가입정보를 가져옵니다.
	 *
	 * @param authTypes
	 *            로그 출력에만 사용되는 로그인 타입 정보
	 * @param callbackId
	 *            결과를 전달할 콜백 ID
	 */
	public void RequestVerifyAccount(final int authTypes, String callbackId) {
		// authTypes appears only in this log line; the SDK request itself takes no auth type.
		JoypleLogger.v(TAG + "RequestVerifyAccount ( callbackId : %s, authType : %d )", callbackId, authTypes);
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Joyple.getInstance().requestVerityAccount(JoypleConfig.UEGameActivity, new IJoypleResultCallback<JSONObject>() {
					@Override
					public void onResult(JoypleResult<JSONObject> joypleResult) {
						Builder builder = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId, "RequestVerifyAccount(authType, callbackId)", joypleResult);
						// Account data is attached only on success.
						if (joypleResult.isSuccess()) {
							builder.responseData(joypleResult.getContent());
						}
						builder.build().SendUE4Message();
							}
						});
			}
		});
	}

	/**
	 * emailData must be a JSON object with "email", "password" and "operationType" keys. If the
	 * JSON is malformed or operationType is missing, the JSONException is only printed. In that
	 * case the SDK is never called and no reply is sent for callbackID.
	 */
	public void ManagementEmailAccount(final String emailData, String callbackID) {
		// emailData contains the password, so it is not written to the log
		JoypleLogger.v(TAG + "ManagementEmailAccount ( data : %s, callbackID : %s )", "****", callbackID);
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jData = new JSONObject(emailData);
					// optString turns a missing email or password into an empty string, so those
					// reach the SDK instead of failing here.
					String email = jData.optString("email");
					String password = jData.optString("password");
					// getString, unlike the optString calls above, throws when the key is absent.
					// That makes operationType the one field that must be present.
					EmailOperationType operationType = EmailOperationType.valueOf(jData.getString("operationType"));

					Joyple.getInstance().managementEmailAccount(JoypleConfig.UEGameActivity, operationType, email,
							password, new IJoypleResultCallback<Void>() {

								@Override
								public void onResult(JoypleResult<Void> joypleResult) {
									// nResult ends up 1 on success and 0 otherwise. The error
									// fields are added only in the failure case below.
									int nResult = 1;
									if (joypleResult.isSuccess()) {
										nResult = 1;
									} else {
										nResult = 0;
									}
									Builder builder = new UE4SendObject.Builder(callbackID, nResult);
									builder.methodName("ManagementEmailAccount(emailData)");
									builder.logTag(TAG);
									if (!joypleResult.isSuccess()) {
										builder.errorCode(joypleResult.getErrorCode());
										builder.errorMessage(joypleResult.getErrorMessage());
									}
									builder.build().SendUE4Message();
								}
							});
				} catch (JSONException e) {
					// After a parse failure nothing further happens, so UE4 gets no reply for this
					// callback ID.
					e.printStackTrace();
				}
			}
		});
	}

	///////////////////////////////////////// ///////////////////////////////////////// /////////////////////////////////////////
	// ChineseRealName 호출함수 /////////////////////////////////////////
	///////////////////////////////////////// ///////////////////////////////////////// /////////////////////////////////////////

	/**
	 * 중국 실명인증 정보가 있는지 확인합니다.
	 *
	 * @param callbackID
	 *            결과를 전달할 콜백 ID
	 */

	// Check realname
	public void CheckExistChineseRealName(String callbackID) {
		JoypleLogger.v(TAG + "CheckExistChineseRealName ( callbackID : %s )", callbackID);
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().checkExistChineseRealName(JoypleConfig.UEGameActivity, new IJoypleResultCallback<JoypleChineseRealNameInfo>() {
					@Override
					public void onResult(JoypleResult<JoypleChineseRealNameInfo> chineseRealNameInfoJoypleResult) {
						Builder builder = null;
						if (chineseRealNameInfoJoypleResult.isSuccess()) {
							// responseData is null when the SDK returns no info object, so a
							// successful reply may carry no data.
							builder = new Builder(callbackID, 1).methodName("CheckExistChineseRealName(callbackId)").responseData(
									chineseRealNameInfoJoypleResult.getContent() != null ? chineseRealNameInfoJoypleResult.getContent()
											.getJsonRawData() : null);
						} else {
							builder = new Builder(callbackID, 0).methodName("CheckExistChineseRealName(callbackId)")
									.errorCode(chineseRealNameInfoJoypleResult.getErrorCode())
									.errorMessage(chineseRealNameInfoJoypleResult.getErrorMessage());
						}
						builder.logTag(TAG).build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * 입력한 신분증 번호의 중복체크를 실행합니다.
	 *
	 * @param idNumber
	 *            신분증 번호
	 * @param callbackID
	 *            결과를 전달할 콜백 ID
	 */

	// Dup check id number
	public void CheckDuplicateExistChineseIDNumber(final String idNumber, String callbackID) {
		JoypleLogger.v(TAG + "CheckDuplicateExistChineseIDNumber ( callbackID : %s, idNumber : %s )", callbackID,
				idNumber);
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
			Joyple.getInstance().checkDuplicateExistChineseIDNumber(JoypleConfig.UEGameActivity, idNumber, new IJoypleResultCallback<JoypleChineseRealNameInfo>() {
				@Override
				public void onResult(JoypleResult<JoypleChineseRealNameInfo> chineseRealNameInfoJoypleResult) {
					Builder builder = null;
					if (chineseRealNameInfoJoypleResult.isSuccess()) {
						builder = new Builder(callbackID, 1).methodName("CheckDuplicateExistChineseIDNumber(idNumber, callbackId)").responseData(
								chineseRealNameInfoJoypleResult.getContent() != null ? chineseRealNameInfoJoypleResult.getContent().getJsonRawData() : null);
					} else {
						builder = new Builder(callbackID, 0).methodName("CheckDuplicateExistChineseIDNumber(idNumber, callbackId)")
								.errorCode(chineseRealNameInfoJoypleResult.getErrorCode())
								.errorMessage(chineseRealNameInfoJoypleResult.getErrorMessage());
					}
					builder.logTag(TAG).build().SendUE4Message();
				}
			});
		}
	});
}

	/**
	 * 입력한 실명과 신분증 번호로 실명인증을 요청합니다.
	 *
	 * @param realName
	 *            유저 이름
	 * @param idNumber
	 *            신분증 번호
	 * @param callbackID
	 *            결과를 전달할 콜백 ID
	 */

	// Register real name
	public void AddChineseRealName(final String realName, final String idNumber, String callbackID) {
		JoypleLogger.v(TAG + "AddChineseRealName ( callbackID : %s, realName : %s, idNumber : %s )", callbackID, realName,
				idNumber);
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		Joyple.getInstance().addChineseRealName(JoypleConfig.UEGameActivity, realName, idNumber, new IJoypleResultCallback<String>() {
			@Override
			public void onResult(JoypleResult<String> stringJoypleResult) {
				Builder builder = null;
				if (stringJoypleResult.isSuccess()) {
					Map<String, Object> responseData = new HashMap<String, Object>();
					// A null string becomes "", so the "value" key is always present in a
					// successful reply.
					responseData.put("value", stringJoypleResult.getContent() != null ? stringJoypleResult.getContent()
							: "");
							builder = new Builder(callbackID, 1).methodName("AddChineseRealName(realName, idNumber, " +
									"callbackId)")
							.responseData(responseData);
				} else {
							builder = new Builder(callbackID, 0).methodName("AddChineseRealName(realName, idNumber, " +
									"callbackId)")
							.errorCode(stringJoypleResult.getErrorCode()).errorMessage(stringJoypleResult.getErrorMessage());
				}
				builder.logTag(TAG).build().SendUE4Message();
			}
		});
	}
		});
	}

	/**
	 * 중국 실명인증 팝업을 표시합니다.
	 * 
	 * @param callbackID
	 *            결과를 전달할 콜백 ID
	 */

	// show chinese real name popup
	public void ShowChineseRealNameAuthByUI(String callbackID) {
		JoypleLogger.v(TAG + "ShowChineseRealNameAuthByUI ( callbackID : %s )", callbackID);
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Joyple.getInstance().showChineseRealNameAuthUI(JoypleConfig.UEGameActivity, new IJoypleResultCallback<JoypleChineseRealNameInfo>() {
					@Override
					public void onResult(
							JoypleResult<JoypleChineseRealNameInfo> joypleResult) {
						Builder builder = null;
						if (joypleResult.isSuccess()) {
							// realNameInfo may be null even on success; the reply then goes out
							// with null response data.
							JoypleChineseRealNameInfo realNameInfo = joypleResult.getContent();
							builder = new Builder(callbackID, 1).methodName("ShowChineseRealNameAuthByUI(callbackId)")
									.responseData(realNameInfo != null ? realNameInfo.getJsonRawData() : null);
						} else {
							builder = new Builder(callbackID, 0).methodName("ShowChineseRealNameAuthByUI(callbackId)")
									.errorCode(joypleResult.getErrorCode()).errorMessage(joypleResult.getErrorMessage());
						}
						builder.logTag(TAG).build().SendUE4Message();
					}
				});
			}
		});
	}

	/**
	 * 사용자의 프로필 이미지를 변경합니다.
	 * 
	 * @param callbackID
	 *            결과를 전달할 콜백 ID
	 */

	public void UpdateProfileImage(String callbackID) {
		JoypleLogger.v(TAG + "UpdateProfileImage ( callbackID : %s )", callbackID);
		// Runs on the caller's thread directly, without runOnUiThread, unlike the other UI calls
		// in this class.
		Joyple.getInstance().updateProfileImage(JoypleConfig.UEGameActivity, new IJoypleResultCallback<JSONObject>() {
			@Override
			public void onResult(JoypleResult<JSONObject> joypleResult) {
				Builder builder;
				if (joypleResult.isSuccess()) {
					builder = new Builder(callbackID, 1); // 성공시
					builder.responseData(joypleResult.getContent());
				} else {
					builder = new Builder(callbackID, 0); // 실패시
					builder.errorCode(joypleResult.getErrorCode());
					builder.errorMessage(joypleResult.getErrorMessage());
				}

				builder.methodName("UpdateProfileImage(callbackID)");
				builder.logTag(TAG).build().SendUE4Message();
			}
		});
	}

	/**
	 * 로그아웃 합니다.
	 *
	 * @param callbackId
	 *            결과를 전달할 콜백 ID
	 */

	// 로그아웃
	public void Logout(final String callbackId) {
		JoypleLogger.v(TAG + "Logout ( callbackId : %s)", callbackId);

		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
		        Joyple.getInstance().logout(JoypleConfig.UEGameActivity, new IJoypleResultCallback<Void>() {
			        @Override
			        public void onResult(JoypleResult<Void> joypleResult) {
				        Builder builder = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId, "Logout(callbackId)",
						        joypleResult);
				        builder.build().SendUE4Message();
			        }
		        });
	        }
        });
	}

	/**
	 * 탈퇴요청을 전송합니다.
	 *
	 * @param callbackId
	 *            결과를 전달할 콜백 ID
	 */

	public void Withdraw(final String callbackId) {
		JoypleLogger.v(TAG + "Withdraw ( callbackId : %s)", callbackId);
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
	        Joyple.getInstance().withdraw(JoypleConfig.UEGameActivity, new IJoypleResultCallback<Void>() {
		        @Override
		        public void onResult(JoypleResult<Void> joypleResult) {
			        Builder builder = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId, "Withdraw(callbackId)",
					        joypleResult);
			        builder.build().SendUE4Message();
		        }
	        });
	        }
        });
	}

	/**
	 * 게스트 정보를 초기화합니다.
	 * 
	 * @param callbackID
	 *            결과를 전달할 콜백 ID
	 */
	public void ResetGuest(String callbackID) {
		JoypleLogger.v(TAG + "ResetGuest ( callbackID : %s )", callbackID);
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        Joyple.getInstance().resetGuest(JoypleConfig.UEGameActivity, new IJoypleResultCallback<Void>() {
			        @Override
			        public void onResult(JoypleResult<Void> joypleResult) {
				        // This uses the same 1/0 flag pattern as ManagementEmailAccount. Error
				        // fields are set only on failure.
				        int nResult = 1;
				        if (joypleResult.isSuccess()) {
					        nResult = 1;
				        } else {
					        nResult = 0;
				        }
				        Builder builder = new UE4SendObject.Builder(callbackID, nResult);
				        builder.methodName("GuestReset(callbackId)");
				        builder.logTag(TAG);
				        if (!joypleResult.isSuccess()) {
					        builder.errorCode(joypleResult.getErrorCode());
					        builder.errorMessage(joypleResult.getErrorMessage());
				        }
				        builder.build().SendUE4Message();
			        }
		        });
	        }
        });
	}

	/**
	 * 게임에 게스트 유저가 있는지 확인합니다.
	 * 
	 * @param callbackID
	 *            결과를 전달할 콜백 ID
	 */

	public void CheckExistGuest(String callbackID) {
		JoypleLogger.v(TAG + "11CheckExistGuest ( callbackID : %s )", callbackID);
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        Joyple.getInstance().checkExistGuest(JoypleConfig.UEGameActivity, new IJoypleResultCallback<Boolean>() {
			        @Override
			        public void onResult(JoypleResult<Boolean> joypleResult) {
				        // Success decides the result flag. The guest-exists answer travels
				        // separately in the response data.
				        int nResult = 1;
				        if (joypleResult.isSuccess()) {
					        nResult = 1;
				        } else {
					        nResult = 0;
				        }

				        Builder builder = new UE4SendObject.Builder(callbackID, nResult);
				        builder.methodName("CheckExistGuest(callbackId)");
				        builder.logTag(TAG);
				        if (joypleResult.isSuccess()) {
					        Map<String, Object> map = new HashMap<String, Object>();
					        // The Boolean content is sent as 1 or 0 under "game_exists".
					        map.put("game_exists", joypleResult.getContent() ? 1 : 0);
					        builder.responseData(map);
				        } else {
					        builder.errorCode(joypleResult.getErrorCode());
					        builder.errorMessage(joypleResult.getErrorMessage());
				        }
				        builder.build().SendUE4Message();

			        }
		        });
	        }
        });
	}

	/**
	 * JDID로 가입된 유저가 있는지 조회합니다.
	 */
	public void CheckExistUserWithJDID(final String callbackId) {
		JoypleLogger.v(TAG + "CheckExistUserWithJDID ( callbackId : %s )", callbackId);
		// This call is not posted to the UI thread; the request starts on whichever thread called
		// the method. It also goes through com.galvano.platform.Joyple.Auth rather than
		// Joyple.getInstance().
		com.galvano.platform.Joyple.Auth.CheckExistUserWithJdid(new IJoypleResultCallback<ExistUser>() {
			@Override
			public void onResult(JoypleResult<ExistUser> existUserJoypleResult) {					
						int nCheckResult = 1;
						if (existUserJoypleResult.isSuccess()) {
					nCheckResult = 1;
				} else {
					nCheckResult = 0;
				}

				Builder builder = new UE4SendObject.Builder(callbackId, nCheckResult);
				builder.methodName("CheckExistUserWithJDID(callbackId)");
				builder.logTag(TAG);
				// Content is attached whenever it is non-null, whatever the outcome.
				if (existUserJoypleResult.getContent() != null) {
					builder.responseData(existUserJoypleResult.getContent().GetData());
				}
				// The error code and message are set on both paths, so a successful reply still
				// carries the result's error fields.
				builder.errorCode(existUserJoypleResult.getErrorCode());
				builder.errorMessage(existUserJoypleResult.getErrorMessage());
				builder.build().SendUE4Message();
			}
		});
	}

	/**
	 * 약관동의 UI를 표시합니다.
	 *
	 * @param callbackID
	 *            결과를 전달할 콜백 ID
	 */
	public void ShowClickWrapByUI(final String callbackID) {
		JoypleLogger.v(TAG + "ShowClickWrapByUI ( callbackID : %s )", callbackID);
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        Joyple.getInstance().showClickWrap(JoypleConfig.UEGameActivity, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
			        @Override
			        public void onResult(JoypleResult<List<JoyplePolicyInfo>> joypleResult) {
				        Builder builder = null;
				        // nResult holds the same 1/0 success flag as in the other methods.
				        int nResult = 1;
				        if (joypleResult.isSuccess()) {
					        nResult = 1;
				        } else {
					        nResult = 0;
				        }
				        builder = new UE4SendObject.Builder(callbackID, nResult);
				        builder.methodName("ShowClickWrapByUI(callbackId)");
				        builder.logTag(TAG);
				        if (joypleResult.isSuccess()) {
					        // If building the JSON throws, the exception is dropped. The reply
					        // still goes out with result 1, just without response data.
					        try {
						        JSONObject resultObject = new JSONObject();
						        JSONArray jsonArray = new JSONArray();
						        // The reply holds one entry per policy, in the list's order, all
						        // under the "info" key.
						        for (JoyplePolicyInfo item : joypleResult.getContent()) {
							        jsonArray.put(item.getJsonData());
						        }
						        resultObject.put("info", jsonArray);
						        builder.responseData(resultObject);
					        } catch (JSONException e) {

					        }
				        } else {
					        builder.errorCode(joypleResult.getErrorCode());
					        builder.errorMessage(joypleResult.getErrorMessage());
				        }
				        builder.build().SendUE4Message();
			        }
		        });
	        }
        });
	}
}
