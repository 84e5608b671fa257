/*
 * Pitch-corrects a stretch of 16-bit little-endian PCM in place. process picks the scale table,
 * then decomposeAndDrawPitchPeriods reads AudioConstants.filePathRecLongFx in 4096-byte chunks,
 * estimates each chunk's pitch with TarsosDSP's FastYin and, for pitched chunks, cuts a
 * Hann-windowed frame two periods long. processDualPitchArray overlap-adds the frames into one
 * buffer, spacing them by the ratio between each frame's frequency and the nearest note from
 * pitchCorrector, and the result is converted back to bytes and written over the same file region.
 * The static currentScale is shared state: setUpScale must fill it before pitchCorrector is used,
 * which process and processDualPitchArray both do. Other helpers compute correlations, windows,
 * interpolation and sample-format conversions on arrays passed in.
 */
package com.jaltatra.instrume;

import be.tarsos.dsp.pitch.FastYin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Effect tagged "A"; process forwards its retune and humanize settings to the static pipeline
 * below.
 */
public class EffectAutoTuneOld extends EffectClass {

	public String type = "A";
	public float humanize = 0.0f;
	/**
	 * Forwarded as retuneAmount; processDualPitchArray multiplies it by 25 to bound how long a run
	 * of same-note frames keeps its original spacing.
	 */
	public float retune = 0.0f;
	public String scale = "C-Major";
	
	public EffectAutoTuneOld(){
		effectType = "A";
		
	}
	
	@Override
	public void process(String inFile,String outFile,int start,int end){
		System.out.println("oski what " + this.start + " " + this.end+" "+this.retune);
		currentScale = setUpScale(AudioConstAutoTune.scale);
		decomposeAndDrawPitchPeriods(AudioConstants.filePathRecLongFx, start, end,this.retune,this.humanize);
	}
	
	@Override
	public void process(String inFile,String outFile){
		
		
		currentScale = setUpScale(AudioConstAutoTune.scale);
		System.out.println("oski what " + this.start + " " + this.end);
		decomposeAndDrawPitchPeriods(AudioConstants.filePathRecLongFx, this.start, this.end,this.retune,this.humanize);
	}
	
	
     /**
      * Scans backwards from the second-to-last sample and returns how many steps it took to reach
      * the last positive-to-negative crossing (arr[i-1] > 0, arr[i] < 0), a distance counted from
      * the end; returns arr.length when there is none. Example: length 6 with the crossing at i =
      * 3 returns 2.
      */
     public int seekBestRight(float[] arr) {
	    	
	int tmpCounter = 0;
    	
    	
    	for(int i = arr.length -2 ; i > 0 ; i--){
    		tmpCounter++;
					if(arr[i] < 0 && arr[i-1] >0){
						
						return tmpCounter;
					}
    	
    	}
    	
    	return arr.length;
    }
    
    /**
     * Returns the index of the first sample that turns negative right after a positive one, or
     * arr.length if none; {0.2, 0.1, -0.3} gives 2. Exact zeros count as neither sign.
     */
    public int seekBestLeft(float[] arr) {
	  
    	
    	for(int i = 1 ; i < arr.length ; i++){
    	
					if(arr[i] < 0 && arr[i-1] >0){
						
						return i;
					}
    	
    	}
    	
    	return arr.length;
    }
	
	
	
	/**
	 * Summation window of calcCrossCorr and both branches of its mode overload; the loops start at
	 * index 1023, so a myarrBig shorter than 1024 makes the sum empty and the result 0.
	 */
	static int overlapLength = 1024;
	static int overlapLengthBig = 2048;
	static float[] myarr;
	static float[] myarrLess; 
	static float tmpRatio = 0;
	/**
	 * Reset to 1 in processDualPitchArray's last hop branch.
	 */
	static float retuneSpeed = 1.0f;
	/**
	 * Five octaves of a seven-note scale in ascending Hz, written by setUpScale and searched by
	 * pitchCorrector; while it is all zeros pitchCorrector leaves every frequency unchanged.
	 */
	static float[] currentScale = new float[35];
	
