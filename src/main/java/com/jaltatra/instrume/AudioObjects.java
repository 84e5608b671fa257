package com.jaltatra.instrume;

import java.util.ArrayList;

public class AudioObjects {
	public static ArrayList<EffectClass> allEffects = new ArrayList<EffectClass>();
}
