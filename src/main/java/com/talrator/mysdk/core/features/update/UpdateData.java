/*
 * Immutable holder for an offered newer version: its version code, the file URL passed to the
 * download screen, and an image URL.
 */
package com.talrator.mysdk.core.features.update;

/**
 * A newer version offered at the update URL.
 */
public class UpdateData {

    private final int versionCode;
    private final String fileUrl;
    private final String imageUrl;

    public UpdateData(int versionCode, String fileUrl, String imageUrl) {
        this.versionCode = versionCode;
        this.fileUrl = fileUrl;
        this.imageUrl = imageUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    /**
     * May be null when the offer names no image.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String toString() {
        return "UpdateData{versionCode=" + versionCode + ", fileUrl=" + fileUrl + ", imageUrl=" + imageUrl + "}";
    }
}