	/**
	 * Aligns the tail of myarrLess, shifted back by start, with the tail of myarrBig and walks it
	 * from the end, dividing each single-sample product by that myarrBig sample's magnitude.
	 * Returns the index with the largest change from the previous step, or 5 if no step beats the
	 * running maximum. A zero sample in myarrBig gives 0/0 = NaN, and NaN comparisons are false,
	 * so such positions never set d.
	 */
	static double calcCrossCorrForward(float[] myarrBig,float[] myarrLess,int start){
		int d= 5;
		System.out.println("oskicorr start");
		double tmpXCorr = 0;
		double tmpXCorrPow = 0;
		double xcorrOld = 0;
		double diff = 0;
		
		for(int i= myarrLess.length-1; i >=0;i--){
			
			if(i-start >= 0 && myarrBig.length-myarrLess.length+i>=0 ){
				
				tmpXCorr = myarrBig[myarrBig.length-myarrLess.length+i]*myarrLess[i-start];
				tmpXCorrPow = (myarrBig[myarrBig.length-myarrLess.length+i]*myarrBig[myarrBig.length-myarrLess.length+i]);
				
				if(i<100)System.out.println("oskicorr "+(tmpXCorr/Math.pow(tmpXCorrPow, 0.5)));
				
				if(tmpXCorr == -1){
					diff = tmpXCorr/Math.pow(tmpXCorrPow, 0.5);
				}
				
				// remember the position of the largest jump between neighbouring values
				if(Math.abs(Math.abs(tmpXCorr/Math.pow(tmpXCorrPow, 0.5)) - 
							Math.abs(xcorrOld/Math.pow(tmpXCorrPow, 0.5))) > diff ){
					
					diff = Math.abs(Math.abs(tmpXCorr/Math.pow(tmpXCorrPow, 0.5)) - 
							Math.abs(xcorrOld/Math.pow(tmpXCorrPow, 0.5)));

					
					System.out.println("oskicorr diff "+diff+" "+i+" "+xcorrOld+" "+tmpXCorr);
					
					d = i;
				}	
					
				
				xcorrOld = tmpXCorr;
			}
		}
		
		
		double sig=0.00000001;
		int usig;

		if(tmpXCorrPow < sig)
		  usig = -1;
		else if(tmpXCorrPow == sig)
		  usig = 0;
		else
		  usig = 1;
		
		return d;
	}
	
	/**
	 * Normalized correlation of myarrBig against myarrLess shifted by start, summed downward from
	 * index 2047 and stopped at the first index where i - start <= 0 or i >= myarrBig.length, so
	 * index 0 is never included. Only myarrBig's energy divides the sum, so the result can exceed
	 * 1 when myarrLess is louder. myarrLess needs at least 2048 - start elements.
	 */
	static double calcCrossCorrBigger(float[] myarrBig,float[] myarrLess,int start){
		double tmpXCorr = 0;
		double tmpXCorrPow = 0;
		
		for(int i=overlapLengthBig-1; i >0;i--){
			
			if(i-start >0 && i<myarrBig.length){
				tmpXCorr += myarrBig[i]*myarrLess[i-start];
				tmpXCorrPow += myarrBig[i]*myarrBig[i];
			} else {
				break;
			}
		}
		
		// Energy below 1e-8 is replaced by 1 so the division stays finite and a silent window
		// returns the raw sum.
		if(tmpXCorrPow < 0.00000001){
			tmpXCorrPow = 1;
		}
		
		return tmpXCorr/Math.pow(tmpXCorrPow, 0.5);
	}
	
	/**
	 * Same as calcCrossCorrBigger with the 1024-sample window; start = 24 sums indices 1023 down
	 * to 25.
	 */
	static double calcCrossCorr(float[] myarrBig,float[] myarrLess,int start){
		double tmpXCorr = 0;
		double tmpXCorrPow = 0;
		
		for(int i=overlapLength-1; i >0;i--){
			
			if(i-start >0 && i<myarrBig.length){
				tmpXCorr += myarrBig[i]*myarrLess[i-start];
				tmpXCorrPow += myarrBig[i]*myarrBig[i];
			} else {
				break;
			}
		}
		
		if(tmpXCorrPow < 0.00000001){
			tmpXCorrPow = 1;
		}
		
		return tmpXCorr/Math.pow(tmpXCorrPow, 0.5);
	}
	
	/**
	 * One autocorrelation point: sums myarrBig[i]·myarrLess[i+start] while i + start stays inside
	 * myarrLess, divides by myarrBig's energy over those terms and clamps negatives to 0. With
	 * 2048 samples and start = 2000 only i = 0..47 contribute.
	 */
	static float calcCrossCorrAsArr(float[] myarrBig,float[] myarrLess,int start){
		double tmpXCorr = 0;
		double tmpXCorrPow = 0;
		
		for(int i=0; i <myarrBig.length;i++){
			
			if(i+start < myarrLess.length && i < myarrBig.length){
				tmpXCorr += myarrBig[i]*myarrLess[i+start];
				tmpXCorrPow += myarrBig[i]*myarrBig[i];
					
				// After 50 terms a negative running sum ends the scan, and that lag then returns 0
				// through the clamp below.
				if(i>50 && tmpXCorr < 0.0){
					break;
				}
			}
		}
		
		if(tmpXCorrPow < 0.00000001){
			tmpXCorrPow = 1;
		}
		
		float retXCorr = (float)(tmpXCorr/Math.pow(tmpXCorrPow, 0.5));
		
		if(retXCorr < 0.0f) retXCorr = 0.0f;
		return retXCorr; 
	}
	
