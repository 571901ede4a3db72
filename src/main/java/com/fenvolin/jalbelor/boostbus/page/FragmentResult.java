/*
 * Holds a fragment's result: the request code it answers, a result code and an optional Bundle of
 * data. It implements Parcelable so the result can cross a Bundle or a saved state.
 */
package com.fenvolin.jalbelor.boostbus.page;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class FragmentResult implements Parcelable {

    public int requestCode;
    /**
     * The result code stays 0 unless the caller sets it.
     */
    public int resultCode = 0;
    public Bundle resultBundle;

    public FragmentResult() {
    }

    /**
     * Fields are read in the same order that writeToParcel writes them. If one order changes
     * without the other, the fields are restored wrongly.
     */
    protected FragmentResult(Parcel in) {
        requestCode = in.readInt();
        resultCode = in.readInt();
        resultBundle = in.readBundle();
    }

    public static final Creator<FragmentResult> CREATOR = new Creator<FragmentResult>() {
        @Override
        public FragmentResult createFromParcel(Parcel in) {
            return new FragmentResult(in);
        }

        @Override
        public FragmentResult[] newArray(int size) {
            return new FragmentResult[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestCode);
        dest.writeInt(resultCode);
        dest.writeBundle(resultBundle);
    }
}
