/*
 * Shows the two-page photo guide in a ViewPager, with four text views as controls. Left and right
 * move one page back or forward. Top and bottom behave alike: on the second page they save
 * pguideview as true in meritzfire_pref and close; on the first page they advance if the guide was
 * never completed, and otherwise close. A first-time viewer therefore has to reach page two before
 * closing, while a returning viewer can close from page one.
 */
package com.kr.meritzfire;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

public class PhotoScanGuideActivity extends Activity{

    ViewPager viewPager;
    TextView topText, leftText, rightText, bottomText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_scan_guide);

        viewPager = (ViewPager)findViewById(R.id.phto_guide_pager);
        topText = (TextView)findViewById(R.id.tv_pguide_top);
        leftText = (TextView)findViewById(R.id.tv_pguide_left);
        rightText = (TextView)findViewById(R.id.tv_pguide_right);
        bottomText = (TextView)findViewById(R.id.tv_pguide_btm);

        PhotoGuideAdapter adapter = new PhotoGuideAdapter(getLayoutInflater());
        viewPager.setAdapter(adapter);



        topText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any exception closes the guide.
                try{

                    int nPagerLoc = viewPager.getCurrentItem();
                    SharedPreferences auto_login = getSharedPreferences("meritzfire_pref",Context.MODE_PRIVATE);
                    boolean b_guideview = auto_login.getBoolean("pguideview",false);

                    if( nPagerLoc > 0 ){ // 가이드 완료 저장
                        SharedPreferences.Editor editor = auto_login.edit();
                        editor.putBoolean("pguideview",true);

                        // commit() writes synchronously, so the flag is stored before finish()
                        // runs.
                        editor.commit();
                    }else if( b_guideview == false ){
                        viewPager.setCurrentItem(nPagerLoc+1, true);
                        return;
                    }

                    finish();
                }catch (Exception e){
                    finish();
                }
            }
        });

        leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    int nPagerLoc = viewPager.getCurrentItem();

                    // ViewPager clamps the target, so moving back from page 0 stays on page 0; any
                    // exception is ignored.
                    viewPager.setCurrentItem(nPagerLoc-1, true);
                }catch (Exception e){

                }
            }
        });

        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    int nPagerLoc = viewPager.getCurrentItem();

                    // Moving past the last page is clamped the same way.
                    viewPager.setCurrentItem(nPagerLoc+1, true);
                }catch (Exception e){

                }
            }
        });

        // Same logic as the top text view.
        bottomText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{

                    int nPagerLoc = viewPager.getCurrentItem();
                    SharedPreferences auto_login = getSharedPreferences("meritzfire_pref",Context.MODE_PRIVATE);
                    boolean b_guideview = auto_login.getBoolean("pguideview",false);

                    if( nPagerLoc > 0 ){ // 가이드 완료 저장
                        SharedPreferences.Editor editor = auto_login.edit();
                        editor.putBoolean("pguideview",true);
                        editor.commit();
                    }else if( b_guideview == false ){
                        viewPager.setCurrentItem(nPagerLoc+1, true);
                        return;
                    }

                    finish();
                }catch (Exception e){
                    finish();
                }

            }
        });
    }
}
