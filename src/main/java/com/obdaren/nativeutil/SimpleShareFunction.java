/*
 * Opens the system share chooser with a subject, body text and an optional image, taking each
 * argument URL-encoded and decoding it first. A static busy flag makes calls that arrive while an
 * earlier share is still being prepared return without doing anything. If an image path is given
 * and external storage is mounted, the current BaseEntryActivity's background handler downloads
 * the image into a file on external storage, or reuses a file already there. It then posts the
 * chooser to the UI thread with that file, or with the raw path if the download failed. Otherwise
 * the chooser is posted to the UI thread directly.
 */
package com.obdaren.nativeutil;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class SimpleShareFunction {

	/**
	 * Read and written from the calling thread, the background handler thread and the UI thread;
	 * it is true from the moment a share is accepted until its chooser is about to be built.
	 */
	private static boolean isBusy = false;

	/**
	 * 	系统提供分享功能
	 */
	public static void apply(String subject, String text, String imgPath)
	{
		// a decoding failure leaves the remaining arguments as they were passed in
		try
		{
			subject = URLDecoder.decode(subject, "utf-8");
			text = URLDecoder.decode(text, "utf-8");
			imgPath = URLDecoder.decode(imgPath, "utf-8");
		}catch(Exception e)
		{
			Log.e("SimpleShareFunction", e.getMessage(), e);
		}

		
		Log.d("SimpleShareFunction", "SHARE->"+ subject +"; "+ text + "; "+ imgPath);

		// The check comes after decoding and logging, so a rejected call still logs its arguments.
		if (isBusy)
		{
			return;
		}else
		{
			isBusy = true;
		}

		
		// Final copies let the anonymous runnables below capture the decoded values.
		final String subjectText = subject;
		final String bodyText = text;
		final String imgUrl = imgPath;

		// The activity's background handler and UI thread run all later steps of the share.
		final BaseEntryActivity ctx = (BaseEntryActivity)BaseEntryActivity.getContext();

		// Returning here clears isBusy so that a later call can share again.
		if (ctx == null)
		{
			isBusy = false;
			return;
		}

		Runnable runnable = null;
		
		// A download is tried only for a non-empty path with storage mounted; a non-empty path
		// with storage unmounted falls through and is attached as a URI without downloading.
		if (imgPath != null && 
				imgPath.length() != 0 &&
				isSDCARDMounted())
		{
			//设置下载队列线程
			ctx.bgThreadHandler.post(new Runnable()
			{
				public void run()
				{
					boolean isSucc = true;

					// The file name is the text after the last slash, so a path ending in /a/b.png
					// gives cos_share_img_b.png under the storage root; a path with no slash uses
					// the whole string.
					String cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cos_share_img_"+ imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
	
					File f = new File(cacheDir);
		
					// An existing file with that name is reused without a download and counts as
					// success.
					if (!f.exists())
					{
						InputStream is = null;
						BufferedOutputStream bos = null;
						OutputStream os = null;
						HttpURLConnection conn = null;
						
						try
						{
							URL loadPath = new URL(imgUrl);
		
							conn = (HttpURLConnection) loadPath
									.openConnection();
		
							conn.setConnectTimeout(5000);
		
							conn.setRequestMethod("GET");
		
							// A non-200 response creates no file and clears isSucc, so the
							// share falls back to the original URL string.
							if (conn.getResponseCode() == 200)
							{
								is = conn.getInputStream();
		
								byte[] buffer = new byte[1024 * 4];
		
								BufferedInputStream bis = new BufferedInputStream(is);
								
								os = new FileOutputStream(f);
		
								bos = new BufferedOutputStream(os);
		
								int length = 0;
		
								// Copies in 4 KB chunks until read returns -1 at the end of the
								// stream.
								while ((length = bis.read(buffer)) != -1)
								{
									bos.write(buffer, 0, length);
								}
		
								bos.flush();
							}else
							{
								isSucc = false;
							}
		
						} catch (Exception e)
						{
							isSucc = false;
							Log.e("SimpleShareFunction", e.getMessage(), e);
		
							// A partly written file is removed so that the exists check above does
							// not treat it as a cached copy later.
							if (f.exists())
							{
								f.delete();
							}

						}finally
						{
							if (conn != null)
							{
								conn.disconnect();
							}

							// Each close has its own try, so a stream that was never opened or
							// fails to close does not stop the others from closing.
							try
							{
								is.close();
							}catch(Exception e)
							{
								
							}
							
							try
							{
								bos.close();
							}catch(Exception e)
							{
	
							}
							
							try
							{
								os.close();
							}catch(Exception e1)
							{
	
							}
						}
					}

					// Cleared before the chooser is posted, so a new share can begin while this
					// one's chooser is still waiting on the UI thread.
					isBusy = false;
		
					if (isSucc)
					{
						ctx.runOnUiThread(new Runnable()
						{
									
							@Override
							public void run()
							{
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.putExtra(Intent.EXTRA_SUBJECT, subjectText == null ? "" : subjectText.trim());
								intent.putExtra(Intent.EXTRA_TITLE, subjectText == null ? "" : subjectText.trim());
								intent.putExtra(Intent.EXTRA_TEXT, bodyText == null ? "" : bodyText.trim());
								// The HTML extra wraps the trimmed body in a paragraph and gives
								// <p></p> when the body is null.
								intent.putExtra(Intent.EXTRA_HTML_TEXT, bodyText == null ? "<p></p>" : "<p>"+ bodyText.trim() +"</p>");
								intent.putExtra("sms_body", bodyText == null ? "" : bodyText.trim());

								// Uri.fromFile gives a file URI for the downloaded or cached copy.
								intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
								intent.setType("image/*");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
								try
								{	
									ctx.startActivity(Intent.createChooser(intent, "Share to"));
								} catch (Exception e)
								{
									Log.e(SimpleShareFunction.class.getSimpleName(), e.getMessage(), e);
								}
							}
						});
						
					}else
					{
						ctx.runOnUiThread(new Runnable()
						{
									
							@Override
							public void run()
							{
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.putExtra(Intent.EXTRA_SUBJECT, subjectText == null ? "" : subjectText.trim());
								intent.putExtra(Intent.EXTRA_TITLE, subjectText == null ? "" : subjectText.trim());
								intent.putExtra(Intent.EXTRA_TEXT, bodyText == null ? "" : bodyText.trim());
								intent.putExtra(Intent.EXTRA_HTML_TEXT, bodyText == null ? "<p></p>" : "<p>"+ bodyText.trim() +"</p>");
								intent.putExtra("sms_body", bodyText == null ? "" : bodyText.trim());
		
								if (imgUrl.length() > 0)
								{
									// After a failed download the original path string is attached
									// as the stream URI instead.
									intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imgUrl));
									intent.setType("image/*");
								}else
								{
									intent.setType("text/plain");
								}
								
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
								try
								{
									ctx.startActivity(Intent.createChooser(intent, "Share to"));
								} catch (Exception e)
								{
									Log.e(SimpleShareFunction.class.getSimpleName(), e.getMessage(), e);
								}
							}
						});
					}
		
				}
			});
			// The background runnable finishes this share, so the direct path below must not run
			// as well.
			return;
			
		}
		
		runnable = new Runnable()
		{
					
			@Override
			public void run()
			{
				// On the direct path the flag is cleared only when the UI thread runs this
				// runnable.
				isBusy = false;
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_SUBJECT, subjectText == null ? "" : subjectText.trim());
				intent.putExtra(Intent.EXTRA_TITLE, subjectText == null ? "" : subjectText.trim());
				intent.putExtra(Intent.EXTRA_TEXT, bodyText == null ? "" : bodyText.trim());
				intent.putExtra(Intent.EXTRA_HTML_TEXT, bodyText == null ? "<p></p>" : "<p>"+ bodyText.trim() +"</p>");
				intent.putExtra("sms_body", bodyText == null ? "" : bodyText.trim());
		
				// A null or empty path shares text only; any other path is attached as an image
				// URI.
				if (imgUrl != null && imgUrl.length() > 0)
				{
					intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imgUrl));
					intent.setType("image/*");
				}else
				{
					intent.setType("text/plain");
				}
				
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
				try
				{
					ctx.startActivity(Intent.createChooser(intent, "Share to"));
				} catch (Exception e)
				{
					Log.e(SimpleShareFunction.class.getSimpleName(), e.getMessage(), e);
				}
			}
		};
		
		ctx.runOnUiThread(runnable);

	}
	
	
	
	/**
	 * Returns true only for MEDIA_MOUNTED, so a read-only or missing card returns false.
	 */
	private static boolean isSDCARDMounted() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
	        return true;
	    }
	    return false;
	}
	
}
