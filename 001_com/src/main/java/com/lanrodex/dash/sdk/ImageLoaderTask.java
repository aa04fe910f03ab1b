package com.lanrodex.dash.sdk;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * To load images using ImageSpan into a TextView.
 * 
 */
public class ImageLoaderTask extends AsyncTask<ImageSpan, ImageSpan, Void> {

	private static final String TAG = ImageLoaderTask.class.getSimpleName();

	/** The JVM property naming where the images' sources are fetched from. */
	private static final String IMAGE_URL_PROPERTY = "dash.image.url";

	/**
	 * Activity context
	 */	
	private Activity mActivity;
	
	/**
	 * The spannable text
	 */
	private SpannableStringBuilder mHtmlSpannable;
	
	/**
	 * The TextView
	 */
	private TextView mHtmlTextView;
	
	/**
	 * Metrics of the display
	 */
	private DisplayMetrics mMetrics = new DisplayMetrics();
	
	/**
	 * Sub directory of the cache directory for downloaded images
	 */
	private String mParentDirectory;
	
	/**
	 * Constructor
	 * 
	 * @param activity
	 * @param span
	 * @param textView
	 */
	public ImageLoaderTask(Activity activity, SpannableStringBuilder span, TextView textView) {
		mActivity = activity;
		mHtmlSpannable = span;
		mHtmlTextView = textView;
	}
	
	/**
	 * Constructor
	 * 
	 * @param activity
	 * @param span
	 * @param textView
	 * @param parentDirectory
	 */
	public ImageLoaderTask(Activity activity, SpannableStringBuilder span, TextView textView, String parentDirectory) {
		mActivity = activity;
		mHtmlSpannable = span;
		mHtmlTextView = textView;
		mParentDirectory = parentDirectory;
	}
	
	/**
	 * Runs on the UI thread before the background work, so the display metrics are filled in
	 * before doInBackground reads them.
	 */
	@Override
	protected void onPreExecute() {
		Log.d(TAG, "::onPreExecute() -- START");
		//
		// get the display metrics
		//
    	mActivity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		Log.d(TAG, "::onPreExecute() -- END");
	}

	@Override
	protected Void doInBackground(ImageSpan... params) {
	    //
	    // get image spans to be loaded
	    //
	    ImageSpan[] imgSpanArray = mHtmlSpannable.getSpans(0, mHtmlSpannable.length(), ImageSpan.class);

	    for (ImageSpan imageSpan : imgSpanArray) {

	    	//
	    	// if task is cancelled, then exit
	    	//
	        if (isCancelled()) {
	            break;
	        }
	        
	        //
	        // download the image and store to internal storage if one doesn't exist yet
	        //
	        File imgFile = getImageFile(imageSpan);
	        // A null file means the name would escape the cache directory, so that span is left
	        // unchanged.
	        if (imgFile == null) {
	        	continue;
	        }
	        if(!imgFile.exists()) {
	        	downloadImage(imageSpan, imgFile);
	        }

	        //
	        // create resizable drawable
	        // 
	        Drawable imgDrawable = new BitmapDrawable(mActivity.getResources(), imgFile.getAbsolutePath());

	        //
	        // begin with density and checking for over size
	        //
	        int width = (int)(imgDrawable.getIntrinsicWidth() * mMetrics.density);
	        int height = (int)(imgDrawable.getIntrinsicHeight() * mMetrics.density);

	        // check for over-size width and set a new height ratio based from the display width
	        if (width > mMetrics.widthPixels) {
	            // Height is taken from intrinsic size in proportion to the screen width: 400x300
	            // on a 360 px wide screen gives 360x270, ignoring density on this path.
	            height = (imgDrawable.getIntrinsicHeight() * mMetrics.widthPixels)
	            		/ imgDrawable.getIntrinsicWidth();
	            width = mMetrics.widthPixels;
	        }

	        // set bounds to new values
	        imgDrawable.setBounds(0, 0, width, height);
	        ImageSpan cachedImgSpan = new ImageSpan(imgDrawable, imageSpan.getSource());

	        //
	        // publish old and new image spans; the replacement and text refresh run on the UI thread
	        //
	        publishProgress(imageSpan, cachedImgSpan);
	    }

	    return null;
	}
	
