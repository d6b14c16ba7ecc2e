/*
 * Stand-in for PictureSelector 2.2's PictureSelectionModel (com.luck.picture.lib), which no package registry
 * serves. Only the setters the app calls. The system picker it opens has no cropping, compression, preview or
 * camera of its own, so only the media kind, the selection mode and the count limit reach it; the other
 * settings are taken and have no effect here.
 */
package com.luck.picture.lib;

import android.content.Intent;

import com.luck.picture.lib.config.PictureConfig;

public class PictureSelectionModel {
    private final PictureSelector selector;
    private final int mimeType;
    private int maxSelectNum = 9;
    private int selectionMode = PictureConfig.MULTIPLE;

    PictureSelectionModel(PictureSelector selector, int mimeType) {
        this.selector = selector;
        this.mimeType = mimeType;
    }

    public PictureSelectionModel maxSelectNum(int value) {
        maxSelectNum = value;
        return this;
    }

    public PictureSelectionModel selectionMode(int value) {
        selectionMode = value;
        return this;
    }

    public PictureSelectionModel minSelectNum(int value) { return this; }
    public PictureSelectionModel imageSpanCount(int value) { return this; }
    public PictureSelectionModel previewImage(boolean value) { return this; }
    public PictureSelectionModel previewVideo(boolean value) { return this; }
    public PictureSelectionModel enablePreviewAudio(boolean value) { return this; }
    public PictureSelectionModel isCamera(boolean value) { return this; }
    public PictureSelectionModel imageFormat(String value) { return this; }
    public PictureSelectionModel isZoomAnim(boolean value) { return this; }
    public PictureSelectionModel sizeMultiplier(float value) { return this; }
    public PictureSelectionModel setOutputCameraPath(String value) { return this; }
    public PictureSelectionModel enableCrop(boolean value) { return this; }
    public PictureSelectionModel withAspectRatio(int x, int y) { return this; }
    public PictureSelectionModel compress(boolean value) { return this; }
    public PictureSelectionModel hideBottomControls(boolean value) { return this; }
    public PictureSelectionModel isGif(boolean value) { return this; }
    public PictureSelectionModel freeStyleCropEnabled(boolean value) { return this; }
    public PictureSelectionModel circleDimmedLayer(boolean value) { return this; }
    public PictureSelectionModel showCropFrame(boolean value) { return this; }
    public PictureSelectionModel showCropGrid(boolean value) { return this; }
    public PictureSelectionModel openClickSound(boolean value) { return this; }
    public PictureSelectionModel previewEggs(boolean value) { return this; }
    public PictureSelectionModel minimumCompressSize(int value) { return this; }
    public PictureSelectionModel synOrAsy(boolean value) { return this; }
    public PictureSelectionModel scaleEnabled(boolean value) { return this; }
    public PictureSelectionModel videoQuality(int value) { return this; }
    public PictureSelectionModel videoMaxSecond(int value) { return this; }
    public PictureSelectionModel videoMinSecond(int value) { return this; }
    public PictureSelectionModel recordVideoSecond(int value) { return this; }
    public PictureSelectionModel isDragFrame(boolean value) { return this; }

    /** Opens the system document picker; the picked documents come back to the fragment's onActivityResult. */
    public void forResult(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (mimeType == 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*", "audio/*"});
        }
        // The count limit only turns multiple picking on or off: with maxSelectNum 3 the system
        // picker still lets the user pick ten documents, unlike the library, which stops at the
        // limit.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, selectionMode == PictureConfig.MULTIPLE && maxSelectNum > 1);
        selector.fragment.startActivityForResult(intent, requestCode);
    }
}
