package com.galvano.platform.account.internal;

import android.annotation.SuppressLint;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.JoypleUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joyple 로그 유틸리티
 */
public class JoypleAccountLogger {

    static final String TAG = JoypleUtil.GetClassTagName(JoypleAccountLogger.class);
    /**
     * Only stack frames whose class name contains this text are sent by clientErrorToServer().
     */
    static final String JOYPLE_PKG = "com.galvano";
    /**
     * Built once when the class loads, so a later change to the content server URL is not picked
     * up.
     */
    static final String SERVER_LOG_URI = JoypleServer.getInstance().getContentServerUrl() + "/logs/client/add";

    /**
     * Errors with this code are logged locally but return before the debug line in
     * clientExceptionLog().
     */
    private static final int NETWORK_ERROR_CODE = JoypleException.NETWORK_UNSTABLE_ERROR_CODE;


    /**
     * Defaults to RELEASE until setLogLevel() is called.
     */
    protected static LogLevel logLevel = LogLevel.RELEASE;

    /**
     * Simple Date Format<br>
     * <li>yyyy - 년 (Year)</li>
     * <li>M - 월 (Month in year)</li>
     * <li>w - 년의 몇번째 주 인지를 나타냅니다. (Week in year)</li>
     * <li>W - 월의 몇번째 주 인지를 나타냅니다. (Week in month)</li><br>
     * <br>
     * <li>D - 년의 몇번째 일수 인지를 나타냅니다. (Day in year)</li>
     * <li>d - 월의 몇번째 일수 인지를 나타냅니다. (Day in month)</li>
     * <li>F - 월의 몇번째 요일 인지를 나타냅니다. (Day of week in month)</li>
     * <li>E - 요일. (Day of week)</li><br>
     * <br>
     * <li>a - 오전/오후. (AM/PM)</li>
     * <li>H - 시(HOUR) 24시간을 기준으로 합니다. (Hour in day 0-23)</li>
     * <li>k - 시(HOUR) 1-24시간을 기준으로 합니다. (Hour in day 1-24)</li>
     * <li>K - 시(HOUR) 0-11시간을 기준으로 합니다. (Hour in am/pm 0-11)</li>
     * <li>h - 시(HOUR) 1-12시간을 기준으로 합니다. (Hour in am/pm 1-12)</li>
     * <li>m - 1시간 중의 분(Minute in hour)</li>
     * <li>s - 1분 중의 초(Second in minute)</li>
     * <li>S - 1초 중의 밀리세컨(Millisecond)</li>
     * <li>z - 타임존(Time zone) General time zone.(예, PST, Pacific Standard Time)</li>
     * <li>Z - 타임존(Time zone) RFC 822 time zone
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * Depends on LogLevel declaration order. Every level declared at or before DEBUG counts as
     * debug.
     */
    public static boolean isDebug() {
        return logLevel.ordinal() <= LogLevel.DEBUG.ordinal();
    }

    /**
     * Ordinal equality here is the same as logLevel == LogLevel.RELEASE.
     */
    public static boolean isRelease() {
        return logLevel.ordinal() == LogLevel.RELEASE.ordinal();
    }

    public static LogLevel getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(LogLevel logLevel) {
        JoypleAccountLogger.logLevel = logLevel;
    }


