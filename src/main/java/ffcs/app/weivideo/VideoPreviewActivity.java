/*
 * Shows a live preview of a slideshow built from the ImageEditInfo list in the launching intent's
 * "param" extra, and on confirmation renders the same slideshow into an .mp4 file. The speed,
 * motion and border choices each update fields that getCurrentSpeed and the draw callbacks read.
 * Speed and motion changes also rebuild the preview GraphicEngine through reInitGraphicEngine.
 * Each preview frame is composed onto the shared sPreviewDraw bitmap with the border and a
 * watermark; each video frame is composed the same way onto mSaveBitmap, copied into a byte buffer
 * and handed to UtilsTools. When the video engine reports its end, the encoder is released and a
 * JPEG thumbnail is written. Then either the viewer activity is opened or a notification is
 * posted, depending on mIsRunInBackground.
 */
package ffcs.app.weivideo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.mobclick.android.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

public class VideoPreviewActivity extends TabActivity {
    /**
     * Output video size, chosen in initPreferenceData as either the big or the small photo size.
     * It sizes mSaveBitmap, the generating engine and the rescaled border.
     */
    private int mSizeWidth;
    private int mSizeHeight;
    /**
     * Cleared in onResume and set in onPause, and also set by the user's choice in userConfirm.
     * onFinishVideoMake reads it to choose between opening the viewer and posting a notification.
     */
    private boolean mIsRunInBackground;
    private ProgressDialog mProgressDialog;
    private ImageView mImageView;
    private TabHost mTabHost;
    private TabWidget tabWidget;
    private Bitmap mKuangBmp = null;// 最后绘制的边框
    /**
     * Border for the generating engine at the video size. It is recycled and rebuilt by each
     * generateVideo call, so the preview's mKuangBmp is never recycled through it.
     */
    private Bitmap mEngineKuangBmp = null;
    private ImageButton mBackImageBtn;
    private ImageButton mOkBtn;

    private static final String VIDEO_EXTENSION = ".mp4";// 视频文件格式

    /**
     * Allocated at the big photo size in onCreate and recycled in onDestroy. Every preview frame
     * is redrawn onto this same bitmap, which the ImageView then shows.
     */
    private static Bitmap sPreviewDraw = null;// 预览图

    private RadioGroup mMotionGroup;
    private RadioGroup mKuangGroup = null;

    /**
     * Recomputed by every getCurrentSpeed call and passed to prepareStart right after it, so it is
     * only current after that call.
     */
    private int mVideoTime = 0;// 视频时长
    private RadioGroup mSpeedGroup = null;
    /**
     * 0 is low, 1 is mid and 2 is high, as mapped in getCurrentSpeed; any other value falls back
     * to mid.
     */
    private int mSpeedValue = 0;
    /**
     * Defaults only: initPreferenceData replaces all three speeds with stored values before any
     * engine is built.
     */
    private int mSpeedLow = 200;
    private int mSpeedMid = 100;
    private int mSpeedHigh = 25;

    private ArrayList<ImageEditInfo> mFiles = null;

    private GraphicEngine mVideoEngine = null;// 生成视频引擎
    private GraphicEngine mPreviewEngine = null;// 预览引擎

    /**
     * Frame buffer reused for every video frame and recreated at the current video size by each
     * generateVideo call.
     */
    private Bitmap mSaveBitmap = null;

    private GraphicEngine.ActionMethod mActionMethod = GraphicEngine.ActionMethod.ACTION_FadeInFadeOut;

    private Bitmap mShuiyinBig = null;
    private Bitmap mShuiyinSmall = null;
    /**
     * Timestamp base name shared by the .mp4 file and its .jpg thumbnail, set in generateVideo and
     * read again in onFinishVideoMake.
     */
    private String mVideoFileName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 全屏

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Window features have to be requested before setContentView adds content, so this call
        // stays above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 加入到管理栈

        BaseActivity.insertActivity(this);

        setContentView(R.layout.videopreview);

        // 得到传入参数

        mFiles = this.getIntent().getExtras().getParcelableArrayList("param");

