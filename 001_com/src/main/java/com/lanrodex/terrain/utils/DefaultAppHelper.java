package com.lanrodex.terrain.utils;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.util.AttributeSet;
import android.util.Xml;

import com.lanrodex.dash.sdk.Log;
import com.torvorio.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Finds the component of the default app for an entry point on the hub (browser, camera, email, 
 * messaging, gallery, phone). This is just returning the component name that resolves for that entry point.
 * 
 * When nothing resolves, or only the resolver (chooser) activity does, a backup component from the 
 * default_workspace_backups list is returned for the given location instead.
 */
public class DefaultAppHelper {
	/**
	 * The tag is the simple class name, so renaming the class changes the log tag.
	 */
	static final String TAG = DefaultAppHelper.class.getSimpleName();
	
	private static final String TAG_FAVORITES = "favorites";
		
	public static final String DEFAULT_APP_BROWSER = "browser";
	public static final String DEFAULT_APP_CAMERA = "camera";
	public static final String DEFAULT_APP_EMAIL = "email";
	public static final String DEFAULT_APP_MESSAGING = "messaging";
	public static final String DEFAULT_APP_GALLERY = "gallery";
	public static final String DEFAULT_APP_PHONE = "phone";
	
	private static Context sContext;
	private static DefaultAppHelper sAppHelper;
	
	private static List<ComponentName> sBackups;
	
	// constructor
	private DefaultAppHelper(Context context) {
		sContext = context;
		
		// load our backups list
		sBackups = loadDefaultFavoriteBackups();
	}
	
	public static DefaultAppHelper getInstance(Context context) {
		// Only the first call builds the instance and loads the backups. The context passed on
		// later calls is ignored here.
		if(sAppHelper == null) {
			sAppHelper = new DefaultAppHelper(context);
		}
		
		return sAppHelper;
	}
	
    /**
     * events for phone, browser, camera, sms, email & gallery
     *
     * @return component name of corresponding app, or the backup for the location
     */
    @SuppressLint("NewApi")
	public ComponentName getDefaultAppInfo(Context context, String app, int location) {     
    	
    	Log.d(TAG, "getDefaultAppInfo -- app: "+app);
		
    	Intent intent = null;
		
		// determine intent for event
        if (app.equalsIgnoreCase(DEFAULT_APP_BROWSER)) {
            intent = new android.content.Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
        } else if (app.equalsIgnoreCase(DEFAULT_APP_CAMERA)) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else if (app.equalsIgnoreCase(DEFAULT_APP_EMAIL)) {
        	try {
        		// getLaunchIntentForPackage returns null when the package has no launch activity
        		// or is not installed, which selects the backup.
        		intent = context.getPackageManager().getLaunchIntentForPackage("com.google.android.gm");
        	} catch(Exception ex) {
        		Log.w(TAG, "WARN: "+ex);
        	}
        } else if (app.equalsIgnoreCase(DEFAULT_APP_MESSAGING)) {
        	if(Build.VERSION.SDK_INT >= 19) {
        		// Android 4.4 (KitKat) and up can report the default SMS app
        		String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(sContext);
        		if(defaultSmsApp != null) {
        			Log.w(TAG, "default messaging app = "+defaultSmsApp);

        			intent = new Intent(Intent.ACTION_VIEW);
                	intent.setData(Uri.parse("sms:"));
        			// restrict the intent to the default SMS app
        			intent.setPackage(defaultSmsApp);
        		} else {
        			Log.w(TAG, "WARN: no default messaging app..");
        		}
        	} else {
        		// pre-KitKat - no default SMS app lookup available
	        	intent = new Intent(Intent.ACTION_VIEW);
	        	intent.setData(Uri.parse("sms:"));
        	}
        } else if (app.equalsIgnoreCase(DEFAULT_APP_GALLERY)) {
            intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else if (app.equalsIgnoreCase(DEFAULT_APP_PHONE)) {
            intent = new Intent(Intent.ACTION_DIAL, null);
        }

        ComponentName cn = null;

        // package name for app
        PackageManager pm = context.getPackageManager();
        // A null intent goes straight to the backup. This covers an unrecognised app name, the
        // email package not being installed, or no default SMS package. MATCH_DEFAULT_ONLY limits
        // matching to activities that declare CATEGORY_DEFAULT.
        ResolveInfo resolveInfo = intent == null ? null : pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null) {
            Log.d(TAG, "getDefaultAppInfo -- using backup for location: "+location);
            // location is an index into sBackups, whose entries follow the XML's document order.
            // It must be 0 to size-1 or get throws IndexOutOfBoundsException.
            cn = sBackups.get(location); // get the backup info..
        } else {
        	String packageName = resolveInfo.activityInfo.packageName;
            String className = resolveInfo.activityInfo.name;

            Log.d(TAG, "getDefaultAppInfo -- packageName: "+packageName+" className: "+className);

	        // ResolverActivity is the chooser that resolves when several apps match and none is
	        // set as default. It is treated like no match, so the backup is used.
	        if (packageName == null || className == null || className.equalsIgnoreCase("com.android.internal.app.ResolverActivity")) {
	            Log.d(TAG, "getDefaultAppInfo -- using backup for location: "+location);
	            cn = sBackups.get(location); // get the backup info..
	            
	            Log.d(TAG, "getDefaultAppInfo -- backup: "+cn);
	        } else {
	        	cn = new ComponentName(packageName, className);
	        }
        }

        return cn;
    }

