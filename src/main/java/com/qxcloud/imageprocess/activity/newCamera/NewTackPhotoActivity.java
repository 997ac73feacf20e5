/*
 * Runs the system camera for one photo. The photo is written into a new temporary file in the
 * app's external pictures folder, which is handed to the camera as a FileProvider content URI.
 * onCreate creates the file and starts the camera. onActivityResult keeps the file only if the
 * camera reported success and actually wrote bytes, and deletes it otherwise.
 */
package com.qxcloud.imageprocess.activity.newCamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.qxcloud.imageprocess.utils.Logger;

import java.io.File;

/**
 * Takes one photo through the system camera; finishes RESULT_OK with "PATH", the photo's absolute path,
 * or RESULT_CANCELED with no data.
 */
public class NewTackPhotoActivity extends Activity {
    private static final int REQUEST_CAPTURE = 1;
    private File mPhotoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // createTempFile makes an empty file under a unique name, so a length of zero later
            // means the camera wrote nothing.
            mPhotoFile = File.createTempFile("IMG_", ".jpg", dir);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The authority is the package name plus ".fileprovider", for example
            // "com.android.its.student.fileprovider".
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mPhotoFile));
            // Without write permission on the URI, the camera app could not store the photo into
            // the file.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (Exception e) {
            Logger.e("camera: " + e);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        // A camera may report RESULT_OK without writing, so an empty file counts as a cancel.
        if (resultCode == RESULT_OK && mPhotoFile.length() > 0) {
            setResult(RESULT_OK, new Intent().putExtra("PATH", mPhotoFile.getAbsolutePath()));
        } else {
            // Removes the unused temporary file so that failed attempts leave nothing behind.
            mPhotoFile.delete();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
