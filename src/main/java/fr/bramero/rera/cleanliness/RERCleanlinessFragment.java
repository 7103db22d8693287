/*
 * Implements a form for reporting a cleanliness problem on a train: a four-digit train number, a
 * nature choice, an optional direction, station and description, and a required photo, all sent as
 * an email through an external mail app. The photo flow runs from the photo button through a
 * camera-permission check to openImageIntent, which creates an empty temp file and opens a
 * gallery/camera chooser. onActivityResult then picks the returned image, and resizeImageFile
 * writes a downscaled, rotated PNG copy for the preview and the attachment. The three image URIs
 * are written in onSaveInstanceState and read back in onCreateView, so a chosen photo survives
 * recreation. The send listener runs validateData first and only builds the mail intent when every
 * rule passes; hasSentEmailRequest carries the fact that the mail app was opened over to onResume,
 * which shows a confirmation.
 */
package fr.bramero.rera.cleanliness;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fr.bramero.rera.R;
import fr.bramero.rera.base.Globals;
import fr.bramero.rera.base.RERBaseActivity;
import fr.bramero.rera.data.Constants;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.data.models.Stop;
import fr.bramero.rera.fragment.RERBaseFragment;
import fr.bramero.rera.helper.TrackerHelper;
import fr.bramero.rera.main.RERMainAcitivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Holds the form widgets plus the photo URIs; the widgets are only valid after onCreateView has
 * run.
 */
public class RERCleanlinessFragment extends RERBaseFragment {
	/**
	 * Request code for the picture chooser; onActivityResult ignores every other code.
	 */
	private static final int RESULT_GET_PICTURE = 29852;
	/**
	 * Passed to ActivityCompat.requestPermissions on the activity, so the grant result goes to the
	 * activity, not to this fragment.
	 */
	public static final int REQUEST_CAMERA_PERMISSIONS_CODE = 1;
	/**
	 * Target edge length in pixels, used as the divisor when computing the decode sample size in
	 * resizeImageFile.
	 */
	private static final int IMAGE_SIZE = 250;
	
	/**
	 * Bundle keys for the three image URIs; each is written only when its URI is non-null, so
	 * containsKey on restore also serves as the null check.
	 */
	private static final String STATE_IMAGE_URI_RESIZED = "stateImageUriResized";
	private static final String STATE_IMAGE_URI_FULL = "stateImageUriFull";
	private static final String STATE_CAMERA_INTENT_FILE_URI = "stateCameraIntentFileUri";

	private RadioGroup natureRadioGroup;
	private TextView natureRadioGroupLabel;
	
	private EditText descriptionEditText;
	/**
	 * Digit boxes for the train number; while a box has focus it is blanked and its last committed
	 * digit is kept in the view's tag.
	 */
	private SquareEditText number1;
	private SquareEditText number2;
	private SquareEditText number3;
	private SquareEditText number4;
	
	private TextView numberLabel;
	private TextView compulsoryLabel;
	private TextView desciptionLabel;
	private TextView takePhotoText;
	
	private View takePhotoBtn;
	private ImageView takePhotoPreview;
	
	private Spinner directionSpinner;
    private ArrayAdapter<String> directionAdapter;

	private Spinner stationSpinner;
    private StopAdapter stationAdapter;
	
	private Button sendButton;
	/**
	 * Focus sink with no input, so no digit box keeps focus; it is also number1's "previous" and
	 * number4's "next" in the digit chain.
	 */
	private View mFocusableView;
	
	/**
	 * Downscaled PNG copy in the external cache; validateData requires it and it is the file
	 * attached to the email.
	 */
	private Uri mResizedImageUri;
	/**
	 * Image as returned by the picker, either a gallery content URI or the camera output file.
	 */
	private Uri mReceivedImageUri;
	/**
	 * Temp file created before the chooser opens, handed to the camera as EXTRA_OUTPUT.
	 */
	private Uri mCameraIntentFileUri;
	
	private View layoutView;
	/**
	 * Set just before the mail app is launched and cleared in onResume, so the confirmation shows
	 * once per send.
	 */
	private boolean hasSentEmailRequest = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		layoutView = inflater.inflate(R.layout.cleanliness_fragment, container, false);
		
		layoutView.findViewById(R.id.trainNumberInfoView).setOnClickListener(onTrainNumberInfoClick);
		
