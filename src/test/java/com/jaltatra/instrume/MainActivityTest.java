package com.jaltatra.instrume;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// the app as it starts: MainActivity with its three screens, on a recording in its files folder
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    File recording;
    MainActivity activity;

    @Before
    public void start() throws IOException {
        recording = new File(RuntimeEnvironment.getApplication().getFilesDir(), "recLongFx.pcm");
        EffectsTest.write(recording, EffectsTest.tone(2000, 0, 2000, 2500, 12000));
        AudioObjects.allEffects.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void touch(View view, float[][] points) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 20 * i, action, points[i][0], points[i][1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void eqDragSetsTheBandAndEqualisesTheRecording() throws IOException {
        CanvasFragmentEq.DrawClass eq = activity.eqFragment.drawClass;
        byte[] before = Files.readAllBytes(recording.toPath());
        float y = eq.getHeight() / 2f;
        // leftwards in the left half of the curve: the low band, and the player 40 px on
        touch(eq, new float[][]{{100, y}, {80, y}, {60, y}, {60, y}});

        assertEquals(eq.lin2log(16000.0 * 60 / eq.getWidth()), AudioConstEQ.f1, 0.01);
        assertEquals(40 * AudioConstants.drawMsRatio, AudioConstants.mPlayerPosition, 1);
        assertEquals("00:03", timeShown());
        assertEquals(1, AudioObjects.allEffects.size());
        assertEquals((float) AudioConstEQ.f1, ((EffectEQOld) AudioObjects.allEffects.get(0)).theF0_1, 0.01);
        byte[] after = Files.readAllBytes(recording.toPath());
        assertEquals(before.length, after.length);
        assertFalse(Arrays.equals(before, after));
    }

    @Test
    public void reverbTapPicksThePresetAndReverbsTheRecording() throws IOException {
        CanvasFragmentReverb.DrawClass reverb = activity.reverbFragment.drawClass;
        byte[] before = Files.readAllBytes(recording.toPath());
        float x = reverb.getWidth() * 0.75f, y = reverb.getHeight() * 0.75f;
        // bottom right: PLATE
        touch(reverb, new float[][]{{x, y}, {x, y}});

        assertEquals(0.7f, AudioConstReverb.decay, 0);
        assertEquals(0.7f, AudioConstReverb.dryWet, 0);
        assertEquals(1, AudioObjects.allEffects.size());
        assertEquals(0.7f, ((EffectReverb) AudioObjects.allEffects.get(0)).decay, 0);
        assertFalse(Arrays.equals(before, Files.readAllBytes(recording.toPath())));
    }

    String timeShown() {
        return ((TextView) activity.findViewById(R.id.textTime)).getText().toString();
    }

    static EffectClass effect(int start, int end) {
        EffectGain effect = new EffectGain();
        effect.start = start;
        effect.end = end;
        return effect;
    }

    @Test
    public void compressorTapInTheBottomStripRemovesEveryEffectUnderIt() {
        CanvasFragmentCompressor.DrawClass compressor = activity.compressorFragment.drawClass;
        // 0..2000 ms is 0..25 px right of the middle at drawMsRatio, 1000..3000 ms 12..37 px
        EffectClass other = effect(1000, 3000);
        AudioObjects.allEffects.addAll(Arrays.asList(effect(0, 2000), effect(0, 2000), other));
        float middle = compressor.getWidth() / 2f, strip = compressor.getHeight() - 50;

        touch(compressor, new float[][]{{middle + 10, strip - 100}, {middle + 10, strip - 100}});
        assertEquals(3, AudioObjects.allEffects.size());
        touch(compressor, new float[][]{{middle + 10, strip}, {middle + 10, strip}});
        assertEquals(Arrays.asList(other), AudioObjects.allEffects);
    }

    @Test
    public void compressorDragMovesThePlayerAndShowsItsTime() {
        CanvasFragmentCompressor.DrawClass compressor = activity.compressorFragment.drawClass;
        float y = compressor.getHeight() / 2f;
        touch(compressor, new float[][]{{300, y}, {250, y}, {200, y}, {200, y}});

        assertEquals(100 * 39.7 * 2, AudioConstants.mPlayerPosition, 1);
        assertEquals("00:07", timeShown());
        int[] at = new int[2];
        activity.findViewById(R.id.textTime).getLocationInWindow(at);
        assertTrue(at[1] >= activity.getActionBar().getHeight());
    }

    static Bitmap shown(View view) {
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        return shown;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void waveformIsDrawnFromTheRecording() {
        CanvasFragmentEq.DrawClass eq = activity.eqFragment.drawClass;
        int height = eq.getHeight();
        eq.drawFromFile(recording.getPath(), height, 0, 0, 2000, eq.recPaint);

        Bitmap shown = shown(eq);
        int clear = eq.clearPaint.getColor();
        int y = height * 6 / 10;
        // the waveform starts in the middle, one column for each two blocks of 7104 bytes
        assertEquals(clear, shown.getPixel(eq.getWidth() / 2 - 5, y));
        assertNotEquals(clear, shown.getPixel(eq.getWidth() / 2 + 5, y));
        assertEquals(clear, shown.getPixel(eq.getWidth() / 2 + 30, y));

        // up to 1000 ms: 12 columns, on the reverb screen too
        eq.drawFromFile(recording.getPath(), height, 0, 0, 1000, eq.recPaint);
        CanvasFragmentReverb.DrawClass reverb = activity.reverbFragment.drawClass;
        reverb.drawFromFile(recording.getPath(), height, 0, 0, 1000, reverb.recPaint);
        for (Bitmap screen : new Bitmap[]{shown(eq), shown(reverb)}) {
            assertNotEquals(clear, screen.getPixel(eq.getWidth() / 2 + 11, y));
            assertEquals(clear, screen.getPixel(eq.getWidth() / 2 + 13, y));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void compressorWaveformReadsWholeSamples() throws IOException {
        // left +12288, right -12288 in every frame: each column spans both
        short[] frames = new short[44100 * 2];
        for (int i = 0; i < frames.length; i++) frames[i] = (short) (i % 2 == 0 ? 12288 : -12288);
        EffectsTest.write(recording, frames);
        CanvasFragmentCompressor.DrawClass compressor = activity.compressorFragment.drawClass;
        assertEquals("an odd number of bytes a pixel", 1, (int) (1000 * 44.1 * 4) / compressor.getWidth() % 2);
        activity.onComplete(activity.compressorFragment);

        Bitmap shown = shown(compressor);
        for (int x = 0; x < 10; x++) {
            assertNotEquals("column " + x, compressor.clearPaint.getColor(), shown.getPixel(x, compressor.getHeight() * 6 / 10));
        }
    }

    @Test
    public void compressorDrawsFewerSamplesThanPixels() throws Exception {
        // 2 ms: fewer bytes, and fewer samples, than the screen has pixels
        EffectsTest.write(recording, EffectsTest.tone(2, 0, 2, 2500, 12000));
        CanvasFragmentCompressor.DrawClass compressor = activity.compressorFragment.drawClass;
        FutureTask<Void> draw = new FutureTask<>(() -> {
            activity.onComplete(activity.compressorFragment);
            compressor.drawFromFile(EffectsTest.tone(2, 0, 2, 2500, 12000), 0, 0, 0, 100, compressor.recPaint);
            return null;
        });
        Thread thread = new Thread(draw);
        thread.setDaemon(true);
        thread.start();
        draw.get(10, TimeUnit.SECONDS);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screensOutliveAResizeToNoHeight() {
        for (View screen : new View[]{activity.eqFragment.drawClass, activity.compressorFragment.drawClass,
                activity.reverbFragment.drawClass}) {
            screen.layout(0, 0, screen.getWidth(), 0);
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), 1, Bitmap.Config.ARGB_8888)));
        }
    }
}
