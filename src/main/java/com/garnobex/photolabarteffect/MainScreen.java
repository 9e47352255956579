/*
 * Runs the app's home screen: onCreate fills the shared AppManager with the font, screen size and
 * a persisted array of lock flags, then lays out every view scaled against a 720x1280 reference,
 * starts a banner ad and, when a network is available, a PromoLoader that fetches two promoted
 * apps from a server. Once PromoLoader reports success, loadPromoImages fills the two promo tiles.
 * Camera and gallery buttons both return through onActivityResult, which hands the picked image
 * Uri to CropScreen. readAssetJson opens whichever asset jsonFileName names, so each caller sets
 * that shared field just before reading. Back presses open a lazily built exit dialog that is
 * reused.
 */
package com.garnobex.photolabarteffect;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import com.appnext.base.Appnext;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import service.AESHelper;
import service.Post;

public class MainScreen extends Activity implements OnClickListener {

	/**
	 * Shared singleton; onCreate sets typeface, screenWidth and screenHeight on it before
	 * bindViews reads them for fonts and sizes.
	 */
	AppManager AppConfig = AppManager.getInstance();
	LinearLayout cameraLayout, galleryLayout, effectLayout, savedLayout, shareLayout,
			rateLayout, moreLayout, editorLayout;
	ImageView cameraIcon, galleryIcon, effectImg, savedImg, shareImg, rateImg, moreImg,
			editorImg,valentineGifIcon,valentineLetterIcon;
	TextView cameraText, galleryText, effectTxt, savedTxt, shareTxt, rateTxt, moreText, editorTxt,titleText;
	Handler adHandler;
	/**
	 * Name of the asset readAssetJson opens next. onCreate, PromoLoader's background thread and
	 * loadPromoImages all overwrite it right before each read.
	 */
	public String jsonFileName;
	String shareMessage = "Hey, I have found best Photo Lab Art Effect App. You will get best free Photo Effects from this app. Download from here";

	boolean adsEnabled = true;

	// img promo
	TextView downloadTitle,valentineGifText,valentineLetterText;
	LinearLayout valentineFrame,valentineGif,valentineLetter;
	Animation scaleAnimation;
	Dialog exitDialog;
	TextView dialogRateText;
	private Uri photoUri;

	// New data
	String[] packageNames = new String[2];
	/**
	 * Index 0 belongs to the valentineGif tile and index 1 to the valentineLetter tile, as in
	 * packageNames and promoTitles; logo entries are appended to a decrypted base URL in
	 * loadPromoImages.
	 */
	String[] logoUrls = new String[2];
	String[] promoTitles = new String[2];
	FrameLayout adBar;

