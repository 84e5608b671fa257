package com.jaltatra.instrume;

public class AudioConstants {
	public static int mPlayerPosition = 0; //ms
	public static float drawMsRatio = 39.7f * 2; //ms per pixel
	public static int deviceSampleRate = 44100;
	public static String filePathRecLongFx;
}
