/*
 * Reports Bluetooth capability and state to Unity: the query methods read the device's BLE feature
 * flag and a lazily fetched adapter, and after Init a broadcast receiver forwards each adapter
 * state change as a ReportBluetoothStateChange message. EnableBluetooth only asks the system to
 * turn Bluetooth on; the outcome arrives later through that receiver.
 */
package com.zalnobex.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

public class BluetoothState extends PluginBase
{
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Without this call no state changes reach Unity, since the receiver is registered only here.
     */
    public void Init(boolean logging)
    {
        init(logging);
        getActivity().registerReceiver(btStateChangeReceiver,
            new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public boolean IsBLEFeatured()
    {
        return getActivity()
            .getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean IsBluetoothAvailable()
    {
        // False on devices without Bluetooth, where the manager returns no adapter.
        return this.getBluetoothAdapter() != null;
    }

    public boolean IsBluetoothTurnedOn()
    {
        // Assumes an adapter exists; call IsBluetoothAvailable first.
        return this.getBluetoothAdapter().isEnabled();
    }

    public void EnableBluetooth()
    {
        getActivity().startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

	/**
	 * Fetched on first use and cached; a null result is not cached, so each later call repeats the
	 * lookup.
	 */
	private BluetoothAdapter getBluetoothAdapter()
    {
        if (this.bluetoothAdapter == null)
        {
            BluetoothManager bluetoothManager = (BluetoothManager)
                getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            this.bluetoothAdapter = bluetoothManager.getAdapter();

        }
        return bluetoothAdapter;
    }

    /**
     * Created with the object, so it already exists when Init registers it.
     */
    private final BroadcastReceiver btStateChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra reads as ERROR and sends nothing; each other state sends its own
                // fixed code string.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.ERROR:
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        UnitySendMessage("ReportBluetoothStateChange", "4");
                        // off mode
                        break;
                    case BluetoothAdapter.STATE_ON:
                        UnitySendMessage("ReportBluetoothStateChange", "5");
                        // on mode
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        UnitySendMessage("ReportBluetoothStateChange", "6");
                        // turning off mode
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        UnitySendMessage("ReportBluetoothStateChange", "7");
                        // turning on mode
                        break;
                }
            }
        }
    };
}
