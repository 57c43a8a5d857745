/*
 * Background thread that makes a thumbnail for each PhotoFile in the list and posts it to a
 * Handler. With the default MICRO_KIND it takes the MediaStore thumbnail as is. With any other
 * kind set through setKind, it reuses a cached JPEG under files/Thumbs/, or builds one by cropping
 * the MediaStore thumbnail to a centred square and saving it. setKind must be called before start
 * to take effect. The handler gets start and end messages with what = jobCode (arg1 0 and 2), and
 * between them one what = 0 message per item.
 */
package com.d2r.d2rutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class getThumbnailBitmap extends Thread {
	private int thumbsKind = MediaStore.Images.Thumbnails.MICRO_KIND;
	private ArrayList<PhotoFile> pfiles = null;
	private Context context = null;
	private String thumbsPath = "";
	private int jobCode;
	private Handler handler = null;

	public getThumbnailBitmap(Context ctx, Handler hlr,
			ArrayList<PhotoFile> pf, int jobCode) {
		this.handler = hlr;
		this.pfiles = pf;
		this.context = ctx;
		this.thumbsPath = this.context.getFilesDir() + "/Thumbs/";
		this.jobCode = jobCode;
	}

	public void setKind(int kind) {
		this.thumbsKind = kind;
	}

	public void run() {
		Bitmap tmsMapBit = null;
		String filename = "";
		Drawable drawable = null;
		handler.sendMessage(Message.obtain(handler, jobCode, 0, 0, null));
		for (int i = 0; i < pfiles.size(); i++) {
			PhotoFile pf = pfiles.get(i);
			// The cache file name is the value from getImage() with ".jpg" appended, and the same
			// value is passed to MediaStore as the image id.
			filename = pf.getImage() + ".jpg";
			try {
				Bundle bdl = new Bundle();
				if (this.thumbsKind == MediaStore.Images.Thumbnails.MICRO_KIND) {
					tmsMapBit = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), pf.getImage(), thumbsKind, null);
					drawable = null;
				} else {
					File thumbmap = new File(thumbsPath, filename);
					if (thumbmap.exists()) {
						drawable = Drawable.createFromPath(thumbsPath + filename);
						tmsMapBit = null;
					} else {
						Bitmap tempMap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), pf.getImage(), thumbsKind, null);
						// The crop side is the shorter edge: for a 320x240 thumbnail the side is
						// 240, and the copied square starts at x = (320-240)/2 = 40, y = 0.
						int tempwidth = Math.min(tempMap.getWidth(), tempMap.getHeight());
						int[] bmpinfo = new int[tempwidth * tempwidth];
						tempMap.getPixels(bmpinfo, 0, tempwidth, (tempMap.getWidth() - tempwidth) / 2, (tempMap.getHeight() - tempwidth) / 2, tempwidth, tempwidth);
						tmsMapBit = Bitmap.createBitmap(tempwidth, tempwidth, Bitmap.Config.RGB_565);

						tmsMapBit.setPixels(bmpinfo, 0, tempwidth, 0, 0, tempwidth, tempwidth);

						if (!new File(thumbsPath).exists()) {
							new File(thumbsPath).mkdir(); // 경로값의 중간에 해당 디렉토리가 없는 경우 오류발생
						}
						FileOutputStream fos = new FileOutputStream(new File(thumbsPath, filename));
						tmsMapBit.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						drawable = null;
					}
				}
				if (handler != null) {
					int blocksize = 1;
					// arg1 is the item index, and arg2 is 1 at the end of each block; with a block
					// size of 1, every item gets 1. A cached file puts its Drawable in obj and
					// leaves the bundle bitmap null; the other branches do the reverse.
					Message msg = Message.obtain(handler, 0, i, ((i % blocksize == 0) || (i == pfiles.size() - 1) ? 1 : 0), drawable);
					bdl.putParcelable("Thumbs", tmsMapBit);
					msg.setData(bdl);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				if (handler != null) {
					// A failed item is reported with arg1 = -1 instead of its index, and the loop
					// goes on to the next item.
					Message msg = Message.obtain(handler, 0, -1, 0, null);
					handler.sendMessage(msg);
				}

			}

		}
		handler.sendMessage(Message.obtain(handler, jobCode, 2, 0, null));
	}
}
