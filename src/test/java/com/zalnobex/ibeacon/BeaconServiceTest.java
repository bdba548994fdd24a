/*
 * Drives BeaconService through Init, Scan, Stop and the activity's pause and resume, with
 * AndroidHost playing the system and the beacons in range. Each test starts a fresh host, builds
 * region JSON with the helpers below, binds the library's service through scan() or by hand, makes
 * beacons heard, then checks the library's state and polls Unity's messages with awaitBeacon.
 * Range codes in the JSON are BeaconRange ordinals, so 0 is UNKNOWN, 1 IMMEDIATE, 2 NEAR and 3
 * FAR.
 */
package com.zalnobex.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.utils.UrlBeaconUrlCompressor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    private static final String NAMESPACE = "0x00010203040506070809";
    private static final String TELEMETRY = "20000bb8100000000064000000c8";
    /**
     * The advert constants splice in UUID and NAMESPACE, so the ids Unity receives can be compared
     * against the same constants the regions are built from.
     */
    private static final String ALTBEACON = "0201061BFF1801BEAC" + UUID.replace("-", "") + "00030004C500";
    private static final String UID = "0303AAFE1716AAFE00EB" + NAMESPACE.substring(2) + "AABBCCDDEEFF0000";
    private static final String TLM = "0303AAFE1116AAFE" + TELEMETRY;
    private static final String URL = "0303AAFE0E16AAFE10EB036578616D706C6507"; // https://example.com
    private static final String EID = "0303AAFE0D16AAFE30EB0102030405060708";
    private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    private ActivityController<Activity> activity;
    /**
     * JUnit makes a new test object per test, so each test gets its own BeaconService.
     */
    private final BeaconService service = new BeaconService();

    @Before
    public void start() throws Exception {
        // Also clears the messages and the beacons in range and resets the library's singleton
        // manager, so nothing carries over between tests.
        activity = AndroidHost.start();
    }

    /**
     * Major and minor fill four hex digits each, e.g. (1, 2) gives "00010002"; the last byte is
     * what the tests expect back as _strength -59.
     */
    private static String ibeaconFrame(int major, int minor) {
        return String.format("0201061AFF4C000215%s%04X%04XC5", UUID.replace("-", ""), major, minor);
    }

    /**
     * fields must begin with a comma, since they follow _type directly; region("e", 4, "") gives a
     * region with only a type.
     */
    private static String region(String name, int type, String fields) {
        return "{\"_regionName\":\"" + name + "\",\"_beacon\":{\"_type\":" + type + fields + "}}";
    }

    private static String ibeacon(String name, int major, int minor) {
        return region(name, 1, ",\"_UUID\":\"" + UUID + "\",\"_major\":" + major + ",\"_minor\":" + minor);
    }

    private static String uid(String name) {
        return region(name, 2, ",\"_UUID\":\"" + NAMESPACE + "\",\"_instance\":\"\"");
    }

    private static String url(String name) {
        return region(name, 3, ",\"_UUID\":\"https://example.com\"");
    }

    /**
     * Zero timings and logging off; the first test shows a second argument of 500 becoming the
     * foreground scan period.
     */
    private void init(String... regions) {
        service.Init("[" + String.join(",", regions) + "]", 0, 0, 0, false);
    }

    /** Scans with the permissions granted, until the library's service is bound. */
    private void scan() {
        // Permissions are granted and the service is served before Scan, so Scan binds without a
        // dialog; the idle lets the bind complete.
        AndroidHost.grantPermissions();
        AndroidHost.serveLibraryService();
        service.Scan();
        AndroidHost.idle();
    }

    private BeaconManager manager() {
        return service.getBeaconManager();
    }

    /**
     * A TreeMap keyed by unique id, so asserted region lists come out in alphabetical order
     * whatever order Init used.
     */
    private Map<String, Region> rangedRegions() {
        Map<String, Region> regions = new TreeMap<>();
        for (Region region : manager().getRangedRegions()) regions.put(region.getUniqueId(), region);
        return regions;
    }

    private List<String> layouts() {
        List<String> layouts = new ArrayList<>();
        for (BeaconParser parser : manager().getBeaconParsers()) layouts.add(parser.getLayout());
        return layouts;
    }

    /**
     * Waits until Unity receives, in a RangeBeacons message, a beacon of this region with all the
     * given field values (name, value, ...), and returns it.
     */
    private static JSONObject awaitBeacon(String region, String... fields) throws Exception {
        AtomicReference<JSONObject> found = new AtomicReference<>();
        AndroidHost.await(() -> {
            // Copies the list first, since messages can be added while it is walked.
            for (String message : new ArrayList<>(AndroidHost.messages)) {
                // 13 is the length of "RangeBeacons "; any other message yields no beacons.
                JSONArray beacons = message.startsWith("RangeBeacons ") ? parse(message.substring(13)) : new JSONArray();
                for (int i = 0; i < beacons.length(); ++i) {
                    JSONObject beacon = beacons.optJSONObject(i);
                    boolean matches = beacon.optString("_regionName").equals(region);
                    // Values compare as text, so numbers are given as strings like "-60" and a
                    // missing field reads "null"; when several beacons match, the last one checked
                    // is kept.
                    for (int f = 0; f < fields.length; f += 2)
                        matches &= String.valueOf(beacon.opt(fields[f])).equals(fields[f + 1]);
                    if (matches) found.set(beacon);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    private static JSONArray parse(String json) {
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            // The polling lambda cannot throw a checked exception, so malformed JSON fails the
            // test this way.
            throw new AssertionError(e);
        }
    }

    @Test
    public void initRegistersRegionsParsersAndTimings() throws Exception {
        // Eddystone kinds in another order than ANY's, and ANY twice: each parser still comes once.
        service.Init("[" + String.join(",", ibeacon("a", 0, 5), region("e", 4, ""), url("w"), uid("u"),
                region("any", 0, ""), region("all", 0, "")) + "]", 0, 500, 0, false);
        scan();

        Map<String, Region> regions = rangedRegions();
        // Sorted by rangedRegions, so "all" and "any" fall between "a" and "e".
        assertEquals(List.of("a", "all", "any", "e", "u", "w"), new ArrayList<>(regions.keySet()));
        assertEquals(UUID, regions.get("a").getId1().toString());
        assertNull(regions.get("a").getId2()); // major 0 matches any
        assertEquals(5, regions.get("a").getId3().toInt());
        assertEquals(NAMESPACE, regions.get("u").getId1().toString());
        assertNull(regions.get("u").getId2()); // an empty instance matches any
        assertEquals("https://example.com", UrlBeaconUrlCompressor.uncompress(regions.get("w").getId1().toByteArray()));
        assertNull(regions.get("e").getId1());
        // AltBeacon's own, iBeacon, the three Eddystone kinds and their shared telemetry layout
        assertEquals(6, new HashSet<>(layouts()).size());
        assertEquals(6, layouts().size());

        assertEquals(500, manager().getForegroundScanPeriod());
        assertEquals(BeaconManager.DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD, manager().getForegroundBetweenScanPeriod());
    }

    @Test
    public void initSkipsBrokenRegionsAndStopsAtAnIncompleteOne() throws Exception {
        init(region("unknown", 9, ""),
                region("bad", 1, ",\"_UUID\":\"not an id\",\"_major\":1,\"_minor\":1"),
                ibeacon("ok", 1, 2),
                "{\"_regionName\":\"incomplete\"}",
                url("late"));
        scan();

        // The unknown type and the malformed UUID are skipped, but the region without _beacon ends
        // the list, so "late" is never registered.
        assertEquals(List.of("ok"), new ArrayList<>(rangedRegions().keySet()));
        assertEquals(List.of(IBEACON_LAYOUT), layouts().subList(1, layouts().size())); // after AltBeacon's own
    }

    @Test
    public void rangingSendsEachKindToUnity() throws Exception {
        init(ibeacon("a", 0, 0), uid("u"), url("w"), region("e", 4, ""));
        scan();
        // Five devices at rssi -60; the UID device also sends the TLM frame, so region "u" carries
        // TELEMETRY as _rawTelemetry and "w" an empty one.
        AndroidHost.hear(String.join(",", ibeaconFrame(1, 2), ALTBEACON, UID + "+" + TLM, URL, EID), -60);

        JSONObject ibeacon = awaitBeacon("a", "_type", "1", "_UUID", UUID, "_major", "1", "_minor", "2",
                "_rssi", "-60", "_strength", "-59", "_range", "2");
        // The distance estimate from rssi -60 and power -59, to within 0.01.
        assertEquals(1.02, ibeacon.getDouble("_accuracy"), 0.01);
        awaitBeacon("a", "_type", "1", "_major", "3", "_minor", "4"); // an AltBeacon frame
        awaitBeacon("u", "_type", "2", "_UUID", NAMESPACE, "_instance", "0xaabbccddeeff", "_strength", "-62",
                "_rawTelemetry", TELEMETRY);
        awaitBeacon("w", "_type", "3", "_UUID", "https://example.com", "_rawTelemetry", ""); // no TLM frame
        awaitBeacon("e", "_type", "4", "_UUID", "0x0102030405060708");
    }

    @Test
    public void rangeBucketsTheDistance() throws Exception {
        init(ibeacon("a", 0, 0));
        scan();
        // Four devices at different rssi values, one per range bucket; rssi 0 yields accuracy -1
        // and range 0, UNKNOWN.
        AndroidHost.hear(ibeaconFrame(1, 1), 0);
        AndroidHost.hear(ibeaconFrame(1, 2), -50);
        AndroidHost.hear(ibeaconFrame(1, 3), -60);
        AndroidHost.hear(ibeaconFrame(1, 4), -80);

        assertEquals(-1.0, awaitBeacon("a", "_minor", "1", "_range", "0").getDouble("_accuracy"), 0);
        assertTrue(awaitBeacon("a", "_minor", "2", "_range", "1").getDouble("_accuracy") < 1);
        assertTrue(awaitBeacon("a", "_minor", "3", "_range", "2").getDouble("_accuracy") <= 3);
        assertTrue(awaitBeacon("a", "_minor", "4", "_range", "3").getDouble("_accuracy") > 3);
    }

    @Test
    public void rangingLeavesOutKindsNotAskedFor() throws Exception {
        init(region("e", 4, ""));
        scan();
        AndroidHost.hear(ALTBEACON, -60);

        // An AltBeacon frame matches no EID region, so Unity gets an empty beacon array rather
        // than no message.
        AndroidHost.await(() -> AndroidHost.messages.contains("RangeBeacons []"));
    }

    @Test
    public void scanAsksForPermissionsFirst() throws Exception {
        init(ibeacon("a", 0, 0));
        AndroidHost.serveLibraryService();
        AndroidHost.hear(ibeaconFrame(1, 2), -60);

        service.Scan();
        AndroidHost.idle();
        // Without granted permissions, Scan adds a PermissionRequestFragment to the activity
        // instead of binding.
        assertTrue(activity.get().getFragmentManager().getFragments().get(0) instanceof PermissionRequestFragment);
        AndroidHost.answerPermissions("deny");
        // A denial sends only this one state report, binds nothing and removes the fragment.
        assertEquals(List.of("ReportBluetoothStateChange 3"), AndroidHost.messages);
        assertFalse(manager().isBound(service));
        assertTrue(activity.get().getFragmentManager().getFragments().isEmpty());

        // A cancelled dialog sends nothing.
        service.Scan();
        // Cancelling leaves the count at the one message from the denial.
        AndroidHost.answerPermissions("cancel");
        assertEquals(1, AndroidHost.messages.size());
        assertTrue(activity.get().getFragmentManager().getFragments().isEmpty());

        service.Scan();
        AndroidHost.answerPermissions("allow");
        assertTrue(activity.get().getFragmentManager().getFragments().isEmpty());
        assertTrue(manager().isBound(service));
        awaitBeacon("a", "_major", "1");
    }

    @Test
    public void stopEndsRanging() throws Exception {
        init(ibeacon("a", 0, 0));
        scan();
        AndroidHost.hear(ibeaconFrame(1, 2), -60);
        awaitBeacon("a", "_major", "1");

        // Stop clears the ranged regions and unbinds; the beacon keeps advertising through the
        // next five seconds, yet no message may arrive.
        service.Stop();
        AndroidHost.idle();
        assertTrue(manager().getRangedRegions().isEmpty());
        assertFalse(manager().isBound(service));
        AndroidHost.messages.clear();
        AndroidHost.runFor(Duration.ofSeconds(5));
        assertEquals(List.of(), AndroidHost.messages);
    }

    @Test
    public void pauseStopsAndResumeRestartsScanning() throws Exception {
        init(ibeacon("a", 0, 0));
        AndroidHost.grantPermissions();
        AndroidHost.serveLibraryService();
        AndroidHost.hear(ibeaconFrame(1, 2), -60);
        // Pausing and resuming before any Scan must not start scanning.
        activity.pause().resume();
        AndroidHost.idle();
        assertFalse(manager().isBound(service)); // it was not scanning

        service.Scan();
        awaitBeacon("a", "_major", "1");
        activity.pause();
        AndroidHost.idle();
        assertFalse(manager().isBound(service));
        assertTrue(manager().getRangedRegions().isEmpty());

        // The pause unbound the earlier instance, so a new one is served for the bind that resume
        // makes.
        AndroidHost.serveLibraryService();
        AndroidHost.messages.clear();
        activity.resume();
        AndroidHost.idle();
        assertTrue(manager().isBound(service));
        awaitBeacon("a", "_major", "1");
    }
}
