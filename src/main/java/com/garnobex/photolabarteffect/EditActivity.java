/*
 * Lets the user apply server-side art styles to a photo, adjust how strongly each style shows, and
 * save the result as a PNG or as an animated GIF. Tapping a style tile runs EffectTask, which
 * uploads originalBitmap, caches the returned image in frameBitmaps at that style's index, and
 * shows it. The slider blends the cached result over originalBitmap into editedBitmap, which is
 * what gets saved. The save button opens a chooser leading either to saveImage or to the GIF
 * options, where buildFrameSequence fills previewFrames for both the preview and GifSaveTask. Both
 * save paths record savedPath, then open showSaveDialog, which reads that path to show and share
 * the file.
 */
package com.garnobex.photolabarteffect;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.waynejo.androidndkgif.GifEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import service.PersistentCookieJar;
import service.cache.SetCookieCache;
import service.persistence.SharedPrefsCookiePersistor;

/**
 * The activity is its own click listener only for the back and save buttons; style tiles and
 * dialog buttons get separate listeners.
 */
public class EditActivity extends Activity implements OnClickListener{

	/**
	 * selectIcons, lockIcons and styleImages are filled by initStyleList in step with frameStyles,
	 * so index i in each array refers to the same style.
	 */
	ImageView backButton, saveButton,selectIcons[], lockIcons[], styleImages[], editedImage,  previewImage, saveDialogImage;
	FrameLayout photoFrame,adBar,styleFrames[], nativeAdFrame, saveDialogAdBar;
	LinearLayout bottomLayout,scrollLayout;
	ProgressBar loadingBar,  saveDialogProgress;
	Handler adBarHandler, nativeAdHandler;
	Dialog nativeDialog;
	TextView internetWarning, saveTitle, nativeDescText;
	AppManager settings = AppManager.getInstance();
	Handler saveAdBarHandler,gifProgressHandler;
	HorizontalScrollView styleScrollView;
	/**
	 * originalBitmap is never replaced after onCreate and is what gets uploaded; frameBitmaps
	 * holds one server result per style index, null until downloaded; editedBitmap is whatever is
	 * on screen and is the bitmap saveImage writes.
	 */
	Bitmap originalBitmap,editedBitmap,frameBitmaps[];
	SeekBar alphaSeekBar;
	Animation slideInAnimation;
	/**
	 * selectedStyleIndex stays at -1 until the first unlocked style tile is tapped, and afterwards
	 * indexes frameBitmaps for the slider.
	 */
	int selectedStyleIndex = -1,lastStyleIndex = -1;
	boolean isBusy = false;

	OkHttpClient httpClient;

	/**
	 * Filled from settings in onCreate before any EffectTask can be started; every request goes to
	 * this host on port 8080 over https.
	 */
	String serverHost = "";
	int serverPort = 8080;
	/**
	 * Written by saveImage and GifSaveTask just before the file is created. showSaveDialog and the
	 * share buttons read it later, so it must point at the most recently saved file.
	 */
	String savedPath;
	Dialog saveDialog, previewDialog,shareDialog,gifOptionsDialog;
	
	
	/**
	 * Runs one style request off the main thread and reports an integer status to onPostExecute:
	 * 200 success, 406 retry, 409 or 500 failure, or whatever other HTTP code the server sent.
	 */
	private class EffectTask extends AsyncTask<Void,Void,Integer>{

		/**
		 * styleIndex is kept so a 406 retry re-sends the same style, even if the user has tapped
		 * another tile in the meantime.
		 */
		int responseCode,styleIndex;
		
		EffectTask(int _styleIndex){
			styleIndex = _styleIndex;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Starts at 500, though every path below either returns early or overwrites it.
			Integer status = 500;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The photo is sent as JPEG at quality 100 in the POST body, so each request carries
            // the full image.
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

            MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");
            
            final RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JPG, bos.toByteArray());

            HttpUrl url = new HttpUrl.Builder()
            		.scheme("https")
            		.host(serverHost)
            		.port(serverPort)
            		.addPathSegment(settings.pathPrefix)
            		.addPathSegment(frameStyles[styleIndex].getStyleKey())
            		.addPathSegment(settings.pathSuffix)
					.build();

            final Request request = new Request.Builder()
            		.url(url)
            		.post(requestBody).build();

            // try-with-resources closes the response, and with it the body stream, on every return
            // path.
            try (Response response = httpClient.newCall(request).execute()) {
                // 404 and 403 are both mapped to 500, which onPostExecute shows as the busy-server
                // alert.
                if(response.code()==404 || response.code() == 403){
                	return 500;
                }
                editedBitmap = BitmapFactory.decodeStream(response.body().byteStream());
            	if(editedBitmap == null){
            		// no image decoded: 406 makes onPostExecute retry, 409 gives up
            		editedBitmap = originalBitmap;
            		// With serverRetryCount at 0 through 4 this returns 406, so a style gets at
            		// most five retries after the first failed decode; the sixth failure, at count
            		// 5, returns 409.
            		if(serverRetryCount<5)
            			return 406;
            		else
            			return 409;
            	}
            	// Any code other than 200 that still decodes to an image is returned as is;
            	// onPostExecute only handles 200, 406, 409 and 500, so other codes just close the
            	// loading dialog.
            	status = responseCode = response.code();
                if(status == 200){
                	// Keeps the loading dialog up for at least minLoadingDelay. For example, a
                	// response 3000 ms after the tap sleeps 8000 - 3000 = 5000 ms; one that takes
                	// 9000 ms does not sleep.
                	responseTime = System.currentTimeMillis();
                	long timeDifference = responseTime - requestStartTime;
                	if(timeDifference >= 0 && timeDifference < minLoadingDelay){
                	    try {
        					Thread.sleep(minLoadingDelay-timeDifference);
        				} catch (InterruptedException e) {
        					e.printStackTrace();
        				}
                	}
                }
            } catch (IOException e) {
          	// Connection failures and the 60-second timeouts set in onCreate all end here and show
          	// the "try again after a few minutes" toast.
          	status = 409;
            }

