/*
 * Lets the user pick a background from a grid holding the bundled drawables followed by every
 * image in the external media store. onCreate installs the adapter with only the drawables. If the
 * media query returns a cursor, a worker thread turns each row id into a content Uri behind a
 * non-cancelable progress dialog, and hands the array to the adapter on the UI thread. Tapping a
 * cell finishes the activity with the chosen item and a type flag. The class also holds bitmap
 * helpers that downsample by powers of two.
 */
package com.sylazo.mobile.android.qgroups;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.sylazo.mobile.android.qgroups.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class ChooseBackgroundActivity extends CustomActionBarActivityBase  {
    
	protected static final String BACKGROUND_IMAGE = "background_image";
	protected static final String BACKGROUND_TYPE = "background_type";
	public static final String BACKGROUND_CHANGED = "background_changed";
	/**
	 * TYPE_DRAWABLE pairs with an int resource id in BACKGROUND_IMAGE and TYPE_BITMAP with a Uri
	 * string, so readers must check BACKGROUND_TYPE before choosing the extra getter.
	 */
	protected static final int TYPE_DRAWABLE = 1;
	protected static final int TYPE_BITMAP = 2;
	
	private GridView mBackgroundGV;
	
	/**
	 * Decodes in two passes: the first reads only the dimensions into options, the second decodes
	 * pixels at a sample size chosen from them, so the full-size image is never loaded.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
            int reqWidth, int reqHeight) {
		Log.d("req", reqWidth + " " + reqHeight);
	        // First decode with inJustDecodeBounds=true to check dimensions
	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeResource(res, resId, options);
	
	        // Calculate inSampleSize
	        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	        
	        Log.d("size", options.inSampleSize+"");
	
	        // Decode bitmap with inSampleSize set
	        options.inPreferredConfig=Bitmap.Config.ARGB_8888;
	        options.inJustDecodeBounds = false;
	        return BitmapFactory.decodeResource(res, resId, options);
	    }

	 /**
	  * Example: a 1000x2000 image (width x height) requested at 200x400 halves to 500x1000. Size 2
	  * still leaves both halves above the request (250>200, 500>400), so it doubles to 4, where
	  * 250>400 fails. The decode is then 250x500, never smaller than requested.
	  */
	 public static int calculateInSampleSize(
             BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
	
		// An image already within the request in both dimensions keeps a sample size of 1.
		if (height > reqHeight || width > reqWidth) {
	
		// Half of the raw height and width
		final int halfHeight = height / 2;
		final int halfWidth = width / 2;
	
		// Double the sample size while both halved dimensions still
		// exceed the requested height and width.
		while(halfHeight/inSampleSize > reqHeight && halfWidth/inSampleSize > reqWidth)
		{
			inSampleSize=inSampleSize*2;
		}
		}
	
		return inSampleSize;
		}
	private ImageAdapter mBackgroundGVAdapter;
	private Cursor mGalleryCursor;
	private ProgressDialog mProgressDialog;
	/**
	 * Static, so it is shared by every instance; the worker thread fills it and the posted
	 * Runnable then reads it.
	 */
	private static Uri[] mUrls = null;

    
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_background);
        
        mBackgroundGV = (GridView) findViewById(R.id.backgroundsGV);
        
        // The gallery array starts empty, so the grid shows only the 14 drawables until setUris is
        // called.
        mBackgroundGVAdapter = new ImageAdapter(getBaseContext());
        mBackgroundGV.setAdapter(mBackgroundGVAdapter);
        
        mBackgroundGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Intent intent = new Intent();
				// getItemAtPosition returns the adapter's item, and its class tells a bundled
				// drawable from a gallery image.
				Object o = mBackgroundGV.getItemAtPosition(position);
				if(o instanceof Integer) {
					intent.putExtra(BACKGROUND_IMAGE, (Integer)o);
					intent.putExtra(BACKGROUND_TYPE, TYPE_DRAWABLE);
				}
				else {
					intent.putExtra(BACKGROUND_IMAGE, ((Uri)o).toString());
					intent.putExtra(BACKGROUND_TYPE, TYPE_BITMAP);
				}
				setResult(RESULT_OK,intent);
            	finish();
			}
		});
        
        mGalleryCursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        
        // With no cursor the dialog and worker are skipped and only the bundled drawables are
        // offered.
        if (mGalleryCursor != null) {
        	 mProgressDialog = new ProgressDialog(this);
         	 mProgressDialog.setCancelable(false);
             mProgressDialog.setMessage("Loading...");
             mProgressDialog.show();
        	
             
             new Thread() {
            	 public void run() {
		             try {
		                 mGalleryCursor.moveToFirst();
		                 
		                 Uri basePathUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		                 
		                 // One slot per row: each row's _ID is appended to the same external
		                 // images Uri the query used, giving a Uri for that single image.
		                 mUrls = new Uri[mGalleryCursor.getCount()];
		                 for(int k = 0; k < mGalleryCursor.getCount(); k++) {
		                 	mGalleryCursor.moveToPosition(k);
		                 	int id = mGalleryCursor.getInt(mGalleryCursor.getColumnIndex(MediaStore.MediaColumns._ID));
		                 	mUrls[k] = Uri.withAppendedPath(basePathUri, "" + id);
		                 	Log.d("RES", mUrls[k].toString());
		                 }
		                 // setUris calls notifyDataSetChanged, so it runs on the UI thread.
		                 runOnUiThread(new Runnable() {
		                	 public void run() {
		                		 mBackgroundGVAdapter.setUris(mUrls);
		                	 }
		                 });
		             } catch (Exception e) {
		             } finally {
		            	 // The finally block runs whether the loop finished or threw, so the
		            	 // cursor is closed and the blocking dialog removed in both cases.
		            	 mGalleryCursor.close();
		            	 mProgressDialog.dismiss();
		             }
		             	
            	 }            	 
             }.start();
             
         } 

        
    }
    
    private AbsListView.LayoutParams layoutParams;
    
    private int mWidthPixels;
    private int mHeightPixels;
    
    /**
     * Same two-pass decode as the resource variant, but from a content Uri. The stream is opened a
     * second time because the bounds pass has already read the first one.
     */
    public Bitmap decodeSampledBitmapFromResource(Uri uri,
            int reqWidth, int reqHeight) {
    	InputStream resizeIs = null;
    	
    	Log.e("", "URI: " + uri);
    	try {
    		resizeIs= getContentResolver().openInputStream(uri);
    	}
    	catch (FileNotFoundException e) {
    		e.printStackTrace();
    	}
    	
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(resizeIs, null, options);
        IoUtils.closeSilently(resizeIs);
        
        resizeIs = null;
        
		Log.e("", "URI: " + uri);
    	try {
    		resizeIs= getContentResolver().openInputStream(uri);
    	}
    	catch (FileNotFoundException e) {
    		e.printStackTrace();
    	}

        // Calculate inSampleSize

        options.inSampleSize = ImageUtils.calculateInSampleSize(options, reqWidth, reqHeight);


        
        // Decode bitmap with inSampleSize set

        options.inPreferredConfig=Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = false;
        
        Bitmap bitmap = BitmapFactory.decodeStream(resizeIs, null, options);
        IoUtils.closeSilently(resizeIs);
        return bitmap;
    }

    /**
     * Computes the cell size once and caches it. It takes the screen width in dp, subtracts
     * 12+12+6+6 = 36 dp and takes a third of that, sets the height to 1.775 times the width, then
     * converts both back to pixels with rounding. Example: 1080 px at density 3 is 360 dp,
     * (360-36)/3 = 108 dp wide and 191.7 dp high, giving 324 by 575 px.
     */
    private AbsListView.LayoutParams getLayoutParams() {
    	if(layoutParams == null) {
    		Display display = getWindowManager().getDefaultDisplay();
    		DisplayMetrics metrics = new DisplayMetrics();
    		display.getMetrics(metrics);
    		float density = this.getResources().getDisplayMetrics().density;
    		float dpWidth = (metrics.widthPixels / density - (12+12+6+6))/3f;
    		Log.d("dpwidth", "" +dpWidth);
    		float dpHeight = (float) (dpWidth * (1.775));
    		Log.d("dpheight", "" +dpHeight);
    		mWidthPixels = (int) (dpWidth * density + 0.5f);
    		mHeightPixels  = (int) (dpHeight * density + 0.5f);
    		Log.d("layout params",(mWidthPixels)+" : "+ mHeightPixels);
    		layoutParams = new AbsListView.LayoutParams(mWidthPixels, mHeightPixels);
    	}
    	return layoutParams;
    }
    
    /**
     * Positions 0 to 13 map to the bundled drawable ids in array order, and every later position
     * maps into the gallery Uri array.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        private Uri[] mUris = new Uri[0];
        private Integer[] mThumbIds = {
        		R.drawable.bg,R.drawable.bg1,R.drawable.bg2, R.drawable.bg3, R.drawable.bg4,
        		R.drawable.bg5, R.drawable.bg6, R.drawable.bg7, R.drawable.bg8,
        		R.drawable.bg9, R.drawable.bg10, R.drawable.bg11, R.drawable.bg12,
        		R.drawable.bg13
        };

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return mThumbIds.length + mUris.length;
        }

        public Object getItem(int position) {
            // Position 13 returns the last drawable and position 14 returns mUris[0].
            return position+1 > mThumbIds.length ? mUris[position-mThumbIds.length] : mThumbIds[position];
        }

        public long getItemId(int position) {
            return position;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Only new views need the cached size and crop setup, because a recycled view already
            // carries them.
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                imageView = new ImageView(mContext);
                getLayoutParams();
                imageView.setLayoutParams(getLayoutParams());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageView = (ImageView) convertView;
            }

            Object o = getItem(position);
            // Drawables are set directly from resources. Gallery images load through ImageLoader,
            // cached on disk but not in memory, with a colour placeholder shown while they load.
            if(o instanceof Integer)
            	imageView.setImageResource((Integer)getItem(position));
            else {
            	ImageLoader.getInstance().displayImage(((Uri)o).toString(), imageView, new DisplayImageOptions.Builder()
	                .cacheInMemory(false)
	                .cacheOnDisc(true)
	                .showImageOnLoading(R.color.default_bkg_color)
	                .build());
            }
            
                    
            return imageView;
        }
        
        /**
         * Falls back to the Uri's own path when the query gives no cursor; otherwise it reads the
         * DATA column of the first row.
         */
        private String getRealPathFromURI(Uri contentURI) {
        	Cursor cursor = getContentResolver().query(contentURI, null, null, null, null); 
        	if (cursor == null) { 
	        	return contentURI.getPath();
	        } else { 
	        	cursor.moveToFirst();
	        	int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
	        	return cursor.getString(idx); 
	        }
        }
        
        public void setUris(Uri[] uris) {
        	// A null array becomes an empty one, so getCount and getItem can always read the
        	// array's length.
        	mUris = uris == null ? new Uri[0] : uris;
        	notifyDataSetChanged();
        }
    }
}
