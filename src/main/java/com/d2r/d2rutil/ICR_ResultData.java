/*
 * Holds one ICR result as a Serializable object: image and ICR file paths, four anchor corners and
 * a check-account type. Corners are kept as a 4×2 int array, row i holding x then y, and copied in
 * and out of Point arrays, so stored values never share a caller's Points.
 */
package com.d2r.d2rutil;

import android.graphics.Point;

import java.io.Serializable;
import java.lang.reflect.Array;

public class ICR_ResultData implements Serializable {
	private String imageFilePath;
	private String icrFilePath;
	/**
	 * Same shape as new int[4][2], all zeros until set.
	 */
	private int[][] anchorPoint = (int[][]) Array.newInstance(int.class, new int[] {4, 2});
	/**
	 * -1 until setCheckAccount stores a result.
	 */
	private int accType = -1;

	public ICR_ResultData(Point[] point, String imageFilePath, String icrFilePath) {
		
		//point가 있으면 anchorPoint를 저장한다.
		if (point != null) {
			for (int i = 0; i < 4; i++) {
				this.anchorPoint[i][0] = point[i].x;
				this.anchorPoint[i][1] = point[i].y;
			}
		}
		
		setImageFilePath(imageFilePath);
		setIcrFilePath(icrFilePath);

	}

	public int getAccType() {
		return accType;
	}

	/**
	 * Builds new Points on each call, so changing them leaves the stored corners untouched.
	 */
	public Point[] getAnchor() {
		Point[] point = new Point[4];
		for (int i = 0; i < 4; i++) {
			point[i] = new Point(-1, -1);
			point[i].x = this.anchorPoint[i][0];
			point[i].y = this.anchorPoint[i][1];
		}
		return point;
	}

	public String getIcrFilePath() {
		return icrFilePath;
	}

	public String getImageFilePath() {
		return imageFilePath;
	}

	public void setAnchor(Point[] myanchor) {
		for (int i = 0; i < 4; i++) {
			this.anchorPoint[i][0] = myanchor[i].x;
			this.anchorPoint[i][1] = myanchor[i].y;
		}
	}

	public void setCheckAccount(int accType) {
		this.accType = accType;
	}

	public void setIcrFilePath(String mIcrFilePath) {
		this.icrFilePath = mIcrFilePath;
	}

	public void setImageFilePath(String imageFilePath) {
		this.imageFilePath = imageFilePath;
	}

}