	/**
	 * Same as calcCrossCorrAsArr without the early exit, so every overlapping term is summed
	 * before the clamp.
	 */
	static float calcConvAsArr(float[] myarrBig,float[] myarrLess,int start){
		double tmpXCorr = 0;
		double tmpXCorrPow = 0;
		
		for(int i=0; i <myarrBig.length;i++){
			
			if(i+start < myarrLess.length && i < myarrBig.length){
				tmpXCorr += myarrBig[i]*myarrLess[i+start];
				tmpXCorrPow += myarrBig[i]*myarrBig[i];
			}
		}
		
		if(tmpXCorrPow < 0.00000001){
			tmpXCorrPow = 1;
		}
		
		float retXCorr = (float)(tmpXCorr/Math.pow(tmpXCorrPow, 0.5));
		
		if(retXCorr < 0.0f) retXCorr = 0.0f;
		return retXCorr; 
	}
	
	/**
	 * mode -1 behaves like calcCrossCorr; any other mode reads myarrLess at overlapLength + i -
	 * start, comparing against its second 1024-sample block, so myarrLess then needs at least 2048
	 * - start elements.
	 */
	static double calcCrossCorr(float[] myarrBig,float[] myarrLess,int start,int mode){
		double tmpXCorr = 0;
		double tmpXCorrPow = 0;
		
		if(mode == -1){
		for(int i=overlapLength-1; i >0;i--){
			
			if(i-start >0 && i<myarrBig.length){
				tmpXCorr += myarrBig[i]*myarrLess[i-start];
				tmpXCorrPow += myarrBig[i]*myarrBig[i];
			} else {
				break;
			}
		}
		
		
		} else {
			for(int i=overlapLength-1; i >0;i--){
				
				if(i-start >0 && i<myarrBig.length){
					tmpXCorr += myarrBig[i]*myarrLess[overlapLength+i-start];
					tmpXCorrPow += myarrBig[i]*myarrBig[i];
				} else {
					break;
				}
			}
			
	
		}
		
		if(tmpXCorrPow < 0.00000001){
			tmpXCorrPow = 1;
		}
		
		return tmpXCorr/Math.pow(tmpXCorrPow, 0.5);
	}
	
	/**
	 * Cross-correlation over lags -max..max: out[max - k] = sum of a[ai]·b[k+ai] where both
	 * indices exist, so out[max] is the zero-lag dot product. Example: a = {1,2}, b = {3,4}, max =
	 * 1 gives {4, 11, 6}. Shifts outside the range are skipped, and for negative shifts ai starts
	 * at -bi.
	 */
	public static float[] xcorr(float[] a, float[] b, int max) {
		float[] out = new float[max * 2 + 1];
		Arrays.fill(out, 0f);
		
		for(int bi = b.length-1, i_out = max - b.length + 1;
		    bi > -a.length;
		    bi--, i_out++) {
		    	
		    if(i_out < 0) continue;
		    if(i_out >= out.length) break;
		    int ai = 0;
		    
		    if(bi < 0) ai = 0-bi;
		    
		    int lenA = a.length - 1;
		    if(lenA > b.length-bi-1) lenA = b.length-bi-1;
		    		   
		    for( ;ai <= lenA; ai++ ){
		        System.out.println("  bi = " + (bi+ai) + ", ai = " + ai);
		        out[i_out] += a[ai] * b[bi+ai];
		    }
		    System.out.println("oski cross2 "+out[i_out]);
		}
		return out;
	}
	        
	
     /**
      * Counts exact 0.0 values at the end; index 0 is never examined, so an all-zero array of
      * length n returns n - 1. {0.3, 0, 0} gives 2.
      */
     public static int countZeroPaddingEnd(float[] arr) {
    	 int zeroCount = 0;
    	
    	
    	for(int i = arr.length - 1 ; i > 0 ; i--){
    		
					if(arr[i] == 0){
						zeroCount++;
					} else {
						return zeroCount;
					}
    	
    	}
    	
    	return zeroCount;
    }
	
     /**
      * Keeps the first arr.length - numberZeros values; a count larger than the length throws
      * NegativeArraySizeException.
      */
     public static float[] removeZeroPaddingEnd(float[] arr,int numberZeros){
    	 float[] retArr= new float[arr.length-numberZeros];
    	 System.arraycopy(arr, 0, retArr, 0, retArr.length);
    	 
    	 return retArr;
     }
     
