/*
 * Turns incoming push messages into system notifications and reports registration results back to
 * the app. onMessage reads string extras from the message intent, optionally downloads a large
 * icon (the "pictureUrl" field of the JSON "parameters" extra) and a big picture ("bigImage"),
 * fills in a default title, ticker and sound, then posts a big-picture, big-text or plain
 * notification under a tag and id. onRegistered, onUnregistered and onError pass their outcome as
 * event maps to the BaseEntryActivity from getContext, when it is non-null. onDisplayNotification
 * posts a simpler notification from a different set of extras.
 */
package com.obdaren.lib.gcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.obdaren.nativeutil.BaseEntryActivity;
import com.google.android.gcm.GCMBaseIntentService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GcmIntentService extends GCMBaseIntentService {

    /**
     * Serves both as the log tag and, in onStartCommand, as the notification channel id, so each
     * subclass gets its own simple class name as the channel id.
     */
    protected String TAG = getClass().getSimpleName();
    
    /**
     * Sender ids come from the gcm_sender_ids string-array resource.
     */
    protected String[] getSenderIds(Context context) {
    	return context.getResources().getStringArray(R.array.gcm_sender_ids);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// On API 26 and later the channel is created on every start; creating a channel that
    	// already exists keeps its settings, so repeating this does not reset it. The channel is
    	// named after the app label and uses low importance.
    	if (Build.VERSION.SDK_INT >= 26) {
    		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    		nm.createNotificationChannel(new NotificationChannel(TAG,
    				getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
    		Notification notification = new Notification.Builder(this, TAG)
    				.setSmallIcon(R.drawable.ic_stat_gcm).build();
            // The foreground notification uses id 1 and must be started before the base class
            // handles the intent.
            startForeground(1, notification);
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 当接收到GCM服务器发来的信息后的处理函数
     */
    @SuppressLint({ "InlinedApi", "NewApi" })
	@Override
    protected void onMessage(Context context, Intent intent) {
    	Log.d(TAG, "intent:" + intent);
    	Context app = context.getApplicationContext();
    	ApplicationInfo appInfo = app.getApplicationInfo();
    	// Dumps every extra for debugging; this relies on the intent carrying an extras bundle.
    	Iterator<String> itKeys = intent.getExtras().keySet().iterator();
    	Log.d(TAG, "onMessage =============== BEGIN");
    	while (itKeys.hasNext()) {
    		String key = itKeys.next();
    		Log.d(TAG, key + " => " + intent.getExtras().get(key));
    	}
    	Log.d(TAG, "onMessage =============== END");
    	
    	String parameters = intent.getStringExtra("parameters");
    	String tickerText = intent.getStringExtra("tickerText");
    	String contentTitle = intent.getStringExtra("contentTitle");
    	String contentText = intent.getStringExtra("contentText");
    	String tag = intent.getStringExtra("tag");
    	String strNum = intent.getStringExtra("number");
    	String strId = intent.getStringExtra("id");
    	
    	String soundId = intent.getStringExtra("soundId");
    	
    	// number defaults to 1 and id to the current time in epoch seconds cast to int; a missing
    	// or non-numeric extra makes parseInt throw, which is swallowed so the default stays. For
    	// example "abc" leaves number at 1.
    	int number = 1;
    	int id = (int) (System.currentTimeMillis()/1000);
    	try {
			number = Integer.parseInt(strNum);
		} catch (Exception e1) {
	    }
    	try {
			id = Integer.parseInt(strId);
		} catch (Exception e1) {
	    }
    	// A blank tag becomes "default" plus the id, e.g. id 42 gives "default42"; since notify
    	// keys on tag and id, a message repeating both replaces the earlier notification.
    	if (tag == null || tag.trim().length() == 0)
    		tag = "default" + id;
    	
    	// 获取图像
    	Bitmap bigIconBitmap = null;
    	// If "parameters" is absent, JSONObject(null) throws and the catch leaves bigIconBitmap
    	// null, as does any download or decode failure, so the app icon is used below.
    	try {
			JSONObject json = new JSONObject(parameters);
			if (json.has("pictureUrl")) {
				String pictureUrl = json.getString("pictureUrl");
				URL url = new URL(pictureUrl);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				Bitmap retBitmap;
				try {
					connection.setDoInput(true);
					connection.connect();
					InputStream in = connection.getInputStream();
					try {
						retBitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} finally {
					connection.disconnect();
				}
				// The download is scaled to a square whose side is the larger of the system
				// large-icon height and width in pixels, so the aspect ratio is not kept; before
				// API 11 a fixed 90x90 is used.
				if (Build.VERSION.SDK_INT >= 11) {
					int h = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
					int w = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
					if (h > w)
						bigIconBitmap = Bitmap.createScaledBitmap(retBitmap, h, h, true);
					else
						bigIconBitmap = Bitmap.createScaledBitmap(retBitmap, w, w, true);
				} else {
					bigIconBitmap = Bitmap.createScaledBitmap(retBitmap, 90, 90, true);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
    	// Fallback large icon is the app's launcher icon resource.
    	if (bigIconBitmap == null)
			bigIconBitmap = BitmapFactory.decodeResource(getResources(), appInfo.icon);
    	
    	// 获取大图片
    	Bitmap bigPictureBitmap = null;
    	// The big picture is fetched with 60-second connect and read timeouts and decoded only on
    	// HTTP 200; any other status leaves bigPictureBitmap null, so the notification falls back
    	// to big-text or plain style.
    	try {
			String bigImage = intent.getStringExtra("bigImage");
			if (bigImage != null && bigImage.trim().length() > 0) {
				Log.d(TAG, "start downloading big image from " + bigImage);
				URL url = new URL(bigImage);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				try {
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(60*1000);
				conn.setReadTimeout(60*1000);
				conn.setDoInput(true);
				conn.connect();
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					try {
						bigPictureBitmap = BitmapFactory.decodeStream(is);
					} finally {
						is.close();
					}
					Log.d(TAG, "download completed");
					Log.d(TAG, "image width:" + bigPictureBitmap.getWidth());
					Log.d(TAG, "image height:" + bigPictureBitmap.getHeight());
					
					// Height over width. Images taller than 1:2 get a width of 500 and a matching
					// height; flatter ones get a height of 250 and a matching width. For example
					// 1000x400 gives ratio 0.4, so 625x250; 800x800 gives ratio 1.0, so 500x500.
					float ratio = (float)(1.0f * bigPictureBitmap.getHeight())/bigPictureBitmap.getWidth();
					Log.d(TAG, "ratio:" + ratio);
					int w, h;
					if (ratio > 0.5f) {
						w = 500;
						h = (int) (w*ratio);
					} else {
						w = (int) (250/ratio);
						h = 250;
					}
					Log.d(TAG, "dest size:" + w + " * " + h);
					bigPictureBitmap = Bitmap.createScaledBitmap(bigPictureBitmap, w, h, true);
					Log.d(TAG, "create scaled bitmap:" + bigPictureBitmap);
					// Copying to RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha; a
					// 500x500 picture then takes 500,000 bytes instead of 1,000,000.
					bigPictureBitmap = bigPictureBitmap.copy(Bitmap.Config.RGB_565, false);
					Log.d(TAG, "create copy:" + bigPictureBitmap);
				}
				} finally {
					conn.disconnect();
				}
			}
		} catch (Exception e) {
			Log.d(TAG, e.getMessage(), e);
		}
		
		String bigText = intent.getStringExtra("bigText");

		// 设置默认的标题
    	if (TextUtils.isEmpty(contentTitle)) {
    		PackageManager pm = null;
    		ApplicationInfo ai = null;
            // Title falls back to the app label, first through the label resource id and, when
            // that lookup throws, through PackageManager.getApplicationLabel.
            try {
                contentTitle = getString(appInfo.labelRes);
            } catch (Exception e) {
            	try {
					pm = getApplicationContext().getPackageManager();
					ai = pm.getApplicationInfo(getPackageName(), 0);
				} catch (Exception ex) {}
                contentTitle = (String) pm.getApplicationLabel(ai);
            }
    	}
    	
    	// 设置默认的ticker
    	if (TextUtils.isEmpty(tickerText))
    		tickerText = contentText;
    	
    	// 默认声音
    	Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    	// 设置自己的声音
    	if (!TextUtils.isEmpty(soundId)) {
    		// Only a non-empty soundId replaces the system default sound; unknown values keep the
    		// "msg" sound set here.
    		int sid = R.raw.noti_msg;
    		
    		if ("msg".equals(soundId))
    			sid = R.raw.noti_msg;
    		else if ("piggy".equals(soundId))
    			sid = R.raw.noti_piggy;
    		else if ("attack".equals(soundId))
    			sid = R.raw.noti_attack;
    		else if ("steal".equals(soundId))
    			sid = R.raw.noti_steal;
    		else if ("energy".equals(soundId))
    			sid = R.raw.noti_energy;
    		
    		try {
    			// Builds an android.resource URI that refers to the raw sound by its numeric
    			// resource id within this package.
    			soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + sid);
			} catch (Exception e) {
				Log.d(TAG, e.getMessage(), e);
			}
		}
    	
    	long when = System.currentTimeMillis();
    	
    	// The launch activity receives the original "parameters" extra. The action is set to the
    	// current time so each intent differs under Intent.filterEquals; with request code 0 and
    	// FLAG_UPDATE_CURRENT, an identical intent would otherwise overwrite the extras of a
    	// notification still on screen.
    	Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    	launchIntent.putExtra("parameters", parameters);
    	launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	launchIntent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pi = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
        // From Lollipop on, the silhouette icon is used for the status bar; the wearable content
        // icon always uses the coloured one.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        int smallIcon = useWhiteIcon ? R.drawable.ic_stat_gcm_silhouette : R.drawable.ic_stat_gcm;
        NotificationCompat.Builder builder = 
        		new NotificationCompat.Builder(context)
				        .setSmallIcon(smallIcon)
				        .setLargeIcon(bigIconBitmap)
				        .setTicker(tickerText)
				        .setWhen(when)
				        .setAutoCancel(true)
				        .setContentTitle(contentTitle)
				        .setContentText(contentText)
				        .setSound(soundUri, AudioManager.STREAM_NOTIFICATION)
				        .setContentIntent(pi)
				        .setNumber(number)
				        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				        .extend(new NotificationCompat.WearableExtender()
					        .setContentIcon(R.drawable.ic_stat_gcm)
				        );
        
        Notification notification = null;
        // Style precedence: a downloaded big picture wins over bigText, and both expanded styles
        // raise priority to max; a plain notification keeps the default priority.
        if (bigPictureBitmap != null) {
        	Log.d(TAG, "use style BigPictureStyle");
        	builder.setPriority(Notification.PRIORITY_MAX); // 设置该通知优先级
        	NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle(builder);
        	bigPicStyle.bigPicture(bigPictureBitmap);
	        notification = bigPicStyle.build();
        } else if (bigText != null && bigText.trim().length() > 0) {
        	Log.d(TAG, "use style BigTextStyle");
        	builder.setPriority(Notification.PRIORITY_MAX); // 设置该通知优先级
        	NotificationCompat.BigTextStyle bigTxtStyle = new NotificationCompat.BigTextStyle(builder);
	        bigTxtStyle.bigText(bigText);
	        // In the expanded text view the title is repeated and contentText becomes the summary
	        // line.
	        bigTxtStyle.setBigContentTitle(contentTitle);
	        bigTxtStyle.setSummaryText(contentText);
	        notification = bigTxtStyle.build();
        } else {
	        // 普通样式通知
	        Log.d(TAG, "use normal style");
	        notification = builder.build();
        }
        // 振动
        Vibrator v = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
        if (null != v) {
            v.vibrate(100);
        }
        
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        
        Log.d(TAG, "send notification...");
        // Any Throwable from posting is logged and swallowed, so onMessage returns normally even
        // if the notification cannot be shown.
        try {
        	notificationManager.notify(tag, id, notification);
		} catch (Throwable t) {
			Log.d(TAG, "send exception:" + t.getMessage(), t);
		}
        Log.d(TAG, "notification sent complete.");
    }

    /**
     * 出现错误
     */
    @Override
    protected void onError(Context context, String errorId) {
        // Failure goes out under the same event name as success, so listeners must read "succ";
        // without an activity from getContext, the error is only logged.
        Log.e(TAG, "errorId:" + errorId);
        
        BaseEntryActivity act = (BaseEntryActivity) BaseEntryActivity.getContext();
        if (act != null) {
        	Map<String, Object> paraMap = new HashMap<String, Object>();
        	paraMap.put("succ", false);
        	paraMap.put("error_id", errorId);
        	act.dispatchEvent("GCM_REGISTER_RESULT", paraMap);
        }
    }
    
    @Override
    protected void onRegistered(Context context, String registrationId) {
    	// Success carries succ=true and the registration id under "reg_id", using the same event
    	// name as onError.
    	Log.d(TAG, "reg id:" + registrationId);
    	
    	BaseEntryActivity act = (BaseEntryActivity) BaseEntryActivity.getContext();
        if (act != null) {
        	Map<String, Object> paraMap = new HashMap<String, Object>();
        	paraMap.put("succ", true);
        	paraMap.put("reg_id", registrationId);
        	act.dispatchEvent("GCM_REGISTER_RESULT", paraMap);
        }
    }
    
    @Override
    protected void onUnregistered(Context context, String registrationId) {
    	// The registration id is only logged; the event carries succ alone.
    	Log.d(TAG, "reg id:" + registrationId);
    	
    	BaseEntryActivity act = (BaseEntryActivity) BaseEntryActivity.getContext();
        if (act != null) {
        	Map<String, Object> paraMap = new HashMap<String, Object>();
        	paraMap.put("succ", true);
        	act.dispatchEvent("GCM_UNREGISTER_RESULT", paraMap);
        }
    }
    
    @Override
	protected void onDisplayNotification(Context ctx, Intent intent) {
    	// Uses different extra names from onMessage ("title", "msg", "ticker"), and the id comes
    	// as an int extra defaulting to 0.
    	String title = intent.getStringExtra("title");
    	String msg = intent.getStringExtra("msg");
    	String ticker = intent.getStringExtra("ticker");
    	String tag = intent.getStringExtra("tag");
    	Integer id = intent.getIntExtra("id", 0);
    	

    	// As in onMessage, a time-based action keeps this pending intent distinct, but no
    	// "parameters" extra is forwarded here.
    	Intent launchIntent = 
        		ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())
        		.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        		.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    	
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        
        // Equal inDensity and inTargetDensity make the app icon decode at its stored pixel size
        // without density scaling.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = 240;
        options.inTargetDensity = 240; 
        options.outWidth = 100;
        options.outHeight = 100;
        ApplicationInfo appInfo = ctx.getApplicationInfo();
        Bitmap bigIconBitmap = BitmapFactory.decodeResource(ctx.getResources(), appInfo.icon, options);
        long when = System.currentTimeMillis();
        
        // Unlike onMessage, this posts with a fixed number of 1, the default sound, no expanded
        // style, no priority change and no vibration.
        Notification notification = new NotificationCompat.Builder(ctx)
            .setSmallIcon(useWhiteIcon ? R.drawable.ic_stat_gcm_silhouette : R.drawable.ic_stat_gcm)
            .setLargeIcon(bigIconBitmap)
            .setTicker(ticker)
            .setWhen(when)
            .setAutoCancel(true)
            .setContentTitle(title)
            .setContentText(msg)
            .setSound(soundUri, AudioManager.STREAM_NOTIFICATION)
            .setContentIntent(pi)
            .setNumber(1)
            .extend(new NotificationCompat.WearableExtender()
	            .setContentIcon(R.drawable.ic_stat_gcm)
            )
            .build();
        
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
        // Posting with the same tag and id replaces an existing notification; unlike onMessage,
        // failures here are not caught.
        notificationManager.notify(tag, id, notification);
    }
}
