/*
 * Carries its single flag through a Parcel as one byte; on reading, any non-zero byte means true.
 */
package com.veldarix.flashblinkcallandsms.edmodo.cropper;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How CropImageActivity lets the crop rectangle change. With fixAspectRatio a resize keeps the
 * rectangle's width to height ratio; without it both sides change freely.
 */
public final class CropImageOptions implements Parcelable {
    /**
     * False by default, so a builder's fresh options allow a free resize.
     */
    public boolean fixAspectRatio = false;

    public CropImageOptions() {
    }

    /**
     * A boolean is the only option, and both of its values are valid: nothing to reject.
     */
    public void validate() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (fixAspectRatio ? 1 : 0));
    }

    public static final Creator<CropImageOptions> CREATOR = new Creator<CropImageOptions>() {
        @Override
        public CropImageOptions createFromParcel(Parcel in) {
            CropImageOptions options = new CropImageOptions();
            // Must read exactly what writeToParcel wrote, in the same order.
            options.fixAspectRatio = in.readByte() != 0;
            return options;
        }

        @Override
        public CropImageOptions[] newArray(int size) {
            return new CropImageOptions[size];
        }
    };
}
