/*
 * Extends MainActivity unchanged, giving the same screen another class name.
 */
package com.garmevel.horizon;

public class MainActivityIntent extends MainActivity {
}
