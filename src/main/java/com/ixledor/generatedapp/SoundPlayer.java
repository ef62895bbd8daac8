/*
 * Synthesizes five short sound effects as 16-bit mono PCM at 22050 Hz and plays them through
 * Android's AudioTrack. One single-thread executor runs the generation task first and then each
 * queued playback in order, and each playback blocks the thread until its clip ends. The PCM
 * fields are filled on that worker thread, while the play methods read them on the caller's
 * thread, so a sound requested before generation finishes is null and is skipped. Calling release
 * stops the executor from accepting more tasks.
 */
package com.ixledor.generatedapp;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sound player for FIA game - plays all sound effects.
 */
public final class SoundPlayer {
    
    /**
     * Playback must use this same rate, and the duration estimate in playSound assumes two bytes
     * per sample at this rate.
     */
    private static final int SAMPLE_RATE = 22050;
    /**
     * A single worker means generation and every playback run strictly one after another, never
     * overlapping.
     */
    private final ExecutorService soundExecutor;
    
    /**
     * Null until the constructor's background task assigns it.
     */
    private byte[] exitNestPcm;
    private byte[] stepPcm;
    private byte[] knuffPcm;
    private byte[] goalPcm;
    private byte[] fanfarePcm;
    
    /**
     * Checked only when a sound is requested, so sounds already queued still play after muting.
     */
    private boolean muted = false;
    
