/*
 * Empty holder class with no fields or methods, so nothing here is callable.
 */
package com.garvefen.app;

public final class WryActivityKt {}
