/*
 * Mutable box for one string; any holder of the reference can replace it.
 */
package com.talrovik.lthydzcsc.mybluetooth;

public class ValueHolder {
    public String value;
}
