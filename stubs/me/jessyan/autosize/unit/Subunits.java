// Stand-in for AutoSize's subunits: the millimetre subunit the app picks.
package me.jessyan.autosize.unit;

public enum Subunits {
    /**
     * Only MM; AutoSize also offers NONE, PT and IN.
     */
    MM
}
