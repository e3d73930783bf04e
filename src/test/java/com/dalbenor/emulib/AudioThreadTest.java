/*
 * Runs AudioThread under Robolectric with ShadowAudioThread, whose shared counter of written
 * buffers shows whether sound is flowing. The thread's AudioTrack is read by reflection so its
 * play state can be checked. The tests cover play, pause, resume and stop; a pause and immediate
 * resume from another thread that must not block; and a zero rate that starts nothing.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.*;

import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioThread.class, instrumentedPackages = "com.dalbenor.emulib.AudioThread")
public class AudioThreadTest
{
	/**
	 * Counts the buffers written during the sleep: a positive count means playing, zero means
	 * paused.
	 */
	private static int buffersIn(long millis) throws InterruptedException {
		int before = ShadowAudioThread.buffers.get();
		Thread.sleep(millis);
		return ShadowAudioThread.buffers.get() - before;
	}

	@Test
	public void playsPausesResumesAndStops() throws Exception {
		AudioThread audio = new AudioThread(22050, 50, 256);
		AudioTrack track = ReflectionHelpers.getField(audio, "audioTrack");
		assertTrue(buffersIn(100) > 0);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

		audio.setPaused(true);
		// Waits up to about a second for the thread to block, so buffers already in flight when
		// the pause was set are not counted.
		for(int i = 0; i < 100 && audio.getState() != Thread.State.WAITING; i++) Thread.sleep(10);
		assertEquals(0, buffersIn(100));
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());

		audio.setPaused(false);
		assertTrue(buffersIn(100) > 0);
		audio.requestStop();
		audio.join(2000);
		assertFalse(audio.isAlive());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
	}

	@Test
	public void aQuickPauseAndResumeReturns() throws Exception {
		final AudioThread audio = new AudioThread(22050, 50, 256);
		Thread user = new Thread() {
			public void run() { audio.setPaused(true); audio.setPaused(false); }
		};
		user.start();
		user.join(2000);
		// Read before stopping: if the user thread is still alive after 2 s, setPaused blocked.
		boolean returned = !user.isAlive();
		audio.requestStop();
		audio.join(2000);
		assertTrue(returned);
	}

	@Test
	public void aRateOfZeroNeverStarts() {
		AudioThread audio = new AudioThread(0, 50, 256);
		// NEW means the thread was never started.
		assertEquals(Thread.State.NEW, audio.getState());
		assertNull(ReflectionHelpers.getField(audio, "audioTrack"));
	}
}
