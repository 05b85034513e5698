/*
 * Downloads an APK update in the background and hands it to the system installer. The task runs
 * with the download URL as its first parameter. onPreExecute shows a progress dialog the user
 * cannot cancel; doInBackground prepares <storage>/<appName>/download/update.apk and streams the
 * URL into it, publishing a percentage. onPostExecute then opens the installer, or shows an alert
 * whose button ends the process. The strings "success" and "error" carry the result between
 * threads, and fileUrl, set in the background, is read on the UI thread afterwards.
 */
package com.obdaren.pig.libbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateApp extends AsyncTask<String, Integer, String> {
    static final String TAG = "UpdateApp";
    /**
     * Holds the full APK path once doInBackground runs; onPostExecute passes it to openFile.
     */
    String fileUrl = "";

    String appName;
    Activity activity;
    String apkName;
    /**
     * appName is used both as the download folder name and as the prefix of the file-provider
     * authority used in openFile.
     */
    public UpdateApp(Activity activity, String appName){
        this.activity = activity;
        this.appName = appName;
        this.apkName = "update.apk";
    }
    // 进度条
    ProgressDialog mProgressDialog;
    /**
     *  执行线程任务前的操作 (ui 线程)
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setProgress(0);
        mProgressDialog.setIndeterminate(false);
        // The user cannot dismiss the dialog; it is closed only on success, while on error the
        // failure alert opens over it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     *  返回外部存储路径
     */
    public static String getSdCardPath() {
        boolean exist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (exist) {
            if (Environment.getExternalStorageDirectory().canWrite()) {
                return Environment.getExternalStorageDirectory().getPath();
            }
            return Environment.getExternalStorageDirectory().getPath();
        }else{
            return Environment.getExternalStorageDirectory().getPath();

        }

    }

    /**
     *  打开安装包
     * @param file
     */
    public void openFile(File file) {

        // A null file makes this a no-op.
        if (file == null)
            return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is appName + ".provider"; if no provider matches it, the
        // IllegalArgumentException is caught and logged and no installer appears.
        try {
            //参数二，为清单文件中provide标签内部的 authorities
            Uri uri = VersionFileProvider.getUriForFile(activity,appName+".provider",file);
            // Replaces the ACTION_VIEW given to the constructor; the read grant lets the installer
            // open the content URI.
            intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri , "application/vnd.android.package-archive");

            activity.startActivity(intent);
        } catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     *  执行线程任务  (后台线程)
     */
    @Override
    protected String doInBackground(String... params) {
        String sdPath = getSdCardPath();

        if (sdPath == null) {
            return "error";
        }
        String dir = sdPath + "/"+appName+"/download";
        File fileUpApk = new File(dir);
        if (!fileUpApk.exists()) {
            try {
                // mkdirs signals failure by returning false rather than throwing, so this catch
                // only covers thrown exceptions such as a security failure.
                fileUpApk.mkdirs();
            } catch (Exception e) {
                return "error";
            }
        }
        fileUrl = dir + "/"+apkName;
        File file = new File(fileUrl);
        // Any earlier download is removed before the new stream is written.
        if (file.exists()) {
            file.delete();
        }
        // params[0] must be the URL; running with no parameters throws before any download starts.
        String msg = doLoad(params[0], file);
        return msg;
    }

    /**
     *  执行下载操作
     */
    private String doLoad(String urlStr, File upApk) {
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                byte[] buffer = new byte[128 * 1024];
                fos = new FileOutputStream(upApk);
                int count = 0;
                // Taken from the response headers and used as the divisor for the percentage.
                int totalCount = conn.getContentLength();
                int downCount = 0;
                long oldtime = SystemClock.elapsedRealtime();
                while ((count = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                    downCount += count;
                    long nowtime = SystemClock.elapsedRealtime();
                    //开始下载一秒后，每次读取都更新进度条
                    if (nowtime - oldtime > 1000) {
                        //这里调用onProgressUpdate方法来回调进度条
                        int progress = (int) (downCount / (float) totalCount * 100);
                        // Dividing by a float keeps the fraction, e.g. 5000000 of 20000000 bytes
                        // gives 25.
                        publishProgress(progress);

                    }
                }
                fos.flush();
                fos.close();
                return "success";
            }else if(responseCode== HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER){
                // Follows a 301, 302 or 303 by recursing on the Location header with the same
                // target file; each hop opens its own connection, and this call's finally
                // disconnects it after the nested call returns.
                String location = conn.getHeaderField("Location");
                return doLoad(location,upApk);
            }

            // Any other status code returns "error" without writing to the file.
            return "error";
        } catch (IOException e) {
            e.printStackTrace();
            return "error";
        }finally{
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(conn!=null){
                conn.disconnect();
            }
        }
    }

    /**
     * 更新进度条 (ui 线程)
     */
    @Override
    protected void onProgressUpdate(Integer... values) {//周期性
        super.onProgressUpdate(values);
        if (mProgressDialog != null) {
            // Each value is a percentage from publishProgress in doLoad.
            mProgressDialog.setProgress(values[0]);
        }
    }

    /**
     *  doInBackground 执行完成之后可以或取一个返回值，  如果下载失败，弹出dialog   退出app
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // On failure, the alert's only button kills the process, so the app does not go on without
        // the update.
        if (result.equals("error")) {
            new AlertDialog.Builder(activity)
                    .setTitle("下载失败")
                    .setMessage("请您在稳定的网络环境中更新应用包！")
                    .setNegativeButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int which) {//终止应用
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            })
                    .show();
        }

        if (result.equals("success")) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            Toast.makeText(activity, "下载成功!", Toast.LENGTH_SHORT).show();
            // Opens the path stored by doInBackground, which matches the file that was just
            // written.
            openFile(new File(fileUrl));
        }


    }
}
