/*
 * Builds the account SDK's checked exception, whose error code comes from an attached
 * JoypleAPIError when present and otherwise from a JoypleExceptionType. getMessage turns that code
 * into a localized string through LanguageDataAdapter and falls back to the type's or the
 * constructor's message when the lookup is empty. The static helpers wrap an errorCode/errorType
 * pair as {"error":{...}} JSON and pass it through JoypleObject.Factory to get a JoypleAPIError.
 * getJoypleExceptionTemplate sets both the type and a matching API error, so code and message
 * agree.
 */
package com.galvano.platform.account.exception;

import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.common.JoypleObject;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.utils.ObjectUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 기본적인 Joyple Exception
 */
public class JoypleException extends Exception implements JoypleAbstractException {

    /* --------------------------------------------------------------
	 * Const Data (Final Data)
	 * -------------------------------------------------------------- */
    /**
     * 로그인 부분의 에러코드들
     */
    public static final int LOGIN_UNREGISTERD_USER_CODE = -100;
    public static final int LOGIN_WRONG_PASSWORD_CODE = -101;
    public static final int LOGIN_ADD_GAME_INFO_FAILED_CODE = -102;
    public static final int LOGIN_STORE_SESSION_FAILED_CODE = -103;
    public static final int LOGIN_WITHDRAW_USER_CODE = -104;
    public static final int LOGIN_BLOCKED_USER_CODE = -105;
    public static final int LOGIN_FAILED_CODE = -106;
    public static final int LOGIN_ADD_USER_FAILED_CODE = -107;
    public static final int LOGIN_UNREGISTERD_GUEST_USER_CODE = -108;
    public static final int LOGIN_FACEBOOK_USER_DENIED_CODE = -109;
    public static final int UNREGISTERD_USER = -110;
    public static final int LOGIN_NOT_EXIST_LOGIN_TYPE_CODE = -111;
    public static final int LOGIN_FACEBOOK_TOKEN_UPDATE_FAILED_CODE = -112;
    public static final int DUPLICATED_EMAIL = -113;

    /**
     * Only the codes listed in getMessage's switch get their own localized key; every other code
     * here falls to the default key.
     */
    public static final int ACCOUNTS_CONNECT_EXISTS_GAMEINFO = -121;
    public static final int ACCOUNTS_CONNECT_SERVICED_ON = -122;

    public static final int LOGIN_GOOGLE_AUTH_ERROR_CODE = -129;
    public static final int LOGIN_GOOGLE_TOKEN_UPDATE_FAILED_CODE = -130;
    public static final int LOGIN_TWITTER_AUTH_ERROR_CODE = -131;
    public static final int LOGIN_TWITTER_TOKEN_UPDATE_FAILED_CODE = -132;
    public static final int LOGIN_NAVER_AUTH_ERROR_CODE = -133;
    public static final int LOGIN_NAVER_TOKEN_UPDATE_FAILED_CODE = -134;

    /**
     * JoypleAccountLogger compares a client error's code with this value and stops after logging
     * when they match.
     */
    public static final int NETWORK_UNSTABLE_ERROR_CODE = -400;

    /* --------------------------------------------------------------
     * Data
     * -------------------------------------------------------------- */
    private JoypleExceptionType exceptionType;

    //Joyple Error
    private JoypleAPIError apiError;

    /**
     * Set only by the two String constructors; toString reads it when no exception type is set.
     */
    private String _message;
    /**
     * getMessage reassigns this on every call, and setMessage writes it directly.
     */
    private String errorStr;
    /* --------------------------------------------------------------
     * Constructor
     * -------------------------------------------------------------- */
    public JoypleException(String message) {
        super(message);
        _message = message;
    }

    public JoypleException(String message, Exception e) {
        super(message, e);
        _message = message;
    }

    /**
     * No message is passed to the superclass here, so super.getMessage() is null; getMessage
     * relies on the type's message instead.
     */
    public JoypleException(JoypleExceptionType exceptionType) {
        this.exceptionType = exceptionType;
    }

    public void setErrorType(JoypleExceptionType exceptionType){
        this.exceptionType = exceptionType;
    }

    @Override
    public int getErrorCode() {
        // Without an API error, the exception type's code, or 0 when neither is set.
        if (apiError == null) {
            return exceptionType == null ? 0 : exceptionType.getErrorCode();
        }
        return getAPIError().getErrorCode();
    }

