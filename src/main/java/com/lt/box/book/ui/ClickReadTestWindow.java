/*
 * Runs a per-page read-aloud test over a book page, one sentence at a time. For each sentence that
 * has text, it plays the book audio, shows a hold-to-record panel, sends the microphone audio to a
 * speech evaluator and keeps a score for the sentence; at the end it shows an average, a detail
 * pager per sentence and score marks on the page. PageTestTask steps through the sentences by
 * spinning on shared volatile flags, which the record button, the ten-second ProgressUpdateTask
 * and the evaluator listener change. RecordTask writes PCM to a file per sentence, feeds the
 * evaluator and converts the file to WAV. startTest must come first, because pageStart fills the
 * maps that file paths and results are keyed by.
 */
package com.lt.box.book.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.ise.result.ReadSentenceResult;
import com.iflytek.ise.result.entity.Sentence;
import com.iflytek.ise.result.entity.Word;
import com.iflytek.ise.result.xml.XmlResultParser;
import com.lt.box.R;
import com.lt.box.book.BookHelper;
import com.lt.box.book.bean.BookJson;
import com.lt.box.book.bean.TrackScoreInfo;
import com.lt.box.book.view.PageIndicator;
import com.lt.box.book.view.RoundProgressBar;
import com.lt.box.comm.base.BaseActivity;
import com.lt.box.comm.base.WeakAsyncTask;
import com.lt.box.comm.utils.MD5;
import com.lt.box.comm.utils.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class ClickReadTestWindow {
	public static final String tag = "ClickReadTestWindow";
	/**
	 * Request code passed to requestPermissions when startTest finds the microphone permission
	 * missing.
	 */
	public static final int PermissionRequestCode = 0;

	public enum TEST_LAN {
		CN, ENG
	}

	public enum TEST_CATA {
		SYLLABLE, WORD, SENTENCE
	}

	private static final String key_isShowStartWindow = "Is_Show_StartWindow";

	/**
	 * Sample rate in Hz for the recorder and the WAV header; at 16-bit mono this gives 16000 × 2 =
	 * 32000 bytes per second.
	 */
	private static final int mDefaultSampleRate = 16000;
	private static final String mLanParam_CN = "zh_cn";
	private static final String mLanParam_ENG = "en_us";
	private static final int BytesPerElement = 2; // 2 bytes in 16bit format
	private static final int BufferElements2Rec = 1024; // samples read per loop

	/**
	 * Used as the AudioRecord buffer size in bytes (480000 / 32000 = 15 seconds of audio), as the
	 * length of RecordTask's short array, and as the copy buffer in pcm2Wav.
	 */
	private static final int mBufferSize = 480000;

	/**
	 * MAX_REPORTABLE_DB equals 20·log10(32767), so getVolume maps a full-scale amplitude to about
	 * 90.3 and an amplitude of 1 to about 0.
	 */
	private static final float MAX_REPORTABLE_AMP = 32767f;
	private static final float MAX_REPORTABLE_DB = 90.3087f;

	/**
	 * Minimum press length in milliseconds; releasing the record button sooner discards the
	 * attempt and rewinds the countdown.
	 */
	private static final long mRecordPushDuration = 2000;
	private static final String mWordTestPrefix = "[WORD]";
	/**
	 * Word contents that the detail list leaves out when it builds per-word scores.
	 */
	private static final List<String> mWordResult_Ignore = Arrays.asList(
			"sil", "silv", "fil");

	/**
	 * Resolved once when the class loads; ScreenShotTask saves PNGs into a Box folder under it.
	 */
	private static final String mDCIMDir = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
			.getAbsolutePath();

	/**
	 * Static, so these tasks are shared by every instance; pageStart and finishTest cancel
	 * whatever is left here before they start over or stop.
	 */
	private static ProgressUpdateTask testUpdateTask;
	private static PageTestTask testTask;

	/**
	 * Weak, so the window does not keep the activity alive; every use reads it through get() and
	 * most paths skip their work on null.
	 */
	private WeakReference<ClickReadActivity> mActivity;

	private String mLanguage;
	private String mCategory;
	private String mResultLevel;
	private String mTestStr;
	private String mLastResult;

	private SpeechEvaluator mSpeechTest = null;

	private BookJson.BookPage mCurBookPage;
	private RecordTask mRecordThread;
	private MediaPlayer mAudioPlayer;
	private AudioRecord mAudioRecorder;

	private EvaluatorResult currentEvaResult;

	/**
	 * Per-page data that pageStart rebuilds and clearData empties. mTestSentences keeps the
	 * testable texts in page order and gives the detail pager its positions; mBookRecord maps each
	 * text to its track; mOriginalResults maps the content the evaluator returns to its raw
	 * result; mTrackScoreInfo keeps at most one score per text.
	 */
	private List<String> mTestSentences = new ArrayList<String>();
	private ArrayMap<String, BookJson.TrackInfo> mBookRecord = new ArrayMap<>(
			10);
	private Hashtable<String, EvaluatorResult> mOriginalResults = new Hashtable<>(
			10);
	private List<TrackScoreInfo> mTrackScoreInfo = new ArrayList<>(10);

	/**
	 * isSentenceTesting runs from the start of a sentence until its recording ends;
	 * isCurPageFinish, once true, stops new test views and progress updates for the page.
	 */
	private volatile boolean isSentenceTesting = false;
	private volatile boolean isCurPageFinish = false;
	private boolean isShowStartWindow = true;

	private volatile boolean isRecording = false;
	private volatile boolean isEvaluating = false;
	/**
	 * isGettingResult is true when no evaluator result is pending. isWaitingForResult holds
	 * PageTestTask on the current sentence until a result, an error, a timeout with no recording,
	 * or a cancel clears it. Both start true so the first sentence can begin.
	 */
	private volatile boolean isGettingResult = true;
	private volatile boolean isWaitingForResult = true;

	/**
	 * Written by the record thread on each read; the UI sees the level only through
	 * updateVolumeImageHandler.
	 */
	private double mRecordVolume;
	private long mLastDownTime;
	private long mLastUpTime;
	private int mVolumeLevel = 0;

	private View mLoadingView;
	private View mPrepareView;
	private TextView mPrepareTxt;
	private View mNetStateView;
	private View mStartView;
	private View mTestView;
	private View mTestViewContent;
	private View mResultView;
	private View mDetailView;
	private DetailPagerAdapter mDetailAdapter;
	private PagerSnapHelper snapHelper;
	private LinearLayoutManager mLayoutManager;

	private TextView mInfoTxt;
	private TextView mPlainTxt;
	private TextView mShowResult;

	private TextView mSentenceScoreTxt;
	private RoundProgressBar mSentenceScoreLevel;
	private RoundProgressBar mAvgScoreLevel;
	private TextView mAverageScoreTxt;
	private RecyclerView mDetailPager;
	private PageIndicator mDetailIndicator;
	private Button mRecordBtn;
	private RoundProgressBar mTestProgress;
	private ImageView mLeftVolumeView;
	private ImageView mRightVolumeView;

	private TextView mReadTipView;

	private Animation mBookAudioBtn_ScaleAnim;
	private ScaleAnimation mUserAudioBtn_ScaleAnim;
	private ScaleAnimation mRecordBtn_ScaleIn;
	private ScaleAnimation mRecordBtn_ScaleOut;
	private AnimationSet mTestViewAnim;

	private Toast mErrorTip;

	/**
	 * Bound to the looper of the thread that builds the window; RecordTask posts the volume level
	 * (1 to 7) as msg.what, so both drawables change on that thread and not on the record thread.
	 */
	private Handler updateVolumeImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mLeftVolumeView.getDrawable().setLevel(msg.what);
			mRightVolumeView.getDrawable().setLevel(msg.what);
		}
	};

	/**
	 * Cycles the waiting text through zero to three trailing dots. count is raised before
	 * indexing, so the first message shows one dot and the fourth wraps back to none.
	 */
	private Handler prepareTxtHandler = new Handler() {
		String[] strings = { "正在获取结果", "正在获取结果.", "正在获取结果..", "正在获取结果..." };
		int count;
		String text;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			count++;
			if (count >= 4) {
				count = 0;
			}
			text = strings[count];
			mPrepareTxt.setText(text);
		}
	};

	/**
	 * A cancelled java.util.Timer cannot schedule again, so each start of the waiting animation
	 * cancels this timer and builds a new one.
	 */
	private Timer prepareTxtTimer = new Timer();

	private AlertDialog mNoTestDialog;

	/**
	 * Views, dialog and animations are set up in every case; the evaluator, recorder and player
	 * are built only when the microphone permission is already held or the API level is below 23.
	 * Otherwise pageStart builds them later.
	 */
	public ClickReadTestWindow(ClickReadActivity activity, TEST_LAN lan) {
		mActivity = new WeakReference<>(activity);

		setLanguage(lan);

		setDialog();
		setAnimation();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			initTestFunction();
		} else {
			boolean canTest = checkRecordPermission();
			Log.e(tag, "Permission: " + canTest);
			if (canTest) {
				initTestFunction();
			}
		}
	}

	/**
	 * finishTest runs first because it still uses the views and collections that are set to null
	 * below; any call after destroy that touches them will fail.
	 */
	public void destroy() {
		finishTest();

		if (mAudioRecorder != null) {
			mAudioRecorder.release();
			mAudioRecorder = null;
		}

		if (mAudioPlayer != null) {
			mAudioPlayer.reset();
			mAudioPlayer.release();
			mAudioPlayer = null;
		}
		mResultView = null;
		mTestView = null;
		mStartView = null;
		mDetailView = null;
		mPrepareView = null;
		mOriginalResults = null;
		mTestSentences = null;
		mBookRecord = null;
		mOriginalResults = null;
		mTrackScoreInfo = null;
		mActivity.clear();
		mActivity = null;
	}

	/**
	 * Returns the handshake flags to their idle values; called by pageStart and again at the start
	 * of PageTestTask's worker, so each page begins with no result pending.
	 */
	public void resetControlValue() {
		isSentenceTesting = false;
		isCurPageFinish = false;

		isRecording = false;
		isEvaluating = false;
		isGettingResult = true;
		isWaitingForResult = true;
	}

	private void setLanguage(TEST_LAN lan) {
		switch (lan) {
		case CN:
			mLanguage = mLanParam_CN;
			break;
		case ENG:
			mLanguage = mLanParam_ENG;
			break;
		}
	}

	/**
	 * Builds the evaluator once and reuses it; stopEvaluating(true) drops it, and the next call
	 * here builds and configures a fresh one.
	 */
	private void initEvaluator() {
		if (mSpeechTest == null) {
			Log.e(tag, "Evaluator null");
			mSpeechTest = SpeechEvaluator.createEvaluator(mActivity.get(), null);
			if (mSpeechTest != null) {
				mSpeechTest.setParameter("language", mLanguage); // 设置评测语言
				mSpeechTest.setParameter("text_encoding", "utf-8"); // 设置返回结果字符集
				mSpeechTest.setParameter("vad_enable", "0"); // 设置前后端点检测
				mSpeechTest.setParameter("speech_timeout", "-1"); // 设置音频输入超时时间
				mSpeechTest.setParameter("timeout", "15000");
				mSpeechTest.setParameter("result_level", "complete"); // 设置返回结果详细程度
				mSpeechTest.setParameter("audio_source", "-1"); // 音频由 writeAudio 写入
				mSpeechTest.setParameter("category", "read_sentence"); // 语音评测题型
			}
		}
	}

	public void initTestFunction() {
		Log.e(tag, "Init Test Function");
		initEvaluator();
		initRecorder();
		initAudioPlayer();
	}

	/**
	 * The RecordTask made here has no file paths and is not started; startRecorder replaces it
	 * with a thread tied to a sentence.
	 */
	private void initRecorder() {
		if (mAudioRecorder == null) {
			Log.e(tag, "Init Recorder");
			// Initialize Audio Recorder.
			mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
					mDefaultSampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
			mRecordThread = new RecordTask(null);
		}
	}

	/**
	 * Built once and reused. On completion it is stopped and reset back to the idle state, where
	 * setDataSource is allowed again.
	 */
	private void initAudioPlayer() {
		if (mAudioPlayer == null) {
			mAudioPlayer = new MediaPlayer();
			mAudioPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.stop();
							mp.reset();
						}
					});
		}
	}

	/**
	 * Installs the callback the activity uses to open the test panel, builds the dialog for pages
	 * with nothing to test, and finds the overlay views that the init methods below use.
	 */
	private void setDialog() {
		final ClickReadActivity activity = mActivity.get();
		if (activity != null) {
			// Uses the track that PageTestTask last put in activity.mPlayTrackInfo and restarts
			// the ten-second countdown; it does nothing once the page has finished.
			activity.onTestStart = new ClickReadActivity.onTestStartListener() {
				@Override
				public void start() {
					if (!isCurPageFinish) {
						final ClickReadActivity activity = mActivity.get();
						if (activity != null) {
							String trackTxt = activity.mPlayTrackInfo.track_txt;
							showTestView(trackTxt);
							startUpdateProgress();
						}
					}
				}
			};

			// Shown by pageStart when a page has no track text; confirming unlocks the page pager,
			// which PageTestTask would otherwise lock.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					mActivity.get());
			builder.setTitle("暂不支持跟读");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final ClickReadActivity activity = mActivity.get();
					if (activity != null) {
						activity.mViewPage.setLocked(false);
						dialog.dismiss();
					}
				}
			});
			mNoTestDialog = builder.create();

			mStartView = activity
					.findViewById(R.id.click_read_test_start);
			mTestView = activity
					.findViewById(R.id.click_read_test_test);
			mResultView = activity
					.findViewById(R.id.click_read_test_result);
			mDetailView = activity
					.findViewById(R.id.click_read_test_detail);
			mPrepareView = activity
					.findViewById(R.id.click_read_test_prepare);
			mLoadingView = activity
					.findViewById(R.id.click_read_test_loading);
			mNetStateView = activity
					.findViewById(R.id.click_read_test_net_state);

			mShowResult = (TextView) activity.findViewById(R.id.show_result);
			mReadTipView = (TextView) activity
					.findViewById(R.id.repeat_select_info);

			// One toast is reused, so a new tip replaces the text of the one on screen instead of
			// queueing behind it.
			mErrorTip = Toast.makeText(activity.getApplicationContext(),
					"", Toast.LENGTH_SHORT);
			mErrorTip.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
		}
		// These setup calls depend on the views found above and on mShowResult and mReadTipView.
		initStartView();
		initTestView();
		initPrepareView();
		initResultView();
		initNetStateView();
		initDetailResultView();
	}

	/**
	 * Uses the activity context, so it must run while the weak reference still resolves, as it
	 * does in the constructor.
	 */
	private void setAnimation() {
		mTestViewAnim = new AnimationSet(mActivity.get(), null);

		// The test panel grows from half size and fades in over 200 ms, both around its centre;
		// mTestViewAnim runs the two together.
		ScaleAnimation mTestViewScaleAnim = new ScaleAnimation(0.5f, 1f, 0.5f,
				1f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mTestViewScaleAnim.setDuration(200);

		AlphaAnimation mTestViewAlphaAnim = new AlphaAnimation(0f, 1f);
		mTestViewAlphaAnim.setDuration(200);

		// Pulses the play-own-recording icon between 100% and 110% until the player stops.
		mUserAudioBtn_ScaleAnim = new ScaleAnimation(1f, 1.1f, 1f, 1.1f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mUserAudioBtn_ScaleAnim.setDuration(400);
		mUserAudioBtn_ScaleAnim.setRepeatMode(Animation.REVERSE);
		mUserAudioBtn_ScaleAnim.setRepeatCount(Animation.INFINITE);
		mUserAudioBtn_ScaleAnim
				.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						// The infinite animation checks the player on each repeat and cancels
						// itself, so the pulse outlasts playback by at most one 400 ms cycle.
						if (!mAudioPlayer.isPlaying()) {
							animation.cancel();
						}
					}
				});

		mBookAudioBtn_ScaleAnim = new ScaleAnimation(1f, 1.1f, 1f, 1.1f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mBookAudioBtn_ScaleAnim.setDuration(400);
		mBookAudioBtn_ScaleAnim.setRepeatMode(Animation.REVERSE);
		mBookAudioBtn_ScaleAnim.setRepeatCount(Animation.INFINITE);
		mBookAudioBtn_ScaleAnim
				.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						// Same self-stopping pulse for the book-audio icon, driven by the
						// activity's audio helper.
						final ClickReadActivity activity = mActivity.get();
						if (activity != null) {
							if (!activity.mAudioHelper.isPlaying) {
								animation.cancel();
							}
						}
					}
				});
		mTestViewAnim.addAnimation(mTestViewAlphaAnim);
		mTestViewAnim.addAnimation(mTestViewScaleAnim);

		// The record button shrinks to 90% on press and grows back on release; fillAfter keeps
		// each end size until the other animation runs.
		mRecordBtn_ScaleIn = new ScaleAnimation(1f, 0.9f, 1f, 0.9f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRecordBtn_ScaleIn.setDuration(100);
		mRecordBtn_ScaleIn.setFillAfter(true);

		mRecordBtn_ScaleOut = new ScaleAnimation(0.9f, 1f, 0.9f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRecordBtn_ScaleOut.setDuration(100);
		mRecordBtn_ScaleOut.setFillAfter(true);
	}

	/**
	 * The preference is read only here. If it is false when the window is built, these buttons are
	 * never wired, and pageStart then runs the task at once without showing the start view.
	 */
	private void initStartView() {
		String show = BaseActivity.getTmpData(key_isShowStartWindow, true)
				.toString();
		isShowStartWindow = Boolean.parseBoolean(show);
		if (isShowStartWindow) {
			final CheckBox mCheckBox = (CheckBox) mStartView
					.findViewById(R.id.follow_read_start_checkBox);
			mStartView.findViewById(R.id.follow_read_start_btn_close)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mStartView.setVisibility(View.GONE);
							mCheckBox.setChecked(false);
							final ClickReadActivity activity = mActivity.get();
							if (activity != null) {
								activity.mReadMode = ClickReadActivity.EReadMode.ClickRead;
								activity.mViewPage.setLocked(false);
							}
						}
					});
			mStartView.findViewById(R.id.follow_read_start_btn_test)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Ticking the box saves false, so later pages skip the start view.
							if (mCheckBox.isChecked()) {
								BaseActivity.saveNewTmpData(
										key_isShowStartWindow, false);
							}
							// Runs the PageTestTask that pageStart made just before it showed this
							// view.
							testTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							mStartView.setVisibility(View.GONE);
						}
					});
		}
	}

	private void initTestView() {
		mTestViewContent = mTestView.findViewById(R.id.test_content);
		mTestProgress = (RoundProgressBar) (mTestView
				.findViewById(R.id.follow_read_progress));
		mInfoTxt = (TextView) mTestView.findViewById(R.id.follow_read_text);
		mPlainTxt = (TextView) mTestView.findViewById(R.id.follow_read_plaintext);
		mRecordBtn = (Button) mTestView.findViewById(R.id.follow_read_btn_record);
		mLeftVolumeView = (ImageView) mTestView.findViewById(R.id.follow_read_volume_left);
		mRightVolumeView = (ImageView) mTestView.findViewById(R.id.follow_read_volume_right);
		// Holding the button records and releasing it submits the sentence. Pressing again on the
		// same sentence starts a fresh recording and evaluation, and the countdown restarts.
		mRecordBtn.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							// Both times are set on press so a release without a matching press
							// still measures against this press.
							mLastDownTime = System.currentTimeMillis();
							mLastUpTime = System.currentTimeMillis();
							showTip("按下");
							mInfoTxt.setText("请跟读");
							resetVolumeView();
							v.startAnimation(mRecordBtn_ScaleIn);
							resetUpdateProgress();
							// Marks the sentence as in progress before recording starts, so
							// PageTestTask stays on it.
							isSentenceTesting = true;
							startTestString(mTestStr);
						}
						if (event.getAction() == MotionEvent.ACTION_UP) {
							v.startAnimation(mRecordBtn_ScaleOut);
							mLastUpTime = System.currentTimeMillis();
							// A hold of, for example, 1500 ms is under 2000, so the recording is
							// dropped, any stored result for the text is removed, and the
							// countdown restarts from 0 for another try.
							if ((mLastUpTime - mLastDownTime) < mRecordPushDuration) {
								showTip("按下时间过短");
								mInfoTxt.setText("请重新按下按钮进行录音");
								stopTestString();
								resetUpdateProgress();
								if (mOriginalResults.containsKey(mTestStr)) {
									mOriginalResults.remove(mTestStr);
								}
								// Marks a result as pending so the next sentence cannot start; a
								// retry or the countdown running out clears it again.
								isGettingResult = false;
							} else if (testUpdateTask != null
									&& testUpdateTask.getStatus() != AsyncTask.Status.FINISHED) {
								showTip("抬起");
								stopTestString();
								stopUpdateProgress();
								mTestView.setVisibility(View.GONE);
								// The waiting panel appears only while a result is still pending;
								// if the evaluator has already answered, the panel stays hidden.
								mPrepareView.setVisibility(isGettingResult?View.GONE:View.VISIBLE);
								if (!isGettingResult){
                                    prepareTxtTimer.cancel();
                                    prepareTxtTimer = new Timer();
                                    prepareTxtTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            prepareTxtHandler.sendEmptyMessage(0);
                                        }
                                    }, 100, 400);
                                }
								// Ending the sentence here lets PageTestTask move on once the
								// result arrives.
								isSentenceTesting = false;
							}
						}
						// Returns false so the button still gets its normal touch handling after
						// this listener.
						return false;
					}
		});
	}

	private void initPrepareView() {
		mPrepareTxt = (TextView) mPrepareView.findViewById(R.id.text);
	}

	/**
	 * Wires the summary panel. Retest and next page both call finishTest before startTest, because
	 * startTest needs the cleared state and a fresh PageTestTask.
	 */
	private void initResultView() {
		mAverageScoreTxt = (TextView) mResultView
				.findViewById(R.id.follow_read_result_avgScore)
				.findViewById(R.id.follow_read_score);

		mAvgScoreLevel = (RoundProgressBar) mResultView
				.findViewById(R.id.follow_read_result_avgScore)
				.findViewById(R.id.follow_read_level);

		mShowResult.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mShowResult.setVisibility(View.GONE);
				mResultView.setVisibility(View.VISIBLE);
			}
		});

		mResultView.findViewById(R.id.follow_read_result_btn_detail)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mResultView.setVisibility(View.GONE);
						mDetailView.setVisibility(View.VISIBLE);
					}
				});
		mResultView.findViewById(R.id.follow_read_result_btn_close)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Puts the per-sentence scores on the current page before the summary
						// folds into the small show-result button.
						showSentenceScores();
						mResultView.setVisibility(View.GONE);
						mShowResult.setVisibility(View.VISIBLE);
					}
				});
		mResultView.findViewById(R.id.follow_read_result_share)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The timestamp pattern gives one file per second; a second save in the
						// same second replaces the first.
						String nowTime = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss",
								Locale.getDefault()).format(new Date());
						String screen_shot_name = "Screenshot-" + nowTime;
						saveViewScreenShot(mResultView, screen_shot_name);
					}
				});
		mResultView.findViewById(R.id.follow_read_result_btn_retest)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final ClickReadActivity activity = mActivity.get();
						if (activity != null) {
							activity.mStop.setVisibility(View.GONE);
							finishTest();
							// Retest re-selects the current page and tests it again from the first
							// sentence; finishTest has already cleared its results.
							int curIndex = activity.mViewPage.getCurrentItem();
							activity.setViewPageIndex(curIndex);
							BookJson.BookPage curBookPage = activity.mBookJson.bookpage
									.get(curIndex);
							startTest(curBookPage);
						}
					}
				});
		mResultView.findViewById(R.id.follow_read_result_btn_nextPage)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final ClickReadActivity activity = mActivity.get();
						if (activity != null) {
							activity.mStop.setVisibility(View.GONE);
							finishTest();
							int curIndex = activity.mViewPage.getCurrentItem();
							int pageCount = activity.getBookPageCount();
							// On the last page, for example index 4 of 5 pages, nextIndex is 5 and
							// is not below 5, so only a tip is shown and the test stays finished.
							int nextIndex = ++curIndex;
							Log.e(tag, "Next Page: " + nextIndex);
							Log.e(tag, "Page Num: " + pageCount);
							if (nextIndex >= pageCount) {
								showTip("已是最后一页！");
							} else {
								activity.setViewPageIndex(nextIndex);
								BookJson.BookPage curBookPage = activity.mBookJson.bookpage
										.get(nextIndex);
								startTest(curBookPage);
							}
						}
					}
				});
	}

	/**
	 * Builds the horizontal detail pager, one page per tested sentence, which snaps to a single
	 * page at a time.
	 */
	private void initDetailResultView() {
		mDetailView.findViewById(R.id.follow_read_detail_btn_close)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDetailView.setVisibility(View.GONE);
						mResultView.setVisibility(View.VISIBLE);
						stopUserAudio();
					}
				});
		mDetailAdapter = new DetailPagerAdapter(R.layout.layout_dialog_follow_read_single_detail);
		mDetailPager = (RecyclerView) mDetailView.findViewById(R.id.follow_read_detail_recyclerView);
		mLayoutManager = new LinearLayoutManager(mActivity.get(),
				LinearLayoutManager.HORIZONTAL, false);
		mDetailPager.setLayoutManager(mLayoutManager);
		mDetailPager.setAdapter(mDetailAdapter);
		snapHelper = new PagerSnapHelper();
		snapHelper.attachToRecyclerView(mDetailPager);
		mDetailIndicator = (PageIndicator) mDetailView.findViewById(R.id.follow_read_detail_indicator);
		mSentenceScoreTxt = (TextView) mDetailView.findViewById(R.id.follow_read_detail_current_score);
		mSentenceScoreLevel = (RoundProgressBar) mDetailView.findViewById(R.id.follow_read_detail_score_level);
		mDetailPager.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				final ClickReadActivity activity = mActivity.get();
				if (activity != null) {
					// After each scroll state change it takes the snapped page's adapter position,
					// looks up that sentence's result and shows its score, or 0 when it has no
					// result.
					View view = snapHelper.findSnapView(mLayoutManager);
					int position = recyclerView.getChildAdapterPosition(view);
					if (position != RecyclerView.NO_POSITION) {
						String key = mTestSentences.get(position);
						EvaluatorResult result = mOriginalResults.get(key);
						ReadSentenceResult readSentenceResult = convertResult(result);
						if (readSentenceResult != null) {
							float score = readSentenceResult.total_score;
							int testScore = getTestScorebyLevel(score);
							int colorId = getColorIdByScore(testScore);
							String testScoreStr = String.valueOf(testScore);
							mSentenceScoreTxt.setText(testScoreStr);
							mSentenceScoreLevel
									.setRoundProgressColor(activity.getResources().getColor(colorId));
						} else {
							mSentenceScoreTxt.setText("0");
						}
					}
				}
			}
		});
	}

	/**
	 * Continue bypasses the connection check and starts the page anyway; the settings button opens
	 * the Wi-Fi settings screen.
	 */
	private void initNetStateView() {
		mNetStateView.findViewById(R.id.net_state_continue)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mNetStateView.setVisibility(View.GONE);
						pageStart();
					}
				});
		mNetStateView.findViewById(R.id.net_state_setting)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final ClickReadActivity activity = mActivity.get();
						if (mActivity != null) {
							mNetStateView.setVisibility(View.GONE);
							Intent intent = new Intent();
							intent.setAction("android.settings.WIFI_SETTINGS");
							activity.startActivity(intent);
						}
					}
				});
	}

	private void resetVolumeView() {
		mLeftVolumeView.getDrawable().setLevel(0);
		mRightVolumeView.getDrawable().setLevel(0);
	}

	/**
	 * Returns null only for a null result; otherwise it parses the result XML into a
	 * ReadSentenceResult.
	 */
	private ReadSentenceResult convertResult(EvaluatorResult result) {
		ReadSentenceResult sentenceResult = null;
		if (result != null) {
			String resultString = result.getResultString();
			XmlResultParser parser = new XmlResultParser();
			sentenceResult = (ReadSentenceResult) parser.parse(resultString);
		}
		return sentenceResult;
	}

	/**
	 * Integer average over the sentences that have a stored result; sentences without one, such as
	 * timeouts or errors, are left out. For example, scores of 84 and 67 give 151 / 2 = 75.
	 */
	private int getAverageScore() {
		int sum = 0;
		int count = 0;
		for (String key : mTestSentences) {
			EvaluatorResult result = mOriginalResults.get(key);
			if (result != null) {
				count++;
				ReadSentenceResult sentenceResult = convertResult(result);
				float total_score = sentenceResult.total_score;
				int testScore = getTestScorebyLevel(total_score);
				sum += testScore;
			}
		}
		int average_score = 0;
		if (count != 0) {
			average_score = sum / count;
		}
		return average_score;
	}

	/**
	 * Needs at least one entry in mTestSentences; PageTestTask calls it only when its own list is
	 * not empty.
	 */
	private void showResultView() {
		final ClickReadActivity activity = mActivity.get();
		if (activity != null) {
			int average_score = getAverageScore();
			Log.e(tag, "Average: " + average_score);
			int colorId = getColorIdByScore(average_score);
			String averageTxt = String.valueOf(average_score);
			mAverageScoreTxt.setText(averageTxt);
			mAvgScoreLevel.setRoundProgressColor(activity.getResources().getColor(colorId));

			mResultView.setVisibility(View.VISIBLE);
			// The detail pager opens on the first sentence, so its score is shown up front; the
			// scroll listener updates it after that.
			String key = mTestSentences.get(0);
			EvaluatorResult result = mOriginalResults.get(key);
			ReadSentenceResult readSentenceResult = convertResult(result);
			if (readSentenceResult != null) {
				float score = readSentenceResult.total_score;
				int testScore = getTestScorebyLevel(score);
				int scoreColorId = getColorIdByScore(testScore);
				String testScoreStr = String.valueOf(testScore);
				mSentenceScoreTxt.setText(testScoreStr);
				mSentenceScoreLevel.setRoundProgressColor(activity.getResources().getColor(scoreColorId));
			} else {
				mSentenceScoreTxt.setText("0");
			}
			mDetailAdapter.setNewData(mTestSentences);
			mDetailAdapter.notifyDataSetChanged();
			// The indicator is bound again after the data changes so its page count matches the
			// new list.
			mDetailIndicator.setViewPager(mDetailPager, snapHelper);
		}
	}

	/**
	 * An empty track text ends the sentence at once and shows no panel.
	 */
	private void showTestView(String trackInfo) {
		final ClickReadActivity activity = mActivity.get();
		if (activity != null) {
			if (trackInfo == null || trackInfo.length() == 0) {
				Log.d(tag, "本句不可测评");
				isSentenceTesting = false;
				return;
			}
			mTestStr = trackInfo;
			activity.mPause.setVisibility(View.GONE);
			Log.e(tag, "Show TestView");
			mInfoTxt.setText("请跟读");
			mPlainTxt.setText(mTestStr);
			resetVolumeView();
			// Clears any running entry animation first, so a repeated call replays it from the
			// start.
			mTestViewContent.clearAnimation();
			mTestView.setVisibility(View.VISIBLE);
			mTestView.bringToFront();
			mTestViewContent.startAnimation(mTestViewAnim);
		}
	}

	/**
	 * Draws mTrackScoreInfo onto the read view of the page now shown in the activity's pager.
	 */
	private void showSentenceScores() {
		final ClickReadActivity activity = mActivity.get();
		if (activity != null) {
			if (mTrackScoreInfo != null && mTrackScoreInfo.size() > 0) {
				Log.e(tag, "ScoreList Size: " + mTrackScoreInfo.size());
				ClickReadActivity.ClickReadPagerAdapter clickReadPagerAdapter = (ClickReadActivity.ClickReadPagerAdapter) activity.mViewPage.getAdapter();
				clickReadPagerAdapter.containers[activity.mViewPage.getCurrentItem()]
						.getReadView().showFollowReadResults(mTrackScoreInfo);
			}
		}
	}

	private void saveViewScreenShot(View v, String name) {
		ScreenShotTask task = new ScreenShotTask(mActivity.get(), v, name);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Without the microphone permission it only asks for it; nothing starts in this call.
	 */
	public void startTest(BookJson.BookPage bookPage) {
		if (bookPage != null) {
			mCurBookPage = bookPage;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				startTestPage();
			} else {
				boolean canTest = checkRecordPermission();
				if (canTest) {
					startTestPage();
				} else {
					ActivityCompat.requestPermissions(mActivity.get(),
							new String[] { Manifest.permission.RECORD_AUDIO },
							PermissionRequestCode);
				}
			}
		}
	}

	/**
	 * With no connection it shows the network panel and waits for a button instead of starting.
	 */
	public void startTestPage() {
		boolean isNetConnect = Tools.checkNetConnect(mActivity.get());
		if (isNetConnect) {
			pageStart();
		} else {
			mNetStateView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Cancels any task, countdown and evaluation left from before, then rebuilds the page data.
	 * Only tracks with text are kept, in page order; a repeated text maps to its last track but is
	 * listed once for each track.
	 */
	private void pageStart() {
		initTestFunction();
		if (mCurBookPage != null) {
			Log.e(tag, "Start Test Page");
			resetControlValue();
			if (testTask != null) {
				testTask.cancel(true);
				testTask = null;
			}
			if (testUpdateTask != null) {
				testUpdateTask.cancel(true);
				testUpdateTask = null;
			}
			if (mSpeechTest != null) {
				mSpeechTest.cancel();
			}
			// Runs before the rebuild so results from another page cannot be matched by text.
			clearData();
			int trackNum = mCurBookPage.track_info.size();
			for (int i = 0; i < trackNum; i++) {
				BookJson.TrackInfo trackInfo = mCurBookPage.track_info.get(i);
				if (!TextUtils.isEmpty(trackInfo.track_txt)) {
					mBookRecord.put(trackInfo.track_txt, trackInfo);
					mTestSentences.add(trackInfo.track_txt);
				}
			}
			if (!mTestSentences.isEmpty()){
				testTask = new PageTestTask(mActivity.get());
				String show = BaseActivity.getTmpData(
						key_isShowStartWindow, true).toString();
				isShowStartWindow = Boolean.parseBoolean(show);
				// Reads the preference again on each page, so ticking the box on the start view
				// takes effect for the next page.
				if (isShowStartWindow) {
					mStartView.setVisibility(View.VISIBLE);
				} else {
					testTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}else{
				mNoTestDialog.show();
				Log.e(tag, "Cur Page Can't Be Tested");
			}
		}
	}

	/**
	 * Also empties the detail pager and its indicator so an old page's sentences do not show after
	 * a restart.
	 */
	private void clearData() {
		mTrackScoreInfo.clear();
		mTestSentences.clear();
		mOriginalResults.clear();
		mBookRecord.clear();
		mDetailPager.removeAllViews();
		mDetailAdapter.setNewData(null);
		mDetailAdapter.notifyDataSetChanged();
		mDetailIndicator.setViewPager(mDetailPager, snapHelper);
		mDetailIndicator.onPageSelected(0);
	}

	/**
	 * Reuses a running countdown by rewinding it to 0; a new task starts only when none is held.
	 */
	private void resetUpdateProgress() {
		if (testUpdateTask == null) {
			testUpdateTask = new ProgressUpdateTask(mActivity.get());
			testUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			testUpdateTask.resetProgress();
		}
	}

	/**
	 * Always starts a fresh countdown for a newly shown sentence and cancels any older one.
	 */
	private void startUpdateProgress() {
		if (testUpdateTask != null) {
			testUpdateTask.cancel(true);
			testUpdateTask = null;
		}
		testUpdateTask = new ProgressUpdateTask(mActivity.get());
		testUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void stopUpdateProgress() {
		if (testUpdateTask != null) {
			testUpdateTask.cancel(true);
			testUpdateTask = null;
		}
	}

	/**
	 * Ends any evaluation still running, starts recording, then starts a new evaluation for
	 * testStr; recording goes first because dropping the old record thread stops the evaluator.
	 * A null or empty text does nothing.
	 */
	private void startTestString(String testStr) {
		if (testStr != null && testStr.length() != 0) {
			Log.e(tag, "Start Test String");
			if (mSpeechTest == null) {
				initEvaluator();
			}
			stopEvaluating(false);
			startRecorder(testStr);
			mSpeechTest.startEvaluating(testStr, null, mSpeechListener);
		}
	}

	/**
	 * Ends the recording thread's loop; the evaluator then finishes on the audio already written
	 * and reports through mSpeechListener.
	 */
	private void stopTestString() {
		stopRecorder();
		resetVolumeView();
	}

	/**
	 * Does nothing unless an evaluation is in progress, so with isDestroy true an idle evaluator
	 * is kept.
	 */
	public void stopEvaluating(boolean isDestroy) {
		if (mSpeechTest != null && mSpeechTest.isEvaluating()) {
			mSpeechTest.stopEvaluating();
			if (isDestroy) {
				mSpeechTest.destroy();
				// initEvaluator then creates a new one for the next test.
				mSpeechTest = null;
			}
		}
	}

	/**
	 * Stops the whole page test and returns the activity to click-read mode. isCurPageFinish is
	 * set first so task callbacks that are still queued skip their UI work.
	 */
	public void finishTest() {
		final ClickReadActivity activity = mActivity.get();
		if (activity != null) {
			activity.mReadMode = ClickReadActivity.EReadMode.ClickRead;
		}
		isCurPageFinish = true;
		isSentenceTesting = false;
		isGettingResult = true;
		mCurBookPage = null;
		// Destroys the evaluator only if it is mid-evaluation; the next initEvaluator then builds
		// a new one.
		stopEvaluating(true);
		prepareTxtTimer.cancel();

		if (testTask != null) {
			Log.e(tag, "Test Task: Cancel");
			testTask.cancel(true);
			testTask = null;
		}

		if (testUpdateTask != null) {
			Log.e(tag, "Update Task: Cancel");
			testUpdateTask.cancel(true);
			testUpdateTask = null;
		}

		// With the reference dropped, stopRecorder below ends the old thread through isRecording
		// alone and does not call interrupt() on it.
		if (mRecordThread != null) {
			mRecordThread = null;
		}

		Log.e(tag, "View Visibility Gone");
		mTestView.setVisibility(View.GONE);
		mResultView.setVisibility(View.GONE);
		mDetailView.setVisibility(View.GONE);
		mPrepareView.setVisibility(View.GONE);
		mReadTipView.setVisibility(View.GONE);

		stopRecorder();
		stopUserAudio();
		clearData();
	}

	public boolean isTesting() {
		Log.e(tag, "IsTesting: " + !isCurPageFinish);
		return !isCurPageFinish;
	}

	private boolean hasEnglishLetter(String content) {
		return content.matches(".*[a-zA-z].*");
	}

	private void showTip(String content) {
		mErrorTip.setText(content);
		mErrorTip.show();
	}

	/**
	 * Stops any playback and loads the file synchronously; failures such as a missing or
	 * unreadable file are only logged.
	 */
	private void playUserAudio(String path) {
		if (mAudioPlayer == null) {
			initAudioPlayer();
		}
		stopUserAudio();
		try {
			mAudioPlayer.setDataSource(path);
			mAudioPlayer.prepare();
			mAudioPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mActivity.get().checkMediaVolume();
							mAudioPlayer.start();
						}
					});
		} catch (Exception e) {
			Log.w(tag, e.getMessage());
		}
	}

	private void stopUserAudio() {
		if (mAudioPlayer != null) {
			if (mAudioPlayer.isPlaying()) {
				mAudioPlayer.stop();
				mAudioPlayer.reset();
			}
		}
	}

	/**
	 * Its callbacks set the flags that PageTestTask and RecordTask poll.
	 */
	private EvaluatorListener mSpeechListener = new EvaluatorListener() {
		@Override
		public void onVolumeChanged(int volume, byte[] data) {

		}

		@Override
		public void onBeginOfSpeech() {
			// From here RecordTask starts passing audio to the evaluator.
			isEvaluating = true;
		}

		@Override
		public void onEndOfSpeech() {
			isEvaluating = false;
		}

		@Override
		public void onResult(EvaluatorResult result, boolean isLast) {
			// Only the final result is used; partial results are ignored.
			if (isLast) {
				StringBuilder builder = new StringBuilder();
				builder.append(result.getResultString());
				if (!TextUtils.isEmpty(builder)) {
					Log.e(tag, "Result From Server: \n" + builder.toString());
					currentEvaResult = result;
					ReadSentenceResult readSentenceResult = convertResult(currentEvaResult);
					// The key is the content the evaluator sends back, so it matches mBookRecord
					// and mTestSentences only when that content equals the submitted track text.
					String key = readSentenceResult.content;
					BookJson.TrackInfo trackInfo = mBookRecord.get(key);
					if (mOriginalResults.containsKey(key)) {
						mOriginalResults.remove(key);
					}
					mOriginalResults.put(key, currentEvaResult);
					int index = -1;
					int size = mTrackScoreInfo.size();
					// Replaces any earlier score for the same text, so a retried sentence keeps
					// one entry with the newest score times 20.
					for (int i = 0; i < size; i++) {
						TrackScoreInfo info = mTrackScoreInfo.get(i);
						if (info.trackTxt.equals(readSentenceResult.content)) {
							index = i;
							break;
						}
					}
					if (index != -1) {
						mTrackScoreInfo.remove(index);
					}
					mTrackScoreInfo.add(new TrackScoreInfo(
							getTestScorebyLevel(readSentenceResult.total_score),
							trackInfo));
					Log.e(tag, "Add Result To HashTable Succeed");
					// Releases PageTestTask for the next sentence and stops the waiting-dots
					// animation.
					isGettingResult = true;
					isWaitingForResult = false;
					prepareTxtTimer.cancel();
				}
			}
		}

		@Override
		public void onError(SpeechError error) {
			// An error also releases PageTestTask, so the test moves on instead of stalling on the
			// failed sentence.
			isGettingResult = true;
			isWaitingForResult = false;
			prepareTxtTimer.cancel();
			Log.e(tag, "发生错误。错误原因：" + error.getErrorDescription());
			if (mActivity != null) {
				showTip("发生错误。错误原因：" + error.getErrorDescription());
				int index = -1;
				int size = mTrackScoreInfo.size();
				for (int i = 0; i < size; i++) {
					TrackScoreInfo info = mTrackScoreInfo.get(i);
					if (info.trackTxt.equals(mTestStr)) {
						index = i;
						break;
					}
				}
				if (index != -1) {
					mTrackScoreInfo.remove(index);
				}
				// Records 0 for the sentence on screen, replacing any earlier score for that text.
				mTrackScoreInfo.add(new TrackScoreInfo(0, mBookRecord.get(mTestStr)));
			}
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle arg3) {

		}
	};

	/**
	 * Does nothing when the recorder was never built, for example before the permission was
	 * granted.
	 */
	private void startRecorder(String trackText) {
		Log.e(tag, "Start Recorder");
		if (mAudioRecorder != null) {
			// Set to false first so the old thread's loop exits; the new thread starts only after
			// the flag is true again.
			isRecording = false;
			if (mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED
					&& mAudioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				mAudioRecorder.stop();
			}
			// The overridden interrupt() closes the old thread's PCM file and stops the evaluation
			// in progress.
			if (mRecordThread != null) {
				mRecordThread.interrupt();
				mRecordThread = null;
			}
			mRecordThread = new RecordTask(trackText);
			isRecording = true;
			mRecordThread.start();
		}

	}

	/**
	 * Stopping the AudioRecord and clearing isRecording ends RecordTask's loop, and the thread
	 * then writes the WAV file.
	 */
	private void stopRecorder() {
		Log.e(tag, "Stop Recorder");
		if (mAudioRecorder != null
				&& mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
			mAudioRecorder.stop();
		}
		isRecording = false;
		if (mRecordThread != null) {
			mRecordThread.interrupt();
			mRecordThread = null;
		}
	}

	/**
	 * Plays the track in activity.mPlayTrackInfo, which PageTestTask sets just before it publishes
	 * progress.
	 */
	private void playBookAudio() {
		Log.e(tag, "ClickReadActivity Play AudioTrack");
		Log.e(tag, "isCurPageFinish: " + isCurPageFinish);
		if (!isCurPageFinish) {
			Log.e(tag, "AudioTrack Play Start");
			final ClickReadActivity activity = mActivity.get();
			if (activity != null) {
				activity.play();
			}
		}
	}

	/**
	 * checkSelfPermission exists only from API 23, which is why callers test the SDK level first.
	 */
	private boolean checkRecordPermission() {
		int status = mActivity.get().checkSelfPermission(
				Manifest.permission.RECORD_AUDIO);
		return status == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Packs each sample little-endian, low byte first, so -2 (0xFFFE) becomes 0xFE then 0xFF. It
	 * converts the whole array and zeroes each source sample after reading it.
	 */
	private byte[] short2byte(short[] sData) {
		byte[] bData = null;
		if (sData != null) {
			int length = sData.length;
			bData = new byte[length * 2];
			for (int i = 0; i < length; i++) {
				bData[i * 2] = (byte) (sData[i] & 0xff);
				bData[i * 2 + 1] = (byte) (sData[i] >> 8);
				sData[i] = 0;
			}
		}
		return bData;
	}

	/**
	 * 20·log10(amp/32767) + 90.3: an amplitude of 328 gives about 50.3, while 0 gives negative
	 * infinity, which getVolumeLevel maps to level 1.
	 */
	private double getVolume(int amp) {
		return (20 * Math.log10(amp / MAX_REPORTABLE_AMP) + MAX_REPORTABLE_DB);
	}

	/**
	 * Writes a 44-byte header and then copies the raw PCM unchanged. byteRate is 16 bits × 16000 ×
	 * 1 channel / 8 = 32000. Errors are logged and the streams are closed only on the success
	 * path.
	 */
	private void pcm2Wav(String pcmPath, String wavPath) {
		long totalAudioLen;
		long totalDataLen;
		long longSampleRate = mDefaultSampleRate;
		int channels = 1;
		long byteRate = 16 * mDefaultSampleRate * channels / 8;
		int len;
		byte buffer[] = new byte[mBufferSize];
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(pcmPath);
			out = new FileOutputStream(wavPath);
			totalAudioLen = new File(pcmPath).length();
			// The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the
			// data, so 96000 bytes of audio (3 s) give 96036.
			totalDataLen = totalAudioLen + 36;
			writeWaveFileHeader(out, totalAudioLen, totalDataLen,
					longSampleRate, channels, byteRate);
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			Log.w(tag, e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.w(tag, e.getMessage());
		} catch (Exception e) {
			Log.w(tag, e.getMessage());
		}
	}

	private void writeWaveFileHeader(FileOutputStream out, long totalAudioLen,
			long totalDataLen, long longSampleRate, int channels, long byteRate)
			throws IOException {
		// All multi-byte fields are little-endian, as RIFF requires; the 4-byte sizes take the low
		// 32 bits of the longs.
		byte[] header = new byte[44];
		header[0] = 'R'; // RIFF
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = (byte) (totalDataLen & 0xff);// 数据大小
		header[5] = (byte) ((totalDataLen >> 8) & 0xff);
		header[6] = (byte) ((totalDataLen >> 16) & 0xff);
		header[7] = (byte) ((totalDataLen >> 24) & 0xff);
		header[8] = 'W';// WAVE
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		// 'fmt '块
		header[12] = 'f'; // 'fmt '
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		header[16] = 16; // 4 bytes: size of 'fmt ' chunk
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		header[20] = 1; // format = 1，表示PCM编码
		header[21] = 0;
		header[22] = (byte) channels;// 通道数
		header[23] = 0;
		header[24] = (byte) (longSampleRate & 0xff);// 采样率
		header[25] = (byte) ((longSampleRate >> 8) & 0xff);
		header[26] = (byte) ((longSampleRate >> 16) & 0xff);
		header[27] = (byte) ((longSampleRate >> 24) & 0xff);
		header[28] = (byte) (byteRate & 0xff);// 字节率
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);
		// Bytes per sample frame: 1 channel × 16 bits / 8 = 2.
		header[32] = (byte) (channels * 16 / 8); // block align
		header[33] = 0;
		header[34] = 16; // bits per sample
		header[35] = 0;
		header[36] = 'd'; // data
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte) (totalAudioLen & 0xff);
		header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
		out.write(header, 0, 44);
	}

	/**
	 * The name is the MD5 of the track's mp3 name plus the text, so the same sentence always maps
	 * to the same PCM and WAV pair. The text must be a key in mBookRecord.
	 */
	private String getUserRecordDir(String content, boolean wav) {
		String result = "";
		String suffix = wav ? ".wav" : ".pcm";
		BookJson.TrackInfo trackInfo = mBookRecord.get(content);
		result = BookHelper.getInstance()
				.getSafeRecordRootDir(mActivity.get())
				.getAbsolutePath()
				+ File.separator
				+ MD5.getMD5(trackInfo.mp3name + content)
				+ "_local" + suffix;
		return result;
	}

	private File getRecordFile(String content, boolean wav) {
		String dir = getUserRecordDir(content, wav);
		File file = new File(dir);
		return file;
	}

	/**
	 * Removes the sentence's earlier PCM and WAV, so the detail view's play button only finds
	 * recordings from this run.
	 */
	private void deleteRecordFile(String content) {
		File pcmFile = getRecordFile(content, false);
		File wavFile = getRecordFile(content, true);
		if (pcmFile.exists()) {
			pcmFile.delete();
		}
		if (wavFile.exists()) {
			wavFile.delete();
		}
	}

	/**
	 * One thread per recording; startRecorder makes a new one each time, since a Java Thread can
	 * start only once.
	 */
	private class RecordTask extends Thread {
		String pcmPath;
		String wavPath;
		/**
		 * Shared by run() and interrupt(), so either can close the stream.
		 */
		FileOutputStream os = null;

		public RecordTask(String testStr) {
			setName("AudioRecorder Thread");
			if (!TextUtils.isEmpty(testStr)) {
				pcmPath = getUserRecordDir(testStr, false);
				wavPath = getUserRecordDir(testStr, true);
			}
		}

		/**
		 * Returns at once if the recorder failed to initialize. It records to file only when the
		 * thread was built with a sentence text; a RecordTask(null) starts the recorder and returns
		 * at once.
		 * The loop stops when isRecording turns false, not on interrupt(). It then closes the PCM
		 * file and writes the WAV copy.
		 */
		@Override
		public void run() {
			super.run();
			// A recorder that failed to initialize (the microphone busy, say) stays so.
			if (mAudioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
				return;
			}
			Log.e(tag, "Record Thread Start");
			mRecordVolume = 0;
			mAudioRecorder.startRecording();
			if (!TextUtils.isEmpty(pcmPath)) {
				Log.e(tag, "PCM File Path: " + pcmPath);
				File file = new File(pcmPath);
				if (file.exists()) {
					file.delete();
				}
				// Allocated at the shared buffer size, but each read fills only the first 1024
				// samples.
				short[] sData = new short[mBufferSize];
				try {
					os = new FileOutputStream(pcmPath);
				} catch (FileNotFoundException e) {
					Log.w(tag, e.getMessage());
				}
				while (isRecording) {
					int bufferReadResult = mAudioRecorder.read(sData, 0,
							BufferElements2Rec);
					if (bufferReadResult > 0) {
						// The mean absolute sample drives the meter; for example, 1024 samples
						// summing to 335872 average 328, about 50.3, which is level 4.
						int totalReadBufferSize = 0;
						for (int i = 0; i < bufferReadResult; i++) {
							totalReadBufferSize += Math.abs(sData[i]);
						}
						int avgReadBufferSize = bufferReadResult == 0 ? 0
								: totalReadBufferSize / bufferReadResult;
						mRecordVolume = bufferReadResult == 0 ? 0
								: getVolume(avgReadBufferSize);
						mVolumeLevel = getVolumeLevel(mRecordVolume);
						updateVolumeImageHandler.sendEmptyMessage(mVolumeLevel);
						try {
							byte[] bData = short2byte(sData);
							// Checked again after the read, so a read that finishes after stop is
							// not written to the file.
							if (isRecording) {
								os.write(bData, 0, BufferElements2Rec
										* BytesPerElement);
							}
							// Audio reaches the evaluator only between onBeginOfSpeech and
							// onEndOfSpeech. Samples read before onBeginOfSpeech go to the file
							// only.
							// Read once: finishTest may destroy and drop the evaluator meanwhile.
							SpeechEvaluator evaluator = mSpeechTest;
							if (isEvaluating && evaluator != null && evaluator.isEvaluating()) {
								evaluator.writeAudio(bData, 0,
										BufferElements2Rec * BytesPerElement);
							}
						} catch (IOException e) {
							Log.w(tag, e.getMessage());
						}
					}
				}
				// Runs after the loop ends, so the WAV copy holds exactly what reached the PCM
				// file.
				try {
					if (os != null) {
						os.flush();
						os.close();
					}
					pcm2Wav(pcmPath, wavPath);
				} catch (IOException e) {
					Log.w(tag, e.getMessage());
				}
			}
			Log.e(tag, "Record Thread End");
			Log.e(tag, "++++++++++++++++++++++++++++++++++");
		}

		/**
		 * Stops the current evaluation besides closing the file; Thread.interrupt by itself does
		 * not end run(), which polls isRecording.
		 */
		@Override
		public void interrupt() {
			super.interrupt();
			try {
				if (os != null) {
					os.flush();
					os.close();
				}
				stopEvaluating(false);
			} catch (IOException e) {
				Log.w(tag, e.getMessage());
			}
		}
	}

	/**
	 * Steps through the page's sentences on a pool thread and runs the UI steps in its pre,
	 * progress and post callbacks. Each sentence waits for the last one's recording and result,
	 * starts book playback through publishProgress, then spins until isWaitingForResult clears.
	 */
	private class PageTestTask extends
			WeakAsyncTask<Void, Integer, Void, ClickReadActivity> {
		/**
		 * Read when the task is built, so mCurBookPage must be set; pageStart sets it before
		 * creating the task.
		 */
		List<BookJson.TrackInfo> mTestTrackList = new ArrayList<>(
				mCurBookPage.track_info.size());
		BookJson.TrackInfo mCurInfo;

		public PageTestTask(ClickReadActivity activity) {
			super(activity);
		}

		/**
		 * Locks the page pager and switches to test mode; the start view's close button or
		 * finishTest switches back.
		 */
		@Override
		protected void onPreExecute(ClickReadActivity activity) {
			super.onPreExecute(activity);
			activity.mReadMode = ClickReadActivity.EReadMode.TestRead;
			activity.mThumbnailListView.setVisibility(View.INVISIBLE);
			activity.mViewPage.setLocked(true);
			Log.e(tag, "----------------------------------");
			if (mCurBookPage != null && mCurBookPage.track_info != null) {
				int sentenceCount = mCurBookPage.track_info.size();
				for (int j = 0; j < sentenceCount; j++) {
					BookJson.TrackInfo curInfo = mCurBookPage.track_info.get(j);
					if (curInfo != null
							&& !TextUtils.isEmpty(curInfo.track_txt)) {
						Log.e(tag, curInfo.track_txt);
						mTestTrackList.add(curInfo);
						// Clears old recordings before the first sentence so playback in the
						// detail view cannot pick up a file from an earlier run.
						deleteRecordFile(mCurBookPage.track_info.get(j).track_txt);
					}
				}
			}
			Log.e(tag, "----------------------------------");
			if (mTestTrackList.size() > 0) {
				activity.mStop.setVisibility(View.VISIBLE);
				activity.mPause.setVisibility(View.VISIBLE);
				mReadTipView.setText("跟读评测中，已完成0/" + mTestTrackList.size());
				mReadTipView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Waits by busy-looping on the volatile flags and checks isCancelled on every pass, so
		 * cancel(true) from finishTest or pageStart ends it promptly.
		 */
		@Override
		protected Void doInBackground(ClickReadActivity activity,
				Void[] params) {
			try {
				resetControlValue();
				Log.e(tag, "+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-");
				Log.e(tag, "Process Start");
				Log.e(tag, "isGettingResult: " + isGettingResult);
				Log.e(tag, "isSentenceTesting: " + isSentenceTesting);
				if (mTestTrackList.size() > 0) {
					int sentenceCount = mTestTrackList.size();
					for (int i = 0; i < sentenceCount; i++) {
						// Holds until the previous sentence's recording ends and its result, or a
						// fallback, arrives.
						while (isSentenceTesting) {
							if (isCancelled()) {
								return null;
							}
						}
						while (!isGettingResult) {
							if (isCancelled()) {
								return null;
							}
						}
						if (isCancelled()) {
							return null;
						}
						// Claims the sentence before publishing, so a second pass cannot start it
						// twice.
						isGettingResult = false;
						isSentenceTesting = true;
						isWaitingForResult = true;
						Log.e(tag, "++++++++++++++++++++++++++++++++++");
						Log.e(tag, "Cur Index: " + i);
						mCurInfo = mTestTrackList.get(i);
						Log.e(tag,
								"Cur TrackText: "
										+ mCurInfo.track_txt);
						activity.mPlayTrackInfo = mCurInfo;
						// Passes the count already done, i, which onProgressUpdate shows as
						// done/total.
						publishProgress(i);
						while (isWaitingForResult) {
							if (isCancelled()) {
								return null;
							}
						}
					}
					Log.e(tag, "Waiting For Process End");
					// After the last sentence it waits for its recording and result as well, so
					// onPostExecute sees the final scores.
					while (isSentenceTesting) {
						if (isCancelled()) {
							return null;
						}
					}
					while (!isGettingResult) {
						if (isCancelled()) {
							return null;
						}
					}
					Log.e(tag, "Process End");
					Log.e(tag, "+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-");
				}
			} catch (Exception e) {
				Log.w(tag, e.getMessage());
			}
			return null;
		}

		/**
		 * Skipped once the page is finished, so a progress message still queued after finishTest
		 * plays no audio.
		 */
		@Override
		protected void onProgressUpdate(ClickReadActivity activity,
				Integer[] values) {
			super.onProgressUpdate(activity, values);
			if (!isCurPageFinish) {
				mPrepareView.setVisibility(View.GONE);
				mReadTipView.setText("跟读评测中，已完成"
						+ values[0]
						+ "/" + mTestTrackList.size());
				final ClickReadActivity.ClickReadPagerAdapter clickReadPagerAdapter = (ClickReadActivity.ClickReadPagerAdapter) activity.mViewPage
						.getAdapter();
				clickReadPagerAdapter.containers[activity.mViewPage
						.getCurrentItem()].getReadView().showTrackScore(
						mTrackScoreInfo);
				activity.mPause.setVisibility(View.VISIBLE);
				ClickReadTestWindow.this.playBookAudio();
			}
		}

		/**
		 * Shows the summary only if the page was not cancelled and no sentence is still recording.
		 */
		@Override
		protected void onPostExecute(ClickReadActivity activity, Void aVoid) {
			super.onPostExecute(activity, aVoid);
			if (mTestTrackList.size() > 0 && !isCurPageFinish
					&& !isSentenceTesting) {
				isCurPageFinish = true;
				isWaitingForResult = false;
				Log.e(tag, "Cur Page Finish");
				mPrepareView.setVisibility(View.GONE);
				mReadTipView.setText("跟读评测中，已完成"
						+ mTestTrackList.size()
						+ "/" + mTestTrackList.size());
				showResultView();
			}
		}

		/**
		 * Marks the page finished so onTestStart and the progress callback ignore late events.
		 */
		@Override
		protected void onCancelled(ClickReadActivity activity, Void aVoid) {
			super.onCancelled(activity, aVoid);
			Log.e(tag, "Test Task: onCancel");
			mCurInfo = null;
			mTestTrackList.clear();
			isCurPageFinish = true;
			isWaitingForResult = false;
		}
	}

	/**
	 * Ten-second countdown for one sentence, one step per second, shown on the round progress bar.
	 * Reaching the end closes the sentence: it submits an active recording or scores a missing one
	 * as 0.
	 */
	private class ProgressUpdateTask extends
			WeakAsyncTask<Void, Void, Void, ClickReadActivity> {
		int progress = 0;
		int max = 10;

		public ProgressUpdateTask(ClickReadActivity activity) {
			super(activity);
		}

		/**
		 * Only rewinds the counter; the loop keeps running, so a retry gets a full ten more
		 * seconds.
		 */
		public void resetProgress() {
			progress = 0;
			mTestProgress.setProgress(progress);
		}

		@Override
		protected void onPreExecute(ClickReadActivity activity) {
			super.onPreExecute(activity);
			mTestProgress.setProgress(0);
			mTestProgress.setMax(max);
		}

		/**
		 * Sleep interruption from cancel(true) ends the loop through the catch; the next pass also
		 * checks isCancelled.
		 */
		@Override
		protected Void doInBackground(ClickReadActivity activity,
				Void[] params) {
			try {
				while (progress < max) {
					if (isCancelled()) {
						return null;
					}
					progress += 1;
					publishProgress();
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				Thread.interrupted();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(ClickReadActivity activity,
				Void[] values) {
			super.onProgressUpdate(activity, values);
			mTestProgress.setProgress(progress);
		}

		/**
		 * Fills the bar on cancel and hides the waiting panel unless a result is still pending.
		 */
		@Override
		protected void onCancelled(ClickReadActivity activity, Void aVoid) {
			super.onCancelled(activity, aVoid);
			Log.e(tag, "Update Task: onCancel");
			mTestProgress.setProgress(max);
			if (isGettingResult) {
				mPrepareView.setVisibility(View.GONE);
			}
		}

		/**
		 * Reached only when the full ten steps finished without a cancel, meaning the user did not
		 * release the button in time or never pressed it.
		 */
		@Override
		protected void onPostExecute(ClickReadActivity activity, Void aVoid) {
			super.onPostExecute(activity, aVoid);
			// Still recording at the deadline: submit exactly as a release would, and show the
			// waiting panel while the result is pending.
			if (isRecording) {
				stopTestString();
				stopUpdateProgress();
				mTestView.setVisibility(View.GONE);
				mPrepareView.setVisibility(isGettingResult?View.GONE:View.VISIBLE);
				if (!isGettingResult){
					prepareTxtTimer.cancel();
					prepareTxtTimer = new Timer();
					prepareTxtTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							prepareTxtHandler.sendEmptyMessage(0);
						}
					}, 100, 400);
				}
				isSentenceTesting = false;
			} else {
				if (mOriginalResults.containsKey(mTestStr)) {
					Log.e(tag, mTestStr + " result remove");
					mOriginalResults.remove(mTestStr);
				}
				int index = -1;
				int size = mTrackScoreInfo.size();
				for (int i = 0; i < size; i++) {
					TrackScoreInfo info = mTrackScoreInfo.get(i);
					if (info.trackTxt.equals(mTestStr)) {
						index = i;
						break;
					}
				}
				if (index != -1) {
					mTrackScoreInfo.remove(index);
				}
				mTrackScoreInfo.add(new TrackScoreInfo(0, mBookRecord
						.get(mTestStr)));
				stopTestString();
				mTestView.setVisibility(View.GONE);
				isWaitingForResult = false;
				isGettingResult = true;
				isSentenceTesting = false;
			}
		}
	}

	/**
	 * Captures the view into a bitmap on the UI thread, writes it as PNG on a pool thread, then
	 * opens it in a viewer or shows a failure tip.
	 */
	private class ScreenShotTask extends
			WeakAsyncTask<Void, Void, Void, ClickReadActivity> {
		View mScreenShotView;
		String mScreenShotName;
		Bitmap nBitmap;
		File file;
		boolean saved;

		public ScreenShotTask(ClickReadActivity activity, View v, String name) {
			super(activity);
			mScreenShotView = v;
			mScreenShotName = name;
		}

		/**
		 * The drawing cache must be read on the UI thread, so the bitmap is copied here before the
		 * background step.
		 */
		@Override
		protected void onPreExecute(ClickReadActivity activity) {
			super.onPreExecute(activity);
			mLoadingView.setVisibility(View.VISIBLE);
			mScreenShotView.setDrawingCacheEnabled(true);
			nBitmap = Bitmap.createBitmap(mScreenShotView.getDrawingCache());
			mScreenShotView.setDrawingCacheEnabled(false);
		}

		/**
		 * Any earlier file with the same name is replaced; saved stays false unless compress
		 * succeeds.
		 */
		@Override
		protected Void doInBackground(ClickReadActivity activity,
				Void[] params) {
			file = new File(mDCIMDir + "/Box/" + mScreenShotName + ".png");
			Log.e(tag, "ScreenShot Path: " + file.getAbsolutePath());
			if (file.exists()) {
				file.delete();
			}
			FileOutputStream outputStream = null;
			try {
				File parentFile = file.getParentFile();
				if (!parentFile.exists()) {
					parentFile.mkdirs();
				}
				file.createNewFile();
				outputStream = new FileOutputStream(file);
				if (nBitmap.compress(Bitmap.CompressFormat.PNG, 90,
						outputStream)) {
					outputStream.flush();
					outputStream.close();
					saved = true;
				}
			} catch (Exception e) {
				Log.w(tag, e.getMessage());
			}
			nBitmap.recycle();
			return null;
		}

		/**
		 * A file Uri is handed to the viewer activity.
		 */
		@Override
		protected void onPostExecute(ClickReadActivity activity, Void aVoid) {
			super.onPostExecute(activity, aVoid);
			mLoadingView.setVisibility(View.GONE);
			if (!saved) {
				showTip("截图失败！");
				return;
			}
			showTip("截图成功！");
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "image/*");
			activity.startActivity(intent);
		}
	}

	/**
	 * Score bands: 0 to 59 red, 60 to 79 yellow, 80 and up green; 75 is yellow.
	 */
	private int getColorIdByScore(int score) {
		return score <= 59 ? R.color.red : score <= 79 ? R.color.yellow
				: R.color.green;
	}

	/**
	 * Scales the evaluator's score by 20 and truncates, so 4.2 becomes 84 and 3.99 becomes 79.
	 */
	private int getTestScorebyLevel(float score) {
		return (int) (score * 20);
	}

	/**
	 * Maps the volume value to drawable levels 1 to 7: below 36 is 1, 50.3 is 4, and 80 or more is
	 * 7.
	 */
	private int getVolumeLevel(double volume) {
		int level = volume < 36 ? 1 : (volume < 40 ? 2 : (volume < 45 ? 3 : (
				volume < 55 ? 4 : (volume < 65 ? 5 : (volume < 80 ? 6 : 7)))));
		return level;
	}

	/**
	 * One page per sentence text. The page shows the text, buttons for the book audio and the
	 * user's recording, and a list of per-word scores built from the stored result.
	 */
	private class DetailPagerAdapter extends
			BaseQuickAdapter<String, BaseViewHolder> {
		public DetailPagerAdapter(int layoutResId) {
			super(layoutResId);
		}

		@Override
		protected void convert(BaseViewHolder helper, final String item) {
			if (!TextUtils.isEmpty(item)) {
				final View icon_origin = helper.getView(R.id.icon_origin);
				final View icon_local = helper.getView(R.id.icon_local);
				RecyclerView wordScoreList = (RecyclerView) helper
						.getView(R.id.single_detail_scores);
				WordScoresAdapter adapter = new WordScoresAdapter(
						R.layout.layout_dialog_follow_read_word_score);
				View header = View.inflate(mContext,
						R.layout.layout_dialog_follow_read_word_score_header,
						null);
				adapter.addHeaderView(header);
				wordScoreList.setLayoutManager(new LinearLayoutManager(
						mContext, LinearLayoutManager.VERTICAL, false));

				// The item text is also the key into mBookRecord, mOriginalResults and the
				// record-file path.
				helper.setText(R.id.single_detail_plain_text, item);
				helper.getView(R.id.single_detail_original_record)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final ClickReadActivity activity = mActivity
										.get();
								if (activity != null) {
									icon_local.clearAnimation();
									icon_origin.clearAnimation();
									icon_origin
											.startAnimation(mBookAudioBtn_ScaleAnim);
									stopUserAudio();
									// Plays the book track through the activity's player and stops
									// the user's recording first, so the two do not overlap.
									BookJson.TrackInfo trackInfo = mBookRecord.get(item);
									activity.mPlayTrackInfo = trackInfo;
									activity.play();
								}
							}
						});
				helper.getView(R.id.single_detail_local_record)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								icon_local.clearAnimation();
								icon_origin.clearAnimation();
								icon_local.startAnimation(mUserAudioBtn_ScaleAnim);
								Log.e(tag, "Item: " + item);
								// Plays only the WAV copy; a sentence that was never recorded or
								// was cut short shows a tip instead.
								File dir = getRecordFile(item, true);
								Log.e(tag, "Dir: " + dir.getAbsolutePath());
								if (dir.exists()) {
									Log.e(tag, "User Record Play");
									playUserAudio(dir.getAbsolutePath());
								} else {
									showTip("此句您未录音！");
								}
							}
						});

				// 流程：根据句子内容，找到当前句子的EvaluatorResult，然后进行转换，获取其中的Word即可展示
				Log.e(tag, "Item: " + item);
				// Walks every sentence and word of the parsed result and keeps the words not in
				// mWordResult_Ignore.
				EvaluatorResult result = mOriginalResults.get(item);
				List<Word> words = new ArrayList<>();
				ReadSentenceResult readSentenceResult = convertResult(result);
				if (readSentenceResult != null) {
					Log.e(tag, "Result: " + readSentenceResult);
					int size = readSentenceResult.sentences.size();
					for (int i = 0; i < size; i++) {
						Sentence sentence = readSentenceResult.sentences.get(i);
						int wordSize = sentence.words.size();
						for (int j = 0; j < wordSize; j++) {
							Word word = sentence.words.get(j);
							if (word != null && !mWordResult_Ignore.contains(word.content)) {
								words.add(word);
							}
						}
					}
				}
				// With no words, the header's reason text is shown instead of an empty list.
				if (words.size() > 0) {
					adapter.setNewData(words);
				} else {
					header.findViewById(R.id.score_reason).setVisibility(View.VISIBLE);
				}
				wordScoreList.setAdapter(adapter);
			}
		}
	}

	/**
	 * One row per word, with the word and its score times 20 both coloured by the same band as the
	 * sentence scores.
	 */
	private class WordScoresAdapter extends
			BaseQuickAdapter<Word, BaseViewHolder> {

		public WordScoresAdapter(int layoutResId) {
			super(layoutResId);
		}

		@Override
		protected void convert(BaseViewHolder helper, Word item) {
			if (item != null) {
				String word = item.content;
				float score = item.total_score;
				int testScore = getTestScorebyLevel(score);
				int testColorId = getColorIdByScore(testScore);
				helper.setText(R.id.word, word);
				helper.setTextColor(R.id.word, mContext.getResources()
						.getColor(testColorId));
				String scoreTest = String.valueOf(testScore);
				helper.setText(R.id.score, scoreTest);
				helper.setTextColor(R.id.score, mContext.getResources()
						.getColor(testColorId));
			}
		}
	}
}
