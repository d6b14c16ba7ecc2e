/*
 * Stand-in for PictureSelector 2.2's LocalMedia (com.luck.picture.lib), which no package registry serves: one
 * picked file, by its path.
 */
package com.luck.picture.lib.entity;

public class LocalMedia {
    private final String path;

    public LocalMedia(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
