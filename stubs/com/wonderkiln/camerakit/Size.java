/*
 * Stand-in for CameraKit's Size (com.wonderkiln.camerakit), which no package registry serves: the app only
 * names it as the parameter type of a method that does nothing (CameraFrameCache.setCameraListener).
 */
package com.wonderkiln.camerakit;

public class Size {
}
