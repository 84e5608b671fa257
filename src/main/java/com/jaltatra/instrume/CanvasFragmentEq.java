/*
 * Shows the combined response curve of three equalizer bands and lets the user move the bands by
 * dragging. The fragment inflates a layout and adds a DrawClass view to it. That view draws into
 * an offscreen bitmap that is rebuilt on each size change, then paints it to the screen on every
 * frame, scaled by the pinch factor. Band frequencies, Q values and gains are read from static
 * fields of AudioConstEQ, and drags write new frequencies back to those fields. The sample rate
 * and the playback position live in AudioConstants. Lifting a finger reports to the hosting
 * activity through OnCompleteListener, and drawFromFile separately draws a waveform from a raw
 * 16-bit file onto the same bitmap.
 */
package com.jaltatra.instrume;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The hosting context must implement OnCompleteListener, or onAttach throws.
 */
public class CanvasFragmentEq extends Fragment {

    /**
     * Offscreen target that drCanvas draws into and onDraw paints to the screen. It is always 2048
     * pixels wide, whatever the view width, and is as tall as the view.
     */
    private Bitmap bitmap;
    /**
     * Set to (0, 0, w, h) on each size change. drawResponse and both touch handlers map x to
     * frequency with its width, so they rely on onSizeChanged having run first.
     */
    private Rect mContentRect;

    /**
     * Cumulative pinch zoom with no bounds. Scroll distances are divided by it so panning follows
     * the zoomed content.
     */
    private float mScaleFactor = 1.f;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public interface OnCompleteListener {
        void onComplete(CanvasFragmentEq frag);
    }

    /**
     * Set in onAttach and called on every finger lift.
     */
    private OnCompleteListener mListener;

    public DrawClass drawClass;

    public class DrawClass extends View {
        Canvas drCanvas;
        Paint recPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint mp3Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint clearPaint = new Paint();
        Paint currentCursor = new Paint();
        Context context;
        /**
         * Taken from the first size change and kept afterwards, unless that width was zero.
         * drawFromFile starts its waveform at half this width.
         */
        public int initCanvWidth = 0;
        public int initCanvHeight = 0;
        protected int currentMarkerPos = 0;

        float scrollByX = 0.0f;

        float xDown = 0.0f;
        float xUp=0.0f;

        float offsetX = 0.0f;

        float canvPosX =0.0f;
        /**
         * Accumulated horizontal scroll in unzoomed pixels. Its distance past offsetX, times
         * drawMsRatio, becomes the shared player position.
         */
        float translX;
        int dx;

        float samples = 1000;
        float xSteps = 10;
        BiQuadraticFilter bq;
        BiQuadraticFilter bq2;
        BiQuadraticFilter bq3;
        public float globalGain = 1.414f;
        public float globalFreq = 100;

        /**
         * Needs an Activity context, because the scroll listener casts the context to find the
         * time label. Both gesture detectors are created here and fed from onTouchEvent.
         */
        public DrawClass(Context cont) {

            super(cont);
            this.context = cont;

            clearPaint.setColor(getResources().getColor(R.color.colorPrimaryLight));
            recPaint.setColor(getResources().getColor(R.color.colorRed));
            markerPaint.setColor(getResources().getColor(R.color.colorRed));
            markerPaint.setTextSize(72);
            currentCursor.setColor(Color.WHITE);

            Typeface robotoThin = ResourcesCompat.getFont(this.context, R.font.roboto_thin);
            Typeface font = Typeface.create(robotoThin, Typeface.NORMAL);
            markerPaint.setTypeface(font);

            mScaleDetector = new ScaleGestureDetector(this.context, new ScaleListener());
            mGestureDetector = new GestureDetector(this.context, new ScrollListener());
        }

        @Override
        public boolean performClick() {


            return true;
        }

        @Override
        protected void onSizeChanged(int w,int h, int oldw, int oldh) {

         // The old bitmap is recycled only when a replacement will be made. With h of zero it is
         // kept and attached to the new canvas.
         if (bitmap != null && h > 0) bitmap.recycle();

            drCanvas = new Canvas();
            if (h>0) {
                bitmap= Bitmap.createBitmap(2048, h, Bitmap.Config.ARGB_8888);
            }
            drCanvas.setBitmap(bitmap);

            if (initCanvWidth==0) {
                initCanvWidth = w;
                initCanvHeight = h;
            }
            mp3Paint.setAntiAlias(true);
            recPaint.setAntiAlias(true);


          mContentRect = new Rect(0, 0, w, h);

          drCanvas.drawRect(0, 0, drCanvas.getWidth(), drCanvas.getHeight(), clearPaint);
          // Draws the curve at once so the view is not blank after layout. This must come after
          // mContentRect is set, because drawResponse reads it.
          drawResponse(globalGain,globalFreq,0);
        }

