/*
 * Checks BluetoothState against the Robolectric device that AndroidHost starts: adapter state
 * broadcasts reported to Unity, the feature and adapter queries, and the request to turn Bluetooth
 * on.
 */
package com.zalnobex.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothStateTest {
    private Activity activity;
    private final BluetoothState bluetooth = new BluetoothState();

    @Before
    public void start() throws Exception {
        activity = AndroidHost.start().get();
    }

    @Test
    public void initReportsEachAdapterStateChange() {
        bluetooth.Init(false);
        AndroidHost.broadcastState(BluetoothAdapter.STATE_OFF);
        AndroidHost.broadcastState(BluetoothAdapter.STATE_ON);
        AndroidHost.broadcastState(BluetoothAdapter.STATE_TURNING_OFF);
        AndroidHost.broadcastState(BluetoothAdapter.STATE_TURNING_ON);
        // A broadcast without a state sends nothing.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        AndroidHost.idle();

        // Four broadcasts give four messages in the order sent, and the broadcast without
        // EXTRA_STATE adds none.
        assertEquals(List.of("ReportBluetoothStateChange 4", "ReportBluetoothStateChange 5",
                "ReportBluetoothStateChange 6", "ReportBluetoothStateChange 7"), AndroidHost.messages);
    }

    @Test
    public void queriesFollowTheDevice() {
        // AndroidHost.start declared Bluetooth LE, so both queries hold before anything is
        // changed.
        assertTrue(bluetooth.IsBLEFeatured());
        assertTrue(bluetooth.IsBluetoothAvailable());
        // IsBluetoothTurnedOn follows the shadow adapter's enabled flag both ways.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(bluetooth.IsBluetoothTurnedOn());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(bluetooth.IsBluetoothTurnedOn());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(bluetooth.IsBLEFeatured());
        // Support is withdrawn through a static shadow setting, and a new BluetoothState is asked
        // afterwards.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(new BluetoothState().IsBluetoothAvailable());
    }

    @Test
    public void enableBluetoothAsksTheSystem() {
        bluetooth.EnableBluetooth();
        // EnableBluetooth starts the system's enable request from Unity's activity; only its
        // action is checked, not any answer.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