    /**
     * Http 통신 응답 상태 로그<br>
     * <bold>HTTP Response CODE 설명</bold><br>
     *
     * <hr>
     * <ul>
     * <li>10X	정보성
     * <li>20X	성공
     * <li>30X	리다이렉션 완료
     * <li>40X	요청 오류
     * <li>50X	서버오류<br>
     * <hr>
     * <p>
     * <bold>주요한 서버에러코드</bold>
     * </p>
     * <hr>
     * <ul>
     * <li>200 OK - 클라이언트 요청을 정상적으로 수행함
     * <li>201 Created - 클라이언트가 리소스 생성을 요청, 해당 리소스가 성공적으로 생성됨(POST 명령에 의해)
     * <li>400 Bad Request - 클라이언트의 요청이 부적절 할 경우
     * <li>401 Unauthorized - 인증되지 않은 클라이언트가 보호된 리소스 요청시 ( 유저 인증 필요)
     * <li>403 Forbidden - 유저 인증상태와 관계없이 응답하고 싶지 않은 리소스를 클라이언트가 요청시 (종종 404 응답 대용)
     * <li>404 Not Found - 요청한 리소스가 없음
     * <li>409 Conflict - 서버 문맥에 의해 요청을 수행할 수 없을 때(DB 무결성)
     * <li>500 Internal Server Error - 서버 오류때문에 요청을 수행 할 수 없을 때
     * <li>503 Service Unavailable - 과부하 또는 유지보수로 인해 서비스를 이용할 수 없을 때
     * </ul>
     */
    public static void httpResponseLog(final Response response) {
        // The placeholders must stay in the same order and types as the four arguments below. The
        // response code is %d.
        final String RESPONSE_STATE_LOG = "[ HTTP Request/Response Log ]"
                + "\n - URI : %s"
                + "\n - Parameter : %s"
                + "\n - HTTP responseCode : %d"
                + "\n - STATE : %s" + "\n\n\n";
        // Unlike serverExceptionLog(), this assumes the request is non-null.
        JoypleLogger.i(RESPONSE_STATE_LOG,
                response.getRequest().getApiPath(),
                response.getRequest().getParams().toString(),
                response.getResponseCode(),
                response.getJoypleObject().toString());
    }

    /**
     * 에러 로그 출력<br>
     * 에러가 발생하면 해당 내용을 로그로 남긴다.<br>
     *
     * <hr>
     * <bold>클라이언트 - 서버간 Exception 발생:</bold>
     * <li>네트워크 끊김, 지속적 에러 발생, search_keyword없음 등<br>
     * <hr>
     * <bold>클라이언트의 Exception발생:</bold>
     * <li>1. joyple sdk exceptions - ex) joyple internal error
     * <li>2. 내부 시스템 Exceptions - ex) Nullpointer Exception 등 여러가지 예외 발생
     */
    public static void httpErrorLog(final Response response) {

        // 에러가 발생 한 경우 서버 응답(JoypleObject) 여부 체크
        if (response.getJoypleObject() == null) {
            // 클라이언트에서 발생한 에러
            clientExceptionLog(response);
        } else {
            // 서버에서 발생한 에러
            serverExceptionLog(response);
        }
    }

    /**
     * 서버에서 발생한 에러를 로그로 출력한다.
     */
    private static void serverExceptionLog(final Response response) {

        final String SERVER_ERROR_LOG = "[ Joyple API Server ErrorLog ]"
                + "\n - URI : %s"
                + "\n - RequestBody : %s"
                + "\n - HTTP responseCode : %d"
                + "\n - HTTP responseBody : %s"
                + "\n - API errorCode : %d" + "\n - API errorType : %s";

        // The request may be null here. URI and body then log as empty strings.
        Request request = response.getRequest();
        /**
         * http URL info
         */
        String api = (request != null) ? request.getApiPath() : "";
        String parameterBody = (request != null) ? request.getParams().toString() : "";

        // httpErrorLog() routes here only for a server's answer, and a failed one always carries an
        // API error, so the two calls below cannot be null.
        JoypleLogger.e(response.getException(), SERVER_ERROR_LOG,
                api,
                parameterBody,
                response.getResponseCode(),
                response.getResponseBody(),
                response.getAPIError().getErrorCode(),
                response.getAPIError().getErrorType()
        );
    }

