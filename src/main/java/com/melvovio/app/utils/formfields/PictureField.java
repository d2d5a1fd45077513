/*
 * Form field that lets the user attach one photo, shot with the camera or picked from the gallery,
 * stored as a PNG whose path under external storage comes from the field id. A tap opens a choice
 * dialog; the camera and gallery routes check runtime permissions, register this field as the
 * FormFragment's permission callback, then start an external activity on the hosting activity.
 * Validation, the delete option and the upload all test whether that file exists, so the file on
 * disk holds the field's state. getJSONString uploads the file and puts the server's reply in as
 * the field value.
 */
package com.melvovio.app.utils.formfields;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.modules.forms.FormFragment;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.ChoiceDialog;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.PrefsHelper;

import java.io.File;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureField extends FormField implements View.OnClickListener {
	
	private DataRow fieldData;
	private Fragment fragment;

	private TextView label;
	private ImageView imageView;
	
	private Bitmap bitmap;

	public PictureField(Fragment fragment, DataRow fieldData, Bundle data) {
		super(fragment.getContext());
		this.fragment = fragment;
		this.fieldData = fieldData;
		// Subclasses set the inherited error colour; here red marks a required picture that is
		// still missing.
		errorColor = Color.RED;
		View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_form_image_field, this, true);
		label = (TextView) v.findViewById(R.id.tv_label);
		label.setText(fieldData.getString("label"));
		label.setVisibility(View.VISIBLE);
		imageView = (ImageView) v.findViewById(R.id.iv_image_field);
		imageView.setImageResource(R.drawable.form_picture);
		imageView.setOnClickListener(this);
	}

	@Override
	public boolean isValid() {
		// Only a required flag of exactly "yes" demands the file; any other value, or none, counts
		// as valid.
		if(fieldData.getStringOrDefault("required", "").equals("yes")){
			File f = new File(getPath());
			return f.exists();
		}
		
		return true;
	}

	@Override
	public void updateErrorColor() {
		if (!isValid()) {
			label.setTextColor(errorColor);
		} else {
			label.setTextColor(Color.BLACK);
		}
	}

	@Override
	public String getJSONString() {
		JSONObject json = new JSONObject();
		try {
			json.put("formfieldid", fieldData.getString("id"));
			// uploadPhoto returns an empty string when there is no file, the response body on
			// success and null on failure; org.json drops the key for a null value, so a failed
			// upload leaves "value" out. The upload runs on the calling thread, so this call
			// blocks until it ends.
			json.put("value", uploadPhoto());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}

	@Override
	public void onClick(View v) {
		// The delete option is offered only while the image file exists.
		new ChoiceDialog(getContext()).setFirstOption("form_action_take_picture", new Runnable() {

			@Override
			public void run() {
				PictureField.this.takePicture();
			}
		}).setCameraOption("form_action_open_gallery", new Runnable() {
			
			@Override
			public void run() {
				PictureField.this.openGallery();
			}
		}).setShowThird(new File(getPath()).exists())
		.setThirdOption("form_action_delete", new Runnable() {

			@Override
			public void run() {
				deleteImage();
			}
		}).show();
	}

	private void takePicture(){
		// The exact-class test skips subclasses of FormFragment, so only a plain FormFragment
		// routes permission results back to this field.
		if (fragment.getClass() == FormFragment.class) {
			((FormFragment) fragment).permissionCallback = this;
		}
		
		if(AppUtils.hasPermission(getContext(), "CAMERA")){
			launchCamera();
		} else{
			int cameraPermission = ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.CAMERA);
			int readExternalStorage = ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
			int writeExternalStorage = ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// If any of the three is missing, all three are requested together and the camera is
			// not started in this call.
			if(cameraPermission != PackageManager.PERMISSION_GRANTED || readExternalStorage != PackageManager.PERMISSION_GRANTED
					    || writeExternalStorage != PackageManager.PERMISSION_GRANTED){
				ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE}, 64);
			} else{
				launchCamera();
			}
		}
	}
	
	private void openGallery(){
		if (fragment.getClass() == FormFragment.class) {
			((FormFragment) fragment).permissionCallback = this;
		}
		
		// Holding the camera permission also opens the gallery directly.
		if(AppUtils.hasPermission(getContext(), "CAMERA")){
			launchGallery();
		} else{
			int cameraPermission = ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.CAMERA);
			int readExternalStorage = ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
			int writeExternalStorage = ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// Only read access to storage is checked before picking an existing image.
			if(readExternalStorage != PackageManager.PERMISSION_GRANTED){
				ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 65);
			} else{
				launchGallery();
			}
		}
	}

    public void launchCamera() {
		// The flag is set before the external camera app takes the foreground.
		PrefsHelper.LoginCredentialStore.setSkipNextLogout(fragment.getContext(), true);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        File f = new File(getPath());
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", f);
        } else {
            uri = Uri.fromFile(f);
        }
        // The camera writes the full image straight to getPath, where isValid, deleteImage and
        // uploadPhoto look for it.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Started on the activity rather than the fragment, so the result with request code 0 goes
        // to the activity's onActivityResult.
        fragment.getActivity().startActivityForResult(intent, 0);
    }
    
    public void launchGallery(){
		PrefsHelper.LoginCredentialStore.setSkipNextLogout(fragment.getContext(), true);
    	Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 1 tells the gallery result apart from the camera's 0.
        fragment.getActivity().startActivityForResult(i, 1);
    }
	
	private void deleteImage(){
		File f = new File(getPath());
		if(f.exists()){
			f.delete();
		}
		// Deleting the file hides the delete option the next time the dialog opens.
		bitmap = null;
		imageView.setImageResource(R.drawable.form_picture);
	}
	
	private String getPath(){
		// One file per field id: id "42" maps to <external storage>/AppData/form42.png, so fields
		// sharing an id share a file.
		return Environment.getExternalStorageDirectory() + "/AppData/form" + fieldData.getString("id") + ".png";
	}
	
	private String uploadPhoto(){
		String result = null;
		File f = new File(getPath());
		
		if(!f.exists()){
			result = "";
		} else {	
			try {
				HttpPost httpPost = new HttpPost(getContext().getString(R.string.photo_upload_url));
	
				MultipartEntity entity = new MultipartEntity();
				entity.addPart("file", new FileBody(f));
	
				httpPost.setEntity(entity);
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					result = EntityUtils.toString(client.execute(httpPost).getEntity());
				} finally {
					// Shutting down the connection manager in finally releases the connection even
					// when execute or reading the body throws.
					client.getConnectionManager().shutdown();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return result;
	}
}