	@Override
	protected void onProgressUpdate(ImageSpan... values) {
		//
		// replace old image span with new image span
		//
		int imgSpanStart = mHtmlSpannable.getSpanStart(values[0]);
		int imgSpanEnd = mHtmlSpannable.getSpanEnd(values[0]);
		mHtmlSpannable.removeSpan(values[0]);
		mHtmlSpannable.setSpan(values[1], imgSpanStart, imgSpanEnd,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		//
		// if task is not cancelled then redraw the textview
		//
		if (mHtmlTextView != null && !isCancelled()) {
			mHtmlTextView.setText(mHtmlSpannable);					
		}
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		//
		// release references
		//
		cleanup();
	}
	
	@Override
	protected void onCancelled(Void result) {
		Log.d(TAG, "::onCancelled() -- START");
		
		super.onCancelled(result);
		
		//
		// release references
		//
		cleanup();
		Log.d(TAG, "::onCancelled() -- END");
	}

	@Override
	protected void onCancelled(){
		Log.d(TAG, "::onCancelled() -- START");
		
		super.onCancelled();
		
		//
		// release references
		//
		cleanup();
		Log.d(TAG, "::onCancelled() -- END");
	}
	
	/**
	 * setter
	 * 
	 * @param activity
	 */
	public void setActivity(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * setter
	 * 
	 * @param strBuilder
	 */
	public void setSpannable(SpannableStringBuilder strBuilder) {
		mHtmlSpannable = strBuilder;
	}
	
	/**
	 * setter
	 * 
	 * @param textView
	 */
	public void setTextView(TextView textView) {
		mHtmlTextView = textView;
	}
	
	/**
	 * setter
	 * 
	 * @param parentDirectory
	 */
	private void setParentDirectory(String parentDirectory) {
		mParentDirectory = parentDirectory;
	}
	
	
	
	/**
	 * retrieves the image file from the cache directory
	 * 
	 * @param imageSpan
	 * @return
	 */
	private File getImageFile(ImageSpan imageSpan) {

        //
        // get the file name for the image: its whole source, encoded, so that images of the same
        // name in different paths keep their own files
        //
		String fileName = Uri.encode(imageSpan.getSource());
		
    	//
    	// always save file to the app's internal cache directory
    	// 
    	File cacheDir = mActivity.getCacheDir();
    	// Paths are joined with "/", so mParentDirectory may contain nested segments.
    	final File parentDir = (mParentDirectory != null ? 
    			new File(cacheDir + "/" + mParentDirectory) : cacheDir);
		
    	// the sub directory only when one is specified
		final File parentCreatedDir = mParentDirectory != null ? parentDir : cacheDir;

		// create file, falling back to the cache directory when the directory can't be made
    	File imgFile;
		File baseDir;
		// mkdirs() returns false when the directory already exists, hence the isDirectory() check;
		// if both fail, the cache directory itself is used.
		if (parentCreatedDir.mkdirs() ||
				parentCreatedDir.isDirectory()) {
			Log.d(TAG, "cache dir is " + cacheDir + " parent dir is " + parentDir);
			baseDir = parentCreatedDir;
		} else {
			baseDir = cacheDir;
		}
		imgFile = new File(baseDir, fileName);

		// the image file must stay inside its directory
		if (!isInsideDirectory(baseDir, imgFile)) {
			Log.w(TAG, "::getImageFile() -- invalid file name: " + fileName);
			// Names such as ".." segments that resolve outside baseDir are rejected.
			return null;
		}
		
		return imgFile;
	}

	private static boolean isInsideDirectory(File dir, File file) {
		try {
			// The trailing separator stops a sibling such as "cache2" from matching a "cache"
			// prefix.
			String dirPath = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * saves the downloaded image to the cache directory
	 * 
	 * @param imageSpan
	 * @param imgFile
	 */
	private void downloadImage(ImageSpan imageSpan, File imgFile) {

		Log.d(TAG, "::downloadImage() -- START");
		
		InputStream inStream = null;
		OutputStream outStream = null;

		try {

			final URL url = new URL(System.getProperty(IMAGE_URL_PROPERTY, "http://fooimg.com:8080/") + imageSpan.getSource());
			inStream = url.openStream();

			//
			// copy stream to file
			//
            byte[] buffer = new byte[1024];
            int length = 0;
			outStream = new FileOutputStream(imgFile);
			// read() returns -1 at end of stream; a 0-byte read writes nothing and the loop
			// continues.
			while ((length = inStream.read(buffer, 0, buffer.length)) >= 0) {
				// on cancel, drop the partial file
				if (isCancelled() && imgFile.exists()) {
					// Once the partial file is deleted, the loop stops; if delete fails the
					// remaining input is skipped without writing.
					if (imgFile.delete()) {
						break;
					}
					continue;
				}
				outStream.write(buffer, 0, length);

			}
			
			Log.d(TAG, "::downloadImage() -- file saved");

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// drop the partial file so it is downloaded again
			imgFile.delete();
		} finally {
			//
			// close resources
			//
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (outStream != null) {
					outStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		Log.d(TAG, "::downloadImage() -- END");
	}
	
	/**
	 * release held references
	 */
	private void cleanup() {
		
		Log.d(TAG, "::cleanup() -- START");
		
		mActivity = null;
		mHtmlSpannable = null;
		mHtmlTextView = null;

		Log.d(TAG, "::cleanup() -- END");
	}
	
}
