/*
 * Hosts a custom view that draws into an offscreen bitmap 2048 pixels wide, which onDraw copies to
 * the screen scaled by a pinch factor. The view has three drawing routines: a picker for four
 * reverb presets laid out in screen quadrants, a plot of the response of three biquad filters, and
 * a waveform read from a raw 16-bit file. A touch down picks a quadrant, and a touch up or any
 * size change calls the host activity's OnCompleteListener, so the activity must implement it.
 * onSizeChanged creates drCanvas and mContentRect, so it must run before any drawing routine.
 */
package com.jaltatra.instrume;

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

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Bitmap, listener, content rectangle, scale factor and gesture detectors live here and are shared
 * with the inner DrawClass view.
 */
public class CanvasFragmentReverb extends Fragment {

    /**
     * Set in onCreateView, so it stays null until the fragment's view has been created.
     */
    public DrawClass drawClass;
    private Bitmap bitmap;
    private OnCompleteListener mListener;
    private Rect mContentRect;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Starts at 1 (no zoom); each pinch step multiplies it further, and onDraw applies it.
     */
    private float mScaleFactor = 1.f;
    private GestureDetector mGestureDetector;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The drawing view is added to the RelativeLayout with id recteq, so that layout must
        // contain it.
        View view = inflater.inflate(R.layout.fragment_canvas_eq, container, false);
        RelativeLayout canvView = view.findViewById(R.id.recteq);

        // A new view is built on each onCreateView, so a recreated fragment view never reuses an
        // old DrawClass or its bitmap.
        drawClass = new DrawClass(getActivity());

        canvView.addView(drawClass);

