/*
 * Empty class with no members or behaviour.
 */
package com.jalrano.mobile;

public final class WryActivityKt {
}
