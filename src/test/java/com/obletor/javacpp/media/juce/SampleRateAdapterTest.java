/*
 * Tests adapters that run a processor at one sample rate beside a device at another. The duplex
 * adapter is driven by hand in the calling thread; it must resample the input down to the
 * processor's rate and the output back up. At equal rates it must pass the doubled input through
 * after exactly its reported latency. The outbound adapter runs on a real device and must call its
 * processor from a thread other than the device's, while the played frequency stays right.
 */
package com.obletor.javacpp.media.juce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.PointerPointer;
import org.junit.jupiter.api.Test;

import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioDeviceManager;
import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioDeviceManager.AudioDeviceSetup;
import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioDeviceManagerFactory;
import com.obletor.javacpp.media.juce.JuceSampleRateAdapter.DuplexSampleRateAdapter;
import com.obletor.javacpp.media.juce.JuceSampleRateAdapter.OutboundSampleRateAdapter;
import com.obletor.javacpp.media.juce.JuceSampleRateAdapter.SampleRateAdapterFactory;

class SampleRateAdapterTest {

  /**
   * Block size both for the hand-driven play and for the real device's buffer.
   */
  private static final int DEVICE_BLOCK = 480;

  @Test
  void theDuplexAdapterResamplesBothWaysInTheDevicesThread() {
    // 441/44100 is 0.01 cycles per sample, a 441 Hz tone at the processor's rate.
    RecordingCallback processor = new RecordingCallback(441 / 44100.0);
    DuplexSampleRateAdapter adapter = new SampleRateAdapterFactory()
            .createDuplexSampleRateAdapter(processor, 44100, 48000, 1, 1, 512);
    // 200 blocks of 480 are 96000 device samples, or 96000·44100/48000 = 88200 processor samples,
    // about 172 blocks of 512; the check for 170 leaves room for latency.
    float[] output = play(adapter, 1000 / 48000.0, 200);

    assertEquals(512, processor.lastSize);
    assertTrue(processor.blocks.get() >= 170);
    // The 1000 Hz input must arrive at 1000/44100 cycles per sample; the estimate uses s[i−1] +
    // s[i+1] = 2cos(ω)·s[i] and skips the first 100 samples.
    assertEquals(1000 / 44100.0, RecordingCallback.cyclesPerSample(processor.input, 100, processor.recorded), 1e-5);
    int latency = adapter.getOutboundLatency();
    // The output must be exact zeros for all but the last two samples of the outbound latency.
    assertArrayEquals(new float[latency - 2], Arrays.copyOf(output, latency - 2));
    // The processor's 441 Hz tone, measured at the device rate of 48000.
    assertEquals(441 / 48000.0, RecordingCallback.cyclesPerSample(output, latency, output.length), 1e-5);
  }

  @Test
  void atEqualRatesTheDuplexAdapterPassesAudioThroughAfterItsLatency() {
    RecordingCallback.Doubler processor = new RecordingCallback.Doubler();
    DuplexSampleRateAdapter adapter = new SampleRateAdapterFactory()
            .createDuplexSampleRateAdapter(processor, 48000, 48000, 1, 1, 512);
    float[] output = play(adapter, 1000 / 48000.0, 50);

    // Output sample t must be twice input sample t − latency, and zero before latency.
    int latency = adapter.getInboundLatency() + adapter.getOutboundLatency();
    assertTrue(latency >= 512);
    for (int t = 0; t < output.length; t++) {
      float expected = t < latency ? 0 : 2 * (float) RecordingCallback.sine(1000 / 48000.0, t - latency);
      assertEquals(expected, output[t], 1e-6, "sample " + t);
    }
  }

  @Test
  void theOutboundAdapterPlaysWhatItsOwnThreadProduced() throws InterruptedException {
    AudioDeviceManager manager = new AudioDeviceManagerFactory().createAudioDeviceManager();
    manager.initialiseWithDefaultDevicesOrThrow(0, 2);
    AudioDeviceSetup setup = manager.getAudioDeviceSetup();
    setup.sampleRate(48000);
    setup.bufferSize(DEVICE_BLOCK);
    manager.setAudioDeviceSetupOrThrow(setup, true);

    RecordingCallback processor = new RecordingCallback(441 / 44100.0);
    OutboundSampleRateAdapter adapter = new SampleRateAdapterFactory()
            .createOutboundSampleRateAdapter(processor, 44100, 48000, 2, 256);
    // before the device starts it, the adapter has nothing to play
    assertArrayEquals(new float[DEVICE_BLOCK], play(adapter, 0, 1));

    RecordingCallback device = new RecordingCallback(adapter);
    manager.addAudioCallback(device);
    // 400 blocks of 480 are 192000 samples, beyond RECORDED, so the device output kept for the
    // check is capped at 65536 samples.
    device.awaitBlocks(400);
    manager.removeAudioCallback(device);
    manager.close();

    assertNotNull(processor.startedDevice);
    assertTrue(processor.stopped);
    assertEquals(256, processor.lastSize);
    // The device thread and the processor's last thread differ, so the adapter calls the processor
    // from a thread of its own.
    assertNotEquals(device.thread, processor.thread);
    assertTrue(adapter.getOutboundLatency() > 256);
    assertEquals(441 / 48000.0, RecordingCallback.cyclesPerSample(device.output, 0, device.recorded), 1e-5);
  }

  /** Drives an adapter by hand with blocks of a sine at the device's rate and returns its output. */
  private static float[] play(JuceAudioDevices.AudioIODeviceCallback adapter, double cyclesPerSample, int blocks) {
    FloatPointer input = new FloatPointer(DEVICE_BLOCK);
    FloatPointer output = new FloatPointer(DEVICE_BLOCK);
    float[] played = new float[blocks * DEVICE_BLOCK];
    for (int b = 0; b < blocks; b++) {
      for (int i = 0; i < DEVICE_BLOCK; i++) {
        // The sample index runs on across blocks, so the input is one continuous sine.
        input.put(i, (float) RecordingCallback.sine(cyclesPerSample, b * DEVICE_BLOCK + i));
      }
      adapter.audioDeviceIOCallback(new PointerPointer<>(new FloatPointer[] {input}), 1,
              new PointerPointer<>(new FloatPointer[] {output}), 1, DEVICE_BLOCK);
      // The output pointer is reused for every block, so it is copied out at offset b·480 before
      // the next call.
      output.get(played, b * DEVICE_BLOCK, DEVICE_BLOCK);
    }
    return played;
  }
}
