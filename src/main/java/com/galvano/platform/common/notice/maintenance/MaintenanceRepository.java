/*
 * Wraps a data source and relays each result to the caller after caching the content of a success.
 * getMaintenanceInfo therefore returns the last successful answer, even while a newer request is
 * pending.
 */
package com.galvano.platform.common.notice.maintenance;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;

/**
 * Keeps the maintenance info last fetched from its data source. A success without info means no
 * maintenance and clears it; a failure keeps what was there.
 */
class MaintenanceRepository {
    /**
     * Created on the first GetInstance call; later calls get that same instance, and their data
     * source argument is ignored.
     */
    private static MaintenanceRepository INSTANCE = null;

    private final MaintenanceDataSource mDataSource;
    /**
     * Volatile, so a value written in the callback is seen by readers on any thread.
     */
    private volatile MaintenanceInfo mMaintenanceInfo;

    private MaintenanceRepository(MaintenanceDataSource dataSource) {
        mDataSource = dataSource;
    }

    static MaintenanceRepository GetInstance(MaintenanceDataSource dataSource) {
        if (INSTANCE == null) {
            INSTANCE = new MaintenanceRepository(dataSource);
        }
        return INSTANCE;
    }

    void requestMaintenanceInfo(int gameCode, String lang, String mcc, final IJoypleResultCallback<MaintenanceInfo> callback) {
        mDataSource.requestMaintenanceInfo(gameCode, lang, mcc, new IJoypleResultCallback<MaintenanceInfo>() {
            @Override
            public void onResult(JoypleResult<MaintenanceInfo> result) {
                // The cache is updated before the caller is notified, so a callback that reads
                // getMaintenanceInfo already sees the new value.
                if (result.isSuccess()) {
                    mMaintenanceInfo = result.getContent();
                }
                callback.onResult(result);
            }
        });
    }

    MaintenanceInfo getMaintenanceInfo() {
        return mMaintenanceInfo;
    }
}
