/*
 * Synthesizes a three-second mono tone into a sample buffer and plays it on the notification
 * stream as soon as an instance is built. The flag picks a rising or a falling sweep.
 */
package ua.com.sylador.radiosleep;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AlarmSound {
	
	final int rate = 16000;
	/**
	 * rate*3 gives 48000 samples, which is three seconds at 16000 Hz.
	 */
	short[] buffer = new short[rate*3];
	
	AudioTrack track = new AudioTrack( AudioManager.STREAM_NOTIFICATION , rate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
			AudioFormat.ENCODING_PCM_16BIT, buffer.length*2, AudioTrack.MODE_STATIC);
	
	public AlarmSound(boolean isOnSnd)
	{
		prepareAlarmOffSamples(isOnSnd);
		track.write(buffer, 0, buffer.length);
		track.play();
	}
	
	private void prepareAlarmOffSamples(boolean isOnSnd)
	{
		float freq = 440; //Гц
		float amplytuda = 0.12f;
		float freq2 = 50; //Гц
		float freq3 = 5; //Гц
		
		float phase = 2 * (float)Math.PI * freq / rate;
		float phaseState = 0;
		
		float phase2 = 2 * (float)Math.PI * freq2 / rate;
		float phaseState2 = 0;
		
		float phase3 = 2 * (float)Math.PI * freq3 / rate;
		float phaseState3 = 0;
		
		for (int i=0; i<buffer.length; ++i) {
			// This ramp runs from 0 to 1 when isOnSnd is set and from 1 to 0 otherwise, and it
			// scales both loudness and pitch. At i=24000 progress is 0.5, so the carrier is
			// 440+200=640 Hz, gated by the 50 Hz and 5 Hz sines.
			float progress = (isOnSnd)? (float)i/buffer.length : 1 - ((float)i/buffer.length);
			float dFreq = progress * 400 ;
			float phaseInc = 2 * (float)Math.PI * (freq+dFreq) / rate;
			buffer[i] = (short)(Short.MAX_VALUE * progress * amplytuda * Math.sin(phaseState) * Math.sin(phaseState2) * Math.sin(phaseState3));
			
			//сдвигаем состояние вперед по таблице синуса
	        phaseState += phaseInc; 
	        phaseState2 += phase2;
	        phaseState3 += phase3;
	    }
	}
}
