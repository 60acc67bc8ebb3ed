/*
 * Decides whether and how the app reacts to a maintenance notice. requestMaintenanceInfo asks the
 * repository for fresh data using the game code, language and device MCC. The other methods read
 * whatever the repository's getMaintenanceInfo returns and treat null as no maintenance.
 * showMaintenanceInfoDialog builds a non-cancelable dialog with title, content, the formatted time
 * range and, when a link exists, a detail button that opens it; it reports success once the user
 * confirms or presses back. The type and market checks compare the current notice's type or
 * platform code against a given value.
 */
package com.galvano.platform.common.notice.maintenance;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleThreadManager;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.internal.JoypleDialog;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.DeviceUtilsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MaintenanceManager {
    private MaintenanceRepository mMaintenanceRepository;
    private static MaintenanceManager INSTANCE = null;

    private static final String PROTOCOL_DELIMITER = "://";
    private static final String DEFAULT_PROTOCOL = "http";

    private MaintenanceManager(MaintenanceRepository maintenanceRepository) {
        mMaintenanceRepository = maintenanceRepository;
    }

    /**
     * Created on first call with the repository and network source singletons; later calls return
     * the same object.
     */
    public static MaintenanceManager GetInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MaintenanceManager(MaintenanceRepository.GetInstance(MaintenanceNetworkDataSource.GetInstance(JoypleThreadManager.GetInstance())));
        }
        return INSTANCE;
    }

    /**
     * 점검 정보 받아오기
     *
     * @param callback
     */
    public void requestMaintenanceInfo(Context context,final IJoypleResultCallback<MaintenanceInfo> callback) {
        // A null context fails with -500 before the repository is called.
        if (context == null) {
            callback.onResult(JoypleResult.GetFailResult(-500, "CONTEXT_NULL"));
            return;
        }

        mMaintenanceRepository.requestMaintenanceInfo(JoypleGameInfoManager.GetInstance().getGameCode(), JoypleGameInfoManager.GetInstance().getJoypleLanguage(), DeviceUtilsManager.getMcc(context), new IJoypleResultCallback<MaintenanceInfo>() {
            @Override
            public void onResult(JoypleResult<MaintenanceInfo> response) {
                if(!response.isSuccess()) {
                    JoypleLogger.d("requestMaintenanceInfo fail");
                }
                // Failures are only logged here and reach the caller unchanged, as successes do.
                callback.onResult(response);
            }
        });
    }

    /**
     * 점검 별도 다이얼로그를 띄우지 않고 MaintenanceInfo 스킴에 따라 작업하는 함수
     */
    public MaintenanceInfo getMaintenanceInfo() {
        return mMaintenanceRepository.getMaintenanceInfo();
    }

    /**
     * 점검 중일 시 점검 다이얼로그를 보여주는 함수
     * @param callback
     */
    public void showMaintenanceInfoDialog(Activity activity,boolean greedyMaintenance, final IJoypleResultCallback<Void> callback) {
        if (activity == null) {
            callback.onResult(JoypleResult.GetFailResult(-500, "ACTIVTY_IS_NULL"));
            return;
        }
        // No stored notice means there is nothing to show, so the caller gets success at once.
        final MaintenanceInfo maintenance = mMaintenanceRepository.getMaintenanceInfo();
        if(maintenance == null){
            callback.onResult(JoypleResult.GetSuccessResult());
            return;
        }
        // The dialog is shown when the caller forces it or game info enables the platform popup.
        // The notice type is not checked, and on either path the caller ends with a success
        // result.
        if(greedyMaintenance || JoypleGameInfoManager.GetInstance().isUseMaintenanceJoyplePopUpUi()){
            showMaintenanceDialog(activity,maintenance, new IJoypleResultCallback<Void>() {
                @Override
                public void onResult(JoypleResult<Void> result) {
                    callback.onResult(JoypleResult.GetSuccessResult());
                }
            });
        }
        else {
            callback.onResult(JoypleResult.GetSuccessResult());
        }
    }

    private void showMaintenanceDialog(final Activity activity, final MaintenanceInfo maintenance, final IJoypleResultCallback<Void> callback) {
        String contents = maintenance.getContent();
        // Both ends go through timeStampToDate and are joined with a tilde.
        String subContents = timeStampToDate(maintenance.getStartDate()) + " ~ " + timeStampToDate(maintenance.getEndDate());

        JoypleDialog.Builder jdBuilder = new JoypleDialog.Builder(activity);
        jdBuilder
                .setTitle(maintenance.getTitle())
                .setCancelable(false)
                .setMainContent(contents + "")
                .setSubContent(subContents)
                .setPositiveButton(LanguageDataAdapter.GetInstance().getLocalizeString("permission_confirm"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirm reports success to the caller before the dialog is
                                // dismissed.
                                callback.onResult(JoypleResult.GetSuccessResult());
                                dialog.dismiss();
                            }
                        });
        // The detail button is added only for a non-empty URL; its listener only opens the link
        // and does not call the callback.
        if (!maintenance.getUrl().isEmpty()) {
            jdBuilder
                    .setNegativeButton(LanguageDataAdapter.GetInstance().getLocalizeString("permission_detail"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openWebViewer(maintenance.getUrl(), activity);
                        }
                    }).setNegativeButtonBackGroundToLight();
        }

        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key dismisses the dialog and reports success just like the confirm
                // button.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    callback.onResult(JoypleResult.GetSuccessResult());
                    dialog.dismiss();
                }
                // Returning false leaves the key event unconsumed for other handlers.
                return false;
            }
        };

        JoypleDialog jdialog = jdBuilder.create();
        jdialog.setOnKeyListener(keyListener);
        jdialog.show();
    }

    /**
     * Takes seconds since the epoch, so 1 becomes 1000 milliseconds. The pattern gives month.day,
     * the AM/PM marker, a 12-hour hour and minutes, with Korean markers when isKorea is true and
     * US ones otherwise, in the device's default time zone.
     */
    private String timeStampToDate(long timeStamp){
        SimpleDateFormat simpleDateFormat = JoypleGameInfoManager.GetInstance().isKorea() ? new SimpleDateFormat("MM.dd a h:mm", Locale.KOREA) : new SimpleDateFormat("MM.dd a h:mm", Locale.US);
        return simpleDateFormat.format(new Date(timeStamp*1000L));
    }


    private void openWebViewer(String url, Activity activity) {
        String location;
        // A URL without the :// separator is prefixed with http and the separator.
        if (url.contains(PROTOCOL_DELIMITER)) {
            location = url;
        } else {
            location = DEFAULT_PROTOCOL + PROTOCOL_DELIMITER + url;
        }

        try {
            // Failures to open the link, such as no app handling ACTION_VIEW, are ignored.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
        } catch (Exception ignored) {

        }
    }

    public boolean isJoypleMaintenance(){
        MaintenanceInfo maintenance = getMaintenanceInfo();
        // No stored notice counts as not in maintenance; otherwise the notice type must be
        // JoypleMaintenance.
        if(maintenance == null ) return false;
        if(maintenance.getMaintenanceType().equals(MaintenanceType.JoypleMaintenance)){
           return true;
        }
        return false;
    }
    public boolean isGameMaintenance(){
        MaintenanceInfo maintenance = getMaintenanceInfo();
        // Same rule as isJoypleMaintenance, but for GameMaintenance.
        if(maintenance == null ) return false;
        if(maintenance.getMaintenanceType().equals(MaintenanceType.GameMaintenance)){
            return true;
        }
        return false;
    }

    public boolean isMaintenancedMarket(Market market){
        MaintenanceInfo maintenance = getMaintenanceInfo();
        if(maintenance == null ) return false;
        int platformCode = maintenance.getPlatformCode();
        // Platform code 0 means maintenance on every market. A code that Market.ValueOf does not
        // map (it falls back to GOOGLE for those) returns false.
        if(platformCode == 0 ){
            JoypleLogger.d("Being Service Maintenance on All Market");
            return true;
        }else {
             Market platformMarket = Market.ValueOf(platformCode);
             if(platformMarket == Market.GOOGLE && platformCode != Market.GOOGLE.getMarketCode(false)) return false;
             // Otherwise the mapped market must be the one passed in; a null market argument gives
             // false.
             if(platformMarket.equals(market)){
                 JoypleLogger.d("Being Service Maintenance on " + market.name() + " Market");
                 return true;
             }
        }
        return false;
    }
}