     /**
      * Returns i - 1 for the last pair of neighbours differing by more than 0.1, or -1 if none;
      * the pair at indices 0 and 1 is never checked.
      */
     public static int findError(float[] waveformNext){
 	    int errPos = -1;
 	    for(int i=2; i < waveformNext.length;i++){
 	    	if(Math.abs(waveformNext[i]-waveformNext[i-1])>0.1f && 0 < Math.abs(waveformNext[i]-waveformNext[i-1])){
 	    		errPos = i-1;
 	    		
 	    	}
 	    }
 	    
 	    return errPos;
 	}   
     
     
     /**
      * Truncates calcCrossCorrForward's result, already an index, to int.
      */
     public static int findCorrError(float[] waveform,float[] waveformNext){
  	    	
  	    
  	    	
  	    	double corr = calcCrossCorrForward(waveform, waveformNext, 0);
  	    	System.out.println("oskicross "+ corr);
  	    	
  	    	return (int)corr;
  	}  
	
	
	/**
	 * Weights the first overlapLength samples by (1024 - i)·i: 0 at i = 0, 1023 at i = 1, peak
	 * 262144 at i = 512. Later entries stay 0, and myReference needs at least 1024 samples.
	 */
	public static float[] precalcCorrReferenceMono(float[] myReference){
		int winWidth = overlapLength;
		
		
		float[] wByCorr = new float[myReference.length];
		for(int i=0; i < winWidth;i++){
			float tmpW = (winWidth - i)*i;
			
			wByCorr[i] = myReference[i]*tmpW;
		}
		
		return wByCorr;
	}
	
	
	/**
	 * Divides by 32767, so -32768 maps just below -1; a trailing odd byte is dropped and
	 * interleaved channels are not separated.
	 */
	public static float[] bytesToFloats(final byte[] samples){
        //converting byte array to short array
        short[] shorts = new short[samples.length / 2];

        ByteBuffer.wrap(samples).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        
        float[] floats = new float[shorts.length];
        
        
        for (int y = 0; y < shorts.length; y++) {
           	 floats[y] = shorts[y]/32767.0f;
        }
        
		return floats;

	}
	
	/**
	 * Clamps the range to [bias, lenSamples], or returns {0, 0} if it lies wholly outside; (10,
	 * 500, 100, 400) gives {100, 400}.
	 */
	public static int[] adjustStartEnd(int oldStart,int oldEnd,int bias,int lenSamples){
		if(oldStart > lenSamples || oldEnd < bias){
        	System.out.println("oski returning");
        	return new int[]{0,0};
        }
        
        int retStart = oldStart;
        int retEnd = oldEnd;
        if(oldStart <= bias){
        	retStart=bias;
        }
        
        if(oldEnd >= lenSamples){
        	retEnd=lenSamples;
        }
        
		return new int[]{retStart,retEnd};
	}
	
	/**
	 * Keeps points strictly above both neighbours at distance 1 and 2, for i from 2 to npts - 3;
	 * npts must not exceed ts.length, and npts below 5 yields an empty list.
	 */
	static ArrayList<float[]> extrema(float[] ts,int npts) {
        // collects the local maxima as {position, value}
        int n = 2;
        ArrayList<float[]> maxima = new ArrayList<float[]>();

        for (int i = n; i<npts-n; i++) {
            if ( (ts[i]>ts[i-1]) && (ts[i]>ts[i+1])  && (ts[i]>ts[i-n]) && (ts[i]>ts[i+n]) ) {
            	maxima.add(new float[]{i,ts[i]});
            } 
        } 
        
       
        return maxima;
    }
	
	/**
	 * Works in place and returns the same array; the weight is 0 at k = 0 and 1 at k = length/2,
	 * and k stops at length - 1, so the last sample keeps a small nonzero weight.
	 */
	public static float[] HanningWindow(float[] arr, int offset, int length) {

		for (int i = offset; i < offset + length; i++) {

			arr[i] *= 0.5 * (1.0 - Math.cos(2. * Math.PI * (i - offset)
					/ length));
		}
		
		return arr;
	}
	
