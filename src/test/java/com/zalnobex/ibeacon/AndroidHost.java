/*
 * The host's part under Robolectric, for the example and the tests: what the Android system and
 * the device do around the plug-in. It starts the activity Unity runs in, declares the beacon
 * library's manifest entries that a Unity build merges, serves the library's own service when the
 * plug-in binds, answers the permission dialog, lets beacons in range advertise to the library's
 * scan callback, runs the main looper through scan cycles and broadcasts adapter states. What the
 * UnityPlayer stand-in prints for the game object is kept in messages, without the object's name.
 */
package com.zalnobex.ibeacon;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.BeaconService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

final class AndroidHost {
    /** Each message that Unity's game object received, as "method message". */
    static final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    /** How often a beacon in range advertises, and how far the clock moves in one polling round. */
    private static final Duration ROUND = Duration.ofMillis(100);
    private static final long TIMEOUT_MILLIS = 20_000;
    private static final List<Device> devices = new ArrayList<>();
    private static PrintStream console;
    private static ServiceController<BeaconService> libraryService;

    private AndroidHost() {}

    /** A device in range: its address, the rssi it is heard at and the frames it sends. */
    private record Device(String address, int rssi, List<ScanRecord> frames) {}

    /** Starts the activity Unity runs in, on a device with Bluetooth LE. */
    static ActivityController<Activity> start() throws ReflectiveOperationException {
        resetLibrary();
        libraryService = null;
        devices.clear();
        messages.clear();
        if (console == null) {
            console = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                private final StringBuilder line = new StringBuilder();
                @Override public void write(int b) {
                    console.write(b);
                    if (b != '\n') {
                        line.append((char) b);
                    } else {
                        if (line.indexOf(PluginBase.GAME_OBJECT + " ") == 0)
                            messages.add(line.substring(PluginBase.GAME_OBJECT.length() + 1));
                        line.setLength(0);
                    }
                }
            }, true));
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        declareService(app, BeaconService.class.getName(), null);
        Bundle jobIds = new Bundle();
        jobIds.putInt("immediateScanJobId", 208352939);
        jobIds.putInt("periodicScanJobId", 208352940);
        declareService(app, "org.altbeacon.beacon.service.ScanJob", jobIds);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = controller.get();
        return controller;
    }

    private static void declareService(Application app, String name, Bundle metaData) {
        ServiceInfo info = new ServiceInfo();
        info.packageName = app.getPackageName();
        info.name = name;
        info.metaData = metaData;
        shadowOf(app.getPackageManager()).addOrUpdateService(info);
    }

    /** The library's manager is a singleton, which outlives one test in Robolectric's sandbox. */
    private static void resetLibrary() throws ReflectiveOperationException {
        MethodHandles.privateLookupIn(BeaconManager.class, MethodHandles.lookup())
                .findStaticVarHandle(BeaconManager.class, "sInstance", BeaconManager.class).set((BeaconManager) null);
    }

    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Makes the next bind to the library's service reach a new instance of that real service; the
     * one served before, which its client has unbound by then, is destroyed as the system would.
     */
    static void serveLibraryService() {
        if (libraryService != null) libraryService.destroy();
        libraryService = Robolectric.buildService(BeaconService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BeaconService.class), libraryService.get().onBind(new Intent()));
    }

    /**
     * Answers each permission dialog that the activity shows: "allow" grants all, "deny" none, and
     * any other answer cancels the dialog, which then returns no result.
     */
    static void answerPermissions(String answer) {
        Activity activity = UnityPlayer.currentActivity;
        boolean allow = answer.equals("allow");
        boolean answered = allow || answer.equals("deny");
        idle();
        for (var request = shadowOf(activity).getNextStartedActivityForResult(); request != null;
             request = shadowOf(activity).getNextStartedActivityForResult()) {
            String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            if (names == null) continue; // another activity, not a permission dialog
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; ++i) {
                results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names[i]);
            }
            shadowOf(activity).receiveResult(request.intent, answered ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    answered ? new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results) : null);
            idle();
        }
    }

    /**
     * Brings devices into range, heard at this rssi; from then on each sends its frames every
     * round. In hex, commas separate devices and '+' joins the frames that one device sends.
     */
    static void hear(String adverts, int rssi) {
        for (String device : adverts.split(",")) {
            List<ScanRecord> frames = new ArrayList<>();
            for (String frame : device.trim().split("\\+"))
                frames.add(ScanRecord.parseFromBytes(HexFormat.of().parseHex(frame)));
            devices.add(new Device(String.format("00:11:22:33:44:%02X", devices.size()), rssi, frames));
        }
    }

    private static void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            for (Device device : devices) {
                for (ScanRecord frame : device.frames()) {
                    callback.onScanResult(0, new ScanResult(adapter.getRemoteDevice(device.address()),
                            frame, device.rssi(), SystemClock.elapsedRealtimeNanos()));
                }
            }
        }
    }

    /** Runs until count more messages have come, and the rest of that main-looper turn's. */
    static void awaitMessages(int count) throws InterruptedException {
        int goal = messages.size() + count;
        await(() -> messages.size() >= goal);
        idle();
    }

    /**
     * Polls in rounds until done, or fails after a time limit: in each round the beacons in range
     * advertise and the main looper's clock moves on, while the library's worker threads get real
     * time to parse what was heard.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("the host waited in vain");
            advertise();
            shadowOf(Looper.getMainLooper()).idleFor(ROUND);
            Thread.sleep(5);
        }
    }

    /** Runs rounds for this long on the main looper's clock. */
    static void runFor(Duration time) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + time.toMillis();
        await(() -> SystemClock.uptimeMillis() >= end);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's broadcast of a Bluetooth adapter state. */
    static void broadcastState(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }
}