    /**
     * 클라이언트에서 발생한 에러를 로그로 출력한다.
     */
    private static void clientExceptionLog(final Response response) {

        final String CLIENT_ERROR_LOG = "[ Joyple Client ErrorLog, time:%s ]"
                + "\n - Exception: %s" + "\n - errorCode: %d"
                + "\n - errorMessage: %s"
                + "\n[ HTTP Request Logs ]\n%s";

        Request request = response.getRequest();

        StringBuilder httpLogs = new StringBuilder();
        // Any failure leaves whatever was appended so far. With a null request the HTTP section is
        // empty.
        try {
            // http info
            httpLogs.append("\n - API URL: " + request.getApiPath());
            httpLogs.append("\n - Method: " + request.getMethod());
            httpLogs.append("\n - Headers: \n" + Response.getArrangeHeaders(request.getHeaders()));
            httpLogs.append("\n - RequestBody: " + request.getRequestBody());
        } catch (Exception e) {

        }


        // Assumed non-null for client-side errors. Its getErrorCode() also needs an API error set
        // on it.
        JoypleException exception = response.getException();

        JoypleLogger.e(exception, CLIENT_ERROR_LOG,
                sdf.format(new Date()),
                exception,
                exception.getErrorCode(),
                exception.getMessage(),
                httpLogs.toString()
        );

        // Network failures stop after the local log.
        if (exception.getErrorCode() == NETWORK_ERROR_CODE) {
            return;
        }

        JoypleLogger.d(" clientErrorToServer(), exception:%s", exception.getMessage());
    }

    /**
     * 클라이언트에서 발생한 에러를 서버에 리포팅한다.
     */
    public static void clientErrorToServer(Request request, Exception e) {

        final Request.BodyType LOG_BODY_DATA_TYPE = Request.BodyType.JSON;
        final String TITLE_NAME = "errorInfo";
        final String PARAMETER_API_INFO = "apiInfo";

        // Failures are swallowed, so apiInfo may be partial or empty.
        JSONObject apiInfo = new JSONObject();
        try {
            apiInfo.put("path", request.getApiPath());
            apiInfo.put("method", request.getMethod());
            apiInfo.put("requestBody", request.getRequestBody());
        } catch (Exception exception) {
        }

        JSONArray errorArr = new JSONArray();

        StackTraceElement[] stackTrace = e.getStackTrace();
        // Counts only kept frames, so errorIndex is consecutive among them. For example, frames
        // [java.X, com.galvano.A, android.Y, com.galvano.B] give A index 0 and B index 1.
        int index = 0;
        for (StackTraceElement stackTraceElement : stackTrace) {
            String className = stackTraceElement.getClassName();
            String methodName = stackTraceElement.getMethodName();
            // The same exception message is repeated in every frame entry.
            String errorMessage = e.getMessage();
            int lineNumber = stackTraceElement.getLineNumber();

            // This is a substring match, not a prefix match, so any class name containing the text
            // qualifies.
            if (className.contains(JOYPLE_PKG)) {

                JSONObject errorJson = new JSONObject();
                try {
                    errorJson.put(
                            "errorIndex", index);
                    errorJson.put(
                            "errorMessage", errorMessage);
                    errorJson.put(
                            "className", className);
                    errorJson.put(
                            "methodName", methodName);
                    errorJson.put(
                            "lineNumber", lineNumber);
                } catch (JSONException jsone) {

                }
                errorArr.put(errorJson);
                index++;
            }
        }

        /*****************************************************************
         * [START] 로그 정보 Post 요청.
         *****************************************************************/
        JoypleAppRequest joypleRequest = new JoypleAppRequest(SERVER_LOG_URI);
        joypleRequest.setRequestType(Request.RequestType.GUEST);
        // With a JSON body, errorArr and apiInfo are sent as nested JSON values.
        joypleRequest.setBodyType(LOG_BODY_DATA_TYPE);
        joypleRequest.addParameter(TITLE_NAME, errorArr);
        joypleRequest.addParameter(PARAMETER_API_INFO, apiInfo);
        // Both callbacks only log. A failed report is neither retried nor reported to the caller.
        joypleRequest.post(new JoypleAppResponse() {

            @Override
            public void onComplete(JSONObject result, Response response) {
                JoypleLogger.d(TAG + " :%s", "clientErrorToServer() - onSuccess");
            }

            @Override
            public void onError(final Response response) {
                JoypleLogger.d(TAG + " :%s", "clientErrorToServer() - onFailed");
            }
        });
        /*****************************************************************
         * [END] 로그 정보 Post 요청.
         *****************************************************************/
    }

    public static void clientErrorToServer(Exception exception) {
    }

}
