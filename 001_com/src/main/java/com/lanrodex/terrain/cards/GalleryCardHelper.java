/*
 * Builds a small set of gallery thumbnails for a card. It queries the media store for images in
 * the primary camera bucket and in a camera folder found on a removable card, merges the two
 * lists, then draws up to MAX_PHOTOS entries at random and turns each into a square,
 * base64-encoded WEBP image. getGalleryData drives the whole path: loadGalleryPhotos fills
 * mPhotos, loadExternalStoragePath resolves the card folder once per instance, and processPhoto
 * fills each chosen PhotoEntry's image string. Drawn entries are removed from mPhotos, and each
 * call replaces mSelectedPhotos, which isGalleryEmpty then reads.
 */
package com.lanrodex.terrain.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.lanrodex.dash.sdk.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps state across calls: the card path is resolved only once, and mPhotos is passed back into
 * the next camera query, which reuses it when its size equals the row count.
 */
public class GalleryCardHelper {
    
    private static final String TAG = GalleryCardHelper.class.getSimpleName();

    // new photos are loadedd here, then processed and copied to selected
    private List<PhotoEntry> mPhotos;

    // holding the processed photos for sending to card for viewing
    private List<PhotoEntry> mSelectedPhotos;

    /**
     * Candidate mount points that loadExternalStoragePath tries in order, each joined with
     * CAMERA_PATH; the first readable result wins, so earlier entries take priority.
     */
    @SuppressLint("SdCardPath")
    final static String[] SD_CARD_PATHS = new String[] {
            "/storage/extSdCard",
            "/emmc",
            "/mnt/sdcard/external_sd", "/mnt/external_sd", "/sdcard/sd",
            "/mnt/sdcard/bpemmctest", "/mnt/sdcard/_ExternalSD", "/mnt/sdcard-ext",
            "/mnt/Removable/MicroSD", "/Removable/MicroSD",
            "/mnt/external1", "/mnt/extSdCard", "/mnt/extsd", "/mnt/usb_storage",
            "/mnt/extSdCard", "/mnt/UsbDriveA", "/mnt/UsbDriveB" };

    private Context mContext;
    /**
     * Milliseconds per day, 86,400,000, which fits in an int; because the field is a long, 60 *
     * DAY_IN_MS in loadGalleryPhotos is evaluated in long arithmetic.
     */
    static final long DAY_IN_MS = 1000 * 60 * 60 * 24;
    /**
     * Passed as limitCount to loadGalleryPhotos, where any value of zero or below means every row
     * is read.
     */
    public static final int NO_LIMIT = -1;

    public static final String CAMERA_PATH = "/DCIM/Camera";

    public static final String CAMERA_IMAGE_BUCKET_NAME = Environment.getExternalStorageDirectory().toString() + CAMERA_PATH;

    /**
     * Static fields initialize in textual order, so CAMERA_IMAGE_BUCKET_NAME is already set when
     * getBucketId reads it here.
     */
    public static final String CAMERA_IMAGE_BUCKET_ID = getBucketId(CAMERA_IMAGE_BUCKET_NAME);

    public static final String RELOAD_GALLERY_PHOTOS_CARD = "RELOAD_GALLERY_PHOTOS_CARD";

    /**
     * Sent as an intent action by loadGalleryPhotos whenever it builds a fresh list from a query.
     */
    public static final String REFRESH_GALLERY_PHOTOS_CARD = "REFRESH_GALLERY_PHOTOS_CARD";
    
    public static final String MIME_TYPE_IMAGE = "image/*";

    /**
     * Set by loadExternalStoragePath on its first run; later calls return early, so the card path
     * is resolved only once per instance.
     */
    boolean mExternalStorageChecked = false;
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    /**
     * Captured in the constructor, so loadExternalStoragePath does not see mount changes that
     * happen after construction.
     */
    String mExternalStorageState;
    String mExternalStoragePath = null;
    
    
    /**
     * One media store row, holding its id, file path and date taken, plus the encoded thumbnail,
     * which stays null until processPhoto succeeds.
     */
    public class PhotoEntry implements Comparable<Object> {

        private String mPath;

        private int mDateTaken;

        private long mId;

        private String mBase64Image;

        public PhotoEntry(long id, String path, int dateTaken) {
            this.mPath = path;
            this.mDateTaken = dateTaken;
            this.mId = id;
            mBase64Image = null;
        }

        public String getPath() {
            return mPath;
        }

        public int getDateTaken() {
            return mDateTaken;
        }

        public long getId() {
            return mId;
        }
        public void setBase64Image(String b64Img) {
            mBase64Image = b64Img;
        }
        public String getBase64Image() {
            return mBase64Image;
        }

