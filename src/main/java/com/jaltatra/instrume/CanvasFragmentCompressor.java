/*
 * Hosts a custom View that draws audio waveforms into three off-screen 4096-pixel-wide bitmaps and
 * composites them on screen with a horizontal zoom. The host activity must implement
 * OnCompleteListener; onSizeChanged creates the bitmaps and sets mContentRect, then calls
 * onComplete. Callers should wait for that call before using the drawFromFile or clear methods,
 * because those need the bitmaps and rectangle. Drag gestures move translX and write the playback
 * position into the shared AudioConstants.mPlayerPosition. A tap released in the bottom strip
 * removes matching entries from the shared AudioObjects.allEffects list. onDraw overlays the
 * current AudioConstCompressor settings and a line that shows the correction value.
 */
package com.jaltatra.instrume;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CanvasFragmentCompressor extends Fragment {

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    /**
     * Cumulative zoom factor, changed only by ScaleListener; 1 means no zoom, and scroll distances
     * are divided by it.
     */
    private float mScaleFactor = 1f;
    /**
     * Background, file waveform and live waveform layers, drawn in that order in onDraw. They are
     * replaced whenever the view gets a new non-zero height.
     */
    private Bitmap bitmap, bitmapSoundLayer, bitmapSoundLayerCompr;

    private OnCompleteListener mListener;

    /**
     * Public so the host can reach the view through the fragment it receives in onComplete.
     */
    public DrawClass drawClass;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_canvas_eq, container, false);

        RelativeLayout bufferFrame = root.findViewById(R.id.recteq);
        // The view is built with the hosting activity as its context, which lets ScrollListener
        // cast it to Activity to find the time label.
        drawClass = new DrawClass(getActivity());
        bufferFrame.addView(drawClass);

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails fast here, so a host without the listener interface never reaches
            // onSizeChanged, which calls mListener unconditionally.
            mListener = (OnCompleteListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnCompleteListener");
        }
    }

    public class DrawClass extends View {

        Paint recPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint mp3Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint clearPaint = new Paint();
        Paint currentCursor = new Paint();
        Canvas drCanvasSoundLayer, drCanvasSoundLayerCompr, drCanvas;
        Context context;
        private Rect mContentRect;
        /**
         * Captured only on the first size change; touch hit-testing keeps using these first
         * dimensions even after later resizes.
         */
        public int initCanvWidth = 0;
        public int initCanvHeight = 0;
        float scrollByX = 0, offsetX = 0, canvPosX = 0;
        protected int currentMarkerPos = 0;
        public float globalQ = 1.414f, globalFreq = 100.0f;
        float translX;
        int dx;


        public DrawClass(Context context) {
            super(context);

            this.context = context;

            clearPaint.setColor(getResources().getColor(R.color.colorPrimaryLight));
            recPaint.setColor(getResources().getColor(R.color.colorRed));
            markerPaint.setColor(getResources().getColor(R.color.colorRed));

            markerPaint.setTextSize(72);

            currentCursor.setColor(Color.WHITE);

            // Both detectors are fed from onTouchEvent and write to the fragment's shared zoom and
            // scroll state.
            mScaleDetector = new ScaleGestureDetector(this.context, new ScaleListener());
            mGestureDetector = new GestureDetector(this.context, new ScrollListener());

        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {

            // Bitmaps are always this wide whatever the view width, so waveforms drawn past the
            // visible width are kept off screen.
            int maxCanvasSize = 4096;

            // Old bitmaps are recycled only when replacements will be created; with h of 0 the
            // previous bitmaps stay and are reattached to the new canvases.
            if (bitmap != null && h > 0) {
                bitmap.recycle();
            }

            if (bitmapSoundLayer != null && h > 0) {
                bitmapSoundLayer.recycle();
            }

            if (bitmapSoundLayerCompr != null && h > 0) {
                bitmapSoundLayerCompr.recycle();
            }

            drCanvasSoundLayer = new Canvas();
            drCanvasSoundLayerCompr = new Canvas();
            drCanvas = new Canvas();

            if (h > 0) {
                bitmap = Bitmap.createBitmap(maxCanvasSize, h, Bitmap.Config.ARGB_8888);
                bitmapSoundLayer = Bitmap.createBitmap(maxCanvasSize, h, Bitmap.Config.ARGB_8888);
                bitmapSoundLayerCompr = Bitmap.createBitmap(maxCanvasSize, h, Bitmap.Config.ARGB_8888);

            }

            drCanvas.setBitmap(bitmap);
            drCanvasSoundLayer.setBitmap(bitmapSoundLayer);
            drCanvasSoundLayerCompr.setBitmap(bitmapSoundLayerCompr);

            // Only the first call sets these, so later size changes leave them unchanged.
            if (initCanvWidth == 0) {
                initCanvWidth = w;
                initCanvHeight = h;
            }
            mp3Paint.setAntiAlias(true);
            recPaint.setAntiAlias(true);
            mContentRect = new Rect(0, 0, w, h);

            // Only the base layer gets the opaque background; the two waveform layers start
            // transparent, so the background shows through them.
            drCanvas.drawRect(0, 0, drCanvas.getWidth(), drCanvas.getHeight(), clearPaint);

            // Fires on every size change, so the host may be notified more than once.
            mListener.onComplete(CanvasFragmentCompressor.this);

        }

        public int getCurrentMarkerPos(){
            // Returns the shared player position set by scrolling, not the currentMarkerPos field
            // computed in onDraw.
            return AudioConstants.mPlayerPosition;
        }

        public void deleteRec() {
            // Repaints the lower half of the base layer with the background colour.
            drCanvas.drawRect(0, (drCanvas.getHeight()/2), drCanvas.getWidth(), drCanvas.getHeight(), clearPaint);
        }

        public void clearCompressed(){
            // CLEAR mode makes every pixel fully transparent rather than filling it with a colour,
            // so lower layers show through.
            drCanvasSoundLayerCompr.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        }

        public void clearAllCanvas(){
            drCanvasSoundLayerCompr.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            drCanvasSoundLayer.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        public void drawFromFile(short[] data, int res_in, int endSample, int startSample, int samplesInOneModule, Paint paint) {

            // Fractional window size; for example, 44100 samples over a 1080-pixel width gives
            // about 40.83 samples per column, and the casts in the loop truncate each window
            // start.
            float samplesPerPixel = ((float) samplesInOneModule / mContentRect.width());
            int lastUpdated = 0;

            paint.setColor(Color.RED);
            lastUpdated = (int) ((endSample*startSample)/samplesPerPixel);

            // The loop stops one window before the end, so a trailing partial window is not drawn.
            for (float i = 0; i < data.length-samplesPerPixel; i += samplesPerPixel) {

                int[] minMax = MainHelper.getMinAndMaxFromShorts(data, (int) i, (int) samplesPerPixel);

                System.out.println("oski do live " + minMax[0] + " " + minMax[1] + " " + data[minMax[0]]
                        + " " + data[minMax[1]] + " " + data.length + " " + samplesPerPixel +
                        " " + lastUpdated + " " + samplesInOneModule);
                // Each window becomes a one-pixel-wide bar between the two returned sample
                // indices, mapped as (h + s/32767·h)/2. With h = 600, a sample of 16384 lands at y
                // 450 and 0 lands at the middle, 300.
                drCanvasSoundLayerCompr.drawRect(lastUpdated, (int) ((mContentRect.height() +
                        (data[minMax[1]]/32767.0f * mContentRect.height())) / 2f),
                        lastUpdated + 1, (int) ((mContentRect.height() +
                                (data[minMax[0]]/32767.0f * mContentRect.height())) / 2f),
                        paint);

                lastUpdated += 1;

            }

            System.out.println("oski doin stuff");

        }

        public void drawFromFile(String filePath, int res_in, int startupTime, int endTime, int duration, Paint paint) {
            // Both waveform layers and the lower half of the base layer are wiped before the file
            // is drawn.
            clearAllCanvas();
            deleteRec();
            // Byte count to read, which is milliseconds times 176.4. For example, duration 10000
            // and endTime 9000 give 176400 bytes.
            double howMany = (duration - endTime)*4*44.1;
            RandomAccessFile raf = null;

            try {
                // Dividing and then multiplying by 2 rounds the chunk size down to an even byte
                // count, so each chunk holds whole 16-bit samples. 176400 bytes over 1080 pixels
                // gives 163, then 162, with at least 2.
                float samplesPerPixel = Math.max(2, (int)howMany / mContentRect.width() / 2 * 2);
                raf = new RandomAccessFile(filePath, "rw");
                byte[] data = new byte[(int)howMany];

                // Reading starts at endTime, converted from milliseconds to bytes with the same
                // 176.4 factor.
                double fileStartPos = endTime*4*44.1;
                long positionToSet = (long) fileStartPos;

                // Forces an even offset so reads stay aligned to 16-bit samples; endTime 3 gives
                // 529.2, which truncates to 529 and becomes 528.
                if(positionToSet%2 != 0)
                    positionToSet -= 1;

                raf.seek(positionToSet);
                raf.read(data, 0, data.length);

                int start = 0;
                int i2 = 0;
                for (float i = 0; i < data.length-samplesPerPixel; i += samplesPerPixel) {

                    // Each chunk is copied out so it can be viewed as little-endian shorts on its
                    // own.
                    byte[] to = new byte[(int) samplesPerPixel];
                    System.arraycopy(data, (int) i, to, 0, to.length);

                    short[] shorts = new short[to.length / 2];
                    // to turn bytes to shorts as either big endian or little endian.
                    ByteBuffer.wrap(to).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
                    int[] minMax = MainHelper.getMinAndMaxFromShorts(shorts,0);

                    // Same vertical mapping as the array version, and one column per chunk
                    // starting at x 0.
                    drCanvasSoundLayer.drawRect(start, (int) ((mContentRect.height() +
                            (shorts[minMax[1]]/32767.0f * mContentRect.height())) / 2),
                            i2 + 1, (int) ((mContentRect.height() +
                                    (shorts[minMax[0]]/32767.0f * mContentRect.height())) / 2),
                            paint);
                    i2++;
                    start = i2;

                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {

                    }
                }
            }

        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Effect removal runs only when the finger lifts, not during a drag.
            if ((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_UP) {
                //remove effect
                for(int i=0; i<AudioObjects.allEffects.size(); i++){
                    // The touch x is turned into waveform position as x + translX −
                    // initCanvWidth/2. With a width of 1080, translX 200 and x 700, that is 360,
                    // which falls inside an effect from 3000 to 5000 when drawMsRatio is 10. Only
                    // the bottom 100 pixels of the first height count.
                    if(event.getX() + translX - initCanvWidth/2 >
                            AudioObjects.allEffects.get(i).start/AudioConstants.drawMsRatio &&
                            event.getX() + translX - initCanvWidth/2 <
                                    AudioObjects.allEffects.get(i).end/AudioConstants.drawMsRatio &&
                            event.getY() > initCanvHeight - 100){
                        // The post-decrement keeps the index on the element that slides into the
                        // removed slot.
                        AudioObjects.allEffects.remove(i--);
                        invalidate();
                    }
                }
            }

            super.onTouchEvent(event);
            // Scrolling is fed only single-pointer events so a pinch does not also pan; the scale
            // detector sees every event.
            if (event.getPointerCount() < 2) {
                mGestureDetector.onTouchEvent(event);
            }
            mScaleDetector.onTouchEvent(event);

            System.out.println("oski touchvals " +  offsetX + " " +  scrollByX + " " +
                    canvPosX + " " + canvPosX  + " " + translX + " " + event.getX());

            // Returning true keeps this view receiving the rest of the gesture.
            return true;

        }

        @SuppressLint("DrawAllocation")
        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            canvas.save();
            // Zoom pivots on the horizontal centre near the top edge, and only the bitmaps are
            // scaled.
            canvas.scale(mScaleFactor, mScaleFactor, canvas.getWidth()/2, 1);

            canvas.drawBitmap(bitmap,0,0, recPaint);
            canvas.drawBitmap(bitmapSoundLayer,0,0, recPaint);
            canvas.drawBitmap(bitmapSoundLayerCompr,0,0, recPaint);

            // The canvas centre plus translX; this is not the value that getCurrentMarkerPos
            // returns.
            currentMarkerPos = (int) (translX+(canvas.getWidth()/2));

            canvas.restore();

            // Drawn after restore, so the labels stay at fixed unscaled positions 50 pixels apart.
            canvas.drawText("log "+AudioConstCompressor.attack*44100.0 + " ms", 50, 50, markerPaint);
            canvas.drawText("log "+AudioConstCompressor.release*44100.0  + " ms", 50, 100, markerPaint);
            canvas.drawText("log "+AudioConstCompressor.threshold, 50, 150, markerPaint);
            canvas.drawText("log "+AudioConstCompressor.ratio, 50, 200, markerPaint);
            canvas.drawText("log "+AudioConstCompressor.correction, 50, 250, markerPaint);

            recPaint.setStrokeWidth(5);

            // The line runs from bottom centre to a top point at x = (1 − correction)·width.
            // Correction 0.25 on a 1080-pixel width puts that point at 810.
            canvas.drawLine(mContentRect.width()/2, mContentRect.height(),
                    (1f - AudioConstCompressor.correction) * mContentRect.width(), 10, recPaint);

            invalidate();

            dx = 0;
        }

        @Override
        public boolean performClick() {
            return true;
        }

        private class ScaleListener
                extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Factors multiply across pinches; steps of 1.2 then 1.5 leave a total of 1.8.
                mScaleFactor *= detector.getScaleFactor();
                invalidate();
                return true;
            }
        }

        private class ScrollListener
                extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                System.out.println("oski doing scroll " + distanceX);

                // GestureDetector reports the previous position minus the current one, so dragging
                // left increases translX. At 2× zoom a 100-pixel drag moves translX by 50.
                translX += distanceX/mScaleFactor;
                globalQ += distanceY/100f;
                globalFreq += distanceX;

                // Player position in milliseconds is (translX − offsetX) times drawMsRatio.
                AudioConstants.mPlayerPosition = (int) ((translX - offsetX)*AudioConstants.drawMsRatio);
                System.out.println("oskiman2 " + offsetX*AudioConstants.drawMsRatio);
                final TextView mCurrentTimeDisplay = ((Activity) context).findViewById(R.id.textTime);
                // Formats as minutes and leftover seconds; 125000 ms gives 2 minutes and 125 − 120
                // = 5 seconds, shown as "02:05".
                mCurrentTimeDisplay.setText(String.format(Locale.US, "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(AudioConstants.mPlayerPosition),
                        TimeUnit.MILLISECONDS.toSeconds(AudioConstants.mPlayerPosition) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(AudioConstants.mPlayerPosition))));

                return true;
            }
        }
    }

    /**
     * Text height grows linearly with text size, so the size is scaled from a measurement at 96.
     * If text measures 70 pixels high at 96, a desired height of 35 gives a size of 48.
     */
    public void setTextSizeForHeight(Paint paint, float desiredHeight,
                                     String text) {
        // Measure the text at a fixed test size first.
        final float testTextSize = 96f;
        paint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // Calculate the desired size as a proportion of our testTextSize.
        float desiredTextSize = testTextSize * desiredHeight / bounds.height();
        // Set the paint for that size.
        paint.setTextSize(desiredTextSize);
    }

    /**
     * Called from onSizeChanged after the bitmaps and mContentRect are ready, which is the point
     * from which the drawing methods can be used.
     */
    public interface OnCompleteListener {
        void onComplete(CanvasFragmentCompressor frag);
    }

}
