/*
 * Shows the web page named by the "url" intent extra in an embedded WebView, with a progress bar
 * and an action-bar title that follows the current host. The chrome client feeds load progress to
 * the bar and asks the user before a page gets geolocation. The view client keeps link navigation
 * inside the WebView, titles the bar with the host while loading and with the page title once
 * done, and records each finished URL in mUrlOpen. The share, refresh and open-in-browser menu
 * actions all act on that field, and Back walks WebView history before leaving the activity.
 */
package com.torvorio;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.TypefaceSpan;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * An activity that shows the web page passed in the "url" extra in an
 * embedded WebView.
 */

public class InbuiltBrowser extends Activity {
   final static String TAG = InbuiltBrowser.class.getSimpleName();
   private        Menu   mMenu;
   private WebView  inbuiltBrowser;
   private ProgressBar mProgress;
   /**
    * Overwritten in onCreate with the "url" extra, then by every onPageFinished call. It is the
    * address that is shared, reloaded or handed to an external browser from the menu.
    */
   private String mUrlOpen = "http://app-home.example/start";

   @SuppressLint("SetJavaScriptEnabled")
   @Override
   protected void onCreate
         (Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // This layout must hold the progress_bar and dash_inbuilt_browser views that are looked up
      // below.
      setContentView(R.layout.fragment_terrain__new__activity__on__link__clicked__action);

      mProgress = (ProgressBar)findViewById(R.id.progress_bar);

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();

      Log.d(TAG, "extras "+extras.getString("url"));
      // The extra is read again for the first load at the end of onCreate. This copy only serves
      // the menu actions until a page finishes.
      mUrlOpen = extras.getString("url");

      inbuiltBrowser = (WebView) findViewById(R.id.dash_inbuilt_browser);
      if (inbuiltBrowser == null) {
         Log.d(TAG, "browser is bad!!");
      }
        inbuiltBrowser.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports progress from 0 to 100, which the bar shows as given.
                mProgress.setProgress(progress);
            }

