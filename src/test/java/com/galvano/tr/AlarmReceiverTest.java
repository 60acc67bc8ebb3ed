/*
 * Fires AlarmReceiver through DeviceActions.alarm, which returns a transcript of the service
 * starts and stops the alarm caused. Without the main expansion file, OBBDownloaderService starts
 * and stops itself. Once the file exists, the same alarm starts nothing and the transcript is
 * empty.
 */
package com.galvano.tr;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.galvano.host.DeviceActions;
import com.galvano.host.UE4Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private UE4Stage stage;

    @Before
    public void setUp() throws Exception {
        stage = new UE4Stage();
    }

    @After
    public void tearDown() {
        stage.stop();
    }

    @Test
    public void alarmStartsTheDownloadServiceWhichStopsOnTheLicenceRefusalAndNothingStartsWithTheFilePresent() throws Exception {
        String service = OBBDownloaderService.class.getName();
        assertEquals("service " + service + " started\nservice " + service + " stopped itself\n",
                DeviceActions.alarm(stage, AlarmReceiver.class.getName()));

        String packageName = stage.game.getPackageName();
        // The version in the file name is 0, and the file is created empty, so its path and name
        // alone decide the second alarm.
        File main = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName + "/main.0." + packageName + ".obb");
        main.getParentFile().mkdirs();
        main.createNewFile();
        assertEquals("", DeviceActions.alarm(stage, AlarmReceiver.class.getName()));
    }
}
