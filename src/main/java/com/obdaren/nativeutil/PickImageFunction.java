/*
 * Lets script pick an image from the gallery, shrinks and recompresses it into the cache
 * directory, and returns the file path through app.native.callbacks.onPickImageResult. apply
 * registers the lifecycle observer and requests read access to external storage on the UI thread.
 * On a grant, pickImgRunnable checks for mounted storage and launches an ACTION_PICK activity. The
 * observer's onActivityResult turns the chosen URI into a file path, decodes, scales and writes a
 * JPEG on the activity's background handler, then posts the success call to the GL thread. A
 * denial and missing storage each report false with a reason string.
 */
package com.obdaren.nativeutil;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * 从相册选择图片，降采样压缩后把图片路径回传给 JS 层
 */
public class PickImageFunction {

    private static final String TAG = PickImageFunction.class.getSimpleName();

    /**
     * Runs on whichever thread delivered the permission result. The picker itself is started
     * through runOnUiThread, and its result comes back to observer under PICK_REQUEST_CODE.
     */
    private static Runnable pickImgRunnable = new Runnable() {

        @Override public void run() {
            final BaseEntryActivity act = (BaseEntryActivity) BaseEntryActivity.getContext();

            // Without mounted external storage the gallery path cannot be read, so script gets
            // onPickImageResult(false, "nosdcard") instead.
            if (isSDCARDMounted()) {
                final Intent intent = new Intent(Intent.ACTION_PICK, null);

                intent.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");

                // Start observe Activity
                act.addObserver(observer);
                Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {

                    @Override public void run() {

                        if (act != null) {
                            act.startActivityForResult(intent, PICK_REQUEST_CODE);
                        }
                    }
                });
            }
            else {
                Log.d(TAG, "SD Card is not found!");
                act.runOnGLThread(new Runnable() {
                    @Override public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString("app.native" +
                                ".callbacks" +
                                ".onPickImageResult(false, \"nosdcard\")");
                    }
                });
            }
        }
    };

    /**
     * 判断是否有SD卡
     */
    private static boolean isSDCARDMounted() {

        // Only a fully mounted state counts; states such as read-only mounted are treated as no
        // card.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Request code that ties the picker result back to this class; onActivityResult ignores any
     * other code.
     */
    private static final int PICK_REQUEST_CODE = 20151102;

    /**
     * Returns early on a cancelled result, so nothing is sent to script when the user backs out of
     * the picker.
     */
    private static final ILifecycleObserver observer = new LifecycleObserverAdapter() {

        @Override public void onActivityResult(Activity hostActivity, int requestCode, int result, Intent intent) {
            if (result == Activity.RESULT_CANCELED) {
                return;
            }

            if (requestCode == PICK_REQUEST_CODE) {
                final Uri selectedImage = intent.getData();
                final String[] filePathColumn = { MediaStore.Images.Media.DATA };

                // Reads the DATA column to get a filesystem path for the chosen URI. If the cursor
                // is null or has no rows, the path stays null.
                Cursor cursor = Cocos2dxHelper.getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);

                String path = null;

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                        path = cursor.getString(columnIndex);
                    }

                    cursor.close();
                }

                final String picturePath = path;

                Log.d(TAG, "selectedImage:" + selectedImage + ",picturePath:" + picturePath);
                final BaseEntryActivity activity = (BaseEntryActivity) hostActivity;

                // Decoding and compression run on the activity's background handler, so large
                // images do not block the UI thread.
                activity.getBGThreadHandler().post(new Runnable() {

                    @Override public void run() {

                        // 对原始图片进行降采样
                        BitmapFactory.Options opt = new BitmapFactory.Options();

                        // The first pass only fills outWidth and outHeight without allocating
                        // pixels; the bitmap it returns is null and is replaced by the second
                        // decode.
                        opt.inJustDecodeBounds = true;
                        Bitmap bitmap = BitmapFactory.decodeFile(
                                picturePath, opt);

                        opt.inJustDecodeBounds = false;

                        // 降低图片大小进行处理
                        int scale = 1;
                        int width = opt.outWidth;
                        int height = opt.outHeight;

                        // scale is the longer side divided by 800, truncated. A 2000x1500 image
                        // gives (int)(2000/800.0)=2, a 1200x1600 image gives (int)(1600/800.0)=2,
                        // and 900x600 gives 1. When both sides are at most 800, or the bounds read
                        // failed and gave -1, scale stays 1.
                        if (width > height && width > 800) {
                            scale = (int) (opt.outWidth / 800.0f);
                        }
                        else if (width <= height && height > 800) {
                            scale = (int) (opt.outHeight / 800.0f);
                        }

                        // 缩放的比例
                        opt.inSampleSize = scale > 0 ? scale : 1;
                        // 重新进行解码
                        bitmap = BitmapFactory.decodeFile(picturePath, opt);
                        // 创建文件名
                        File file = new File(activity.getCacheDir(), "up_img_" + System.currentTimeMillis() + ".jpg");

                        if (file.exists()) {
                            file.delete();
                        }
                        FileOutputStream os = null;
                        // Starts as the source path, so a decode or write failure reports the
                        // original image rather than the cache copy.
                        String finalPath = picturePath;

                        try {
                            if (bitmap == null) {
                                throw new IOException("Unable to decode image: " + picturePath);
                            }
                            os = new FileOutputStream(file);
                            // JPEG at quality 40; finalPath switches to the cache file only after
                            // compress and flush finish without an exception.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, os);
                            os.flush();
                            finalPath = file.getAbsolutePath();
                        }
                        catch (FileNotFoundException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        catch (IOException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        finally {

                            // The stream is closed and the bitmap recycled on success and on
                            // failure alike; errors from close are ignored.
                            if (os != null) {

                                try {
                                    os.close();
                                }
                                catch (Exception e) {
                                }
                            }
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                        }
                        // 转义路径，避免破坏拼接出的 JS 字符串
                        final String picture = finalPath == null ? null
                                : finalPath.replace("\\", "\\\\").replace("\"", "\\\"");

                        // The path is placed between double quotes in the JS call, which is why it
                        // was escaped above: C:\a"b becomes C:\\a\"b. The call runs on the GL
                        // thread, where the JS bridge is evaluated.
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override public void run() {
                                Cocos2dxJavascriptJavaBridge.
                                        evalString("app.native" +
                                                ".callbacks" +
                                                ".onPickImageResult" +
                                                "(true, \"" + picture + "\")");
                            }
                        });
                    }
                });
            }
        }
    };

    /**
     * Script entry point; when there is no current activity it does nothing and sends no callback.
     */
    @SuppressLint("InlinedApi") public static void apply() {
        final BaseEntryActivity act = (BaseEntryActivity) BaseEntryActivity.getContext();

        if (act != null) {
            // The observer is registered before any picker launch so the activity result can reach
            // it.
            act.addObserver(observer);

            act.runOnUiThread(new Runnable() {

                @Override public void run() {
                    final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

                    act.requestPermissionWithExplaination(permissions, act.getString(R.string.aladin_permission_hint_picking_img_access_ext_storage), new BaseEntryActivity.IRequestPermissionsCallback() {
                        @Override
                        public void onRequestPermissionResult(boolean isAllGranted, List<String> permissions) {
                            if (isAllGranted) {
                                pickImgRunnable.run();
                            }
                            else {
                                // A settings guide is shown only when the system will no longer
                                // prompt; in both denial cases script receives
                                // onPickImageResult(false, "no_permission").
                                if (!ActivityCompat
                                        .shouldShowRequestPermissionRationale(act, "android.permission.READ_EXTERNAL_STORAGE")) {
                                    // 用户选择了不再询问时，引导用户去设置中打开权限
                                    act.showGuideToSettingForPermissionAlert(act.getString(R.string.aladin_permission_hint_picking_img_access_ext_storage));
                                }
                                act.runOnGLThread(new Runnable() {
                                    @Override public void run() {
                                        Cocos2dxJavascriptJavaBridge.
                                                evalString("app.native" +
                                                        ".callbacks" +
                                                        ".onPickImageResult" +
                                                        "(false, \"no_permission\")");
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }
}