        /**
         * Scales the text size linearly from a trial measurement at 96. For example, text
         * measuring 60 pixels tall at 96 with a desired height of 30 gives size 48.
         */
        public void setTextSizeForHeight(Paint paint, float desiredHeightPx, String txt) {
            final float testTextSize = 96f;
            paint.setTextSize(testTextSize);
            Rect bounds = new Rect();
            paint.getTextBounds(txt, 0, txt.length(), bounds);
            float newTextSize = testTextSize * desiredHeightPx / bounds.height();
            paint.setTextSize(newTextSize);
        }

        /**
         * Returns the shared player position from AudioConstants, not the currentMarkerPos field
         * computed in onDraw.
         */
        public int getCurrentMarkerPos() {
            return AudioConstants.mPlayerPosition;
        }

        /**
         * Fills only the lower half with the background colour and leaves the upper half
         * untouched.
         */
        public void deleteRec() {
            drCanvas.drawRect(0, drCanvas.getHeight()/2, drCanvas.getWidth(), drCanvas.getHeight(),clearPaint);
        }

        /**
         * Maps a value on a linear 0 to 16000 scale exponentially: 16000 maps to 16000, and each
         * 15936 step down divides by 250. For example, 8000 gives about 1001 and 0 gives about 63,
         * so the left half of the view spans roughly 63 to 1000 Hz.
         */
        public double lin2log(double lin) {
            final double steepness = Math.log(250) / 15936; // Controls slope of curve, higher is steeper
            final double maxFreq = 16000;
            return maxFreq / Math.exp(steepness * maxFreq) * Math.exp(steepness * lin);
        }

        /**
         * Clears the whole bitmap, builds the three filters from the current AudioConstEQ fields
         * and the device sample rate, and plots their averaged response. The curve's shape depends
         * only on those fields.
         */
        public void drawResponse(double gain, double freq, int postgain) {
            drCanvas.drawRect(0, 0, drCanvas.getWidth(), drCanvas.getHeight(),clearPaint);
            System.out.println("oski globq " + globalGain + " " + AudioConstEQ.f1 + " " + AudioConstEQ.f2 + " " + AudioConstEQ.f3);
            // New filter objects are made on each redraw, so any change to AudioConstEQ shows on
            // the next call.
            bq = new BiQuadraticFilter(5, AudioConstEQ.f1, AudioConstants.deviceSampleRate, AudioConstEQ.q1, AudioConstEQ.gain1);
            bq2 = new BiQuadraticFilter(3, AudioConstEQ.f2, AudioConstants.deviceSampleRate, AudioConstEQ.q2, AudioConstEQ.gain2);
            bq3 = new BiQuadraticFilter(6, AudioConstEQ.f3, AudioConstants.deviceSampleRate, AudioConstEQ.q3, AudioConstEQ.gain3);

            Paint gray = new Paint();
            gray.setColor(Color.LTGRAY);

            markerPaint.setColor(Color.GREEN);
            // The band labels sit at fixed points a quarter, half and four fifths across the
            // width, not at their positions on the curve.
            drCanvas.drawText(""+(int) AudioConstEQ.f1,mContentRect.width() / 4,100,markerPaint);
            drCanvas.drawText("" + (int) AudioConstEQ.f2, mContentRect.width() / 2, 100, markerPaint);
            drCanvas.drawText(""+(int) AudioConstEQ.f3, mContentRect.width() / 1.25f,100,markerPaint);
            int drawFreq = 16000;

            // one point of the combined filter response per horizontal pixel
            for (double i = 0; i < mContentRect.width(); i += 1) {
                // freqq runs linearly from 0 to just under 16000 across the width, and lin2log
                // turns it into the frequency evaluated. For example, at width 1000, pixel 500
                // gives freqq 8000, which is evaluated at about 1001 Hz.
                double freqq = ((double) drawFreq / ((double) mContentRect.width()) * i);
                // Each band's log_result contributes a third of the plotted value.
                float resultt = ((float) bq.log_result(lin2log(freqq)) + (float) bq2.log_result(lin2log(freqq)) + (float) bq3.log_result(lin2log(freqq))) / 3;
                // Guide lines go where the mapped frequency truncates to 1000 or falls between
                // 3000 and 3010. Depending on the width, zero, one or several adjacent pixels
                // match, and each gets a line.
                if ((int) lin2log(freqq) == 1000 || ((int) lin2log(freqq) >= 3000 && (int) lin2log(freqq) <= 3010)) {
                    if (freqq == 1000.0) {drCanvas.drawText("1000", (float) lin2log(freqq), 200, markerPaint);

                    }

                    drCanvas.drawLine((float)(freqq/drawFreq)*mContentRect.width(),0,(float)(freqq/drawFreq)*mContentRect.width(),mContentRect.height(),markerPaint);

                    System.out.println("oski draw" + (freqq/drawFreq)+ " " + (freqq/drawFreq)*mContentRect.width());
                    System.out.println("oski sher " + resultt + " " + freqq);

                }

                // Zero sits at the vertical centre, a result of 15 reaches the top and -15 the
                // bottom. For example, with height 600 a result of 3 lands at y = 300 - 60 = 240.
                drCanvas.drawPoint((float)(freqq/drawFreq)*mContentRect.width(),(float) (mContentRect.height()/2 - resultt / 15.0 * (mContentRect.height() / 2)),markerPaint);

            }
            // Zero reference line, drawn last so it lies over the curve.
            drCanvas.drawLine(0,mContentRect.height()/2.0f,mContentRect.width(),mContentRect.height()/2.0f,gray);

        }

