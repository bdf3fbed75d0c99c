/*
 * Streams a RecordingCallback sine two ways. First it is added to the manager; then it is started
 * straight on the device after that device has been closed and reopened by hand. Each run checks
 * the block size and channel counts the callback saw, and that it was told of the stop.
 */
package com.obletor.javacpp.media.juce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioDeviceManager;
import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioDeviceManagerFactory;
import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioIODevice;
import com.obletor.javacpp.media.juce.JuceCore.JuceBigInteger;

class AudioStreamingTest {

  /**
   * JUnit builds a new instance for each test method, so each test gets its own manager, closed
   * after it.
   */
  private final AudioDeviceManager manager = new AudioDeviceManagerFactory().createAudioDeviceManager();

  @AfterEach
  void close() {
    manager.close();
  }

  @Test
  void aJavaCallbackStreamsThroughTheManager() throws InterruptedException {
    manager.initialiseWithDefaultDevicesOrThrow(1, 2);
    RecordingCallback callback = new RecordingCallback(0.01);
    manager.addAudioCallback(callback);
    callback.awaitBlocks(10);
    manager.removeAudioCallback(callback);

    AudioIODevice device = manager.getCurrentAudioDevice();
    assertNotNull(callback.startedDevice);
    assertEquals(device.getCurrentBufferSizeSamples(), callback.lastSize);
    assertEquals(1, callback.lastInputs);
    assertEquals(2, callback.lastOutputs);
    // Output index 10 holds the sine at sample 10 because the callback's sample count starts at 0
    // with its first block.
    assertEquals((float) RecordingCallback.sine(0.01, 10), callback.output[10]);
    assertTrue(callback.stopped);
  }

  @Test
  void aJavaCallbackStreamsStraightOnADevice() throws InterruptedException {
    manager.initialiseWithDefaultDevicesOrThrow(1, 2);
    AudioIODevice device = manager.getCurrentAudioDevice();
    device.close();
    assertFalse(device.isOpen());
    // Input and output masks of 1 select channel 0 only, which is why one input and one output are
    // asserted below.
    device.openOrThrow(new JuceBigInteger(1), new JuceBigInteger(1), 48000, 128);
    assertTrue(device.isOpen());

    RecordingCallback callback = new RecordingCallback(0.01);
    device.start(callback);
    assertTrue(device.isPlaying());
    callback.awaitBlocks(10);
    device.stop();
    assertFalse(device.isPlaying());
    assertTrue(callback.stopped);
    assertEquals(128, callback.lastSize);
    assertEquals(1, callback.lastInputs);
    assertEquals(1, callback.lastOutputs);
    assertEquals("", device.getLastError().toStdString());
    device.close();
    assertFalse(device.isOpen());
  }
}
