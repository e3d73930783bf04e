/*
 * Streams mono 16-bit PCM audio, produced by a native method, to an AudioTrack on its own thread.
 * The constructor clamps its arguments, sizes the track buffer and starts the thread only when the
 * track initializes. The run loop pulls samples from native code and writes them until sampleRate
 * becomes zero. setPaused and requestStop share the paused flag and this object's monitor to park
 * and wake the loop.
 */
package com.dalbenor.emulib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import com.vrm.project.BuildActivity;

class AudioThread extends Thread {

    private int sampleRate;
    private int bufferSize;
    private short[] samples;
    private AudioTrack audioTrack;
    private volatile boolean paused;
    private int latencyMs;

    public AudioThread(int sampleRate, int audioLatency, int bufferSizeInFrames) {
        // A rate of zero is kept as is, and the constructor then returns without creating a track
        // or starting the thread.
        if (sampleRate != 0 && sampleRate < 8000)
            sampleRate = 22050;
        if (audioLatency < 10)
            audioLatency = 10;
        if (bufferSizeInFrames <= 0)
            bufferSizeInFrames = 256;
        this.sampleRate = sampleRate;
        this.latencyMs = audioLatency;
        this.bufferSize = bufferSizeInFrames;
        this.samples = new short[bufferSize];
        paused = false;
        String createMessage = "Creating audio thread for Rate=" + sampleRate + "Hz, Latency=" + audioLatency + "ms";
        BuildActivity.VERGIL777();
        if (sampleRate <= 0) {
            BuildActivity.VERGIL777();
            return;
        }
        // Minimum buffer size required by the system, in 16-bit samples
        int minSizeBytes = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT) / 2;
        // Force buffer size to be multiple of samples size
        minSizeBytes = ((minSizeBytes + bufferSizeInFrames - 1) & ~(bufferSizeInFrames - 1)) * 2;
        // Use our preferred latency
        int audioBufSizeBytes = ((sampleRate * audioLatency / 1000 + bufferSizeInFrames - 1) & ~(bufferSizeInFrames - 1)) * 2;
        String bufferMessage = "Audio requires BufSize=" + audioBufSizeBytes + ", minimal BufSize=" + minSizeBytes + " bytes";
        BuildActivity.VERGIL777();
        // With rate 22050, latency 10 ms and 256 frames, 220 samples round up to 256, giving 512
        // bytes. The larger of that and the system minimum is used.
        if (minSizeBytes > audioBufSizeBytes) {
            audioBufSizeBytes = minSizeBytes;
        }
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, audioBufSizeBytes,
                AudioTrack.MODE_STREAM);
        // On failure the track is released and the thread is never started.
        if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            BuildActivity.VERGIL777();
            if (audioTrack != null)
                audioTrack.release();
            return;
        }
        this.start();
    }

    public void requestStop() {
        // sampleRate doubles as the loop flag, so zero ends playback after the current write. A
        // paused thread is woken so it can see the flag.
        sampleRate = 0;
        if (paused) {
            synchronized (this) {
                paused = false;
                notify();
            }
        }
    }

    public void setPaused(boolean pause) {
        if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
            return;
        // The play state is checked first, so repeated calls don't pause or play the track twice.
        int audioState = audioTrack.getPlayState();
        if (pause) {
            if (audioState == AudioTrack.PLAYSTATE_PLAYING)
                audioTrack.pause();
        } else if (audioState != AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.play();
        }
        // notify is sent only when the flag changes from paused to running.
        if (paused != pause) {
            paused = pause;
            if (!paused) {
                synchronized (this) {
                    notify();
                }
            }
        }
    }

    @Override
    public void run() {
        if (audioTrack == null)
            return;
        // Raise the audio thread priority
        Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_AUDIO);
        audioTrack.play();

        int avail = 0;
        while (sampleRate > 0) {
            // We are waiting here if pause is requested. The monitor is held only for the pause
            // check and wait(), so resume and stop calls never block on a playing thread.
            synchronized(this) {
                while (paused && sampleRate > 0) {
                    try {
                        this.wait();
                    }
                    catch (Exception e) {
                        // An interrupted wait leaves the wait loop, and decoding resumes even
                        // though paused is still set.
                        break;
                    }
                }
            }

            // Decode the sample and play them via this thread
            avail = jniPlayAudio(samples, bufferSize);
            if (avail > 0)
                audioTrack.write(samples, 0, (avail < bufferSize) ? avail : bufferSize);
            else
                Thread.yield();
        }
        // Deallocate audio resources
        audioTrack.stop();
        audioTrack.flush();
        audioTrack.release();

        BuildActivity.VERGIL777();
    }

    private native int jniPlayAudio(short[] samples, int bufferSize);
}
