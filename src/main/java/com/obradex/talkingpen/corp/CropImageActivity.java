/*
 * Everything runs inside onCreate, which reads the request from the intent, decodes a downsampled
 * bitmap, cuts the centred region, writes JPEG, sets the result and finishes. decode reads the
 * source twice, once for its size and once for the pixels. Both streams are opened through
 * openInput, and the output through openOutput, so file and content Uris take the same path.
 */
package com.obradex.talkingpen.corp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the image of the intent's data Uri to the centred region of the asked aspect (the whole
 * image when none is asked), writes it as JPEG to the EXTRA_OUTPUT Uri and finishes with
 * RESULT_OK, or RESULT_CANCELED when the image cannot be read or written. No screen of its own.
 */
public class CropImageActivity extends Activity {
    /**
     * Longest side the source is decoded at, to keep camera photos within memory.
     */
    private static final int MAX_DECODE_SIZE = 2048;
    private static final int JPEG_QUALITY = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getData();
        Uri destination = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // 0 is the default when no aspect was asked, and cropCentre then keeps the whole bitmap.
        int aspectX = intent.getIntExtra(Crop.EXTRA_ASPECT_X, 0);
        int aspectY = intent.getIntExtra(Crop.EXTRA_ASPECT_Y, 0);

        // ok only turns true when compress reports success, so every other path ends in
        // RESULT_CANCELED.
        boolean ok = false;
        if (source != null && destination != null) {
            try {
                Bitmap bitmap = decode(source);
                if (bitmap == null) {
                    Log.e("Cannot decode image: " + source);
                } else {
                    Bitmap cropped = cropCentre(bitmap, aspectX, aspectY);
                    // try-with-resources closes the output even when compress fails; an
                    // IOException from close is caught below and also cancels.
                    try (OutputStream out = openOutput(destination)) {
                        ok = cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                    }
                }
            } catch (IOException | SecurityException e) {
                Log.e("Cannot crop " + source + " to " + destination, e);
            }
        } else {
            Log.e("Crop needs a source and a destination");
        }

        if (ok) {
            setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, destination));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Bitmap decode(Uri source) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight and consumes the stream, hence the
        // second openInput below.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = openInput(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Sampling halves until the longest side fits: 4000x3000 gives 4000/1 > 2048, then 4000/2
        // = 2000, so inSampleSize 2 decodes about 2000x1500.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_DECODE_SIZE) {
            options.inSampleSize *= 2;
        }
        try (InputStream in = openInput(source)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * The largest centred region with the aspect aspectX:aspectY; the whole bitmap without one.
     */
    private static Bitmap cropCentre(Bitmap bitmap, int aspectX, int aspectY) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (aspectX <= 0 || aspectY <= 0) {
            return bitmap;
        }
        int cropWidth = width;
        // The product is taken in long before dividing so large sides cannot overflow int. For
        // 2000x1500 at 1:1, the height would be 2000 > 1500, so it is clamped to 1500x1500 at
        // offset (250, 0).
        int cropHeight = (int) ((long) width * aspectY / aspectX);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = (int) ((long) height * aspectX / aspectY);
        }
        // Math.max keeps both sizes at least 1 when an extreme aspect rounds a side down to zero.
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                Math.max(1, cropWidth), Math.max(1, cropHeight));
    }

    private InputStream openInput(Uri uri) throws FileNotFoundException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(new File(uri.getPath()));
        }
        // A null stream from the resolver is turned into FileNotFoundException, so onCreate's
        // IOException catch handles it.
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return in;
    }

    private OutputStream openOutput(Uri uri) throws FileNotFoundException {
        if ("file".equals(uri.getScheme())) {
            return new FileOutputStream(new File(uri.getPath()));
        }
        OutputStream out = getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return out;
    }
}
