/*
 * Shows one banner image from FileUrl.BannerDir under a custom toolbar whose back button finishes
 * the activity. ButterKnife fills the annotated view fields after setContentView. showBanner loads
 * the image with Glide when Tools reports a network connection, and shows a tip otherwise. Tapping
 * the banner_net_content area calls showBanner again as a retry. The progress bar is toggled from
 * the callbacks of a Request set on the Glide target.
 */
package com.lt.box.book.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.lt.box.R;
import com.lt.box.book.view.CustomToolbar;
import com.lt.box.comm.utils.FileUrl;
import com.lt.box.comm.utils.Tools;

public class BannerContentActivity extends AppCompatActivity {

    /**
     * Image source passed to Glide; onCreate sets it from FileUrl.BannerDir.
     */
    public  String mBannerImageDir;

    @BindView(R.id.book_banner_content_toolbar)
    CustomToolbar mToolbar;
    @BindView(R.id.banner_progress)
    ProgressBar mProgress;
    @BindView(R.id.banner_net_check)
    TextView mBannerNetTip;
    @BindView(R.id.banner_net_content)
    RelativeLayout mBannerNetContent;
    @BindView(R.id.image_content)
    ImageView mContentImage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner_content);
        // Must follow setContentView, since binding looks the views up in the inflated layout; the
        // fields are null until this runs.
        ButterKnife.bind(this);
        mBannerImageDir = FileUrl.BannerDir;
        Tools.setStatusBarTransparent(getWindow());
        mToolbar.setBackground(getResources().getColor(R.color.title_color));
        mToolbar.setTitle("应用介绍");
        mToolbar.setBackBtnEvent(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Lets the user retry after connecting; showBanner hides the tip first, so the tip comes
        // back only if the device is still offline.
        mBannerNetContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBanner();
            }
        });
        showBanner();
    }

    private void showBanner(){
        mBannerNetTip.setVisibility(View.GONE);
        // When offline, no request is made: the tip is shown and the progress bar is hidden.
        if(Tools.checkNetConnect(this)){
            Glide.with(this)
                    .load(mBannerImageDir)
                    .into(mContentImage)
                    .setRequest(new Request() {
                        @Override
                        public void begin() {
                            mProgress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void pause() {

                        }

                        @Override
                        public void clear() {

                        }

                        @Override
                        public boolean isPaused() {
                            return false;
                        }

                        @Override
                        public boolean isRunning() {
                            return false;
                        }

                        @Override
                        public boolean isComplete() {
                            mProgress.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean isResourceSet() {
                            return false;
                        }

                        @Override
                        public boolean isCancelled() {
                            return false;
                        }

                        @Override
                        public boolean isFailed() {
                            return false;
                        }

                        @Override
                        public void recycle() {

                        }
                    });
        }else{
            mBannerNetTip.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
        }
    }
}
