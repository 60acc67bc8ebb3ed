/*
 * Collects crash, error and info records and hands them to a repository that sends them, while a
 * default uncaught-exception handler turns crashes into records before passing them on. initialize
 * must run first: it sets the repository and a base builder holding app package data, which
 * getBuilder copies for every record before adding game, user, device and stage fields. mLogLevel
 * gates which records sendLogInfo passes on, by comparing it with each record's LogType value.
 * startWithLogLevel sets that level and, on a worker thread, replays the records the repository
 * returns, one send at a time.
 */
package com.galvano.platform.common.log.collection;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleThreadManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class JoypleLogManager {
    private final static String TAG = JoypleUtil.GetClassTagName(JoypleLogManager.class);
    private final static String DEFAULT_CRASH_HANDLER_PACKAGE_NAME = "com.android.internal.os";
    private final static String JOYPLE_CRASH_HANDLER_PACKAGE_NAME = "com.galvano.platform";
    /**
     * Created on the first GetInstance call and reused after, so one instance holds the shared
     * repository, base builder and level.
     */
    private static JoypleLogManager INSTANCE;

    private LogRepository mLogRepository;
    private LogInfo.Builder mBaseLogInfoBuilder;
    /**
     * Compared with LogType values: at 1 only CRASH (1) records pass, while ERROR (2) and the info
     * types (3, 4) are dropped.
     */
    private int mLogLevel = 1; // Crash logs only
    private boolean mIsWorking = false;


    /**
     * Shared by the replay loop: it is remade for each cached record and counted down from the
     * send or delete callback.
     */
    private CountDownLatch latch;

    public static JoypleLogManager GetInstance() {
        if (INSTANCE == null) {
            INSTANCE = new JoypleLogManager();
        }
        return INSTANCE;
    }

    private JoypleLogManager() {

    }


    public void initialize(Context context) {
        // Without a context nothing is set, so the send methods have no repository to use until a
        // later call succeeds.
        if (context == null) {
            JoypleLogger.eWithForce("Failed to initialize JoypleLogManager ( \"Context is null\" )");
            return;
        }

        // Initialize Repository
        this.mLogRepository =
                LogRepository.getInstance(LogNetworkDataSource.getInstance(), LogLocalDataSource.getInstance(context));

        this.mBaseLogInfoBuilder = getBaseLogInfoBuilder(context);

        // Register UncaughtExceptionHandler
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // A handler whose class lives under the platform package is treated as already installed,
        // so a second initialize does not wrap it again.
        if (oldHandler != null && oldHandler.getClass().getName().startsWith(JOYPLE_CRASH_HANDLER_PACKAGE_NAME)) {
            JoypleLogger.d(TAG + "UncaughtExceptionHandler was already installed, doing nothing!");
        } else {
            if (oldHandler != null && oldHandler.getClass().getName().startsWith(DEFAULT_CRASH_HANDLER_PACKAGE_NAME)) {
                JoypleLogger.d("IMPORTANT WARNING! You already have an UncaughtExceptionHandler, are you sure this is correct? If you use a custom UncaughtExceptionHandler, you must initialize it AFTER JoypleSDK Installing anyway, but your original handler will not be called!");
            }

            // The replacement keeps oldHandler, so once the crash record's send reports back the
            // exception still reaches the previous handler. With no previous handler it stops
            // here.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    JoypleLogger.e(e, "%sApp has crashed", TAG);

                    // Send Crash Log
                    sendCrashLog(e, new IJoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> result) {
                            if (oldHandler != null) {
                                oldHandler.uncaughtException(t, e);
                            } // Else, ignore original exception
                        }
                    });
                }
            });
        }
    }

    /**
     * Sets the log level and sends the logs cached locally.
     *
     * @param logLevel highest LogType value that is sent
     */
    public void startWithLogLevel(final int logLevel) {
        // Stored before the busy check, so a call made during a running pass still changes the
        // level used by later sends.
        this.mLogLevel = logLevel;
        // mIsWorking keeps a second flush from starting. It is reset only when the running pass
        // ends.
        if (this.mIsWorking) {
            JoypleLogger.d("JoypleLogManager is already started!");
            return;
        }
        this.mIsWorking = true;

        JoypleLogger.d("JoypleLogManager Start to Send Cached LogInfo!");
        // Send logs cached locally, one at a time
        JoypleThreadManager.GetInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Each record is sent, then deleted by its local_date on success. The loop blocks
                // on latch until that callback chain ends, so records go out strictly in turn with
                // a 1.5 second pause between them.
                mLogRepository.getLogInfos(new IJoypleResultCallback<List<LogInfo>>() {
                    @Override
                    public void onResult(JoypleResult<List<LogInfo>> getResult) {
                        // A failed or empty read skips the loop and clears mIsWorking right away.
                        if (getResult.isSuccess() && getResult.getContent().size() > 0) {
                            JoypleLogger.d("JoypleLogManager Cached LogInfo Size : " + getResult.getContent().size());
                            for (final LogInfo logInfo : getResult.getContent()) {
                                // Any exception here is swallowed and the loop moves to the next
                                // record. This includes a record with no local_date or an
                                // interrupted wait.
                                try {
                                    latch = new CountDownLatch(1);
                                    final String localDate = logInfo.getInfoJson().getString("local_date");
                                    mLogRepository.sendLogInfo(logInfo, new IJoypleResultCallback<Void>() {
                                        @Override
                                        public void onResult(JoypleResult<Void> sendResult) {
                                            JoypleLogger.d("JoypleLogManager : " + sendResult.toString());
                                            // A failed send skips the delete, so that record is
                                            // not removed by this pass.
                                            if (sendResult.isSuccess()) {
                                                // delete data
                                                mLogRepository.deleteLogInfo(localDate, logInfo, new IJoypleResultCallback<Void>() {
                                                    @Override
                                                    public void onResult(JoypleResult<Void> deleteResult) {
                                                        latch.countDown();
                                                    }
                                                });
                                            } else {
                                                latch.countDown();
                                            }
                                        }
                                    });
                                    latch.await();
                                    Thread.sleep(1500);
                                } catch (Exception e) {
                                    // ignore Exception
                                }
                            }
                        }
                        mIsWorking = false;
                        JoypleLogger.d("JoypleLogManager Finish to Send Cached LogInfo!");
                    }
                });
            }
        });
    }


    /**
     * Send Info LogInfo.
     */
    public void sendInfoLog(LogInfo.LogSubType logSubType, int logCode, String info) {
        LogInfo.Builder builder = getBuilder(logSubType, logCode);
        builder.setInfo(info);
        sendLogInfo(builder.build(), null);
    }

    /**
     * Send Error LogInfo
     */
    public void sendErrorLog(LogInfo.LogSubType logSubType, int logCode, JoypleResult errorResult, ExtraLogInfo... extras) {
        // errorResult must not be null; its code and message feed the overload below.
        this.sendErrorLog(logSubType, logCode, errorResult.getErrorCode(), errorResult.getErrorMessage(), extras);
    }

    /**
     * Send Error LogInfo
     */
    public void sendErrorLog(LogInfo.LogSubType logSubType, int logCode, int errorCode, String errorMessage, ExtraLogInfo... extras) {
        // Error codes 1 and -3422 are dropped before any record is built.
        if (errorCode == 1 || errorCode == -3422) return;

        LogInfo.Builder builder = getBuilder(logSubType, logCode);
        builder.setError(errorCode, errorMessage, extras);
        sendLogInfo(builder.build(), null);
    }


    /**
     * Send Crash LogInfo
     */
    private void sendCrashLog(Throwable throwable, final IJoypleResultCallback<Void> callback) {
        // Crash records use log code 99999 and carry no sub type.
        LogInfo.Builder builder = getBuilder(99999);
        builder.setCrash(throwable);
        sendLogInfo(builder.build(), callback);
    }

    private void sendLogInfo(LogInfo logInfo, final IJoypleResultCallback<Void> callback) {
        // Records above the level are not sent, but the callback still gets success, so the crash
        // path goes on to the previous handler.
        if (!logInfo.enableSendLog(mLogLevel)) {
            if (callback != null) callback.onResult(JoypleResult.GetSuccessResult());
            return;
        }

        // The public send methods pass null here, so only the crash path receives the result.
        mLogRepository.sendLogInfo(logInfo, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (callback != null) callback.onResult(result);
            }
        });
    }

    private LogInfo.Builder getBuilder(int logCode) {
        // Copies the base builder, so the app fields are shared but each record gets its own JSON
        // and a fresh local_date.
        LogInfo.Builder builder = new LogInfo.Builder(this.mBaseLogInfoBuilder);

        builder.setLogCode(logCode);
        // Game, user and device values are read again for every record, so a log reflects the
        // state at the time it is built, e.g. the local user after a login.
        builder
                .setJoypleGameCode(JoypleGameInfoManager.GetInstance().getGameCode())
                .setJoypleSdkVersion("2.23.0")
                .setJoypleUserKey(Profile.getLocalUser())
                .setMarketType(JoypleGameInfoManager.GetInstance().getMarket());

        builder.setDeviceUDID(DeviceUtilsManager.GetInstance().getDeviceId())
                .setDeviceCarrier(DeviceUtilsManager.GetInstance().getVendor())
                .setDeviceMCC(DeviceUtilsManager.GetInstance().getMcc())
                .setDeviceMNC(DeviceUtilsManager.GetInstance().getMnc())
                .setDeviceModelName(Build.MODEL)
                .setDeviceOsVersion(Build.VERSION.SDK)
                .setDeviceCodeName(Build.DEVICE)
                .setDeviceManufacturer(Build.MANUFACTURER)
                .setDeviceBrand(Build.BRAND)
                .setDeviceApHardware(Build.HARDWARE)
                .setDeviceApBoard(Build.BOARD)
                .setDeviceFingerPrint(Build.FINGERPRINT)
                .setDeviceRooting(DeviceUtilsManager.GetInstance().isRooted())
                .setDeviceADID(JoypleGameInfoManager.GetInstance().getGoogleAdid());

        // The stage comes from matching the server branch URL against the LogInfo.StageType
        // keywords.
        builder.setStageType(LogInfo.StageType.getStageTypeByBranchUrl(JoypleServer.getInstance().getBranchUrl()));
        return builder;
    }


    private LogInfo.Builder getBuilder(LogInfo.LogSubType logSubType, int logCode) {
        LogInfo.Builder builder = this.getBuilder(logCode);
        builder.setLogSubType(logSubType);
        return builder;
    }

    private LogInfo.Builder getBaseLogInfoBuilder(Context context) {
        LogInfo.Builder builder = new LogInfo.Builder();
        try {
            // Flag 0 asks only for basic package data; versionCode and versionName are all this
            // method reads.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionCode = info.versionCode;
            String versionName = info.versionName;

            builder
                    .setAppPackageName(context.getPackageName())
                    .setAppVersionCode(versionCode)
                    .setAppVersionName(versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // When the package lookup fails, the builder is returned with only the fields its
        // constructor puts.
        return builder;
    }
}
