package com.galvano.platform.account.core;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.io.Serializable;

/**
 * Process-wide session. The current session and its state are static fields guarded by LOCK, and
 * instances only carry the client secret and tokens.
 */
public class JoypleSession implements Serializable {

	private static final long serialVersionUID = -7873223811928351235L;

	private static final String TAG = JoypleUtil.GetClassTagName(JoypleSession.class);

	/**
	 * Session State
	 */
	public enum State {
		ACCESS,
		ACCESS_FAILED,
		OPEN,
		TOKEN_REISSUED,
		CLOSED,
		WITHDRAW,
		JOIN,
		;
	}

	/**
	 * The broadcast action strings are the enum constant names, e.g. SESSION_OPEN_ACTION is
	 * "OPEN".
	 */
	public static final String SESSION_ACCESS_ACTION = State.ACCESS.name();
	public static final String SESSION_OPEN_ACTION = State.OPEN.name();
	public static final String SESSION_REISSUED_ACTION = State.TOKEN_REISSUED.name();
	public static final String SESSION_CLOSED_ACTION = State.CLOSED.name();
	public static final String SESSION_FAILED_ACTION = State.ACCESS_FAILED.name();

	private static JoypleSession activeSession;

	private static State sessionState = State.CLOSED;

	private static final Object LOCK = new Object();

	private String clientSecret;

	private String accessToken;

	private String refreshToken;

	JoypleSession(){}

	JoypleSession(String clientSecret, String accessToken, String refreshToken) {
		this.clientSecret = clientSecret;
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
	}

	/**
	 * SharedPreferences 에 저장되어 있는 로그인 정보를 이용하여 세션을 갱신한다.
	 */
	public static void restoreSessionByTokenInfo() {
		restoreSessionByTokenInfo(
				JoypleSharedPreferenceManager.getAccessToken(Joyple.getContext()),
				JoypleSharedPreferenceManager.getRefreshToken(Joyple.getContext()));
	}

	/**
	 * 로그인 토큰을 이용하여 세션을 갱신한다.
	 * @param accessToken 로그인이 정상적으로 처리되었을때 생성된 토큰
	 * @param refreshToken 로그인이 정상적으로 처리되었을때 생성된 토큰
	 */
	public static void restoreSessionByTokenInfo(String accessToken, String refreshToken) {

		// A missing token closes the session and clears the stored tokens instead of opening a
		// session.
		if(ObjectUtils.isEmpty(accessToken) || ObjectUtils.isEmpty(refreshToken)){
			expires();
			return;
		}

		setActiveSession(new JoypleSession(Joyple.getInstance().getClientSecret(), accessToken, refreshToken));
	}

	/**
	 * Access Token과 Refresh Token을 전달받아 Session 정보를 갱신한다.
	 * @param session {@link JoypleSession} session 객체
	 */
	static final void setActiveSession(final JoypleSession session) {

		// Tokens are persisted and handed to TokenManager before the state becomes OPEN and the
		// broadcast is sent.
		final String accessToken = session.getAccessToken();
		final String refreshToken = session.getRefreshToken();

		JoypleSharedPreferenceManager.setTokens(Joyple.getContext(), accessToken, refreshToken);
		TokenManager.getInstance().setAccessToken(accessToken);
		TokenManager.getInstance().setRefreshToken(refreshToken);

		synchronized (LOCK) {
			activeSession = session;
			sessionState = State.OPEN;
		}

		notifySessionChanged(SESSION_OPEN_ACTION);

		JoypleLogger.i(TAG + "%s", "Session has been active!");
	}

	/**
	 * Session Token 만료를 위해 사용된다.
	 */
	static final void expires() {
		// Unlike expireOnlySessionState, this clears the stored tokens and agreement flags.
		// activeSession is kept, so isOpened turns false through the CLOSED state alone.
		JoypleGameInfoManager.GetInstance().setKakaoPlayerId("");
		// AgreementStatus 초기화
		JoypleSharedPreferenceManager.setAgreementStatus(Joyple.getContext(), false);
		JoypleSharedPreferenceManager.setAgreementPushMarketing(Joyple.getContext(), false);
		JoypleSharedPreferenceManager.clearTokens(Joyple.getContext());
		TokenManager.getInstance().expiresTokens();
		synchronized (LOCK) {
			sessionState = State.CLOSED;
		}
		notifySessionChanged(SESSION_CLOSED_ACTION);

		JoypleLogger.i(TAG + "%s", "Session has been expired!");
	}

	/**
	 * 저장된 토큰은 유지하고 세션 상태만 만료시킨다.
	 */
	static final void expireOnlySessionState() {
		// Stored tokens are kept, so restoreSessionByTokenInfo() can later reopen the session from
		// preferences.
		JoypleGameInfoManager.GetInstance().setKakaoPlayerId("");
		synchronized (LOCK) {
			sessionState = State.CLOSED;
		}
		notifySessionChanged(SESSION_CLOSED_ACTION);

		JoypleLogger.i(TAG + "%s", "Session has been expired (Only Session State)");
	}

	static void notifySessionChanged(final String action) {
		// Nothing is sent before a session has ever been set, or without a context.
		if (activeSession == null || Joyple.getContext() == null) {
			return;
		}

		Intent intent = new Intent(action);

		LocalBroadcastManager.getInstance(Joyple.getContext()).sendBroadcast(intent);
	}

	/**
	 * get the current state of session
	 *
	 * @return {@link JoypleSession.State}
	 */
	public static final State getState() {
		synchronized (LOCK) {
			return sessionState;
		}
	}

	public static final JoypleSession getActiveSession() {
		synchronized (LOCK) {
			// Never returns null. Before any session is set, it returns an empty one whose secret
			// and tokens are null.
			return (activeSession == null) ? new JoypleSession() : activeSession;
		}
	}

	/**
	 * SharedPreference에 저장된 loginType을 리턴한다.
	 *
	 * @return AuthType
	 */
	public static AuthType getLoginType() {
		String loginType = JoypleSharedPreferenceManager.getLoginType(Joyple.getContext());
		// Throws if the stored string is not an AuthType name.
		return AuthType.valueOf(loginType);
	}

	/**
	 * 세션 오픈 여부를 리턴한다.
	 * @return boolean (isOpened)
	 */
	public boolean isOpened() {
		synchronized (LOCK) {
			// Reads only static state, so every instance, including an empty one from
			// getActiveSession, reports on the process-wide session.
			return (activeSession != null) && (sessionState == State.OPEN);
		}
	}

	/**
	 * Gets the client secret for this session.
	 *
	 * @return the client secret
	 */
	public String getClientSecret() {
		return clientSecret;
	}

	/**
	 * Gets the access token for this session.
	 * 
	 * @return the access token
	 */
	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Gets the refresh token for this session.
	 * 
	 * @return the refresh token
	 */
	public String getRefreshToken() {
		return refreshToken;
	}

	/**
	 * for debug purpose only
	 */
	@Override
	public String toString() {
		final String clientSecretInfo = "{client_secret:" + clientSecret;
		final String accessToken = "accessToken:" + this.accessToken;
		final String refreshToken = "refreshToken:" + this.refreshToken;
		return "{SessionInfo:" + clientSecretInfo + "," + accessToken + "," + refreshToken + "}}\n";
	}
}
