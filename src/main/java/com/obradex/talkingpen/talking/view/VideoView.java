package com.obradex.talkingpen.talking.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obradex.talkingpen.util.LogUtil;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The talking page's video surface: plays one source at a time with its own MediaPlayer,
 * either a whole file or URL (setVideoURI(Uri)) or a slice of a book package file
 * (setVideoURI(Uri, offset, len)). Sources are prepared asynchronously; the prepared listener
 * decides when to start. The player is opened at once and shown on the surface whenever the
 * surface exists, so hiding the view does not stop playback. The player is released by reset()
 * and when the view leaves the window.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "VideoView";

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;

    private MediaPlayer mMediaPlayer = null;
    private int mState = STATE_IDLE;
    private boolean mStartWhenPrepared = false;
    private int mSeekWhenPrepared = 0;

    /** Set while the surface exists. */
    private SurfaceHolder mSurfaceHolder = null;

    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;

    /** Delivers errors met while opening a source, after the caller has returned. */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public VideoView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * Plays a whole source: a plain file path, a file: URI, or a network/content URI.
     */
    public void setVideoURI(Uri uri) {
        openVideo(uri, -1, -1);
    }

    /**
     * Plays len bytes from offset of the file at uri (a plain path or a file: URI).
     */
    public void setVideoURI(Uri uri, long offset, long len) {
        openVideo(uri, offset, len);
    }

    private void openVideo(Uri uri, long offset, long len) {
        release();
        final MediaPlayer mp = new MediaPlayer();
        mMediaPlayer = mp;
        mp.setOnPreparedListener(mPreparedListener);
        mp.setOnCompletionListener(mCompletionListener);
        mp.setOnErrorListener(mErrorListener);
        mp.setOnInfoListener(mInfoListener);
        mp.setOnVideoSizeChangedListener(mSizeChangedListener);
        try {
            if (offset >= 0) {
                FileInputStream in = new FileInputStream(filePath(uri));
                try {
                    mp.setDataSource(in.getFD(), offset, len);
                } finally {
                    // The descriptor may be closed once setDataSource has returned.
                    in.close();
                }
            } else if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                mp.setDataSource(filePath(uri));
            } else {
                mp.setDataSource(getContext(), uri);
            }
            if (mSurfaceHolder != null) {
                mp.setDisplay(mSurfaceHolder);
            }
            mp.prepareAsync();
            mState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            LogUtil.e(TAG, "Cannot open " + uri + ": " + e);
            mState = STATE_ERROR;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mp == mMediaPlayer) {
                        reportError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                }
            });
        }
    }

    private static String filePath(Uri uri) {
        // A plain path is used as written, so names holding '#' or '?' stay whole.
        return uri.getScheme() == null ? uri.toString() : uri.getPath();
    }

    /** Calls the error listener; an error it does not handle ends playback as a completion. */
    private void reportError(MediaPlayer mp, int what, int extra) {
        boolean handled = mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        if (!handled && mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(mp);
        }
    }

    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mState = STATE_PLAYING;
        } else if (mState == STATE_PREPARING) {
            mStartWhenPrepared = true;
        }
    }

    public void pause() {
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mState = STATE_PAUSED;
        }
        mStartWhenPrepared = false;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    /** Length in ms, 0 while nothing is prepared. */
    public int getDuration() {
        return isInPlaybackState() ? mMediaPlayer.getDuration() : 0;
    }

    /** Position in ms, 0 while nothing is prepared. */
    public int getCurrentPosition() {
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /** Seeks now, or once the source is prepared. */
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    /** Stops and releases the player; the view is idle until the next setVideoURI. */
    public void reset() {
        mHandler.removeCallbacksAndMessages(null);
        release();
    }

    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mState = STATE_IDLE;
        mStartWhenPrepared = false;
        mSeekWhenPrepared = 0;
    }

    private boolean isInPlaybackState() {
        return mMediaPlayer != null && (mState == STATE_PREPARED || mState == STATE_PLAYING
                || mState == STATE_PAUSED || mState == STATE_COMPLETED);
    }

    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != mMediaPlayer) {
                return;
            }
            mState = STATE_PREPARED;
            updateVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            if (mSeekWhenPrepared != 0) {
                seekTo(mSeekWhenPrepared);
            }
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            if (mStartWhenPrepared && mp == mMediaPlayer && mState == STATE_PREPARED) {
                start();
            }
            mStartWhenPrepared = false;
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != mMediaPlayer) {
                return;
            }
            if (mState != STATE_ERROR) {
                mState = STATE_COMPLETED;
            }
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp != mMediaPlayer) {
                return true;
            }
            LogUtil.e(TAG, "Error " + what + "," + extra);
            mState = STATE_ERROR;
            mStartWhenPrepared = false;
            // Returning false makes MediaPlayer call the completion listener.
            return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        }
    };

    private final MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return mp == mMediaPlayer && mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            if (mp == mMediaPlayer) {
                updateVideoSize(width, height);
            }
        }
    };

    private void updateVideoSize(int width, int height) {
        if (width != mVideoWidth || height != mVideoHeight) {
            mVideoWidth = width;
            mVideoHeight = height;
            requestLayout();
        }
    }

    /** Fits the video inside the available space, keeping its aspect ratio. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            if ((long) mVideoWidth * height > (long) width * mVideoHeight) {
                height = (int) ((long) width * mVideoHeight / mVideoWidth);
            } else if ((long) mVideoWidth * height < (long) width * mVideoHeight) {
                width = (int) ((long) height * mVideoWidth / mVideoHeight);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The player follows the surface itself; size changes need nothing here.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        reset();
        super.onDetachedFromWindow();
    }
}
