package com.galvano.platform.common.log.collection;

import com.galvano.platform.common.core.IJoypleResultCallback;

import java.util.List;

/**
 * Contract shared by the log stores. The manager passes the record's local_date as id to
 * deleteLogInfo.
 */
public interface LogDataSource {

    void sendLogInfo(final LogInfo logInfo, final IJoypleResultCallback<Void> callback);

    void getLogInfos(final IJoypleResultCallback<List<LogInfo>> callback);

    void deleteLogInfo(String id, LogInfo logInfo, IJoypleResultCallback<Void> callback);
}
