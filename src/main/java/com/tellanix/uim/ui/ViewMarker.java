/*
 * Declares an empty interface, so implementing it adds no methods.
 */
package com.tellanix.uim.ui;

public interface ViewMarker {
}
