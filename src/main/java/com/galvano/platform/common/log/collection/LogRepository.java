/*
 * Decides where each log entry goes and presents the network and local stores as one
 * LogDataSource. Entries flagged for local saving go straight to the local store. Others go to the
 * network first and fall back to the local store when sending fails. Reading and deleting use only
 * the local store, so it holds the entries that were flagged for local saving or could not be
 * sent.
 */
package com.galvano.platform.common.log.collection;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;

import java.util.List;

public class LogRepository implements LogDataSource {
    private static LogRepository INSTANCE = null;
    private LogDataSource mLogNetworkDataSource;
    private LogDataSource mLogLocalDataSource;

    LogRepository(LogDataSource logNetworkDataSource, LogDataSource logLocalDataSource) {
        mLogNetworkDataSource = logNetworkDataSource;
        mLogLocalDataSource = logLocalDataSource;
    }

    /**
     * Only the data sources from the first call are used; arguments on later calls are ignored.
     */
    protected static LogRepository getInstance(LogDataSource logNetworkDataSource, LogDataSource logLocalDataSource) {
        if (INSTANCE == null) {
            INSTANCE = new LogRepository(logNetworkDataSource, logLocalDataSource);
        }

        return INSTANCE;
    }

    @Override
    public void sendLogInfo(LogInfo logInfo, IJoypleResultCallback<Void> callback) {
        // The entry's own flag picks the path, so nothing is sent to the server for entries marked
        // for local saving.
        if (logInfo.IsSaveLocalData()) {
            saveLogInfoInLocal(logInfo, callback);
        }else {
            sendLogInfoToJoypleServer(logInfo, callback);
        }
    }

    private void saveLogInfoInLocal(final LogInfo logInfo, final IJoypleResultCallback<Void> callback) {
        mLogLocalDataSource.sendLogInfo(logInfo, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> dataResult) {
                callback.onResult(dataResult);
            }
        });
    }

    private void sendLogInfoToJoypleServer(final LogInfo logInfo, final IJoypleResultCallback<Void> callback) {
        mLogNetworkDataSource.sendLogInfo(logInfo, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(final JoypleResult<Void> resultNet) {
                if (resultNet.isSuccess()) {
                    callback.onResult(resultNet);
                }else {
                    // A failed send is kept locally so it is not lost, but the local store's
                    // outcome is ignored. For example, if the network fails and the local save
                    // succeeds, the caller still receives the network failure.
                    saveLogInfoInLocal(logInfo, new IJoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> result) {
                            callback.onResult(resultNet);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void getLogInfos(IJoypleResultCallback<List<LogInfo>> callback) {
        mLogLocalDataSource.getLogInfos(new IJoypleResultCallback<List<LogInfo>>() {
            @Override
            public void onResult(JoypleResult<List<LogInfo>> dataResult) {
                callback.onResult(dataResult);
            }
        });
    }

    @Override
    public void deleteLogInfo(String id, LogInfo logInfo, IJoypleResultCallback<Void> callback) {
        // Deletion uses the id the local store keys its map by; the network store is never
        // involved.
        mLogLocalDataSource.deleteLogInfo(id, logInfo, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> dataResult) {
                callback.onResult(dataResult);
            }
        });
    }
}
