/*
 * Bridges the AltBeacon library to Unity: Init parses a JSON list of regions into library Regions
 * and registers one parser per beacon kind, Scan checks runtime permissions and binds to the
 * library's service, and onBeaconServiceConnect installs a range notifier and starts ranging every
 * region. Each ranging callback becomes a JSON array sent to Unity's RangeBeacons handler. The
 * activity lifecycle callbacks stop ranging on pause and restart it on resume, with the connected
 * flag carrying whether scanning was active. Init must run first, since it creates the manager,
 * the region list, the type set and the static instance the permission fragment uses.
 */
package com.zalnobex.ibeacon;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Loggers;
import org.altbeacon.beacon.service.RangedBeacon;
import org.altbeacon.beacon.utils.EddystoneTelemetryAccessor;
import org.altbeacon.beacon.utils.UrlBeaconUrlCompressor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BeaconService extends PluginBase implements BeaconConsumer, Application.ActivityLifecycleCallbacks
{
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d("UNITY_BEACON", "onActivityCreated");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d("UNITY_BEACON", "onActivityStarted");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d("UNITY_BEACON", "onActivityResumed");
        // Rebinds only when scanning was active before the pause; onActivityPaused keeps the flag
        // true across Stop for exactly this check.
        if (connected) Scan();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d("UNITY_BEACON", "onActivityPaused");
        if (connected) {
            Stop();
            // Stop clears connected, so it is set back to true to remember that scanning should
            // restart in onActivityResumed; the next bind sets it again in onBeaconServiceConnect.
            connected = true;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d("UNITY_BEACON", "onActivityStopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d("UNITY_BEACON", "onActivitySaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d("UNITY_BEACON", "onActivityDestroyed");
    }

    /**
     * The JSON _type values 0 to 4 are mapped to these kinds in Init and written back as the same
     * numbers in the range messages.
     */
    private enum Type {
        ANY,
        IBEACON,
        EDDYSTONE_UID,
        EDDYSTONE_URL,
        EDDYSTONE_EID,
    }

    private BeaconManager beaconManager;

    /**
     * Holds the kinds whose parsers have been added; add returning false is what keeps a parser
     * from being registered twice, and the range notifier reports only kinds present here.
     */
    private EnumSet<Type> types;
    private ArrayList<Region> regions;
    /**
     * Set by Init and read by PermissionRequestFragment; it stays null until Init has run.
     */
    private static BeaconService instance;
    /**
     * True between onBeaconServiceConnect and Stop, except that onActivityPaused restores it after
     * Stop to request a restart on resume.
     */
    private boolean connected = false;

    static BeaconService getInstance() { return instance; }

    BeaconManager getBeaconManager() {
        return beaconManager;
    }

    /**
     * Parses regionsJson, an array of objects each with _regionName and a _beacon object whose
     * _type selects the beacon kind, then applies the timing settings; each timing argument is
     * applied only when positive, so 0 keeps the library default.
     */
    public void Init(String regionsJson, int sampleExpirationMilliseconds, int foregroundScanPeriod, int foregroundBetweenScanPeriod, boolean logging)
    {
        init(logging);

        if(this.logging)
            LogManager.setLogger(Loggers.verboseLogger());
        this.beaconManager = BeaconManager.getInstanceForApplication(getActivity());
        this.types = EnumSet.noneOf(Type.class);
        // Published before any scan so the permission fragment can reach this object and its
        // manager.
        BeaconService.instance = this;

        // Relies on the activity's application context being the Application, which is where
        // lifecycle callbacks are registered.
        Application app = (Application)getApplicationContext();
        // These callbacks are what stop and restart ranging along with the activity.
        app.registerActivityLifecycleCallbacks(this);

        // Scans only in the foreground
        beaconManager.setEnableScheduledScanJobs(false);
        beaconManager.setBackgroundScanPeriod(0);
        beaconManager.setBackgroundBetweenScanPeriod(Long.MAX_VALUE);

        regions = new ArrayList<Region>();
        try {
            JSONArray regionsArray = new JSONArray(regionsJson);
            regions.ensureCapacity(regionsArray.length());
            for(int i = 0; i < regionsArray.length(); ++i){
                JSONObject region_ = regionsArray.getJSONObject(i);
                // A missing _beacon or _regionName throws JSONException, which ends the whole
                // loop; regions parsed before it stay in the list.
                JSONObject beacon = region_.getJSONObject("_beacon");
                String regionName = region_.getString("_regionName");

                // Ignores the broken ones
                try {
                    // An unknown _type adds no region and no parser; a parse failure from
                    // Identifier or the URL compressor skips only this region.
                    switch (beacon.getInt("_type")) {
                        case 1: // iBeacon
                            Identifier id1 = Identifier.parse(beacon.getString("_UUID"));
                            Identifier id2 = Identifier.fromInt(beacon.getInt("_major"));
                            // A major of 0 becomes null, which a Region treats as a wildcard; e.g.
                            // major 0 and minor 5 matches every beacon with that UUID and minor 5.
                            if (id2.toInt() == 0) id2 = null;
                            Identifier id3 = Identifier.fromInt(beacon.getInt("_minor"));
                            if (id3.toInt() == 0) id3 = null;
                            regions.add(new Region(regionName, id1, id2, id3));
                            addIBeacon();
                            break;
                        case 2: // Eddystone UID
                            id1 = Identifier.parse(beacon.getString("_UUID"));
                            id2 = Identifier.parse(beacon.getString("_instance"));
                            // An empty instance matches any instance
                            if (id2.toByteArray().length == 0) id2 = null;
                            regions.add(new Region(regionName, id1, id2, null));
                            addEddystoneUID();
                            break;
                        case 3: // Eddystone URL
                            // The URL is kept in compressed byte form so it matches the identifier
                            // the URL parser reads; the notifier uncompresses it again for Unity.
                            byte[] bytes = UrlBeaconUrlCompressor.compress(beacon.getString("_UUID"));
                            id1 = Identifier.fromBytes(bytes, 0, bytes.length, false);
                            regions.add(new Region(regionName, id1, null, null));
                            addEddystoneURL();
                            break;
                        case 4: // Eddystone EID
                            // No identifiers are set, so this region matches any beacon and the
                            // notifier filters by type instead.
                            regions.add(new Region(regionName, null, null, null));
                            addEddystoneEID();
                            break;
                        case 0: // ANY / ALL
                            regions.add(new Region(regionName, null, null, null));
                            // types.add returns true only the first time, so several ANY regions
                            // register the four parsers just once.
                            if (this.types.add(Type.ANY)) {
                                addIBeacon();
                                addEddystoneUID();
                                addEddystoneURL();
                                addEddystoneEID();
                            }
                            break;
                    }
                } catch (MalformedURLException | IllegalArgumentException ex){
                    if(this.logging) Log.e("UNITY_BEACON", "Region " + regionName + " is broken: " + ex);
                }

            }
        } catch (JSONException e) {
            if(this.logging) Log.e("UNITY_BEACON", "Regions are broken: " + e);
        }

        // RangedBeacon's sample expiry is static, so it applies to every ranged beacon, not only
        // these regions.
        if (sampleExpirationMilliseconds > 0) {
            RangedBeacon.setSampleExpirationMilliseconds(sampleExpirationMilliseconds);
        }
        if (foregroundScanPeriod > 0) {
            beaconManager.setForegroundScanPeriod(foregroundScanPeriod);
        }
        if (foregroundBetweenScanPeriod > 0) {
            beaconManager.setForegroundBetweenScanPeriod(foregroundBetweenScanPeriod);
        }
        if (this.logging) {
            Log.i("UNITY_BEACON", "Initialized BeaconService");
        }
    }

    private void addEddystoneEID() {
        if (types.add(Type.EDDYSTONE_EID)) {
            // Eddystone-EID
            beaconManager.getBeaconParsers().add(new BeaconParser()
                    .setBeaconLayout("s:0-1=feaa,m:2-2=30,p:3-3:-41,i:4-11"));
            // The layout shared by the three Eddystone kinds is added only when neither other
            // Eddystone kind is registered yet, so it appears once: with UID added first, a later
            // EID call sees UID and skips it.
            if (!types.contains(Type.EDDYSTONE_UID) && !types.contains(Type.EDDYSTONE_URL)) {
                beaconManager.getBeaconParsers().add(new BeaconParser()
                        .setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15,d:16-17?,d:18-19?"));
            }
        }
    }

    private void addEddystoneURL() {
        if (types.add(Type.EDDYSTONE_URL)) {
            // Eddystone-URL
            beaconManager.getBeaconParsers().add(new BeaconParser()
                    .setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v"));
            // Same once-only rule for the shared Eddystone layout as in addEddystoneEID.
            if (!types.contains(Type.EDDYSTONE_UID) && !types.contains(Type.EDDYSTONE_EID)) {
                beaconManager.getBeaconParsers().add(new BeaconParser()
                        .setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15,d:16-17?,d:18-19?"));
            }
        }
    }

    private void addEddystoneUID() {
        if (types.add(Type.EDDYSTONE_UID)) {
            // Eddystone-UID
            beaconManager.getBeaconParsers().add(new BeaconParser()
                    .setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));
            // Same once-only rule for the shared Eddystone layout as in addEddystoneEID.
            if (!types.contains(Type.EDDYSTONE_URL) && !types.contains(Type.EDDYSTONE_EID)) {
                beaconManager.getBeaconParsers().add(new BeaconParser()
                        .setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15,d:16-17?,d:18-19?"));
            }
        }
    }

    /**
     * iBeacon has its own layout and no shared entry.
     */
    private void addIBeacon() {
        if (this.types.add(Type.IBEACON)) {
            // iBeacon
            beaconManager.getBeaconParsers().add(new BeaconParser()
                    .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        }
    }

    /**
     * Stops ranging every parsed region, then unbinds from the library's service and clears
     * connected; a RemoteException on one region is ignored so the others still stop.
     */
    public void Stop()
    {
        for (Region region : regions) {
            try {
                beaconManager.stopRangingBeaconsInRegion(region);
            } catch (RemoteException e) {}
        }

        beaconManager.unbind(this);
        connected = false;
    }

    public void Scan(){
        // On Android 12 and later BLUETOOTH_SCAN is checked first; if it is missing, a
        // PermissionRequestFragment is added and this call ends, leaving the bind to the
        // fragment's result handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getActivity().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED){
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                ft.add(0, new PermissionRequestFragment());
                ft.commit();
                return;
            }
        }
        // Fine location is checked on every version; binding happens only when all checks pass and
        // completes later in onBeaconServiceConnect.
        if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED){
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.add(0, new PermissionRequestFragment());
            ft.commit();
        } else {
            beaconManager.bind(this);
        }
    }

    /**
     * Buckets a distance, e.g. 0 or -1 gives UNKNOWN, 0.5 IMMEDIATE, 3.0 NEAR and 3.2 FAR. Callers
     * send the ordinal, so the order of BeaconRange's constants is part of the message format.
     */
    private BeaconRange calculateRange(double distance) {
        if (distance <= 0.0) {
            return BeaconRange.UNKNOWN;
        } else if (distance < 1) {
            return BeaconRange.IMMEDIATE;
        } else if (distance <= 3) {
            return BeaconRange.NEAR;
        } else {
            return BeaconRange.FAR;
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        connected = true;
        // Installs the curve-fitted calculator when none is set or when probing the current one
        // with these arguments returns -1.0; otherwise the existing calculator is kept.
        if (Beacon.getDistanceCalculator() == null || Beacon.getDistanceCalculator().calculateDistance(-1, -.9) == -1.0) {
            Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        }
        // Every Scan after a resume binds again and lands here, so old notifiers are removed first
        // to keep each result from being sent more than once.
        beaconManager.removeAllRangeNotifiers();
        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, org.altbeacon.beacon.Region region) {
                // An empty callback sends nothing; a non-empty one always sends an array, which is
                // empty if every beacon was filtered out.
                if (beacons.size() > 0) {
                    JSONArray outBeacons = new JSONArray();
                    // The try is the loop body, so a JSONException drops only that beacon and the
                    // rest are still sent.
                    for(Beacon beacon : beacons) try
                    {
                        // 0xfeaa is the service UUID in the Eddystone layouts, and the type codes
                        // below match the m: terms of the UID, URL and EID layouts; each kind is
                        // reported only if it is in types.
                        switch (beacon.getServiceUuid()) {
                            case 0xfeaa:
                                switch (beacon.getBeaconTypeCode()) {
                                    case 0x00: { // UID
                                        if (types.contains(Type.EDDYSTONE_UID))
                                            outBeacons.put(new JSONObject()
                                                    .put("_regionName", region.getUniqueId())
                                                    .put("_type", 2)
                                                    .put("_range", calculateRange(beacon.getDistance()).ordinal())
                                                    .put("_UUID", beacon.getId1())
                                                    .put("_instance", beacon.getId2())
                                                    .put("_rssi", beacon.getRssi())
                                                    .put("_accuracy", beacon.getDistance())
                                                    .put("_strength", beacon.getTxPower())
                                                    .put("_rawTelemetry", parseTelemetry(beacon))
                                            );
                                    }
                                    break;
                                    case 0x10: { // URL
                                        if (types.contains(Type.EDDYSTONE_URL))
                                            outBeacons.put(new JSONObject()
                                                    .put("_regionName", region.getUniqueId())
                                                    .put("_type", 3)
                                                    .put("_range", calculateRange(beacon.getDistance()).ordinal())
                                                    .put("_UUID", UrlBeaconUrlCompressor.uncompress(beacon.getId1().toByteArray()))
                                                    .put("_rssi", beacon.getRssi())
                                                    .put("_accuracy", beacon.getDistance())
                                                    .put("_strength", beacon.getTxPower())
                                                    .put("_rawTelemetry", parseTelemetry(beacon))
                                            );
                                    }
                                    break;
                                    case 0x30: { // EID
                                        if (types.contains(Type.EDDYSTONE_EID))
                                            outBeacons.put(new JSONObject()
                                                    .put("_regionName", region.getUniqueId())
                                                    .put("_type", 4)
                                                    .put("_range", calculateRange(beacon.getDistance()).ordinal())
                                                    .put("_UUID", beacon.getId1())
                                                    .put("_rssi", beacon.getRssi())
                                                    .put("_accuracy", beacon.getDistance())
                                                    .put("_strength", beacon.getTxPower())
                                                    .put("_rawTelemetry", parseTelemetry(beacon))
                                            );
                                    }
                                    break;
                                    default:
                                        if(logging) Log.i("UNITY_BEACON", "Unknown beacon: " + beacon);
                                }
                                break;
                            // The iBeacon layout has no service UUID term, and such beacons report
                            // -1; 0x215 matches that layout's m: term.
                            case -1:
                                switch (beacon.getBeaconTypeCode()) {
                                    case 0x215:
                                    case 0xbeac: {
                                        if (types.contains(Type.IBEACON))
                                            outBeacons.put(new JSONObject()
                                                    .put("_regionName", region.getUniqueId())
                                                    .put("_type", 1)
                                                    .put("_range", calculateRange(beacon.getDistance()).ordinal())
                                                    .put("_UUID", beacon.getId1())
                                                    .put("_major", beacon.getId2())
                                                    .put("_minor", beacon.getId3())
                                                    .put("_rssi", beacon.getRssi())
                                                    .put("_accuracy", beacon.getDistance())
                                                    .put("_strength", beacon.getTxPower())
                                            );
                                    }
                                    break;
                                    default:
                                        if(logging)   Log.i("UNITY_BEACON", "Unknown beacon: " + beacon);
                                }
                                break;
                            default:
                                if(logging) Log.i("UNITY_BEACON", "Unknown beacon: " + beacon);
                        }
                    } catch (JSONException ignored) {}
                    // One message per region per scan cycle, with the array serialized as a
                    // string.
                    UnitySendMessage("RangeBeacons", outBeacons.toString());
                }
                else {
                    if(logging) Log.i("UNITY_BEACON", "No beacons found in region " + region.getUniqueId());
                }
            }

            private EddystoneTelemetryAccessor tlmParser = new EddystoneTelemetryAccessor();
            // Returns the Eddystone telemetry bytes as text via PluginBase, or an empty string
            // when the beacon carries none.
            private String parseTelemetry(Beacon beacon){
                byte[] data = tlmParser.getTelemetryBytes(beacon);
                return data == null ? "" : PluginBase.byteArrayToString(data);
            }
        });

        // Ranging starts for each parsed region; a RemoteException on one is ignored and the rest
        // still start.
        for (Region region : regions) {
            try {
                beaconManager.startRangingBeaconsInRegion(region);
            } catch (RemoteException e) {}
        }
    }

    // Context wrappers that delegate to the activity
    @Override
    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }
    /**
     * BeaconManager.bind and unbind call these on the consumer, so the library's service is bound
     * against the current activity.
     */
    @Override
    public void unbindService(ServiceConnection connection)
    {
        getActivity().unbindService(connection);
    }
    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int mode)
    {
        return getActivity().bindService(intent, connection, mode);
    }
}
