/*
 * Loads one image URL on a background thread, first from a base64 string cached in CacheDal under
 * that URL and otherwise by downloading it, in which case the decoded bitmap is re-encoded and
 * cached for later runs. Back on the main thread, the bitmap goes into the holder's ImageView only
 * if the holder still shows the same position, and the listener then receives it, possibly null.
 */
package com.lanrodex.terrain.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.ImageView;

import com.lanrodex.dash.sdk.CacheDal;
import com.lanrodex.dash.sdk.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Download Image from URL, cache it as a base64 encoded string to be used again later
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	private static final String TAG = DownloadImageTask.class.getSimpleName();
	
	public static final int POSITION_NONE = -1;
    
	private OnTaskCompleted mListener;
	private Holder mHolder;
	private Context mContext;
	
	/**
	 * Holder position captured at construction; if the holder's position is changed before the
	 * task finishes, onPostExecute sees a mismatch and leaves the ImageView alone.
	 */
	private int mPosition;
 
	// constructor
	public DownloadImageTask(Context context, OnTaskCompleted listener, Holder holder) {
		mListener = listener;
		mHolder = holder;
		mContext = context;
		
		if(mHolder == null) {
			mPosition = POSITION_NONE;			
		} else {
			mPosition = holder.position;
		}
	}
 
    protected Bitmap doInBackground(String... urls) {
    	Log.v(TAG, "doInBackground() -- START");
        // Only the first URL is used, both as the download address and as the cache key; an empty
        // array throws here.
        String urldisplay = urls[0];
        
        // check for cached image first...

		String data = CacheDal.get(mContext, urldisplay);
		
		Bitmap bitmap = null;
		// A cached string that fails to decode gives a null bitmap and is not replaced by a fresh
		// download.
		if(data != null) { // good to use cached..
			Log.v(TAG, "doInBackground() -- using cached image");
			bitmap = decodeBase64(data);
		} else { // need to make the call..
	        bitmap = downloadImage(urls);
	        
	        if(bitmap != null) { // as long as it response/exists, save a local cache
		        data = encodeTobase64(bitmap);
				CacheDal.put(mContext, urldisplay, data); 
	        }
		}
		
 
        return bitmap;
    }
 
    protected void onPostExecute(Bitmap result) {
    	if(mHolder != null) {
    		// only set the image if the holder's position still matches OR no position was set (POSITION_NONE)
    		if(mHolder.position == mPosition || mPosition == POSITION_NONE) {
    			mHolder.imageView.setImageBitmap(result);
    		}
    	}
    	
    	// the bitmap is always sent via interface callback
    	mListener.onTaskCompleted(result);
    }
    
    private Bitmap downloadImage(String... urls) {
    	Log.v(TAG, "downloadImage() -- START");
		
		String urldisplay = urls[0];
        Bitmap bitmap = null;
        try {
            // Any failure while opening or decoding is logged and leaves the bitmap null, so
            // nothing is cached for this URL.
            InputStream in = new URL(urldisplay).openStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            Log.e(TAG, "doInBackground() -- error", e);
        }
        
        return bitmap;
    }
    
    private static String encodeTobase64(Bitmap image) {
    	Log.v(TAG, "encodeTobase64() -- START");
    	
    	if(image == null) {
    		return null;
    	}
    	
        Bitmap immagex=image;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The cached copy is a quality-100 JPEG, which has no alpha channel, so transparency from
        // the original image is not kept.
        immagex.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b,Base64.DEFAULT);
        
        try {
			baos.close();
		} catch (IOException e) {
			Log.d(TAG, "Error closing ByteArrayOutputStream", e);
		}
        
        return imageEncoded;
    }
    
    private static Bitmap decodeBase64(String input) {
    	Log.v(TAG, "decodeBase64() -- START");
    	
    	if(input == null) {
    		return null;
    	}
    	
        // Flag 0 is Base64.DEFAULT, the same flag used when encoding; decodeByteArray returns null
        // if the bytes are not a decodable image.
        byte[] decodedByte = Base64.decode(input, 0);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }
    
    public static class Holder {
    	public ImageView imageView;
    	public int position;
    }
    
    public interface OnTaskCompleted{
        void onTaskCompleted(Bitmap bitmap);
    }
}
