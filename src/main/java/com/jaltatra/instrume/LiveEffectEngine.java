package com.jaltatra.instrume;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

// Gain and reverb of a region (startMs..endMs) of the raw recording: 16-bit little-endian,
// stereo interleaved, 44.1 kHz. outFile gets inFile with the region processed; it may be inFile.
public class LiveEffectEngine {

	// comb and allpass delays of the Schroeder reverb, in samples of one channel
	static final int[] COMB_DELAYS = {1116, 1188, 1277, 1356};
	static final int[] ALLPASS_DELAYS = {556, 441};
	static final float ALLPASS_GAIN = 0.5f;

	public static void doGain(String inFile, String outFile, int startMs, int endMs, float gainDb) {
		short[] sd = readShorts(inFile);
		if (sd == null)
			return;
		int[] region = region(sd.length, startMs, endMs);
		float factor = (float) Math.pow(10, gainDb / 20.0);
		for (int i = region[0]; i < region[1]; i++) {
			sd[i] = clip(sd[i] * factor);
		}
		writeShorts(outFile, sd);
	}

	public static void doReverb(String inFile, String outFile, int startMs, int endMs, float dryWet, float decay) {
		short[] sd = readShorts(inFile);
		if (sd == null)
			return;
		int[] region = region(sd.length, startMs, endMs);
		for (int channel = 0; channel < 2; channel++) {
			float[][] combs = new float[COMB_DELAYS.length][];
			for (int c = 0; c < combs.length; c++)
				combs[c] = new float[COMB_DELAYS[c]];
			float[][] allpasses = new float[ALLPASS_DELAYS.length][];
			for (int a = 0; a < allpasses.length; a++)
				allpasses[a] = new float[ALLPASS_DELAYS[a]];
			int n = 0;
			for (int i = region[0] + channel; i < region[1]; i += 2, n++) {
				float dry = sd[i];
				// parallel feedback combs
				float wet = 0;
				for (float[] comb : combs) {
					float delayed = comb[n % comb.length];
					comb[n % comb.length] = dry + delayed * decay;
					wet += delayed;
				}
				wet /= combs.length;
				// allpasses in series
				for (float[] allpass : allpasses) {
					float delayed = allpass[n % allpass.length];
					float in = wet + delayed * ALLPASS_GAIN;
					allpass[n % allpass.length] = in;
					wet = delayed - in * ALLPASS_GAIN;
				}
				sd[i] = clip(dry * (1 - dryWet) + wet * dryWet);
			}
		}
		writeShorts(outFile, sd);
	}

	// {first, end} sample index of the region, the byte offset rounded down to even, inside the file
	static int[] region(int samples, int startMs, int endMs) {
		int first = (int) (EffectAutoTuneOld.getRoundAudioPos(startMs) / 2);
		int end = (int) (EffectAutoTuneOld.getRoundAudioPos(endMs) / 2);
		return new int[]{Math.max(0, Math.min(first, samples)), Math.max(0, Math.min(end, samples))};
	}

	static short clip(float sample) {
		return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample)));
	}

	static short[] readShorts(String path) {
		try {
			byte[] data = Files.readAllBytes(Paths.get(path));
			short[] sd = new short[data.length / 2];
			ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sd);
			return sd;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	static void writeShorts(String path, short[] sd) {
		byte[] data = new byte[sd.length * 2];
		ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(sd);
		try {
			Files.write(Paths.get(path), data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
