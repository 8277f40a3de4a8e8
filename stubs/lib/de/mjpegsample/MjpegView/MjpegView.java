// Stand-in for the MjpegView sample's view (de.mjpegsample.MjpegView): a plain view that plays
// a camera stream. A thread reads frame after frame from its source and the view draws the
// latest one, fitted as the display mode says, with the frame rate when asked.
package de.mjpegsample.MjpegView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;

public class MjpegView extends View {

	private static final int SIZE_STANDARD = 1;
	private static final int SIZE_BEST_FIT = 4;
	private static final int SIZE_FULLSCREEN = 8;

	private MjpegInputStream mIn;
	private volatile boolean mRun;
	private volatile Bitmap mFrame;
	private volatile int mFps;
	private int mDisplayMode = SIZE_STANDARD;
	private boolean mShowFps;
	private final Paint mFpsPaint = new Paint();

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFpsPaint.setColor(Color.WHITE);
		mFpsPaint.setTextSize(24);
	}

	/**
	 * Plays the stream from source (nothing when it is null).
	 */
	public void setSource(MjpegInputStream source) {
		mIn = source;
		startPlayback();
	}

	public void setDisplayMode(int mode) {
		mDisplayMode = mode;
	}

	public void showFps(boolean show) {
		mShowFps = show;
	}

	public void startPlayback() {
		if (mIn == null || mRun) {
			return;
		}
		mRun = true;
		final MjpegInputStream in = mIn;
		new Thread() {
			public void run() {
				long start = System.currentTimeMillis();
				int frames = 0;
				try {
					while (mRun) {
						Bitmap frame = in.readMjpegFrame();
						if (frame == null) {
							break;
						}
						mFrame = frame;
						frames++;
						long now = System.currentTimeMillis();
						if (now - start >= 1000) {
							mFps = frames;
							frames = 0;
							start = now;
						}
						postInvalidate();
					}
				} catch (IOException e) {
				}
				mRun = false;
			}
		}.start();
	}

	public void stopPlayback() {
		mRun = false;
		if (mIn != null) {
			try {
				mIn.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The frame shown now, or null before the first.
	 */
	public Bitmap getFrame() {
		return mFrame;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap frame = mFrame;
		if (frame == null) {
			return;
		}
		canvas.drawBitmap(frame, null, destination(frame.getWidth(), frame.getHeight()), null);
		if (mShowFps) {
			canvas.drawText(mFps + " fps", 8, 32, mFpsPaint);
		}
	}

	private Rect destination(int width, int height) {
		int w = getWidth();
		int h = getHeight();
		if (mDisplayMode == SIZE_BEST_FIT) {
			float scale = Math.min((float) w / width, (float) h / height);
			width = (int) (width * scale);
			height = (int) (height * scale);
		} else if (mDisplayMode == SIZE_FULLSCREEN) {
			return new Rect(0, 0, w, h);
		}
		int left = (w - width) / 2;
		int top = (h - height) / 2;
		return new Rect(left, top, left + width, top + height);
	}
}
