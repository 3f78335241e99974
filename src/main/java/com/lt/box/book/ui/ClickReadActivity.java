/*
 * Runs a picture-book reading screen. It loads a book description from a downloaded copy, a cache
 * file or the network, shows the pages in a pager with a thumbnail strip and a unit catalogue, and
 * plays the audio segment for whatever area the user taps. BookInitTask fetches the book on a
 * worker thread and hands it to loadBookJsonTaskCompete, which builds the pager, the flat sorted
 * track list and the catalogue. Each page change goes through setPrimaryItem, which checks the
 * free-page limit and calls resourcePrepared; that call may start DownLoadAudioTask for missing
 * audio. Playback positions arrive in playUpdate, and its end-of-segment detection calls
 * sectionPlayOver, which moves on according to mReadMode.
 */
package com.lt.box.book.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.lt.box.R;
import com.lt.box.book.BookHelper;
import com.lt.box.book.audio.AudioHelper;
import com.lt.box.book.bean.BookJson;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.downLoad.DownLoadMgr;
import com.lt.box.book.view.ClickReadView;
import com.lt.box.book.view.CustomItemDecoration;
import com.lt.box.book.view.HackyViewPager;
import com.lt.box.comm.base.BaseActivity;
import com.lt.box.comm.base.WeakAsyncTask;
import com.lt.box.comm.utils.MD5;
import com.lt.box.comm.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ClickReadActivity extends BaseActivity implements PhotoViewAttacher.OnPhotoTapListener,
		AudioHelper.AudioPlaylistener, ActivityCompat.OnRequestPermissionsResultCallback{
	/**
	 * States held in mReadMode. A repeat passes through Prepare1 (waiting for the start tap),
	 * Prepare2 (waiting for the end tap) and then RepeatRead. stopRead and resetNormal return to
	 * ClickRead.
	 */
	public enum EReadMode{
		ClickRead,
		ContinuityRead,
		RepeatRead_Prepare1,//输入复读起点
		RepeatRead_Prepare2,//输入复读终点
		RepeatRead,//复读
		TestRead//评测跟读
	}
	
	/**
	 * Downloads a page's missing audio URLs one at a time on a worker thread and publishes a
	 * percentage for each file. On full success it marks that page ready through
	 * downLoadAudioComplete. Every callback first checks for a null or finishing activity and then
	 * for cancellation before it touches views.
	 */
	public static class DownLoadAudioTask extends WeakAsyncTask<Void, Integer, Boolean, ClickReadActivity>{
		ArrayList<String> downLoadUrls;
		int pageIndex;
		/**
		 * 1-based number of the file now downloading. onProgressUpdate reads it to show a count
		 * such as [2/3].
		 */
		int downLoadingIndex;
		int downLoadSize;
		
		public DownLoadAudioTask(ClickReadActivity activty,int pageIndex,ArrayList<String> downLoadUrls) {
			super(activty);
			this.pageIndex = pageIndex;
			this.downLoadUrls = downLoadUrls;
			this.downLoadSize = downLoadUrls.size();
		}

		@Override
		protected Boolean doInBackground(ClickReadActivity activty, Void[] params) {
			if(activty==null){
				return false;
			}
			 // Starts at 1 so the progress text counts from the first file. It goes up after each
			 // file completes.
			 downLoadingIndex = 1;
			for (int i = 0;i < downLoadUrls.size();i++) {
				final String url = downLoadUrls.get(i);
				// The target name is the MD5 of the URL after deleteUrlTime. play() and
				// resourcePrepared build the same key, so they find a file saved here.
				File tagFile = BookHelper.getInstance().getFileFromBookCache(activty,MD5.getMD5(BookHelper.getInstance().deleteUrlTime(url)));
				// One failed file aborts the rest and returns false. The page then stays
				// unprepared, and the next change to that page scans and downloads again.
				if(!downLoadAudio(url, tagFile)){
					return false;
				}
				 downLoadingIndex++;
				 // Checked after each file, so cancel(true) from resourcePrepared or onDestroy
				 // stops the task between files as well as inside the read loop.
				 if(isCancelled()){
					 return false;
				 }
			}
			return true;
		}
		
		// True once the whole file is in place; a failed or cut download leaves no file.
		private boolean downLoadAudio(String url,File tagFile){
			// Bytes go to a _tmp sibling first and are renamed only after the stream ends. A
			// half-written file therefore never sits under the name that the lookups check.
			File tmpFile = new File(tagFile.getAbsolutePath() + "_tmp");
			boolean complete = false;
			try {
				Call call = DownLoadMgr.getInstance().mClient
						.newCall(new Request.Builder()
								.cacheControl(CacheControl.FORCE_NETWORK)
								.url(Tools.toURLString(url)).build());
				Response response = call.execute();
				if (response.isSuccessful()) {
					InputStream inputStream = response.body().byteStream();
					FileOutputStream out = new FileOutputStream(
							tmpFile);
					byte[] buffer = new byte[10240];
					long length = -1;
					long totalLength = 0;
					length = response.body().contentLength();
					// The loop ends when read returns 0 or -1, or when the task is cancelled. A
					// cancelled loop still sets complete, but the isCancelled test before the
					// rename keeps that partial file from being renamed.
					while (!isCancelled()) {
						int read = inputStream.read(buffer);
						if (read > 0) {
							out.write(buffer, 0, read);
							totalLength += read;
							// contentLength is -1 when the server sends no length, and no progress
							// is published then. Multiplying before dividing keeps precision: 5120
							// of 20480 bytes gives 100*5120/20480 = 25.
							if (length > 0) {
								int progress = (int) (100 * totalLength / length);
								publishProgress(progress);
							}
						} else {
							break;
						}
					}
					inputStream.close();
					out.close();
					response.body().close();
					complete = true;
				}
			} catch (Exception e) {
				Log.e("downLoadAudio", "Exception :" + e.toString());
				if(tagFile.exists()){
					tagFile.delete();
				}
			}
			// Any old target is removed before the rename, so renameTo does not meet an existing
			// file and a failed download leaves no stale audio behind.
			if(tagFile.exists()){
				tagFile.delete();
			}
			if(complete && !isCancelled()){
				return tmpFile.renameTo(tagFile);
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(ClickReadActivity activty, Boolean success) {
			super.onPostExecute(activty, success);
			// The user may have left while the download ran; no views are touched in that case.
			if(activty==null||activty.isFinishing()){
				return;
			}
			if (isCancelled()) {
				return;
			}
			// The loading overlay is hidden on failure too. Only success marks the page prepared.
			activty.mLoadingView.setVisibility(View.GONE);
			if (success) {
				activty.downLoadAudioComplete(pageIndex);
			}
		}

		@Override
		protected void onPreExecute(ClickReadActivity activty) {
			super.onPreExecute(activty);
			if(activty==null||activty.isFinishing()){
				return;
			}
			if (isCancelled()) {
				return;
			}
			activty.mLoadingView.setVisibility(View.VISIBLE);
			activty.mLoadingText.setText("正在下载资源...");
		}

		@Override
		protected void onProgressUpdate(ClickReadActivity activty, Integer[] values) {
			super.onProgressUpdate(activty, values);
			if(activty==null||activty.isFinishing()){
				return;
			}
			if (isCancelled()) {
				return;
			}
			// Example: file 2 of 3 at 40 percent shows [2/3] followed by 40%.
			int progress = values[0];
			activty.mLoadingText.setText("正在下载资源[" + downLoadingIndex + "/" + downLoadSize + "]..."+ progress + "%");
		}
	}
	
	/**
	 * Resolves the book description in three steps: the downloaded book, then the cache file keyed
	 * by the MD5 of the json URL, then a network request whose body is saved into that cache file.
	 * params must hold the book id and then the URL. json stays null if every step fails, and
	 * loadBookJsonTaskCompete turns that into a tip and finish.
	 */
	public static  class BookInitTask extends WeakAsyncTask<String,Void,Void,ClickReadActivity>{
		/**
		 * A direct reference kept alongside the one passed to super. The cache and network steps
		 * use it instead of the act parameter.
		 */
		private ClickReadActivity act;
		private BookJson json;
		
		public BookInitTask(ClickReadActivity act) {
			super(act);
			this.act = act;
		}

		@Override
		protected Void doInBackground(ClickReadActivity act, String[] params) {
			String bookId = params[0];
			json = BookHelper.getInstance().getBookJson(act,bookId);
			if(json!=null){
				Log.i("BookInitTask", "read download book json file");
				return null;
			}
			try {
				{
					String bookJsonURL = params[1];
					String md5 = MD5.getMD5(bookJsonURL);
					json = BookHelper.getInstance().getBookJsonInCache(this.act,md5);
					if (json != null) {
						Log.i("BookInitTask", "read book json cache file");
						return null;
					}else{
						Log.i("BookInitTask", "request book json :"+bookJsonURL);
						Response response = DownLoadMgr.getInstance().mClient
								.newCall(new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(Tools.toURLString(bookJsonURL))
										.build()).execute();
						File cacheFile = BookHelper.getInstance().getFileFromBookCache(this.act,md5);
						// The cache file is created before the response status is known. The
						// failure branch below removes it again.
						if(!cacheFile.exists()){
							cacheFile.createNewFile();
						}
						if (response.isSuccessful()) {
							String bookJsonContent = response.body().string();
							Log.e("ClickReadActivity", bookJsonContent);
							// The raw body is written to the cache before it is parsed, so the
							// next open reads this file instead of the network.
							Tools.saveFile(bookJsonContent, cacheFile,"utf-8");
							json = Tools.getJsonClass(bookJsonContent, BookJson.class);
						} else {
							// An empty cache file would be read as the book on every later open.
							cacheFile.delete();
						}
						response.body().close();
					}
				}
			} catch (Exception e) {
				Log.e("BookInitTask", "Exception :" + e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(ClickReadActivity clickReadActivity, Void aVoid) {
			super.onPostExecute(clickReadActivity, aVoid);
			// Returns without touching the screen if the user left while the request ran.
			if(clickReadActivity.isFinishing()){
				return;
			}
			clickReadActivity.loadBookJsonTaskCompete(json);
		}
	}
	
	/**
	 * sectionPlayOver calls this in TestRead mode once the played segment ends. Whoever assigns
	 * onTestStart decides what begins at that point.
	 */
	public interface onTestStartListener{
		public void start();
	}
	
	public onTestStartListener onTestStart;
	private static final String tag = "ClickReadActivity";
	/**
	 * Broadcast the system sends when a stream volume changes. The receiver registered in
	 * setDialog rechecks the music level on it.
	 */
	private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
	
	ClickReadPagerAdapter adapter;
	BookJson mBookJson;
	
	@BindView(R.id.back)
	ImageView mBack;
	@BindView(R.id.show_result)
	TextView mResult;
	@BindView(R.id.repeat_select_info)
	TextView mRepeatSelectInfo;
	
	@BindView(R.id.continue_read)
	TextView mContinueRead;
	@BindView(R.id.repeat_read)
	TextView mRepeatRead;
	@BindView(R.id.stop_read)
	TextView mStop;
	@BindView(R.id.follow_read)
	TextView mFollowRead;
	@BindView(R.id.play_pause)
	ImageView mPause;
	//翻译显示
	
	@BindView(R.id.translate_view)
	TextView mTranslate;
	
	/**
	 * Track being played. play() reads its mp3 and start time, and playUpdate compares positions
	 * against its start and end.
	 */
	public BookJson.TrackInfo mPlayTrackInfo;
	/**
	 * Track chosen by sectionPlayOver to come next. setNextPlayInfo makes it the current track.
	 */
	public BookJson.TrackInfo mNextPlayTrackInfo;
	public EReadMode mReadMode;
	/**
	 * Last reported playback position in ms once past the track start. play() sets it to 0, which
	 * keeps playUpdate from firing start or end handling on the first report.
	 */
	public int mPlayTime;
	
	/**
	 * Page highlighted in the thumbnail strip. onBindViewHolder compares each row against it.
	 */
	int mIndexViewIdx = 0;
	ClickReadRecyclerViewAdapter mIndexViewAdapter;
	AudioHelper mAudioHelper;
	public int mClickReadSpeed;
	public boolean isShowClickReadField;
	public boolean isShowTranslation;
	public boolean isSingleRepeat = false;
	@BindView(R.id.page_number_view)
	TextView mPageNum;
	@BindView(R.id.thumbnail_list)
	RecyclerView mThumbnailListView;
	@BindView(R.id.loading_text)
	TextView mLoadingText;
	@BindView(R.id.loading_layout)
	View mLoadingView;
	@BindView(R.id.pager)
	HackyViewPager mViewPage;
	@BindView(R.id.recyclerview)
	RecyclerView mCataLogList;
	@BindView(R.id.catalog_layout)
	View mCataLogView;
	AudioManager mAudioManager;
	BroadcastReceiver mediaVolumeListener;
	private BookList.Item mCurBookItem;
	private PaymentDialog mPaymentDialog;
	private AlertDialog mNoClickReadFieldDialog;
	private Toast mNormalTip;
	private Toast mLowVolumeTip;
	private Toast mSingleRepeatTip;
	private boolean isHiq;
	private ClickReadSettingWindow mSettingWindow;
	private ClickReadTestWindow mTestWindow;
	private TranslateAnimation mCatalogViewAnim_move_in;
	private TranslateAnimation mCatalogViewAnim_move_out;
	private AlphaAnimation mCatalogViewAnim_alpha_in;
	private AlphaAnimation mCatalogViewAnim_alpha_out;
	private DownLoadAudioTask mDownLoadAudioTask;
	/**
	 * Pages with an index below this value can be read without paying. checkCharge and onPhotoTap
	 * compare against it.
	 */
	private int mFreePageCount = 10;
	/**
	 * Last page the pager scrolled over that passed checkCharge. The payment dialog's negative
	 * button returns to it.
	 */
	private int mLastBookPageIdx=0;
	/**
	 * Set when the catalogue fade-in starts and cleared by closeCataLog, so a second close tap
	 * does not start the slide-out again.
	 */
	private boolean isCatalogShow=false;
	@BindView(R.id.setting)
	TextView mSetting;
	@BindView(R.id.single_repeat)
	TextView mSingleRepeat;
	String str_Single_repeat_on = "单句循环模式已开启";
	String str_Single_repeat_off = "单句循环模式已关闭";
	/**
	 * Page to open first, taken from the intent with 0 as the default.
	 */
	private int mFirstPageIndex;
	private String mBookID;
	private boolean mIsCharge;

	@Override
	public int getContentViewId() {
		return R.layout.activity_click_read;
	}

	@Override
	protected void onResume() {
		super.onResume();
		statusBarDisable();
	}

	@Override
	public void onPhotoTap(View view, float x, float y) {
		Log.i(tag, "onPhotoTap x = " + x + ",y = " + y);
		Log.i(tag, "ReadMode:" + mReadMode);
		Log.e(tag, "Is Charge:" + mIsCharge);
		// Taps on paid pages of an unpaid book do nothing. Example: page index 10 with
		// mFreePageCount 10 is ignored.
		if(!mIsCharge && mViewPage.getCurrentItem() >= mFreePageCount)
		{
			return;
		}

		// In continuous, repeat and test modes the code drives the audio, so taps are ignored.
		if(mReadMode == EReadMode.ContinuityRead || mReadMode == EReadMode.RepeatRead || mReadMode == EReadMode.TestRead){
			return;
		}
		Log.e(tag, "Cur Page:" + mViewPage.getCurrentItem());
		BookJson.BookPage bookPage = getBookPage(mViewPage.getCurrentItem());
		if(bookPage!=null){
			// The first track rectangle that contains the tap wins. A tap on no rectangle falls
			// through to the thumbnail toggle below.
			for(int i=0;i<bookPage.track_info.size();i++){
				BookJson.TrackInfo t = bookPage.track_info.get(i);
				if(isInClickRect(t,x,y)){
					Log.i(tag, "inClickRect");
					 // The first tap in repeat setup records the start area and marks it on the
					 // current page. The null test keeps a start that was already set.
					 if(mReadMode == EReadMode.RepeatRead_Prepare1) {
						 mReadMode = EReadMode.RepeatRead_Prepare2;
						 mRepeatSelectInfo.setText("第2步：请点击选择复读终点区域");
						 if(mRepeatStartInfo==null){
							 mRepeatStartInfo = t;
							 ((ClickReadPagerAdapter)mViewPage.getAdapter()).containers[mViewPage.getCurrentItem()].getReadView().setRepeatStartArea(t);
						 }
					}
					 else if(mReadMode == EReadMode.RepeatRead_Prepare2) {
						 mReadMode = EReadMode.RepeatRead;
						 mPause.setVisibility(View.VISIBLE);
						 mRepeatSelectInfo.setVisibility(View.INVISIBLE);
						 if(mRepeatEndInfo==null){
							 mRepeatEndInfo = t;
							 fixRepeatTrackInfo();
						 }
					 }
					 else {
						 // In plain click-read mode the tapped track plays.
						 mPlayTrackInfo = t;
						 play();
					 }
					return;
				}
			}
			// A tap outside every area toggles the thumbnail strip.
			showThumbnailPage();
		}
	}

	BookJson.TrackInfo mRepeatStartInfo;
	BookJson.TrackInfo mRepeatEndInfo;
	
	ArrayList<BookJson.TrackInfo> mTotelBookTrackInfo;
	/**
	 * Flattens every page's tracks into one list and stamps each track with its page index, so
	 * later steps know which page to turn to. It then sorts the list in TrackInfo's natural order.
	 * The continuous and repeat modes step through this list by position.
	 */
	void loadTotelBookTrackInfo(){
		mTotelBookTrackInfo = new ArrayList<>();
		for(int i=0;i<mBookJson.bookpage.size();i++){
			BookJson.BookPage p = mBookJson.bookpage.get(i);
			for(int j=0;j<p.track_info.size();j++){
				p.track_info.get(j).pageIndex = i;
				mTotelBookTrackInfo.add(p.track_info.get(j));
			}
		}
		Collections.sort(mTotelBookTrackInfo);
	}
	
	/**
	 * Builds the catalogue rows and inserts a header row whenever the unit name changes. Example:
	 * units A, A, B give header A, item, item, header B, item. Items with an empty unit never
	 * start a header, and a unit that comes back after a different one gets a second header.
	 */
	private ArrayList<BookJson.BookItem> getCataLogData(ArrayList<BookJson.BookItem> list){
		ArrayList<BookJson.BookItem> result = new ArrayList<>();
		String curUnit = null;
		for(int i=0; i<list.size(); i++){
			BookJson.BookItem item = list.get(i);
			if(!TextUtils.isEmpty(item.unit) && !item.unit.equals(curUnit)){
				curUnit = item.unit;
				BookJson.BookItem headerItem = new BookJson.BookItem();
				headerItem.isHeader = true;
				headerItem.unit = item.unit;
				result.add(headerItem);
			}
			item.isHeader = false;
			result.add(item);
		}
		return result;
	}

	/**
	 * Orders the repeat range by track_id so that start comes before end, turns to the start page,
	 * and restarts from the start track after 500 ms if that page's audio is ready.
	 * sectionPlayOver calls it again when the end track finishes, which makes the range loop.
	 * Single repeat is switched off before each restart.
	 */
	private void fixRepeatTrackInfo(){
		if(mRepeatStartInfo.track_id > mRepeatEndInfo.track_id){
			BookJson.TrackInfo t = mRepeatEndInfo;
			mRepeatEndInfo = mRepeatStartInfo;
			mRepeatStartInfo = t;
		}
		if(mRepeatStartInfo.pageIndex!=mViewPage.getCurrentItem()){
			autoTurnPage(mRepeatStartInfo.pageIndex);
		}
		mPlayTrackInfo = mRepeatStartInfo;
		mAudioHelper.stopAudio();
		// The false argument means this call only checks. If audio is missing, no download starts
		// here; the download begun on the page change ends in downLoadAudioComplete, which plays
		// in RepeatRead mode.
		if(resourcePrepared(mRepeatStartInfo.pageIndex, false)){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isSingleRepeat){
						closeSingleRepeat();
					}
					play();
				}
			}, 500);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The caller always receives RESULT_OK, including when loading fails and the activity
		// finishes.
		setResult(RESULT_OK);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// loadBookJson reads the intent and only starts the async load, so mBookJson stays null
		// until loadBookJsonTaskCompete runs. initReadTest must follow it because it reads the
		// mCurBookItem that loadBookJson sets.
		loadBookJson();
		initReadTest();
		if(mAudioManager==null){
			mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		}
		if(mAudioHelper ==null){
			mAudioHelper =new AudioHelper(this, null);
			mAudioHelper.setAudioPlayListener(this);
		}
		mReadMode = EReadMode.ClickRead;
		isSingleRepeat = false;
		mPaymentDialog = new PaymentDialog(this);
		// setDialog also registers the volume receiver that onDestroy unregisters.
		setDialog();
		loadSettingWindow();
		initAnimation();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter = null;
		mBookJson = null;
		mIndexViewAdapter = null;
		if(mTestWindow != null){
			mTestWindow.destroy();
			mTestWindow = null;
		}
		// mSettingWindow and the volume receiver are both created in onCreate, so onDestroy can
		// release them without null checks.
		mSettingWindow.destory();
		mSettingWindow =null;
		Glide.get(this).clearMemory();
		unregisterReceiver(mediaVolumeListener);
		mAudioHelper.destroy();
		// Cancelling the download stops its loop and makes its UI callbacks return early.
		if(mDownLoadAudioTask!=null){
			mDownLoadAudioTask.cancel(true);
			mDownLoadAudioTask = null;
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			statusBarDisable();
		}
	}

	private void initReadTest(){
		// Chooses the test language from the book item's name. A named book that matches neither
		// subject leaves mTestWindow null, while a missing book item defaults to English.
		if(mCurBookItem != null){
			if(mCurBookItem.itemname.contains("语文"))
				mTestWindow = new ClickReadTestWindow(this,ClickReadTestWindow.TEST_LAN.CN);
			else if(mCurBookItem.itemname.contains("英语"))
				mTestWindow = new ClickReadTestWindow(this,ClickReadTestWindow.TEST_LAN.ENG);
		}
		else
			mTestWindow = new ClickReadTestWindow(this,ClickReadTestWindow.TEST_LAN.ENG);
	}
	
	/**
	 * The catalogue opens in two stages: the backdrop fades in over 100 ms, then the list slides
	 * in from -3000 px over 300 ms. Closing runs in reverse: slide out, then fade out, hiding each
	 * view when its stage ends.
	 */
	private void initAnimation(){
		mCatalogViewAnim_alpha_in = new AlphaAnimation(0.0f,1.0f);
		mCatalogViewAnim_alpha_in.setDuration(100);
		mCatalogViewAnim_alpha_in.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation)
            {
				mCataLogList.setVisibility(View.VISIBLE);
				mCataLogList.startAnimation(mCatalogViewAnim_move_in);
            }

            public void onAnimationStart(Animation animation) {
				mCataLogView.setVisibility(View.VISIBLE);
				isCatalogShow = true;
            }

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		mCatalogViewAnim_alpha_out = new AlphaAnimation(1.0f,0.0f);
		mCatalogViewAnim_alpha_out.setDuration(100);
		mCatalogViewAnim_alpha_out.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation)
			{
				mCataLogView.setVisibility(View.GONE);
			}

			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
		
		mCatalogViewAnim_move_in = new TranslateAnimation(-3000,0,0,0);
		mCatalogViewAnim_move_in.setDuration(300);
		mCatalogViewAnim_move_out = new TranslateAnimation(0,-3000,0,0);
		mCatalogViewAnim_move_out.setDuration(300);
		mCatalogViewAnim_move_out.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation)
			{
				mCataLogList.setVisibility(View.GONE);
				mCataLogView.startAnimation(mCatalogViewAnim_alpha_out);
			}

			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
	}
	
	/**
	 * The intent keys come from string resources. mIsCharge comes from BookHelper at this point,
	 * and afterwards only the payment dialog's positive button changes it, setting it to true.
	 */
	private void loadBookJson() {
		mBookID = getIntent().getStringExtra(getString(R.string.click_read_book_Id));
		String jsonURL = getIntent().getStringExtra(getString(R.string.click_read_book_Url));
		mFirstPageIndex = getIntent().getIntExtra(getString(R.string.click_read_book_page), 0);
		isHiq = false;
		mCurBookItem = getIntent().getParcelableExtra(getString(R.string.click_read_book_curBookItem));
		BookHelper helper = BookHelper.getInstance();
		mIsCharge = helper.isCharge(this, mBookID);
		Log.d("BookId", mBookID);
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadingText.setText("正在加载...");
		// Runs on the thread pool instead of AsyncTask's default serial executor, so it does not
		// wait behind other tasks.
		new BookInitTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mBookID, jsonURL);
	}

	/**
	 * Builds the screen once the book is known. It creates the flat track list first, then the
	 * pager, thumbnails, catalogue and payment callbacks, and finally jumps to the requested first
	 * page.
	 */
	private void loadBookJsonTaskCompete(BookJson bookjson) {
		mLoadingView.setVisibility(View.GONE);
		// No book json (no network, or the server failed): there is nothing to show.
		if(bookjson == null){
			showTip("加载失败，请检查网络后重试");
			finish();
			return;
		}
		mBookJson = bookjson;
		// Also stamps each track's pageIndex, which fixRepeatTrackInfo and setNextPlayInfo use to
		// turn pages.
		loadTotelBookTrackInfo();
		adapter = new ClickReadPagerAdapter(this);
		mViewPage.setAdapter(adapter);
		mViewPage.setPageTransformer(true,new CustomViewPageTransformr());
		mViewPage.addOnPageChangeListener(new CustomViewPageChangeListener(this){
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				super.onPageScrolled(position, positionOffset, positionOffsetPixels);
				// Only pages that pass checkCharge are remembered, so cancelling the payment
				// dialog returns to a readable page.
				if(checkCharge(position)){
					mLastBookPageIdx = position;
				}
			}
		});
		mThumbnailListView.setVisibility(View.VISIBLE);
		mIndexViewAdapter = new ClickReadRecyclerViewAdapter(this,mBookJson.bookpage);
		mThumbnailListView.setLayoutManager(new LinearLayoutManager(this,RecyclerView.HORIZONTAL,false));
		mThumbnailListView.setAdapter(mIndexViewAdapter);
		mThumbnailListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				Log.i(tag, "mThumbnailListView onScrolled ");
			}
			
		});
		
		mCataLogList.setLayoutManager(new LinearLayoutManager(this));
		mCataLogList.addItemDecoration(new CustomItemDecoration(this, LinearLayoutManager.VERTICAL));
		CataLogAdapter catalogAdapter = new CataLogAdapter(this, getCataLogData(mBookJson.bookaudio.bookitem));
		mCataLogList.setAdapter(catalogAdapter);
		mPaymentDialog.setOnPositiveBtnListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only sets the flag. Later page checks pass, and the current page stays where it
				// is.
				mIsCharge = true;
			}
		});
		mPaymentDialog.setOnNegativeBtnListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setViewPageIndex(mLastBookPageIdx);
			}
		});
		// Routing the jump through setViewPageIndex also sets the page label, for example 1/N for
		// the default index 0.
		setViewPageIndex(mFirstPageIndex);
	}
	
	public int getBookPageCount(){
		return BookHelper.getInstance().getBookPageCount(mBookJson);
	}
	
	public BookJson.BookPage getBookPage(int index){
		return mBookJson.bookpage.get(index);
	}
	
	/**
	 * num is 1-based. Example: with 20 pages, index 4 is passed as 5 and shows 5/20.
	 */
	public void setPageNum(int num) {
        mPageNum.setText(num + "/" + getBookPageCount());
    }
	
	/**
	 * Half-open test: the left and top edges count, the right and bottom edges do not. A
	 * degenerate rectangle, with left >= right or top >= bottom, never matches. Example: bounds 10
	 * to 20 contain x=10 but not x=20.
	 */
	static boolean isInClickRect(BookJson.TrackInfo info,float x,float y){
		if (   info.track_left < info.track_right
				&&info.track_top < info.track_bottom
				&& x >= info.track_left 
				&& x < info.track_right 
				&& y >= info.track_top
				&& y < info.track_bottom) {
			return true;
		}
		return false;
	}
	
	public void setTranslate(String text){
		if(TextUtils.isEmpty(text))
			mTranslate.setVisibility(View.INVISIBLE);
		else{
			mTranslate.setVisibility(View.VISIBLE);
			mTranslate.setText(text);
		}
	}
	
	/**
	 * Looks for the track's mp3 first among the downloaded book files, then in the cache under the
	 * MD5 of its time-stripped URL. If neither exists, nothing plays and the screen is left as it
	 * was. Otherwise it checks the volume, starts decoding at track_austart seconds converted to
	 * ms, highlights the area and shows the caption.
	 */
	public void play(){
		mPlayTime = 0;
		Log.i("MP3 Name", mPlayTrackInfo.mp3name);
		File audioFile = BookHelper.getInstance().getBookAudio(this, mBookID,
				mPlayTrackInfo.mp3name, isHiq);
		if(audioFile == null)
		{
			audioFile = BookHelper.getInstance().getFileFromBookCache(this,
					MD5.getMD5(BookHelper.getInstance().deleteUrlTime(mPlayTrackInfo.mp3url)));
			if(!audioFile.exists()){
				Log.e(tag, "no audio was found");
				audioFile = null;
			}
		}
		if(audioFile != null){
			checkMediaVolume();
			// The read speed 0, 50 or 100 plays at 0.5, 1 or 1.5 times.
			mAudioHelper.parseAudio(audioFile, (int) (mPlayTrackInfo.track_austart * 1000), isHiq, 0.5f + mClickReadSpeed / 100f);
            ((ClickReadPagerAdapter)mViewPage.getAdapter()).containers[mViewPage.getCurrentItem()].getReadView().setClickRead(mPlayTrackInfo);
            // isShowTranslation picks track_genre over track_txt for the caption. playUpdate makes
            // the same choice when a segment starts.
            if(isShowTranslation){
            	setTranslate(mPlayTrackInfo.track_genre);
			}
			else
				setTranslate(mPlayTrackInfo.track_txt);
		}
	}
	
	/**
	 * The toasts are created once with the application context and reused by showTip,
	 * checkMediaVolume and OnClick_singleRepeat. The low-volume toast sits near the top, 50 px
	 * down.
	 */
	private void setDialog(){
		mNormalTip = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
		mLowVolumeTip = Toast.makeText(getApplicationContext(), "当前音量过低，请调整设备的媒体音量", Toast.LENGTH_SHORT);
		mLowVolumeTip.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
		mSingleRepeatTip = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("本页无可点读内容，请切换至其他页");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				statusBarDisable();
			}
		});
		mNoClickReadFieldDialog = builder.create();
		
		registerMediaVolumeListener();
	}
	
	private void registerMediaVolumeListener(){
		mediaVolumeListener = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
                if (!action.isEmpty() && action.equals(VOLUME_CHANGED_ACTION)) {
                    checkMediaVolume();
                }
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(VOLUME_CHANGED_ACTION);
		registerReceiver(mediaVolumeListener, filter);
	}
	
	private void loadSettingWindow(){
		mSettingWindow = new ClickReadSettingWindow(this);
		mSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                mSettingWindow.show(ClickReadActivity.this);
            }
        });
	}

	/**
	 * Moves the pager and the page label. Unlike autoTurnPage, it leaves mIndexViewIdx and the
	 * thumbnail strip unchanged.
	 */
	public void setViewPageIndex(int index){
		mViewPage.setCurrentItem(index);
		setPageNum(index + 1);
	}

	/**
	 * Moves the thumbnail highlight to index and rebinds the strip so the old and new rows redraw.
	 * Passing the current index again does nothing.
	 */
	public void setIndexView(int index){
		if(mIndexViewIdx==index){
			return;
		}
		mIndexViewIdx = index;
		if(mIndexViewAdapter!=null){
			mIndexViewAdapter.notifyDataSetChanged();
		}
		mThumbnailListView.scrollToPosition(index);
		setPageNum(mIndexViewIdx + 1);
	}

	/**
	 * Used when playback crosses pages. It updates the highlight, the strip, the pager and the
	 * label together. It returns early when index already equals mIndexViewIdx, and then the pager
	 * is not moved even if it shows another page.
	 */
	public void autoTurnPage(int index){
		if(index==mIndexViewIdx){
			return;
		}
		mIndexViewIdx = index;
		if(mIndexViewAdapter!=null){
			mIndexViewAdapter.notifyDataSetChanged();
		}
		mThumbnailListView.scrollToPosition(index);
		mViewPage.setCurrentItem(mIndexViewIdx);
		setPageNum(mIndexViewIdx + 1);
	}
	
	public void showTip(String tip){
		if(tip!=null){
			mNormalTip.setText(tip);
			mNormalTip.show();
		}
	}
	
	/**
	 * Starts continuous reading from the current page's first track. A page with no tracks shows
	 * the no-content dialog instead.
	 */
	public void continueRead() {
		int pageIndex = mViewPage.getCurrentItem();
		BookJson.BookPage bookPage = mBookJson.bookpage.get(pageIndex);
        for (int j = 0; j < bookPage.track_info.size(); j++)
        {
        	BookJson.TrackInfo trackInfo = bookPage.track_info.get(j);
        	Log.e("Track Info", Integer.toString(trackInfo.track_id));
        }
		if(bookPage.track_info.size() == 0){
			// While the dialog is shown its window is non-focusable, so it does not bring the
			// system bars back. Its decor copies the activity's UI flags, and clearing the flag
			// afterwards lets its button take focus.
			Window dialogWindow = mNoClickReadFieldDialog.getWindow();
			dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			mNoClickReadFieldDialog.show();
			mNoClickReadFieldDialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
			dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			statusBarDisable();
		}
		else{
			// Locking the pager stops swipes while the code turns pages. resetNormal unlocks it.
			mViewPage.setLocked(true);
			mPause.setVisibility(View.GONE);
			mStop.setVisibility(View.VISIBLE);
			// The first track is found in the sorted list by using its track_id as a list
			// position. Track ids must therefore equal their position in mTotelBookTrackInfo.
			mPlayTrackInfo = mTotelBookTrackInfo.get(bookPage.track_info.get(0).track_id);
			Log.d("Current mp3Name", mPlayTrackInfo.mp3name);
			mReadMode = EReadMode.ContinuityRead;
			if (isSingleRepeat){
				closeSingleRepeat();
			}
			play();
		}
	}
	
	/**
	 * Enters step one of repeat setup only from plain click-read. Both ends are cleared so
	 * onPhotoTap records new ones.
	 */
	public void repeatRead() {
		if(mReadMode == EReadMode.ClickRead){
			mReadMode = EReadMode.RepeatRead_Prepare1;
			mStop.setVisibility(View.VISIBLE);
			mRepeatSelectInfo.setVisibility(View.VISIBLE);
			mRepeatSelectInfo.setText("第1步：请点击选择复读起始区域");
			mRepeatStartInfo = null;
			mRepeatEndInfo = null;
		}
	}
	
	@OnClick(R.id.stop_read)
	public void stopRead() {
		if(mReadMode == EReadMode.TestRead){
			mTestWindow.finishTest();
		}
		if(mAudioHelper !=null){
			mAudioHelper.stopAudio();
		}
		((ClickReadPagerAdapter)mViewPage.getAdapter()).containers[mViewPage.getCurrentItem()].getReadView().cleanClickLine();
		((ClickReadPagerAdapter)mViewPage.getAdapter()).containers[mViewPage.getCurrentItem()].getReadView().cleanScoreLine();
		mRepeatSelectInfo.setVisibility(View.INVISIBLE);
		resetNormal();
	}

	@OnClick(R.id.back)
	public void finishActivity(){
		finish();
	}

	@OnClick(R.id.play_pause)
	public void pauseRead(){
		// Toggles based on the track's state. In any other state, such as stopped, the tap does
		// nothing.
		if (mAudioHelper!=null && mAudioHelper.getAudioTrackState() == AudioTrack.PLAYSTATE_PAUSED)
		{
			mAudioHelper.play();
		}
		else if(mAudioHelper!=null && mAudioHelper.getAudioTrackState() == AudioTrack.PLAYSTATE_PLAYING)
		{
			mAudioHelper.pause();
		}
	}
	
	@OnClick(R.id.repeat_read)
	public void OnClick_repeatRead(){
		if(mReadMode == EReadMode.RepeatRead){
			stopRead();
		}
		else {
			repeatRead();
		}
	}

	@OnClick(R.id.single_repeat)
	public void OnClick_singleRepeat(){
		// The icon is chosen from the state before the toggle, so turning the mode on shows the on
		// icon. Turning it off also stops reading.
		int id = R.mipmap.clickread_menu_single_repeat_on;
		if(isSingleRepeat) {
			id = R.mipmap.clickread_menu_single_repeat_off;
		}

		Resources resources = getResources();
		Drawable btnDrawable = resources.getDrawable(id);
		mSingleRepeat.setCompoundDrawablesWithIntrinsicBounds(null, btnDrawable, null, null);


		isSingleRepeat = !isSingleRepeat;
		mSingleRepeatTip.setText(isSingleRepeat ? str_Single_repeat_on : str_Single_repeat_off);
		mSingleRepeatTip.show();
		if (!isSingleRepeat){
			stopRead();
		}
	}

	/**
	 * The same toggle without the tip or stopRead. Every caller checks that isSingleRepeat is true
	 * first, so here it always switches the mode off.
	 */
	public void closeSingleRepeat(){
		int id = R.mipmap.clickread_menu_single_repeat_on;
		if(isSingleRepeat) {
			id = R.mipmap.clickread_menu_single_repeat_off;
		}

		Resources resources = getResources();
		Drawable btnDrawable = resources.getDrawable(id);
		mSingleRepeat.setCompoundDrawablesWithIntrinsicBounds(null, btnDrawable, null, null);

		isSingleRepeat = !isSingleRepeat;
	}
		
	@OnClick(R.id.continue_read)
	public void OnClick_continueRead(){
		if(mReadMode == EReadMode.ContinuityRead){
			stopRead();
		}
		else {
			continueRead();
		}
	}
	
	@OnClick(R.id.follow_read)
	public void OnClick_followRead(){
		// Only Chinese and English books have a follow-read test.
		if(mTestWindow == null){
			return;
		}
		// The thumbnail strip is hidden while the test runs. A later tap outside any area shows it
		// again.
		mThumbnailListView.setVisibility(View.INVISIBLE);
		int pageIndex = mViewPage.getCurrentItem();
		BookJson.BookPage bookPage = mBookJson.bookpage.get(pageIndex);
		mTestWindow.startTest(bookPage);
	}

	@OnClick(R.id.catalog)
	public void openCataLog(){
		mCataLogView.startAnimation(mCatalogViewAnim_alpha_in);
	}

	@OnClick(R.id.catalog_layout)
	public void closeCataLog(){
		if(isCatalogShow) {
			isCatalogShow = false;
			mCataLogList.startAnimation(mCatalogViewAnim_move_out);
		}
	}

	/**
	 * Closes the catalogue and jumps to the first page listed for the item. An item without
	 * pageindex only closes the catalogue.
	 */
	public void turnToPage(BookJson.BookItem item){
		closeCataLog();
		if(item == null || item.pageindex == null){
			return;
		}
		setViewPageIndex(item.pageindex[0]);
	}
	
	/**
	 * API 12 to 18 can only hide the status bar. From KitKat on, the navigation bar is hidden too,
	 * with sticky immersion so bars swiped in hide again. It is called on resume, on regaining
	 * focus and after dialogs.
	 */
	public void statusBarDisable(){
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB&&Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){  
            View v = getWindow().getDecorView();  
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);  
		}else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){  
            View decorView = getWindow().getDecorView();  
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|  
                    View.SYSTEM_UI_FLAG_FULLSCREEN|  
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;  
            decorView.setSystemUiVisibility(uiOptions);  
        }  
	} 
	
	/**
	 * Thumbnail strip. Each row shows a page image from the downloaded book or else from the
	 * cache, its 1-based number, and a selector when the row equals mIndexViewIdx.
	 */
	class ClickReadRecyclerViewAdapter extends RecyclerView.Adapter{
		String tag = "RecyclerViewAdapter";
		ClickReadActivity activty;
		ArrayList<BookJson.BookPage> data;

		ClickReadRecyclerViewAdapter(ClickReadActivity activty,ArrayList<BookJson.BookPage> data){
			this.activty = activty;
			this.data = data;
		}

		@Override
		public int getItemCount() {
			return data.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
			Log.i(tag, "ClickReadRecyclerViewAdapter onBindViewHolder index: "+index);
			ClickReadViewHolder holder = (ClickReadViewHolder)viewHolder;
			BookJson.BookPage p = data.get(index);
			File in = BookHelper.getInstance().getBookPagePic(activty, mBookID,
					p.page_name);
			if(in != null)
				Glide.with(activty).load(in)
						.placeholder(R.drawable.default_thumbnail).into(holder.indexImgae);
			else
			{
				// When nothing is cached yet, the pager's network load saves the picture and calls
				// notifyDataSetChanged on this adapter, so the row is bound again with the file.
				File cacheFile = BookHelper.getInstance().getCacheBookPagePic(activty, MD5.getMD5(BookHelper.getInstance().deleteUrlTime(p.page_url)));
				Glide.with(activty).load(cacheFile)
						.placeholder(R.drawable.default_thumbnail).into(holder.indexImgae);
			}
			holder.indexPage.setText(String.valueOf(index+1));
			if(activty.mIndexViewIdx==index){
				holder.selectView.setVisibility(View.VISIBLE);
			}else{
				holder.selectView.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewgroup, int i) {
			ClickReadViewHolder holder = new ClickReadViewHolder(LayoutInflater.from(activty).inflate(R.layout.layout_thumbnail_item,viewgroup,false),activty);
			return holder;
		}

		private class ClickReadViewHolder extends RecyclerView.ViewHolder{
			String tag = "ClickReadViewHolder";
			ImageView indexImgae;
			TextView indexPage;
			View selectView;
			
			ClickReadViewHolder(View itemView,final ClickReadActivity act) {
				super(itemView);
				indexImgae = itemView.findViewById(R.id.image);
				indexPage = itemView.findViewById(R.id.text);
				selectView = itemView.findViewById(R.id.selector);
				itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getChildAdapterPosition gives the row's current position, so recycled
                        // views move the pager to the right page.
                        activty.setViewPageIndex(mThumbnailListView.getChildAdapterPosition(v));
                    }
                });
			}
			
		}
		
	}
	
	/**
	 * Views of one pager page together with its index. The pager adapter keeps it in
	 * containers[index] while the page exists, so playback code can reach that page's
	 * ClickReadView.
	 */
	class ClickReadViewContainer{
		String tag = "ClickReadViewContainer";
		
		ClickReadActivity mClickReadActivity;
		View error;
		View progressbar;
		ClickReadView readView;
		int index;
		
		/**
		 * Gives the view its tracks, then loads the page picture from the downloaded book, the
		 * cache or the network, in that order, with Glide's memory and disk caches bypassed. A
		 * network picture is saved to the cache at quality 90, and the thumbnail strip is
		 * refreshed to use it.
		 */
		public void loadImage(){
			error.setVisibility(View.INVISIBLE);
			progressbar.setVisibility(View.VISIBLE);
			BookJson.BookPage p = mClickReadActivity.getBookPage(index);
			readView.index = index;
			readView.setTrackInfo(p.track_info);
			File in = BookHelper.getInstance().getBookPagePic(mClickReadActivity, mBookID,
					p.page_name);
			if(in != null)
			{
				Log.i(tag, "load downloaded image");
				Glide.with(mClickReadActivity).load(in)
						.asBitmap()
						.skipMemoryCache(true)
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.into(new SimpleTarget<Bitmap>() {
							@Override
							public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
								setImage(resource);
							}

						});
			}
			else
			{
				String url = BookHelper.getInstance().deleteUrlTime(p.page_url);
				File cacheFile = BookHelper.getInstance().getCacheBookPagePic(mClickReadActivity, MD5.getMD5(url));
				// A null here means no cached picture, which sends the load to the network.
				if(cacheFile!=null){
					Log.i(tag, "load cached image");
					Glide.with(mClickReadActivity).load(cacheFile)
							.asBitmap()
							.skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.into(new SimpleTarget<Bitmap>() {
								@Override
								public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
									setImage(resource);
								}

							});
				}
				else{
					Log.i(tag, "load network image :"+url);
					Glide.with(mClickReadActivity).load(url)
							.asBitmap()
							.skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.NONE).into(new SimpleTarget<Bitmap>() {
						@Override
						public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
							setImage(resource);
							// Saved under the same MD5 key of the time-stripped URL that the cache
							// lookup above and the thumbnail adapter use.
							Tools.saveFile(resource, 90, BookHelper.getInstance()
									.getFileFromBookCache(mClickReadActivity, MD5.getMD5(url)));
							mClickReadActivity.mIndexViewAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}
		
		/**
		 * Hides the error and spinner views, shows the bitmap, passes its pixel width and height
		 * to the view, and refreshes the pager.
		 */
		private void setImage(Bitmap bitmap){
			error.setVisibility(View.INVISIBLE);
			progressbar.setVisibility(View.INVISIBLE);
			readView.setImageBitmap(bitmap);
			readView.setSize(bitmap.getWidth(),bitmap.getHeight());
			mClickReadActivity.adapter.notifyDataSetChanged();
		}
		
		public ClickReadView getReadView(){
			return readView;
		}
	}
	
	/**
	 * containers is sized to the page count. Entries are filled as pages are instantiated and
	 * cleared as they are destroyed. Callers that index containers[getCurrentItem()] rely on the
	 * current page being live.
	 */
	class ClickReadPagerAdapter extends PagerAdapter{
		ClickReadActivity mClickReadActivity;
		/**
		 * Starts at -1 so the first setPrimaryItem call always does its work.
		 */
		private int pageIndex = -1;

		ClickReadViewContainer[] containers;
		ClickReadPagerAdapter(ClickReadActivity activty){
			mClickReadActivity = activty;
			containers = new ClickReadViewContainer[activty.getBookPageCount()];
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
			containers[position]=null;
		}
		
		@Override
		public int getCount() {
			return mClickReadActivity.getBookPageCount();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_click_read, container, false);
			container.addView(view);
			ClickReadViewContainer c = new ClickReadViewContainer();
			c.index = position;
			c.mClickReadActivity = mClickReadActivity;
			c.readView = view.findViewById(R.id.book_click_read);
			c.error = view.findViewById(R.id.click_read_error_layout);
			c.progressbar = view.findViewById(R.id.progressbar);
			view.findViewById(R.id.click_read_error_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			c.readView.setOnPhotoTapListener(mClickReadActivity);
			containers[position] = c;
			c.loadImage();
			return view;
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			if(position==pageIndex){
				return;
			}
			Log.i(tag, "setPrimaryItem position : "+position);
			if(!checkCharge(position)){
				if(mReadMode == EReadMode.ContinuityRead || mReadMode == EReadMode.RepeatRead){
					stopRead();
				}
				final Window dialogWindow = mPaymentDialog.getBuyDialogWindow();
				dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				mPaymentDialog.show(mClickReadActivity, mCurBookItem);
				dialogWindow.getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
				dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}
			pageIndex = position;
			mClickReadActivity.resourcePrepared(position, true);
			mClickReadActivity.showClcikArea();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	@Override
	public void playStateChange(int state)
	{
		if(state == AudioTrack.PLAYSTATE_PLAYING)
			mPause.setImageResource(R.mipmap.vector_pause);
		else 
			mPause.setImageResource(R.mipmap.vector_play);
	}

	@Override
	public void playComplete() {
	}

	@Override
	public void playError(String message) {
	}

	@Override
	public void bufferUpdate(int percent) {
	}

	@Override
	public void playUpdate(int currentTime, int totalTime)
	{
		if(mPlayTrackInfo == null)
		{
			Log.e(tag, "mPlayTrackInfo = null");
			return;
		}
		int endtime = (int)(mPlayTrackInfo.track_auend * 1000);
		Log.i(tag, "mPlayTime :" + mPlayTime + "&&&" + "currentTime: " + currentTime + "&&&" + "endtime: " + endtime);
		if (mPlayTime != 0 && mPlayTime < endtime && currentTime >= endtime)
		{
			Log.i(tag, "mPlayTime :" + mPlayTime + "---" + "currentTime: " + currentTime + "---" + "endtime:" + endtime);
			sectionPlayOver(false);
		}
		int startTime = (int)(mPlayTrackInfo.track_austart * 1000);
		// The start crossing redraws the highlight and caption. This is what updates the display
		// when the next track shares an mp3 and playback simply runs on into it.
		if(mPlayTime != 0 && mPlayTime <= startTime && currentTime >= startTime)
		{
			Log.i(tag, "mPlayTime :" + mPlayTime + "+++" + "currentTime: " + currentTime + "+++" + "startTime:" + startTime);
			((ClickReadPagerAdapter)mViewPage.getAdapter()).containers[mViewPage.getCurrentItem()].getReadView().setClickRead(mPlayTrackInfo);
			if(isShowTranslation)
				setTranslate(mPlayTrackInfo.track_genre);
			else
				setTranslate(mPlayTrackInfo.track_txt);
		}
		if (currentTime > startTime)
		{
			this.mPlayTime = currentTime;	
		}
	}

	@Override
	public void focusChange(boolean lossFocus) {
	}
	
	/**
	 * Decides what follows a finished segment, based on mode. ContinuityRead moves to the next
	 * track in the sorted list or stops after the last one. RepeatRead loops back through
	 * fixRepeatTrackInfo at the end track. ClickRead replays after 500 ms when single repeat is
	 * on. TestRead clears the display and calls onTestStart.
	 */
	private void sectionPlayOver(boolean isedit){
		Log.d(tag, "sectionPlayOver, mReadMode:"+mReadMode);
		if(mReadMode==EReadMode.ContinuityRead){
			int idx = mTotelBookTrackInfo.indexOf(mPlayTrackInfo);
			if(idx==mTotelBookTrackInfo.size()-1){
				if(mAudioHelper !=null){
					mAudioHelper.stopAudio();
				}
				resetNormal();
			}
			else{
				mNextPlayTrackInfo = mTotelBookTrackInfo.get(idx+1);
				setNextPlayInfo();
			}
		}
		else if(mReadMode==EReadMode.RepeatRead){
			if(mPlayTrackInfo.equals(mRepeatEndInfo)){
				fixRepeatTrackInfo();
			}
			else{
				int idx = mTotelBookTrackInfo.indexOf(mPlayTrackInfo);
				mNextPlayTrackInfo = mTotelBookTrackInfo.get(idx+1);
				setNextPlayInfo();
			}
		}
        else if (mReadMode == EReadMode.ClickRead)
        {
            mAudioHelper.stopAudio();
            if (isSingleRepeat){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again after the delay, so turning single repeat off during the
                        // wait cancels the replay.
                        if (isSingleRepeat){
                            play();
                        }
                    }
                }, 500);
            }else{
                ((ClickReadPagerAdapter)mViewPage.getAdapter()).containers[mViewPage.getCurrentItem()].getReadView().cleanClickLine();
                setTranslate("");
            }
        }
		else if(mReadMode==EReadMode.TestRead){
			mAudioHelper.stopAudio();
			((ClickReadPagerAdapter)mViewPage.getAdapter()).containers[mViewPage.getCurrentItem()].getReadView().cleanClickLine();
			setTranslate("");
			if(onTestStart!=null){
				onTestStart.start();
			}
		}
	}
	/**
	 * Turns the page when the next track is on another page, then makes it the current track.
	 * Audio restarts only when the mp3 file changes; otherwise the same stream keeps playing and
	 * playUpdate picks up the new track's bounds. A restart waits 500 ms and needs the page's
	 * audio to be ready and the page to be paid.
	 */
	private void setNextPlayInfo(){
		if(isFinishing()){
			return;
		}
		boolean change = !mNextPlayTrackInfo.mp3name.equals(mPlayTrackInfo.mp3name);
		if(mNextPlayTrackInfo.pageIndex!=mViewPage.getCurrentItem()){
			setTranslate("");
			autoTurnPage(mNextPlayTrackInfo.pageIndex);
		}
		mPlayTrackInfo = mNextPlayTrackInfo;
		if(change){
			Log.i(tag, "change mp3");
			mAudioHelper.stopAudio();
			if(resourcePrepared(mNextPlayTrackInfo.pageIndex, false) && checkCharge(mNextPlayTrackInfo.pageIndex)){
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						play();
					}
				}, 500);
			}
		}
	}
	
	/**
	 * Returns the controls and the pager to plain click-read and clears the caption. The audio is
	 * not stopped here.
	 */
	public void resetNormal(){
		mStop.setVisibility(View.GONE);
		mPause.setVisibility(View.GONE);
		mResult.setVisibility(View.GONE);
		mViewPage.setLocked(false);
		setTranslate("");
		mReadMode = EReadMode.ClickRead;
	}

	/**
	 * Toggles the strip with a 400 ms fade. Only the show animation keeps its final state.
	 */
	private void showThumbnailPage(){
		if(mThumbnailListView.getVisibility()==View.VISIBLE){
			Log.d("BottomPageViewer","OnClickHide");
			AlphaAnimation animation = new AlphaAnimation(1,0);
			animation.setDuration(400);
			mThumbnailListView.startAnimation(animation);
			mThumbnailListView.setVisibility(View.INVISIBLE);
		}else{
			Log.d("BottomPageViewer","OnClickShow");
			AlphaAnimation animation = new AlphaAnimation(0,1);
			animation.setDuration(400);
			animation.setFillAfter(true);
			mThumbnailListView.startAnimation(animation);
			mThumbnailListView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows the low-volume toast below 30 percent of the maximum music volume. Example: 4 of 15 is
	 * 0.27, so it shows; 5 of 15 is 0.33, so the toast is cancelled.
	 */
	public void checkMediaVolume() {

		int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = (float) currentVolume / maxVolume;
        if (volume < 0.3f) {
			mLowVolumeTip.show();
		}
        else
        	mLowVolumeTip.cancel();
	}


	// Returns true when all audio of the page is available; otherwise optionally starts downloading it.
	private boolean resourcePrepared(int pageIndex, boolean startDownload){
		// A page already marked prepared returns at once. A page with no tracks is marked prepared
		// because there is nothing to fetch.
		if(mBookJson.bookpage!=null && mBookJson.bookpage.size()>0){
			BookJson.BookPage page = mBookJson.bookpage.get(pageIndex);
			if(page.isResourcePrepared){
				return true;
			}
			if(page.track_info==null || page.track_info.size()==0){
				page.isResourcePrepared = true;
				return true;
			}
			// Collects the distinct, non-empty URLs of tracks found neither in the downloaded book
			// nor in the cache. Several tracks sharing one mp3 add its URL only once.
			ArrayList<String> undownMp3s = new ArrayList<>();
			String mp3name;
			String mp3url;
			File downloadFile;
			File cacheAudio;
			for(int i=0;i<page.track_info.size();i++){
				mp3name = page.track_info.get(i).mp3name;
				mp3url = page.track_info.get(i).mp3url;
				downloadFile = BookHelper.getInstance().getBookAudio(this,mBookID,mp3name,false);
				if(downloadFile==null){
					cacheAudio = BookHelper.getInstance().getFileFromBookCache(this,MD5.getMD5(BookHelper.getInstance().deleteUrlTime(mp3url)));
					if(cacheAudio.exists()){
						continue;
					}
					if (!mp3url.isEmpty()){
						if (!undownMp3s.contains(mp3url)){
							undownMp3s.add(mp3url);
						}
					}
				}
				else{
					continue;
				}
			}
			// Only a page whose every track was found is marked prepared, so later visits skip the
			// scan.
			if(undownMp3s.isEmpty()){
				page.isResourcePrepared = true;
				return true;
			}
			else if(startDownload){
				Log.i(tag,"download: "+undownMp3s.get(0));
				// Only one download runs at a time. A new page cancels the previous page's task,
				// and that page stays unprepared.
				if(mDownLoadAudioTask!=null){
					mDownLoadAudioTask.cancel(true);
					mDownLoadAudioTask = null;
				}
				mDownLoadAudioTask = new DownLoadAudioTask(this,pageIndex,undownMp3s);
				mDownLoadAudioTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
			}
		}
		return false;
	}
	
	/**
	 * Marks the page ready. If continuous or repeat reading was waiting on it, mPlayTrackInfo
	 * plays after 500 ms; in click-read the user simply taps again.
	 */
	private void downLoadAudioComplete(int pageIndex){
		BookJson.BookPage page = mBookJson.bookpage.get(pageIndex);
		page.isResourcePrepared = true;
		if(mReadMode == EReadMode.ContinuityRead || mReadMode == EReadMode.RepeatRead){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					play();
				}
			}, 500);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.e(tag, "Permission RequestCode: " + requestCode);
		switch (requestCode)
		{
			case ClickReadTestWindow.PermissionRequestCode:{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{       // permission granted, start the test
					mTestWindow.initTestFunction();
					mTestWindow.startTestPage();
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("注意！");
					builder.setMessage("评测跟读功能需要录音权限才可正常运行，请在设置界面授予录音权限后再尝试");
					builder.setPositiveButton("转跳至设置界面", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            // Opens this app's details screen in system settings, identified by a
                            // package URI.
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                            dialog.dismiss();
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
				return;
			}
			default:
				break;
		}
	}

	public void showClcikArea(){
		// The length check covers a book with zero pages, where containers has no entry 0.
		if(((ClickReadPagerAdapter)mViewPage.getAdapter()).containers.length>0){
			((ClickReadPagerAdapter)mViewPage.getAdapter()).containers[mViewPage.getCurrentItem()].getReadView().showClickArea(isShowClickReadField);
		}
	}
	
	/**
	 * A page is readable when it is one of the free pages, when the book is paid, or when no book
	 * item was passed in. Example: index 12 of an unpaid book that has an item fails.
	 */
	public boolean checkCharge(int pageIndex){
		if(pageIndex < mFreePageCount){
			return true;
		}
		if(mIsCharge){
			return true;
		}
		if(mCurBookItem == null){
			return true;
		}
		return false;
	}

}