            return status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs first on every outcome so the loading dialog is closed; on a 406 retry the new
			// task's onPreExecute opens it again.
			finishLoading();
			if(result == 200){
				serverRetryCount = 0;
				// Stores the result under selectedStyleIndex so a later tap on the same tile
				// reuses it without another request.
				frameBitmaps[selectedStyleIndex] = editedBitmap;
				editedImage.setImageBitmap(editedBitmap);
				Toast.makeText(EditActivity.this,"DONE", Toast.LENGTH_SHORT).show();
			}
			else if(result == 406){
				serverRetryCount++;
				// requestStartTime is not reset here, so the minimum delay is still measured from
				// the original tap and later retries usually skip the sleep.
				new EffectTask(styleIndex).execute();
			}
			else if(result == 500){
				serverRetryCount = 0;
				 new AlertDialog.Builder(EditActivity.this).setMessage("Servers are too busy, please try again later.")
			        .setPositiveButton("OK", new DialogInterface.OnClickListener() 
			        {
			            @Override
			            public void onClick(DialogInterface dialog, int which)
			            {
			                
			            }
			        }).show();
			}
			else if(result == 409){
				serverRetryCount = 0;
				Toast toast= Toast.makeText(EditActivity.this, "Servers are too busy, please try again after a few minutes.", Toast.LENGTH_SHORT); 
				toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2); 
				toast.show(); 
			}		
		}

		@Override
		protected void onPreExecute() {
			// Called on the main thread before doInBackground, so the dialog is up before the
			// upload starts.
			showNativeDialog();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dp);

		// Keeps the screen on while uploads and GIF encoding run.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		settings.showInterstitial(getApplicationContext(),true);
		
		// Views must exist before settings.selectedBitmap is shown in editedImage below.
		initViews();
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
		    StrictMode.ThreadPolicy policy = 
		            new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}


		serverHost = settings.getServerHost(getApplicationContext());
		try{
			// originalBitmap and editedBitmap start as the same object; editedBitmap is replaced
			// only when a style result or blend arrives.
			originalBitmap = settings.selectedBitmap;
			editedBitmap = settings.selectedBitmap;
			editedImage.setImageBitmap(settings.selectedBitmap);
			loadingBar.setVisibility(View.GONE);
		}
		catch (Exception e){
			e.printStackTrace();
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			// Both branches build the same client: 60-second connect, read and write timeouts, and
			// a cookie jar, so cookies set by the server are sent back with later requests.
			httpClient = new OkHttpClient.Builder()
					.cookieJar(new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(getApplicationContext())))
					.connectTimeout(60, TimeUnit.SECONDS)
					.readTimeout(60, TimeUnit.SECONDS)
					.writeTimeout(60, TimeUnit.SECONDS)
					.build();
		}
		else{
			httpClient = new OkHttpClient.Builder()
					.cookieJar(new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(getApplicationContext())))
					.connectTimeout(60, TimeUnit.SECONDS)
					.readTimeout(60, TimeUnit.SECONDS)
					.writeTimeout(60, TimeUnit.SECONDS)
					.build();
		}

		// Each finished touch on the style strip counts toward the interstitial through
		// rotateAdCounter; returning false leaves the event to the scroll view, so scrolling still
		// works.
		styleScrollView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if(event.getAction() == MotionEvent.ACTION_UP){
					rotateAdCounter();
				}


				return false;
			}
		});

		initAdBar();

		if(!settings.isNetworkAvailable(getApplicationContext())){
			internetWarning.setVisibility(View.VISIBLE);
		}

		// Created on the main thread, so messages posted from GifSaveTask's background thread
		// update nativeDescText on the UI thread.
		gifProgressHandler = new Handler(new Handler.Callback(){

			@Override
			public boolean handleMessage(Message msg) {
				// What 171 carries the index of the frame just encoded in arg1, which
				// getProgressPercent turns into a percentage.
				if(msg.what == 171){
					int frame = msg.arg1;
					nativeDescText.setText("Creating GIF... "+getProgressPercent(frame)+"%");
				}
				return false;
			}
		});
	}
	
	/**
	 * Looks up the views, sizes them, builds the style list and wires the slider. It must run
	 * after setContentView.
	 */
	private void initViews(){

		backButton = (ImageView)findViewById(R.id.back_btn);
		saveButton = (ImageView)findViewById(R.id.save_btn);
		photoFrame = (FrameLayout)findViewById(R.id.photo_frame);
		styleScrollView = (HorizontalScrollView)findViewById(R.id.horizontalview);
		scrollLayout = (LinearLayout)findViewById(R.id.linear_scroll);
		bottomLayout = (LinearLayout)findViewById(R.id.bottom_linear);
		adBar = (FrameLayout)findViewById(R.id.adbar);
		loadingBar = (ProgressBar)findViewById(R.id.progressBar1);
		editedImage = (ImageView)findViewById(R.id.edited_image);
		alphaSeekBar=(SeekBar)findViewById(R.id.seekBarAlpha);
		internetWarning = (TextView)findViewById(R.id.internet);

		internetWarning.setVisibility(View.GONE);

		slideInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.from_toptobottom);


		// Sizes are applied before initStyleList adds tiles, though the tiles compute their own
		// sizes.
		setLayoutSizes();

		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		// Saving stays disabled at half opacity until finishLoading runs after the first style
		// request finishes.
		saveButton.setEnabled(false);
		ViewHelper.setAlpha(saveButton, 0.5f);

		// The slider is hidden until finishLoading, because there is no style result to blend yet.
		alphaSeekBar.setVisibility(View.GONE);


		initStyleList();


		alphaSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@Override
			public void onStopTrackingTouch(SeekBar bar) {


			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {


			}

			// Rebuilds the on-screen image from the cached style result every time, so moving the
			// slider back and forth never compounds earlier blends. If the current style's entry
			// in frameBitmaps is still null, or selectedStyleIndex is -1, the exception is caught
			// and printed.
			@Override
			public void onProgressChanged(SeekBar bar, int progressValue, boolean arg2) {
				try{
					if(editedBitmap!=null){
						editedBitmap = frameBitmaps[selectedStyleIndex];
						editedBitmap = blendBitmaps(originalBitmap, editedBitmap,progressValue);
						editedImage.setImageBitmap(editedBitmap);
						// Clearing previewFrames forces the next preview or GIF to rebuild its
						// frames from the new editedBitmap.
						previewFrames.clear();
					}
				}
				catch(Exception e){
		       		e.printStackTrace();
		       	}
			}
		});


	}

	/**
	 * Returns a new bitmap the size of overlayBitmap. The source is scaled to that size and drawn
	 * fully opaque, then the overlay is drawn on top with alpha taken from opacityValue in the
	 * range 0 to 100.
	 */
	public static Bitmap blendBitmaps(Bitmap sourceBitmap,Bitmap overlayBitmap, int opacityValue) {
		Bitmap newSourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, overlayBitmap.getWidth(), overlayBitmap.getHeight(), true);
		Bitmap bmOverlay = Bitmap.createBitmap(overlayBitmap.getWidth(), overlayBitmap.getHeight(), newSourceBitmap.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(newSourceBitmap, 0, 0, null);
		// Maps 0 to 100 onto 0 to 255. For example, 50 gives (int)(50 * 2.55f) = 127, and 0 leaves
		// only the source visible.
		int alpha = (int)(opacityValue*2.55f);
		Paint paintOpacity = new Paint();
		paintOpacity.setAlpha(alpha);
		canvas.drawBitmap(overlayBitmap, 0, 0, paintOpacity);
		return bmOverlay;
	}
	
	/**
	 * Builds one inflated tile per entry of frameStyles and allocates the parallel arrays,
	 * including frameBitmaps, to the same length.
	 */
	private void initStyleList(){
		
		styleFrames = new FrameLayout[frameStyles.length];
		styleImages = new ImageView[frameStyles.length];
		selectIcons = new ImageView[frameStyles.length];
		frameBitmaps = new Bitmap[frameStyles.length];
		lockIcons = new ImageView[frameStyles.length];

		// Sizes are scaled from a 720-pixel-wide reference. On a 1080-pixel-wide screen a tile is
		// 1080*180/720 = 270 px square, the label is 60 px high and each side margin is 1080*7/720
		// = 10 px.
		int bgSize = settings.screenWidth*180/720;
		int height = settings.screenWidth*40/720;
		for(int i=0;i<frameStyles.length;i++){
			View layView = getLayoutInflater().inflate(R.layout.frame_list_item_new,null);
			styleFrames[i] = (FrameLayout)layView.findViewById(R.id.frame);
			selectIcons[i] = (ImageView)layView.findViewById(R.id.select);
			styleImages[i] = (ImageView)layView.findViewById(R.id.image);
			TextView textName = (TextView)layView.findViewById(R.id.name);
			lockIcons[i] = (ImageView)layView.findViewById(R.id.lock);

			selectIcons[i].setVisibility(View.VISIBLE);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bgSize,bgSize,Gravity.CENTER);
			int margin = settings.screenWidth*7/720;
			params.leftMargin = params.rightMargin =  margin;
			styleFrames[i].setLayoutParams(params);

			FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,height,Gravity.BOTTOM);				
			textName.setLayoutParams(textParams);
			
			// settings.locks is indexed in step with frameStyles and must be at least as long. "0"
			// means unlocked and any other value shows the lock icon.
			if(settings.locks[i].equalsIgnoreCase("0"))
				lockIcons[i].setVisibility(View.GONE);
			else
				lockIcons[i].setVisibility(View.VISIBLE);

			styleImages[i].setImageResource(frameStyles[i].getIconResId());
			// All tiles share one listener, which finds the tapped tile by comparing view
			// references.
			styleImages[i].setOnClickListener(styleClickListener);

			scrollLayout.addView(layView);			
		}
	}
	
	/**
	 * Scales fixed sizes from a 720 by 1280 reference. For example, a screen 1920 px high gets a
	 * style strip 1920*200/1280 = 300 px tall and 120 px buttons.
	 */
	private void setLayoutSizes(){
		
		int scrollHeight = settings.screenHeight*200/1280;
		LayoutParams scrollParams = new LayoutParams(LayoutParams.WRAP_CONTENT, scrollHeight);
		styleScrollView.setLayoutParams(scrollParams);
		
		int btnSize = settings.screenHeight*80/1280;
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(btnSize, btnSize,Gravity.TOP|Gravity.LEFT);
		backButton.setLayoutParams(params);
		
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(btnSize, btnSize,Gravity.TOP|Gravity.RIGHT);
		saveButton.setLayoutParams(params1);
		
		int pbarSize = settings.screenWidth*120/720;
		FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(pbarSize,pbarSize,Gravity.CENTER);
		loadingBar.setLayoutParams(fParams);
		
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER);
		photoFrame.setLayoutParams(frameParams);
		
		int swidth = settings.screenWidth*710/720;
		int margin  = settings.screenHeight*10/1280;
		FrameLayout.LayoutParams seekParams = new FrameLayout.LayoutParams(swidth,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
		seekParams.topMargin = seekParams.bottomMargin = margin;
		alphaSeekBar.setLayoutParams(seekParams);
		
		int seekPadding = settings.screenWidth*30/720;
		alphaSeekBar.setPadding(seekPadding, 0, seekPadding, 0);
		
		int internetHeight = settings.screenHeight*70/1280;
		FrameLayout.LayoutParams internetParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,internetHeight,Gravity.TOP);
		internetWarning.setLayoutParams(internetParams);
		
		int internetTextSize = settings.screenWidth*40/720;
		internetWarning.setTextSize(TypedValue.COMPLEX_UNIT_PX, internetTextSize);
		internetWarning.setTypeface(settings.typeface);
	}

	@Override
	public void onBackPressed() {

	}

	@Override
	public void onClick(View v) {

		// An interstitial is requested before finishing.
		if(v==backButton){
			settings.showInterstitial(getApplicationContext(),false);
			finish();
		}
		else if(v == saveButton){
			showShareDialog();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 701 matches the request code used when a locked tile launches VideoScreen; any other
		// result leaves the lock in place.
		if (requestCode == 701 && resultCode == RESULT_OK) {
			settings.locks[selectedFrameIndex]="0";
			// All locks are persisted together as the Arrays.toString form, for example "[0, 1,
			// 0]".
			MainApplication.setLock(Arrays.toString(settings.locks));    
			lockIcons[selectedFrameIndex].setVisibility(View.GONE);
		}
	}
	
	/**
	 * One loop over all tiles marks the tapped one as selected and clears the selection background
	 * of every other tile. With no network nothing is selected and only the warning appears.
	 */
	private OnClickListener styleClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {

			if(settings.isNetworkAvailable(getApplicationContext())){
				for(int i=0;i<styleImages.length;i++){
					if(view == styleImages[i]){
						if(settings.locks[i].equalsIgnoreCase("0")){
							rotateAdCounter();
							internetWarning.setVisibility(View.GONE);
							selectIcons[i].setBackgroundResource(R.drawable.selected);
							previewFrames.clear();
							// A style without a cached result starts a request. A cached style is
							// shown at once with the slider reset to full strength.
							if(frameBitmaps[i]==null){
								selectedStyleIndex = i;
								resetAlphaSeekBar();
								// The timestamp is taken before the task starts, so the minimum
								// loading delay covers the whole round trip.
								requestStartTime = System.currentTimeMillis();
								new EffectTask(i).execute();
							}
							else{
								// Tapping the tile that is already selected does nothing more,
								// keeping the current slider position.
								if(selectedStyleIndex!=i){
									selectedStyleIndex = i;
									resetAlphaSeekBar();
									editedBitmap = frameBitmaps[selectedStyleIndex];
									editedImage.setImageBitmap(editedBitmap);
								}
							}
						}
						else{
							// locked style: unlocked through VideoScreen, see onActivityResult
							selectedFrameIndex = i;
							// The lock is cleared only if VideoScreen returns RESULT_OK; see
							// onActivityResult.
							Intent videoIntent = new Intent(EditActivity.this,VideoScreen.class);
							startActivityForResult(videoIntent, 701);
						}				
					}
					else{
						selectIcons[i].setBackgroundResource(0);
					}
				}
			}
			else{
				// The slide-in animation plays only when the warning was hidden, so repeated taps
				// do not restart it.
				if(internetWarning.getVisibility()==View.GONE){
					internetWarning.setVisibility(View.VISIBLE);
					internetWarning.startAnimation(slideInAnimation);
				}
			}
		}
	};

	/**
	 * Writes previewFrames as a GIF under Pictures/Photo Effect, reporting progress per frame, and
	 * returns the file path or null on any failure.
	 */
	private class GifSaveTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {

			try{
				final File dir = Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES);

				File file = new File(dir,"Photo Effect");

				if (!file.exists())  
				{  
					file.mkdirs();  
				}

				String name = "photoeffect";  
				final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());  
				name += "_" + timeStamp;  
				name += ".gif";  

				savedPath = file.getPath() + File.separator + name;

				// Reuses frames built by a preview when they are still valid; otherwise builds
				// them here on the background thread.
				if(previewFrames.size()<=0)
					previewFrames = buildFrameSequence();

				GifEncoder gifEncoder = new GifEncoder();
				// The GIF takes its size from the first frame. Every frame comes from blendBitmaps
				// with editedBitmap as the overlay, so all frames share that size.
				gifEncoder.init(previewFrames.get(0).getWidth(), previewFrames.get(0).getHeight(), savedPath, GifEncoder.EncodingType.ENCODING_TYPE_NORMAL_LOW_MEMORY);

				for(int i=0;i<previewFrames.size();i++){
					// frameDelay is read per frame, so the slow or fast choice made before saving
					// sets the speed: 150 ms or 50 ms.
					gifEncoder.encodeFrame(previewFrames.get(i), frameDelay);
					if(gifProgressHandler!=null){
						Message msg = new Message();
						msg.what = 171;
						msg.arg1 = i;
						// A new Message is sent for each frame; the handler in onCreate turns it
						// into the "Creating GIF... n%" text.
						gifProgressHandler.sendMessage(msg);
					}
				}
				// close finishes the file; savedPath is returned only after that, so
				// showSaveDialog never loads a partly written GIF.
				gifEncoder.close();
				return savedPath;
			}
			catch(Exception e){
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Runs on the main thread through onPostExecute. It closes the loading dialog first, then
		 * either shows a failure toast or opens the save dialog.
		 */
		protected void onGifCreated(String file) {
			super.onPostExecute(file);
			finishLoading();
			if(file == null){
				Toast.makeText(EditActivity.this, "Could not create the GIF. Please try again!", Toast.LENGTH_SHORT).show();
				return;
			}
			showSaveDialog();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showNativeDialog();
		}

		@Override
		protected void onPostExecute(String result) {
			onGifCreated(result);
		}
	}
	
	/**
	 * Writes editedBitmap as a PNG under Pictures/Photo Effect, named photoeffect_ plus a
	 * yyyyMMdd_HHmmss timestamp, then opens the save dialog. It runs only when the network is
	 * available; otherwise the warning is shown.
	 */
	private void saveImage(){
		
		if(settings.isNetworkAvailable(getApplicationContext())){
			internetWarning.setVisibility(View.GONE);
			
			loadingBar.setVisibility(View.VISIBLE);
			final File dir = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES);

			File file = new File(dir,"Photo Effect");

			if (!file.exists())  
			{  
				file.mkdirs();  
			}

			String name = "photoeffect";  
			final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());  
			name += "_" + timeStamp;  
			name += ".png";  

			// savedPath is set before the write, so on failure it already names the file that
			// could not be written.
			savedPath = file.getPath() + File.separator + name;

			try {
				FileOutputStream out = new FileOutputStream(savedPath);

				// PNG is lossless, so the quality argument of 100 has no effect here.
				editedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

				out.flush();
				out.close();

				try{
					// Asks the media scanner to index the new file so gallery apps see it.
					// Failures here are only logged and do not stop the dialog from opening.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						Intent mediaScanIntent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						File f = new File(savedPath);
						Uri contentUri = Uri.fromFile(f);
						mediaScanIntent.setData(contentUri);
						sendBroadcast(mediaScanIntent);
					} else {
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))));
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}

				// Reached only after the stream is closed, so the dialog loads a complete file.
				showSaveDialog();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				loadingBar.setVisibility(View.GONE);
				Toast.makeText(EditActivity.this, "Could not save the image. Please try again!", Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				e.printStackTrace();
				loadingBar.setVisibility(View.GONE);
				Toast.makeText(EditActivity.this, "Could not save the image. Please try again!", Toast.LENGTH_SHORT).show();
			}
		}
		else{
			if(internetWarning.getVisibility()==View.GONE){
				internetWarning.setVisibility(View.VISIBLE);
				internetWarning.startAnimation(slideInAnimation);
			}
		}
	}
	
	/**
	 * Builds and sizes the save dialog once and keeps it in saveDialog. Each call then reloads its
	 * ad bar and image from savedPath and shows it with a random title.
	 */
	private void showSaveDialog(){
		if(saveDialog == null){
			saveDialog = new Dialog(EditActivity.this,R.style.Theme_Transparent);
			saveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			saveDialog.setContentView(R.layout.save_dialog_new);
			saveDialog.setCancelable(false);

			LinearLayout mainLinear = (LinearLayout)saveDialog.findViewById(R.id.main_linear);
			
			FrameLayout topLinear = (FrameLayout)saveDialog.findViewById(R.id.top_linear);
			ImageView homeBtn = (ImageView)saveDialog.findViewById(R.id.home);
			saveTitle = (TextView)saveDialog.findViewById(R.id.title);
			ImageView closeBtn = (ImageView)saveDialog.findViewById(R.id.close);

			FrameLayout imageFrame = (FrameLayout)saveDialog.findViewById(R.id.image_frame);
			saveDialogImage = (ImageView)saveDialog.findViewById(R.id.image);			
			saveDialogProgress = (ProgressBar)saveDialog.findViewById(R.id.progressBar1);
			saveDialogAdBar = (FrameLayout)saveDialog.findViewById(R.id.adbar);

			LinearLayout buttonLinear=(LinearLayout)saveDialog.findViewById(R.id.button_linear);
			LinearLayout whatsAppBtn = (LinearLayout)saveDialog.findViewById(R.id.whatsapp_btn);
			ImageView whatsAppIcon =(ImageView)saveDialog.findViewById(R.id.whatsappicon);
			TextView whatsAppText =(TextView)saveDialog.findViewById(R.id.whatsapptext);

			LinearLayout shareBtn = (LinearLayout)saveDialog.findViewById(R.id.share_btn);
			ImageView shareIcon =(ImageView)saveDialog.findViewById(R.id.shareicon);
			TextView shareText =(TextView)saveDialog.findViewById(R.id.sharetext);

			LinearLayout rateBtn = (LinearLayout)saveDialog.findViewById(R.id.rate_btn);
			ImageView rateIcon =(ImageView)saveDialog.findViewById(R.id.rateicon);
			TextView rateText = (TextView)saveDialog.findViewById(R.id.ratetext);

			// Sizes follow the 720 by 1280 reference; the image frame is a square as wide as the
			// screen.
			saveTitle.setPadding((settings.screenWidth*15)/720, 0, 0, 0);

			LayoutParams topLinearParams = new LayoutParams(LayoutParams.MATCH_PARENT,settings.screenHeight*100/1280);
			topLinear.setLayoutParams(topLinearParams);

			LinearLayout.LayoutParams buttonLinearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonLinear.setLayoutParams(buttonLinearParams);
			int paddingTop = (settings.screenHeight*15)/1280;
			int paddingBottom = (settings.screenHeight*25)/1280;
			buttonLinear.setPadding(0, paddingTop, 0, paddingBottom);

			int emoticonSize = (settings.screenWidth*60)/720;
			int margin = (settings.screenWidth*5)/720;

			LayoutParams emoticonParams=new LayoutParams(emoticonSize,emoticonSize);
			emoticonParams.bottomMargin = margin;
			whatsAppIcon.setLayoutParams(emoticonParams);
			shareIcon.setLayoutParams(emoticonParams);
			rateIcon.setLayoutParams(emoticonParams);
			

			
			LinearLayout.LayoutParams imageFrameParams = new LinearLayout.LayoutParams(settings.screenWidth, settings.screenWidth);
			imageFrame.setLayoutParams(imageFrameParams);
			
			int closeBtnSize = settings.screenHeight*80/1280;

			FrameLayout.LayoutParams closeBtnParams = new FrameLayout.LayoutParams(closeBtnSize,closeBtnSize,Gravity.CENTER|Gravity.RIGHT);
			margin = (settings.screenWidth*15)/720;
			closeBtnParams.rightMargin = margin;
			closeBtn.setLayoutParams(closeBtnParams);
			
			int homeSize = settings.screenHeight*100/1280;

			FrameLayout.LayoutParams homeBtnParams = new FrameLayout.LayoutParams(homeSize,homeSize,Gravity.CENTER|Gravity.LEFT);
			margin = (settings.screenWidth*15)/720;
			homeBtnParams.leftMargin = margin;
			homeBtn.setLayoutParams(homeBtnParams);

			FrameLayout.LayoutParams mainLinearParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,Gravity.CENTER);
			mainLinear.setLayoutParams(mainLinearParams);

			FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER);
			saveDialogImage.setLayoutParams(params);
			
			int pbarSize = settings.screenWidth/10;
			FrameLayout.LayoutParams pbarParams = new FrameLayout.LayoutParams(pbarSize,pbarSize,Gravity.CENTER);
			saveDialogProgress.setLayoutParams(pbarParams);

			saveTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.getScaledTextSize(40));
			whatsAppText.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.getScaledTextSize(27));
			shareText.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.getScaledTextSize(30));
			rateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.getScaledTextSize(30));

			saveTitle.setTypeface(settings.typeface);
			whatsAppText.setTypeface(settings.typeface);

			shareText.setTypeface(settings.typeface);
			rateText.setTypeface(settings.typeface);
			
			rateBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Opens the store app first; if no activity handles the market scheme,
						// ActivityNotFoundException falls back to the web page.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName()));
						startActivity(browserIntent);

					} catch (ActivityNotFoundException e) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
						startActivity(browserIntent);
					}
				}
			});
			
			closeBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					rotateAdCounter();
					
					if(saveDialog!=null&&saveDialog.isShowing())
						saveDialog.dismiss();
				}
			});
			
			homeBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					settings.showInterstitial(getApplicationContext(),false);
					finish();
				}
			});
			
			whatsAppBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The extension after the last dot selects the MIME type, for example "png"
					// gives "image/png" and "gif" gives "image/gif". The chooser offers attaching
					// the file to the WhatsApp package.
					if (isWhatsappInstalled()) {

						try {

							String imagePath = savedPath;
							Intent share = new Intent(Intent.ACTION_ATTACH_DATA);

							MimeTypeMap mime = MimeTypeMap.getSingleton();
							String ext = imagePath.substring(imagePath.lastIndexOf(".") + 1);
							String type = mime.getMimeTypeFromExtension(ext);

							share.setDataAndType(Uri.parse("file:///"+imagePath), type);
							share.putExtra("mimeType", type);
							share.setPackage("com.whatsapp");
							share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(Intent.createChooser(share, "Set As"));
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "Whatsapp is not installed", Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(getApplicationContext(), "Whatsapp is not installed", Toast.LENGTH_SHORT).show();
					}
				}
			});

			shareBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setAction(Intent.ACTION_SEND);
					// Sends the store link as text and the saved file as a file: stream in one
					// chooser.
					i.setType("image/text");

					i.putExtra(Intent.EXTRA_TEXT,"http://play.google.com/store/apps/details?id="+getPackageName());
					i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///"+savedPath));
					startActivity(Intent.createChooser(i, "Share Image by..."));
					
				}
			});
		}

		
		// Old banners are removed before a new one is added, so repeated saves do not stack ads in
		// the bar.
		saveDialogAdBar.removeAllViews();
		initSaveAdBar();

		// The spinner is hidden for GIFs once Glide is started; for PNGs Picasso's callback hides
		// it on success.
		loadingBar.setVisibility(View.GONE);
		saveDialogProgress.setVisibility(View.VISIBLE);
		
		if(savedPath.endsWith("gif")){
			saveDialogProgress.setVisibility(View.GONE);
			// Glide's memory and disk caches are skipped, so the GIF is always decoded straight
			// from the newly written file.
			Glide.with(getApplicationContext())
			.load(new File(savedPath))
			.asGif()
			.skipMemoryCache(true)
			.diskCacheStrategy(DiskCacheStrategy.NONE)
			.into(saveDialogImage);
		}
		else{
			Picasso.with(getApplicationContext())
			.load(new File(savedPath))
			.into(saveDialogImage,new Callback(){

				@Override
				public void onSuccess() {
					saveDialogProgress.setVisibility(View.GONE);
				}

				@Override
				public void onError() {
					saveDialogProgress.setVisibility(View.VISIBLE);
				}
			} );
		}
		
			
		settings.showInterstitial(getApplicationContext(),true);
		
		if(saveDialog!=null && !saveDialog.isShowing()){
			
			// nextInt(5) returns 0 to 4, so exactly one of the five titles is always set.
			Random r = new Random();
            int  random  = r.nextInt(5);
            
            if(random==0){
            	saveTitle.setText("Looks Awesome!");
            }
            else if(random==1){
            	saveTitle.setText("Looks Fantastic!");
            }
            else if(random==2){
            	saveTitle.setText("Looks Fabulous!");
            }
            else if(random==3){
            	saveTitle.setText("Looks Great!");
            }
            else if(random==4){
            	saveTitle.setText("Mind Blowing Effect!");
            }
			
			saveDialog.show();
			
		}
	}
	
	/**
	 * The bar stays hidden until the handler gets message 123, so an ad that never loads leaves no
	 * empty space.
	 */
	private void initAdBar() {
		adBar.setVisibility(View.GONE);
		adBarHandler = new Handler(new Handler.Callback(){

			@Override
			public boolean handleMessage(Message msg) {
				if(msg.what==123){
					adBar.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});
		loadAdBanner(adBar);
	}
	
	/**
	 * Creates a new banner each call and passes adBarHandler to BannerAdListener, so adBarHandler
	 * must be assigned before this runs.
	 */
	private void loadAdBanner(FrameLayout bar){

		AdView mAdViewBrandBanner =new AdView(this);
		mAdViewBrandBanner.setAdUnitId(getResources().getString(R.string.banner_id));
		mAdViewBrandBanner.setAdSize(AdSize.BANNER);

		mAdViewBrandBanner.setAdListener(new BannerAdListener(EditActivity.this,adBarHandler));

		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,Gravity.CENTER_HORIZONTAL);
		bar.addView(mAdViewBrandBanner,params2);

		AdRequest.Builder adRequest = new AdRequest.Builder();
		mAdViewBrandBanner.loadAd(adRequest.build());
	}
	
	/**
	 * Same pattern as initAdBar, but for the bar inside the save dialog, with its own handler.
	 */
	private void initSaveAdBar() {
		saveDialogAdBar.setVisibility(View.GONE);
		saveAdBarHandler = new Handler(new Handler.Callback(){

			@Override
			public boolean handleMessage(Message msg) {
				if(msg.what==123){
					saveDialogAdBar.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});
		loadSaveAdBanner(saveDialogAdBar);
	}

	private void loadSaveAdBanner(FrameLayout bar){

		AdView mAdViewBrandBanner =new AdView(this);
		mAdViewBrandBanner.setAdUnitId(getResources().getString(R.string.banner_id));
		mAdViewBrandBanner.setAdSize(AdSize.BANNER);

		mAdViewBrandBanner.setAdListener(new BannerAdListener(EditActivity.this,saveAdBarHandler));

		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,Gravity.CENTER_HORIZONTAL);
		bar.addView(mAdViewBrandBanner,params2);

		AdRequest.Builder adRequest = new AdRequest.Builder();
		mAdViewBrandBanner.loadAd(adRequest.build());
	}

	/**
	 * Counts taps across the whole app through settings. With clickLimit 3, calls one to three
	 * only count, the fourth resets the count to 0 and requests an interstitial.
	 */
	private void rotateAdCounter(){

		settings.clickCount++;
		if(settings.clickCount > settings.clickLimit){
			settings.clickCount = 0;
			settings.showInterstitial(getApplicationContext(),false);
		}
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, which is the only
	 * way this returns false.
	 */
	private boolean isWhatsappInstalled() {
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * Builds the non-cancelable loading dialog once. Every call resets its text, reloads its ad
	 * and shows it; finishLoading is the only place that dismisses it.
	 */
	private void showNativeDialog(){
		if(nativeDialog==null){
			nativeDialog=new Dialog(EditActivity.this,R.style.Theme_Transparent);
			nativeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			nativeDialog.setContentView(R.layout.native_dialog_dp);
			nativeDialog.setCancelable(false);

			LinearLayout mainLinear = (LinearLayout)nativeDialog.findViewById(R.id.main_linear);
			nativeAdFrame = (FrameLayout)nativeDialog.findViewById(R.id.native_frame);
			
			LinearLayout loaderLinear = (LinearLayout)nativeDialog.findViewById(R.id.loader_linear);
			nativeDescText = (TextView)nativeDialog.findViewById(R.id.desc);
			ProgressBar pbar = (ProgressBar)nativeDialog.findViewById(R.id.dotProgressBar1);
			
			loaderLinear.setVisibility(View.VISIBLE);
			
			FrameLayout.LayoutParams mainLinearParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,Gravity.CENTER);
			mainLinear.setLayoutParams(mainLinearParams);
			
			int size = (settings.screenHeight*80)/1280;
			LayoutParams params = new LayoutParams(size,size);
			int margin = (settings.screenWidth*15)/720;
			params.rightMargin = margin;
			pbar.setLayoutParams(params);
			int height = (settings.screenHeight*100)/1280;
			
			loaderLinear.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,height));
			
			nativeDescText.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.getScaledTextSize(40));
			nativeDescText.setTypeface(settings.typeface);
		}

        // Resets the text each time, because a GIF run leaves it at the last progress percentage.
        nativeDescText.setText("Please wait...");
        nativeAdFrame.setVisibility(View.GONE);
        nativeAdFrame.setVisibility(View.VISIBLE);
        // Removing old ad views before initNativeAd keeps one medium-rectangle ad per show.
        nativeAdFrame.removeAllViews();
    	initNativeAd();
		if(nativeDialog!=null && !nativeDialog.isShowing()){
			nativeDialog.show();
		}
	}


	private void initNativeAd() {
		nativeAdFrame.setVisibility(View.GONE);
		nativeAdHandler = new Handler(new Handler.Callback(){

			@Override
			public boolean handleMessage(Message msg) {
				if(msg.what==123){
					nativeAdFrame.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});
		loadNativeAdBanner(nativeAdFrame);
	}
	
	private void loadNativeAdBanner(FrameLayout bar){

		AdView mAdViewBrandBanner =new AdView(this);
		mAdViewBrandBanner.setAdUnitId(getResources().getString(R.string.banner_id));
		mAdViewBrandBanner.setAdSize(AdSize.MEDIUM_RECTANGLE);

		mAdViewBrandBanner.setAdListener(new BannerAdListener(EditActivity.this,nativeAdHandler));

		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,Gravity.CENTER_HORIZONTAL);
		bar.addView(mAdViewBrandBanner,params2);
		
		AdRequest.Builder adRequest = new AdRequest.Builder();
		mAdViewBrandBanner.loadAd(adRequest.build());
	}

	/**
	 * Called after every EffectTask and GifSaveTask result, success or not. It enables saving,
	 * shows the slider and closes the loading dialog if it is open.
	 */
	private void finishLoading(){
		saveButton.setEnabled(true);
		ViewHelper.setAlpha(saveButton, 1.0f);
		alphaSeekBar.setVisibility(View.VISIBLE);
		if(nativeDialog!=null&&nativeDialog.isShowing())
			nativeDialog.dismiss();
	}
	
	private void resetAlphaSeekBar(){
		// Full strength, 100, shows the style result without the original mixed in. If the
		// progress actually changes, the slider listener rebuilds editedBitmap.
		alphaSeekBar.setProgress(100);

	}

	/**
	 * Shared cache of blended frames used by both the preview and GifSaveTask. An empty list means
	 * it must be rebuilt; style changes and slider moves clear it.
	 */
	ArrayList<Bitmap> previewFrames = new ArrayList<Bitmap>();

	
	/**
	 * The preview dialog is built once, but each call creates a new AnimationDrawable from the
	 * current frames and starts it.
	 */
	private void showPreview(){
		if(previewDialog == null){
			previewDialog = new Dialog(EditActivity.this,R.style.Theme_Transparent);
			previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			previewDialog.setContentView(R.layout.preview);
			previewDialog.setCancelable(true);
			previewDialog.setCanceledOnTouchOutside(true);
			previewImage = (ImageView) previewDialog.findViewById(R.id.preview);
		}
		
		AnimationDrawable previewAnimation = buildPreviewAnimation();
		previewImage.setImageDrawable(previewAnimation);
		previewAnimation.start();
		
		if(previewDialog!=null && !previewDialog.isShowing())
			previewDialog.show();
	}
	
	/**
	 * Together these set the frame sequence: frameCount/frameStep frames at opacities
	 * frameStartValue, frameStartValue+frameStep and so on, each shown for frameDelay ms.
	 */
	int frameStartValue = 1,frameCount = 100,frameStep = 10,repeatCount = 1, frameDelay = 150;
	
	private AnimationDrawable buildPreviewAnimation(){
		
		// Frames are reused when still valid, so a preview followed by saving the GIF blends them
		// only once.
		if(previewFrames.size()<=0)
			previewFrames = buildFrameSequence();
		
		AnimationDrawable previewAnimation = new AnimationDrawable();
		
		for(int i=0;i<previewFrames.size();i++){
			previewAnimation.addFrame(new BitmapDrawable(previewFrames.get(i)), frameDelay);
		}
		
		return previewAnimation;
	}
	
	boolean reversePlayback = true;
	
	// fades the effect in and out three times
	private ArrayList<Bitmap> buildFrameSequence(){
		
		ArrayList<Bitmap> _previewFrames = new ArrayList<Bitmap>();
		
		// With the defaults, frames = 100/10 = 10, at opacities 1, 11, ..., 91. Going and
		// returning give 20 frames per fade and 60 in all, about 9 s at 150 ms or 3 s at 50 ms.
		int frames = frameCount/frameStep;
		
		ArrayList<Bitmap> goingFrames = new ArrayList<Bitmap>();
		ArrayList<Bitmap> returningFrames = new ArrayList<Bitmap>();
		
		for(int i=0;i<frames;i++){
			// The same Bitmap objects go into both lists, so reversing returningFrames reorders
			// references without copying pixels.
			Bitmap bmp = blendBitmaps(originalBitmap,editedBitmap,i*frameStep+frameStartValue);
			goingFrames.add(bmp);
			returningFrames.add(bmp);
		}
		
		Collections.reverse(returningFrames);
		
		_previewFrames.addAll(goingFrames);
		_previewFrames.addAll(returningFrames);
		_previewFrames.addAll(goingFrames);
		_previewFrames.addAll(returningFrames);
		_previewFrames.addAll(goingFrames);
		_previewFrames.addAll(returningFrames);
			
		return _previewFrames;
	}	
	
	/**
	 * The chooser dialog is built once. "Save picture" goes to saveImage and the other button to
	 * the GIF options, each closing this dialog first.
	 */
	private void showShareDialog(){
		
		
		if(shareDialog == null){
			shareDialog = new Dialog(EditActivity.this,R.style.Theme_Transparent);
			shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			shareDialog.setContentView(R.layout.share_download);
			shareDialog.setCancelable(true);
			
			LinearLayout mainLinear = (LinearLayout)shareDialog.findViewById(R.id.main_linear);
			
			TextView titleText = (TextView)shareDialog.findViewById(R.id.title);
			LinearLayout buttonLinear = (LinearLayout)shareDialog.findViewById(R.id.button_linear);
			TextView savePictureBtn = (TextView)shareDialog.findViewById(R.id.exit);
			TextView makeGifBtn = (TextView)shareDialog.findViewById(R.id.later);
			
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.screenWidth*45/720);
			savePictureBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.screenWidth*42/720);
			makeGifBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.screenWidth*42/720);
			
			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			int margin = settings.screenHeight*30/1280;
			titleParams.topMargin = titleParams.bottomMargin = margin;
			
			titleText.setLayoutParams(titleParams);
			
			LinearLayout.LayoutParams buttonLinearParams = new LinearLayout.LayoutParams(settings.screenWidth*330/720,LayoutParams.WRAP_CONTENT);
			buttonLinearParams.bottomMargin = settings.screenHeight*30/1280;
			buttonLinear.setLayoutParams(buttonLinearParams);
			
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,(settings.screenHeight*80)/1280);
			savePictureBtn.setLayoutParams(buttonParams);
			makeGifBtn.setLayoutParams(buttonParams);
			
			FrameLayout.LayoutParams mainLinearParams = new FrameLayout.LayoutParams(settings.screenWidth*500/720,LayoutParams.WRAP_CONTENT,Gravity.CENTER);
			mainLinear.setLayoutParams(mainLinearParams);
			
			savePictureBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(shareDialog!=null&&shareDialog.isShowing())
						shareDialog.dismiss();
	    			saveImage();
				}
			});
			
			makeGifBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(shareDialog!=null&&shareDialog.isShowing())
						shareDialog.dismiss();
	    			showGifOptionsDialog();
				}
			});
			
			
		}
		
		if(shareDialog!=null&&!shareDialog.isShowing())
			shareDialog.show();
	}
	
	/**
	 * The options dialog is built once; the slow and fast icons set frameDelay and swap icon
	 * states, and the preview and save buttons use whatever delay is current.
	 */
	private void showGifOptionsDialog(){
		if(gifOptionsDialog == null){
			gifOptionsDialog = new Dialog(EditActivity.this,R.style.Theme_Transparent);
			gifOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			gifOptionsDialog.setContentView(R.layout.gif_section);
			gifOptionsDialog.setCancelable(true);
			
			LinearLayout mainLinear = (LinearLayout)gifOptionsDialog.findViewById(R.id.main_linear);
			
			LinearLayout slowBtn = (LinearLayout)gifOptionsDialog.findViewById(R.id.slow_btn);
			final ImageView slowIcon = (ImageView)gifOptionsDialog.findViewById(R.id.slow_icon);
			TextView slowText = (TextView)gifOptionsDialog.findViewById(R.id.slow_text);
			
			LinearLayout fastBtn = (LinearLayout)gifOptionsDialog.findViewById(R.id.fast_btn);
			final ImageView fastIcon = (ImageView)gifOptionsDialog.findViewById(R.id.fast_icon);
			TextView fastText = (TextView)gifOptionsDialog.findViewById(R.id.fast_text);
			
			LinearLayout btnLinear = (LinearLayout)gifOptionsDialog.findViewById(R.id.btn_linear);			
			TextView previewBtn = (TextView)gifOptionsDialog.findViewById(R.id.preview);
			TextView saveBtn = (TextView)gifOptionsDialog.findViewById(R.id.save);
			
			slowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.screenWidth*40/720);
			fastText.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.screenWidth*40/720);
			previewBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.screenWidth*42/720);
			saveBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.screenWidth*42/720);
			
			FrameLayout.LayoutParams mainLinearParams = new FrameLayout.LayoutParams(settings.screenWidth*520/720,LayoutParams.WRAP_CONTENT,Gravity.CENTER);
			mainLinear.setLayoutParams(mainLinearParams);
			
			LinearLayout.LayoutParams slowBtnParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, settings.screenHeight*80/1280);
			slowBtnParams.topMargin = settings.screenHeight*10/1280;
			slowBtn.setLayoutParams(slowBtnParams);
			
			fastBtn.setLayoutParams(slowBtnParams);
			
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(settings.screenHeight*80/1280,settings.screenHeight*80/1280);
			iconParams.rightMargin = settings.screenWidth*10/720;
			iconParams.leftMargin = settings.screenWidth*20/720;
			slowIcon.setLayoutParams(iconParams);
			fastIcon.setLayoutParams(iconParams);
			
			LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(settings.screenWidth*250/720,settings.screenHeight*80/1280);
			optionParams.leftMargin = optionParams.rightMargin = settings.screenWidth*5/720;
			previewBtn.setLayoutParams(optionParams);
			saveBtn.setLayoutParams(optionParams);
			
			LinearLayout.LayoutParams btnLinearParams1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, settings.screenHeight*80/1280);
			btnLinearParams1.topMargin = settings.screenHeight*20/720;
			btnLinearParams1.bottomMargin = settings.screenHeight*5/1280;
			btnLinear.setLayoutParams(btnLinearParams1);
			
			slowIcon.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					reversePlayback = true;
					// 150 ms per frame; with 60 frames the GIF plays for about 9 s.
					frameDelay = 150;
					slowIcon.setImageResource(R.drawable.on);
					fastIcon.setImageResource(R.drawable.off);
				}
			});
			
			fastIcon.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					reversePlayback = false;
					// 50 ms per frame; with 60 frames the GIF plays for about 3 s.
					frameDelay = 50;
					slowIcon.setImageResource(R.drawable.off);
					fastIcon.setImageResource(R.drawable.on);
				}
			});
			
			previewBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showPreview();					
				}
			});
			
			saveBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(gifOptionsDialog!=null&&gifOptionsDialog.isShowing())
						gifOptionsDialog.dismiss();
					
					// A new task is created on each save, because an AsyncTask instance can run
					// only once.
					new GifSaveTask().execute();
				}
			});
		}
		
		if(gifOptionsDialog!=null&&!gifOptionsDialog.isShowing())
			gifOptionsDialog.show();
	}
	
	private int getProgressPercent(int frame){
		// Integer division from a zero-based index. With 60 frames the last message, index 59,
		// shows 98%, not 100%.
		return frame*100/previewFrames.size();
	}
	
	
	/**
	 * Shared by all EffectTask instances: it grows on each 406 and is reset to 0 on any final
	 * outcome, so limits never carry over between styles.
	 */
	int serverRetryCount = 0;
	long requestStartTime, responseTime;
	
	/**
	 * The minimum time in milliseconds from tap to displayed result, enforced by the sleep in
	 * EffectTask.
	 */
	int minLoadingDelay = 8000;
	
	/**
	 * Array order sets each style's index, which must match settings.locks and indexes
	 * frameBitmaps and the tile arrays. Reordering or inserting entries shifts which lock applies
	 * to which style. Being a field initializer, it is ready before onCreate calls initStyleList.
	 */
	FrameStyle frameStyles[] = new FrameStyle[]{
			new FrameStyle("style58", R.drawable.s58, "Lacrima"),
			
			
			new FrameStyle("style54", R.drawable.s54, "Childhood"),
			new FrameStyle("style60", R.drawable.s60, "Highlight",true),
			new FrameStyle("style18", R.drawable.s18, "Retrospect"),
			new FrameStyle("style53", R.drawable.s53, "Rainbow"),
			new FrameStyle("style59", R.drawable.s59, "Shamrock",true),
			new FrameStyle("style32", R.drawable.s32, "Passenger"),
			new FrameStyle("style57", R.drawable.s57, "Surprise"),
									
			new FrameStyle("style41", R.drawable.s41, "Zone"),
			new FrameStyle("style25", R.drawable.s25, "Distance"),
			new FrameStyle("style48", R.drawable.s48, "Absence"),
			new FrameStyle("style11", R.drawable.s11, "Kinetic"),
			new FrameStyle("style16", R.drawable.s16, "Despair"),
			new FrameStyle("style5", R.drawable.s5, "Linear"),
						
			new FrameStyle("style35", R.drawable.s35, "Landscape"),
			 
			new FrameStyle("style61", R.drawable.s61, "Festival",true),
			new FrameStyle("style47", R.drawable.s47, "Singularity"),
			new FrameStyle("style37", R.drawable.s37, "Aviator"),
			new FrameStyle("style55", R.drawable.s55, "Dreams"),
			new FrameStyle("style19", R.drawable.s19, "Projection"),
			
			new FrameStyle("style45", R.drawable.s45, "Innocence"),
			new FrameStyle("style12", R.drawable.s12, "Dialogue"),
			new FrameStyle("style6", R.drawable.s6, "Vision"),
			new FrameStyle("style8", R.drawable.s8, "Cosmic"),
			new FrameStyle("style1", R.drawable.s1, "Poetry"),
			new FrameStyle("style26", R.drawable.s26, "Ellipse"),

			new FrameStyle("style2", R.drawable.s2, "Elegance"),
			new FrameStyle("style44", R.drawable.s44, "Manifesto"),
			new FrameStyle("style17", R.drawable.s17, "Experience"),
			new FrameStyle("style52", R.drawable.s52, "Shadow"),
			new FrameStyle("style46", R.drawable.s46, "Sentiment"),
			new FrameStyle("style15", R.drawable.s15, "Sketch"),
			
			new FrameStyle("style29", R.drawable.s29, "Substance"),
			new FrameStyle("style43", R.drawable.s43, "Desire"),
			new FrameStyle("style30", R.drawable.s30, "Transform"),
			new FrameStyle("style34", R.drawable.s34, "Formation"),
			new FrameStyle("style38", R.drawable.s38, "Superhero"),
			new FrameStyle("style56", R.drawable.s56, "Galaxy"),
			
			
			new FrameStyle("style13", R.drawable.s13, "Limitation"),
			new FrameStyle("style4", R.drawable.s4, "Intensity"),
			new FrameStyle("style9", R.drawable.s9, "Joke"),
			new FrameStyle("style14", R.drawable.s14, "Deformation"),
			new FrameStyle("style31", R.drawable.s31, "Unique"),
			new FrameStyle("style50", R.drawable.s50, "Fountain"),
			
			new FrameStyle("style10", R.drawable.s10, "Mosaic"),
			new FrameStyle("style51", R.drawable.s51, "Forest"),
			new FrameStyle("style42", R.drawable.s42, "Boundry"),
			new FrameStyle("style28", R.drawable.s28, "Present"),
			new FrameStyle("style36", R.drawable.s36, "Departure"),
			new FrameStyle("style49", R.drawable.s49, "Flash"),
			
			new FrameStyle("style24", R.drawable.s24, "Dimension"),
			new FrameStyle("style7", R.drawable.s7, "Abstract"),
			new FrameStyle("style21", R.drawable.s21, "Venus"),
	
	};

	/**
	 * Carries the tapped locked tile's index across the VideoScreen round trip so onActivityResult
	 * knows which lock to clear.
	 */
	int selectedFrameIndex = 0;
}
