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
  static final int RECORDED = 1 << 16;

  private final AudioIODeviceCallback inner;
  private final double cyclesPerSample;
  private long written;

  final AtomicInteger blocks = new AtomicInteger();
  final float[] input = new float[RECORDED];
  final float[] output = new float[RECORDED];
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
    this.cyclesPerSample = 0;
  }

  static double sine(double cyclesPerSample, long index) {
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
          outputChannelData.get(FloatPointer.class, c).put(i, (float) sine(cyclesPerSample, written));
        }
      }
    }
    int start = recorded;
    for (int i = 0; i < numSamples && start + i < RECORDED; i++) {
      input[start + i] = numInputChannels > 0 ? inputChannelData.get(FloatPointer.class, 0).get(i) : 0;
      output[start + i] = numOutputChannels > 0 ? outputChannelData.get(FloatPointer.class, 0).get(i) : 0;
    }
    recorded = Math.min(RECORDED, start + numSamples);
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

  /** Waits, without relying on the device's timing, until this callback has had the given number of blocks. */
  void awaitBlocks(int count) throws InterruptedException {
    long deadline = System.nanoTime() + 20_000_000_000L;
    while (blocks.get() < count && System.nanoTime() < deadline) {
      Thread.sleep(1);
    }
    if (blocks.get() < count) {
      throw new AssertionError("only " + blocks.get() + " of " + count + " blocks came");
    }
  }
}
