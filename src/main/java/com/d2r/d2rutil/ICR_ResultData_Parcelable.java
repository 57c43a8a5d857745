/*
 * Carries anchor points and a file path across Android Parcels. writeToParcel writes the point
 * array and then the path, and readFromParcel reads them back in that order, so the two must stay
 * in step. The Point array is stored and returned by reference, not copied.
 */
package com.d2r.d2rutil;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

public class ICR_ResultData_Parcelable implements Parcelable {

	private Point[] anchorPoint;
	private String filePath;

	public ICR_ResultData_Parcelable(Point[] anchorPoint, String filePath) {
		this.anchorPoint = anchorPoint;
		this.filePath = filePath;
	}

	public ICR_ResultData_Parcelable(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Android calls CREATOR to rebuild instances from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Creator() {

		@Override
		public ICR_ResultData_Parcelable createFromParcel(Parcel source) {
			return new ICR_ResultData_Parcelable(source);
		}

		@Override
		public ICR_ResultData_Parcelable[] newArray(int size) {
			return new ICR_ResultData_Parcelable[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	public Point[] getAnchor() {
		return anchorPoint;
	}

	private void readFromParcel(Parcel in) {
		// Point's class loader lets each element be read back and cast as a Point.
		Parcelable[] p = in.readParcelableArray(Point.class.getClassLoader());
		anchorPoint = new Point[p.length];
		int cnt = 0;
		for (Parcelable ps : p) {
			anchorPoint[cnt] = (Point) ps;
			cnt++;
		}
		filePath = in.readString();
	}

	public void setAnchor(Point[] anchorPoint) {
		this.anchorPoint = anchorPoint;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelableArray(anchorPoint, flags);
		dest.writeString(filePath);
	}
}
