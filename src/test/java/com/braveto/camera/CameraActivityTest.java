package com.braveto.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braveto.HttpEngine;
import com.braveto.Jobs;
import com.braveto.R;
import com.braveto.StorageActivity;
import com.braveto.adapter.FileItemView;
import com.braveto.net.DatabaseColumns.NetColumns;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private Application app;
    private ActivityController<CameraActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FeatureInfo flash = new FeatureInfo();
        flash.name = PackageManager.FEATURE_CAMERA_FLASH;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(flash);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private CameraActivity start() {
        Intent intent = new Intent(app, CameraActivity.class).putExtra("uploadPath", "photos/").putExtra("mount_id", 7);
        controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private Camera camera() throws Exception {
        return CameraHolder.instance().open(CameraConfig.getWhichCamera(app));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Press, click and release the shutter, let focus succeed and deliver the JPEG as the driver would. */
    private byte[] takePicture(CameraActivity activity) throws Exception {
        Camera camera = camera();
        ShutterButton shutter = activity.findViewById(R.id.take_pic_imgbtn);
        shutter.setPressed(true);
        shutter.performClick();
        shutter.setPressed(false);
        idle();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        Camera.PictureCallback jpegCallback = ReflectionHelpers.getField(camera, "mJpegCallback");
        byte[] jpeg = jpeg();
        jpegCallback.onPictureTaken(jpeg, camera);
        idle();
        return jpeg;
    }

    @Test
    public void photoFromStorageIsSavedAndQueuedForUploadToTheShownFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HttpEngine.realseEngine();
        StorageActivity storage = Jobs.signIn();
        TextView[] title = new TextView[1];
        Jobs.await("the file page", () -> (title[0] = shown(storage.getWindow().getDecorView(), R.id.storage_title)) != null);
        ListView files = ((PullToRefreshListView) ((View) title[0].getParent()).findViewById(R.id.list)).getRefreshableView();
        Jobs.await("the file list", () -> files.getAdapter() != null && files.getAdapter().getCount() > 1);
        FileItemView first = (FileItemView) files.getAdapter().getView(1, null, files);
        if (first.getFileData().getSpecialFileType() == 1) {
            // A team member's root lists "my files" and "team files": open my files.
            files.performItemClick(first, 1, 1);
            String myFiles = storage.getString(R.string.title_special_file_myfile);
            Jobs.await("my files", () -> myFiles.equals(title[0].getText().toString()));
        }

        shadowOf(storage).clickMenuItem(R.id.btn_photo_add);
        Intent intent = shadowOf(storage).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        idle();

        // Rows of earlier tests' transfers may still come and go: count only the rows added here.
        Cursor before = uploads("0");
        String newest = before.moveToFirst() ? before.getString(3) : "0";
        before.close();
        byte[] jpeg = takePicture(controller.get());

        Cursor c = uploads(newest);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        File saved = new File(Uri.parse(c.getString(0)).getPath());
        assertEquals(HttpEngine.getInstance().getMountId(), c.getInt(1));
        assertEquals(intent.getStringExtra("uploadPath"), c.getString(2));
        c.close();
        assertEquals(new File(ImageManager.CAMERA_IMAGE_BUCKET_NAME), saved.getParentFile());
        assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void thumbnailShowsTheLastPictureAfterResumeAndOpensIt() throws Exception {
        CameraActivity activity = start();
        takePicture(activity);
        ImageView thumb = activity.findViewById(R.id.img_view);
        assertNotNull(thumb.getDrawable());
        controller.pause().resume();
        idle();
        assertNotNull(thumb.getDrawable());

        thumb.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(new File(view.getData().getPath()).isFile());
    }

    @Test
    public void savedSettingsReachTheCameraParameters() throws Exception {
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        params.set("whitebalance-values", "auto,daylight,cloudy-daylight");
        camera.setParameters(params);
        camera.release();
        CameraConfig.saveFlashMode(app, 1);
        CameraConfig.saveWhiteBalance(app, "daylight");
        CameraConfig.savePictureSize(app, "640x480");

        start();
        params = camera().getParameters();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, params.getFlashMode());
        assertEquals("daylight", params.getWhiteBalance());
        assertEquals(640, params.getPictureSize().width);
        assertEquals(480, params.getPictureSize().height);
    }

    @Test
    public void firstStartSavesASupportedPictureSize() throws Exception {
        start();
        Camera.Size size = camera().getParameters().getPictureSize();
        // The driver's 1280x960 is not among its supported sizes; the largest supported one is taken.
        assertEquals("800x600", CameraConfig.getPictureSize(app));
        assertEquals(800, size.width);
    }

    @Test
    public void switchButtonReopensTheOtherCamera() throws Exception {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        CameraActivity activity = start();
        activity.findViewById(R.id.camera_switch_btn).performClick();
        idle();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, CameraConfig.getWhichCamera(app));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    /** Upload rows, newest first. */
    private Cursor uploads(String afterId) {
        return app.getContentResolver().query(NetColumns.CONTENT_URI,
                new String[] { "uri", "mount_id", "server_path", "_id" }, "type = 2 AND _id > ?", new String[] { afterId }, "_id DESC");
    }

    private static TextView shown(View view, int id) {
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
