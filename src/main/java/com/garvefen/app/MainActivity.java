/*
 * Concrete app activity; all its behavior is inherited from TauriActivity.
 */
package com.garvefen.app;

public class MainActivity extends TauriActivity {}
