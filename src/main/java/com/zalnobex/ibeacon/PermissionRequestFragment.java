/*
 * Requests runtime permissions on behalf of BeaconService.Scan: it asks when started, then on the
 * result binds BeaconService's manager if the first result was granted or sends a
 * ReportBluetoothStateChange message if not, and removes itself so a later Scan can add a new one.
 */
package com.zalnobex.ibeacon;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class PermissionRequestFragment extends Fragment {
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;

    @Override
    public void onStart()
    {
        super.onStart();
        // Both permissions go in one request, since only one request can be pending at a time;
        // its result is handled by the case below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        BeaconService service = BeaconService.getInstance();
        Log.i("UNITY_BEACON", "onRequestPermissionsResult");
        switch (requestCode) {
            case PERMISSION_REQUEST_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    // Only the first result is checked; a grant binds through the static
                    // BeaconService instance, so Init must have run.
                    if (grantResults[0]
                            == PackageManager.PERMISSION_GRANTED) {
                        BeaconService.getInstance().getBeaconManager().bind(service);
                    } else {
                        service.UnitySendMessage("ReportBluetoothStateChange", "3");
                    }
                }
            }
        }
        // Runs for every result, including cancelled ones, so the fragment does not stay attached.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.remove(this);
        ft.commit();
    }
}
