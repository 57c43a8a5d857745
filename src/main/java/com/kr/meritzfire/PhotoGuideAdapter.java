/*
 * Supplies a ViewPager with exactly two pages, each inflated from photo_scan_guide_child and
 * showing the first or second guide image. Pages are added to the container when created and
 * removed when destroyed, and the page view itself serves as the page key.
 */
package com.kr.meritzfire;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

public class PhotoGuideAdapter extends PagerAdapter {

    LayoutInflater inflater;

    public PhotoGuideAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        view = inflater.inflate(R.layout.photo_scan_guide_child, null);
        ImageView imgvi = (ImageView)view.findViewById(R.id.img_viewpager_childimage);
        // Position 0 shows guide00; any other position shows guide01.
        imgvi.setImageResource(position == 0 ? R.drawable.photoscan_guide00 : R.drawable.photoscan_guide01);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        // Matches because instantiateItem returns the view itself as the key.
        return v == obj;
    }
}
