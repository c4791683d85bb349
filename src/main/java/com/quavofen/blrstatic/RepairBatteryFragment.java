/*
 * Problems use only LowCharge and Inactive; the other states are the map's scan looks.
 */
package com.quavofen.blrstatic;

/**
 * Holds the states a battery cell shows on the cell map.
 */
public class RepairBatteryFragment {

    public enum CELL_STATE {NotChecked, Checking, Ok, LowCharge, Inactive}
}
