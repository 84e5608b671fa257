package com.jaltatra.instrume;

public class MainHelper {

	// {index of the smallest, index of the largest} sample from start to the end
	public static int[] getMinAndMaxFromShorts(short[] data, int start) {
		return getMinAndMaxFromShorts(data, start, data.length - start);
	}

	// {index of the smallest, index of the largest} sample of data[start..start+length)
	public static int[] getMinAndMaxFromShorts(short[] data, int start, int length) {
		int min = start;
		int max = start;
		for (int i = start + 1; i < start + length; i++) {
			if (data[i] < data[min])
				min = i;
			if (data[i] > data[max])
				max = i;
		}
		return new int[]{min, max};
	}
}
