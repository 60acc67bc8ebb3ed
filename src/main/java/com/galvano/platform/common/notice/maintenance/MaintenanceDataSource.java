/*
 * MaintenanceRepository's source: fetches maintenance info for a game code, lang and mcc, and
 * answers through the callback.
 */
package com.galvano.platform.common.notice.maintenance;

import com.galvano.platform.common.core.IJoypleResultCallback;

/**
 * Where maintenance info comes from.
 */
interface MaintenanceDataSource {
    void requestMaintenanceInfo(int gameCode, String lang, String mcc, IJoypleResultCallback<MaintenanceInfo> callback);
}
