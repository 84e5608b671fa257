package com.jaltatra.instrume;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

public class MainActivity extends FragmentActivity implements CanvasFragmentEq.OnCompleteListener,
        CanvasFragmentCompressor.OnCompleteListener, CanvasFragmentReverb.OnCompleteListener {

    CanvasFragmentEq eqFragment = new CanvasFragmentEq();
    CanvasFragmentCompressor compressorFragment = new CanvasFragmentCompressor();
    CanvasFragmentReverb reverbFragment = new CanvasFragmentReverb();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AudioConstants.filePathRecLongFx = new File(getFilesDir(), "recLongFx.pcm").getPath();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.containerEq, eqFragment)
                .add(R.id.containerCompressor, compressorFragment)
                .add(R.id.containerReverb, reverbFragment)
                .commit();
    }

    // length of the recording in ms
    int recordingMs() {
        return (int) (new File(AudioConstants.filePathRecLongFx).length() / (44.1 * 4));
    }

    // applies the effect to the whole recording and redraws its waveform
    void applyToRecording(EffectClass effect) {
        effect.start = 0;
        effect.end = recordingMs();
        AudioObjects.allEffects.add(effect);
        effect.process(AudioConstants.filePathRecLongFx, AudioConstants.filePathRecLongFx);
        onComplete(compressorFragment);
    }

    @Override
    public void onComplete(CanvasFragmentEq frag) {
        EffectEQOld eq = new EffectEQOld();
        eq.theF0_1 = (float) AudioConstEQ.f1;
        eq.theF0_2 = (float) AudioConstEQ.f2;
        eq.theF0_3 = (float) AudioConstEQ.f3;
        eq.q1 = AudioConstEQ.q1;
        eq.q2 = AudioConstEQ.q2;
        eq.q3 = AudioConstEQ.q3;
        eq.gain1 = AudioConstEQ.gain1;
        eq.gain2 = AudioConstEQ.gain2;
        eq.gain3 = AudioConstEQ.gain3;
        applyToRecording(eq);
    }

    @Override
    public void onComplete(CanvasFragmentCompressor frag) {
        frag.drawClass.drawFromFile(AudioConstants.filePathRecLongFx, 0, 0, 0, recordingMs(),
                frag.drawClass.recPaint);
    }

    @Override
    public void onComplete() {
        reverbFragment.drawClass.drawReverbOptions();
        if (reverbFragment.drawClass.selectedReverb >= 0) {
            EffectReverb reverb = new EffectReverb();
            reverb.dryWet = AudioConstReverb.dryWet;
            reverb.decay = AudioConstReverb.decay;
            applyToRecording(reverb);
        }
    }
}