    @Override
    public String getMessage() {
        // getErrorCode prefers the API error's code, so an attached API error decides the message
        // even when a type is also set.
        switch (getErrorCode()) {
            case ACCOUNTS_CONNECT_SERVICED_ON:
            case ACCOUNTS_CONNECT_EXISTS_GAMEINFO:
                errorStr = LanguageDataAdapter.GetInstance().getLocalizeString("errorui_account_connected_label_title");
                break;
            case NETWORK_UNSTABLE_ERROR_CODE:
                errorStr = LanguageDataAdapter.GetInstance().getLocalizeString("joyple_alert_network_status");
                break;
            case LOGIN_UNREGISTERD_USER_CODE:
                errorStr = LanguageDataAdapter.GetInstance().getLocalizeString("errorui_findpw_notexist_label_title");
                break;
            case LOGIN_WRONG_PASSWORD_CODE:
                errorStr = LanguageDataAdapter.GetInstance().getLocalizeString("errorui_login_differpw_label_title");
                break;
            case LOGIN_WITHDRAW_USER_CODE:
                errorStr = LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_withdraw_label_title");
                break;
            case LOGIN_BLOCKED_USER_CODE:
                errorStr = LanguageDataAdapter.GetInstance().getLocalizeString("errorui_login_block_label_title");
                break;
            case LOGIN_GOOGLE_AUTH_ERROR_CODE:
                errorStr = LanguageDataAdapter.GetInstance().getLocalizeString("alert_login_longwait_label_title");
                break;
            // Any unlisted code lands here, including 0 when neither an API error nor a type is
            // set.
            default:
                errorStr = LanguageDataAdapter.GetInstance().getLocalizeString("ui_main_default_error");
                break;
        }
        // An empty lookup result falls back to the type's message, or else to the message given to
        // the constructor.
        if(ObjectUtils.isEmpty(errorStr)) {
            return exceptionType == null ? super.getMessage() : exceptionType.getErrorMessage();
        }else{
            return errorStr;
        }
    }

    public void setMessage(String message){
        errorStr = message;
    }

    public JoypleAPIError getAPIError() {
        return apiError;
    }

    public void setAPIError(JoypleAPIError apiError) {
        this.apiError = apiError;
    }

    public JoypleExceptionType getExceptionType() {
        return exceptionType;
    }

    /**
     * Serializes only the API error, as {"error":{"errorCode":...,"errorType":...}}; with no API
     * error the result is an empty object, even when a type is set.
     */
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        JSONObject error = new JSONObject();
        try {
            if(apiError != null) {
                error.put("errorCode", apiError.getErrorCode());
                error.put("errorType", apiError.getErrorType());
                json.put("error", error);
            }
        } catch (JSONException e) {
            // On a JSONException the object is returned as built so far.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * errorType is filled with the type's error message, not a type name; for example a type with
     * code -101 yields {"error":{"errorCode":-101,"errorType":<that type's message>}}.
     */
    public static JoypleAPIError getApiErrorTemplateJoypleObject(JoypleExceptionType type) {
        JSONObject json = new JSONObject();
        JSONObject error = new JSONObject();
        try {
            error.put("errorCode", type.getErrorCode());
            error.put("errorType", type.getErrorMessage());
            json.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The factory parses the wrapper object, and getAPIError returns the nested error entry.
        return JoypleObject.Factory.create(json).getAPIError();
    }

    /**
     * errorCode와 errorType을 추가한 JoypleObject를 생성하여 그 API Error를 반환한다.
     */
    public static JoypleAPIError getApiErrorJoypleObject(int errorCode, String errorType) {
        JSONObject json = new JSONObject();
        JSONObject error = new JSONObject();
        try {
            error.put("errorCode", errorCode);
            error.put("errorType", errorType);
            json.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JoypleObject.Factory.create(json).getAPIError();
    }

    /**
     * Copies only errorCode and errorType; optInt gives 0 and optString gives "" when a key is
     * missing, so an empty input builds an API error with code 0.
     */
    public static JoypleAPIError getApiErrorTemplateJoypleObject(JSONObject errorJson) {
        JSONObject json = new JSONObject();
        JSONObject error = new JSONObject();
        try {
            error.put("errorCode", errorJson.optInt("errorCode"));
            error.put("errorType", errorJson.optString("errorType"));
            json.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JoypleObject.Factory.create(json).getAPIError();
    }

    /**
     * Because the API error is built from the same type, getErrorCode returns the type's code
     * either way and toString returns the type's message.
     */
    public static JoypleException getJoypleExceptionTemplate(JoypleExceptionType templateType) {
        JoypleException ex = new JoypleException(templateType);
        ex.setAPIError(getApiErrorTemplateJoypleObject(templateType));
        return ex;
    }

    @Override
    public String toString() {
        // Order is type message, then constructor message, then getMessage().
        if(exceptionType != null) {
            return exceptionType.getErrorMessage();
        }else{
            return ObjectUtils.isEmpty(_message) ? getMessage() : _message;
        }
    }
}
