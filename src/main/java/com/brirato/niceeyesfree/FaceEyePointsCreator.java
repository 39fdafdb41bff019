/*
 * Parcelable creator that rebuilds FaceEyePoints through its Parcel constructor and allocates
 * typed arrays for the platform's parcelling code.
 */
package com.brirato.niceeyesfree;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds FaceEyePoints from a parcel.
 */
final class FaceEyePointsCreator implements Parcelable.Creator<FaceEyePoints> {
	public FaceEyePoints createFromParcel(Parcel in) { return new FaceEyePoints(in); }
	public FaceEyePoints[] newArray(int size) { return new FaceEyePoints[size]; }
}