	/**
	 * Applies the full-window weights only below arr.length/2 when leftOrRight is true, or only
	 * above it when false; index arr.length/2 itself is never changed.
	 */
	public static float[] HalfHanningWindow(float[] arr, int offset, int length, boolean leftOrRight) {
		
		for (int i = offset; i < offset+ length; i++) {

			if(leftOrRight && i < arr.length/2){
				
				arr[i] *= 0.5 * (1.0 - Math.cos(2. * Math.PI * (i - offset)
						/ length));
			}
			
			if(leftOrRight == false && i > arr.length/2){
				
				arr[i] *= 0.5 * (1.0 - Math.cos(2. * Math.PI * (i - offset)
						/ length));
			}
			
		}

		return arr;
	}
	
	
	/**
	 * Treats inputArr[0] as the waveform and inputArr[1] as its autocorrelation. Autocorrelation
	 * peaks, sorted by height, are filtered into a chain one period apart, and entry 1's lag
	 * decides the period and the kind of frame returned.
	 */
	public static DualPitchPeriodObj doPsola(float[][] inputArr){
		
		
		  ArrayList<float[]> maxVocalHfc = extrema(inputArr[1], inputArr[1].length);
		  Collections.sort(maxVocalHfc,new Comparator<float[]>() {
				@Override
				public int compare(float[] o1, float[] o2) {
					return (Float.compare(o2[1],o1[1]));
				}
	          });
		  ArrayList<float[]> sameMaxVocalHfc = new ArrayList<float[]>();
		  // Seed at lag 0, so the first accepted peak becomes entry 1, whose lag is the period
		  // estimate used below.
		  sameMaxVocalHfc.add(new float[]{0,20f});
		  float posDif = 0;
		  for(int i=0;i<maxVocalHfc.size();i++){
			  boolean maxVocPosOG = true;
			  
			  // Until a period exists, the highest peak is accepted unconditionally.
			  if(sameMaxVocalHfc.size() >= 2){
			  float periodDif = Math.abs(sameMaxVocalHfc.get(1)[0]-sameMaxVocalHfc.get(0)[0]);
			  	
			  // keep only maxima that lie about one period away
			  maxVocPosOG = Math.abs( 
					 		 Math.abs(
						  		  posDif
						  		  -
						  		  Math.abs(sameMaxVocalHfc.get(0)[0] - maxVocalHfc.get(i)[0])
					  		  )
					  		  - periodDif
				  		   ) <  periodDif/7;
			  }
			 
			  // Example: period 200, last accepted peak 200; a peak at 390 is 10 off one period,
			  // under the 200/7 ≈ 28.6 tolerance, so it is kept and becomes the reference.
			  if(maxVocPosOG){
				  
				  sameMaxVocalHfc.add(new float[]{maxVocalHfc.get(i)[0],maxVocalHfc.get(i)[1]});
				  posDif = maxVocalHfc.get(i)[0];
			  } 
		  }
		  
		  
		  System.out.println(" "+sameMaxVocalHfc.toArray().toString());
		  float[] tmpFrame = new float[0];
		  DualPitchPeriodObj sideObj = new DualPitchPeriodObj(tmpFrame,0,tmpFrame.length);
		  
		  if(sameMaxVocalHfc.size() > 1){
		  
			  	System.out.println("oskivoc 2 "+sameMaxVocalHfc.get(1)[0]);
		  
			  	// At 44100 Hz a lag above 170 samples means a pitch below about 259 Hz.
			  	if(sameMaxVocalHfc.get(1)[0] > 170){
					float[] periodOut = new float[(int)sameMaxVocalHfc.get(1)[0]];
					ArrayList<float[]> maxVocalHfcWaveform = extrema(inputArr[0], inputArr.length/2);
					
					if(maxVocalHfcWaveform.size() > 0){
					
						System.arraycopy(inputArr[0], (int) maxVocalHfcWaveform.get(1)[0],
		   						periodOut, 0, periodOut.length);
						
						periodOut = HanningWindow(periodOut, 0,periodOut.length);
						
					} else {
						System.arraycopy(inputArr[0], 0,
		   						periodOut, 0, periodOut.length);
						
						periodOut = HanningWindow(periodOut, 0,periodOut.length);
					}
					
					 
					 sideObj = new DualPitchPeriodObj(periodOut,(int)sameMaxVocalHfc.get(1)[0],periodOut.length);
					 sideObj.isVocal = true;
					 
				} else {
					// Windows inputArr[0] itself, so the caller's waveform array is changed.
					float[] periodOut = HanningWindow(inputArr[0], 0,inputArr[0].length);
					sideObj = new DualPitchPeriodObj(periodOut,(int)sameMaxVocalHfc.get(1)[0],periodOut.length);
					sideObj.isVocal = false;
				}
		  } else {
			  float[] periodOut = HanningWindow(inputArr[0], 0,inputArr[0].length);
			  sideObj = new DualPitchPeriodObj(periodOut,0,periodOut.length);
			  sideObj.isVocal = false;
		  }
		  
		return sideObj;
	}
	