        return view;
    }

    /**
     * The cast makes the attaching activity's type a precondition; a failed cast is thrown again
     * with a message naming the missing interface, so mListener is set before onSizeChanged or a
     * touch up can use it.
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

    public interface OnCompleteListener {
        void onComplete();
    }

    /**
     * An inner class rather than a static one, so it can read and replace the enclosing fragment's
     * bitmap, mContentRect and mScaleFactor.
     */
    public class DrawClass extends View {

        Context context;
        Paint recPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint mp3Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint clearPaint = new Paint();
        Paint currentCursor = new Paint();
        /**
         * Captured only by the first onSizeChanged that sees a width of zero here; drawFromFile
         * starts its waveform at half of this width.
         */
        public int initCanvWidth = 0;
        public int initCanvHeight = 0;
        protected int currentMarkerPos = 0;

        float scrollByX = 0;
        float xDown = 0;
        float xUp = 0;
        float offsetX = 0;
        float canvPosX = 0;
        int dx;
        float translX;

        /**
         * -1 means no preset chosen; 0 to 3 are the quadrants set by onTouchEvent and read by
         * drawReverbOptions.
         */
        int selectedReverb = -1;

        float samples = 1000f;
        float xSteps = 10f;

        public float globalGain = 1.414f;
        public float globalFreq = 100.f;

        Canvas drCanvas;

        BiQuadraticFilter filter1;
        BiQuadraticFilter filter2;
        BiQuadraticFilter filter3;

        public DrawClass(Context context) {
            super(context);
            this.context = context;

            clearPaint.setColor(getResources().getColor(R.color.colorPrimaryLight));
            recPaint.setColor(getResources().getColor(R.color.colorRed));
            markerPaint.setColor(getResources().getColor(R.color.colorRed));
            markerPaint.setTextSize(72);
            currentCursor.setColor(Color.WHITE);

            mScaleDetector = new ScaleGestureDetector(this.context, new ScaleListener());
            mGestureDetector = new GestureDetector(this.context, new ScrollListener());

        }

        /**
         * Example: w=1080, h=800 gives a 2048x800 bitmap and mContentRect 0,0,1080,800, and the
         * whole bitmap is filled with clearPaint. The bitmap width is fixed and does not follow w.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // The old bitmap is recycled only when a new one will replace it; at h=0 it is kept
            // and bound to the new canvas.
            if (bitmap != null && h > 0) {
                bitmap.recycle();
            }
            // A fresh Canvas on every size change, so any earlier drawing on drCanvas is not
            // carried over except through a kept bitmap.
            drCanvas = new Canvas();
            if (h > 0) {
                bitmap = Bitmap.createBitmap(2048, h, Bitmap.Config.ARGB_8888);
            }
            drCanvas.setBitmap(bitmap);

            if (initCanvWidth == 0) {
                initCanvWidth = w;
                initCanvHeight = h;
            }
            mp3Paint.setAntiAlias(true);
            recPaint.setAntiAlias(true);

            mContentRect = new Rect(0, 0, w, h);
            drCanvas.drawRect(0, 0, drCanvas.getWidth(), drCanvas.getHeight(), clearPaint);

            mListener.onComplete();

        }

        /**
         * Measures the text at 96 and scales proportionally: bounds 70 pixels high with a desired
         * height of 35 gives 96*35/70 = 48. Empty text gives zero bounds height, and the float
         * division then yields infinity or NaN.
         */
        public void setTextSizeForHeight(Paint paint, float desiredHeight,
                                         String text) {
            final float testTextSize = 96f;
            paint.setTextSize(testTextSize);
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            float textHeight = bounds.height();
            paint.setTextSize(testTextSize * desiredHeight / textHeight);
        }

        /**
         * Reads the shared player position rather than the currentMarkerPos field that onDraw
         * updates.
         */
        public int getCurrentMarkerPos() {
            return AudioConstants.mPlayerPosition;
        }

        /**
         * Clears only the lower half of the bitmap, from the middle row down, across its full
         * 2048-pixel width.
         */
        public void deleteRec() {
            int posY = drCanvas.getHeight() / 2;
            drCanvas.drawRect(0, posY, drCanvas.getWidth(), drCanvas.getHeight(), clearPaint);
        }

        /**
         * Computes 16000*exp(k*(lin-16000)) with k = ln(250)/15936. lin=16000 returns 16000, and
         * lin=0 returns about 16000/255.6 ≈ 63, so equal linear steps spread exponentially across
         * the band.
         */
        public double lin2log(double lin) {
            final double steepness = Math.log(250) / 15936;
            final double maxFreq = 16000;
            return maxFreq / Math.exp(steepness * maxFreq) * Math.exp(steepness * lin);
        }

        /**
         * Clears the whole bitmap, builds three filters from the shared EQ settings, labels their
         * frequencies, then plots each filter and their average for every pixel column.
         */
        public void drawResponse(double freq1, double freq2, int msec) {

            //clear
            drCanvas.drawRect(0, 0, drCanvas.getWidth(), drCanvas.getHeight(), clearPaint);

            System.out.println("oski globq "+globalGain+" "+AudioConstEQ.f1+" "+AudioConstEQ.f2+" "+AudioConstEQ.f3);

            // Each filter takes a different first argument, and all three use the device sample
            // rate, so the curve depends on the current hardware rate.
            filter1 = new BiQuadraticFilter(5,AudioConstEQ.f1,AudioConstants.deviceSampleRate,AudioConstEQ.q1,AudioConstEQ.gain1);
            filter2 = new BiQuadraticFilter(3,AudioConstEQ.f2,AudioConstants.deviceSampleRate,AudioConstEQ.q2,AudioConstEQ.gain2);
            filter3 = new BiQuadraticFilter(6,AudioConstEQ.f3,AudioConstants.deviceSampleRate,AudioConstEQ.q3,AudioConstEQ.gain3);


            Paint filterPaint = new Paint();
            filterPaint.setColor(Color.LTGRAY);
            // markerPaint stays green after this call until drawReverbOptions resets its colour.
            markerPaint.setColor(Color.GREEN);
            // Labels sit at a quarter, a half and 80% of the view width, 50 pixels from the top.
            drCanvas.drawText(""+(int)AudioConstEQ.f1,mContentRect.width()/4,50,markerPaint);
            drCanvas.drawText(""+(int)AudioConstEQ.f2,mContentRect.width()/2,50,markerPaint);
            drCanvas.drawText(""+(int)AudioConstEQ.f3,mContentRect.width()/1.25f,50,markerPaint);
            int hiToCut = 16000;
            // Hertz per pixel column: a width of 1080 gives about 14.81, so x runs from 0 up to
            // just under 16000 before warping.
            double divFreq = (double) hiToCut / (double) mContentRect.width();
            int freqSteps = 1;

            for(double x = 0;x < mContentRect.width();x += freqSteps){
                double freq = divFreq*x;

                float result1 = (float) filter1.log_result(lin2log(freq));

                float result2 = (float) filter2.log_result(lin2log(freq));

                float result3 = (float) filter3.log_result(lin2log(freq));

                // The plotted y is h/2 - r/15*(h/2), so ±15 fills the height. With h=800 and r=6
                // the point lands at 400-160 = 240. The average is drawn in markerPaint, the
                // single filters in grey.
                float combinedResult = (result1+result2+result3)/3.f;
                System.out.println("oskitest "+lin2log(freq));
                // Marks columns whose warped frequency truncates to 1000 or to 3000 through 3010.
                // Since freq = 16000*x/width, the line's x of freq/16000*width works out to the
                // column x itself.
                if((int)lin2log(freq) == 1000 || ((int)lin2log(freq) >= 3000 && (int)lin2log(freq) <= 3010)){
                    if(freq == 1000)drCanvas.drawText("1000",(float)lin2log(freq),200,markerPaint);
                    drCanvas.drawLine((float) (freq/16000.d) * mContentRect.width(),0,(float) (freq/16000.d) * mContentRect.width(),mContentRect.height(),markerPaint);
                    System.out.println("oski draw" +(freq/16000.d)+" "+
                        (freq/16000.d)*mContentRect.width());
                    System.out.println("oski sher " + combinedResult +" " +freq);
                }

                //1st filter
                drCanvas.drawPoint((float) (freq/16000.d) * mContentRect.width(), (float) (mContentRect.height() / 2 - result1 / 15.d * (mContentRect.height() / 2)),  filterPaint);
                //2nd filter
                drCanvas.drawPoint((float) (freq/16000.d) * mContentRect.width(), (float) (mContentRect.height() / 2 - result2 / 15.d * (mContentRect.height() / 2)),  filterPaint);
                //3rd filter
                drCanvas.drawPoint((float) (freq/16000.d) * mContentRect.width(), (float) (mContentRect.height() / 2 - result3 / 15.d * (mContentRect.height() / 2)),  filterPaint);
                //resulting shelf
                drCanvas.drawPoint((float) (freq/16000.d) * mContentRect.width(), (float) (mContentRect.height() / 2 - combinedResult / 15.d * (mContentRect.height() / 2)),  markerPaint);
            }

        }

        /**
         * Draws a cross that splits the view into quadrants, then the four preset labels on top of
         * existing content without clearing first. Drawing the selected preset also writes its
         * decay and dry/wet mix into AudioConstReverb: 0.2, 0.4, 0.5 or 0.7.
         */
        public void drawReverbOptions(){
            Paint axisPaint = new Paint(-1);
            axisPaint.setColor(Color.WHITE);
            drCanvas.drawLine(0,mContentRect.height()/2,mContentRect.width(),mContentRect.height()/2,axisPaint);
            drCanvas.drawLine(mContentRect.width()/2,0,mContentRect.width()/2,mContentRect.height(),axisPaint);


            // The font is loaded from resources on every call.
            Typeface customFont = Typeface.create(ResourcesCompat.getFont(context,R.font.roboto_thin),Typeface.NORMAL);
            markerPaint.setTypeface(customFont);
            markerPaint.setTextSize(72);
            markerPaint.setColor(Color.WHITE);
            // Label positions match the touch quadrants: 0 top-left, 1 top-right, 2 bottom-left, 3
            // bottom-right.
            if(selectedReverb == 0){
                AudioConstReverb.decay = 0.2f;
                AudioConstReverb.dryWet = 0.2f;
                markerPaint.setColor(getResources().getColor(R.color.green));
            }else{
                markerPaint.setColor(Color.WHITE);
            }
            drCanvas.drawText("SMALL",mContentRect.width()/8,mContentRect.height()/4,markerPaint);
            drCanvas.drawText("ROOM",mContentRect.width()/8+10,mContentRect.height()/4+markerPaint.getFontSpacing(),markerPaint);

            if(selectedReverb == 1){
                AudioConstReverb.decay = 0.4f;
                AudioConstReverb.dryWet = 0.4f;
                markerPaint.setColor(getResources().getColor(R.color.green));
            }else{
                markerPaint.setColor(Color.WHITE);
            }
            drCanvas.drawText("LARGE",mContentRect.width()-mContentRect.width()/3,mContentRect.height()/4,markerPaint);
            drCanvas.drawText("HALL",mContentRect.width()-mContentRect.width()/3+20,mContentRect.height()/4+markerPaint.getFontSpacing(),markerPaint);

            if(selectedReverb == 2){
                AudioConstReverb.decay = 0.5f;
                AudioConstReverb.dryWet = 0.5f;
                markerPaint.setColor(getResources().getColor(R.color.green));
            }else{
                markerPaint.setColor(Color.WHITE);
            }
            drCanvas.drawText("CHAMBER",mContentRect.width()/10,mContentRect.height()-mContentRect.height()/4,markerPaint);

            if(selectedReverb == 3){
                AudioConstReverb.decay = 0.7f;
                AudioConstReverb.dryWet = 0.7f;
                markerPaint.setColor(getResources().getColor(R.color.green));
            }else{
                markerPaint.setColor(Color.WHITE);
            }
            drCanvas.drawText("PLATE",mContentRect.width()-mContentRect.width()/3,mContentRect.height()-mContentRect.height()/4,markerPaint);
        }

        /**
         * Reads the file in 7104-byte chunks of little-endian 16-bit samples. Chunk n starts at
         * sample n*3552, compared against milliseconds times 88.2. For beginMSec=1000 the
         * threshold is 88200, so chunk 24 (85248) is skipped and chunk 25 (88800) is the first one
         * in range.
         */
        public void drawFromFile(String recPath, int height, int offsetY, final int beginMSec, int endMSec, Paint paintToPlot) {

            File file = new File(recPath);
            deleteRec();
            int column = 0;
            FileInputStream is = null;
            byte[] bytes = new byte[7104];
            try {
                is = new FileInputStream(file);
                // The waveform begins at the horizontal middle of the initial width and moves
                // right one pixel per drawn chunk.
                column = initCanvWidth / 2;
                int xCount = 0;

                while (is.read(bytes, 0, bytes.length) != -1) {
                    int currByteCount = xCount * bytes.length;

                    int currSampleNr = (currByteCount/2);

                    //check start of recording and skip if start is not reached
                    if(currSampleNr > beginMSec * 44.1 * 2) {

                        //check end of recording
                        if (currSampleNr < endMSec * 44.1 * 2) {

                        //every second buffer only!
                        if (xCount % 2 == 0) {

                            short[] output = new short[bytes.length / 2];
                            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(output);

                            // The two returned values are used as indexes into output to pick the
                            // extreme samples that bound the bar.
                            int[] result = MainHelper.getMinAndMaxFromShorts(output, 0);

                            if (paintToPlot == mp3Paint) {
                                // The shader is chosen by comparing object identity with this
                                // view's own paints; any other Paint keeps whatever shader it
                                // already has.
                                mp3Paint.setShader(new LinearGradient(0, height / 2, 0, (int) ((output[result[1]] / 32767f * height + (height + offsetY)) / 2f), Color.rgb(255, 235, 59), Color.rgb(255, 87, 34), Shader.TileMode.MIRROR));
                            } else if (paintToPlot == recPaint) {
                                recPaint.setShader(new LinearGradient(0, (int) (height * 1.5), 0, (int) ((output[result[1]] / 32767f * height + (height + offsetY)) / 2f), Color.rgb(210, 253, 246), Color.rgb(3, 7, 55), Shader.TileMode.MIRROR));
                            }

                            // y = (s/32767*height + height + offsetY)/2. With height 400 and
                            // offsetY 0, s=32767 maps to 400, s=0 to 200 and s=-32767 to 0.
                            drCanvas.drawRect(column, (int) ((output[result[1]] / 32767f * height + (height + offsetY)) / 2f), column + 1, (int) ((output[result[0]] / 32767f * height + (height + offsetY)) / 2f), paintToPlot);


                            column++;
                        }
                    }
                    }
                    xCount++;
                }

            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed whether reading succeeds or not; failures are only printed,
                // so the caller gets whatever was drawn before the error.
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ex) {
                    System.out.println("Error while closing stream: " + ex);
                }
            }
        }

        @Override
        public boolean performClick() {
            // Reports the click as handled without calling the superclass.
            return true;
        }

        /**
         * Consumes scroll gestures without changing any state.
         */
        private class ScrollListener extends
                GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            System.out.println("oski debug " + event.getAction());
            int command = (event.getAction() & MotionEvent.ACTION_MASK);


            // Example: with a content area of 1080x800, a tap at (700, 300) is right of 540 and
            // above 400, so it selects 1. The choice only takes effect when drawReverbOptions runs
            // again.
            switch (command) {
                case MotionEvent.ACTION_DOWN:

                    if(event.getX() > mContentRect.width()/2){
                        if(event.getY() > mContentRect.height()/2){
                            selectedReverb = 3;
                        }else{
                            selectedReverb = 1;
                        }
                    }else{
                        if(event.getY() > mContentRect.height()/2){
                            selectedReverb = 2;
                        }else{
                            selectedReverb = 0;
                        }
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting the finger notifies the host activity, the same callback that
                    // onSizeChanged uses.
                    mListener.onComplete();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    break;
                default:
                    break;
            }
            super.onTouchEvent(event);

            // Multi-touch events skip the gesture detector, so pinches reach only the scale
            // detector.
            if (event.getPointerCount() < 2) {
                mGestureDetector.onTouchEvent(event);
            }
            mScaleDetector.onTouchEvent(event);

            System.out.println("oski touchvals " + offsetX + " " + scrollByX + " " + canvPosX + " " + canvPosX + " " + translX + " " + event.getX());
            // Returning true for every event keeps the rest of the gesture stream coming to this
            // view.
            return true;
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            canvas.save();
            // Scales about the horizontal centre and a pivot of y=1, so a zoom spreads outward
            // from the middle while the top edge stays nearly fixed.
            canvas.scale(mScaleFactor, mScaleFactor, canvas.getWidth() / 2, 1);
            canvas.drawBitmap(bitmap, 0, 0, recPaint);
            currentMarkerPos = (int) (translX + (canvas.getWidth() / 2));
            canvas.restore();
            // Requests another frame on every draw, so the view redraws continuously and picks up
            // bitmap changes without a separate invalidate.
            invalidate();
            dx = 0;
        }

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor compounds: two steps of 1.1 give 1.21.
                mScaleFactor *= detector.getScaleFactor();

                invalidate();
                return true;
            }
        }
    }
}