		natureRadioGroupLabel = layoutView.findViewById(R.id.natureLabel);
		desciptionLabel = layoutView.findViewById(R.id.descriptionLabel);
		numberLabel = layoutView.findViewById(R.id.numberLabel);
		compulsoryLabel = layoutView.findViewById(R.id.compulsoryLabel);
		
		takePhotoBtn = layoutView.findViewById(R.id.takePhotoBtn);
		takePhotoBtn.setOnClickListener(takePhotoClickListener);
		takePhotoPreview = layoutView.findViewById(R.id.takePhotoPreview);
		takePhotoPreview.setOnClickListener(takePhotoClickListener);
		// The preview stays hidden until a resized photo exists; onActivityResult or a restored
		// state makes it visible.
		takePhotoPreview.setVisibility(View.GONE);
		takePhotoText = layoutView.findViewById(R.id.camera_text);
		
		natureRadioGroup = layoutView.findViewById(R.id.natureGroup);
		
		//Listener for "autre"
		natureRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			//change label & color according to radio choice
			public void onCheckedChanged(RadioGroup group, int id) {
				// Choosing "autre" only changes the label text; color and border are reset only in
				// the other branch, so any red state stays until another choice or the next
				// validation.
				if (id == R.id.natureAutre) {
					desciptionLabel.setText(getString(R.string.clean_signalement_mandatory));
				} else {
					desciptionLabel.setText(getString(R.string.clean_signalement));
					desciptionLabel.setTextColor(getResources().getColor(R.color.black));
					descriptionEditText.setBackgroundResource(R.drawable.edit_text_border_gray);
				}
			}
		});
		
		//Hide the keyboard when touching these views
		layoutView.findViewById(R.id.natureAutre).setOnTouchListener(onTouchNonKeyboardView);
		layoutView.findViewById(R.id.natureDechets).setOnTouchListener(onTouchNonKeyboardView);
		layoutView.findViewById(R.id.natureGraffiti).setOnTouchListener(onTouchNonKeyboardView);
		layoutView.findViewById(R.id.natureOrganiques).setOnTouchListener(onTouchNonKeyboardView);
		layoutView.findViewById(R.id.natureVerre).setOnTouchListener(onTouchNonKeyboardView);

		
		descriptionEditText = layoutView.findViewById(R.id.cleanlinessDescription);
		number1 = layoutView.findViewById(R.id.cleanlinessNumber1);
		number2 = layoutView.findViewById(R.id.cleanlinessNumber2);
		number3 = layoutView.findViewById(R.id.cleanlinessNumber3);
		number4 = layoutView.findViewById(R.id.cleanlinessNumber4);
		
		//Just to have "nowhere" to place focus
		mFocusableView = layoutView.findViewById(R.id.fake);
		
		//Setup spinner direction
		directionSpinner = layoutView.findViewById(R.id.cleanlinessDirectionSpinner);
        // Position 0 of this array is treated as "no direction" when sending, so its value is
        // never mailed.
        directionAdapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_dropdown, R.id.spinner_text,getResources().getStringArray(R.array.clean_directions));
        directionSpinner.setAdapter(directionAdapter);
        directionSpinner.setOnTouchListener(onTouchNonKeyboardView);
        
		//Setup spinner station
		stationSpinner = layoutView.findViewById(R.id.cleanlinessStationSpinner);
        stationAdapter = new StopAdapter(getActivity());
        stationSpinner.setAdapter(stationAdapter);
        stationSpinner.setOnTouchListener(onTouchNonKeyboardView);
        
		//Setup the 4 edit texts for digits
		setupDigitEditText(number1, number2, mFocusableView);
		setupDigitEditText(number2, number3, number1);
		setupDigitEditText(number3, number4, number2);
		setupDigitEditText(number4, mFocusableView, number3);
		
		sendButton = layoutView.findViewById(R.id.cleanlinessSend);
		
		sendButton.setOnClickListener(sendClickListener);
		
		((TextView) layoutView.findViewById(R.id.cleanliness_message)).setText(Html.fromHtml(getString(R.string.clean_message)));
		
		((TextView) layoutView.findViewById(R.id.cleanliness_number_message)).setText(Html.fromHtml(getString(R.string.clean_number_desciption)));

		TextView emailWarningView = layoutView.findViewById(R.id.emailImageWarning);

		// The email-image warning is shown only on API 23 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    emailWarningView.setVisibility(View.VISIBLE);
		} else {
		    emailWarningView.setVisibility(View.GONE);
		}

		// Restores whichever URIs were saved and redisplays the resized image so the preview
		// matches the restored state.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_IMAGE_URI_RESIZED)) {
				mResizedImageUri = Uri.parse(savedInstanceState.getString(STATE_IMAGE_URI_RESIZED));
			}

			if (savedInstanceState.containsKey(STATE_IMAGE_URI_FULL)) {
				mReceivedImageUri = Uri.parse(savedInstanceState.getString(STATE_IMAGE_URI_FULL));
			}

			if (savedInstanceState.containsKey(STATE_CAMERA_INTENT_FILE_URI)) {
				mCameraIntentFileUri = Uri.parse(savedInstanceState.getString(STATE_CAMERA_INTENT_FILE_URI));
			}
			showPhotoPreview(mResizedImageUri);

		}

		return layoutView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning from the mail app brings the fragment back to the resumed state, which is when
		// the confirmation is shown.
		if (hasSentEmailRequest) {
			showCustomToast(getString(R.string.clean_email_sent));
			hasSentEmailRequest = false;
		}
	}

	/**
	 * Changes Toast to look like an Alert
	 * @param message
	 */
	private void showCustomToast(String message) {
		// Inflates a custom layout into a long Toast so the message looks like an alert rather
		// than the default toast.
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_message,
				(ViewGroup) getActivity().findViewById(R.id.custom_toast_container));

		TextView toast_TextView = layout.findViewById(R.id.toast_tv);
		toast_TextView.setText(message);

		Toast toast = new Toast(getActivity());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Null URIs are skipped because Bundle would store no usable string for them.
		if (mCameraIntentFileUri != null) {
			outState.putString(STATE_CAMERA_INTENT_FILE_URI, mCameraIntentFileUri.toString());
		}
		if (mResizedImageUri != null) {
			outState.putString(STATE_IMAGE_URI_RESIZED, mResizedImageUri.toString());
		}
		if (mReceivedImageUri != null) {
			outState.putString(STATE_IMAGE_URI_FULL, mReceivedImageUri.toString());
		}
	}

	/**
	 * Connects one digit box to its neighbours: focus changes save and restore the digit,
	 * SquareEditText callbacks move focus along the chain, and touches are redirected to the first
	 * empty box.
	 */
	private void setupDigitEditText(final SquareEditText editText, 
									final View nextFocus, 
									final View previousFocus) {
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (v == editText) {
					// On focus the current digit moves into the tag and the box is blanked, so the
					// next keystroke replaces the digit instead of adding to it; on focus loss the
					// box is refilled from the tag. Example: number2 shows "7", gets focus, tag
					// becomes "7" and the box shows "", then losing focus without typing shows "7"
					// again.
					if (hasFocus) {
						//EditText has focus and will display popup|keyboard|...  :/
						editText.setBackgroundResource(R.drawable.edit_text_number_gray_empty);
						//If there is a value save it
						if (editText.getText().length() > 0) {
							editText.setTag(editText.getText().toString());
							//Reset value
							editText.setTextProgramatically("");
							editText.requestFocus();
						}
					} else {
						//EditText has lost focus, restore UI state
						editText.setBackgroundResource(R.drawable.edit_text_number);
						if (editText.getTag() != null) {
							editText.setTextProgramatically(((String)editText.getTag()));
						}
					}
				}
			}
		});
		
		// Callbacks raised by SquareEditText for keyboard dismissal, a typed digit and a deleted
		// digit.
		editText.setListener(new SquareEditText.SquareEditTextInterface() {
			
			@Override
			public void onKeyboardDismissed() {
				//Keyboard was dismissed without entering any value, reset value and style
				editText.setBackgroundResource(R.drawable.edit_text_number);
				if (editText.getTag() != null) {
					//Restore previous value
					editText.setTextProgramatically(((String)editText.getTag()));
				}
				//Force focus on a fake view
				mFocusableView.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
			
			@Override
			public void onEnteredValue() {
				//Value has been entered or edited, send focus to next field
				nextFocus.requestFocus();
				// Within the chain the keyboard stays up for the next box; it is hidden only when
				// focus leaves number4 for the fake view.
				if (nextFocus.equals(mFocusableView)) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			}
			
			@Override
			public void onDeletedValue() {
				//Value has been deleted, send focus to previous field (and make sure keyboard is out of view)
				previousFocus.requestFocus();
				if (previousFocus.equals(mFocusableView)) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			}
		});
		
		//Controlled focus, not based on default android behavior
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				//Focus on first empty field, or on the touched field if it comes first
				if (number1.getTag() == null || ((String)number1.getTag()).length() == 0 || v.equals(number1)) {
					number1.requestFocus();
					imm.showSoftInput(number1, InputMethodManager.SHOW_IMPLICIT);
				} else if (number2.getTag() == null || ((String)number2.getTag()).length() == 0 || v.equals(number2)) {
					number2.requestFocus();
					imm.showSoftInput(number2, InputMethodManager.SHOW_IMPLICIT);
				} else if (number3.getTag() == null || ((String)number3.getTag()).length() == 0 || v.equals(number3)) {
					number3.requestFocus();
					imm.showSoftInput(number3, InputMethodManager.SHOW_IMPLICIT);
				} else if (number4.getTag() == null || ((String)number4.getTag()).length() == 0 || v.equals(number4)) {
					// This branch is reached only by a touch on number4 or with number1 to number3
					// all tagged, so editText is number4 here; if it already has focus it is
					// blanked again, because the focus-gain handler will not fire a second time.
					if (number4.hasFocus()) {
						editText.setTextProgramatically("");
						editText.setBackgroundResource(R.drawable.edit_text_number_gray_empty);
						editText.requestFocus();
					} else {
						number4.requestFocus();
					}
					imm.showSoftInput(number4, InputMethodManager.SHOW_IMPLICIT);
				}
				return true;
			}
		});
	}
	
	/**
	 * Runs every check without stopping early so all failing fields turn red together, and returns
	 * true only if all pass: four digits, a resized photo, a chosen nature, and a description when
	 * "autre" is chosen. Direction and station are not checked.
	 */
	private boolean validateData() {
		
		Resources res = getResources();
		boolean validated = true;

		if (number1.getText().length() == 0) {
			number1.setBackgroundResource(R.drawable.edit_text_number_red);
			validated = false;
		} else {
			number1.setBackgroundResource(R.drawable.edit_text_number);
		}
		
		if (number2.getText().length() == 0) {
			number2.setBackgroundResource(R.drawable.edit_text_number_red);
			validated = false;
		} else {
			number2.setBackgroundResource(R.drawable.edit_text_number);
		}
		
		if (number3.getText().length() == 0) {
			number3.setBackgroundResource(R.drawable.edit_text_number_red);
			validated = false;
		} else {
			number3.setBackgroundResource(R.drawable.edit_text_number);
		}
		
		if (number4.getText().length() == 0) {
			number4.setBackgroundResource(R.drawable.edit_text_number_red);
			validated = false;
		} else {
			number4.setBackgroundResource(R.drawable.edit_text_number);
		}
		
		// At this point validated reflects only the four digit checks, so the number label color
		// depends on the digits alone.
		if (validated) {
			numberLabel.setTextColor(res.getColor(R.color.black));
		} else {
			numberLabel.setTextColor(res.getColor(R.color.red));
		}
		
		// The photo check looks at the resized copy, so a picked image whose resize failed still
		// counts as missing.
		if (mResizedImageUri == null) {
			takePhotoBtn.setBackgroundResource(R.drawable.background_red_border);
			takePhotoText.setTextColor(res.getColor(R.color.red));
			validated = false;
		} else {
			takePhotoBtn.setBackgroundColor(res.getColor(android.R.color.white));
			takePhotoText.setTextColor(res.getColor(R.color.black));
		}
		
		// RadioGroup reports -1 when no button is checked.
		if (natureRadioGroup.getCheckedRadioButtonId() == -1) {
			//No button is checked
			validated = false;
			natureRadioGroupLabel.setTextColor(res.getColor(R.color.red));
			natureRadioGroup.setBackgroundResource(R.drawable.background_red_border);
		} else {
			natureRadioGroupLabel.setTextColor(res.getColor(R.color.black));
			natureRadioGroup.setBackgroundColor(res.getColor(android.R.color.white));
		}
		
		//General validation for description 
		if (natureRadioGroup.getCheckedRadioButtonId()==R.id.natureAutre && descriptionEditText.getText().length() == 0) {
			//Other was clicked and no description
			validated = false;	
			desciptionLabel.setTextColor(res.getColor(R.color.red));
			descriptionEditText.setBackgroundResource(R.drawable.background_red_border);
		} else {
			//"Other" is not clicked, no need for description
			desciptionLabel.setTextColor(res.getColor(R.color.black));
			descriptionEditText.setBackgroundResource(R.drawable.edit_text_border_gray);
		}
		
		// Only this final state covers every rule, so the compulsory label and send button show
		// the overall result.
		if (validated) {
			compulsoryLabel.setTextColor(res.getColor(R.color.gray_1));
			sendButton.setBackgroundColor(res.getColor(R.color.blue_dark));
		} else {
			compulsoryLabel.setTextColor(res.getColor(R.color.red));
			sendButton.setBackgroundColor(res.getColor(R.color.red));
		}
		
		return validated;
	}

	//----------------------------------------------------------------------------------------------
	private Uri createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String fileName = "JPEG_" + timeStamp + "_";
		File storageDir = getActivity().getExternalCacheDir();
		File image = File.createTempFile(
				fileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);
		return Uri.fromFile(image);
	}

	//----------------------------------------------------------------------------------------------
	private void resizeImageFile(Uri inputUri, Uri outputUri) throws IOException {
		// Reads the source three times through the content resolver: once for the bounds, once for
		// the pixels, and once for the EXIF orientation. The result is written as a PNG to
		// outputUri.
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			try {

				inputStream = getActivity().getContentResolver().openInputStream(inputUri);

				// First decode only the image bounds
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Bounds-only decoding fills outWidth and outHeight without allocating pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(inputStream, null, options);

				// The bounds pass consumed the stream, so it is closed and reopened before the
				// real decode.
				inputStream.close();

				int originalImageWidth = options.outWidth;
				int originalImageHeight = options.outHeight;

				// Calculate the inSampleSize for the image
				int inSampleSize = Math.min((originalImageWidth / IMAGE_SIZE), (originalImageHeight / IMAGE_SIZE));

				// Now we decode the bitmap with the given sample size
				options.inJustDecodeBounds = false;
				options.inSampleSize = inSampleSize;

				inputStream = getActivity().getContentResolver().openInputStream(inputUri);
				Bitmap decodedBitmap = BitmapFactory.decodeStream(inputStream, null, options);
				if (decodedBitmap != null) {
					try {
						// ExifInterface reads the image again through the content resolver, so a
						// gallery's content URI keeps its rotation. Before API 24 it takes the
						// URI's path; when that is not a readable file, the exception is swallowed
						// and the bitmap is written without rotation.
						inputStream.close();
						inputStream = getActivity().getContentResolver().openInputStream(inputUri);
						ExifInterface ei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new ExifInterface(inputStream) : new ExifInterface(inputUri.getPath());
						int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						
						// Other orientation values (flips, transposes, undefined) leave the angle
						// at 0, and the image is redrawn without rotation.
						int angle = 0;
						switch(orientation) {
							case ExifInterface.ORIENTATION_ROTATE_90:
								angle = 90;
								break;
							case ExifInterface.ORIENTATION_ROTATE_180:
								angle = 180;
								break;
							case ExifInterface.ORIENTATION_ROTATE_270:
								angle = 270;
								break;
						}
						Matrix matrix = new Matrix();
						matrix.postRotate(angle);
						// A 90 or 270 degree rotation swaps width and height in the new bitmap.
						decodedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(),
								matrix, true);
					} catch (Exception ignore) {

					}

					// outputUri is opened as a plain file path, so it must be a file URI such as
					// the one createImageFile returns.
					File file = new File(outputUri.getPath());

					outputStream = new FileOutputStream(file);
					// PNG is lossless, so the quality value of 100 has no effect.
					decodedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				} else {
					// A failed decode becomes an IOException so the caller treats it like an
					// unreadable file.
					throw new IOException("Cannot decode " + inputUri);
				}

			} catch (IOException ex) {
				// Logged and rethrown, so onActivityResult still sees the failure.
				ex.printStackTrace();
				throw ex;
			}
		} finally {
			// Closes whichever streams are still set; close errors are ignored so they cannot
			// replace an exception already in flight.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignore) {

				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ignore) {

				}
			}
		}
	}

	/**
	 * Gallery pick is the main chooser intent and the camera is added as an extra option. The
	 * camera writes its full photo into a freshly created temp file, and every call replaces
	 * mCameraIntentFileUri with a new file.
	 */
	public void openImageIntent() {
		//Create an image file
		try {
			mCameraIntentFileUri = createImageFile();
		} catch (IOException ignore) {}
		// If the temp file could not be created, no chooser is opened and the click has no effect.
		if (mCameraIntentFileUri != null) {
			// Gallery and camera.
			final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraIntentFileUri);

			// Chooser of filesystem options.
			final Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);

			// Add the camera options.
			chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});

			// The chooser is started only when something can handle it; otherwise nothing happens.
			if (chooserIntent.resolveActivity(getActivity().getPackageManager()) != null) {
				startActivityForResult(chooserIntent, RESULT_GET_PICTURE);
			}
		}
	}

	/**
	 * Deletes the camera output file if present; mCameraIntentFileUri must already be set.
	 */
	private void deleteCameraIntentFile() {
		File f = new File(mCameraIntentFileUri.getPath());
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * A gallery pick returns its content URI in data; a camera capture with EXTRA_OUTPUT returns
	 * no URI, so the pre-created file is used instead, but only on RESULT_OK. The file already
	 * exists from createImageFile even when the camera is cancelled, so the result code is what
	 * separates a real photo.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == RESULT_GET_PICTURE) {
			Uri imageUri = null;
			if (data != null) {
				if (data.getData() != null) {
					imageUri = data.getData();
				} else {
					if (resultCode == Activity.RESULT_OK) {
						imageUri = mCameraIntentFileUri;
					}
				}
			} else {
				if (new File(mCameraIntentFileUri.getPath()).exists() && resultCode == Activity.RESULT_OK) {
					imageUri = mCameraIntentFileUri;
				}
			}

			if (imageUri != null) {
				try {
					mReceivedImageUri = imageUri;

					// The resize goes into a second new temp file, so the received image is never
					// overwritten.
					mResizedImageUri = createImageFile();
					resizeImageFile(mReceivedImageUri, mResizedImageUri);
					showPhotoPreview(mResizedImageUri);
				} catch (IOException ex) {
					// No resized copy: the photo check in validateData fails again.
					mResizedImageUri = null;
					hidePhotoPreview();
				}
			} else {
				// A cancelled or empty pick also clears any earlier photo, so the form needs a new
				// one before sending.
				mResizedImageUri = null;
				mReceivedImageUri = null;
				hidePhotoPreview();
			}
		}

	}

	/**
	 * Loads the image straight from the URI into the preview.
	 */
	private void showPhotoPreview(Uri imageUri) {
		takePhotoPreview.setVisibility(View.VISIBLE);
		takePhotoPreview.setImageURI(imageUri);
	}

	private void hidePhotoPreview() {
		takePhotoPreview.setVisibility(View.GONE);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Enables the action bar's up arrow and turns off its custom view while this form is
		// shown.
		super.onActivityCreated(savedInstanceState);
		
		((RERBaseActivity) getActivity()).getActionBar().setDisplayHomeAsUpEnabled(true);
		((RERBaseActivity) getActivity()).getActionBar().setDisplayShowCustomEnabled(false);
	}

	/**
	 * Requires the host to be RERMainAcitivity; it opens the MyRER page and syncs the global menu
	 * selection to match.
	 */
	private void close() {
		((RERMainAcitivity) getActivity()).openPage(Constants.PAGE_ID.MyRER);
		
		//Mise à jour la selection du menu
		Globals.menu.setSelectedPageId(Constants.PAGE_ID.MyRER);
	}

	@Override
	public boolean onBackPressed() {
		close();
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Records a page view each time the fragment starts.
		TrackerHelper.trackPage(getActivity(), "formulaire_proprete");
	}
	
	//----------------------------------------------------------------------------------------------
	private View.OnTouchListener onTouchNonKeyboardView = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			return false;
		}
	};
	
	// ---------------------------------------------------------------------------------------------
	private View.OnClickListener takePhotoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Log clic
			TrackerHelper.trackEvent(getActivity(), "formulaire_proprete_clic_photo");

			//Camera permission
			int permissionStatus = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
			if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSIONS_CODE);
			} else {
				openImageIntent();
			}
		}
	};

	//----------------------------------------------------------------------------------------------	
	private View.OnClickListener sendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Log clic
			TrackerHelper.trackEvent(getActivity(), "formulaire_proprete_clic_envoyer");
			
			//Click on "send"
			if (!validateData()) {
				//Not validated
				return;
			}
			
			Date date = new Date();

			// Joins the four boxes in order. Example: "1", "2", "3", "4" gives "1234".
			String trainNumber = number1.getText().toString() + number2.getText().toString() + 
					number3.getText().toString() + number4.getText().toString();
			
			// Validation ensured a checked button, so this lookup finds a view and its label
			// becomes the nature text.
			RadioButton button = layoutView.findViewById(natureRadioGroup.getCheckedRadioButtonId());
			String natureValue = button.getText().toString();
	
			String directionValue = "";
			// Position 0 is the placeholder entry, sent as an empty direction.
			if (directionSpinner.getSelectedItemPosition() > 0) {
				directionValue = (String) directionSpinner.getSelectedItem();
			}

			String stationValue = "";
			// The station spinner has no placeholder and selects its first stop by default;
			// selectedStop is null only when the stop list is empty. The mailed name uses
			// getLocalizedName, while the list shows the "pretty" name.
			Stop selectedStop = (Stop) stationSpinner.getSelectedItem();
			if (selectedStop != null) {
				stationValue = selectedStop.getLocalizedName();
			}
			
			String descriptionValue = descriptionEditText.getText().toString();
			
			// The body gets time and date, while the subject gets only the "HH:mm" time.
			SimpleDateFormat df = new SimpleDateFormat("HH:mm dd/MM/yyyy");
			String formattedDate = df.format(date);
			df = new java.text.SimpleDateFormat("HH:mm");
			String smartFormattedDate = df.format(date);

			final String fullMessage = 
										getString(R.string.clean_email_text,
										trainNumber, 
										natureValue, 
										directionValue,
										stationValue,
										descriptionValue,
										formattedDate);

			//Set subject
			String subject = getString(R.string.clean_email_header, natureValue, trainNumber, smartFormattedDate);

			String emailAddress = getString(R.string.clean_email_address);
			// ACTION_SENDTO with a bare "mailto:" limits the handlers to email apps; the recipient
			// goes in EXTRA_EMAIL.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			emailIntent.setData(Uri.parse("mailto:"));
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, fullMessage);

			// Validation already requires the resized image, so the attachment is always added
			// once sending gets this far.
			if (mResizedImageUri != null) {
				emailIntent.putExtra(Intent.EXTRA_STREAM, mResizedImageUri);
			}

			// The confirmation flag is set only when a mail app exists; otherwise a "not found"
			// toast is shown and nothing is launched.
			if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
				hasSentEmailRequest = true;
				startActivity(emailIntent);
			} else {
				showCustomToast(getString(R.string.clean_email_not_found));
			}
		}
	};
	
	private View.OnClickListener onTrainNumberInfoClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Show the train number help popup
			TrackerHelper.trackEvent(getActivity(), "formulaire_proprete_clic_aide");
			// Shows the train-number help dialog through the fragment manager.
			new TrainNumberDialog().show(getFragmentManager(), "TrainNumberPopup");
		}
	};
	
	//----------------------------------------------------------------------------------------------
    private class StopAdapter extends BaseAdapter {

        private LayoutInflater inflator;
        private List<Stop> stops;

        public StopAdapter (Context context) {

            // Collections.sort reorders the list returned by DataController in place.
            stops = DataController.getSharedInstance().getAllStops();
            Collections.sort(stops, new Comparator<Stop>() {
                @Override
                public int compare(Stop o1, Stop o2) {

                    return o1.getLocalizedNamePretty().compareToIgnoreCase(o2.getLocalizedNamePretty());
                }
            });

            inflator = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return stops.size();
        }

        @Override
        public Object getItem(int which) {
            return stops.get(which);
        }

        @Override
        public long getItemId(int which) {
            // Every item reports id 0; nothing in this form reads item ids.
            return 0;
        }

        @Override
        public View getView(int which, View convertView, ViewGroup parent) {

            // New rows inflate the layout once and store a holder in the tag; recycled rows reuse
            // that holder to skip repeated findViewById calls.
            if (convertView == null) {

                convertView = inflator.inflate(R.layout.spinner_dropdown, parent,false);
                TextView textView = convertView.findViewById(R.id.spinner_text);

                ViewHolder viewHolder = new ViewHolder(textView);
                convertView.setTag(viewHolder);
            }

            String name = stops.get(which).getLocalizedNamePretty();
            ViewHolder viewHolder = (ViewHolder)convertView.getTag();
            viewHolder.textView.setText(name);

            return convertView;
        }

        private class ViewHolder {

            TextView textView;

            public ViewHolder(TextView textView) {
                this.textView = textView;
            }
        }
    }

}