        /**
         * Reads the file in 7104-byte blocks of 3552 little-endian 16-bit samples. Each drawn
         * block becomes one column, starting at half the initial width and moving one pixel right
         * each time. Read errors are printed, and the stream is closed in finally.
         */
        public void drawFromFile(String streamFileName, int height, int offset, int startMS, int endMS, Paint paint ) {

            FileInputStream musicIn = null;

            File mFile = new File(streamFileName);

            try {
                deleteRec();
                byte[] buffer = new byte[7104];

                musicIn = new FileInputStream(mFile);
                int x = initCanvWidth / 2;
                int i = 0;

                while (musicIn.read(buffer, 0, buffer.length) != -1 ) {
                    // block position in 16-bit samples compared with the requested range in ms
                    if (i * buffer.length / 2 > startMS*44.1*2
                            && i * buffer.length / 2 < endMS*44.1*2)

                    {
                    // Odd blocks are skipped. For example, startMS 1000 gives a bound of 88200
                    // samples; block 25 is the first past it but is odd, so block 26 draws the
                    // first column.
                    if (i % 2 ==0) { //divide half

                        short[] shorts = new short[buffer.length / 2]; // to turn bytes to shorts as either big endian or little endian.
                        ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
                        // get min and max value from current short array (buf)
                        int minMaxValues[] = MainHelper.getMinAndMaxFromShorts(shorts, 0);
                        // set min and max values for drawing
                        if (paint == mp3Paint) {
                            // The gradient runs from half the height to the block's maximum point
                            // and is rebuilt for every column. Any other paint is used as passed.
                            // For y, with height 400 and offset 0, a sample of 16384 maps to (400
                            // + 200) / 2 = 300 and silence maps to 200.
                            mp3Paint.setShader(new LinearGradient(0, height/2, 0, (int) ((height + offset + (shorts[minMaxValues[1]])/32767.0f*height)/2 ), Color.rgb(255, 235, 59), Color.rgb(255, 87, 34), Shader.TileMode.MIRROR));

                        } else if (paint == recPaint) {
                            recPaint.setShader(new LinearGradient(0, (int) (height*1.5), 0, (int) ((height + offset + (shorts[minMaxValues[1]])/32767.0f*height)/2 ), Color.rgb(210,253,246), Color.rgb(3,7,55), Shader.TileMode.MIRROR));
                        }

                        // one pixel wide column between the block's max and min sample
                        drCanvas.drawRect(x, (int) ((height + offset + shorts[minMaxValues[1]] / 32767.0f * height) / 2), x + 1, (int) ((height + offset + shorts[minMaxValues[0]] / 32767.0f * height) / 2), paint);
                        // Columns past the bitmap's 2048-pixel width are clipped.
                        x = x + 1;
                        }

                    }

                    i++;
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                if (musicIn != null) {
                    try {
                        musicIn.close();
                    } catch (IOException e) {
                        System.out.println("Error while closing stream: " + e);
                    }
                }
            }
        }


        /**
         * Handles band selection and finger lift itself, then passes the event to the detectors.
         * Returning true keeps this view receiving the rest of the gesture.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event){
            final int action = event.getAction();
            System.out.println("oski debug " + event.getAction());
            switch (action&MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:

                    // The touch x goes through the same mapping as the curve, and the band whose
                    // region contains it is chosen: below 1000 picks f1, below 3000 picks f2,
                    // below 16000 picks f3. At the exact right edge the mapped value is 16000, so
                    // globalFreq stays unchanged.
                    if (lin2log(16000.0 * (event.getX() / mContentRect.width())) < 1000.0) {
                        globalFreq = (float) AudioConstEQ.f1;
                    } else if (lin2log(16000.0 * (event.getX() / mContentRect.width())) < 3000.0) {
                        globalFreq = (float) AudioConstEQ.f2;
                    } else if (lin2log(16000.0 * (event.getX() / mContentRect.width())) < 16000.0) {
                        globalFreq = (float) AudioConstEQ.f3;
                    }



                    break;
                case MotionEvent.ACTION_UP:

                    // mListener is set here because onAttach either assigns it or throws.
                    mListener.onComplete(CanvasFragmentEq.this);
                    break;

                    default:

            }
            super.onTouchEvent(event);


            // Scrolling is ignored while two or more fingers are down, so a pinch does not also
            // drag a band. The scale detector always gets the event.
            if (event.getPointerCount() < 2) {
                mGestureDetector.onTouchEvent(event);
            }

            mScaleDetector.onTouchEvent(event);
            System.out.println("oski touchvals " + offsetX + " " + scrollByX + " " + canvPosX+ " " + canvPosX + " " + translX  + " " + event.getX());
            return true;
        }


        /**
         * Draws the bitmap scaled by mScaleFactor around the horizontal centre and y = 1. The
         * invalidate at the end schedules another draw, so the view redraws continuously and picks
         * up bitmap changes made elsewhere.
         */
        @Override
        public void onDraw(Canvas canvas) {

            super.onDraw(canvas);

            canvas.save();
            canvas.scale(mScaleFactor, mScaleFactor, canvas.getWidth()/2, 1);
            canvas.drawBitmap(bitmap, 0, 0, recPaint);

            currentMarkerPos = (int) (translX+(canvas.getWidth()/2));

            canvas.restore();

            invalidate();

            dx = 0;

        }

        /**
         * Returning true makes the detector measure the next factor from the current span, so the
         * factors multiply up in mScaleFactor.
         */
        private class ScaleListener
                extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mScaleFactor *= detector.getScaleFactor();
                invalidate();
                return true;
            }
        }
        /**
         * On each drag step, sets the frequency of the band whose region holds the finger, redraws
         * the curve, and derives a playback position from the accumulated scroll.
         */
        private class ScrollListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                System.out.println("oski doing scroll " + distanceX);
                // distanceX is the previous x minus the current x, so dragging right lowers
                // translX. Dividing by the zoom keeps translX in unzoomed pixels.
                translX += distanceX/ mScaleFactor;
                globalGain += distanceY/100;
                globalFreq += distanceX;
                // Uses the same regions as touch down. For example, a finger at the horizontal
                // middle maps to about 1001 Hz and sets f2 to that value.
                if (lin2log(16000.0 * (e2.getX() / mContentRect.width())) < 1000.0) {
                    AudioConstEQ.f1 = lin2log(16000.0 * (e2.getX() / mContentRect.width()));
                } else if (lin2log(16000.0 * (e2.getX() / mContentRect.width())) < 3000.0) {
                    AudioConstEQ.f2 = lin2log(16000.0 * (e2.getX() / mContentRect.width()));
                } else if (lin2log(16000.0 * (e2.getX() / mContentRect.width())) < 16000.0) {
                    AudioConstEQ.f3 = lin2log(16000.0 * (e2.getX() / mContentRect.width()));
                }
                drawResponse(globalGain, e2.getX(), 2);