	/**
	 * HTTP helper used only by PromoLoader on its background thread.
	 */
	Post postService = new Post();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		try {
			// When this activity is not the root of its task, this copy closes at once, and the
			// return skips all further setup.
			if (!isTaskRoot()) {
				finish();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		try{
			
			Appnext.init(getApplicationContext());
				
		}catch(Exception e){}
		// keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Must run before bindViews, which applies this typeface to every label.
		AppConfig.typeface = Typeface.createFromAsset(getAssets(), "ProximaNovaSoft.otf");

		AppConfig.jsonFile = "array.json";
        
		// Real pixel sizes of the display; all layout math divides them by the 720 or 1280
		// reference, so one layout scales to any screen.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		AppConfig.screenHeight = metrics.heightPixels;
		AppConfig.screenWidth = metrics.widthPixels;

		shareMessage += "\nhttp://play.google.com/store/apps/details?id="
				+ getPackageName();

		// Room for 150 string flags, each "0" or "1".
		AppConfig.locks = new String[150];
		
		

		// On first run the stored string is empty, so defaults are built: indexes 4, 9, 14, 18,
		// 23, 28, 34, 40 and every index from 49 to 149 get "1", all others "0". They are saved as
		// Arrays.toString text such as "[0, 0, 0, 0, 1, ...]"; later runs strip brackets and
		// spaces and split on commas, so the array length then comes from the stored text.
		if (MainApplication.getLock().equals("")) {
			for (int i = 0; i < AppConfig.locks.length; i++) {
				if (i != 4 && i != 9 && i != 14 && i != 18 && i != 23 && i != 28 && i != 34 && i != 40 && i < 49) {
					AppConfig.locks[i] = "0";
				} else {
					AppConfig.locks[i] = "1";
				}
			}
			MainApplication.setLock(Arrays.toString(AppConfig.locks));
		} else {
			AppConfig.locks = MainApplication.getLock().replace("[", "").replace("]", "").replace(" ", "").split(",");
		}

		// bindViews has to come first because initAds uses the adBar view it finds.
		bindViews();
		initAds();

		AppConfig.initialize(getApplicationContext());

		AppConfig.prepare(getApplicationContext());


		// Default promoPackage comes from this decrypted asset; PromoLoader may replace it with
		// the server's third entry.
		jsonFileName = "array3.json";
		AppConfig.promoPackage = decryptText(readAssetJson(getApplicationContext()));

    	// Selected state lets a marquee scroll long promo labels, provided the layout turns
    	// marquee on.
    	valentineGifText.setSelected(true);
        valentineLetterText.setSelected(true);
    	// Fallback texts, icons and package names, shown whenever PromoLoader is not started or
    	// does not succeed.
    	downloadTitle.setText("Download our Awesome apps");
    	valentineGifText.setText("Magic Photo\nLab Effect");
    	valentineLetterText.setText("Monster Land\n- Make Your Zombie\nVideo, GIF, Picture Face");
    	valentineGifIcon.setBackgroundResource(R.drawable.icon_magic_effect);
    	valentineLetterIcon.setBackgroundResource(R.drawable.icon_monster);
    	packageNames[0] = "com.garnobex.magicphotoeffect";
    	packageNames[1] = "com.garnobex.monster";

		// With no network the loader never runs and the defaults above remain.
		if(AppConfig.isNetworkAvailable(getApplicationContext())){
			PromoLoader promoLoader = new PromoLoader();
			promoLoader.execute();
		}
		

	}

	/**
	 * Returns an empty string instead of throwing when decryption fails, so callers such as
	 * Picasso loads and the HTTP request receive "" rather than an exception.
	 */
	public String decryptText(String result) {
		String decrypted = "";
		try {
			decrypted = AESHelper.decrypt("YourSecKey", result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decrypted;
	}
	
	/**
	 * Raw AsyncTask whose Object-typed overrides forward to the typed overloads below; success is
	 * reported through the loaded flag, not the result, which is always null.
	 */
	private class PromoLoader extends AsyncTask {

		/**
		 * Written on the background thread and read in onPostExecute; AsyncTask runs
		 * doInBackground fully before onPostExecute, so the UI thread sees the final value.
		 */
		boolean loaded = false;

		/*Code run on a separate thread*/
		@Override
		protected Object doInBackground(Object[] params) {
			// execute() is called with no arguments, so this copies an empty Object array into a
			// String array and calls the varargs overload.
			return doInBackground(Arrays.copyOf(params, params.length, String[].class));
		}

		/*After executing the code in the thread*/
		@Override
		protected void onPostExecute(Object result) {
			// result is always null here, because the typed doInBackground returns null on every
			// path.
			onPostExecute((String) result);
		}
		protected String doInBackground(String... urls) {

			try {
				// Sends the form field app=<this package name> by POST to the URL decrypted from
				// array1.json.
				List<NameValuePair> params = new ArrayList<>();
				params.add(new BasicNameValuePair("app",
						getPackageName()));
				jsonFileName = "array1.json";
				String json = postService.makeHttpRequest(decryptText(readAssetJson(getApplicationContext())),
						"POST", params);

				// A null response throws here and lands in the outer catch, leaving loaded false
				// and the default tiles in place.
				if (json.contains("data")) {

					// Entries 0 and 1 must both exist; if entry 1 is missing, the JSONException
					// skips loaded = true even though entry 0's name, package and logo have
					// already replaced the defaults.
					promoTitles[0] = new JSONObject(json).getJSONArray("data").getJSONObject(0).getString("name");
					packageNames[0] = new JSONObject(json).getJSONArray("data").getJSONObject(0).getString("package");
					logoUrls[0] = new JSONObject(json).getJSONArray("data").getJSONObject(0).getString("logo");
					promoTitles[1] = new JSONObject(json).getJSONArray("data").getJSONObject(1).getString("name");
					packageNames[1] = new JSONObject(json).getJSONArray("data").getJSONObject(1).getString("package");
					logoUrls[1] = new JSONObject(json).getJSONArray("data").getJSONObject(1).getString("logo");

					// Entry 2 is optional: the inner catch keeps its absence from cancelling the
					// success of entries 0 and 1.
					try {
						AppConfig.promoPackage = new JSONObject(json).getJSONArray("data").getJSONObject(2).getString("package");
						AppConfig.promoName = new JSONObject(json).getJSONArray("data").getJSONObject(2).getString("name");
					} catch (Exception e) {
						e.printStackTrace();
					}
					loaded = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Runs on the UI thread, so touching views in loadPromoImages is allowed here; nothing
		 * changes unless all of entries 0 and 1 were parsed.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(loaded){
				loadPromoImages();
			}

		}
	}
	/**
	 * Reads the asset named by jsonFileName into a UTF-8 string, with the buffer sized by
	 * available() and filled by a single read. Returns "" if the file cannot be opened or read.
	 */
	public String readAssetJson(Context context) {
		String json;
		try {
			InputStream is = context.getAssets().open(jsonFileName);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return "";
		}
		return json;
	}
	/**
	 * Shows the server titles and loads both logos from the decrypted base URL plus logoUrls[0] or
	 * logoUrls[1]; the loader1 drawable is shown while each image downloads, and any exception is
	 * swallowed so the tiles keep what they had.
	 */
	void loadPromoImages(){


		try{
			valentineGifText.setText(promoTitles[0]);
			valentineLetterText.setText(promoTitles[1]);
			// Both logo requests below read this same asset for their base URL.
			jsonFileName = "array2.json";
			Picasso.with(getApplicationContext()).load(decryptText(readAssetJson(getApplicationContext()))+ logoUrls[0])
					.placeholder(R.drawable.loader1).into(valentineGifIcon, new Callback() {

				@Override
				public void onSuccess() {
				}

				@Override
				public void onError() {
				}
			});
			Picasso.with(getApplicationContext()).load(decryptText(readAssetJson(getApplicationContext()))+ logoUrls[1])
					.placeholder(R.drawable.loader1).into(valentineLetterIcon, new Callback() {

				@Override
				public void onSuccess() {
				}

				@Override
				public void onError() {
				}
			});



		}catch (Exception e) {

		}
	}

	/**
	 * Finds every view, applies the shared font, sets text sizes and margins as fractions of the
	 * screen, and registers this activity as click listener. Relies on AppConfig.screenWidth,
	 * screenHeight and typeface having been set in onCreate.
	 */
	private void bindViews() {

		titleText = (TextView) findViewById(R.id.title);
		titleText.setText("Photo Lab Art Effect");
		effectImg = (ImageView) findViewById(R.id.effect_img);
		editorImg = (ImageView) findViewById(R.id.editor_img);
		effectTxt = (TextView) findViewById(R.id.effect_txt);
		editorTxt = (TextView) findViewById(R.id.editor_txt);
		cameraIcon = (ImageView) findViewById(R.id.camera_img);
		galleryIcon = (ImageView) findViewById(R.id.gallery_img);
		cameraText = (TextView) findViewById(R.id.camera_txt);
		galleryText = (TextView) findViewById(R.id.gallery_txt);
		adBar = (FrameLayout) findViewById(R.id.adbar);

		downloadTitle = (TextView) findViewById(R.id.download_title);
		valentineFrame = (LinearLayout) findViewById(R.id.valentine_frame);
		valentineGif = (LinearLayout) findViewById(R.id.valentine_gif);
		valentineLetter = (LinearLayout) findViewById(R.id.valentine_letter);
		valentineGifText = (TextView) findViewById(R.id.valentine_gif_text);
		valentineGifIcon = (ImageView) findViewById(R.id.valentine_gif_icon);
		valentineLetterText = (TextView) findViewById(R.id.valentine_letter_text);
		valentineLetterIcon = (ImageView) findViewById(R.id.valentine_letter_icon);

		cameraLayout = (LinearLayout) findViewById(R.id.camera);
		galleryLayout = (LinearLayout) findViewById(R.id.gallery);
		effectLayout = (LinearLayout) findViewById(R.id.effect);
		editorLayout = (LinearLayout) findViewById(R.id.editor);
		savedLayout = (LinearLayout) findViewById(R.id.saved);
		rateLayout = (LinearLayout) findViewById(R.id.rate);
		shareLayout = (LinearLayout) findViewById(R.id.share);
		moreLayout = (LinearLayout) findViewById(R.id.more);

		savedImg = (ImageView) findViewById(R.id.saved_img);
		rateImg = (ImageView) findViewById(R.id.rate_img);
		shareImg = (ImageView) findViewById(R.id.share_img);
		moreImg = (ImageView) findViewById(R.id.more_img);

		savedTxt = (TextView) findViewById(R.id.saved_txt);
		rateTxt = (TextView) findViewById(R.id.rate_txt);
		shareTxt = (TextView) findViewById(R.id.share_txt);
		moreText = (TextView) findViewById(R.id.more_txt);

		// Set Font
		cameraText.setTypeface(AppConfig.typeface);
		galleryText.setTypeface(AppConfig.typeface);
		effectTxt.setTypeface(AppConfig.typeface);
		editorTxt.setTypeface(AppConfig.typeface);
		titleText.setTypeface(AppConfig.typeface);

		savedTxt.setTypeface(AppConfig.typeface);
		rateTxt.setTypeface(AppConfig.typeface);
		shareTxt.setTypeface(AppConfig.typeface);
		moreText.setTypeface(AppConfig.typeface);

		// Integer pixel math against a 720-wide reference: on a 1080-wide screen 1080*35/720 = 52
		// px (52.5 truncated), and the title's 60 becomes 90 px.
		cameraText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppConfig.screenWidth * 35 / 720);
		galleryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppConfig.screenWidth * 35 / 720);
		effectTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppConfig.screenWidth * 35 / 720);
		editorTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppConfig.screenWidth * 35 / 720);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppConfig.screenWidth * 60 / 720);

		savedTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppConfig.screenWidth * 28 / 720);
		rateTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppConfig.screenWidth * 28 / 720);
		shareTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppConfig.screenWidth * 28 / 720);
		moreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppConfig.screenWidth * 28 / 720);

		valentineGif.setOnClickListener(this);
		valentineLetter.setOnClickListener(this);

		valentineGifText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppConfig.screenWidth * 28 / 720);
		valentineLetterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppConfig.screenWidth * 28 / 720);
		downloadTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppConfig.screenWidth * 20 / 720);
		// Vertical padding scales with height: a 1920-tall screen gets 1920*8/1280 = 12 px above
		// and below.
		downloadTitle.setPadding(0, AppConfig.screenHeight * 8 / 1280, 0, AppConfig.screenHeight * 8 / 1280);

		valentineGifText.setTypeface(AppConfig.typeface);
		valentineLetterText.setTypeface(AppConfig.typeface);
		downloadTitle.setTypeface(AppConfig.typeface);

		cameraLayout.setOnClickListener(this);
		galleryLayout.setOnClickListener(this);
		effectLayout.setOnClickListener(this);
		editorLayout.setOnClickListener(this);
		savedLayout.setOnClickListener(this);
		rateLayout.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
		moreLayout.setOnClickListener(this);

		FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) titleText
				.getLayoutParams();
		// Pushes the title up by 200/1280 of screen height, 300 px on a 1920-tall display.
		titleParams.bottomMargin = AppConfig.screenHeight * 200 / 1280;
		
		LinearLayout.LayoutParams effectParamsImg = (LinearLayout.LayoutParams) effectLayout
				.getLayoutParams();
		// Effect and editor tiles share one size; only the left tile gets a right margin, which
		// forms the gap between them.
		effectParamsImg.width = AppConfig.scaleWidth(250);
		effectParamsImg.height = AppConfig.scaleHeight(180);
		effectParamsImg.rightMargin = AppConfig.scaleWidth(20);
		
		LinearLayout.LayoutParams editorParamsImg = (LinearLayout.LayoutParams) editorLayout
				.getLayoutParams();
		editorParamsImg.width = AppConfig.scaleWidth(250);
		editorParamsImg.height = AppConfig.scaleHeight(180);
		
		// ----------- Effect LinearLayout ------------------//

		
		LinearLayout.LayoutParams effectImgParams = (LinearLayout.LayoutParams) effectImg
				.getLayoutParams();
		// Width and height are assigned the same value, so each icon stays square.
		effectImgParams.width = effectImgParams.height = AppConfig.scaleWidth(80);
		effectImgParams.bottomMargin = AppConfig.scaleHeight(5);

		LinearLayout.LayoutParams editorImgParams = (LinearLayout.LayoutParams) editorImg
				.getLayoutParams();
		editorImgParams.width = editorImgParams.height = AppConfig.scaleWidth(80);
		editorImgParams.bottomMargin = AppConfig.scaleHeight(5);
		
		LinearLayout.LayoutParams cameraParamsImg = (LinearLayout.LayoutParams) cameraLayout
				.getLayoutParams();
		cameraParamsImg.width = AppConfig.scaleWidth(250);
		cameraParamsImg.height = AppConfig.scaleHeight(180);
		cameraParamsImg.rightMargin = AppConfig.scaleWidth(20);
		
		LinearLayout.LayoutParams galleryParamsImg = (LinearLayout.LayoutParams) galleryLayout
				.getLayoutParams();
		galleryParamsImg.width = AppConfig.scaleWidth(250);
		galleryParamsImg.height = AppConfig.scaleHeight(180);
		
		// ----------- Camera Gallery Button LinearLayout ------------------//

		
		LinearLayout.LayoutParams cameraImgParams = (LinearLayout.LayoutParams) cameraIcon
				.getLayoutParams();
		cameraImgParams.width = cameraImgParams.height = AppConfig.scaleWidth(80);
		cameraImgParams.bottomMargin = AppConfig.scaleHeight(5);

		LinearLayout.LayoutParams galleryImgParams = (LinearLayout.LayoutParams) galleryIcon
				.getLayoutParams();
		galleryImgParams.width = galleryImgParams.height = AppConfig.scaleWidth(80);
		galleryImgParams.bottomMargin = AppConfig.scaleHeight(5);
		
		
		View buttonLinear = findViewById(R.id.button_linear);
		LinearLayout.LayoutParams buttonLinearParams = (LinearLayout.LayoutParams) buttonLinear
				.getLayoutParams();
		// Row holding the camera and gallery tiles.
		buttonLinearParams.height = AppConfig.scaleWidth(170);
		buttonLinearParams.bottomMargin = AppConfig.scaleHeight(5);

		// ----------- Bottom LinearLayout ------------------//

		LinearLayout.LayoutParams savedImgParams = (LinearLayout.LayoutParams) savedLayout.getLayoutParams();
		savedImgParams.leftMargin = AppConfig.scaleWidth(10);
		savedImgParams.rightMargin = AppConfig.scaleWidth(5);

		LinearLayout.LayoutParams rateImgParams = (LinearLayout.LayoutParams) rateLayout.getLayoutParams();
		rateImgParams.leftMargin = AppConfig.scaleWidth(5);
		rateImgParams.rightMargin = AppConfig.scaleWidth(5);

		LinearLayout.LayoutParams shareImgParams = (LinearLayout.LayoutParams) shareLayout.getLayoutParams();
		shareImgParams.leftMargin = AppConfig.scaleWidth(5);
		shareImgParams.rightMargin = AppConfig.scaleWidth(5);

		LinearLayout.LayoutParams moreImgParams = (LinearLayout.LayoutParams) moreLayout.getLayoutParams();
		moreImgParams.leftMargin = AppConfig.scaleWidth(5);
		moreImgParams.rightMargin = AppConfig.scaleWidth(10);

		LinearLayout.LayoutParams savedImageParams = (LinearLayout.LayoutParams) savedImg.getLayoutParams();
		// Bottom-row icons use the same square size and gap as the main tile icons.
		savedImageParams.width = savedImageParams.height = AppConfig.scaleWidth(80);
		savedImageParams.bottomMargin = AppConfig.scaleHeight(5);

		LinearLayout.LayoutParams rateImageParams = (LinearLayout.LayoutParams) rateImg.getLayoutParams();
		rateImageParams.width = rateImageParams.height = AppConfig.scaleWidth(80);
		rateImageParams.bottomMargin = AppConfig.scaleHeight(5);

		LinearLayout.LayoutParams shareImageParams = (LinearLayout.LayoutParams) shareImg.getLayoutParams();
		shareImageParams.width = shareImageParams.height = AppConfig.scaleWidth(80);
		shareImageParams.bottomMargin = AppConfig.scaleHeight(5);

		LinearLayout.LayoutParams moreImageParams = (LinearLayout.LayoutParams) moreImg.getLayoutParams();
		moreImageParams.width = moreImageParams.height = AppConfig.scaleWidth(80);
		moreImageParams.bottomMargin = AppConfig.scaleHeight(5);

		// ----------- Promo ------------------//

		LinearLayout.LayoutParams valentineLetterParams = (LinearLayout.LayoutParams) valentineLetter.getLayoutParams();
		valentineLetterParams.leftMargin = AppConfig.screenHeight * 8 / 1280;

		LinearLayout.LayoutParams valentineGifIconParams = (LinearLayout.LayoutParams) valentineGifIcon.getLayoutParams();
		// Promo icons are squares sized from screen height: 1920*100/1280 = 150 px.
		valentineGifIconParams.width = valentineGifIconParams.height = AppConfig.screenHeight * 100 / 1280;
		valentineGifIconParams.topMargin = AppConfig.screenHeight * 8 / 1280;

		LinearLayout.LayoutParams valentineLetterIconParams = (LinearLayout.LayoutParams) valentineLetterIcon.getLayoutParams();
		valentineLetterIconParams.width = valentineLetterIconParams.height = AppConfig.screenHeight * 100 / 1280;
		valentineLetterIconParams.topMargin = AppConfig.screenHeight * 8 / 1280;

		LinearLayout.LayoutParams valentineGifTextParams = (LinearLayout.LayoutParams) valentineGifText.getLayoutParams();
		valentineGifTextParams.topMargin = valentineGifTextParams.bottomMargin = AppConfig.screenHeight * 5 / 1280;

		LinearLayout.LayoutParams valentineLetterTextParams = (LinearLayout.LayoutParams) valentineLetterText.getLayoutParams();
		valentineLetterTextParams.topMargin = valentineLetterTextParams.bottomMargin = AppConfig.screenHeight * 5 / 1280;

		cameraLayout.setOnClickListener(this);
		galleryLayout.setOnClickListener(this);
		effectLayout.setOnClickListener(this);
		editorLayout.setOnClickListener(this);
		savedLayout.setOnClickListener(this);
		rateLayout.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
		moreLayout.setOnClickListener(this);
		// The title is registered as well, but onClick has no branch for it, so tapping it does
		// nothing.
		titleText.setOnClickListener(this);
	}

	/**
	 * Picks an action by comparing the clicked view with the stored references; views not matched
	 * fall through with no effect.
	 */
	@Override
	public void onClick(View view) {

		if (view == cameraLayout) {
			openCamera();
		}else if (view == galleryLayout) {

			// Any app that can provide an image may answer; the result comes back to
			// onActivityResult under request code 100.
			final Intent galleryIntent = new Intent(
					Intent.ACTION_GET_CONTENT);
			galleryIntent.setType("image/*");
			startActivityForResult(Intent.createChooser(galleryIntent, "Choose a Picture"), 100);

		} else if (view == savedLayout) {
			final Intent i = new Intent(getApplicationContext(),
					DownloadGrid.class);
			startActivity(i);

		} else if (view == shareLayout) {
			// shareMessage already carries the store link appended in onCreate.
			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			try {
				startActivity(Intent.createChooser(sendIntent,
						"Share App by..."));
			} catch (android.content.ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(),
						"No Application can found", Toast.LENGTH_SHORT)
						.show();
			}
		} else if (view == rateLayout) {
			// Tries the market: scheme first and falls back to the web store page when no app
			// handles it; the fallback itself is not guarded.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + getPackageName())));
			} catch (android.content.ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id="
								+ getPackageName())));
			}

		} else if (view == moreLayout) {
			// Same market-then-web fallback, here opening a publisher search.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://search?q=pub:Example%20Studio")));
			} catch (android.content.ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/search?q=pub:Example%20Studio")));
			}
		} else if (view == valentineGif) {
			// Opens the store page of the first promoted package, either the default set in
			// onCreate or the one PromoLoader received.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(AppConfig.getMarketUrl() + packageNames[0])));
			} catch (android.content.ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(AppConfig.getPlayStoreUrl() + packageNames[0])));
			}
		} else if (view == valentineLetter) {
			// Same as above for the second promoted package.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(AppConfig.getMarketUrl() + packageNames[1])));
			} catch (android.content.ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(AppConfig.getPlayStoreUrl() + packageNames[1])));
			}
		}
	}
	/**
	 * Inserts an empty row into the external image store and returns its content Uri for the
	 * camera to write into; the insert can return null.
	 */
	private Uri createImageUri() {
	    ContentValues contentValues = new ContentValues();
	    contentValues.put(MediaStore.Images.Media.TITLE, "Photo Effect");
	    contentValues.put(MediaStore.Images.Media.DESCRIPTION, "SampleApps");
	    return this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
	}
	/**
	 * photoUri is kept in a field because onActivityResult does not take the image location from
	 * the returned intent when EXTRA_OUTPUT was supplied. Result arrives under request code 200.
	 */
	private void openCamera() {
	    photoUri = createImageUri();
	    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
	    startActivityForResult(intent, 200);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed picks are ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == 100) {
				// Gallery results carry the chosen image as the intent's data Uri.
				Uri selectedImageUri = data.getData();
				Intent crop = new Intent(getApplicationContext(), CropScreen.class);
				crop.setData(selectedImageUri);
				startActivity(crop);
			} else if(requestCode == 200){
				Intent crop = new Intent(getApplicationContext(), CropScreen.class);
				// Camera results use the Uri created in openCamera, not the returned intent.
				crop.setData(photoUri);
				startActivity(crop);
			}

		}
	}

	/**
	 * adBar stays hidden until a message with what == 123 reaches adHandler, which is handed to
	 * the BannerAdListener in loadBannerAd. Built in onCreate, the handler runs on the main
	 * thread, so it may change view visibility.
	 */
	private void initAds() {

		adBar.setVisibility(View.GONE);

		adHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				if (message.what == 123) {
					adBar.setVisibility(View.VISIBLE);
				}
				// Returning false lets the Handler also run its own handleMessage, which does
				// nothing by default.
				return false;
			}
		});

		loadBannerAd(adBar);
	}

	/**
	 * Builds a standard banner from the banner_id string resource, pins it to the bottom centre of
	 * the frame, and requests an ad at once.
	 */
	private void loadBannerAd(FrameLayout adFrame) {
		AdView adView = new AdView(this);
		adView.setAdUnitId(getResources().getString(R.string.banner_id));
		adView.setAdSize(AdSize.BANNER);
		adView.setAdListener(new BannerAdListener(this, adHandler));
		adFrame.addView(adView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
						| Gravity.CENTER_HORIZONTAL));
		AdRequest bannerRequest = new AdRequest.Builder().build();
		adView.loadAd(bannerRequest);
	}

	/**
	 * Back never closes the screen directly; only the dialog's exit button calls finish.
	 */
	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	/**
	 * Builds the dialog once on first use and reuses it. Text sizes and margins scale with the
	 * screen, as in bindViews. Each button dismisses the dialog and clears the rate label's pulse
	 * animation, so the next show can restart it.
	 */
	private void showExitDialog() {
		if (exitDialog == null) {
			exitDialog = new Dialog(MainScreen.this, R.style.Theme_Transparent);
			exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			exitDialog.setContentView(R.layout.exit);
			exitDialog.setCancelable(true);

			scaleAnimation = AnimationUtils.loadAnimation(MainScreen.this,
					R.anim.scale_anim);

			LinearLayout mainLinear = (LinearLayout) exitDialog
					.findViewById(R.id.main_linear);
			TextView dialogTitleText = (TextView) exitDialog
					.findViewById(R.id.title);
			TextView dialogDescText = (TextView) exitDialog
					.findViewById(R.id.desc);
			LinearLayout buttonLinear = (LinearLayout) exitDialog
					.findViewById(R.id.button_linear);
			TextView dialogExitText = (TextView) exitDialog
					.findViewById(R.id.exit);
			// Stored in a field because every button handler and the show logic below clear or
			// start its animation.
			dialogRateText = (TextView) exitDialog.findViewById(R.id.rate);
			TextView dialogContinueText = (TextView) exitDialog
					.findViewById(R.id.later);

			dialogTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					AppConfig.screenWidth * 45 / 720);
			dialogDescText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppConfig.screenWidth
					* 35 / 720);
			dialogExitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppConfig.screenWidth
					* 33 / 720);
			dialogRateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppConfig.screenWidth
					* 33 / 720);
			dialogContinueText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					AppConfig.screenWidth * 33 / 720);

			dialogTitleText.setTypeface(AppConfig.typeface);
			dialogDescText.setTypeface(AppConfig.typeface);
			dialogExitText.setTypeface(AppConfig.typeface);
			dialogRateText.setTypeface(AppConfig.typeface);
			dialogContinueText.setTypeface(AppConfig.typeface);

			LinearLayout.LayoutParams dialogTitleTextParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, AppConfig.screenHeight * 100 / 1280);
			dialogTitleTextParams.bottomMargin = AppConfig.screenHeight * 15 / 1280;
			dialogTitleText.setLayoutParams(dialogTitleTextParams);

			LinearLayout.LayoutParams buttonLinearParams = new LinearLayout.LayoutParams(
					AppConfig.screenWidth * 670 / 720, AppConfig.screenHeight * 100 / 1280);
			buttonLinearParams.bottomMargin = AppConfig.screenHeight * 15 / 1280;
			buttonLinearParams.topMargin = AppConfig.screenHeight * 55 / 1280;
			buttonLinear.setLayoutParams(buttonLinearParams);

			// Exit and continue share one params object with weight 1, so they split the row
			// evenly with the rate button.
			LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f);
			dialogExitText.setLayoutParams(exitParams);
			dialogContinueText.setLayoutParams(exitParams);

			LinearLayout.LayoutParams rateParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f);
			rateParams.leftMargin = rateParams.rightMargin = AppConfig.screenWidth * 20 / 720;
			dialogRateText.setLayoutParams(rateParams);

			FrameLayout.LayoutParams mainLinearParams = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
					Gravity.CENTER);
			mainLinearParams.leftMargin = mainLinearParams.rightMargin = AppConfig.screenWidth * 10 / 720;
			mainLinear.setLayoutParams(mainLinearParams);

			dialogExitText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (exitDialog != null && exitDialog.isShowing()) {
						exitDialog.dismiss();
						if (dialogRateText.getAnimation() != null) {
							dialogRateText.setAnimation(null);
						}
					}
					// Closes the activity even when the dialog was not showing.
					finish();
				}
			});

			dialogRateText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (exitDialog != null && exitDialog.isShowing()) {
						exitDialog.dismiss();
						if (dialogRateText.getAnimation() != null) {
							dialogRateText.setAnimation(null);
						}
					}

					// Opens this app's store page, with the same market-then-web fallback as the
					// main rate button.
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id=" + getPackageName()));
						startActivity(i);
					} catch (android.content.ActivityNotFoundException anfe) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri
								.parse("http://play.google.com/store/apps/details?id="
										+ getPackageName()));
						startActivity(i);
					}
				}
			});

			dialogContinueText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Only hides the dialog and stays on the home screen.
					if (exitDialog != null && exitDialog.isShowing()) {
						exitDialog.dismiss();
						if (dialogRateText.getAnimation() != null) {
							dialogRateText.setAnimation(null);
						}
					}
				}
			});
		}
		// Shows the dialog only if it is not already visible. The rate label starts pulsing again
		// only if a button cleared its animation; a dismissal by back or outside touch (the dialog
		// is cancelable) leaves the old animation attached.
		if(exitDialog != null && !exitDialog.isShowing()) {
			exitDialog.show();
			if (dialogRateText.getAnimation() == null) {
				dialogRateText.startAnimation(scaleAnimation);
			}
		}
	}
}
