package com.obradex.talkingpen.corp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

/**
 * Starts CropImageActivity on an image: Crop.of(source, destination).asSquare().start(fragment).
 * The result comes back to the fragment's onActivityResult with REQUEST_CROP, and the cropped
 * JPEG is at the destination Uri.
 */
public class Crop {
    /**
     * Callers match this in onActivityResult, so it must not clash with the fragment's other
     * request codes.
     */
    public static final int REQUEST_CROP = 2;

    /**
     * Read back by CropImageActivity. If either is missing or not positive, the whole image is
     * kept.
     */
    static final String EXTRA_ASPECT_X = "aspect_x";
    static final String EXTRA_ASPECT_Y = "aspect_y";

    private final Intent cropIntent;

    private Crop(Uri source, Uri destination) {
        cropIntent = new Intent();
        cropIntent.setData(source);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
    }

    public static Crop of(Uri source, Uri destination) {
        return new Crop(source, destination);
    }

    /**
     * Crops the largest centred square.
     */
    public Crop asSquare() {
        cropIntent.putExtra(EXTRA_ASPECT_X, 1);
        cropIntent.putExtra(EXTRA_ASPECT_Y, 1);
        return this;
    }

    public void start(Fragment fragment) {
        fragment.startActivityForResult(getIntent(fragment.requireContext()), REQUEST_CROP);
    }

    private Intent getIntent(Context context) {
        // The same intent is reused, so every extra set before start() goes to the activity.
        cropIntent.setClass(context, CropImageActivity.class);
        return cropIntent;
    }
}