	/**
	 * Reads each frame's length as two periods, so its frequency is 44100 / (length/2), snapped by
	 * pitchCorrector. Frames are added into a buffer as long as all frames together, and the write
	 * position moves by half a frame, or that times curRatio to shift pitch.
	 */
	public static float[] processDualPitchArray(ArrayList<DualPitchPeriodObj> framesList,float retuneAmount) {

			float[] retArr = null;
			int totalLen = 0;
			currentScale = setUpScale(AudioConstAutoTune.scale);
			
				   for(int i=0;i<framesList.size();i++){
					   totalLen+=framesList.get(i).dualFrame.length;
				   }
			   
			retArr = new float[totalLen];
			
			int curArrPos = 0;
			int keptOriginalPeriods = 0;
			// The first and last frames are never written, which keeps i - 1 and i + 1 valid.
			for(int i=1;i<framesList.size()-1;i++){
				
				// overlap-add the current frame
				for(int j =0; j< framesList.get(i).dualFrame.length;j++){
					retArr[curArrPos+j] += framesList.get(i).dualFrame[j];
				}
				
				// Example: a 400-sample frame is 220.5 Hz; in C-Major its neighbours are 220 and
				// about 246.9, so it snaps to 220 and curRatio is about 1.0023.
				float curSrcFreq = 44100f/(framesList.get(i).dualFrame.length/2f);
				float curRetFreq = (float)pitchCorrector(curSrcFreq)[0];
				float curRatio=44100f/(framesList.get(i).dualFrame.length/2)/curRetFreq;
				
				float lastSrcFreq = 44100f/(framesList.get(i-1).dualFrame.length/2f);
				float lastRetFreq = (float)pitchCorrector(lastSrcFreq)[0];
				float lastRatio=44100f/(framesList.get(i-1).dualFrame.length/2)/lastRetFreq;
				
				boolean isSameFreq = (float)pitchCorrector(44100f/(framesList.get(i-1).dualFrame.length/2f))[0]
						== (float)pitchCorrector(44100f/(framesList.get(i).dualFrame.length/2f))[0];
				System.out.println("oskiknowi "+isSameFreq+" "+retuneAmount+" "+0.04643991f*keptOriginalPeriods);
				
				// Consecutive frames that snap to the same note extend the run; any change of note
				// restarts it at 0.
				if(isSameFreq){
					keptOriginalPeriods++;
				} else {
					keptOriginalPeriods=0;
				}
				
				// While 25·retuneAmount exceeds 0.04643991 times the run, vocal pairs whose ratio
				// changed keep the plain half-frame hop; with retuneAmount 0.1 that holds for runs
				// of 0 to 53.
				if((25f*retuneAmount) > 0.04643991f*keptOriginalPeriods && lastRatio != curRatio
						&& framesList.get(i).isVocal && framesList.get(i-1).isVocal){
					curArrPos+=framesList.get(i).dualFrame.length/2;
				} else if(framesList.get(i-1).isVocal == false && 
						framesList.get(i).isVocal && 
						framesList.get(i+1).isVocal
						) {
					
					// A ratio below 1 (target above source) shortens the hop and raises pitch; the
					// compound assignment truncates back to int, so 200 + 200.45 becomes 400.
					curArrPos+= framesList.get(i).dualFrame.length/2f*curRatio;
					
				} else if (framesList.get(i).isVocal && 
						framesList.get(i+1).isVocal
						){
					curArrPos+= framesList.get(i).dualFrame.length/2f*curRatio;
				} else {
					// Reached when the current or the next frame is non-vocal; the hop stays
					// unscaled.
					curArrPos+=framesList.get(i).dualFrame.length/2;
					retuneSpeed=1.f;
				}
			}
	
			return retArr;
	}
	
	/**
	 * Variant of decomposeAndDrawPitchPeriods that finds periods itself: each 2048-sample chunk is
	 * autocorrelated lag by lag with calcCrossCorrAsArr, about 2048² products, and split by
	 * doPsola.
	 */
	public static ArrayList<DualPitchPeriodObj> decomposeAndDrawPitchPeriodsOld(String filePath, int start, int end, float retuneAmount, float humanizeAmount){
		int lenBytes = (int)((end - start) * 176.4);
		long roundAudioPos = getRoundAudioPos(start);
		float[] wavePart = new float[4096];
		float[] corrArr = new float[4096];
		ArrayList<DualPitchPeriodObj> framesList = new ArrayList<DualPitchPeriodObj>();
		RandomAccessFile raf = null;
		
		try {
			raf = new RandomAccessFile(filePath, "rw");
			
			int pos = 0;
			while(pos < lenBytes){
				System.out.println("oskitrack #1");
				byte[] frameBytes = new byte[4096];
				raf.seek(pos + roundAudioPos);
				raf.read(frameBytes, 0, frameBytes.length);
				wavePart = bytesToFloats(frameBytes);
				float[] wavePartCopy = new float[wavePart.length];
				System.arraycopy(wavePart, 0, wavePartCopy, 0, wavePart.length);
				
				// autocorrelation of the frame
				for(int lag = 0; lag < wavePart.length; lag++){
					corrArr[lag] = calcCrossCorrAsArr(wavePart, wavePartCopy, lag);
				}
				
				float[][] inputArr = {wavePart, corrArr};
				System.out.println("oskitrack #1.1");
				DualPitchPeriodObj periodObj = doPsola(inputArr);
				System.out.println("oskitrack #1.2");
				framesList.add(periodObj);
				
				// Frames longer than 340 samples move pos by their length in bytes, rounded down
				// to even, instead of 4096.
				if(periodObj.dualFrame.length > 340){
					pos -= 4096;
					pos = setRoundPos(pos + periodObj.dualFrame.length);
				}
				pos += 4096;
			}
			
			System.out.println("oskitrack #1.3");
			float[] outFrames = processDualPitchArray(framesList, retuneAmount);
			System.out.println("oskitrack #1.4");
			byte[] outBytes = floatsToBytes(outFrames);
			System.out.println("oskitrack #1.4len " + (outBytes.length / 44100.0));
			raf.seek(roundAudioPos);
			raf.write(outBytes, 0, outBytes.length / 2);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(raf != null){
				try {
					raf.close();
				} catch (IOException e) {
				}
			}
		}
		
		System.out.println("First " + wavePart[0] + " " + wavePart[1] + " " + wavePart[2]);
		return framesList;
	}
	
