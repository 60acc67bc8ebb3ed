/*
 * Fetches the current maintenance notice from the common server and turns the reply into a
 * MaintenanceInfo. requestMaintenanceInfo checks that the server URL is set and sends a GET with
 * game code, language and MCC. It maps the outcome to a success with a notice, a success with
 * null, or a failure. Every result, including the early failure, is delivered through
 * executeCallback, which posts it to the main thread of the thread manager passed to GetInstance.
 */
package com.galvano.platform.common.notice.maintenance;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleThreadManager;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

class MaintenanceNetworkDataSource implements MaintenanceDataSource {

    private static MaintenanceNetworkDataSource INSTANCE = null;
    private static final String TAG = JoypleUtil.GetClassTagName(MaintenanceNetworkDataSource.class);
    private JoypleThreadManager joypleThreadManager;

    private MaintenanceNetworkDataSource(JoypleThreadManager joypleThreadManager) {
        this.joypleThreadManager = joypleThreadManager;
    }

    /**
     * MaintenanceNetworkDataSource 인스턴스 얻기
     */
    public static MaintenanceNetworkDataSource GetInstance(JoypleThreadManager joypleThreadManager) {
        // Only the first call's thread manager is kept; later arguments are ignored.
        if (INSTANCE == null) {
            INSTANCE = new MaintenanceNetworkDataSource(joypleThreadManager);
        }
        return INSTANCE;
    }


    /**
     * 점검 정보 받아오기
     *
     * @param gameCode
     * @param lang
     * @param mcc
     * @param callback
     */

    @Override
    public void requestMaintenanceInfo(int gameCode, String lang, String mcc, final IJoypleResultCallback<MaintenanceInfo> callback) {
        // An empty common server URL makes the request fail with -500 without any network call.
        if (JoypleServer.getInstance().getCommonServerUrl().equals("")) {
            executeCallback(callback, JoypleResult.GetFailResult(-500, "JOYPLE_SERVER_NOT_INIT"));
            return;
        }

        JoypleLogger.d(TAG + "Request Maintenance Info");

        String url = JoypleServer.getInstance().getCommonServerUrl() + "/urgent-notice" + "/info";
        AbstractRequest.Builder builder = new AbstractRequest.Builder(url)
                .method(HttpMethod.GET)
                .addParameters("gcode", gameCode)
                .addParameters("lan", lang)
                .addParameters("mcc", mcc);

        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestMaintenanceInfo", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    // Error code -700 is reported as success with a null notice, which
                    // MaintenanceManager treats as no maintenance; every other failure is passed
                    // on with its original result.
                    if (result.getErrorCode() == -700) {
                        executeCallback(callback, JoypleResult.GetSuccessResult(null));
                    } else {
                        executeCallback(callback, JoypleResult.GetFailResult(result));
                    }
                    return;
                }

                // Parse errors inside the MaintenanceInfo constructor are logged there, not here,
                // so a malformed reply still arrives as a success with partly filled fields.
                MaintenanceInfo maintenanceInfo = new MaintenanceInfo(result.getContent());
                executeCallback(callback, JoypleResult.GetSuccessResult(maintenanceInfo));
            }
        }));

    }

    private <T> void executeCallback(final IJoypleResultCallback<T> callback, final JoypleResult<T> resultObject) {
        joypleThreadManager.mainThread().execute(new Runnable() {
            @Override
            public void run() {
                callback.onResult(resultObject);
            }
        });
    }

}
