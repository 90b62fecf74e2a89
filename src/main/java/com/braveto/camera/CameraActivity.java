/*
 * Runs a full-screen photo camera on the legacy android.hardware.Camera API, then stores each JPEG
 * through ImageManager and queues it for upload with HttpEngine, using the upload path and mount
 * id from the launching intent. The preview is started on a worker thread in setUpView.
 * surfaceChanged or onResume then posts FIRST_TIME_INIT to MainHandler, which runs initFirstTime
 * once; later resumes take initSecondTime. Focus and capture are driven by two state fields,
 * mFocusState and mStatus. A half-press calls autoFocus, and a click calls doSnap. That leads
 * through ImageCapture.onSnap to takePicture, then to JpegPictureCallback, which stores the image
 * and schedules RESTART_PREVIEW. Camera settings are always read fresh into mParameters, edited
 * from CameraConfig preferences and written back in one setParameters call.
 */
package com.braveto.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.braveto.GKApplication;
import com.braveto.HttpEngine;
import com.braveto.R;
import com.braveto.util.DebugFlag;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CameraActivity extends Activity implements SurfaceHolder.Callback, ShutterButton.OnShutterButtonListener,
    Camera.PreviewCallback, View.OnClickListener {
    private static final String LOG_TAG = "CameraActivity";

    /**
     * Opened by ensureCameraDevice and set to null by closeCamera, so the next startPreview
     * reopens it; most callers dereference it without a null check and so rely on the camera being
     * open.
     */
    private Camera mCamera;
    /**
     * True only from a successful mCamera.startPreview until stopPreview, closeCamera or capture;
     * capture clears it because takePicture ends the preview on its own.
     */
    private boolean isPreview;
    /**
     * Working copy of the camera settings: setCameraParameters replaces it with a fresh
     * getParameters snapshot, while the zoom listener, setfocusArea and capture edit it and push
     * it back with setParameters.
     */
    private Camera.Parameters mParameters;
    /**
     * Last rounded device orientation from the orientation listener; capture writes it into the
     * JPEG rotation and setOrientationIndicator turns the control icons by it.
     */
    private int mLastOrientation = 0;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private OrientationEventListener mOrientationListener;

    /**
     * Capture timings in milliseconds, each a difference of System.currentTimeMillis stamps:
     * shutter lag counts from onSnap to the shutter callback, and the other three split the time
     * after the shutter up to the end of JPEG handling.
     */
    public long mShutterLag;
    public long mAutoFocusTime;
    public long mShutterToPictureDisplayedTime;
    public long mPictureDisplayedToJpegCallbackTime;
    public long mJpegCallbackFinishTime;

    /**
     * The keep-screen-on window lasts this long after the latest user interaction before
     * CLEAR_SCREEN_DELAY drops the flag.
     */
    private static final int SCREEN_DELAY = 60 * 1000;

    /**
     * Window brightness from 0 to 1, applied by initializeScreenBrightness only when the system is
     * in automatic brightness mode.
     */
    private static final float DEFAULT_CAMERA_BRIGHTNESS = 0.7f;
    /**
     * mStatus becomes SNAPSHOT_IN_PROGRESS in onSnap and returns to IDLE only at the end of a
     * successful startPreview, so a second snap is refused until the preview has restarted.
     */
    private static final int IDLE = 1;
    private static final int SNAPSHOT_IN_PROGRESS = 2;
    private int mStatus = IDLE;

    private boolean isFirstInitialized;
    /**
     * MainHandler message codes; together with RESTART_PREVIEW (3) and
     * SET_CAMERA_PARAMETERS_WHEN_IDLE (5) below they take the distinct values 2 to 7 in a single
     * switch.
     */
    private static final int FIRST_TIME_INIT = 2;
    private static final int CLEAR_SCREEN_DELAY = 4;

    private static final int CANCEL_FOCUSED = 6;
    private static final int TOAST_UPLOADING_MESSAGE = 7;

    /**
     * mFocusState moves from NOT_STARTED to FOCUSING in autoFocus, then to SUCCESS or FAIL in the
     * focus callback. A doSnap during FOCUSING moves it to SNAP_ON_FINISH instead. cancelAutoFocus
     * or the shutter callback puts it back to NOT_STARTED.
     */
    private static final int FOCUS_NOT_STARTED = 0;
    private static final int FOCUSING = 1;
    private static final int FOCUSING_SNAP_ON_FINISH = 2;
    private static final int FOCUS_SUCCESS = 3;
    private static final int FOCUS_FAIL = 4;

    /**
     * ZOOM_START is set when a pinch begins or a smooth zoom is restarted; the zoom listener keeps
     * smooth zoom going only while the state is not ZOOM_STOPPED.
     */
    private static final int ZOOM_STOPPED = 0;
    private static final int ZOOM_START = 1;
    private int mZoomState = ZOOM_STOPPED;
    /**
     * Highest zoom index the camera accepts; the pinch handler keeps mZoomValue within 0 to this
     * value.
     */
    private int mZoomMax;
    private int mTargetZoomValue;
    private TextView mZoomIndex;

    /**
     * One entry per zoom index, each a ratio in hundredths, which getZoomValue turns into the
     * on-screen label.
     */
    private List<Integer> mZoomRatios;
    /**
     * Top-left corner of the focus rectangle, in pixels of the preview view.
     */
    private int mFocusAreaX, mFocusAreaY;
    private String mFocusMode;
    private boolean isMeteringAreaSupport;
    private boolean isFocusAreaSupport;
    /**
     * Preview view size last recorded by initFocusLoaction; it stays 0 until then, and
     * setfocusArea does nothing while either value is 0.
     */
    private int mFrameWidth, mFrameHeight;
    /**
     * Preview size last picked by getOptimalPreviewSize and sent to the camera.
     */
    private int mPreviewWidth, mPreviewHeight;

    private final ErrorCallback mErrorCallback = new ErrorCallback();
    private final ZoomListener mZoomListener = new ZoomListener();

    /**
     * Static, so the flag outlives the activity instance; ErrorCallback sets it only when the
     * media server dies.
     */
    public static boolean mMediaServerDied = false;

    private static final int RESTART_PREVIEW = 3;
    private static final int SET_CAMERA_PARAMETERS_WHEN_IDLE = 5;

    private int mFocusState = FOCUS_NOT_STARTED;

    /**
     * Bit flags for setCameraParameters: bit 1 sets the frame rate and bit 2 sets zoom. ALL is -1,
     * which has every bit set, so both steps run.
     */
    private static final int UPDATE_PARAM_INITIALIZE = 1;
    private static final int UPDATE_PARAM_ZOOM = 2;
    private static final int UPDATE_PARAM_ALL = -1;

    private boolean isFlashSupport;
    /**
     * Pending update bits that setCameraParametersWhenIdle collects until the camera is idle; they
     * are reset to 0 after they are applied or when no camera is open.
     */
    private int mUpdateSet;

    /**
     * Written by the preview thread in setUpView and read after join; while true, onResume does
     * not try startPreview again.
     */
    private boolean mStartPreviewFail = false;
    /**
     * ToneGenerator volume runs from 0 to 100, so the focus beep plays at full volume on the
     * system stream.
     */
    private static final int FOCUS_BEEP_VOLUME = 100;
    private ToneGenerator mFocusToneGenerator;

    /**
     * Held as Object and created only when ApiHelper reports the auto-focus-move callback, so
     * other code never names that type unless the flag is set; updateAutoFocusMoveCallback casts
     * it back.
     */
    private final Object mAutoFocusMoveCallback = ApiHelper.HAS_AUTO_FOCUS_MOVE_CALLBACK ? new AutoFocusMoveCallback()
            : null;
    private boolean isContinueFocusSupport;

    private ShutterButton mTakePictureButton;
    private ImageView mLastPictureButton;
    private ImageView mFlashModeImgBtn;
    private ImageView mTouchTakePicBtn;
    private ImageView mCameraSwitchBtn;
    private ContentResolver mContentResolver;
    private ThumbnailController mThumbController;
    private FlashModeChangeDailog mFlashModeChangeDailog;
    /**
     * getStringExtra returns null when the extra is absent, so onCreate may replace this empty
     * default with null.
     */
    private String mUploadPath = "";
    private int mMountId;
    /**
     * True from onPause until onResume; startPreview, the shutter handlers, onSnap and the JPEG
     * callback all return early while it is set.
     */
    private boolean isPausing;
    private long mFocusStartTime;
    private long mFocusCallbackTime;
    /**
     * Labels for the picture-size list dialog, rebuilt on every setCameraParameters; a tap saves
     * the entry at the same list position.
     */
    private List<String> mSupportSizeString;
    private List<Size> mSupportPictureSize;
    /**
     * Assigned only when the saved white balance is in the camera's supported list; while null,
     * the white balance row in the settings dialog is hidden.
     */
    private List<String> mSupportWhiteBalance;
    /**
     * Uri of the newest photo, taken from the thumbnail controller at first init and from each
     * stored capture; viewLastImage opens it.
     */
    private Uri imageUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The upload target extras are read before the UI is built because every capture later
        // hands them to uploadFile.
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        mUploadPath = i.getStringExtra("uploadPath");
        mMountId = i.getIntExtra("mount_id", 0);
        setUpView();
    }

    /**
     * Opens the camera and starts the preview on a worker thread while the control bars are
     * inflated on the UI thread. It then joins that thread and shows the fatal error dialog if the
     * preview failed.
     */
    private void setUpView() {
        setContentView(R.layout.gokuai_camera);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mSurfaceView = findViewById(R.id.camera_preview);
        Thread startPreviewThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Reset before each attempt so that only a failure from this run is reported
                    // after join.
                    mStartPreviewFail = false;
                    startPreview();
                } catch (CameraHardwareException e) {
                    // On eng builds a camera hardware failure is rethrown as a RuntimeException on
                    // this worker thread instead of being turned into the error dialog.
                    if ("eng".equals(Build.TYPE)) {
                        throw new RuntimeException(e);
                    }
                    mStartPreviewFail = true;
                }
            }
        });
        startPreviewThread.start();
        mSurfaceHolder = mSurfaceView.getHolder();
        // SURFACE_TYPE_PUSH_BUFFERS is needed for camera preview on old platforms; from API 11 the
        // setting is ignored and set automatically.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Registering the callback is what later triggers surfaceChanged, where the preview
        // display is attached and first-time init is posted.
        mSurfaceHolder.addCallback(this);

        // Decides whether a captured JPEG is only held in memory (ACTION_IMAGE_CAPTURE) or stored,
        // broadcast and uploaded.
        mIsImageCaptureIntent = isImageCaptureIntent();

        LayoutInflater factory = getLayoutInflater();
        ViewGroup preview = findViewById(R.id.camera);
        // right camera control bar
        View vRight = factory.inflate(R.layout.camera_control_right, preview);
        // inflate with a parent attaches the layout to that parent and returns the parent, so this
        // lookup searches the whole camera group.
        View param_setting_btn = vRight.findViewById(R.id.param_set_btn);
        param_setting_btn.setOnClickListener(this);
        mZoomIndex = findViewById(R.id.zoom_index);
        mLastPictureButton = findViewById(R.id.img_view);
        mFocusRectangle = findViewById(R.id.focus_rectangle);
        // initialize the take Pic button
        mTakePictureButton = findViewById(R.id.take_pic_imgbtn);
        mTakePictureButton.setOnShutterButtonListener(this);
        mLastPictureButton.setOnClickListener(this);
        // The same local is reused to point at the frame group, which receives the left control
        // bar.
        preview = findViewById(R.id.frame);
        View vLeft = factory.inflate(R.layout.camera_control_left, preview);
        mTouchTakePicBtn = vLeft.findViewById(R.id.camera_touch_btn);
        mCameraSwitchBtn = vLeft.findViewById(R.id.camera_switch_btn);
        mFlashModeImgBtn = vLeft.findViewById(R.id.camera_flash_mode_btn);
        mFlashModeImgBtn.setOnClickListener(this);
        mTouchTakePicBtn.setOnClickListener(this);
        mCameraSwitchBtn.setOnClickListener(this);
        // The flash dialog's dismiss listener sets the field to null, so onClick builds a new
        // dialog the next time and setOrientationIndicator skips it while none exists.
        mFlashModeChangeDailog = new FlashModeChangeDailog(this);
        mFlashModeChangeDailog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                mFlashModeChangeDailog = null;
            }
        });
        try {
            // join makes the worker thread's write to mStartPreviewFail visible here before it is
            // checked.
            startPreviewThread.join();
            if (mStartPreviewFail) {
                showCameraErrorAndFinish();
            }
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Sets the flash icon from the saved mode and the touch-to-shoot icon from its saved flag; a
     * flash value outside the three constants leaves the icon unchanged.
     */
    private void initPreferenceSetting() {
        if (CameraConfig.getFlashMode(this) == FlashModeChangeDailog.FLASH_ON) {
            mFlashModeImgBtn.setImageResource(R.drawable.ic_camera_flash_on);
        } else if (CameraConfig.getFlashMode(this) == FlashModeChangeDailog.FLASH_AUTO) {
            mFlashModeImgBtn.setImageResource(R.drawable.ic_camera_flash_auto);
        } else if (CameraConfig.getFlashMode(this) == FlashModeChangeDailog.FLASH_OFF) {
            mFlashModeImgBtn.setImageResource(R.drawable.ic_camera_flash_off);
        }
        mTouchTakePicBtn
                .setImageResource(CameraConfig.getTouchScreenTake(this) ? R.drawable.ic_camera_touch_btn_enable
                        : R.drawable.ic_camera_touch_btn_unable);
    }

    private void addIdleHandler() {
        // Looper.myQueue is static, so this returns the queue of the calling thread, which here is
        // the UI thread.
        MessageQueue queue = getMainLooper().myQueue();
        queue.addIdleHandler(new MessageQueue.IdleHandler() {
            public boolean queueIdle() {
                ImageManager.ensureOSXCompatibleFolder();
                // Returning false removes the idle handler, so the folder check runs once per
                // addIdleHandler call, at the first idle moment after first init.
                return false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent m) {
        return super.onTouchEvent(m);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware camera key starts focus and then asks for a snap; if focus is still
        // running, doSnap marks FOCUSING_SNAP_ON_FINISH and the picture is taken from the focus
        // callback.
        if (event.getKeyCode() == KeyEvent.KEYCODE_CAMERA) {
            doFocus(true);
            doSnap();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns without action while pausing or finishing. Otherwise it opens the device if needed,
     * stops any running preview, attaches the surface and pushes all parameters before starting.
     * On success it leaves the activity previewing, with zoom stopped and status IDLE.
     */
    private void startPreview() throws CameraHardwareException {
        if (isPausing || isFinishing()) {
            return;
        }
        ensureCameraDevice();
        if (isPreview) {
            stopPreview();
        }
        setPreviewDisplay(mSurfaceHolder);
        setCameraParameters(UPDATE_PARAM_ALL);
        mFocusMode = mParameters.getFocusMode();
        // A device that reports no focus mode is treated as auto, so the string compares in
        // doFocus and doSnap always have a value.
        if (mFocusMode == null) {
            mFocusMode = Parameters.FOCUS_MODE_AUTO;
        }
        // The move callback is registered only when continuous-picture focus is supported and the
        // platform has the callback type.
        if (isContinueFocusSupport && ApiHelper.HAS_AUTO_FOCUS_MOVE_CALLBACK) {
            Log.i(LOG_TAG, "isContinueFocusSupport");
            updateAutoFocusMoveCallback();
        }
        mCamera.setErrorCallback(mErrorCallback);
        try {
            Log.i(LOG_TAG, "startPreview");
            mCamera.startPreview();
        } catch (Throwable ex) {
            closeCamera();
            throw new RuntimeException("startPreview failed", ex);
        }
        isPreview = true;
        mZoomState = ZOOM_STOPPED;
        mStatus = IDLE;
    }

    private void stopPreview() {
        // This is a no-op when no camera is open or no preview is running, so it can be called
        // freely from teardown paths.
        if (mCamera != null && isPreview) {
            mCamera.stopPreview();
            Log.i(LOG_TAG, "stopPreview");
            isPreview = false;
        }
    }

    private void closeCamera() {
        // Releasing through CameraHolder and clearing mCamera means the next ensureCameraDevice
        // opens the camera again, possibly on a different facing.
        if (mCamera != null) {
            CameraHolder.instance().release();
            mCamera.setZoomChangeListener(null);
            mCamera = null;
            isPreview = false;
        }
    }

    private void ensureCameraDevice() throws CameraHardwareException {
        if (mCamera == null) {
            // Opens the facing saved in CameraConfig, which switchCamera flips before reopening.
            mCamera = CameraHolder.instance().open(CameraConfig.getWhichCamera(this));
        }
    }

    private void setPreviewDisplay(SurfaceHolder holder) {
        try {
            // A failure closes the camera and is rethrown as a RuntimeException.
            mCamera.setPreviewDisplay(holder);
        } catch (Throwable ex) {
            closeCamera();
            throw new RuntimeException("setPreviewDisplay failed", ex);
        }
    }

    private boolean isImageCaptureIntent() {
        // ACTION_IMAGE_CAPTURE launches turn off storing, upload and preview restart after a
        // capture.
        String action = getIntent().getAction();
        return MediaStore.ACTION_IMAGE_CAPTURE.equals(action);
    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        // A callback without a surface is ignored, since nothing can be attached to it.
        if (surfaceholder.getSurface() == null) {
            Log.d(LOG_TAG, "holder.getSurface() == null");
            return;
        }
        // The holder is saved before the open-camera check so that onResume can find a surface
        // even when the camera opens later.
        mSurfaceHolder = surfaceholder;
        if (mCamera == null || isPausing || isFinishing()) {
            return;
        }
        // A preview that is already running on a surface being created only needs its display
        // re-attached; every other case restarts the preview so the new surface and size take
        // effect.
        if (isPreview && surfaceholder.isCreating()) {
            setPreviewDisplay(surfaceholder);
        } else {
            restartPreview();
        }
        if (!isFirstInitialized) {
            // Posting through the handler runs initFirstTime after this callback returns, and
            // onPause can remove the message if the activity pauses first.
            mHandler.sendEmptyMessage(FIRST_TIME_INIT);
        } else {
            initSecondTime();
        }
    }

    public void surfaceCreated(SurfaceHolder surfaceholder) {
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        // The holder is set to null so that onResume does not run init until a new surface arrives
        // through surfaceChanged.
        stopPreview();
        mSurfaceHolder = null;
    }

    @Override
    protected void onPause() {
        // Set first so that camera callbacks arriving during teardown see the pause and skip their
        // work.
        isPausing = true;
        stopPreview();
        closeCamera();
        resetScreenOn();
        // The orientation listener and thumbnail controller exist only after initFirstTime, hence
        // the guard.
        if (isFirstInitialized) {
            mOrientationListener.disable();
            if (!mIsImageCaptureIntent) {
                mThumbController.storeData(ImageManager.getLastImageThumbPath());
            }
        }
        if (mFocusToneGenerator != null) {
            mFocusToneGenerator.release();
            mFocusToneGenerator = null;
        }
        // The capture helper is dropped here and rebuilt in onResume, so a held capture-intent
        // JPEG does not survive a pause.
        mImageCapture.clearLastData();
        mImageCapture = null;
        // Pending restart and init messages are removed because both would touch the camera that
        // was just released.
        mHandler.removeMessages(RESTART_PREVIEW);
        mHandler.removeMessages(FIRST_TIME_INIT);
        super.onPause();
        GKApplication.activityPaused();
    }

    /**
     * Resets capture timing and the zoom index to 0 before the preview starts, so each resume
     * begins unzoomed. Preview start is skipped if it is already running or if the first start in
     * setUpView failed. Init runs here only when a surface is already known; otherwise
     * surfaceChanged starts it.
     */
    protected void onResume() {
        super.onResume();
        isPausing = false;
        mJpegPictureCallbackTime = 0;
        mZoomValue = 0;
        mImageCapture = new ImageCapture();
        if (!isPreview && !mStartPreviewFail) {
            try {
                startPreview();
            } catch (CameraHardwareException e) {
                showCameraErrorAndFinish();
                return;
            }
        }
        if (mSurfaceHolder != null) {
            if (!isFirstInitialized) {
                mHandler.sendEmptyMessage(FIRST_TIME_INIT);
            } else {
                initSecondTime();
            }
        }
        GKApplication.activityResumed();
    }

    /**
     * Every touch or key press restarts the keep-screen-on window.
     */
    public void onUserInteraction() {
        super.onUserInteraction();
        keepScreenOnAwhile();
    }

    private void resetScreenOn() {
        // Removing the pending clear message stops a later timer from touching the flag after it
        // is already off.
        mHandler.removeMessages(CLEAR_SCREEN_DELAY);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void keepScreenOnAwhile() {
        // Removing the old message before posting a new one keeps a single timer: interactions at
        // 0 s and 30 s clear the flag at 90 s, not at 60 s.
        mHandler.removeMessages(CLEAR_SCREEN_DELAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mHandler.sendEmptyMessageDelayed(CLEAR_SCREEN_DELAY, SCREEN_DELAY);
    }

    public void onPreviewFrame(byte[] data, Camera camera) {
    }

    private void viewLastImage() {
        // Nothing opens when no image Uri is known yet; if no app can view it, a toast is shown.
        Uri targetUri = imageUri;
        if (targetUri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setDataAndType(targetUri, "image/*");
            try {
                startActivity(Intent.createChooser(intent, getText(R.string.title_open_image)));

            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, R.string.no_way_to_open_image, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs once until isFirstInitialized is reset, which switchCamera does to rebuild for the
     * other camera. It needs an open camera and mParameters, because initializeZoom reads both.
     */
    private void initFirstTime() {
        if (isFirstInitialized) {
            return;
        }
        mContentResolver = getContentResolver();
        mThumbController = new ThumbnailController(getResources(), mLastPictureButton, mContentResolver);
        mThumbController.loadData(ImageManager.getLastImageThumbPath());
        imageUri = mThumbController.getUri();
        // Any previous listener is disabled before it is replaced, so only one listener reports
        // orientation.
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        mOrientationListener = new OrientationEventListener(this) {
            public void onOrientationChanged(int orientation) {
                // ORIENTATION_UNKNOWN (-1) is passed through unchanged; any other reading is
                // shifted by 90 degrees before rounding, so a sensor reading of 0 is rounded as
                // 90.
                if (orientation != ORIENTATION_UNKNOWN) {
                    orientation += 90;
                }
                orientation = ImageManager.roundOrientation(orientation);
                if (orientation != mLastOrientation) {
                    mLastOrientation = orientation;
                    // In capture-intent mode the new orientation is still stored for the JPEG
                    // rotation, but the icons are not turned.
                    if (!mIsImageCaptureIntent) {
                        setOrientationIndicator(mLastOrientation);
                    }
                }
            }
        };
        mOrientationListener.enable();
        updateFocusIndicator();
        initializeScreenBrightness();
        initializeFocusTone();
        initializeZoom();
        initFlashView();
        initPreferenceSetting();
        isFirstInitialized = true;
        addIdleHandler();
    }

    /**
     * Undoes the pause teardown on a later resume: it re-enables the orientation listener,
     * rebuilds the released tone generator, reattaches the zoom listener to the reopened camera
     * and refreshes the thumbnail.
     */
    private void initSecondTime() {
        mOrientationListener.enable();
        if (mFocusToneGenerator == null) {
            initializeFocusTone();
        }
        mCamera.setZoomChangeListener(mZoomListener);
        if (!mIsImageCaptureIntent) {
            updateThumbnailButton();
        }
    }

    private void initializeFocusTone() {
        // Any previous generator is released before it is replaced; if creation fails the field
        // stays null, and the focus callback checks for null before beeping.
        if (mFocusToneGenerator != null) {
            mFocusToneGenerator.release();
        }
        try {
            mFocusToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, FOCUS_BEEP_VOLUME);
        } catch (Throwable e) {
            mFocusToneGenerator = null;
        }
    }

    private FocusRectangle mFocusRectangle;

    /**
     * Moves the rectangle to the current focus area and draws it from mFocusState;
     * FOCUSING_SNAP_ON_FINISH shows the same start look as FOCUSING.
     */
    private void updateFocusIndicator() {
        // The rectangle is recentred only when the camera takes focus areas; otherwise the stored
        // position is kept.
        if (isFocusAreaSupport) {
            initFocusLoaction();
        }
        if (mFocusRectangle != null) {
            mFocusRectangle.setFoucsLocation(mFocusAreaX, mFocusAreaY, isFocusAreaSupport);
            if (mFocusState == FOCUSING || mFocusState == FOCUSING_SNAP_ON_FINISH) {
                mFocusRectangle.showStart();
            } else if (mFocusState == FOCUS_SUCCESS) {
                mFocusRectangle.showSuccess();
            } else if (mFocusState == FOCUS_FAIL) {
                mFocusRectangle.showFail();
            } else {
                mFocusRectangle.clear();
            }
        }
    }

    private void initializeScreenBrightness() {
        Window win = getWindow();
        // With no saved brightness mode the default argument counts as manual, so the window
        // brightness is only raised when automatic mode is on.
        if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            WindowManager.LayoutParams winParams = win.getAttributes();
            winParams.screenBrightness = DEFAULT_CAMERA_BRIGHTNESS;
            win.setAttributes(winParams);
        }
    }

    private void updateLastImage() {
        // Reads the camera bucket on external storage and takes the entry at count - 1 as the
        // latest; an empty result clears the thumbnail, and the list is closed in both cases.
        IImageList list = ImageManager.makeImageList(mContentResolver, dataLocation(), 1, 1,
                ImageManager.CAMERA_IMAGE_BUCKET_ID);
        int count = list.getCount();
        if (count > 0) {
            IImage image = list.getImageAt(count - 1);
            Uri uri = image.fullSizeImageUri();
            mThumbController.setData(uri, image.miniThumbBitmap());
        } else {
            mThumbController.setData(null, null);
        }
        list.close();
    }

    private void updateThumbnailButton() {
        updateLastImage();
        mThumbController.updateDisplayIfNeeded();
    }

    private static ImageManager.DataLocation dataLocation() {
        return ImageManager.DataLocation.EXTERNAL;
    }

    public void onClick(View v) {
        // Every button click first posts CANCEL_FOCUSED, so any focus in progress or shown result
        // is cleared before the chosen action runs.
        mHandler.sendEmptyMessage(CANCEL_FOCUSED);
        switch (v.getId()) {
            case R.id.camera_switch_btn:
                switchCamera();
                break;
            case R.id.camera_touch_btn:
                switchTakePhotoMode();
                break;
            case R.id.camera_flash_mode_btn:
                // The dialog may have been set to null by its dismiss listener, in which case a
                // new one is built.
                if (mFlashModeChangeDailog != null) {
                    mFlashModeChangeDailog.show();
                } else {
                    mFlashModeChangeDailog = new FlashModeChangeDailog(this);
                    mFlashModeChangeDailog.show();
                }
                break;
            case R.id.img_view:
                viewLastImage();
                break;
            case R.id.param_set_btn:
                showSetParamDialog();
                break;
            default:
                break;
        }

    }

    public void onShutterButtonFocus(ShutterButton b, boolean pressed) {
        // Shutter events are ignored while paused because the camera is already released.
        if (isPausing) {
            return;
        }
        switch (b.getId()) {
            case R.id.take_pic_imgbtn:
                // Pressing starts autofocus and releasing cancels it; a click between the two
                // turns into a deferred snap through doSnap.
                doFocus(pressed);
                break;
        }
    }

    public void onShutterButtonClick(ShutterButton b) {
        if (isPausing) {
            return;
        }
        switch (b.getId()) {
            case R.id.take_pic_imgbtn:
                doSnap();
                break;
        }
    }

    private void doFocus(boolean pressed) {
        // In infinity focus mode there is nothing to focus, so neither press nor release changes
        // the focus state.
        if (mFocusMode.equals(Parameters.FOCUS_MODE_INFINITY)) {
            return;
        }
        if (pressed) {
            autoFocus();
        } else {
            cancelAutoFocus();
        }
    }

    private void autoFocus() {
        // Focus starts only when the camera is idle and previewing; the state and indicator are
        // set before mCamera.autoFocus so the callback finds FOCUSING.
        if (canTakePicture()) {
            mFocusStartTime = System.currentTimeMillis();
            mFocusState = FOCUSING;
            updateFocusIndicator();
            mCamera.autoFocus(mAutoFocusCallback);
        }
    }

    private void cancelAutoFocus() {
        // The camera is told to cancel only in states where an autoFocus call was made.
        if (mFocusState == FOCUSING || mFocusState == FOCUS_SUCCESS || mFocusState == FOCUS_FAIL) {
            if (mCamera != null) {
                mCamera.cancelAutoFocus();
            }
        }
        // A pending snap survives release: press, click, then release leaves
        // FOCUSING_SNAP_ON_FINISH, so the focus callback still takes the picture.
        if (mFocusState != FOCUSING_SNAP_ON_FINISH) {
            clearFocusState();
        }
    }

    private void clearFocusState() {
        mFocusState = FOCUS_NOT_STARTED;
        updateFocusIndicator();
    }

    private void doSnap() {
        // Infinity mode or a finished focus, success or fail, snaps at once; a focus still running
        // defers the snap to its callback. With no focus started, or a snap already pending,
        // nothing happens, so outside infinity mode a click needs a prior press.
        if (mFocusMode.equals(Parameters.FOCUS_MODE_INFINITY) || mFocusState == FOCUS_SUCCESS
                || mFocusState == FOCUS_FAIL) {
            mImageCapture.onSnap();
        } else if (mFocusState == FOCUSING) {
            mFocusState = FOCUSING_SNAP_ON_FINISH;
        } else if (mFocusState == FOCUS_NOT_STARTED) {
            return;
        }
    }

    /**
     * Builds a settings menu plus two list dialogs, one for picture size and one for white
     * balance. Tapping a menu row closes the menu and opens its list. Picking an item saves it in
     * CameraConfig and reapplies every camera parameter at once.
     */
    private void showSetParamDialog() {
        View vSet = LayoutInflater.from(this).inflate(R.layout.camera_setting_menu, null);
        TextView tvSize = vSet.findViewById(R.id.setting_size_tv);
        tvSize.setText(CameraConfig.getPictureSize(this));
        TextView tvWhiteBalance = vSet.findViewById(R.id.setting_whitebalance_tv);
        tvWhiteBalance.setText(UtilCamera.getString(this, "pref_camera_whitebalance_entry",
                CameraConfig.getWhiteBalance(this)));

        final AlertDialog settingDialog = new AlertDialog.Builder(this).setView(vSet).create();
        settingDialog.show();
        final View vQualitySetting = LayoutInflater.from(this).inflate(R.layout.camera_setting_list_view, null);
        TextView tvSettingTitle = vQualitySetting.findViewById(R.id.setting_title_tv);
        tvSettingTitle.setText((R.string.storage_camera_photo_quality));
        final View vWhiteBalance = LayoutInflater.from(this).inflate(R.layout.camera_setting_list_view, null);
        final AlertDialog whiteBalanceDailog = new AlertDialog.Builder(this).setView(vWhiteBalance).create();
        TextView tvWhiteBanceTitle = vWhiteBalance.findViewById(R.id.setting_title_tv);
        tvWhiteBanceTitle.setText((R.string.storage_camera_whitebalance));
        // The white balance row is shown only when setCameraParameters found the saved value
        // supported.
        if (mSupportWhiteBalance != null) {
            ListView lvWhiteBalance = vWhiteBalance.findViewById(R.id.setting_list);
            lvWhiteBalance.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, UtilCamera
                    .swtichStringList(this, mSupportWhiteBalance, "pref_camera_whitebalance_entry")));
            vSet.findViewById(R.id.settting_item_whitebalance_ll).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    settingDialog.dismiss();
                    whiteBalanceDailog.show();
                }
            });
            lvWhiteBalance.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
                    whiteBalanceDailog.dismiss();
                    // The tapped position indexes the raw supported list, while the adapter shows
                    // labels converted from that same list.
                    CameraConfig.saveWhiteBalance(CameraActivity.this, mSupportWhiteBalance.get(position));
                    setCameraParameters(UPDATE_PARAM_ALL);
                }
            });

        } else {
            vSet.findViewById(R.id.settting_item_whitebalance_ll).setVisibility(View.GONE);
        }

        final AlertDialog qualityListDialog = new AlertDialog.Builder(this).setView(vQualitySetting).create();
        ListView lv = vQualitySetting.findViewById(R.id.setting_list);
        // The size list comes from the last setCameraParameters call, and a tap saves the label at
        // the tapped position.
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mSupportSizeString));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
                qualityListDialog.dismiss();
                CameraConfig.savePictureSize(CameraActivity.this, mSupportSizeString.get(position));
                setCameraParameters(UPDATE_PARAM_ALL);
            }
        });

        vSet.findViewById(R.id.settting_item_quality_ll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                settingDialog.dismiss();
                qualityListDialog.show();
            }
        });
    }

    private boolean loadCameraFlashInfo() {
        // Flash counts as available only for the back camera, and only when the system lists the
        // camera flash feature.
        boolean isFlashSupport = false;
        PackageManager packageManager = getPackageManager();
        FeatureInfo[] featuresList = packageManager.getSystemAvailableFeatures();
        if (CameraConfig.getWhichCamera(this) == Camera.CameraInfo.CAMERA_FACING_BACK) {
            for (FeatureInfo f : featuresList) {
                if (PackageManager.FEATURE_CAMERA_FLASH.equals(f.name)) {
                    isFlashSupport = true;
                }
            }
        }
        return isFlashSupport;
    }

    private void setOrientationIndicator(int degrees) {
        // Each lookup is cast to RotateImageView, so these ids must be RotateImageView views in
        // the layouts or the cast fails at runtime.
        RotateImageView mImg = findViewById(R.id.img_view);
        mImg.setDegree(degrees);
        RotateImageView mParamSet = findViewById(R.id.param_set_btn);
        mParamSet.setDegree(degrees);
        RotateImageView mFlash = findViewById(R.id.camera_flash_mode_btn);
        mFlash.setDegree(degrees);
        RotateImageView mTouch = findViewById(R.id.camera_touch_btn);
        mTouch.setDegree(degrees);
        RotateImageView mCameraSwitch = findViewById(R.id.camera_switch_btn);
        mCameraSwitch.setDegree(degrees);
        // The flash dialog's buttons are turned only while the dialog object exists.
        if (mFlashModeChangeDailog != null) {
            mFlashModeChangeDailog.setViewDegree(degrees);
        }
    }

    /**
     * Collects update bits and applies them only when the camera is idle. While busy it retries
     * every second, keeping at most one pending message. For example, a pinch during focusing
     * holds bit 2 and applies zoom once focus clears. With no camera open the bits are discarded.
     */
    private void setCameraParametersWhenIdle(int additionalUpdateSet) {
        mUpdateSet |= additionalUpdateSet;
        if (mCamera == null) {
            mUpdateSet = 0;
            return;
        }
        if (isCameraIdle()) {
            setCameraParameters(mUpdateSet);
            mUpdateSet = 0;
        } else {
            if (!mHandler.hasMessages(SET_CAMERA_PARAMETERS_WHEN_IDLE)) {
                mHandler.sendEmptyMessageDelayed(SET_CAMERA_PARAMETERS_WHEN_IDLE, 1000);
            }
        }
    }

    private void showCameraErrorAndFinish() {
        Resources ress = getResources();
        UtilCamera.showFatalErrorAndFinish(CameraActivity.this,
                ress.getString(R.string.storage_camera_error_title),
                ress.getString(R.string.storage_cannot_connect_camera));
    }

    /**
     * Only a media server death is recorded, in the static flag; all other error codes are
     * ignored.
     */
    private static final class ErrorCallback implements android.hardware.Camera.ErrorCallback {
        public void onError(int error, android.hardware.Camera camera) {
            if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                mMediaServerDied = true;
            }
        }
    }

    /**
     * Keeps mParameters' zoom index in step with smooth-zoom progress. When a smooth zoom stops
     * short of mTargetZoomValue while zooming is still active, it starts another smooth zoom
     * toward that target.
     */
    private final class ZoomListener implements android.hardware.Camera.OnZoomChangeListener {
        public void onZoomChange(int value, boolean stopped, android.hardware.Camera camera) {
            mZoomValue = value;
            mParameters.setZoom(mZoomValue);
            if (stopped && mZoomState != ZOOM_STOPPED) {
                if (value != mTargetZoomValue) {
                    mCamera.startSmoothZoom(mTargetZoomValue);
                    mZoomState = ZOOM_START;
                } else {
                    mZoomState = ZOOM_STOPPED;
                }
            }
        }
    }

    /**
     * Hardware failures end in the fatal error dialog; the RuntimeExceptions that startPreview
     * throws propagate to the caller.
     */
    private void restartPreview() {
        try {
            startPreview();
        } catch (CameraHardwareException e) {
            showCameraErrorAndFinish();
            return;
        }
    }

    @SuppressWarnings("deprecation")
    private void setCameraParameters(int updateSet) {
        // Starts from a fresh camera snapshot, so any edits made earlier to the old mParameters
        // and not yet sent are replaced.
        mParameters = mCamera.getParameters();
        if ((updateSet & UPDATE_PARAM_INITIALIZE) != 0) {
            updateCameraParametersInitialize();
        }
        if ((updateSet & UPDATE_PARAM_ZOOM) != 0) {
            updateCameraParametersZoom();
        }
        // Flash support is checked again on every call because the active camera may have switched
        // facing.
        isFlashSupport = loadCameraFlashInfo();
        if (isFlashSupport) {
            updateFlashModeParam();
        }
        isFocusAreaSupport = UtilCamera.isFocusAreaSupported(mParameters);
        isMeteringAreaSupport = UtilCamera.isMeteringAreaSupported(mParameters);
        String pictureQuality = CameraConfig.getPictureSize(this);
        // With no saved size, CameraConfig picks the first size itself; otherwise the saved label
        // is matched against the supported sizes.
        if (pictureQuality == null) {
            CameraConfig.initialCameraPictureSize(this, mParameters);
        } else {
            List<Size> supported = mParameters.getSupportedPictureSizes();
            CameraConfig.setCameraPictureSize(pictureQuality, supported, mParameters);
        }
        Size size = mParameters.getPictureSize();
        PreviewFrameLayout frameLayout = findViewById(R.id.frame_layout);
        // The preview frame takes the picture's aspect ratio; for example, 3264x2448 gives 1.333.
        frameLayout.setAspectRatio((double) size.width / size.height);
        List<Size> sizes = mParameters.getSupportedPreviewSizes();
        // The preview size is matched to the picture ratio so the preview frames what will be
        // captured; when no sizes are listed, the previous preview size is kept.
        Size optimalSize = getOptimalPreviewSize(sizes, (double) size.width / size.height);
        if (optimalSize != null) {
            mParameters.setPreviewSize(optimalSize.width, optimalSize.height);
            mPreviewWidth = optimalSize.width;
            mPreviewHeight = optimalSize.height;
            DebugFlag.logInfo(LOG_TAG, mPreviewWidth + ":" + mPreviewHeight);
        }
        if (mParameters.getSupportedFocusModes() != null) {
            // Only records whether continuous-picture focus is available; this method never sets
            // the focus mode.
            isContinueFocusSupport = mParameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        mSupportPictureSize = mParameters.getSupportedPictureSizes();
        mSupportSizeString = CameraConfig.sizeListToStringList(this.mSupportPictureSize, this);

        String whiteBalance = CameraConfig.getWhiteBalance(this);
        // An unsupported saved white balance leaves both the camera setting and
        // mSupportWhiteBalance unchanged.
        if (UtilCamera.isSupported(whiteBalance, mParameters.getSupportedWhiteBalance())) {
            mParameters.setWhiteBalance(whiteBalance);
            mSupportWhiteBalance = mParameters.getSupportedWhiteBalance();
        }
        // All edits reach the driver in this single call.
        mCamera.setParameters(mParameters);
    }

    /**
     * Centres the focus rectangle in the preview view whenever the view size changes. For example,
     * with a 1280x720 view and a 200x200 rectangle, the corner lands at (540, 260).
     */
    private void initFocusLoaction() {
        SurfaceView view = findViewById(R.id.camera_preview);
        int width = view.getWidth();
        int height = view.getHeight();
        Resources res = getResources();
        if (mFrameWidth != width || mFrameHeight != height) {
            mFocusAreaX = (width - res.getDimensionPixelSize(R.dimen.focus_rect_width)) / 2;
            mFocusAreaY = (height - res.getDimensionPixelSize(R.dimen.focus_rect_height)) / 2;
            mFrameWidth = width;
            mFrameHeight = height;
        }
    }

    @SuppressWarnings("deprecation")
    private boolean hasFrontCamera() {
        boolean flag = false;
        // Camera.getNumberOfCameras first appeared in API 9, so the Froyo build reports no front
        // camera; any device with more than one camera counts as having one.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
            flag = false;
        } else {
            flag = Camera.getNumberOfCameras() > 1;
        }
        return flag;
    }

    private void switchCamera() {
        if (hasFrontCamera()) {

            // Flips the saved facing between back and front; any other stored value is left alone.
            switch (CameraConfig.getWhichCamera(this)) {
                case Camera.CameraInfo.CAMERA_FACING_BACK:
                    CameraConfig.saveWhichCamera(this, Camera.CameraInfo.CAMERA_FACING_FRONT);
                    break;
                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    CameraConfig.saveWhichCamera(this, Camera.CameraInfo.CAMERA_FACING_BACK);
                    break;
            }
            // The flag is reset and FIRST_TIME_INIT posted so init reruns for the new camera; the
            // handler runs it after this method returns, by which point restartPreview has opened
            // the other camera.
            isFirstInitialized = false;
            mHandler.sendEmptyMessage(FIRST_TIME_INIT);
            stopPreview();
            closeCamera();
            restartPreview();
            Log.i(LOG_TAG, "" + CameraConfig.getWhichCamera(this));
        } else {
            Toast.makeText(this, R.string.unsupport_function, Toast.LENGTH_SHORT).show();
        }
    }

    private void switchTakePhotoMode() {
        // Toggles the saved touch-to-shoot flag, then reads it back to pick the toast and icon.
        CameraConfig.saveTouchScreenTake(this, !CameraConfig.getTouchScreenTake(this));
        if (CameraConfig.getTouchScreenTake(this)) {
            Toast.makeText(this, R.string.on_touch_take_pic, Toast.LENGTH_SHORT).show();
            mTouchTakePicBtn.setImageResource(R.drawable.ic_camera_touch_btn_enable);
        } else {
            Toast.makeText(this, R.string.off_touch_take_pic, Toast.LENGTH_SHORT).show();
            mTouchTakePicBtn.setImageResource(R.drawable.ic_camera_touch_btn_unable);
        }
    }

    private void updateFlashModeParam() {
        // A saved mode outside the three constants leaves the camera's flash mode unchanged.
        switch (CameraConfig.getFlashMode(this)) {
            case FlashModeChangeDailog.FLASH_AUTO:
                mParameters.setFlashMode(Parameters.FLASH_MODE_AUTO);
                break;
            case FlashModeChangeDailog.FLASH_ON:
                mParameters.setFlashMode(Parameters.FLASH_MODE_ON);
                break;
            case FlashModeChangeDailog.FLASH_OFF:
                mParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                break;
            default:
                break;
        }
    }

    private void updateCameraParametersZoom() {
        // The stored mZoomValue is sent only to cameras that report zoom support.
        if (mParameters.isZoomSupported()) {
            mParameters.setZoom(mZoomValue);
        }
    }

    private void updateCameraParametersInitialize() {
        // Picks the highest supported preview frame rate; this is skipped when the camera lists
        // none.
        List<Integer> frameRates = mParameters.getSupportedPreviewFrameRates();
        if (frameRates != null) {
            Integer max = Collections.max(frameRates);
            mParameters.setPreviewFrameRate(max);
        }
    }

    private void initFlashView() {
        // The flash button follows the flash check made for the current camera in
        // setCameraParameters.
        mFlashModeImgBtn.setVisibility(isFlashSupport ? View.VISIBLE : View.GONE);
    }

    private void initializeZoom() {
        // Both gesture detectors, including tap-to-focus, are created only here, so on a camera
        // without zoom they stay null.
        if (!mParameters.isZoomSupported()) {
            return;
        }
        mParameters = mCamera.getParameters();
        mZoomMax = mParameters.getMaxZoom();
        mZoomRatios = mParameters.getZoomRatios();
        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {

            public boolean onScale(ScaleGestureDetector detector) {
                // Each scale event moves the zoom index by one step: spreading raises it, pinching
                // lowers it, and it stays within 0 to mZoomMax. With mZoomMax 30, a spread at 30
                // keeps it at 30.
                if (mZoomValue >= 0 && mZoomValue <= mZoomMax) {
                    if (detector.getPreviousSpan() < detector.getCurrentSpan()) {
                        if (mZoomValue != mZoomMax) {
                            mZoomValue++;
                        }
                    } else if (detector.getPreviousSpan() > detector.getCurrentSpan()) {
                        if (mZoomValue != 0) {
                            mZoomValue--;
                        }
                    }
                }
                // Zoom goes through the idle check, so pinching during focus or capture is applied
                // later.
                setCameraParametersWhenIdle(UPDATE_PARAM_ZOOM);
                // The label reads the index held in mParameters, so it shows the last zoom
                // actually applied.
                mZoomIndex.setText(getZoomValue(mZoomRatios.get(mParameters.getZoom())));
                return true;
            }

            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Starting a pinch shows the zoom label and cancels any focus.
                mZoomState = ZOOM_START;
                mZoomIndex.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessage(CANCEL_FOCUSED);
                return true;
            }

            public void onScaleEnd(ScaleGestureDetector detector) {
                mZoomState = ZOOM_STOPPED;
                mZoomIndex.setVisibility(View.GONE);
            }
        });
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // In touch-to-shoot mode a tap focuses on the tapped point and snaps once focus
                // completes. Otherwise it drops the current focus, refocuses on the tapped point
                // and clears the result after 2.5 seconds.
                if (CameraConfig.getTouchScreenTake(CameraActivity.this)) {
                    setfocusArea((int) e.getX(), (int) e.getY());
                    doFocus(true);
                    doSnap();
                } else {
                    doFocus(false);
                    setfocusArea((int) e.getX(), (int) e.getY());
                    doFocus(true);
                    mHandler.sendEmptyMessageDelayed(CANCEL_FOCUSED, 2500);
                }
                return super.onSingleTapConfirmed(e);
            }
        });
        // Attaches the listener that tracks smooth-zoom progress.
        mCamera.setZoomChangeListener(mZoomListener);
    }

    // Formats a zoom ratio given in hundredths (e.g. 150) as "1.5x".
    public String getZoomValue(int value) {
        // Integer division drops the extra digits, so 125 gives 12 tenths and shows "1.2x", and
        // 100 shows "1.0x".
        int tenths = value / 10;
        int whole = tenths / 10;
        int fraction = tenths % 10;
        String str = whole + "." + fraction + "x";
        return str;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setfocusArea(int x, int y) {
        // The view size is only known after initFocusLoaction has run; until then a tap is
        // ignored.
        if (mFrameWidth == 0 || mFrameHeight == 0) {
            return;
        }
        int focusWidth = getResources().getDimensionPixelSize(R.dimen.focus_rect_width);
        int focusHeigth = getResources().getDimensionPixelSize(R.dimen.focus_rect_height);
        // Clamping keeps the whole rectangle inside the view, so the mapped edges stay within
        // -1000 to 1000.
        int xx = UtilCamera.clamp(x - focusWidth / 2, 0, mFrameWidth - focusWidth);
        int yy = UtilCamera.clamp(y - focusHeigth / 2, 0, mFrameHeight - focusHeigth);

        Rect rect = new Rect(xx * 2000 / mFrameWidth - 1000, yy * 2000 / mFrameHeight - 1000,
                (xx + focusWidth) * 2000 / mFrameWidth - 1000, (yy + focusHeigth) * 2000 / mFrameHeight - 1000);
        if (isMeteringAreaSupport) {
            List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
            // A single area with weight 1 makes the tapped rectangle the only region used.
            meteringAreas.add(new Camera.Area(rect, 1));
            mParameters.setMeteringAreas(meteringAreas);
        }
        if (isFocusAreaSupport) {
            List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
            focusAreas.add(new Camera.Area(rect, 1));
            mParameters.setFocusAreas(focusAreas);
        }
        // A driver that rejects the areas throws a RuntimeException, which is ignored here; the
        // on-screen rectangle still moves to the tap.
        try {
            mCamera.setParameters(mParameters);
        } catch (RuntimeException e) {

        }
        mFocusAreaX = xx;
        mFocusAreaY = yy;
        mFocusRectangle.setFoucsLocation(xx, yy, isFocusAreaSupport);
    }

    private final class AutoFocusCallback implements android.hardware.Camera.AutoFocusCallback {
        /**
         * Records how long focusing took. A deferred snap turns the result into success or fail
         * and takes the picture. A plain focus beeps and stores the result. A focus that was
         * already cancelled (NOT_STARTED) leaves the state unchanged.
         */
        public void onAutoFocus(boolean focused, android.hardware.Camera camera) {
            mFocusCallbackTime = System.currentTimeMillis();
            mAutoFocusTime = mFocusCallbackTime - mFocusStartTime;
            if (mFocusState == FOCUSING_SNAP_ON_FINISH) {
                if (focused) {
                    mFocusState = FOCUS_SUCCESS;
                } else {
                    mFocusState = FOCUS_FAIL;
                }
                mImageCapture.onSnap();
            } else if (mFocusState == FOCUSING) {
                ToneGenerator tg = mFocusToneGenerator;
                if (tg != null) {
                    tg.startTone(ToneGenerator.TONE_PROP_BEEP2);
                }
                if (focused) {
                    mFocusState = FOCUS_SUCCESS;
                } else {
                    mFocusState = FOCUS_FAIL;
                }
            } else if (mFocusState == FOCUS_NOT_STARTED) {
            }
            updateFocusIndicator();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private final class AutoFocusMoveCallback implements android.hardware.Camera.AutoFocusMoveCallback {
        @Override
        public void onAutoFocusMoving(boolean start, android.hardware.Camera camera) {
            Log.i(LOG_TAG, "moving:" + start);
            if (mFocusState == FOCUS_NOT_STARTED) {
                if (start) {
                    doFocus(false);
                } else {
                    doFocus(true);
                }
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateAutoFocusMoveCallback() {
        if (mParameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            mCamera.setAutoFocusMoveCallback((AutoFocusMoveCallback) mAutoFocusMoveCallback);
        } else {
            mCamera.setAutoFocusMoveCallback(null);
        }
    }

    /**
     * A three-button dialog for the flash mode. A press saves one of the constants below to
     * CameraConfig, updates the toolbar icon and reapplies all camera parameters so the new flash
     * mode reaches the driver.
     */
    private final class FlashModeChangeDailog extends android.app.AlertDialog implements View.OnClickListener {
        /**
         * The values are stored in CameraConfig and compared against in updateFlashModeParam and
         * initPreferenceSetting.
         */
        private static final int FLASH_AUTO = 0;
        private static final int FLASH_ON = 1;
        private static final int FLASH_OFF = 2;
        private View mView;

        public FlashModeChangeDailog(Context context) {
            super(context);
            mView = LayoutInflater.from(context).inflate(R.layout.flash_mode_menu, null);
            setView(mView);
            mView.findViewById(R.id.btn_flash_auto).setOnClickListener(this);
            mView.findViewById(R.id.btn_flash_off).setOnClickListener(this);
            mView.findViewById(R.id.btn_flash_on).setOnClickListener(this);
        }

        public void setViewDegree(final int degree) {
            RotateImageView view = mView.findViewById(R.id.btn_flash_auto);
            view.setDegree(degree);
            view = mView.findViewById(R.id.btn_flash_off);
            view.setDegree(degree);
            view = mView.findViewById(R.id.btn_flash_on);
            view.setDegree(degree);
        }

        public void onClick(View v) {
            // Dismissing first also fires the activity's dismiss listener, which sets the
            // activity's dialog field to null.
            dismiss();
            switch (v.getId()) {
                case R.id.btn_flash_auto:
                    CameraConfig.saveFlashMode(CameraActivity.this, FLASH_AUTO);
                    mFlashModeImgBtn.setImageResource(R.drawable.ic_camera_flash_auto);
                    break;
                case R.id.btn_flash_on:
                    CameraConfig.saveFlashMode(CameraActivity.this, FLASH_ON);
                    mFlashModeImgBtn.setImageResource(R.drawable.ic_camera_flash_on);
                    break;
                case R.id.btn_flash_off:
                    CameraConfig.saveFlashMode(CameraActivity.this, FLASH_OFF);
                    mFlashModeImgBtn.setImageResource(R.drawable.ic_camera_flash_off);
                    break;
                default:
                    break;
            }
            setCameraParameters(UPDATE_PARAM_ALL);
        }
    }

    public boolean dispatchTouchEvent(MotionEvent m) {
        return super.dispatchTouchEvent(m) || mScaleGestureDetector == null || mGestureDetector == null
                || (mScaleGestureDetector.onTouchEvent(m) && mGestureDetector.onTouchEvent(m));
    }

    /**
     * Created during field initialisation on the activity's thread, so every posted message runs
     * on the UI thread alongside the lifecycle methods.
     */
    private class MainHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FIRST_TIME_INIT:
                    initFirstTime();
                    break;
                case RESTART_PREVIEW:
                    restartPreview();
                    // The JPEG callback time is still set only when the restart was deferred; the
                    // finish time then counts from that callback to the end of the restart.
                    if (mJpegPictureCallbackTime != 0) {
                        long now = System.currentTimeMillis();
                        mJpegCallbackFinishTime = now - mJpegPictureCallbackTime;
                        mJpegPictureCallbackTime = 0;
                    }
                    break;
                case CLEAR_SCREEN_DELAY:
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case SET_CAMERA_PARAMETERS_WHEN_IDLE:
                    // Passing 0 adds no bits, so the retry applies whatever mUpdateSet has
                    // collected.
                    setCameraParametersWhenIdle(0);
                    break;
                case CANCEL_FOCUSED:
                    doFocus(false);
                    break;
                case TOAST_UPLOADING_MESSAGE:
                    Toast.makeText(CameraActivity.this, R.string.photo_is_uploading, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    private void removeMessages() {
        // Only pending CANCEL_FOCUSED messages are removed on destroy.
        mHandler.removeMessages(CANCEL_FOCUSED);
    }

    private boolean isCameraIdle() {
        // Idle means no snapshot in progress and no focus started, shown or pending.
        return mStatus == IDLE && mFocusState == FOCUS_NOT_STARTED;
    }

    private boolean canTakePicture() {
        return isCameraIdle() && isPreview;
    }

    /**
     * Null until onResume builds it and again after onPause, so captures only happen between those
     * two.
     */
    private ImageCapture mImageCapture = null;
    private boolean mIsImageCaptureIntent;
    private long mCaptureStartTime;
    private long mRawPictureCallbackTime;
    private long mShutterCallbackTime;
    private long mPostViewPictureCallbackTime;
    private long mJpegPictureCallbackTime;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * A single instance serves every autoFocus call; it reads the activity's state fields when the
     * result arrives.
     */
    private AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
    private final ShutterCallback mShutterCallback = new ShutterCallback();
    private final RawPictureCallback mRawPictureCallback = new RawPictureCallback();
    private final PostViewPictureCallback mPostViewPictureCallback = new PostViewPictureCallback();
    private final Handler mHandler = new MainHandler();

    private final class ShutterCallback implements android.hardware.Camera.ShutterCallback {
        /**
         * The shutter marks the end of focus use for this shot, so the focus state is cleared;
         * mStatus stays SNAPSHOT_IN_PROGRESS until the preview restarts.
         */
        public void onShutter() {
            mShutterCallbackTime = System.currentTimeMillis();
            mShutterLag = mShutterCallbackTime - mCaptureStartTime;
            Log.i(LOG_TAG, "mShutterLag = " + mShutterLag + "ms");
            clearFocusState();
        }
    }

    private final class PostViewPictureCallback implements android.hardware.Camera.PictureCallback {
        /**
         * A non-zero time here tells the JPEG callback that a post-view frame arrived, since
         * onSnap resets it to 0.
         */
        public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
            mPostViewPictureCallbackTime = System.currentTimeMillis();
            Log.i(LOG_TAG, "mShutterToPostViewCallbackTime = "
                    + (mPostViewPictureCallbackTime - mShutterCallbackTime) + "ms");
        }
    }

    private final class RawPictureCallback implements android.hardware.Camera.PictureCallback {
        /**
         * The raw callback time is the fallback split point when no post-view callback came.
         */
        public void onPictureTaken(byte[] rawData, android.hardware.Camera camera) {
            mRawPictureCallbackTime = System.currentTimeMillis();
            Log.i(LOG_TAG, "mShutterToRawCallbackTime = " + (mRawPictureCallbackTime - mShutterCallbackTime) + "ms");
        }
    }

    private void setLastPictureThumb(byte[] data, int degree, Uri uri) {
        // An inSampleSize of 16 shrinks each side sixteenfold, so a 4000x3000 JPEG decodes to
        // about 250x187 before it is rotated by the stored degree.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 16;
        Bitmap lastPictureThumb = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        lastPictureThumb = UtilCamera.rotate(lastPictureThumb, degree);
        mThumbController.setData(uri, lastPictureThumb);
    }

    private String createName(long dateTaken) {
        Date date = new Date(dateTaken);
        // The file title is the capture time formatted with the pattern from the
        // image_file_name_format string resource.
        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.image_file_name_format));
        return dateFormat.format(date);
    }

    /**
     * Handles one snapshot at a time: onSnap, initiate and capture call takePicture, and
     * JpegPictureCallback hands the bytes back to storeImage.
     */
    private class ImageCapture {

        /**
         * In capture-intent mode the JPEG bytes are kept here instead of being written to storage.
         */
        byte[] mCaptureOnlyData;
        private Uri mLastContentUri;

        /**
         * Adds the JPEG to the media store and posts its upload, then returns the rotation that
         * ImageManager reports through the one-element array. On any exception it logs, shows a
         * toast and returns 0, with mLastContentUri left null.
         */
        private int storeImage(byte[] data, Location loc) {
            int degree = 0;
            mLastContentUri = null;
            try {
                long dateTaken = System.currentTimeMillis();
                String title = createName(dateTaken);
                String filename = title + ".jpg";
                int[] degrees = new int[1];
                mLastContentUri = ImageManager.addImage(mContentResolver, title, dateTaken, loc,
                        ImageManager.CAMERA_IMAGE_BUCKET_NAME, filename, null, data, degrees);
                imageUri = mLastContentUri;
                Handler handler = new Handler(Looper.getMainLooper());
                // Posting defers the upload and toast until the current callback returns;
                // uploadFile reads imageUri at that point.
                handler.post(new Runnable() {
                    public void run() {
                        uploadFile(imageUri);
                        mHandler.sendEmptyMessage(TOAST_UPLOADING_MESSAGE);
                    }
                });
                degree = degrees[0];

            } catch (Exception e) {
                Log.e(LOG_TAG, "storeImage failed", e);
                Toast.makeText(CameraActivity.this, R.string.tip_save_with_exception, Toast.LENGTH_SHORT).show();
            }
            return degree;
        }

        public void storeImage(final byte[] data, Camera camera, Location loc) {
            // A capture-intent launch only holds the bytes. Otherwise a failed save (null Uri)
            // stops before the broadcast and thumbnail update.
            if (mIsImageCaptureIntent) {
                mCaptureOnlyData = data;
                return;
            } else {
                int degree = storeImage(data, loc);
                if (mLastContentUri == null) {
                    return;
                }
                sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", mLastContentUri));
                setLastPictureThumb(data, degree, mImageCapture.getLastCaptureUri());
                mThumbController.updateDisplayIfNeeded();
            }
        }

        public void uploadFile(Uri uri) {
            String path = mUploadPath;
            int mountId = mMountId;

            // The pool manager is resumed when its status is true, then the upload is queued with
            // the mount id and path from the launching intent.
            if (GKApplication.getInstance().getPoolManagerStatus()) {
                GKApplication.getInstance().resumePoolManager();
            }
            HttpEngine.getInstance().uploadFile(mountId, path, uri, 0);
        }

        public void initiate() {
            // Without an open camera nothing is captured.
            if (mCamera != null) {
                capture();
            }
        }

        public Uri getLastCaptureUri() {
            return mLastContentUri;
        }

        private void capture() {
            mCaptureOnlyData = null;
            // The JPEG rotation follows the last rounded orientation, and this setParameters also
            // sends any other pending edits in mParameters.
            mParameters.setRotation(mLastOrientation);
            mCamera.setParameters(mParameters);
            mCamera.takePicture(mShutterCallback, mRawPictureCallback, mPostViewPictureCallback,
                    new JpegPictureCallback(null));
            // takePicture ends the preview, so the flag is cleared here and the JPEG callback
            // schedules the restart.
            isPreview = false;
        }

        public void onSnap() {
            // Refused while paused or while an earlier snapshot is pending, so repeated clicks
            // take one picture.
            if (isPausing || mStatus == SNAPSHOT_IN_PROGRESS) {
                return;
            }
            mCaptureStartTime = System.currentTimeMillis();
            // Reset so that the JPEG callback can tell whether a post-view frame arrived for this
            // shot.
            mPostViewPictureCallbackTime = 0;
            mStatus = SNAPSHOT_IN_PROGRESS;
            mImageCapture.initiate();
        }

        private void clearLastData() {
            mCaptureOnlyData = null;
        }
    }

    private final class JpegPictureCallback implements android.hardware.Camera.PictureCallback {
        Location mLocation;

        public JpegPictureCallback(Location loc) {
            mLocation = loc;
        }

        /**
         * Computes the timing splits, then schedules the preview restart for 1200 ms after the
         * picture-displayed point. For example, 300 ms from display to JPEG waits another 900 ms,
         * and 1500 ms restarts at once. Capture-intent launches get no restart here.
         */
        public void onPictureTaken(byte[] jpegData, android.hardware.Camera camera) {
            if (isPausing) {
                return;
            }
            mJpegPictureCallbackTime = System.currentTimeMillis();
            // Without a post-view callback the raw callback time is used as the displayed moment.
            if (mPostViewPictureCallbackTime != 0) {
                mShutterToPictureDisplayedTime = mPostViewPictureCallbackTime - mShutterCallbackTime;
                mPictureDisplayedToJpegCallbackTime = mJpegPictureCallbackTime - mPostViewPictureCallbackTime;
            } else {
                mShutterToPictureDisplayedTime = mRawPictureCallbackTime - mShutterCallbackTime;
                mPictureDisplayedToJpegCallbackTime = mJpegPictureCallbackTime - mRawPictureCallbackTime;
            }
            if (!mIsImageCaptureIntent) {
                long delay = 1200 - mPictureDisplayedToJpegCallbackTime;
                if (delay < 0) {
                    restartPreview();
                } else {
                    mHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, delay);
                }
            }
            // Storage runs after the restart is scheduled, so a deferred restart waits out the
            // remaining delay while the image is stored.
            mImageCapture.storeImage(jpegData, camera, mLocation);

            // With no restart pending (immediate restart or capture-intent mode), the JPEG
            // handling time is recorded here; otherwise the RESTART_PREVIEW handler records it.
            if (!mHandler.hasMessages(RESTART_PREVIEW)) {
                long now = System.currentTimeMillis();
                mJpegCallbackFinishTime = now - mJpegPictureCallbackTime;
                mJpegPictureCallbackTime = 0;
            }
        }
    }

    /**
     * Current zoom index, from 0 to mZoomMax; it is reset to 0 in onResume and sent to the camera
     * by updateCameraParametersZoom.
     */
    private int mZoomValue;

    /**
     * First pass keeps sizes whose aspect ratio is within 0.05 of the target and picks the height
     * closest to the display's shorter side. If none qualify, the second pass ignores the ratio.
     * For example, with target 1.333 and a 1920x1080 display, 1440x1080 beats 640x480, and
     * 1920x1080 is skipped. A null or empty list returns null.
     */
    private Size getOptimalPreviewSize(List<Size> sizes, double targetRatio) {
        final double ASPECT_TOLERANCE = 0.05;
        if (sizes == null) {
            return null;
        }
        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        Display display = getWindowManager().getDefaultDisplay();
        int targetHeight = Math.min(display.getHeight(), display.getWidth());
        // When the default display reports no size, the height from the window service's display
        // is used instead.
        if (targetHeight <= 0) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            targetHeight = wm.getDefaultDisplay().getHeight();
        }
        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            // The strict comparison keeps the first size found when two are equally close.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        if (optimalSize == null) {
            Log.v(LOG_TAG, "No preview size match the aspect ratio");
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    protected void onDestroy() {
        // Pending focus-cancel messages are dropped before the activity is destroyed.
        removeMessages();
        super.onDestroy();
    }
}
