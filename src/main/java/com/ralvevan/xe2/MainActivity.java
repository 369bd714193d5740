/*
 * Runs the main screen: the user takes a square photo with the camera, or picks one from the
 * gallery and crops it to a square, then applies a style from a horizontal list of filter entries
 * and saves or shares the result. onCreate builds the action bar, click handlers and filter list,
 * then shows the welcome pages or starts the camera permission flow, and asks the server for the
 * app status. Every photo source returns through onActivityResult, which shows the image, keeps
 * its Uri as the photo view's tag and resets the adapter. Public methods let other code lock the
 * buttons and run the rotating-square animation while a transform runs, then show the result and
 * unlock the buttons.
 */
package com.ralvevan.xe2;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.desmond.squarecamera.CameraActivity;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.ViewHolder;
import com.soundcloud.android.crop.Crop;
import com.stephentuso.welcome.WelcomeHelper;
import com.ralvevan.xe2.Custom.MiscHelper;
import com.ralvevan.xe2.adapter.FilterEnumAdapter;
import com.ralvevan.xe2.model.AppStatus;
import com.ralvevan.xe2.model.Filters;
import com.ralvevan.xe2.tensorflow.TensorflowImageTransformer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends AppCompatActivity {
	/**
	 * Request codes used for activity results and permission requests. REQUEST_CAMERA_PERMISSION
	 * is used as both, so onActivityResult and onRequestPermissionsResult each branch on it.
	 */
	private static final int REQUEST_CAMERA = 0;
	private static final int REQUEST_CAMERA_PERMISSION = 1;
	protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 0x65;
	private static final int REQUEST_IMAGE = 2;
	/**
	 * onActivityResult compares this value with the result code, not the request code.
	 */
	public static final int REQUEST_OPEN_SELECTOR = 112;
	private WelcomeHelper welcomeScreen;
	private AppCompatActivity mActivity;
	/**
	 * Holds the styled bitmap while the photo is pressed so it can be put back on release; null at
	 * other times.
	 */
	private Bitmap currentTransformedBm;
	/**
	 * Filled with the default display's size in onCreate.
	 */
	private Point mSize;
	private FilterEnumAdapter adapter;
	/**
	 * One transformer per activity instance, handed out through getTransformer.
	 */
	private final TensorflowImageTransformer transformer = new TensorflowImageTransformer();

	/**
	 * Created with the activity on the main thread, so its posted runnables touch views on that
	 * thread; stopAnimation clears everything queued on it.
	 */
	Handler handler = new Handler();
	/**
	 * Rotated copies of the red square added to the root layout by each animation tick;
	 * stopAnimation removes and forgets them.
	 */
	List<ImageView> imageViewList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		welcomeScreen = new WelcomeHelper(this, WelcomeActivity.class);
		setupActionBar();

		Display display = getWindowManager().getDefaultDisplay();
		mSize = new Point();
		// mActivity must be set before setupListeners and setupAdapter, because the adapter and
		// the gallery selector are given this reference.
		mActivity = this;
		display.getSize(mSize);

		setupListeners();
		setupAdapter();

		// When the welcome screen is not shown, the camera flow starts at once, so a usual launch
		// opens the camera straight away.
		if (!welcomeScreen.show(savedInstanceState)) {
			requestForCameraPermission();
		}

		checkAppStatus();

	}

	private void checkAppStatus() {
		// The call is asynchronous; errors go to the empty failure callback, so the screen stays
		// as it is.
		App.getHttpCenter().getApi().getAppStatus(new Callback<AppStatus>() {
			@Override
			public void success(AppStatus appstatus, Response response) {
				// A disabled status closes the activity, and then no update is offered.
				if (!appstatus.getEnabled()) {
					MainActivity.this.finish();
					return;
				}
				// Any reported version above this app's offers the update dialog.
				if (appstatus.getVersion() > Config.APP_VERSION)
				{
					showUpdateDialog(appstatus.getUpdateDetail(), appstatus.getUpdateAddress());
				}
			}

			// The views are looked up only after dialog.show(). The close button only dismisses
			// the dialog, while confirm opens the update address and leaves the dialog open.
			private void showUpdateDialog(String updateDetail, String updateAddress) {
				Holder holder = new ViewHolder(R.layout.dialog_update);
				final DialogPlus dialog = DialogPlus.newDialog(mActivity)
						.setContentHolder(holder)
						.setHeader(R.layout.dialog_update_header)
						.setFooter(R.layout.dialog_update_footer)
						.setCancelable(true)
						.setGravity(Gravity.BOTTOM)
						.create();
				dialog.show();
				((TextView)findViewById(R.id.tv_dialog_content)).setText(updateDetail);
				findViewById(R.id.footer_close_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});


				findViewById(R.id.footer_confirm_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						// updateAddress is used as given; it is parsed into a Uri and opened with
						// ACTION_VIEW.
						Uri content_url = Uri.parse(updateAddress);
						intent.setData(content_url);
						mActivity.startActivity(intent);
					}
				});
			}

			@Override
			public void failure(RetrofitError error) {

			}
		});
	}

	/**
	 * Swaps the default title for an inflated custom view whose title text uses the bundled
	 * xe2.ttf font.
	 */
	private void setupActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		View v = App.getLayoutInflater().inflate(R.layout.action_bar, null);

		Typeface tf = Typeface.createFromAsset(getAssets(), "xe2.ttf");
		((TextView) v.findViewById(R.id.title)).setTypeface(tf);

		getSupportActionBar().setCustomView(v);
	}

	private void setupAdapter() {
		RecyclerView rvFilter = (RecyclerView) findViewById(R.id.rv_filters);

		// One list entry per Filters constant, in declaration order, copied into a List<Object>
		// because the adapter takes a list of that type.
		List<Filters> filterObjectList = Arrays.asList(Filters.values());
		List<Object> contentList = new ArrayList<>();
		contentList.addAll(filterObjectList);

		adapter = new FilterEnumAdapter(contentList, mActivity);
		LinearLayoutManager linearLayoutManager =  new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		rvFilter.setLayoutManager(linearLayoutManager);
		rvFilter.setAdapter(adapter);
	}

	private void setupListeners() {
		findViewById(R.id.iv_take_picture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				requestForCameraPermission();
			}
		});

		findViewById(R.id.iv_choose_picture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// READ_EXTERNAL_STORAGE only exists from API 16, so older devices skip the check.
				if (Build.VERSION.SDK_INT < 16 || ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED) {
					// onActivityResult starts the crop step for REQUEST_IMAGE.
					MultiImageSelector.create().showCamera(false).single().start(mActivity, REQUEST_IMAGE);
				} else {
					// The result of this request goes to the default branch of
					// onRequestPermissionsResult, so the selector is not opened on its own; the
					// user taps again once access is granted.
					requestReadPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.mis_permission_rationale), REQUEST_STORAGE_READ_ACCESS_PERMISSION);
				}
			}
		});

		findViewById(R.id.iv_save_pic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ImageView sivPhoto = (ImageView) findViewById(R.id.siv_photo);
				// An empty temp path map in the adapter counts as no transformed photo, and only a
				// hint is shown.
				if (adapter.getTempPathMap().isEmpty())
				{
					Snackbar.make(sivPhoto, "请先转换一张照片吧", Snackbar.LENGTH_SHORT).show();
				} else {
					// Assumes the photo view holds a BitmapDrawable; a mutable ARGB_8888 copy is
					// what gets saved.
					Bitmap bitmap = ((BitmapDrawable) sivPhoto.getDrawable()).getBitmap();
					MiscHelper.savePicture(mActivity, bitmap.copy(Bitmap.Config.ARGB_8888, true));
					String message = "已保存至" + getResources().getString(R.string.app_name)+"文件夹";

					Snackbar.make(sivPhoto, message, Snackbar.LENGTH_LONG).show();
				}
			}
		});

		findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ImageView sivPhoto = (ImageView) findViewById(R.id.siv_photo);
				if (adapter.getTempPathMap().isEmpty())
				{
					Snackbar.make(sivPhoto, "请先转换一张照片吧", Snackbar.LENGTH_SHORT).show();
				} else {
					Bitmap bitmap = ((BitmapDrawable) sivPhoto.getDrawable()).getBitmap();
					// Sharing saves the picture first and sends the Uri that savePicture returns,
					// so every share also leaves a saved copy.
					Uri uri = MiscHelper.savePicture(mActivity, bitmap.copy(Bitmap.Config.ARGB_8888, true));

					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.setType("image/jpeg");
					startActivity(Intent.createChooser(intent, "选择"));
				}
			}
		});

		findViewById(R.id.siv_photo).setOnTouchListener(new View.OnTouchListener() {
			// Press-and-hold comparison: while pressed, the untransformed photo from the view tag
			// is shown; on release, or a cancelled gesture, the stored styled bitmap is put back.
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				ImageView siv = (ImageView) view;
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				{
					Uri photoUri = (Uri) siv.getTag();
					if (photoUri != null)
					{
						// The styled bitmap must be captured before displayImage replaces the
						// drawable, or it would be lost.
						currentTransformedBm  = ((BitmapDrawable) siv.getDrawable()).getBitmap();
						App.getImageLoader().displayImage(String.valueOf(photoUri), siv);
					}
					// Returning true on ACTION_DOWN is needed to receive the later UP or CANCEL
					// events for this gesture.
					return true;
				}
				else if (motionEvent.getAction() == MotionEvent.ACTION_UP
						|| motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
				{
					Uri photoUri = (Uri) siv.getTag();
					if (photoUri != null)
					{
						siv.setImageBitmap(currentTransformedBm);
						currentTransformedBm = null;
					}
					return true;
				}

				// Moves and other actions are not consumed.
				return false;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Checked before the result code, so any return with this request code re-runs the camera
		// permission check.
		if (requestCode == REQUEST_CAMERA_PERMISSION){
			requestForCameraPermission();
		} else if (resultCode == REQUEST_OPEN_SELECTOR){
			if (Build.VERSION.SDK_INT < 16 || ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				MultiImageSelector.create().showCamera(false).single().start(mActivity, REQUEST_IMAGE);
			} else {
				requestReadPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.mis_permission_rationale), REQUEST_STORAGE_READ_ACCESS_PERMISSION);
			}
		} else if (resultCode != RESULT_OK) {
			ImageView siv = (ImageView)findViewById(R.id.siv_photo);
			if (siv.getTag() != null)
			{
				Uri photoUri = (Uri)siv.getTag();
				App.getImageLoader().displayImage(String.valueOf(photoUri), siv);
			} else {
				siv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_logo_gray));
				findViewById(R.id.iv_separator).setVisibility(View.VISIBLE);
			}
			return;
		} else {
			if (requestCode == REQUEST_CAMERA)
			{
				// The tag set below is the original Uri that press-to-compare and the cancel
				// branch reload; adapter.reset() follows each new photo.
				Uri photoUri = data.getData();
				ImageView siv = (ImageView)findViewById(R.id.siv_photo);

				App.getImageLoader().displayImage(String.valueOf(photoUri), siv);
				siv.setTag(photoUri);
				findViewById(R.id.iv_separator).setVisibility(View.INVISIBLE);
				adapter.reset();
			}
			if (requestCode == REQUEST_IMAGE){
				((ImageView)findViewById(R.id.siv_photo)).setImageBitmap(null);
				List<String> path = data.getStringArrayListExtra("select_result");
				Uri inputUri = Uri.fromFile(new File(path.get(0)));
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

				Uri destination = Uri.fromFile(new File(getCacheDir(), timeStamp));
				Crop.of(inputUri, destination).asSquare().start(mActivity);
			}
			if (requestCode == Crop.REQUEST_CROP) {
				Uri photoUri = Crop.getOutput(data);
				ImageView siv = (ImageView)findViewById(R.id.siv_photo);

				App.getImageLoader().displayImage(String.valueOf(photoUri), siv);
				siv.setTag(photoUri);
				findViewById(R.id.iv_separator).setVisibility(View.INVISIBLE);
				adapter.reset();
			}

			// Only reached for RESULT_OK, because the non-OK branch returns early.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void requestForCameraPermission(){
		// Ask for the camera permission if it isn't granted yet, otherwise open the camera
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)){
				// Both routes end in requestForPermission, whose answer comes back in
				// onRequestPermissionsResult under REQUEST_CAMERA_PERMISSION.
				showPermissionRationaleDialog("Test", Manifest.permission.CAMERA);
			} else {
				requestForPermission(Manifest.permission.CAMERA);
			}
		} else {
			launch();
		}
	}

	/**
	 * Shows a rationale dialog first when the system asks for one; its cancel button just closes
	 * it without asking for the permission.
	 */
	private void requestReadPermission(final String permission, String rationale, final int requestCode) {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.mis_permission_dialog_title)
					.setMessage(rationale)
					.setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission}, requestCode);
						}
					})
					.setNegativeButton(R.string.mis_permission_dialog_cancel, null)
					.create().show();
		}else{
			ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission}, requestCode);
		}
	}

	private void showPermissionRationaleDialog(String message, final String permission){
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.this.requestForPermission(permission);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create()
				.show();
	}

	/**
	 * Every permission asked through this method is tagged REQUEST_CAMERA_PERMISSION, so a grant
	 * always leads to launch().
	 */
	private void requestForPermission(String permission) {
		ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_CAMERA_PERMISSION);
	}

	/**
	 * The camera activity returns the photo Uri under REQUEST_CAMERA, which onActivityResult
	 * displays.
	 */
	private void launch() {
		Intent startCustomCameraIntent = new Intent(this, CameraActivity.class);
		startActivityForResult(startCustomCameraIntent, REQUEST_CAMERA);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CAMERA_PERMISSION: {
				// Grant only when exactly one result came back and it is PERMISSION_GRANTED:
				// {GRANTED} launches the camera, while {DENIED} or an empty array does nothing.
				int numOfRequest = grantResults.length;
				//If request is cancelled, the result arrays are empty.
				boolean isGranted = numOfRequest == 1
						&& PackageManager.PERMISSION_GRANTED == grantResults[numOfRequest - 1];
				if (isGranted) {
					launch();
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	public TensorflowImageTransformer getTransformer() {
		return transformer;
	}

	/**
	 * Swaps the real click handlers on the four action icons for ones that only show a wait
	 * message, tints the icons and shows the hint. The photo's touch listener is left as it is.
	 */
	public void freezeButtons(){
		View rv = findViewById(R.id.rv_filters);

		ImageView ivTakePicture = ((ImageView) findViewById(R.id.iv_take_picture));
		ImageView ivChoosePicture = ((ImageView) findViewById(R.id.iv_choose_picture));
		ImageView ivSavePic = ((ImageView) findViewById(R.id.iv_save_pic));
		ImageView ivShare = ((ImageView) findViewById(R.id.iv_share));

		findViewById(R.id.tv_hint).setVisibility(View.VISIBLE);

		ivShare.setColorFilter(Color.parseColor("#CCCCCCCC"));
		ivTakePicture.setColorFilter(Color.parseColor("#CCCCCCCC"));
		ivChoosePicture.setColorFilter(Color.parseColor("#CCCCCCCC"));
		ivSavePic.setColorFilter(Color.parseColor("#CCCCCCCC"));

		ivTakePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Snackbar.make(rv, "正在生成风格，请稍等", Snackbar.LENGTH_SHORT).show();
			}
		});

		ivChoosePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Snackbar.make(rv, "正在生成风格，请稍等", Snackbar.LENGTH_SHORT).show();
			}
		});

		ivSavePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Snackbar.make(rv, "正在生成风格，请稍等", Snackbar.LENGTH_SHORT).show();
			}
		});

		ivShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Snackbar.make(rv, "正在生成风格，请稍等", Snackbar.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Undoes freezeButtons: setupListeners puts back all the real handlers, then the tint and hint
	 * are cleared.
	 */
	public void releaseButtons(){
		setupListeners();
		ImageView ivTakePicture = ((ImageView) findViewById(R.id.iv_take_picture));
		ImageView ivChoosePicture = ((ImageView) findViewById(R.id.iv_choose_picture));
		ImageView ivSavePic = ((ImageView) findViewById(R.id.iv_save_pic));
		ImageView ivShare = ((ImageView) findViewById(R.id.iv_share));

		findViewById(R.id.tv_hint).setVisibility(View.INVISIBLE);

		ivTakePicture.clearColorFilter();
		ivChoosePicture.clearColorFilter();
		ivSavePic.clearColorFilter();
		ivShare.clearColorFilter();

	}

	/**
	 * color must be a string that Color.parseColor accepts, such as "#RRGGBB". After the first
	 * 1000 ms delay, each tick leaves a copy of the square at its current angle and turns the
	 * square 18 degrees. Starting from 0, the copies after five ticks sit at 0, 18, 36, 54 and 72
	 * degrees, and the square at 90.
	 */
	public void startTransformAnimation(final String color)
	{
		final ImageView sivRedSquare = (ImageView) findViewById(R.id.siv_red_square);
		final ImageView sivWhiteCircle = (ImageView) findViewById(R.id.siv_white_circle);

		sivWhiteCircle.setColorFilter(Color.parseColor(color));
		sivWhiteCircle.setVisibility(View.VISIBLE);
		sivRedSquare.setVisibility(View.VISIBLE);

		final RelativeLayout rootView = (RelativeLayout) findViewById(R.id.activity_main);
		Runnable delayedRunnable = new Runnable() {
			@Override
			public void run() {
				float degree = sivRedSquare.getRotation();

				ViewGroup.LayoutParams parms = sivRedSquare.getLayoutParams();
				ImageView ivTemp = new ImageView(mActivity);
				// Each copy shares the square's LayoutParams object, so it is placed exactly over
				// the square.
				ivTemp.setLayoutParams(parms);
				ivTemp.setImageResource(R.drawable.ic_panned_red_square);
				ivTemp.setRotation(degree);
				imageViewList.add(ivTemp);

				rootView.addView(ivTemp);
				sivRedSquare.setRotation(degree + 18);
				// The runnable reposts itself, so it keeps running until stopAnimation removes the
				// handler's callbacks.
				handler.postDelayed(this, 1000);
			}
		};
		handler.postDelayed(delayedRunnable, 1000);
	}

	public void stopAnimation(final Bitmap resBM, final String color)
	{
		// A null token removes every pending runnable and message on this handler, which ends the
		// rotation loop.
		handler.removeCallbacksAndMessages(null);
		final ImageView sivRedSquare = (ImageView) findViewById(R.id.siv_red_square);
		sivRedSquare.setRotation(0);
		final ImageView sivWhiteCircle = (ImageView) findViewById(R.id.siv_white_circle);
		final ImageView sivPhoto = (ImageView) findViewById(R.id.siv_photo);

		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.activity_main);
		for (ImageView imageView : imageViewList)
		{
			rootView.removeView(imageView);
		}
		imageViewList.clear();
		sivRedSquare.setVisibility(View.INVISIBLE);

		sivPhoto.clearColorFilter();

		// The circle grows 100 times over and fades out over 800 ms. Only when that ends are the
		// bars recolored and the result shown.
		sivWhiteCircle.animate().scaleX(100f).scaleY(100f).setDuration(800).alpha(0f)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						ActionBar bar = mActivity.getSupportActionBar();
						bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							Window window = mActivity.getWindow();
							window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
							// The status bar is only recolored on API 21 and above, using a darker
							// shade of the same color.
							window.setStatusBarColor(MiscHelper.darkenColor(color));
						}

						// The shown image is the result with the app name drawn on it; the photo
						// tag keeps the original Uri for comparing.
						Bitmap resBM2 = MiscHelper.setAppnameToBitmap(mActivity, resBM, "图 糖", color);

						sivPhoto.setImageBitmap(resBM2);
						// The circle is reset to its normal size and alpha with zero duration, and
						// the listener is cleared so this reset does not run the end callback
						// again.
						sivWhiteCircle.animate().scaleX(1f).scaleY(1f).alpha(1f)
								.setListener(null).setDuration(0).start();

						sivWhiteCircle.setVisibility(View.INVISIBLE);

						// Every filter item is marked changed so the whole list redraws after the
						// transform.
						adapter.notifyItemRangeChanged(0, adapter.getContentList().size());

					}
				})
				.start();
	}
}
