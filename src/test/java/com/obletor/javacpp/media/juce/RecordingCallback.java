package com.obletor.javacpp.media.juce;

import java.util.concurrent.atomic.AtomicInteger;

import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.PointerPointer;

import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioIODevice;
import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioIODeviceCallback;

/**
 * A Java callback for the tests. Alone it is a processor that writes a sine into its outputs;
 * around a native callback it is the device side that hands each block on to it.
 * Either way it records what it is told and the first samples of input and output channel 0.
 */
class RecordingCallback extends AudioIODeviceCallback {
  /**
   * 65536 samples of channel 0 are kept; later samples are not recorded.
   */
  static final int RECORDED = 1 << 16;

  private final AudioIODeviceCallback inner;
  private final double cyclesPerSample;
  /**
   * Counts samples across blocks so the sine continues from one block to the next.
   */
  private long written;

  final AtomicInteger blocks = new AtomicInteger();
  final float[] input = new float[RECORDED];
  final float[] output = new float[RECORDED];
  /**
   * Written on the audio thread and read by the test thread.
   */
  volatile int recorded;
  volatile int lastSize, lastInputs, lastOutputs;
  volatile Thread thread;
  volatile AudioIODevice startedDevice;
  volatile boolean stopped;

  RecordingCallback(double cyclesPerSample) {
    this.inner = null;
    this.cyclesPerSample = cyclesPerSample;
  }

  RecordingCallback(AudioIODeviceCallback inner) {
    this.inner = inner;
    // Unused when wrapping: the inner callback writes the outputs.
    this.cyclesPerSample = 0;
  }

  static double sine(double cyclesPerSample, long index) {
    // E.g. sine(0.01, 25) = sin(π/2) = 1.
    return Math.sin(2 * Math.PI * cyclesPerSample * index);
  }

  @Override
  public void audioDeviceIOCallback(PointerPointer<FloatPointer> inputChannelData, int numInputChannels,
                                    PointerPointer<FloatPointer> outputChannelData, int numOutputChannels, int numSamples) {
    thread = Thread.currentThread();
    lastSize = numSamples;
    lastInputs = numInputChannels;
    lastOutputs = numOutputChannels;
    if (inner != null) {
      inner.audioDeviceIOCallback(inputChannelData, numInputChannels, outputChannelData, numOutputChannels, numSamples);
    } else {
      for (int i = 0; i < numSamples; i++, written++) {
        for (int c = 0; c < numOutputChannels; c++) {
          // Every output channel gets the same sample; written advances once per sample, not per
          // channel.
          outputChannelData.get(FloatPointer.class, c).put(i, (float) sine(cyclesPerSample, written));
        }
      }
    }
    // Recorded after the inner call, so output holds what the inner callback wrote.
    int start = recorded;
    for (int i = 0; i < numSamples && start + i < RECORDED; i++) {
      // Zero when there is no channel.
      input[start + i] = numInputChannels > 0 ? inputChannelData.get(FloatPointer.class, 0).get(i) : 0;
      output[start + i] = numOutputChannels > 0 ? outputChannelData.get(FloatPointer.class, 0).get(i) : 0;
    }
    recorded = Math.min(RECORDED, start + numSamples);
    // Counted last, so a thread that sees the new count in awaitBlocks also sees this block's
    // samples.
    blocks.incrementAndGet();
  }

  @Override
  public void audioDeviceAboutToStart(AudioIODevice device) {
    startedDevice = device;
    if (inner != null) {
      inner.audioDeviceAboutToStart(device);
    }
  }

  @Override
  public void audioDeviceStopped() {
    stopped = true;
    if (inner != null) {
      inner.audioDeviceStopped();
    }
  }

  /** A processor that writes twice its input channel 0 into its output channel 0. */
  static class Doubler extends AudioIODeviceCallback {
    @Override
    public void audioDeviceIOCallback(PointerPointer<FloatPointer> in, int numIn, PointerPointer<FloatPointer> out, int numOut, int n) {
      for (int i = 0; i < n; i++) {
        out.get(FloatPointer.class, 0).put(i, 2 * in.get(FloatPointer.class, 0).get(i));
      }
    }

    @Override
    public void audioDeviceAboutToStart(AudioIODevice device) { }

    @Override
    public void audioDeviceStopped() { }
  }

  /** Estimates the cycles per sample of a sine in the samples from start to end, leaving out silence. */
  static double cyclesPerSample(float[] samples, int start, int end) {
    // For a sine x, x[i−1] + x[i+1] = 2·cos(ω)·x[i], so across/squares estimates cos(ω); e.g. 0.01
    // cycles per sample gives cos(0.0628) ≈ 0.998.
    double across = 0;
    double squares = 0;
    for (int i = start + 1; i < end - 1; i++) {
      // Triples with a zero sample are skipped as silence, including exact zeros inside the sine.
      if (samples[i - 1] != 0 && samples[i] != 0 && samples[i + 1] != 0) {
        across += (samples[i - 1] + samples[i + 1]) * samples[i];
        squares += 2 * samples[i] * samples[i];
      }
    }
    // With no three nonzero samples in a row this is 0/0, and the result is NaN.
    return Math.acos(across / squares) / (2 * Math.PI);
  }

  /** Waits, without relying on the device's timing, until this callback has had the given number of blocks. */
  void awaitBlocks(int count) throws InterruptedException {
    // Twenty seconds, polled every millisecond.
    long deadline = System.nanoTime() + 20_000_000_000L;
    while (blocks.get() < count && System.nanoTime() < deadline) {
      Thread.sleep(1);
    }
    if (blocks.get() < count) {
      // An AssertionError makes the test fail with the count that did come.
      throw new AssertionError("only " + blocks.get() + " of " + count + " blocks came");
    }
  }
}