	/*
	 * Reads the backup components (package & class of each entry) from R.xml.default_workspace_backups,
	 * in document order.
	 */
	private List<ComponentName> loadDefaultFavoriteBackups(){
    	List<ComponentName> backups = new ArrayList<ComponentName>();
        XmlResourceParser parser = sContext.getResources().getXml(R.xml.default_workspace_backups);
        AttributeSet attrs = Xml.asAttributeSet(parser); 
        
		try {
			beginDocument(parser, TAG_FAVORITES);

			final int depth = parser.getDepth();
			
			int type;
			
			// Stops at the end tag at the root's depth, or at end of document. Deeper end tags
			// fail only the depth test and are skipped.
			while (((type = parser.next()) != XmlPullParser.END_TAG ||
					parser.getDepth() > depth) && type != XmlPullParser.END_DOCUMENT) {

				// Every start tag inside the root, at any nesting depth, becomes one backup entry.
				if (type != XmlPullParser.START_TAG) {
					continue;
				}

				TypedArray a = sContext.obtainStyledAttributes(attrs, R.styleable.Favorite);
				// Index 1 is read as the package and index 0 as the class. This depends on the
				// attribute order in R.styleable.Favorite.
				String packageName = a.getString(1);
				String className = a.getString(0);
				ComponentName cn = new ComponentName(packageName, className);
				backups.add(cn);
				
				Log.v(TAG, "loadDefaultFavoriteBackups() -- added backup: "+cn);
				
				// The TypedArray must not be used after recycle.
				a.recycle(); // for next uses
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
        return backups; // return our default backup list
	}
	
		
	 /**
     * Position the XML parser at the first start tag of the document and
     * check that it has the expected name.
     *
     * @param parser The parser to use.
     * @param firstElementName The expected name of the first tag.
	 * @throws IOException 
	 * @throws XmlPullParserException 
     */
    private static final void beginDocument(XmlPullParser parser, String firstElementName) 
    		throws XmlPullParserException, IOException {
        int type;

        // Skips anything before the first start tag, such as whitespace or comments.
        while ((type = parser.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
            ;
        }

        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        // The root element must be named "favorites" (TAG_FAVORITES), or loading stops with the
        // exception.
        if (!parser.getName().equals(firstElementName)) {
            throw new XmlPullParserException("Unexpected start tag: found " + parser.getName() +
                    ", expected " + firstElementName);
        }
    }
}