	/**
	 * start and end are scaled by 176.4 bytes per unit (4 × 44.1), and reading begins at
	 * getRoundAudioPos(start). Each pass decodes 4096 bytes, 2048 samples, matching FastYin's
	 * buffer size. IO errors are printed, and the collected frames are returned either way.
	 */
	public static ArrayList<DualPitchPeriodObj> decomposeAndDrawPitchPeriods(String filePath, int start, int end, float retuneAmount, float humanizeAmount){
		int lenBytes = (int)((end - start) * 176.4);
		long roundAudioPos = getRoundAudioPos(start);
		float[] wavePart = new float[4096];
		ArrayList<DualPitchPeriodObj> framesList = new ArrayList<DualPitchPeriodObj>();
		RandomAccessFile raf = null;
		
		try {
			// "rw" creates the file if missing and lets the result be written back through the
			// same handle.
			raf = new RandomAccessFile(filePath, "rw");
			FastYin yin = new FastYin(44100.0f, 2048);
			
			int pos = 0;
			while(pos < lenBytes){
				System.out.println("oskitrack #1");
				byte[] frameBytes = new byte[4096];
				raf.seek(pos + roundAudioPos);
				// A read past the end of the file leaves the rest of the fresh array at zero.
				raf.read(frameBytes, 0, frameBytes.length);
				wavePart = bytesToFloats(frameBytes);
				float pitch = yin.getPitch(wavePart).getPitch();
				// length of two pitch periods in samples
				int periodLen = (int)(44100.0f / pitch * 2.0f);
				System.out.println("oskihh " + pitch + " " + periodLen);
				
				if(pitch > 0){
					float[] periodOut = new float[periodLen];
					System.arraycopy(wavePart, 0, periodOut, 0, periodOut.length);
					float[] windowedPeriod = HanningWindow(periodOut, 0, periodOut.length);
					DualPitchPeriodObj periodObj = new DualPitchPeriodObj(windowedPeriod, 0, windowedPeriod.length);
					periodObj.isVocal = true;
					framesList.add(periodObj);
					// Net advance for pitched chunks is periodLen bytes rounded down to even, so
					// consecutive reads overlap; other chunks advance 4096.
					pos -= 4096;
					pos = setRoundPos(pos + periodLen);
				} else {
					framesList.add(new DualPitchPeriodObj(wavePart, 0, wavePart.length));
				}
				pos += 4096;
			}
			
			System.out.println("oskitrack #1.3");
			float[] outFrames = processDualPitchArray(framesList, retuneAmount);
			System.out.println("oskitrack #1.4");
			byte[] outBytes = floatsToBytes(outFrames);
			System.out.println("oskitrack #1.4len " + (outBytes.length / 44100.0));
			raf.seek(roundAudioPos);
			// Only the first half of outBytes is written, at the offset reading started from.
			raf.write(outBytes, 0, outBytes.length / 2);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(raf != null){
				try {
					raf.close();
				} catch (IOException e) {
				}
			}
		}
		
		System.out.println("First " + wavePart[0] + " " + wavePart[1] + " " + wavePart[2]);
		return framesList;
	}
	
