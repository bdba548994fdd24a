/*
 * Plays Unity's part: creates BluetoothState and BeaconService and calls them as a game would,
 * while AndroidHost does what the system and the device do. What Unity receives is printed by the
 * UnityPlayer stand-in, one line a message. Input, as system properties:
 *   regions     the JSON that BeaconService.Init takes
 *   adverts     the Bluetooth LE advertisements heard, in hex; commas separate devices, '+' joins
 *               the frames that one device sends
 *   permission  granted, allow or deny: already granted, or the dialog is shown and answered so
 *   states      the Bluetooth adapter states (EXTRA_STATE values) broadcast after EnableBluetooth
 * Run: mvn test -Dtest=UnityHostExample [-Dpermission=deny ...]
 */
package com.zalnobex.ibeacon;

import android.app.Activity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    @Test
    public void run() throws Exception {
        String regions = System.getProperty("regions", "["
                + "{\"_regionName\":\"Lobby\",\"_beacon\":{\"_type\":1,\"_UUID\":\"" + UUID + "\",\"_major\":0,\"_minor\":0}},"
                + "{\"_regionName\":\"Desk\",\"_beacon\":{\"_type\":1,\"_UUID\":\"" + UUID + "\",\"_major\":1,\"_minor\":2}},"
                + "{\"_regionName\":\"Hall\",\"_beacon\":{\"_type\":2,\"_UUID\":\"0x00010203040506070809\",\"_instance\":\"\"}}]");
        String adverts = System.getProperty("adverts",
                "0201061AFF4C000215" + UUID.replace("-", "") + "00010002C5,"
                + "0201061AFF4C000215" + UUID.replace("-", "") + "00070003C5,"
                + "0303AAFE1716AAFE00EB00010203040506070809AABBCCDDEEFF0000"
                + "+0303AAFE1116AAFE20000BB8100000000064000000C8");
        String permission = System.getProperty("permission", "granted");
        String states = System.getProperty("states", "11,12");

        ActivityController<Activity> activity = AndroidHost.start();

        BluetoothState bluetooth = new BluetoothState();
        bluetooth.Init(false);
        System.out.println("IsBLEFeatured " + bluetooth.IsBLEFeatured());
        System.out.println("IsBluetoothAvailable " + bluetooth.IsBluetoothAvailable());
        System.out.println("IsBluetoothTurnedOn " + bluetooth.IsBluetoothTurnedOn());
        bluetooth.EnableBluetooth();
        for (String state : states.split(",")) AndroidHost.broadcastState(Integer.parseInt(state.trim()));

        AndroidHost.hear(adverts, -60);
        BeaconService beacons = new BeaconService();
        beacons.Init(regions, 0, 0, 0, false);
        if (permission.equals("granted")) AndroidHost.grantPermissions();
        AndroidHost.serveLibraryService();
        beacons.Scan();
        if (!permission.equals("granted")) AndroidHost.answerPermissions(permission);
        rangeForAWhile(!permission.equals("deny"));

        activity.pause();
        AndroidHost.serveLibraryService();
        activity.resume();
        rangeForAWhile(!permission.equals("deny"));
        beacons.Stop();
    }

    /** Waits for the first ranging results, when ranging is expected, then one scan cycle more. */
    private static void rangeForAWhile(boolean ranging) throws InterruptedException {
        if (ranging) AndroidHost.awaitMessages(1);
        AndroidHost.runFor(Duration.ofMillis(1100));
    }
}
