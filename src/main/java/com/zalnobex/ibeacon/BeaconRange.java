package com.zalnobex.ibeacon;

/**
 * How near a beacon is; Unity receives the ordinal as _range, so the order is fixed.
 */
public enum BeaconRange {
    UNKNOWN,
    IMMEDIATE,
    NEAR,
    FAR,
}
