package com.jaltatra.instrume;

// a frame of two pitch periods (or an unvoiced frame) of the auto-tune
public class DualPitchPeriodObj {
	public float[] dualFrame;
	public boolean isVocal = false;

	public DualPitchPeriodObj(float[] dualFrame, int period, int length) {
		this.dualFrame = dualFrame;
	}
}
