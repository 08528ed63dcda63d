/*
 * Overlay surface that a background thread paints with either a scaled image and caption or full
 * transparency. showLock and hideLock only make the view visible and raise a flag under mLock; the
 * thread started in surfaceCreated polls those flags every 10 ms, draws, and clears them. The
 * image comes from the ImageUtil set by setImageUtil, which is used once and then dropped, or else
 * from the default bitmap; decoded images are cached by path, offset and length behind soft
 * references. surfaceChanged supplies the size and text baseline used when the image is drawn.
 */
package com.obradex.talkingpen.talking.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obradex.talkingpen.videopen.util.ImageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 加锁屏幕的SurfaceView（遮罩层，屏幕显示过带透明等效果的画面）
 *
 */
public class MaskSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private static final String TAG = "MaskSurfaceView";

    /**
     * SurfaceView 控制对象
     */
    private SurfaceHolder mHolder = null;

    /**
     * 绘制对象
     */
    private Paint mPaint = null;

    /**
     * 大图工具类对象
     */
    private ImageUtil mImageUtill = null;

    /**
     * 要显示的文字
     */
    private String mShowText = null;

    /**
     * canvas对象
     */
    private Canvas mCanvas = null;

    /**
     * 控件宽度
     */
    private int mWidth = 0;

    /**
     * 控件高度
     */
    private int mHeight = 0;

    /**
     * 文字基准Y坐标
     */
    private float mTextBaseY = 0;

    /**
     * 线程运行标志
     */
    private boolean mIsRunning = false;

    /**
     * 默认背景图片
     */
    private Bitmap mDefaultBmp;

    /**
     * 画图标志（正在画图：true,未画图：false）
     */
    private boolean mIsDrawImage = false;

    /**
     * 透明标志（透明：true，不透明：false）
     */
    private boolean mIsTransparent = false;

    /**
     * 同步锁
     */
    private Object mLock = new Object();

    /**
     * 刷新屏幕频率 10毫秒刷新一次
     */
    private final int SHOW_TIMEOUT = 10;

    /**
     * Bitmap缓存器
     */
    private Map<String, SoftReference<Bitmap>> mBmpCacheMap;

    public MaskSurfaceView(Context ctx) {
        super(ctx);
        // All three constructors share init, so the paint, holder callback and default image are
        // set up however the view is created.
        init();
    }

    public MaskSurfaceView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init();
    }

    public MaskSurfaceView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        init();
    }

    /**
     * @param width
     *            宽度
     * @param height
     *            高度
     */
    public void setSize(int width, int height) {
        mHeight = height;
        mWidth = width;
        Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
        float fontHeight = fontMetrics.bottom - fontMetrics.top;
        // Centers the text box vertically: with height 720 and font metrics top -28, bottom 7
        // (font height 35) the baseline is 720 - 342.5 - 7 = 370.5, so the text spans 342.5 to
        // 377.5 with a margin of 342.5 above and below.
        mTextBaseY = mHeight - (mHeight - fontHeight) / 2 - fontMetrics.bottom;
    }

    /**
     * 大图工具类对象
     *
     * @param u
     */
    public void setImageUtil(ImageUtil u) {
        // Taken under mLock so the value cannot change while the thread is inside
        // showDefaultBackground, which reads it and then sets it to null.
        synchronized (mLock) {
            this.mImageUtill = u;
        }
    }

    /**
     * 设置默认图片资源ID
     *
     * @param id
     *            默认图片资源ID
     */
    public void setDefaultImage(int id) {
        // The resource must be a BitmapDrawable, or the cast throws ClassCastException; this
        // replaces the asset image loaded in init.
        Drawable image = getResources().getDrawable(id);
        mDefaultBmp = ((BitmapDrawable) image).getBitmap();
    }

    /**
     * 获取默认Bitmap对象
     *
     * @return 默认图片Bitmap对象
     */
    public Bitmap getDefaultImage() {
        return mDefaultBmp;
    }

    /**
     * 文字对象
     *
     * @param text
     */
    public void setText(String text) {
        // Shown with the next image draw only, then cleared.
        mShowText = text;
    }

    /**
     * 初始化
     */
    private void init() {
        // 创建画笔
        mPaint = new Paint();
        // Centered alignment makes drawText's x the horizontal middle of the text, which
        // showDefaultBackground sets to mWidth / 2.
        mPaint.setColor(Color.BLUE);
        mPaint.setTextSize(30);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mHolder = getHolder();
        // Registering the callback makes surfaceCreated start the draw thread and surfaceChanged
        // set the size.
        mHolder.addCallback(this);
        // A transparent pixel format lets the cleared surface show what lies beneath it, and
        // setZOrderMediaOverlay places this surface above the window's other media surfaces.
        mHolder.setFormat(PixelFormat.TRANSPARENT);
        setZOrderMediaOverlay(true);
        mBmpCacheMap = new HashMap<String, SoftReference<Bitmap>>();
        try {
            // If the asset cannot be opened, the error is logged and mDefaultBmp stays null until
            // setDefaultImage, in which case a default draw does nothing.
            InputStream inputStream = getResources().getAssets().open("customize/image.png");
            mDefaultBmp = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    /***
     * 画图函数
     */
    public void showLock() {
        // Only raises the flag; the drawing happens on the next pass of run, within about 10 ms.
        setVisibility(VISIBLE);
        synchronized (mLock) {
            mIsDrawImage = true;
        }
    }

    /**
     * 锁屏函数，实际作用显示一张透明的图片
     */
    public void hideLock() {
        // Keeps the view visible and only flags a clear; hide, called from run, then paints the
        // surface fully transparent.
        setVisibility(VISIBLE);
        synchronized (mLock) {
            mIsTransparent = true;
        }
    }

    /**
     * 锁屏函数，实际作用显示一张透明的图片
     */
    private void hide() {
        // 清除画面
        mCanvas = mHolder.lockCanvas();
        // lockCanvas returns null when the surface is not available, for example after it is
        // destroyed, and then nothing is drawn.
        if (mCanvas != null) {
            // 清除画面
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mCanvas.restore();
            }
            // Posting releases the lock taken above; each successful lockCanvas in this class is
            // paired with this call.
            mHolder.unlockCanvasAndPost(mCanvas);
            Log.v(TAG, "Hide transparent handle");
        }
    }

    /**
     * 画默认图片
     */
    public void showDefaultBackground() {
        Bitmap bmp = null;
        // 画图标志
        boolean isBackground = false;
        // An ImageUtil with a non-empty path is drawn once and then cleared, so the next showLock
        // falls back to the default bitmap unless setImageUtil is called again.
        if (mImageUtill == null || mImageUtill.getPath().isEmpty()) {
            bmp = mDefaultBmp;
            isBackground = true;
        } else {
            Log.v(TAG, "image path = " + mImageUtill.getPath());
            bmp = getBitmap(mImageUtill);
            mImageUtill = null;
        }
        // A null bitmap, from a missing default or a failed decode, skips drawing and leaves the
        // previous frame on screen.
        if (bmp == null) {
            return;
        }
        mCanvas = mHolder.lockCanvas();
        if (mCanvas != null) {
            int bmpWidth = bmp.getWidth();
            int bmpHeight = bmp.getHeight();
            // 取高倍率来算
            float rate = (bmpHeight > bmpWidth) ? (mHeight / (float) bmpHeight) : (mWidth / (float) bmpWidth);
            // 图片缩放
            Matrix matrix = new Matrix();
            matrix.postScale(rate, rate);
            Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, matrix, true);
            int drawWidth = (int) (bmpWidth * rate);
            int drawHeight = (int) (bmpHeight * rate);

            Rect dstRect = null;
            // The default bitmap is stretched to fill the whole view; other images keep their
            // aspect ratio and are centered.
            if (isBackground) {
                dstRect = new Rect();
                dstRect.left = 0;
                dstRect.right = mWidth;
                dstRect.top = 0;
                dstRect.bottom = mHeight;
            } else {
                dstRect = new Rect();
                // For the 480x720 example the rectangle is left 400, top 0, right 880, bottom 720.
                dstRect.left = (mWidth - drawWidth) / 2;
                dstRect.top = (mHeight - drawHeight) / 2;
                dstRect.right = drawWidth + dstRect.left;
                dstRect.bottom = drawHeight + dstRect.top;
            }
            // Opaque white fill first, so areas outside a centered image show white rather than
            // the previous frame.
            mCanvas.drawARGB(255, 255, 255, 255);
            mCanvas.drawBitmap(resizeBmp, null, dstRect, null);
            // 显示文字
            if (mShowText != null && !mShowText.isEmpty()) {
                mCanvas.drawText(mShowText, mWidth / 2, mTextBaseY, mPaint);
                // Cleared after drawing, so the caption appears on one image draw only.
                mShowText = null;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mCanvas.restore();
            }
            mHolder.unlockCanvasAndPost(mCanvas);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v(TAG, "surfaceChanged:width=" + width + ",height=" + height);
        setSize(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v(TAG, "surfaceCreated");
        // A new thread starts each time a surface is created; it ends after surfaceDestroyed
        // clears mIsRunning.
        mIsRunning = true;
        new Thread(this).start();

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v(TAG, "surfaceDestroyed");
        synchronized (mLock) {
            // The loop checks the flag between passes, so the thread stops after at most the draw
            // in progress and one 10 ms sleep.
            mIsRunning = false;
        }
    }

    @Override
    public void run() {
        while (mIsRunning) {
            synchronized (mLock) {
                // Both flags are handled under mLock, so a draw never overlaps setImageUtil; if
                // both are set in the same pass the image is drawn and then cleared at once.
                if (mIsDrawImage) {
                    showDefaultBackground();
                    mIsDrawImage = false;
                }
                if (mIsTransparent) {
                    hide();
                    mIsTransparent = false;
                }
            }

            try {
                // Sleeping outside the lock lets showLock, hideLock and setImageUtil take it
                // between passes.
                Thread.sleep(SHOW_TIMEOUT);
            } catch (InterruptedException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * 获取指定Bitmap，优先从缓存获取，缓存中没有或已被回收则重新解码并放入缓存
     *
     * @param u
     * @return
     */
    private Bitmap getBitmap(ImageUtil u) {
        Bitmap bmp = null;
        String path = u.getPath();
        long offset = u.getOffset();
        long len = u.getLen();
        // Offset and length are part of the key, so different images read from one file are cached
        // separately.
        String KEY = path + "," + offset + "," + len;
        if (mBmpCacheMap.containsKey(KEY)) {
            // The soft reference may have been cleared by the garbage collector, which yields null
            // and leads to a fresh decode below.
            bmp = mBmpCacheMap.get(KEY).get();
        }
        if (bmp == null) {
            // Offset and length both 0 mean the whole file is decoded; both positive mean the
            // bytes from ImageUtil.readStream are decoded; any other mix is logged and yields
            // null.
            if (offset == 0 && len == 0) {
                bmp = BitmapFactory.decodeFile(path);
            } else if (offset > 0 && len > 0) {
                byte[] data = u.readStream();
                bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            } else {
                Log.w(TAG, "offset or len is invalid:offset = " + offset + ",len = " + len);
            }
            // The entry is stored even when bmp is null, so a failed decode is tried again on the
            // next request.
            mBmpCacheMap.put(KEY, new SoftReference<Bitmap>(bmp));
        }
        return bmp;
    }
}
