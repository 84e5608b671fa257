package com.jaltatra.instrume;

import static org.junit.Assert.*;

import be.tarsos.dsp.pitch.FastYin;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// EffectEQOld draws with android.graphics, so the effects run in Robolectric
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // a stereo recording, both channels alike: a tone of freq Hz from fromMs to toMs, silence elsewhere
    static short[] tone(int ms, int fromMs, int toMs, double freq, int amplitude) {
        short[] s = new short[ms * 441 / 10 * 2];
        for (int frame = fromMs * 441 / 10; frame < toMs * 441 / 10; frame++) {
            s[2 * frame] = s[2 * frame + 1] = (short) (amplitude * Math.sin(2 * Math.PI * freq * frame / 44100));
        }
        return s;
    }

    static File write(File file, short[] samples) throws IOException {
        byte[] data = new byte[samples.length * 2];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
        Files.write(file.toPath(), data);
        return file;
    }

    static short[] read(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        short[] s = new short[data.length / 2];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    // sample index of a time in ms, as the effects compute it
    static int at(int ms) {
        return (int) (EffectAutoTuneOld.getRoundAudioPos(ms) / 2);
    }

    static double energy(short[] s, int fromMs, int toMs) {
        double e = 0;
        for (int i = at(fromMs); i < at(toMs); i++) e += (double) s[i] * s[i];
        return e;
    }

    File recording(short[] samples) throws IOException {
        return write(tmp.newFile(), samples);
    }

    @Test
    public void gainScalesTheRegionBySetDecibels() throws IOException {
        short[] in = tone(1000, 0, 1000, 441, 8000);
        File file = recording(in);
        EffectGain gain = new EffectGain();
        gain.theGain = 6.0206f; // twice the amplitude
        gain.start = 200;
        gain.end = 600;
        gain.process(file.getPath(), file.getPath());

        short[] out = read(file);
        assertEquals(in.length, out.length);
        for (int i = 0; i < in.length; i++) {
            int expected = i >= at(200) && i < at(600) ? 2 * in[i] : in[i];
            assertEquals("sample " + i, expected, out[i], 1);
        }
    }

    @Test
    public void reverbLeavesADecayingTailInsideTheRegion() throws IOException {
        short[] in = tone(1000, 100, 120, 441, 16000);
        File file = recording(in);
        EffectReverb reverb = new EffectReverb();
        reverb.dryWet = 0.7f;
        reverb.decay = 0.7f;
        reverb.start = 100;
        reverb.end = 700;
        reverb.process(file.getPath(), file.getPath());

        short[] out = read(file);
        assertEquals(in.length, out.length);
        double early = energy(out, 130, 200);
        double late = energy(out, 250, 320);
        assertTrue("tail after the burst", late > 0);
        assertTrue("tail decays: " + early + " " + late, early > 2 * late);
        assertArrayEquals(Arrays.copyOf(in, at(100)), Arrays.copyOf(out, at(100)));
        assertEquals(0, energy(out, 700, 1000), 0);
    }

    @Test
    public void eqFiltersTheRegionInPlaceAndABuffer() throws IOException {
        short[] in = tone(2000, 0, 2000, 3000, 8000);
        File file = recording(in);
        EffectEQOld eq = new EffectEQOld(); // notch at theF0_2
        eq.start = 500;
        eq.end = 1500;
        eq.process(file.getPath(), file.getPath());

        short[] out = read(file);
        assertEquals("length kept", in.length, out.length);
        // the first 64 KiB of the region are filtered too
        assertFalse(Arrays.equals(Arrays.copyOfRange(in, at(500), at(500) + 1024),
                Arrays.copyOfRange(out, at(500), at(500) + 1024)));
        assertArrayEquals(Arrays.copyOf(in, at(500)), Arrays.copyOf(out, at(500)));
        assertArrayEquals(Arrays.copyOfRange(in, at(1500), in.length), Arrays.copyOfRange(out, at(1500), in.length));

        short[] buffer = Arrays.copyOf(in, 4096);
        assertFalse(Arrays.equals(buffer, eq.process(buffer.clone())));
        // a buffer with no positive sample keeps its peak
        short[] below = new short[4096];
        for (int i = 0; i < below.length; i++) below[i] = (short) -Math.abs(buffer[i]);
        assertEquals(peak(below), peak(eq.process(below)), 2);
    }

    static int peak(short[] s) {
        int peak = 0;
        for (short v : s) peak = Math.max(peak, Math.abs(v));
        return peak;
    }

    @Test
    public void eqClipsWhatABoostTakesPastTheSampleRange() throws IOException {
        short[] in = tone(500, 0, 500, 100, 16000);
        File whole = recording(in), range = recording(in);
        EffectEQOld eq = new EffectEQOld();
        eq.theF0_1 = 1000;
        eq.gain1 = 20; // low shelf: the 100 Hz tone comes out near four times 16000
        eq.start = 0;
        eq.end = 500;
        eq.process(whole.getPath(), whole.getPath());
        eq.process(range.getPath(), range.getPath(), 0, 500);
        for (File file : new File[]{whole, range}) {
            short[] out = read(file);
            assertTrue(peak(out) >= 32767);
            for (int i = 2; i < out.length; i++) {
                assertTrue("no wrap at " + i, Math.abs(out[i] - out[i - 2]) < 8000);
            }
        }
    }

    @Test
    public void eqKeepsToTheGivenRangeAndTheFilesEnd() throws IOException {
        short[] in = tone(1000, 0, 1000, 3000, 8000);
        File file = recording(in);
        EffectEQOld eq = new EffectEQOld();
        eq.start = 0;
        eq.end = 5000; // past the file's end
        // the range form filters start..end within gotStart..gotEnd, to its last part
        eq.process(file.getPath(), file.getPath(), 200, 800);
        short[] out = read(file);
        assertArrayEquals(Arrays.copyOf(in, at(200)), Arrays.copyOf(out, at(200)));
        assertFalse(Arrays.equals(Arrays.copyOfRange(in, at(200), at(200) + 1024),
                Arrays.copyOfRange(out, at(200), at(200) + 1024)));
        assertFalse(Arrays.equals(Arrays.copyOfRange(in, at(800) - 1024, at(800)),
                Arrays.copyOfRange(out, at(800) - 1024, at(800))));
        assertArrayEquals(Arrays.copyOfRange(in, at(800), in.length), Arrays.copyOfRange(out, at(800), in.length));

        eq.process(file.getPath(), file.getPath());
        assertEquals("length kept", in.length, read(file).length);
    }

    // pitch as EffectAutoTuneOld finds it: FastYin over 2048 interleaved samples
    static float pitch(short[] s, int fromMs) {
        float[] frame = new float[2048];
        for (int i = 0; i < frame.length; i++) frame[i] = s[at(fromMs) + i] / 32767.0f;
        return new FastYin(44100.0f, 2048).getPitch(frame).getPitch();
    }

    @Test
    public void autoTunePullsASteadyToneToTheScale() throws IOException {
        // 182 Hz in stereo is 91 Hz to the effect, between 87.31 and 98 of C-Major's table
        File file = recording(tone(1000, 0, 1000, 182, 12000));
        assertEquals(91, pitch(read(file), 300), 0.5);
        AudioConstants.filePathRecLongFx = file.getPath();
        AudioConstAutoTune.scale = "C-Major";
        EffectAutoTuneOld autoTune = new EffectAutoTuneOld();
        autoTune.start = 0;
        autoTune.end = 1000;
        autoTune.process(file.getPath(), file.getPath());

        assertEquals(87.31, pitch(read(file), 300), 0.5);

        // the scale doubles from octave to octave, up to its fifth: 172 Hz goes to 174.62, 540 Hz to 523.28
        for (double[] tune : new double[][]{{344, 174.62}, {1080, 523.28}}) {
            write(file, tone(1000, 0, 1000, tune[0], 12000));
            autoTune.process(file.getPath(), file.getPath());
            assertEquals(tune[1], pitch(read(file), 300), 4);
        }
    }

    @Test
    public void autoTuneKeepsRangesInsideTheBoundsAndMixesStereoToMono() {
        assertArrayEquals(new int[]{100, 200}, EffectAutoTuneOld.adjustStartEnd(100, 200, 0, 1000));
        assertArrayEquals(new int[]{500, 1000}, EffectAutoTuneOld.adjustStartEnd(500, 2000, 0, 1000));
        assertArrayEquals(new int[]{0, 0}, EffectAutoTuneOld.adjustStartEnd(2000, 3000, 0, 1000));
        assertArrayEquals(new float[]{0.5f, -0.25f},
                EffectAutoTuneOld.stereoToMono(new float[]{0.4f, 0.6f, -0.5f, 0f}), 1e-6f);
    }

    @Test
    public void biQuadraticFilterShelvesAndNotches() {
        BiQuadraticFilter lowShelf = new BiQuadraticFilter(5, 500, 44100, 1.0, 6);
        assertEquals(6, lowShelf.log_result(30), 0.2);
        assertEquals(0, lowShelf.log_result(10000), 0.2);
        BiQuadraticFilter highShelf = new BiQuadraticFilter(6, 5000, 44100, 1.0, -6);
        assertEquals(-6, highShelf.log_result(20000), 0.3);
        assertEquals(0, highShelf.log_result(100), 0.2);
        BiQuadraticFilter notch = new BiQuadraticFilter(3, 1000, 44100, 1.0, 0);
        assertTrue(notch.log_result(1000) < -40);
        assertEquals(0, notch.log_result(50), 0.2);

        // filter() keeps its state from sample to sample: a 1000 Hz sine dies out in the notch
        assertEquals(0, settledPeak(notch, 1000), 0.01);
        // and a 30 Hz sine comes out of the low shelf twice as high
        assertEquals(2, settledPeak(lowShelf, 30), 0.05);
    }

    // the peak of the second half of a one-second sine of freq Hz through the filter
    static double settledPeak(BiQuadraticFilter filter, double freq) {
        double peak = 0;
        for (int n = 0; n < 44100; n++) {
            double y = filter.filter(Math.sin(2 * Math.PI * freq * n / 44100));
            if (n > 22050) peak = Math.max(peak, Math.abs(y));
        }
        return peak;
    }

    @Test
    public void minAndMaxIndicesOfAPart() {
        short[] data = {50, -5, 9, 0, 9, -7, 3};
        assertArrayEquals(new int[]{5, 2}, MainHelper.getMinAndMaxFromShorts(data, 1));
        assertArrayEquals(new int[]{1, 2}, MainHelper.getMinAndMaxFromShorts(data, 1, 3));
        assertArrayEquals(new int[]{3, 4}, MainHelper.getMinAndMaxFromShorts(data, 3, 2));
    }

    @Test
    public void engineCopiesToOutClipsAndKeepsInsideTheFile() throws IOException {
        short[] in = tone(1000, 0, 1000, 441, 10000);
        File inFile = recording(in);
        File outFile = new File(tmp.getRoot(), "out.pcm");
        // +40 dB from 500 ms to past the end of the file
        LiveEffectEngine.doGain(inFile.getPath(), outFile.getPath(), 500, 3000, 40);

        assertArrayEquals("in untouched", in, read(inFile));
        short[] out = read(outFile);
        assertEquals(in.length, out.length);
        assertArrayEquals(Arrays.copyOf(in, at(500)), Arrays.copyOf(out, at(500)));
        for (int i = at(500); i < in.length; i++) {
            assertEquals(Math.max(-32768, Math.min(32767, in[i] * 100)), out[i]);
        }

        // a region that starts past the end changes nothing
        LiveEffectEngine.doReverb(inFile.getPath(), outFile.getPath(), 2000, 3000, 0.5f, 0.5f);
        assertArrayEquals(in, read(outFile));
    }
}
