package com.jaltatra.instrume;

public class AudioConstCompressor {
	public static float attack = 0.0002f;
	public static float release = 0.002f;
	public static float threshold = 0.5f;
	public static float ratio = 4.0f;
	public static float correction = 0.5f; //0..1
}