        // Speeds and video size are read here, and mFiles is set just above, before the listeners
        // and the engine are set up. reInitGraphicEngine at the end of onCreate builds its action
        // list from both.
        initPreferenceData();

        // 设置预览图布局

        mImageView = (ImageView) findViewById(R.id.imageViewShow);

        mBackImageBtn = (ImageButton) findViewById(R.id.btnBack);

        // Each engine's callbacks are cleared before it is stopped, so it has nothing left to call
        // into this finishing activity. The video engine reference is also dropped, which leaves
        // onDestroy nothing to stop for it.
        mBackImageBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mPreviewEngine != null) {
                    // 清除事件
                    mPreviewEngine.setDrawEventEmpty();
                    mPreviewEngine.setTaskEndEventEmpty();
                    mPreviewEngine.setSeekBarUpdateEvent(null);

                    // 停止引擎
                    mPreviewEngine.stop();

                }
                if (mVideoEngine != null) {
                    // 清除事件
                    mVideoEngine.setDrawEventEmpty();
                    mVideoEngine.setTaskEndEventEmpty();
                    // 停止引擎
                    mVideoEngine.stop();
                    mVideoEngine = null;
                }

                finish();

            }
        });

        // 初始化保存按钮

        initSaveButton();

        // 初始化各图标按钮

        initTabHost();

        // 初始化速度按钮

        initSpeedGroup();

        initMotionImageButton();

        // The preview bitmap and both watermarks created below must exist before
        // reInitGraphicEngine starts, because its draw callback draws onto sPreviewDraw and reads
        // the watermark bitmaps.
        initKuangImageButton();

        // 绘制预览图

        sPreviewDraw = Bitmap.createBitmap(AppRunTime.PHOTO_BIG_WIDTH, AppRunTime.PHOTO_BIG_HEIGHT,
                Bitmap.Config.ARGB_8888);

        // 水印

        mShuiyinBig = BitmapFactory.decodeResource(getResources(),
                R.drawable.shuiyinbig);

        mShuiyinSmall = BitmapFactory.decodeResource(getResources(),
                R.drawable.shuiyinsmall);

        // 初始化引擎

        reInitGraphicEngine();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 打开友盟统计
        MobclickAgent.onResume(this);
        // Cleared here so that a video finishing while this activity is in front opens the viewer
        // directly.
        mIsRunInBackground = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 关闭友盟统计
        MobclickAgent.onPause(this);
        mIsRunInBackground = true;
    }

    @Override
    protected void onDestroy() {
        // Engines are stopped before the bitmaps they draw into are recycled. The ImageView is
        // detached from sPreviewDraw first, so it does not keep a recycled bitmap.
        if (mPreviewEngine != null) {
            mPreviewEngine.stop();
        }
        if (mVideoEngine != null) {
            mVideoEngine.stop();
        }

        mImageView.setImageBitmap(null);

        if (sPreviewDraw != null) {
            sPreviewDraw.recycle();
            sPreviewDraw = null;
        }

        if (mSaveBitmap != null) {
            mSaveBitmap.recycle();
            mSaveBitmap = null;
        }

        if (mShuiyinBig != null) {
            mShuiyinBig.recycle();
            mShuiyinBig = null;
        }

        if (mShuiyinSmall != null) {
            mShuiyinSmall.recycle();
            mShuiyinSmall = null;
        }

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 1 is handled, and generateVideo shows it through showDialog(1). The dialog is
        // indeterminate and not cancelable. Its text is replaced with progress by the video
        // engine's seek-bar callback, and onFinishVideoMake cancels it.
        Dialog dialog = null;
        switch (id) {
        case 1:
            mProgressDialog = new ProgressDialog(this); // prepare a new
                                                        // progress dialog
            mProgressDialog.setMessage(getText(R.string.strProgressDialogMsg)); // set
                                                                              // the
                                                                              // message
            mProgressDialog.setIndeterminate(true);

            mProgressDialog.setCancelable(false);

            dialog = mProgressDialog; // return the progress dialog
            break;
        default:
            dialog = null;
        }
        return dialog;
    }

    private void initPreferenceData() {
        SpeedSetAction speedSetAction = new SpeedSetAction(this);

        mSpeedLow = speedSetAction.getLowSpeed(AppRunTime.PREF_NAME);
        mSpeedMid = speedSetAction.getMidSpeed(AppRunTime.PREF_NAME);
        mSpeedHigh = speedSetAction.getHighSpeed(AppRunTime.PREF_NAME);

        VideoSetAction videoSetAction = new VideoSetAction(this);

        int oHeight = videoSetAction.getVideoHeight(AppRunTime.PREF_NAME);
        int oWidth = videoSetAction.getVideoWidth(AppRunTime.PREF_NAME);

        // Only an exact match with both big photo dimensions selects the big size; any other
        // stored pair selects the small size.
        if (oHeight == AppRunTime.PHOTO_BIG_HEIGHT && oWidth == AppRunTime.PHOTO_BIG_WIDTH) {
            mSizeWidth = AppRunTime.PHOTO_BIG_WIDTH;
            mSizeHeight = AppRunTime.PHOTO_BIG_HEIGHT;
        } else {
            mSizeWidth = AppRunTime.PHOTO_SMALL_WIDTH;
            mSizeHeight = AppRunTime.PHOTO_SMALL_HEIGHT;
        }

    }

    /**
     * Posts an auto-cancelling notification under the fixed id 1234, so a later post replaces an
     * earlier one. Tapping it starts VideoViewActivity.
     */
    protected void showNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        CharSequence from = "微逗";
        CharSequence message = "图片合成完毕！";

        Intent intent = new Intent();
        intent.setClass(this, VideoViewActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, 0);

        CharSequence tickerText = getString(
                R.string.imcoming_message_ticker_text, message);
        Notification notif = new Notification();
        notif.icon = R.drawable.icon;

        notif.tickerText = tickerText;
        notif.when = System.currentTimeMillis();

        notif.flags = Notification.FLAG_AUTO_CANCEL;
        notif.setLatestEventInfo(this, from, message, contentIntent);

        nm.notify(1234, notif);
    }

    // 合成完毕事件
    private void onFinishVideoMake() {
        // 将缩略图缓存
        if (mFiles == null || mFiles.size() == 0) {
            // With no images there is no first frame from which to make a thumbnail.
            return;
        }

        // The thumbnail holds JPEG data and is named <video>.jpg, the name VideoViewActivity's Back
        // deletes, whatever the first image's extension.
        Bitmap frameBmp = mVideoEngine.getBitmap(mFiles.get(0));

        // Every later step sits inside this check, including cancelling the progress dialog and
        // storing the video path.
        if (frameBmp != null) {

            // The border is drawn onto the returned frame bitmap itself. mEngineKuangBmp was
            // scaled to the video size in generateVideo.
            if (mEngineKuangBmp != null) {
                Canvas canvas = new Canvas(frameBmp);
                canvas.drawBitmap(mEngineKuangBmp, 0, 0, null);
            }

            String filePath = FileOperationUtils.getVideoFrameFolder()
                    + mVideoFileName + ".jpg";

            File file = new File(filePath);
            // An existing file with the same name is removed before writing.
            if (file.exists()) {
                file.delete();
            }

            OutputStream fos = null;
            try {
                fos = new BufferedOutputStream(new FileOutputStream(file));

                // 写入bitmap数据
                frameBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                // The stream is closed before the dialog is cancelled, so the thumbnail is fully
                // written before the viewer can be opened.
                if (fos != null) {
                    fos.close();
                }

                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }

                // The stored path is the same .mp4 name that videoInit opened in generateVideo.
                VideoSetAction videoSetAction = new VideoSetAction(this);
                videoSetAction.setVideoPath(AppRunTime.PREF_NAME,
                        FileOperationUtils.getWeiVideoFolder() + mVideoFileName
                                + VIDEO_EXTENSION);

                // The background case is set by the "yes" choice in userConfirm or by onPause. The
                // foreground case opens the viewer at once.
                if (mIsRunInBackground) {
                    // 后台运行情况下打开notification
                    showNotification();
                } else {

                    try {
                        Intent intent = new Intent();
                        intent.setClass(VideoPreviewActivity.this,
                                VideoViewActivity.class);

                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }

            } catch (IOException e) {
                // A failure while opening or closing the stream skips the rest of the try block,
                // including the dialog cancel and the path store.
                e.printStackTrace();
            }
        }

    }

    // 用户选择运行方式
    public void userConfirm() {
        // Both choices start generation. "Yes" also sends the user to the home screen, which
        // pauses this activity, so onPause keeps mIsRunInBackground true unless the user comes
        // back first.
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("请选择方式");
        ad.setMessage("是否选择后台运行方式?");
        ad.setPositiveButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                mIsRunInBackground = true;
                generateVideo();

                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(homeIntent);
            }
        });
        ad.setNegativeButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                mIsRunInBackground = false;
                generateVideo();
            }
        });
        ad.show();
    }

    // 生成视频

    private void generateVideo() {

        // Both old engines lose their callbacks and are stopped first, so neither keeps callbacks
        // that point at mSaveBitmap or the encoder state rebuilt below.
        if (mPreviewEngine != null) {
            // 清除事件
            mPreviewEngine.setDrawEventEmpty();
            mPreviewEngine.setTaskEndEventEmpty();
            mPreviewEngine.setSeekBarUpdateEvent(null);
            // 停止引擎
            mPreviewEngine.stop();
        }

        if (mVideoEngine != null) {
            // 清除事件
            mVideoEngine.setDrawEventEmpty();
            mVideoEngine.setTaskEndEventEmpty();
            // 停止引擎
            mVideoEngine.stop();
        }

        // 弹出progressdialog

        showDialog(1);

        // The old frame buffer is recycled here and replaced further down by a new bitmap at the
        // current video size.
        if (mSaveBitmap != null) {
            mSaveBitmap.recycle();
        }

        if (mEngineKuangBmp != null) {
            mEngineKuangBmp.recycle();
            mEngineKuangBmp = null;
        }

        // The preview border is drawn at the preview size, so it is rescaled to the video size for
        // the generating engine. When the sizes already match, a plain copy is made instead, so
        // recycling the engine's border never recycles the preview's.
        if (mKuangBmp != null) {
            // Example: a 480 by 320 border with a 320 by 240 video gives scale factors of 320/480,
            // about 0.667, and 240/320, or 0.75, so the scaled copy is 320 by 240.
            if (mKuangBmp.getWidth() == mSizeWidth
                    && mKuangBmp.getHeight() == mSizeHeight) {
                mEngineKuangBmp = mKuangBmp.copy(mKuangBmp.getConfig(), false);
            } else {
                // 缩放，构造原始图
                Matrix matrix = new Matrix();

                matrix.postScale((float) mSizeWidth / mKuangBmp.getWidth(),
                        (float) mSizeHeight / mKuangBmp.getHeight());

                mEngineKuangBmp = Bitmap.createBitmap(mKuangBmp, 0, 0,
                        mKuangBmp.getWidth(), mKuangBmp.getHeight(), matrix,
                        true);
            }
        }

        mSaveBitmap = Bitmap.createBitmap(mSizeWidth, mSizeHeight,
                Bitmap.Config.ARGB_8888);

        if (mSaveBitmap == null) {
            return;
        }

        // Milliseconds since the epoch are used as the base name. A value such as 123456789 gives
        // 123456789.mp4 in the video folder and 123456789.jpg in the frame folder.
        mVideoFileName = String.format("%d", System.currentTimeMillis());

        // The encoder is opened before the engine starts, because the draw callback feeds every
        // frame to it.
        UtilsTools.getInstance().videoInit(
                FileOperationUtils.getWeiVideoFolder() + mVideoFileName
                        + VIDEO_EXTENSION, mSizeWidth, mSizeHeight);

        // Built at mSizeWidth by mSizeHeight, unlike the preview engine, which always uses the big
        // photo size.
        mVideoEngine = new GraphicEngine(this, new GraphicEngine.DrawEvent() {// 绘制事件
                    @Override
                    public void onDrawEvent(Bitmap bitmap) {
                        if (bitmap != null) {

                            // The buffer is sized to the incoming frame's row bytes times its
                            // height, but it is filled from mSaveBitmap. The two sizes agree only
                            // while the engine emits frames of mSizeWidth by mSizeHeight, which is
                            // the size this engine is constructed with.
                            int bytecount = bitmap.getRowBytes()
                                    * bitmap.getHeight();
                            ByteBuffer byteBuffer = ByteBuffer
                                    .allocate(bytecount);

                            // mSaveBitmap is reused for every frame, so it is cleared to black
                            // first. Otherwise areas the frame does not cover would keep pixels
                            // from the previous frame.
                            Canvas canvas = new Canvas(mSaveBitmap);
                            canvas.drawRGB(0, 0, 0);

                            // 绘制截取区域

                            canvas.drawBitmap(bitmap, 0, 0, null);

                            Bitmap shuiyin = null;

                            // The watermark is chosen by frame width: the big one only for exactly
                            // the big photo width, the small one otherwise. It is then placed
                            // flush with the bottom-right corner of mSaveBitmap.
                            if (bitmap.getWidth() == AppRunTime.PHOTO_BIG_WIDTH) {
                                shuiyin = mShuiyinBig;
                            } else {
                                shuiyin = mShuiyinSmall;
                            }

                            // 绘制框

                            if (mEngineKuangBmp != null) {
                                canvas.drawBitmap(mEngineKuangBmp, 0, 0, null);
                            }

                            // 绘制水印

                            canvas.drawBitmap(
                                    shuiyin,
                                    mSaveBitmap.getWidth() - shuiyin.getWidth(),
                                    mSaveBitmap.getHeight()
                                            - shuiyin.getHeight(), null);

                            // A freshly allocated buffer starts at position 0, so the copy fills
                            // the array from its start in mSaveBitmap's ARGB_8888 pixel layout.
                            mSaveBitmap.copyPixelsToBuffer(byteBuffer);

                            // A new buffer is allocated for each frame, and bytecount tells the
                            // encoder how many bytes of the array to read.
                            UtilsTools.getInstance().videoInsertFrame(
                                    byteBuffer.array(), bytecount);

                        }
                    }
                }, new GraphicEngine.TaskEndEvent() {// 任务完成
                    public void onTaskEndEvent() {

                        // The encoder is finalised before onFinishVideoMake runs. That call records
                        // this file path as the saved video and opens the viewer for it.
                        UtilsTools.getInstance().videoSaveAndRelease();

                        // 合成后的操作

                        onFinishVideoMake();
                    }
                }, null, false, mSizeWidth, mSizeHeight);

        // Shows the engine's current index against the image count; currentFrames is not shown.
        // For example, currentIndex 2 with 5 images reads "2/5".
        mVideoEngine.setSeekBarUpdateEvent(new GraphicEngine.SeekBarUpdateEvent() {
            public void onSeekBarUpdateEvent(int currentIndex, int currentFrames) {
                if (mProgressDialog != null) {
                    String strMsg = String.format("当前处理进度%d/%d，请稍候", currentIndex,
                            mFiles.size());
                    mProgressDialog.setMessage(strMsg);
                }
            }
        });

        // getCurrentSpeed also recomputes mVideoTime, so it has to run before mVideoTime is passed
        // to prepareStart on the next line.
        ArrayList<GraphicEngine.ActionInfo> infos = getCurrentSpeed(mSpeedValue);

        mVideoEngine.prepareStart(infos, mVideoTime);
        mVideoEngine.start();

    }

    // 添加保存条目

    private void initSaveButton() {
        mOkBtn = (ImageButton) findViewById(R.id.btnOk);
        mOkBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 保存

                userConfirm();
            }
        });

    }

    // 得到当前选择速度

    private ArrayList<GraphicEngine.ActionInfo> getCurrentSpeed(int type) {
        // Splits the chosen speed's per-image time into three phases: the first and third are
        // equal, and the middle takes the remainder. mSpeedLow 200 gives 50, 100 and 50.
        // mSpeedHigh 25 gives 6, 13 and 6, so integer division never shortens the per-image total.
        int actionFirstTime, actionSecondTime, actionThirdTime;
        switch (type) {
        case 0:
            actionFirstTime = mSpeedLow / 4;
            actionSecondTime = mSpeedLow - actionFirstTime * 2;
            actionThirdTime = actionFirstTime;
            // 低速
            break;
        case 1:
            actionFirstTime = mSpeedMid / 4;
            actionSecondTime = mSpeedMid - actionFirstTime * 2;
            actionThirdTime = actionFirstTime;

            break;
        case 2:
            actionFirstTime = mSpeedHigh / 4;
            actionSecondTime = mSpeedHigh - actionFirstTime * 2;
            actionThirdTime = actionFirstTime;
            // 高速

            break;
        default:
            actionFirstTime = mSpeedMid / 4;
            actionSecondTime = mSpeedMid - actionFirstTime * 2;
            actionThirdTime = actionFirstTime;
        }

        // Starts at 1 and adds each image's three phases. Four images at speed 100 give 1 + 4 *
        // 100 = 401; an empty list leaves it at 1.
        mVideoTime = 1;

        ArrayList<GraphicEngine.ActionInfo> actionInfoList = new ArrayList<GraphicEngine.ActionInfo>();

        Iterator<ImageEditInfo> itor = mFiles.iterator();
        while (itor.hasNext()) {
            ImageEditInfo cur = itor.next();
            // Every image gets the same timings and motion. mActionMethod is read now, so a later
            // motion change only reaches an engine built with a fresh list.
            GraphicEngine.ActionInfo actionInfo = GraphicEngine.ActionInfo.getInstance();
            actionInfo.mActionFirstTime = actionFirstTime;
            actionInfo.mActionSecondTime = actionSecondTime;
            actionInfo.mActionThirdTime = actionThirdTime;
            actionInfo.mImageEditInfo = cur;
            actionInfo.mActionMethod = mActionMethod;
            mVideoTime += actionFirstTime + actionSecondTime + actionThirdTime;
            actionInfoList.add(actionInfo);
        }

        return actionInfoList;
    }

    /**
     * The indicator views are inflated without a parent, so the TabHost attaches them when each
     * tab is added.
     */
    private View createMotionIndicatorView() {

        return LayoutInflater.from(this).inflate(R.layout.tab_motion_indicator, null);
    }

    private View createSizeIndicatorView() {

        return LayoutInflater.from(this).inflate(R.layout.tab_size_indicator, null);
    }

    private View createKuangIndicatorView() {

        return LayoutInflater.from(this).inflate(R.layout.tab_kuang_indicator, null);
    }

    /**
     * Only two tabs are added, tab1 and tab3, so child index 0 is the motion tab and index 1 is
     * the border tab.
     */
    private void initTabHost() {
        // 创建选项卡
        mTabHost = this.getTabHost();

        // 添加第一个选项卡

        mTabHost.addTab(mTabHost
                .newTabSpec("tab1")
                // 选项卡的名字
                .setIndicator(createMotionIndicatorView())// 自定义的标签内容
                .setContent(R.id.tab1));// 自定义的内容

        // 添加第三个选项卡

        mTabHost.addTab(mTabHost
                .newTabSpec("tab3")
                // 选项卡的名字
                .setIndicator(createKuangIndicatorView())
                // 自定义的标签内容
                .setContent(R.id.tab3));// 自定义的内容

        // The transparent background lets the content behind the TabHost show through.
        mTabHost.setBackgroundColor(Color.argb(0, 0, 0, 0));// 设置背景颜色
        // 当前选择的选项卡
        mTabHost.setCurrentTab(0);

        // 得到完整标签内容的widget
        tabWidget = mTabHost.getTabWidget();

        // 重新设置背景布局

        tabWidget.getChildTabViewAt(0)
                .setBackgroundResource(R.drawable.icon_tabhost_motion_hover);
        tabWidget.getChildTabViewAt(1)
                .setBackgroundResource(R.drawable.icon_tabhost_kuang);

        tabWidget.requestLayout();

        // 添加一个选项卡的内容发生改变的监听事件

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                // Each branch puts the hover background on the selected tab and the plain one on
                // the other, then requests layout so the change is drawn.
                if (tabId.equalsIgnoreCase("tab1")) {

                    tabWidget.getChildTabViewAt(0)
                            .setBackgroundResource(R.drawable.icon_tabhost_motion_hover);
                    tabWidget.getChildTabViewAt(1)
                            .setBackgroundResource(R.drawable.icon_tabhost_kuang);

                    tabWidget.requestLayout();
                }
                else if (tabId.equalsIgnoreCase("tab2")) {
                    tabWidget.getChildTabViewAt(0)
                            .setBackgroundResource(R.drawable.icon_tabhost_motion);
                    tabWidget.getChildTabViewAt(1)
                            .setBackgroundResource(R.drawable.icon_tabhost_kuang);

                    tabWidget.requestLayout();
                } else if (tabId.equalsIgnoreCase("tab3")) {
                    tabWidget.getChildTabViewAt(0)
                            .setBackgroundResource(R.drawable.icon_tabhost_motion);
                    tabWidget.getChildTabViewAt(1)
                            .setBackgroundResource(R.drawable.icon_tabhost_kuang_hover);
                    tabWidget.requestLayout();
                }
            }
        });

    }

    // 速度选择监听事件

    private void initSpeedGroup() {

        // The listener only runs on a change, so this mid value stands until the user picks
        // another speed button.
        mSpeedValue = 1;// 默认中速
        mSpeedGroup = (RadioGroup) findViewById(R.setid.speedGroup);
        mSpeedGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Each known choice rebuilds the preview engine so the new timings take
                        // effect at once; any other id changes nothing.
                        switch (checkedId) {
                        case R.setid.speedBtnMid:
                            mSpeedValue = 1;
                            reInitGraphicEngine();
                            break;
                        case R.setid.speedBtnLow:
                            mSpeedValue = 0;
                            reInitGraphicEngine();
                            break;
                        case R.setid.speedBtnHigh:
                            mSpeedValue = 2;
                            reInitGraphicEngine();
                            break;
                        default:

                        }

                    }
                });

    }

    // 初始化图标按钮
    private void initMotionImageButton() {
        mMotionGroup = (RadioGroup) findViewById(R.setid.motionGroup);
        mMotionGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // As with speed, each known motion choice rebuilds the preview so that
                        // getCurrentSpeed puts the new method on every ActionInfo.
                        switch (checkedId) {
                        case R.setid.motionBtnFadeInFadeOut:
                            mActionMethod = GraphicEngine.ActionMethod.ACTION_FadeInFadeOut;
                            reInitGraphicEngine();
                            break;
                        case R.setid.motionBtnNone:
                            mActionMethod = GraphicEngine.ActionMethod.ACTION_NONE;
                            reInitGraphicEngine();
                            break;
                        case R.setid.motionBtnMoveInMoveOut:
                            mActionMethod = GraphicEngine.ActionMethod.ACTION_MoveInMoveOut;
                            reInitGraphicEngine();
                            break;

                        case R.setid.motionBtnRandom:
                            mActionMethod = GraphicEngine.ActionMethod.ACTION_RANDOM;
                            reInitGraphicEngine();
                            break;
                        default:

                        }

                    }
                });
    }

    // 初始化框图标按钮
    private void initKuangImageButton() {
        mKuangGroup = (RadioGroup) findViewById(R.setid.kuangGroup);
        mKuangGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Border changes do not rebuild the engine. The preview draw callback
                        // reads mKuangBmp on every frame, and generateVideo copies it when
                        // rendering starts.
                        switch (checkedId) {
                        case R.setid.kuangBtnNo:
                            // The old border is recycled before it is replaced. The "no border"
                            // choice leaves the field null, and both draw paths and generateVideo
                            // treat null as no border.
                            if (mKuangBmp != null) {
                                mKuangBmp.recycle();
                                mKuangBmp = null;
                            }

                            break;
                        case R.setid.kuangBtnKeai:// 可爱
                            if (mKuangBmp != null) {
                                mKuangBmp.recycle();
                                mKuangBmp = null;
                            }
                            mKuangBmp = BitmapFactory.decodeResource(
                                    getResources(), R.drawable.bk_movie_kuang_keai);
                            break;

                        case R.setid.kuangBtnHuali:// 华丽
                            if (mKuangBmp != null) {
                                mKuangBmp.recycle();
                                mKuangBmp = null;
                            }
                            mKuangBmp = BitmapFactory.decodeResource(
                                    getResources(), R.drawable.bk_movie_kuang_huali);
                            break;
                        case R.setid.kuangBtnXuanku:// 炫酷
                            if (mKuangBmp != null) {
                                mKuangBmp.recycle();
                                mKuangBmp = null;
                            }
                            mKuangBmp = BitmapFactory.decodeResource(
                                    getResources(), R.drawable.bk_movie_kuang_xuanku);
                            break;
                        default:

                        }

                    }
                });
    }

    // 重新引擎布局参数

    private void reInitGraphicEngine() {

        // The previous preview engine has its callbacks cleared before it is stopped, so only the
        // new engine's callback draws into sPreviewDraw.
        if (mPreviewEngine != null) {
            // 清除事件
            mPreviewEngine.setDrawEventEmpty();
            mPreviewEngine.setTaskEndEventEmpty();
            mPreviewEngine.setSeekBarUpdateEvent(null);
            // 停止引擎
            mPreviewEngine.stop();
        }

        // 生成引擎
        mPreviewEngine = new GraphicEngine(this, new GraphicEngine.DrawEvent() {// 绘制事件
                    @Override
                    public void onDrawEvent(Bitmap bitmap) {
                        if (bitmap != null) {

                            Bitmap shuiyin = null;

                            // As in the video path, the big watermark is used only when the frame
                            // is exactly the big photo width, even though sPreviewDraw is always
                            // the big size.
                            if (bitmap.getWidth() == AppRunTime.PHOTO_BIG_WIDTH) {
                                shuiyin = mShuiyinBig;
                            } else {
                                shuiyin = mShuiyinSmall;
                            }

                            // sPreviewDraw is shared across frames, so it is filled with black
                            // before each frame is composed.
                            Canvas canvas = new Canvas(sPreviewDraw);
                            canvas.drawRGB(0, 0, 0);

                            // Once the engine's thread reports that it has exited, the incoming
                            // frame is skipped, and only black, the border and the watermark are
                            // shown.
                            if (!mPreviewEngine.getIsThreadExit()) {
                                canvas.drawBitmap(bitmap, 0, 0, null);
                            }

                            if (mKuangBmp != null) {
                                canvas.drawBitmap(mKuangBmp, 0, 0, null);
                            }

                            canvas.drawBitmap(
                                    shuiyin,
                                    sPreviewDraw.getWidth() - shuiyin.getWidth(),
                                    sPreviewDraw.getHeight()
                                            - shuiyin.getHeight(), null);

                            // The shared bitmap is set on the view again after each frame is
                            // composed.
                            mImageView.setImageBitmap(sPreviewDraw);

                        }
                    }
                }, new GraphicEngine.TaskEndEvent() {// 任务完成
                    // The preview needs no action when its task ends.
                    public void onTaskEndEvent() {

                    }
                }, null, true, AppRunTime.PHOTO_BIG_WIDTH, AppRunTime.PHOTO_BIG_HEIGHT);

        // Java evaluates arguments left to right, so getCurrentSpeed runs first and mVideoTime
        // already matches the new list when it is read.
        mPreviewEngine.prepareStart(getCurrentSpeed(mSpeedValue), mVideoTime);
        mPreviewEngine.start();

    }

}
