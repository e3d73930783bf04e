// Stand-in for the emulator core's native sample source (AudioThread.jniPlayAudio), which is not in
// these sources: it fills the buffer with a square wave, at about the pace of a real core, and
// counts the buffers taken.
package com.dalbenor.emulib;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalbenor.emulib.AudioThread", isInAndroidSdk = false)
public class ShadowAudioThread
{
	public static final AtomicInteger buffers = new AtomicInteger();

	@Implementation
	protected int jniPlayAudio(short[] samples, int bufferSize) {
		for(int i = 0; i < bufferSize; i++) samples[i] = (short)(((i / 32) & 1) != 0 ? 8000 : -8000);
		buffers.incrementAndGet();
		try { Thread.sleep(5); } catch(InterruptedException ex) { Thread.currentThread().interrupt(); }
		return bufferSize;
	}
}