                // Milliseconds from the scroll distance past offsetX, scaled by drawMsRatio and
                // truncated to int.
                AudioConstants.mPlayerPosition = (int) ((translX-offsetX)*AudioConstants.drawMsRatio);
                System.out.println("oskiman2" + " " + offsetX*AudioConstants.drawMsRatio );


                // The context must be the Activity whose layout holds textTime.
                TextView tt = ((Activity) context).findViewById(R.id.textTime);

                // Shows minutes and the leftover seconds. For example, 125000 ms gives 02:05.
                tt.setText(String.format(Locale.US,
                        "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(AudioConstants.mPlayerPosition),
                        TimeUnit.MILLISECONDS.toSeconds(AudioConstants.mPlayerPosition) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(AudioConstants.mPlayerPosition))
                ));
                return true;
            }
        }
    }

    /**
     * Throws a ClassCastException naming the context when the host does not implement
     * OnCompleteListener, since the view calls the listener on every finger lift.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnCompleteListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnCompleteListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myRootView = inflater.inflate(R.layout.fragment_canvas_eq, container, false);
        RelativeLayout bufferFrame = myRootView.findViewById(R.id.recteq);

        // A new DrawClass is made on each view creation, so its bitmap and scroll state start
        // fresh, and its size comes from the recteq container.
        drawClass = new DrawClass(getActivity());
        bufferFrame.addView(drawClass);

        return myRootView;
    }

}
