/*
 * Static helpers for two GET requests. RequestGlobalServerInfo records the branch URL, sends game
 * and device parameters, and on success passes the body to JoypleServer for parsing. A parse
 * failure is turned into a -500 error. requestExistGoogleUser asks the common server, whose URL it
 * reads from JoypleServer, whether this device has a Google-linked user, and it turns error -100
 * into a successful false.
 */
package com.galvano.platform.common.server;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

public class JoypleServerService
{
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleServerService.class);

    public static void RequestGlobalServerInfo(String url, final IJoypleResultCallback<JSONObject> callback)
    {
        // The branch URL is stored before the request is sent, so it stays set even if the request
        // fails.
        JoypleServer.getInstance().setBranchUrl(url);

        AbstractRequest.Builder builder = new AbstractRequest.Builder(url)
                .method(HttpMethod.GET)
                .addParameters("gcode", JoypleGameInfoManager.GetInstance().getGameCode())
                .addParameters("udid", DeviceUtilsManager.GetInstance().getDeviceId())
                .addParameters("mcc", DeviceUtilsManager.GetInstance().getMcc())
                .addParameters("lan", JoypleGameInfoManager.GetInstance().getJoypleLanguage())
                .addParameters("game_ver", JoypleGameInfoManager.GetInstance().getGameVer());

        JSONRequestRunner reqRunner = new JSONRequestRunner(builder);
        reqRunner.call(new JoypleServerResponseHandler(TAG+"requestGlobalServerInfo", new IJoypleResultCallback<JSONObject>()
        {
            @Override
            public void onResult(JoypleResult<JSONObject> result)
            {
                if(result.isSuccess())
                {
                    // A successful result goes on to the caller unchanged only if JoypleServer
                    // parses it; failed results skip parsing and are passed on as they are.
                    boolean isParseSuccess = JoypleServer.getInstance().setSevers(result.getContent());

                    if (!isParseSuccess)
                    {
                        callback.onResult(JoypleResult.GetFailResult(-500, "JOYPLE_SERVER_JSON_PARSE_ERROR"));
                        // Returning here keeps the callback from firing a second time below.
                        return;
                    }
                }

                callback.onResult(result);
            }
        }));
    }

    public static void requestExistGoogleUser(final IJoypleResultCallback<Boolean> callback)
    {
        // The URL is built at call time from JoypleServer's current common server URL.
        String url = JoypleServer.getInstance().getCommonServerUrl() + "/user/get-google-link-user";

        AbstractRequest.Builder builder = new AbstractRequest.Builder(url)
                .method(HttpMethod.GET)
                .addParameters("gcode", JoypleGameInfoManager.GetInstance().getGameCode())
                .addParameters("jdid", DeviceUtilsManager.GetInstance().getDeviceId());

        JSONRequestRunner reqRunner = new JSONRequestRunner(builder);
        reqRunner.call(new JoypleServerResponseHandler(TAG + "requestExistGoogleUser", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result)
            {
                if(!result.isSuccess())
                {
                    // -100: no linked Google user exists
                    if(result.getErrorCode() == -100)
                        callback.onResult(JoypleResult.GetSuccessResult(false));
                    else
                        callback.onResult(JoypleResult.GetFailResult(result));
                }
                else
                {
                    // The response body is ignored; any successful response simply means a linked
                    // user exists.
                    callback.onResult(JoypleResult.GetSuccessResult(true));
                }
            }
        }));

    }
}
