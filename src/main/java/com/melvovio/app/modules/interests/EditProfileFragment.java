/*
 * Lets the user edit a stored profile and its picture, then submits the changes through
 * PushRegistrar. onActivityCreated binds and localizes the views once, and populateFields fills
 * them from the user record loaded by LoginChecker. Tapping the picture opens a picker whose
 * choices depend on whether a picture exists. The camera and gallery paths check permissions,
 * start an external activity, and then in onActivityResult resize the returned image into one PNG
 * file named by imagePath and preview it. save checks the email, sends every field plus that file,
 * and shows a blocking progress dialog until onSuccess or onError is called back.
 */
package com.melvovio.app.modules.interests;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.pushregistration.PushRegistrar;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class EditProfileFragment extends BaseFragment implements View.OnClickListener, PushRegistrar.RegistrationCallback {

    /**
     * Request codes for the external camera and gallery activities, matched in onActivityResult,
     * so they must stay distinct.
     */
    private final int CAMERA_REQUEST = 0;
    private final int GALLERY_REQUEST = 1;

    /**
     * Codes for the runtime permission requests, matched in onRequestPermissionsResult to decide
     * which launcher runs after a grant.
     */
    private final int GALLERY_PERMISSION_REQUEST = 64;
    private final int CAMERA_PERMISSION_REQUEST = 65;

    /**
     * Item id of the save action added in onCreateOptionsMenu and compared in
     * onOptionsItemSelected.
     */
    private final int SAVE_ACTION_ID = 769;

    /**
     * Rebuilt on every showImageOptions call, and the dialog listener looks choices up in it by
     * position, so it must be the array the dialog shows.
     */
    private CharSequence[] pickerOptions;

    private EditText firstNameField;
    private EditText nameField;
    private EditText functionField;
    private EditText companyField;
    private EditText emailField;
    private EditText phoneField;
    private EditText descriptionField;
    private EditText countryField;
    private TextView initialLabel;

    private ImageView pictureView;

    /**
     * Loaded in populateFields and read by the picker, removeImage, getImageFilePath and save, so
     * those rely on populateFields having run first.
     */
    private DataRow userPrefs;

    /**
     * Set lazily by getImageFilePath and carried through saved instance state, so a camera result
     * written to this path is still found after the fragment is recreated.
     */
    private String imagePath;

    /**
     * True from onSaveInstanceState until the next onResume, and onDestroyView keeps the image
     * file while it is true.
     */
    private boolean instanceStateSaved;

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        // Restores the earlier path so the camera output and the later cleanup both refer to the
        // same file.
        if (savedInstanceState != null)
            imagePath = savedInstanceState.getString("imagePath");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imagePath", imagePath);
        instanceStateSaved = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on resume so that a later destruction without a state save deletes the picture
        // file.
        instanceStateSaved = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The save action is built in code rather than from a menu resource, so its title can come
        // from Localization, and it is always shown as an action.
        menu.add(Menu.NONE, SAVE_ACTION_ID, Menu.NONE, Localization.getLocalizedValue(getActivity(), "profile_action_save")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused, and on reuse it is detached from its old parent
        // first, because Android throws if a view that already has a parent is added to another.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        } else {
            viewRecreated = true;
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case SAVE_ACTION_ID:
                save();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Binding, localizing and filling the fields run only on first creation, so a reused view
        // keeps whatever text the user has already typed.
        if (!viewRecreated) {
            initialLabel = (TextView) getView().findViewById(R.id.initial);
            pictureView = (ImageView) getView().findViewById(R.id.image);

            Localization.applyTextById(getView(), R.id.edit, "inbox_action_edit");
            ViewStyler.applyLabels(getView().findViewById(R.id.picture), new String[]{Localization.getLocalizedValue(getContext(), "profile_label_edit_profile_picture")});

            firstNameField = (EditText) getView().findViewById(R.id.et_firstname);
            nameField = (EditText) getView().findViewById(R.id.et_name);
            functionField = (EditText) getView().findViewById(R.id.et_function);
            companyField = (EditText) getView().findViewById(R.id.et_company);
            descriptionField = (EditText) getView().findViewById(R.id.et_description);
            countryField = (EditText) getView().findViewById(R.id.et_country);
            emailField = (EditText) getView().findViewById(R.id.et_email);
            phoneField = (EditText) getView().findViewById(R.id.et_phone);

            Localization.applyHint(firstNameField, "profile_placeholder_firstname");
            Localization.applyHint(nameField, "profile_placeholder_lastname");
            Localization.applyHint(functionField, "profile_placeholder_function");
            Localization.applyHint(companyField, "profile_placeholder_company");
            Localization.applyHint(descriptionField, "profile_placeholder_description");
            Localization.applyHint(countryField, "profile_placeholder_country");
            Localization.applyHint(emailField, "profile_placeholder_email");
            Localization.applyHint(phoneField, "profile_placeholder_phone");

            Localization.applyTextById(rootView, R.id.lbl_firstname, "profile_label_firstname");
            Localization.applyTextById(rootView, R.id.lbl_name, "profile_label_lastname");
            Localization.applyTextById(rootView, R.id.lbl_function, "profile_lable_function");
            Localization.applyTextById(rootView, R.id.lbl_company, "profile_lable_company");
            Localization.applyTextById(rootView, R.id.lbl_country, "profile_lable_country");
            Localization.applyTextById(rootView, R.id.lbl_phone, "profile_label_phone");
            Localization.applyTextById(rootView, R.id.lbl_email, "profile_lable_email");

            // The picture container is the only view wired to onClick, which opens the image
            // options.
            getView().findViewById(R.id.picture).setOnClickListener(this);

            populateFields();
        }
    }

    private void populateFields() {
        getArguments();

        // The user record supplies every field, and the phone field reads the key "phonenr".
        userPrefs = LoginChecker.loadUserPrefs(getContext());

        // With an "imageurl" key the picture is loaded from that value; otherwise the image view
        // is hidden and initials built from firstname and name are shown in its place.
        if (userPrefs.has("imageurl")) {
            ImageLoader imageLoader = new ImageLoader(getActivity());
            imageLoader.displayImage(userPrefs.get("imageurl"), pictureView);
        } else {
            pictureView.setVisibility(View.GONE);

            initialLabel.setVisibility(View.VISIBLE);
            initialLabel.setText(TextHelper.getInitials(new String[]{userPrefs.get("firstname"), userPrefs.get("name")}));
        }

        firstNameField.setText(userPrefs.get("firstname"));
        nameField.setText(userPrefs.get("name"));
        functionField.setText(userPrefs.get("function"));
        companyField.setText(userPrefs.get("company"));
        descriptionField.setText(userPrefs.get("description"));
        countryField.setText(userPrefs.get("country"));
        emailField.setText(userPrefs.get("email"));
        phoneField.setText(userPrefs.get("phonenr"));
    }

    @Override
    public void onClick(View v) {
        // Only the picture container is handled, and clicks from any other id are ignored.
        switch (v.getId()) {
            case R.id.picture:
                showImageOptions();
                break;
        }
    }



    private void showImageOptions() {
        final String takePictureLabel = Localization.getLocalizedValue(getActivity(), "profile_action_take_picture");
        final String galleryLabel = Localization.getLocalizedValue(getActivity(), "profile_action_open_gallery");
        final String deleteLabel = Localization.getLocalizedValue(getActivity(), "profile_action_delete");

        // Delete is offered only when a picture exists, either as a stored "imageurl" key or as a
        // local file at getImageFilePath, and the gallery only when the resource flag allows it.
        // With no picture and the flag false, just the take-picture choice is shown. Calling
        // getImageFilePath here may also create the path and its directory.
        if (userPrefs.has("imageurl") || new File(getImageFilePath()).exists()) {
            if (getResources().getBoolean(R.bool.allow_import_from_camera_roll))
                pickerOptions = new CharSequence[]{takePictureLabel, galleryLabel, deleteLabel};
            else
                pickerOptions = new CharSequence[]{takePictureLabel, deleteLabel};
        } else {
            if (getResources().getBoolean(R.bool.allow_import_from_camera_roll))
                pickerOptions = new CharSequence[]{takePictureLabel, galleryLabel};
            else
                pickerOptions = new CharSequence[]{takePictureLabel};
        }

        new AlertDialog.Builder(getActivity()).setItems(pickerOptions, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The choice is matched by its label text rather than its index because the array
                // layout varies; if two labels localize to the same text, the earlier branch wins.
                String choice = (String) pickerOptions[which];

                if (choice.equals(takePictureLabel)) {
                    requestCameraAndCapture();
                } else if (choice.equals(galleryLabel)) {
                    requestGalleryPermissionAndPick();
                } else if (choice.equals(deleteLabel)) {
                    removeImage();
                }
            }
        }).show();
    }

    private void launchGallery() {
        // Sets the skip-next-logout flag before control passes to the external picker app.
        PrefsHelper.LoginCredentialStore.setSkipNextLogout(getContext(), true);

        // ACTION_PICK on external images returns the chosen item's URI in the result intent, which
        // processGalleryImage resolves to a file path.
        Intent attachImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        attachImageIntent.setType("image/*");
        getActivity().startActivityForResult(attachImageIntent, GALLERY_REQUEST);
    }

    private void launchCamera() {
        File file = new File(getImageFilePath());

        Uri fileUri = 24 <= Build.VERSION.SDK_INT ? FileProvider.getUriForFile(getContext(), getContext().getPackageName() +
                ".fileprovider", file) : Uri.fromFile(file);

        PrefsHelper.LoginCredentialStore.setSkipNextLogout(getContext(), true);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // The grant flags let the camera app write to and read from the content URI it receives.
        takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        getActivity().startActivityForResult(takePictureIntent, CAMERA_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each launcher runs only when the matching request returns a first result that is
        // granted, which here is CAMERA for both requests. An empty result array, as when the
        // request is interrupted, launches nothing.
        if (requestCode == CAMERA_PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        }

        if (requestCode == GALLERY_PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchGallery();
        }
    }

    private void requestCameraAndCapture() {
        // When AppUtils reports the "CAMERA" permission, the camera starts at once. Otherwise the
        // camera, read-storage and write-storage permissions are checked, and if any is missing
        // all three are requested together. The launch then waits for onRequestPermissionsResult
        // with CAMERA_PERMISSION_REQUEST.
        if (!AppUtils.hasPermission(getContext(), "CAMERA")) {

            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        CAMERA_PERMISSION_REQUEST);
            } else {
                launchCamera();
            }
        } else {
            launchCamera();
        }
    }

    private void requestGalleryPermissionAndPick() {
        // Uses the same "CAMERA" check and the same three permissions as the camera path, and
        // differs only in the request code and the launcher.
        if (!AppUtils.hasPermission(getContext(), "CAMERA")) {

            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        GALLERY_PERMISSION_REQUEST);
            } else {
                launchGallery();
            }
        } else {
            launchGallery();
        }

    }

    private void removeImage() {
        // Stores an empty "imageurl" in memory rather than removing the key, so save later sends
        // an empty URL through getOrDefault.
        userPrefs.values.put("imageurl", "");
        pictureView.setVisibility(View.GONE);
        initialLabel.setVisibility(View.VISIBLE);

        String firstname = userPrefs.get("firstname");
        String lastname = userPrefs.get("name");

        // Joins the two names, trims the result and splits it on runs of spaces, then takes the
        // first letter of the first two parts. For example "anna" and "de vries" give "anna de
        // vries", which splits into ["anna","de","vries"] and yields "AD". Two empty names give
        // [""], and Math.min turns that into an empty label.
        String[] names = (firstname + " " + lastname).trim().split(" +");

        String firstCharacters = names[0].substring(0, Math.min(1, names[0].length())) + (names.length > 1 ? names[1].substring(0, 1) : "");

        initialLabel.setText(firstCharacters.toUpperCase(Locale.getDefault()));

        // Deleting the local file also stops showImageOptions from counting it as an existing
        // picture.
        File file = new File(getImageFilePath());

        if (file.exists()) {
            file.delete();
        }
    }

    private String getImageFilePath() {
        // The name is built once and then reused: external storage + "/images/attendee_" + the
        // user id + the current millis + ".png". For example, id "42" at millis 1000 gives
        // attendee_421000.png. mkdirs makes sure the directory exists before the camera writes
        // into it.
        if (imagePath == null) {
            imagePath = Environment.getExternalStorageDirectory() + "/images/attendee_" + userPrefs.get("id") + System.currentTimeMillis() + ".png";

            new File(Environment.getExternalStorageDirectory() + "/images").mkdirs();
        }

        return imagePath;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancel, are ignored, so the current preview and
        // file stay as they were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CAMERA_REQUEST:
                    processCameraImage();
                    break;

                case GALLERY_REQUEST:
                    processGalleryImage(data);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The imagePath parameter shadows the field. When ImageUtil saves the resized image, the
     * output file is decoded and previewed and true is returned; when it fails, nothing is shown
     * and false is returned.
     */
    private boolean resizeImage(String imagePath, String outputPath, Bitmap.CompressFormat format, int quality, float width, float height) {
        if (ImageUtil.resizeAndSave(imagePath, outputPath, format, quality, width, height)) {
            Bitmap bmp = BitmapFactory.decodeFile(outputPath, new BitmapFactory.Options());

            showPreview(bmp);

            return true;
        }

        return false;
    }

    private void processCameraImage() {
        try {
            // The capture is resized in place, since input and output are the same file, and saved
            // as PNG with 800 width and height arguments. A false result or any exception falls
            // through to the error toast.
            if (resizeImage(getImageFilePath(), getImageFilePath(), Bitmap.CompressFormat.PNG, 100, 800, 800))
                return;
        } catch (Exception e) {
            Log.e("TC: EditProfile", "Error while processing camera image : " + e.getMessage());
        }

        Toast.makeText(getActivity(), Localization.getLocalizedValue(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
    }

    private void processGalleryImage(Intent data) {
        Uri selectedImageUri;
        String mImagePath;

        // The path is resolved in two tries. First the DATA column of the picked URI is read; if
        // that is blank, the image is copied into the media store through toContentUri and the new
        // URI is queried. If both fail, a toast is shown and the method stops.
        selectedImageUri = data.getData();
        mImagePath = getRealPathFromUri(selectedImageUri);

        if (TextHelper.isBlank(mImagePath)) {
            Uri contentUri = toContentUri(getContext().getApplicationContext(), selectedImageUri);

            mImagePath = getRealPathFromUri(contentUri);

            if (TextHelper.isBlank(mImagePath)) {
                Toast.makeText(getActivity(), Localization.getLocalizedValue(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();

                return;
            }
        }

        try {
            // The gallery image is resized into the fragment's own file, so the picked original is
            // only read, and save uploads the same file the camera path would.
            if (resizeImage(mImagePath, getImageFilePath(), Bitmap.CompressFormat.PNG, 100, 800, 800))
                return;
        } catch (Exception e) {
            Log.e("TC: EditProfile", "Error while processing gallery image : " + e.getMessage());
        }

        Toast.makeText(getActivity(), Localization.getLocalizedValue(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
    }

    private String getRealPathFromUri(Uri contentURI) {
        // Returns "" when the URI is null, the query gives no cursor, or the cursor has no rows;
        // otherwise it returns the DATA column of the first row.
        String filePath = "";

        if (contentURI == null)
            return filePath;

        String[] projection = new String[]{MediaStore.Images.ImageColumns.DATA};
        Cursor cursor = getActivity().getContentResolver().query(contentURI, projection, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(projection[0]);
                filePath = cursor.getString(columnIndex);
            }

            cursor.close();
        }

        return filePath;
    }

    // Copies the picked image into the media store so that a resolvable content URI is obtained
    public static Uri toContentUri(Context context, Uri originalUri) {
        // Stays null when the URI has no authority, the stream cannot be opened, or the bytes do
        // not decode to a bitmap. Only FileNotFoundException is caught, and the stream is closed
        // in finally on every path.
        Uri contentUri = null;

        if (originalUri.getAuthority() != null) {
            InputStream is = null;

            try {
                is = context.getContentResolver().openInputStream(originalUri);

                Bitmap bm = BitmapFactory.decodeStream(is);
                if (bm != null)
                    contentUri = insertBitmap(context, bm);
            } catch (FileNotFoundException e) {
                Log.e("TC: Edit Profile", "Error while getting image URI : " + e.getMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e("TC: Edit Profile", "Error while getting image URI : " + e.getMessage());
                    }
                }
            }
        }

        return contentUri;
    }

    /**
     * MediaStore.Images.Media.insertImage saves the bitmap under the title "Title" and returns its
     * URI as a string, or null if the insert fails, and that null is passed on as a null Uri.
     */
    public static Uri insertBitmap(Context context, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Title", null);

        return path != null ? Uri.parse(path) : null;
    }


    /**
     * Shows the new picture and hides the initials, the reverse of what removeImage does.
     */
    private void showPreview(Bitmap bitmap) {
        pictureView.setImageBitmap(bitmap);
        pictureView.setVisibility(View.VISIBLE);

        initialLabel.setVisibility(View.GONE);
    }

    private void save() {
        // An empty email is accepted. A non-empty one must contain a match of the EMAIL_ADDRESS
        // pattern, and because find is used, a match anywhere in the text is enough.
        if (emailField.getText() != null) {
            String email = emailField.getText().toString();

            if (email.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(email).find()) {
                Toast.makeText(getContext(), Localization.getLocalizedValue(getContext(), "general_alert_message_provide_valid_email"), Toast.LENGTH_SHORT).show();

                return;
            }
        }

        // Passes this fragment as the callback, so onSuccess or onError ends the flow. Along with
        // the fields it sends the stored imageurl ("" when absent or removed) and the local image
        // file, which may not exist if no new picture was taken.
        PushRegistrar.updateProfile(this, getActivity(), userPrefs.get("id"), userPrefs.get("eventid"), firstNameField.getText().toString(), nameField.getText().toString(), companyField.getText().toString(), functionField.getText().toString(), emailField.getText().toString(), phoneField.getText().toString(), descriptionField.getText().toString(), countryField.getText().toString(), userPrefs.getOrDefault("imageurl", ""), new File(getImageFilePath()));

        // The dialog cannot be cancelled, so the screen stays blocked until one of the callbacks
        // dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(Localization.getLocalizedValue(getActivity(), "general_alert_message_loading"));
        progressDialog.setCancelable(false);
        progressDialog.show();

        AnalyticsTracker.instance.trackAction("saveprofile", "registrant", userPrefs.get("id"));
    }

    @Override
    public void onSuccess() {
        // The dialog is dismissed only if it is showing, and the host activity is finished only
        // while the fragment is still attached.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        if (getActivity() != null)
            getActivity().finish();
    }

    @Override
    public void onError() {
        // The screen stays open with the entered values so the user can try saving again.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        Toast.makeText(getActivity(), Localization.getLocalizedValue(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Deletes the local picture when the view is destroyed for good. It is kept after a state
        // save so the restored imagePath still points to an existing file. Calling
        // getImageFilePath here builds the path and its directory if they were not made yet.
        File file = new File(getImageFilePath());

        if (!instanceStateSaved && file.exists()) {
            file.delete();
        }
    }

}
