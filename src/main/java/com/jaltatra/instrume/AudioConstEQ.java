package com.jaltatra.instrume;

public class AudioConstEQ {
	public static double f1 = 500; //below 1000 Hz
	public static double f2 = 2000; //below 3000 Hz
	public static double f3 = 8000; //below 16000 Hz
	public static float q1 = 1.0f;
	public static float q2 = 1.0f;
	public static float q3 = 1.0f;
	public static float gain1 = 0; //dB
	public static float gain2 = 0;
	public static float gain3 = 0;
}
