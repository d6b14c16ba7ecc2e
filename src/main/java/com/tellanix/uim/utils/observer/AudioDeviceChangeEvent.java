/*
 * An empty class, so subscribers can only tell its events apart by their type.
 */
package com.tellanix.uim.utils.observer;

public class AudioDeviceChangeEvent {
}