           @Override
           public void onGeolocationPermissionsShowPrompt(final String origin,
                                                          final GeolocationPermissions.Callback callback) {
              // Each of Allow, Deny and cancelling the dialog invokes the callback once. The last
              // argument is false, so the decision is not retained and the page is asked about
              // again on a later request.
              new AlertDialog.Builder(InbuiltBrowser.this)
                    .setMessage(origin + " wants to use your location.")
                    .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                          callback.invoke(origin, true, false);
                       }
                    })
                    .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                          callback.invoke(origin, false, false);
                       }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                       @Override
                       public void onCancel(DialogInterface dialog) {
                          callback.invoke(origin, false, false);
                       }
                    })
                    .show();
           }

        });
        inbuiltBrowser.setWebViewClient(new WebViewClient() {
            // These two flags are shared by all three callbacks of this client and tell a redirect
            // chain from a finished load. Example: page A starts and loadingFinished becomes
            // false. A new URL is then overridden before A finishes, so redirect becomes true. The
            // next onPageFinished leaves loadingFinished false and only clears redirect, so the
            // progress bar stays up. The following finish sets loadingFinished and hides the bar.
            boolean loadingFinished = true;
            boolean redirect = false;

            @Override
            public boolean shouldOverrideUrlLoading
                  (WebView view, String urlNewString) {
               Log.d(TAG, "shouldOverrideUrlLoading()");
               // A new navigation arriving while the previous one has not finished is treated as a
               // redirect.
               if (!loadingFinished) {
                  Log.d(TAG, "Clicked link has redirect");
                  redirect = true;
               }

               loadingFinished = false;
               // Title used when getDomainName throws, for instance for a URL with no host.
               String domainName = "Terrain";
               try {
                  domainName = getDomainName(urlNewString);
                  Log.d(TAG, "domainName is "+domainName);
               } catch (URISyntaxException e) {
                  e.printStackTrace();
                  Log.d(TAG, "Could not get domain name");
               }

               SpannableString s = new SpannableString(domainName);
               // Applies a custom font at size 24 to the whole title string, from index 0 to its
               // length.
               s.setSpan(new TypefaceSpan(getContext(),"AAUXNEXTRegular.otf", 24),
                     0,       s.length(),
                     Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

               ActionBar actionBar = getActionBar();
               if (actionBar != null) {
                  actionBar.setTitle(s);
               }
               // Loading the URL here and returning true keeps the navigation inside this WebView
               // instead of passing it to another app.
               inbuiltBrowser.loadUrl(urlNewString);
               return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
               // Shown at every page start and hidden only by onPageFinished once no redirect is
               // pending.
               mProgress.setVisibility(View.VISIBLE);

               Log.d(TAG, "onPageStarted()");
               loadingFinished = false;
               String domainName = "Terrain";
               try {
                  domainName = getDomainName(url);
                  Log.d(TAG, "domainName is "+domainName);
               } catch (URISyntaxException e) {
                  e.printStackTrace();
                  Log.d(TAG, "Could not get domain name");
               }

               SpannableString s = new SpannableString(domainName);
               s.setSpan(new TypefaceSpan(getContext(),"AAUXNEXTRegular.otf", 24),
                     0,       s.length(),
                     Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

               ActionBar actionBar = getActionBar();
               if (actionBar != null) {
                  actionBar.setTitle(s);
               }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
               Log.d(TAG, "onPageFinished()");

               // A finish during a redirect leaves loadingFinished false, so the else branch below
               // runs and clears the flag.
               if (!redirect) {
                  loadingFinished = true;
               }

               if (loadingFinished && !redirect) {
                  mProgress.setVisibility(View.GONE);
                  // Once loading completes, the host title set during loading is replaced by the
                  // document's own title.
                  getActionBar().setTitle(view.getTitle());
               } else {
                  redirect = false;
               }
               // Updated on every finish, including intermediate redirect pages, so Refresh and
               // Share use the latest finished address.
               mUrlOpen = url;
            }
         });

      // Enables pinch zoom but hides the on-screen zoom buttons.
      inbuiltBrowser.getSettings().setBuiltInZoomControls(true);
      inbuiltBrowser.getSettings().setDisplayZoomControls(false);
        // JavaScript is enabled here; the lint warning about it is suppressed by the annotation on
        // onCreate.
        inbuiltBrowser.getSettings().setJavaScriptEnabled(true);

        ActionBar actionBar = getActionBar();
      if (actionBar != null) {
         actionBar.setTitle("");
         actionBar.setDisplayHomeAsUpEnabled(true);
         // Clear the action bar background.
         actionBar.setBackgroundDrawable(null);
      }
      // Runs before the options menu is created, so the action bar shows an overflow button from
      // the start.
      getOverflowMenu();

      // Load the web page in the browser
      //
      inbuiltBrowser.loadUrl(extras.getString("url"));

   }

   @Override
   protected void onPause() {
      Log.d(TAG,"InbuiltBrowser onPause()");
      super.onPause();
        // Pause the WebView
        try
        {
            // Calls WebView.onPause by reflection. Each lookup or invocation failure is logged and
            // swallowed, so the activity still finishes pausing. onResume calls the matching
            // method directly.
            Class.forName("android.webkit.WebView")
                .getMethod("onPause", (Class[])null)
                    .invoke(inbuiltBrowser, (Object[])null);
        }
        catch(ClassNotFoundException cnfe)
        {
            Log.e(TAG, cnfe.toString());
        }
        catch(NoSuchMethodException nsme)
        {
             Log.e(TAG, nsme.toString());
        }
        catch(InvocationTargetException ite)
        {
             Log.e(TAG, ite.toString());
        }
        catch(IllegalAccessException iae)
        {
             Log.e(TAG, iae.toString());
        }

   }

   @Override
   protected void onResume() {
       super.onResume();
       inbuiltBrowser.onResume();
   }

   @Override
   protected void onDestroy() {
      Log.d(TAG,"InbuiltBrowser onDestroy()");
      super.onDestroy();
   }

   public static String getDomainName(String url) throws URISyntaxException {
      URI uri = new URI(url);
      String domain = uri.getHost();
      if (domain == null) {
         // URLs such as about:blank have no host
         throw new URISyntaxException(url, "No host in URL");
      }
      return domain.startsWith("www.") ? domain.substring(4) : domain;
   }

   @Override
   public boolean onCreateOptionsMenu
         (Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.terrain__new__activity__on__link__clicked__action, menu);
      // Kept so that showMenuItem can look up items later; this field is null until the menu is
      // created.
      mMenu       = menu;
      return true;
   }

   private Intent getShareIntent(){
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      Log.d(TAG,"URL shared is "+mUrlOpen);
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL using Terrain!");
      shareIntent.putExtra(Intent.EXTRA_TEXT, mUrlOpen);

      return shareIntent;
   }

   @Override
   public boolean onOptionsItemSelected
         (MenuItem item) {
      // Stays true for the four handled IDs; any other item is left to the superclass, whose
      // result is returned.
      boolean returnValue = true;
      switch (item.getItemId()) {
         case android.R.id.home:
            // This ID represents the Home or Up button. Use NavUtils to
            // navigate up one level in the application structure.
            NavUtils.navigateUpFromSameTask(this);
            break;
         case R.id.action_share:
            Log.d         (TAG, "Selected share article: "+item);
            // The intent is built at selection time, so it carries the current mUrlOpen.
            startActivity(Intent.createChooser(getShareIntent(), "Share Using"));
            break;
         case R.id.refresh_browser:
            Log.d(TAG,"Selected refresh_browser: "+item);
           // Reloads the last finished URL, which may differ from a page that is still loading.
           inbuiltBrowser.loadUrl(mUrlOpen);
            break;
         case R.id.open_browser:
            Log.d(TAG,"Selected open_browser: "+item);
            // Hands the current URL to whichever app handles ACTION_VIEW for it.
            Intent myNewIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(mUrlOpen));
            startActivity(myNewIntent);
            break;
         default:
            returnValue = super.onOptionsItemSelected(item);
      }
      return returnValue;
   }

   private void showMenuItem
         (int     itemId,
          boolean showItem) {
      // Relies on mMenu having been set by onCreateOptionsMenu.
      MenuItem itemToHide = mMenu.findItem(itemId);
      itemToHide.setVisible(showItem);
   }

   @Override
   public void finish() {
      super.finish();
      // Called straight after super.finish so that the fade animations replace the default exit
      // transition.
      overridePendingTransition(
            R.anim.fade_in_fast,
            R.anim.fade_out_fast);

   }
    @Override
    public void onBackPressed() {
      // Implement history navigation for back button in browser.
      if (inbuiltBrowser.canGoBack()) {
         // Back moves through the WebView's history first; the activity closes only when there is
         // nothing to go back to.
         inbuiltBrowser.goBack();
      } else {
         super.onBackPressed();
      }
    }

   /**
    * A placeholder fragment containing a simple view.
    */
   public static class PlaceholderFragment extends Fragment {
      /**
       * The framework needs a public no-argument constructor to recreate fragments.
       */
      public PlaceholderFragment() {}

      @Override
      public View onCreateView
            (LayoutInflater inflater,
             ViewGroup      container,
             Bundle         savedInstanceState) {
         View rootView = inflater.inflate(
               R.layout
                     .fragment_terrain__new__activity__on__link__clicked__action,
               container,
               false);
         return rootView;
      }
   }

   /**
    * Lets the anonymous client classes above pass the activity as a Context when building
    * TypefaceSpan.
    */
   public Context getContext() {
    return this;
   }

   /**
    * Force showing of overflow menu even when device has a menu button.
    */
   private void getOverflowMenu() {
      try {
         ViewConfiguration config = ViewConfiguration.get(this);
         // Uses reflection to set the private sHasPermanentMenuKey flag on the shared
         // ViewConfiguration to false. The framework then treats the device as having no hardware
         // menu key and shows the overflow button. Any failure, such as the field being absent, is
         // caught and printed, and the default behaviour is kept.
         Field             menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
         if(menuKeyField != null) {
         menuKeyField.setAccessible(true);
         menuKeyField.setBoolean   (config, false);
         }
      } catch (Exception e) {
         e.printStackTrace         ();
      }
   }
}