	/**
	 * Java narrows float to int and then keeps the low 16 bits, so values outside [-1, 1] wrap:
	 * 1.5 becomes 49150, then -16386.
	 */
	public static byte[] floatsToBytes(float[] floats){
		short[] shorts = new short[floats.length];
		for(int i = 0; i < floats.length; i++){
			shorts[i] = (short)(floats[i] * 32767.0f);
		}
		
		byte[] bytes = new byte[shorts.length * 2];
		System.out.println("oskihey " + bytes.length);
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shorts);
		return bytes;
	}
	
	// byte position of the start, aligned to an even byte
	public static long getRoundAudioPos(int start){
		// Example: start 3 gives 12 × 44.1 = 529.2, truncated to 529, then 528.
		long pos = (long)((start * 4) * 44.1);
		return pos % 2 != 0 ? pos - 1 : pos;
	}
	
	/**
	 * Odd negatives also round down, e.g. -3695 becomes -3696.
	 */
	public static int setRoundPos(int pos){
		return pos % 2 != 0 ? pos - 1 : pos;
	}
	
	public static void muell(){
	}

	/**
	 * Returns 2^(-cents/1200): 1200 gives 0.5, -1200 gives 2.
	 */
	public static double centToFactor(double i) {
		return 1d/Math.pow(Math.E, (i*Math.log(2)/1200d/Math.log(Math.E)));
	}
	
	/**
	 * Inverse of centToFactor: 0.5 maps back to 1200.
	 */
	private static double factorToCents(double f) {
        return 1200 * Math.log(1.0 / f) / Math.log(2);
    }
	
	/**
	 * Snaps freq to the nearer neighbour when it lies strictly between two adjacent entries, ties
	 * going up; values on a note or outside the table stay unchanged. In C-Major 230 Hz lies
	 * between 220 and 246.94 and becomes 220.
	 */
	public static double[] pitchCorrector(double freq){
		
		
		for(int i=0;i < currentScale.length-1;i++){
			if(freq > currentScale[i] && freq < currentScale[i+1]){
				
				if(Math.abs(freq - currentScale[i]) 
						< Math.abs(currentScale[i+1] - freq)){
					
					freq = currentScale[i];
					
				} else {
					freq = currentScale[i+1];
				}
			}
		}
		
		return new double[]{freq};
	}
	
	/**
	 * Repeats the seven base frequencies over five octaves, doubling each time; for C-Major entry
	 * 7 is 65.41 and entry 34 is 987.76. Unknown names give all zeros, and a null name throws from
	 * the string switch.
	 */
	public static float[] setUpScale(String basetone){
		float[] retScale = new float[35];
		
		float[] octaveTones = null; 
		float[] cMajor = {32.705f,36.71f,41.205f,43.655f,49.0f,55.0f,61.735f};
		float[] cMinor = {32.705f,36.71f,38.89f,43.655f,49.0f,51.915f,58.27f}; 
		float[] dMajor = {36.71f,41.205f,46.25f,49.0f,55.0f,61.735f,69.295f};
		float[] dMinor = {36.71f,41.205f,43.655f,49.0f,55.0f,58.27f,65.405f};
		 
		
		switch(basetone){
			case "C-Major" :octaveTones=cMajor;break;
			case "D-Major" :octaveTones=dMajor;break;
			case "C-Minor" :octaveTones=cMinor;break;
			case "D-Minor" :octaveTones=dMinor;break;
			default: octaveTones=new float[7];
		}
		
		// si indexes the output across octaves while oi doubles, so retScale.length must be a
		// multiple of the seven-tone table.
		for(int i=0,oi =1,si =0;i < retScale.length;i+=octaveTones.length,oi*=2){
			for(int j=0;j < octaveTones.length;j++){
				
				System.out.println("oskidbg "+oi+" "+oi*j+" "+octaveTones[j]*oi);
				
				retScale[si] = octaveTones[j]*oi;
				si++;
				
			}
		}
		
		return retScale;
	}
	
	/**
	 * Cubic from Data0 at Mu = 0 to Data1 at Mu = 1; at Mu = 1, a0 + a1 + a2 + a3 reduces to
	 * Data1.
	 */
	public static float InterpolateCubic( float DataM1, float Data0, float Data1, float Data2, float Mu){ 
		   float a0,a1,a2,a3,mu2;
		   
		   mu2 = Mu*Mu;
		   a0 = Data2 - Data1 - DataM1 + Data0;
		   a1 = DataM1 - Data0 - a0;
		   a2 = Data1 - DataM1;
		   a3 = Data0;

		   return(a0*(Mu*mu2)+a1*mu2+a2*Mu+a3);
		}
	
	/**
	 * x runs 0..1 from y1 to y2; at x = 1 the coefficients sum to y2, and the slope at y1 is (y2 -
	 * y0)/2.
	 */
	public static float InterpolateHermite4pt3oX(float y0, float y1, float y2, float y3, float x)
	{
	   // 4-point, 3rd-order Hermite (x-form)
	   float c0 = y1;
	   float c1 = 0.5f * (y2 - y0);
	   float c2 = y0 - 2.5f * y1 + 2.0f * y2 - 0.5f * y3;
	   float c3 = 0.5f * (y3 - y0) + 1.5f * (y1 - y2);

	    return (x*(x*((x*c3)+c2)+c1)+c0);
	}
	
	//Stereo to mono
	 public static float[] stereoToMono(float[] arr){
		  
		  int tmpCounter=0;
		  // Averages each interleaved pair into one sample; an odd final value is dropped.
		  float[] retArr = new float[arr.length/2];
		  
		  for(int i = 0; i < retArr.length; i++){
				if(tmpCounter >= 0){
					retArr[i] = (arr[i*2]+arr[i*2+1])/2f;
					
				}
				tmpCounter++;
		  }
		  
		  return retArr;
	 
	 
	}

}
