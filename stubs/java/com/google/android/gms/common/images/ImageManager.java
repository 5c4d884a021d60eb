package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.InputStream;

/** Stand-in for Google Play Services (not served): decodes the image at a URI. */
public class ImageManager {
    public interface OnImageLoadedListener {
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }

    private final Context mContext;

    private ImageManager(Context context) {
        mContext = context;
    }

    public static ImageManager create(Context context) {
        return new ImageManager(context);
    }

    /**
     * Decodes on the calling thread with no cache, unlike Play Services, which loads in the
     * background; only the listener call is posted to the main looper.
     */
    public void loadImage(final OnImageLoadedListener listener, final Uri uri) {
        Bitmap bitmap = null;
        try {
            InputStream in = mContext.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            // no image: the listener gets a null drawable
        }
        final Drawable drawable = bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
        GoogleApiClient.deliver(new Runnable() {
            public void run() {
                listener.onImageLoaded(uri, drawable, drawable != null);
            }
        });
    }
}