        /**
         * Orders later dates first: with this at 100 and the target at 200 the result is 100,
         * which is positive, so this entry sorts after the target. The argument must be a
         * PhotoEntry or the cast throws ClassCastException.
         */
        @Override
        public int compareTo(Object target) {
            PhotoEntry targetItem = (PhotoEntry)target;
            return targetItem.getDateTaken() - mDateTaken;
        }

    }
    
    /**
     * Cap on selected photos per fetch; it is also the initial capacity of mPhotos.
     */
    public static final int MAX_PHOTOS = 5;
    
    /**
     * mSelectedPhotos stays null until the first getGalleryData call, and isGalleryEmpty treats
     * that null as empty.
     */
    public GalleryCardHelper(Context context) {
        mExternalStorageState = Environment.getExternalStorageState();
        mContext = context;
        mPhotos = new ArrayList<PhotoEntry>(MAX_PHOTOS);
    }
    
    private Context getContext() {
        return mContext;
    }

    /**
     * @return true if no processed photos are available
     */
    public boolean isGalleryEmpty() {
        if (mSelectedPhotos == null || mSelectedPhotos.size() == 0) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Get's Gallery data for sending to terrain.
     */
    public List<PhotoEntry> getGalleryData() {
        // Each call reloads and reselects, so the list returned is a new one each time.
        fetchAllGalleryPhotos();
        return mSelectedPhotos;
    }
    
    /**
     * Fetches gallery photos from the camera and SD card and selects a few random processed ones
     */
    private void fetchAllGalleryPhotos() {
        Log.d(TAG, "loadGalleryPhotos() --- START");
        // The current mPhotos is passed in so that loadGalleryPhotos can return it untouched when
        // its size matches the bucket's row count.
        mPhotos = loadGalleryPhotos(mPhotos, CAMERA_IMAGE_BUCKET_ID, true, NO_LIMIT);

        // Sets mExternalStorageAvailable and mExternalStoragePath, which the next check needs;
        // after the first call it returns at once.
        loadExternalStoragePath();

        List<PhotoEntry> cardPhotos = new ArrayList<PhotoEntry>();
        if (mExternalStorageAvailable && mExternalStoragePath != null) {
            String externalStorageBucketName = mExternalStoragePath;
            String externalStorageBucketID = getBucketId(externalStorageBucketName);
            cardPhotos = loadGalleryPhotos(cardPhotos, externalStorageBucketID, true, NO_LIMIT);
            Log.d(TAG, "Loaded new photos, total sd card photos " + cardPhotos.size() + " after (path='" + mExternalStoragePath + "')");
        }

        // Camera entries come first, then card entries, and duplicates are kept.
        mPhotos = mergePhotos(mPhotos, cardPhotos);
        Log.d(TAG, "fetchAllGalleryPhotos: fetched total " + mPhotos.size() + " photos from camera and SD card.");

        // now pick random 5 photos to copy from photos above.
        int picks = 0;
        int tries = 0;
        mSelectedPhotos = new ArrayList<PhotoEntry>();

        if(mPhotos.size() > 0) {
            // The loop stops after MAX_PHOTOS successes, after 10 attempts (failures count too),
            // or once no photo is left.
            while(picks<MAX_PHOTOS && tries <10 && mPhotos.size() > 0) {
                tries++;
                // Picks an index in 0..size-1 by rounding: with 4 photos and a random value of
                // 0.9, 3 * 0.9 = 2.7 rounds to 3. The two end indices get half the chance of the
                // middle ones.
                int index = (int) Math.round((mPhotos.size() - 1) *  Math.random());
                PhotoEntry photo = mPhotos.get(index);
                // Removing the drawn entry keeps it from being drawn twice, whether it succeeds or
                // fails, and it is also gone from mPhotos for later calls.
                mPhotos.remove(index);
                // Only the first successful pick is processed large, because picks stays 0 until a
                // success.
                int processStatus = processPhoto(photo, picks == 0);
                if (processStatus == 0) {
                    Log.d (TAG, "ProcessPhoto returned success for " + photo + " adding it to list.");
                    mSelectedPhotos.add(photo);
                } else {
                    Log.i (TAG, "ProcessPhoto returned error for " + photo + " trying next photo.");
                    // Skips picks++, so failures count only toward tries.
                    continue;
                }
                picks++;
            }
        }
    }

    /**
     * @param photo
     * @return 0 if processed succesfully, -1 otherwise
     */
    private int processPhoto(PhotoEntry photo, boolean large) {
        Log.d(TAG, "processPhotos: processing " + photo);
        // large selects the MINI_KIND thumbnail and a 145-pixel output; otherwise it selects
        // MICRO_KIND and 68 pixels.
        int mediaStoreKind = large ? MediaStore.Images.Thumbnails.MINI_KIND : MediaStore.Images.Thumbnails.MICRO_KIND;
        if (photo == null) {
            Log.wtf(TAG, "Photo null.");
            return -1; // trying next photo...
        }

        Uri uri = Uri.parse(photo.getPath());
        if (uri == null) {
            Log.e(TAG, "Photo URI null, not processing it.");
            return -1; //trying next photo ...
        }

        // Any exception while reading EXIF data, fetching the thumbnail or building bitmaps is
        // caught and reported as -1, and the caller then tries another photo.
        try {
            ExifInterface exif = new ExifInterface(photo.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // The thumbnail is looked up by the row id, while EXIF is read from the file path.
            Bitmap photoBitmap = MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(), photo.getId(), mediaStoreKind, null);

            // Orientation values other than the three rotations, such as mirrored ones, leave
            // rotation at 0, so the bitmap is copied without turning.
            if (ExifInterface.ORIENTATION_NORMAL != orientation && orientation != 0) {
                int rotation = 0;
                Matrix matrix = new Matrix();

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                }
                matrix.postRotate(rotation);
                photoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, true);
            }
            
            Bitmap croppedBitmap;
            // For a 200x150 bitmap the crop starts at x = 100 - 75 = 25 and takes a 150x150
            // square; a portrait bitmap is cropped along y in the same way.
            if (photoBitmap.getWidth() >= photoBitmap.getHeight()) {
                // center crop square
                croppedBitmap = Bitmap.createBitmap(photoBitmap, photoBitmap.getWidth()/2 - photoBitmap.getHeight() / 2,
                                                            0,
                                                            photoBitmap.getHeight(),
                       photoBitmap.getHeight());
            } else {
                // center crop square
                croppedBitmap = Bitmap.createBitmap(photoBitmap, 0,
                                                        photoBitmap.getHeight() / 2 - photoBitmap.getWidth() / 2,
                                                        photoBitmap.getWidth(),
                                                        photoBitmap.getWidth());
            }
            // resize
            int maxSize = large ? 145 : 68;
            // Scaled to maxSize on both sides, so the output is always square.
            photoBitmap = Bitmap.createScaledBitmap(croppedBitmap, maxSize, maxSize, true);

            // encode to base64 string
            String sfoto = encodeTobase64(photoBitmap);
            photo.setBase64Image(sfoto);
        } catch (Exception ex) {
            Log.e(TAG, "Error while processing image" + uri + ":" + ex.getMessage());
            return -1;
        }
        return 0;
    }

    /**
     * Compresses to WEBP at quality 85 and base64-encodes the bytes; Base64.DEFAULT inserts line
     * breaks into the output.
     */
    public static String encodeTobase64(Bitmap image)
    {
        Bitmap immagex=image;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        immagex.compress(Bitmap.CompressFormat.WEBP,85, baos);
        byte[] b = baos.toByteArray();

        String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);

        return imageEncoded;
    }

    /**
     * Returns a new list, so neither input is changed.
     */
    private List<PhotoEntry> mergePhotos(List<PhotoEntry> oldPhotos, List<PhotoEntry> newPhotos) {
        List<PhotoEntry> list = new ArrayList<PhotoEntry>(oldPhotos);
        list.addAll(newPhotos);

        return list;
    }

    /**
     * Queries the media store for rows whose BUCKET_ID equals bucket_id. If the row count equals
     * photos.size(), it returns photos as is. Otherwise it builds a fresh list, stops at
     * limitCount rows when that is positive, and broadcasts REFRESH_GALLERY_PHOTOS_CARD. On a null
     * cursor or a caught exception it returns whatever list it holds at that point.
     */
    private List<PhotoEntry> loadGalleryPhotos(List<PhotoEntry> photos, String bucket_id, boolean sortByDate, int limitCount) {
        Cursor cursor = null;
        Log.d(TAG, "loadGalleryPhotos: START (bucketId='" + bucket_id + "'), previously loaded list size=" + photos.size());

        List<PhotoEntry> packageCardEntries = photos;
        final String[] projection = { MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media._ID };
        String selectionLatest = MediaStore.Images.Media.BUCKET_ID + " = ?";

        // Sixty days back from now, as Date.toString text, used only by the selection that is not
        // sorted by date.
        String startDate = "" + new Date(System.currentTimeMillis() - 60 * DAY_IN_MS);
        String selectionCreate = MediaStore.Images.Media.BUCKET_ID + " = ?" +
                " AND " + MediaStore.Images.Media.DATE_TAKEN + " <= ?";

        final String[] selectionArgsLatest = new String[] {
                bucket_id
        };
        final String[] selectionArgsCreate = new String[] {
                bucket_id, startDate
        };

        // A true sortByDate picks the bucket-only filter with newest-first order; false adds the
        // date bound and leaves the order to the provider.
        final String selection = sortByDate ? selectionLatest : selectionCreate;
        final String[] selectionArgs = sortByDate ? selectionArgsLatest : selectionArgsCreate;
        final String sortBy = sortByDate ? MediaStore.Images.Media.DATE_TAKEN + " DESC" : null;

        try {
            cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection,
                    selectionArgs, sortBy);
            if (cursor == null) {
                Log.d(TAG, "loadGalleryPhotos: no entries found, cursor is null");
            }
            else if (photos.size() != cursor.getCount())
            {
                // Reached only when the count differs from the list passed in; a list of the same
                // size but with different rows is kept as is.
                int count = 0;
                if (limitCount > 0)
                {
                    packageCardEntries = new ArrayList<PhotoEntry>(limitCount);
                }
                else
                {
                    packageCardEntries = new ArrayList<PhotoEntry>();
                }

                if (cursor.moveToFirst())
                {
                    do {
                        PhotoEntry pEntry = new PhotoEntry(cursor.getInt(cursor
                                                .getColumnIndexOrThrow(MediaStore.Images.Media._ID)),
                                                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)),
                                                cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)));
                        packageCardEntries.add(pEntry);
                        count++;                        

                        if ((limitCount > 0) && (count >= limitCount))
                        {
                            Log.d(TAG, "Found " + count + " photos in bucket " + bucket_id + ", breaking out...");
                            break;
                        }
                    } while (cursor.moveToNext());
                }

                Log.d(TAG, "***** loadGalleryPhotos: loaded " + packageCardEntries.size() + " photos");

                getContext().sendBroadcast(new Intent(REFRESH_GALLERY_PHOTOS_CARD));
            } else {
                Log.d(TAG, "No new photos to load. Previously found " + photos.size() + " photos and new count is " + cursor.getCount());
            }
        } catch (Exception ex) {
            Log.w(TAG, "Ignoring exception while loading photos: " + ex.getMessage());
        } finally {
            // Closing in finally releases the cursor on both normal and exceptional exits.
            if (cursor != null)
            {
                cursor.close();
            }
        }
        Log.d(TAG, "loadGalleryPhotos: END");
        return packageCardEntries;
    }
    
    /**
     * Turns the saved storage state into the availability flags. If storage is readable, it then
     * probes each SD_CARD_PATHS entry joined with CAMERA_PATH and keeps the first that exists and
     * can be read.
     */
    private void loadExternalStoragePath() {
        if (mExternalStorageChecked) {
            Log.d(TAG, "Already checked and figured out the path to SD card: '" + mExternalStoragePath + "'. Returning.");
            return;
        }

        Log.d(TAG, "***** External Storage SDCard state = " + mExternalStorageState);

        // To check if external storage is available for writing or reading
        if (Environment.MEDIA_MOUNTED.equals(mExternalStorageState)) {
            // MEDIA_MOUNTED means readable and writable, MEDIA_MOUNTED_READ_ONLY means readable
            // only, and any other state means neither.
            mExternalStorageWriteable = mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(mExternalStorageState)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageWriteable = mExternalStorageAvailable = false;
        }

        if (mExternalStorageAvailable) {
            Log.d(TAG, "***** External Storage SDCard available");
            //if it is on the extra sd card
            Log.d(TAG, "Checking for SD card path on device...");
            for (int i = 0; i < SD_CARD_PATHS.length; i++) {
                // A failing probe is logged, and the loop moves on to the next candidate.
                try {
                    Log.d(TAG, "Checking for SD card path on device..." + SD_CARD_PATHS[i] + CAMERA_PATH);
                    File file = new File(SD_CARD_PATHS[i] + CAMERA_PATH);
                    if (file.exists() && file.canRead()) {
                        mExternalStoragePath = SD_CARD_PATHS[i] + CAMERA_PATH;
                        Log.d(TAG, "Found SD card path on device..." + mExternalStoragePath);
                        mExternalStorageChecked = true;
                        return;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Ignoring exception while reading file path " + SD_CARD_PATHS[i] + " on SD card");
                }
            }
        }

        //we tried to get the path from hardcoded paths above, now mark as checked anyway to prevent trying every time
        mExternalStorageChecked = true;
    }

    /**
     * Lowercases the path, takes String.hashCode and returns it as decimal text, so spellings of
     * one path that differ only in case give the same id; null in gives null out.
     */
    private static String getBucketId(String path) {
        return (path == null) ? null : String.valueOf(path.toLowerCase().hashCode());
    }


}
