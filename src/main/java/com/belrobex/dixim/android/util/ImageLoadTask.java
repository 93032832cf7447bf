/*
 * An AsyncTask that loads an 88x88 thumbnail from a URL on a background thread through
 * UrlBitmapTask. On the UI thread it then applies the optional transform and shows the result in
 * the ImageView with CENTER_CROP scaling. If loading fails, the bitmap stays null and the view is
 * left untouched.
 */
package com.belrobex.dixim.android.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.net.URL;

/**
 * 指定のURLからBitmap画像を取得してImageViewに表示する.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap>
{

    private static final int THUMB_HEIGHT = 88;

    private static final int THUMB_WIDTH = 88;

    /**
     * This is read only in onPostExecute, so it must be set before the load completes to take
     * effect.
     */
    private BitmapTransform transform;

    /** 画像表示対象のImageView. */
    private final ImageView imageView;

    /** 表示画像. */
    private transient Bitmap bitmap;

    private transient BitmapTask imageSource;

    /**
     * コンストラクタ.
     * 
     * @param url
     *            画像のURL.
     * @param imageView
     *            表示先のImageView.
     */
    public ImageLoadTask(URL url, ImageView imageView)
    {
        this.imageSource = new UrlBitmapTask(url, THUMB_WIDTH, THUMB_HEIGHT);
        this.imageView = imageView;
    }

    /**
     * URLから画像を取得する.
     */
    private void loadBitmap()
    {
        try
        {
            // Any exception is printed and swallowed, leaving bitmap null for the caller.
            bitmap = imageSource.load();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * onPostExecuteにて、取得したBitmap画像を指定ImageViewに設定する.
     */
    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        // A null result means the load failed, so the view keeps its current image.
        if (bitmap != null)
        {
            Bitmap transformed;
            if (transform != null)
            {
                transformed = transform.transform(bitmap);
            }
            else
            {
                transformed = bitmap;
            }

            imageView.setImageBitmap(transformed);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.invalidate();
        }
    }

    /**
     * 非同期実行.
     */
    @Override
    protected Bitmap doInBackground(Void... params)
    {
        loadBitmap();
        return bitmap;
    }

    public void setTransform(BitmapTransform transform)
    {
        this.transform = transform;
    }

    public interface BitmapTransform
    {
        public Bitmap transform(Bitmap source);
    }
}
