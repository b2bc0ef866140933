/*
 * Two value holders that carry data across the activity boundary. ActivityBuilder pairs a source
 * image with fresh default options. ActivityResult is Parcelable so that it can travel as an extra
 * in a result Intent.
 */
package com.veldarix.flashblinkcallandsms.edmodo.cropper;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What goes to CropImageActivity (ActivityBuilder) and what comes back from it (ActivityResult).
 */
public final class CropImage {

    public static final class ActivityBuilder {
        public final Uri source;
        public final CropImageOptions options;

        public ActivityBuilder(Uri source) {
            this.source = source;
            // Each builder gets its own options object, so changing one builder's options never
            // affects another.
            this.options = new CropImageOptions();
        }
    }

    /**
     * The cropped picture's file Uri.
     */
    public static final class ActivityResult implements Parcelable {
        public final Uri uri;

        public ActivityResult(Uri uri) {
            this.uri = uri;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes only the Uri, and createFromParcel reads back exactly that one field.
            dest.writeParcelable(uri, flags);
        }

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(Parcel in) {
                // Uri's class loader is passed so that the Uri can be rebuilt from the parcel.
                return new ActivityResult((Uri) in.readParcelable(Uri.class.getClassLoader()));
            }

            @Override
            public ActivityResult[] newArray(int size) {
                return new ActivityResult[size];
            }
        };
    }
}
