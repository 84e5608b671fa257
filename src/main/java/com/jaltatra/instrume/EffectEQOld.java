/*
 * Applies a three-band equaliser either to an in-memory block of 16-bit samples or, in place, to
 * raw little-endian 16-bit samples inside a file. Each path divides samples by 16384 to get
 * floats, passes every sample through three biquad filters built from the band fields (center
 * frequency, q, gain), averages their outputs and scales back. The in-memory path renormalises the
 * result to the input's peak, while the file paths clamp it to the short range. The file paths
 * turn start and end into byte offsets with a factor of 44.1*4 and overwrite the input file chunk
 * by chunk.
 */
package com.jaltatra.instrume;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class EffectEQOld extends EffectClass{
	public float theF0_1 = 3000; //center frequency
	public float theF0_2 = 5000; //center frequency
	public float theF0_3 = 1000; //center frequency
	
	public String type="autotune";
	public float q1 = 1.0f;
	public float q2 = 1.0f;
	public float q3 = 1.0f;

	public float gain1 = 0;
	
	public float gain2 = 0;

	public float gain3 = 0;
	/**
	 * Holds the first band's filter; every doEQ call replaces it, so filter state never carries
	 * over from one call to the next.
	 */
	BiQuadraticFilter bq;
	
	public EffectEQOld() {
		super();
		effectType = "EQ";
	}
	
	@Override
	public void process(String inFile, String outFile, int gotStart, int gotEnd) {
		System.out.println("oski what " + start +" "+ end);
		doEQ(gotStart, gotEnd, inFile, outFile);
	}
	
	@Override
	public void process(String inFile, String outFile) {
		System.out.println("oski what " + start +" "+ end);
		doEQ(inFile, outFile);
	}
	
	@Override
	public short[] process(short sd[])
	{
		return doEQ(sd);
	}
	/**
	 * Filters all three bands, then multiplies by the ratio of input peak to output peak so the
	 * loudest output magnitude equals the loudest input one; for example, input peak 0.5 and
	 * filtered peak 0.25 give gain 2.
	 */
	public short[] doEQ(short sd[])
	{
		float sdf[] = new float[sd.length];
		for(int i=0; i< sdf.length;i++) {
			// Dividing by 16384 maps a short to about -2..2, so 8192 becomes 0.5.
			sdf[i]= sd[i]/ 16384.0f;
		}
		float sdfEffected[] = new float[sdf.length];
		bq = new BiQuadraticFilter(5,theF0_1 , AudioConstants.deviceSampleRate, q1,gain1);
		BiQuadraticFilter bq2 = new BiQuadraticFilter(3,theF0_2 , AudioConstants.deviceSampleRate, q2,gain2);
		BiQuadraticFilter bq3 = new BiQuadraticFilter(6,theF0_3 , AudioConstants.deviceSampleRate, q3,gain3);
		//peak 
		double peakOriginal = 0;
		double peakEffected = 0;
		for(int i=0;i< sdf.length; i++)
		{
			if(peakOriginal < Math.abs(sdf[i]))
				peakOriginal= Math.abs(sdf[i]);
		}

		for(int i=0; i< sdfEffected.length;i++)
		{
			// Each filter sees the same input sample and the three results are averaged, so the
			// bands act in parallel rather than in series.
			sdfEffected[i] = ((float)bq.filter(sdf[i])+(float)bq2.filter(sdf[i]) +(float)bq3.filter(sdf[i]))/3.0f  ;
		}
		for(int i=0;i< sdfEffected.length; i++)
		{
			if(peakEffected < Math.abs(sdfEffected[i]))
				peakEffected= Math.abs(sdfEffected[i]);
		}
		System.out.println("oski peak"+ peakEffected +" "+ peakOriginal);
		double gain = peakOriginal / peakEffected;
		for(int i=0; i< sdfEffected.length;i++)
		{
			sdfEffected[i] =(float) (gain * sdfEffected[i]);
		}
		short tempBuffer[] = new short[sdfEffected.length];
		for(int i=0;i< tempBuffer.length; i++)
		{
			tempBuffer[i] = (short) (sdfEffected[i] * 16384.0f);
		}
		return tempBuffer;
	}
	/**
	 * Limits the work to the overlap of the requested span and the effect's own start..end, then
	 * filters that byte range of inFile in place. For example, start 1000, end 5000, gotStart 3000
	 * and gotEnd 8000 give tmpStart 3000 and tmpEnd 5000; a span wholly outside the effect returns
	 * early.
	 */
	public void doEQ(int gotStart, int gotEnd, String inFile, String outFile)
	{
		int tmpStart = start;
		int tmpEnd = end;
		if(gotStart > end || gotEnd < start)
		{
			System.out.println("oski returning");
			return;
		}
		if(gotStart > start)
			tmpStart = gotStart;
		if(gotEnd < end)
			tmpEnd = gotEnd;
		System.out.println("oskioi eq start" + start + " tmpStart" + tmpStart + " end" + end + " tmpEnd" + tmpEnd + " gotStart"+ gotStart + "gotEnd "+ gotEnd);
		int size = (int)(  (tmpEnd - tmpStart) *(44.1*4));
		
		int bufferLength = 64 * 1024; 
		long fileBufferPointer = (long) (tmpStart * (44.1*4));
		// An odd offset is stepped back one byte so each pair of bytes read forms one
		// little-endian short.
		if(fileBufferPointer %2 != 0)
		{
			fileBufferPointer--;
		}
		// The filters are built once per call and reused for every chunk, so their state runs on
		// across chunk boundaries.
		bq = new BiQuadraticFilter(5,theF0_1 , AudioConstants.deviceSampleRate, q1,gain1);
		BiQuadraticFilter bq2 = new BiQuadraticFilter(3,theF0_2 , AudioConstants.deviceSampleRate, q2,gain2);
		BiQuadraticFilter bq3 = new BiQuadraticFilter(6,theF0_3 , AudioConstants.deviceSampleRate, q3,gain3);
		RandomAccessFile raf = null;

		try {
			raf = new RandomAccessFile(inFile,"rw");
			int i = 0;
			while(i <size)
			{
				// The request is capped at the bytes left of size, so the last chunk may be
				// shorter than 64 KiB.
				byte data[] = new byte[Math.min(bufferLength, size - i)];
				
				raf.seek(fileBufferPointer);
				int read = raf.read(data,0,data.length);
				if(read <= 0)
					break;
				// Trimming to the bytes actually read keeps a short read at end of file from
				// adding zero samples; an odd count loses its last byte in the division by two.
				data = Arrays.copyOf(data, read);
				short sd[] = new short[data.length/2];
				ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sd);
				float sdf[] = new float[sd.length];
				for(int i2=0; i2< sdf.length;i2++) {
					sdf[i2]= sd[i2]/ 16384.0f;
				}
				System.out.println("oski eq test " + q1 + " " + theF0_1);
				
				float sdfEffected[] = new float[sdf.length];
				//peak 
				double peakOriginal = 0;
				double peakEffected = 0;
				for(int i2=0;i2< sdf.length; i2++)
				{
					if(peakOriginal < sdf[i2])
						peakOriginal= sdf[i2];
				}

				for(int i2=0; i2< sdfEffected.length;i2++)
				{
					sdfEffected[i2] = ((float)bq.filter(sdf[i2])+(float)bq2.filter(sdf[i2]) +(float)bq3.filter(sdf[i2]))/3.0f  ;
				}
				System.out.println("oski peak"+ peakEffected +" "+ peakOriginal);
				for(int i2=0;i2< sd.length; i2++)
				{
					// Clamping before the cast keeps loud filtered values from wrapping around to
					// the opposite sign.
					sd[i2] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sdfEffected[i2] * 16384.0f));
				}
				data = new byte[sd.length* 2];
				ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(sd);
				raf.seek(fileBufferPointer);
				raf.write(data, 0, data.length);
				i+=bufferLength;
				fileBufferPointer+=bufferLength;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		finally
		{
			if(raf != null)
			{
				try {
					raf.close();
				} catch (IOException e) {
					// closing errors are ignored
				}
			}
		}
	}

	/**
	 * Same chunked in-place filtering as the ranged version, but always over the effect's full
	 * start..end span.
	 */
	public void doEQ(String inFile, String outFile)
	{
	int tmpStart = start;
	int tmpEnd = end;
	int size = (int)(  (tmpEnd - tmpStart) *(44.1*4));

	int bufferLength = 64 * 1024; 
	long fileBufferPointer = (long) (tmpStart * (44.1*4));
	if(fileBufferPointer %2 != 0)
	{
		fileBufferPointer--;
	}
	bq = new BiQuadraticFilter(5,theF0_1 , AudioConstants.deviceSampleRate, q1,gain1);
	BiQuadraticFilter bq2 = new BiQuadraticFilter(3,theF0_2 , AudioConstants.deviceSampleRate, q2,gain2);
	BiQuadraticFilter bq3 = new BiQuadraticFilter(6,theF0_3 , AudioConstants.deviceSampleRate, q3,gain3);
	RandomAccessFile raf = null;

	
	try {
		int i = 0;
		while(i <size)
		{
			byte data[] = new byte[Math.min(bufferLength, size - i)];
			// the file is only opened once there is a chunk to process
			if(raf == null)
				raf = new RandomAccessFile(inFile,"rw");
			
			raf.seek(fileBufferPointer);
			int read = raf.read(data,0,data.length);
			if(read <= 0)
				break;
			data = Arrays.copyOf(data, read);
			short sd[] = new short[data.length/2];
			ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sd);
			float sdf[] = new float[sd.length];
			for(int i2=0; i2< sdf.length;i2++) {
				sdf[i2]= sd[i2]/ 16384.0f;
			}
			System.out.println("oski eq test " + q1 + " " + theF0_1);

			float sdfEffected[] = new float[sdf.length];
			//peak 
			double peakOriginal = 0;
			double peakEffected = 0;
			for(int i2=0;i2< sdf.length; i2++)
			{
				if(peakOriginal < sdf[i2])
					peakOriginal= sdf[i2];
			}

			for(int i2=0; i2< sdfEffected.length;i2++)
			{
				sdfEffected[i2] = ((float)bq.filter(sdf[i2])+(float)bq2.filter(sdf[i2]) +(float)bq3.filter(sdf[i2]))/3.0f  ;
			}
			System.out.println("oski peak"+ peakEffected +" "+ peakOriginal);
			for(int i2=0;i2< sd.length; i2++)
			{
				sd[i2] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sdfEffected[i2] * 16384.0f));
			}
			data = new byte[sd.length* 2];
			ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(sd);
			raf.seek(fileBufferPointer);
			raf.write(data, 0, data.length);
			i+=bufferLength;
			fileBufferPointer+=bufferLength;
		}
	} catch (IOException e1) {
		e1.printStackTrace();
	}
	finally
	{
		if(raf != null)
		{
			try {
				raf.close();
			} catch (IOException e) {
				// closing errors are ignored
			}
		}
	}
}


}