    public SoundPlayer() {
        soundExecutor = Executors.newSingleThreadExecutor();
        
        // Pre-generate all sounds on the executor thread
        soundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                exitNestPcm = generateExitNestSound();
                stepPcm = generateStepSound();
                knuffPcm = generateKnuffSound();
                goalPcm = generateGoalSound();
                fanfarePcm = generateFanfareSound();
            }
        });
    }
    
    public boolean isMuted() {
        return muted;
    }
    
    public void setMuted(boolean muted) {
        this.muted = muted;
    }
    
    // ========== PUBLIC PLAY METHODS ==========
    
    public void playExitNest() {
        playSound(exitNestPcm);
    }
    
    public void playStep() {
        playSound(stepPcm);
    }
    
    public void playKnuff() {
        playSound(knuffPcm);
    }
    
    public void playGoal() {
        playSound(goalPcm);
    }
    
    public void playWinFanfare() {
        playSound(fanfarePcm);
    }
    
    private void playSound(final byte[] pcmData) {
        // Null covers a sound not yet generated. An empty array would give AudioTrack a zero
        // buffer size.
        if (muted || pcmData == null || pcmData.length == 0) {
            return;
        }
        
        soundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AudioTrack track = null;
                try {
                    // Static mode needs the whole clip in one buffer, so the buffer is sized to
                    // the clip's exact byte length.
                    int bufferSize = pcmData.length;
                    track = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize,
                        AudioTrack.MODE_STATIC
                    );
                    track.write(pcmData, 0, pcmData.length);
                    track.play();
                    
                    // Wait for sound to finish (estimate based on buffer size)
                    int durationMs = (pcmData.length * 1000) / (SAMPLE_RATE * 2);
                    // Sleeping keeps the worker busy until the clip ends, so stop and release
                    // don't cut it short. For example, the step clip is 1433 samples, or 2866
                    // bytes, which gives 2866000 / 44100 = 64 ms, plus a 40 ms margin. The wait is
                    // capped at 3 s.
                    Thread.sleep(Math.min(durationMs + 40, 3000));
                } catch (Exception e) {
                    // Ignore audio errors
                } finally {
                    // Runs even when creation or playback failed, so the native track is always
                    // released.
                    if (track != null) {
                        try {
                            track.stop();
                            track.release();
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                }
            }
        });
    }
    
    public void release() {
        // Tasks already queued still run; only new submissions are refused.
        soundExecutor.shutdown();
    }
    
    // ========== PCM GENERATION ==========
    
    private static byte[] generateExitNestSound() {
        double duration = 0.22;
        int numSamples = (int) (SAMPLE_RATE * duration);
        short[] samples = new short[numSamples];
        
        double phase = 0;
        for (int i = 0; i < numSamples; i++) {
            double t = (double) i / numSamples;
            // t goes from 0 to 1 over the clip, so the pitch glides from 330 Hz up to nearly 880
            // Hz.
            double freq = 330 + 550 * Math.pow(t, 0.7);
            // The phase is accumulated rather than computed as freq times time, so the wave stays
            // continuous while the frequency changes.
            phase += 2 * Math.PI * freq / SAMPLE_RATE;
            
            // Linear attack over the first 8%, then exponential decay. At t = 1 the envelope is
            // exp(-0.92 * 4.5), about 0.016.
            double envelope = t < 0.08 ? t / 0.08 : Math.exp(-(t - 0.08) * 4.5);
            double wave = Math.sin(phase) * 0.75 + Math.sin(2 * phase) * 0.25;
            // The wave peaks at 1.0 (0.75 + 0.25), so samples stay within ±24000 and the short
            // cast can't overflow.
            double sample = wave * envelope * 24000;
            samples[i] = (short) sample;
        }
        
        return shortsToBytes(samples);
    }
    
    private static byte[] generateStepSound() {
        double duration = 0.065;
        int numSamples = (int) (SAMPLE_RATE * duration);
        short[] samples = new short[numSamples];
        
        double phase = 0;
        for (int i = 0; i < numSamples; i++) {
            double t = (double) i / numSamples;
            // The pitch drops quickly from 700 Hz toward 260 Hz, which gives a short click-like
            // chirp.
            double freq = 260 + 440 * Math.exp(-t * 25);
            phase += 2 * Math.PI * freq / SAMPLE_RATE;
            
            double envelope = Math.exp(-t * 18);
            double wave = Math.sin(phase) + Math.sin(phase * 2.5) * 0.2;
            double sample = wave * envelope * 22000;
            samples[i] = (short) sample;
        }
        
        return shortsToBytes(samples);
    }
    
    private static byte[] generateKnuffSound() {
        double duration = 0.32;
        int numSamples = (int) (SAMPLE_RATE * duration);
        short[] samples = new short[numSamples];
        
        double phase1 = 0;
        double phase2 = 0;
        // Use a fixed seed for reproducibility
        Random random = new Random(42);
        
        for (int i = 0; i < numSamples; i++) {
            double t = (double) i / numSamples;
            double freq = 60 + 160 * Math.exp(-t * 12);
            phase1 += 2 * Math.PI * freq / SAMPLE_RATE;
            phase2 += 2 * Math.PI * (340 * Math.exp(-t * 20)) / SAMPLE_RATE;
            
            double noise = 0;
            // A noise burst only during the first 12% of the clip, fading linearly to zero by t =
            // 0.12.
            if (t < 0.12) {
                noise = (random.nextDouble() * 2 - 1) * (1 - t / 0.12) * 0.35;
            }
            
            double wave = Math.sin(phase1) * 0.6 + Math.sin(phase2) * 0.3 + noise;
            // The parts can add up to 1.25 (0.6 + 0.3 + 0.35), so the wave is clamped to ±1 before
            // scaling.
            wave = Math.max(-1, Math.min(1, wave));
            
            double envelope = Math.exp(-t * 6.5);
            double sample = wave * envelope * 28000;
            samples[i] = (short) sample;
        }
        
        return shortsToBytes(samples);
    }
    
    private static byte[] generateGoalSound() {
        double duration = 0.75;
        int numSamples = (int) (SAMPLE_RATE * duration);
        short[] samples = new short[numSamples];
        
        double[] notes = {523.25, 659.25, 783.99, 1046.50}; // C5, E5, G5, C6
        double noteDelay = 0.12;
        
        for (int noteIdx = 0; noteIdx < notes.length; noteIdx++) {
            double freq = notes[noteIdx];
            // Notes start 2646 samples apart (0.12 s), at 0, 2646, 5292 and 7938. Each rings on to
            // the end of the 16537-sample clip, so the notes overlap.
            int startSample = (int) (noteIdx * noteDelay * SAMPLE_RATE);
            double phase = 0;
            
            for (int i = startSample; i < numSamples; i++) {
                // Unlike the other generators, t here is in seconds from the note's start, not a 0
                // to 1 fraction of the clip.
                double t = (double) (i - startSample) / SAMPLE_RATE;
                phase += 2 * Math.PI * freq / SAMPLE_RATE;
                
                double envelope = Math.exp(-t * 5);
                double wave = Math.sin(phase) * 0.7 + Math.sin(phase * 2) * 0.3;
                double sample = wave * envelope * 14000;
                
                // Mix with existing samples (add, don't replace)
                int existing = samples[i];
                int mixed = existing + (int) sample;
                // Up to four notes of 14000 each can add up past the 16-bit range, so the sum is
                // clamped before the cast.
                mixed = Math.max(-32768, Math.min(32767, mixed));
                samples[i] = (short) mixed;
            }
        }
        
        return shortsToBytes(samples);
    }
    
    private static byte[] generateFanfareSound() {
        double duration = 2.1;
        int numSamples = (int) (SAMPLE_RATE * duration);
        short[] samples = new short[numSamples];
        
        // Each row holds a frequency in Hz, a start time in seconds and a length in seconds.
        double[][] notes = {
            {523.25, 0.0, 0.14},
            {523.25, 0.16, 0.14},
            {523.25, 0.32, 0.14},
            {783.99, 0.48, 0.40},
            {659.25, 0.92, 0.18},
            {783.99, 1.12, 0.18},
            {1046.50, 1.32, 0.75}
        };
        
        for (double[] note : notes) {
            double freq = note[0];
            double start = note[1];
            double dur = note[2];
            // For example, the last note starts at 1.32 * 22050 = 29106 and lasts 16537 samples,
            // ending at 45643, inside the 46305-sample buffer.
            int startSample = (int) (start * SAMPLE_RATE);
            int noteSamples = (int) (dur * SAMPLE_RATE);
            double phase = 0;
            
            // The second condition keeps a note that would run past the clip's end from writing
            // beyond the buffer.
            for (int i = 0; i < noteSamples && startSample + i < numSamples; i++) {
                double t = (double) i / noteSamples;
                phase += 2 * Math.PI * freq / SAMPLE_RATE;
                
                // Envelope: quick attack, hold for most of duration, quick release
                double envelope;
                // Linear attack over the first 10% of the note, hold, then a linear release over
                // the last 25% that reaches zero at t = 1.
                if (t < 0.10) {
                    envelope = t / 0.10;
                } else if (t > 0.75) {
                    envelope = 1.0 - (t - 0.75) / 0.25;
                } else {
                    envelope = 1.0;
                }
                
                // The harmonic weights add up to 1.0, so one note peaks at 22000.
                double wave = Math.sin(phase) * 0.65 + Math.sin(phase * 2) * 0.25 + Math.sin(phase * 3) * 0.10;
                double sample = wave * envelope * 22000;
                
                // Mix with existing samples (add, don't replace)
                int idx = startSample + i;
                int existing = samples[idx];
                int mixed = existing + (int) sample;
                mixed = Math.max(-32768, Math.min(32767, mixed));
                samples[idx] = (short) mixed;
            }
        }
        
        return shortsToBytes(samples);
    }
    
    /**
     * Writes each sample low byte first (little-endian), the order that 16-bit PCM uses on
     * Android.
     */
    private static byte[] shortsToBytes(short[] samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[i * 2] = (byte) (samples[i] & 0xFF);
            // The arithmetic shift keeps the sign, and the mask takes just the high byte.
            bytes[i * 2 + 1] = (byte) ((samples[i] >> 8) & 0xFF);
        }
        return bytes;
    }
}
