/*
 * Checks the queue that sits between a device callback and a processor driven from another thread.
 * In the first test a real device drives a RecordingCallback that hands each block to the queue,
 * while a Java thread keeps calling processAudio. The recorded device output must then hold the
 * processor's sine with nothing lost or reordered. The second test drives both sides by hand on a
 * queue of two 4-sample blocks. It shows a latency of two blocks, an underflow when the ring is
 * full, and both positions wrapping.
 */
package com.obletor.javacpp.media.juce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.PointerPointer;
import org.junit.jupiter.api.Test;

import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioDeviceManager;
import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioDeviceManager.AudioDeviceSetup;
import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioDeviceManagerFactory;
import com.obletor.javacpp.media.juce.JuceAudioQueue.AsyncQueueCallback;
import com.obletor.javacpp.media.juce.JuceAudioQueue.AsyncQueueCallbackFactory;

class AsyncQueueCallbackTest {

  @Test
  void theDeviceGetsWhatTheProcessorWroteWhileAJavaThreadProcesses() throws Exception {
    AudioDeviceManager manager = new AudioDeviceManagerFactory().createAudioDeviceManager();
    manager.initialiseWithDefaultDevicesOrThrow(1, 2);
    AudioDeviceSetup setup = manager.getAudioDeviceSetup();
    // Matches the device block to the 256-sample block the queue is built with below, which the
    // processor is then asserted to receive.
    setup.bufferSize(256);
    manager.setAudioDeviceSetupOrThrow(setup, true);

    RecordingCallback processor = new RecordingCallback(0.01);
    AsyncQueueCallback queue = new AsyncQueueCallbackFactory().createAsyncQueueCallback(processor, 4, 256, 1, 2);
    RecordingCallback device = new RecordingCallback(queue);
    // Spins until interrupted: processAudio returns false when no block is waiting, and the thread
    // then yields instead of calling again at once.
    Thread processing = new Thread(() -> {
      while (!Thread.interrupted()) {
        if (!queue.processAudio()) {
          Thread.yield();
        }
      }
    });
    processing.start();
    manager.addAudioCallback(device);
    device.awaitBlocks(200);
    manager.removeAudioCallback(device);
    processing.interrupt();
    processing.join();
    manager.close();

    assertNotNull(processor.startedDevice);
    assertTrue(processor.stopped);
    assertEquals(256, processor.lastSize);
    assertTrue(queue.getCallCount() >= 200);
    // leaving out the silent blocks, before the processor filled any and when the queue was full,
    // the device output is the processor's sine in order
    int played = 0;
    // Walks the recorded channel 0 in whole 256-sample blocks; recorded is capped at
    // RecordingCallback.RECORDED, so a trailing partial block is left out.
    for (int start = 0; start + 256 <= device.recorded; start += 256) {
      float[] block = Arrays.copyOfRange(device.output, start, start + 256);
      // Sample 1 is tested rather than sample 0 because the very first processed sample is sin 0 =
      // 0.
      if (block[1] != 0) {
        // played runs on across blocks, so each non-silent block must continue the sine exactly
        // where the previous one stopped.
        for (int i = 0; i < 256; i++, played++) {
          assertEquals((float) RecordingCallback.sine(0.01, played), block[i]);
        }
      }
    }
    assertTrue(played > 0);
  }

  @Test
  void byHandTheOutputFollowsTheInputAfterTheQueuesLatency() {
    AsyncQueueCallback queue = new AsyncQueueCallbackFactory().createAsyncQueueCallback(new RecordingCallback.Doubler(), 2, 4, 1, 1);
    FloatPointer output = new FloatPointer(4);
    assertFalse(queue.processAudio());

    // two blocks fill the queue; the third is an underflow and gives silence
    assertArrayEquals(new float[4], play(queue, 0, output));
    assertArrayEquals(new float[4], play(queue, 1, output));
    // Two blocks of 4 put the write position at 8 in the ring of 2·4 + 1 = 9 samples.
    assertEquals(8, queue.getWritePos());
    assertArrayEquals(new float[4], play(queue, 2, output));
    assertEquals(1, queue.getUnderflowCount());
    assertEquals(3, queue.getCallCount());

    assertTrue(queue.processAudio());
    assertTrue(queue.processAudio());
    assertFalse(queue.processAudio());
    assertEquals(8, queue.getReadPos());

    // Each device call now returns the doubled block played two calls before: k = 2 gives block(0,
    // 2) = 2, 4, 6, 8. processAudio then handles block k.
    for (int k = 2; k < 8; k++) {
      assertArrayEquals(block(k - 2, 2), play(queue, k, output));
      assertTrue(queue.processAudio());
    }
    // 8 blocks of 4 in a queue of 9 samples have wrapped three times
    assertEquals(5, queue.getWritePos());
    assertEquals(5, queue.getReadPos());
    assertEquals(1, queue.getUnderflowCount());

    // the processor side driven by hand takes the next inbound block and queues the given outbound one
    play(queue, 8, output);
    FloatPointer inbound = new FloatPointer(4);
    // block(-1, 1) is -9, -8, -7, -6, values no played block has, so it is plain to see when it
    // comes out two device calls later.
    assertTrue(queue.writeOutboundReadInbound(channels(new FloatPointer(block(-1, 1))), 1,
            channels(inbound), 1, 4));
    assertArrayEquals(block(8, 1), get(inbound));
    play(queue, 9, output);
    assertArrayEquals(block(-1, 1), play(queue, 10, output));
  }

  /**
   * Four samples gain·(10k + i + 1); block(2, 1) is 21, 22, 23, 24, so each k gives distinct
   * values.
   */
  private static float[] block(int k, float gain) {
    float[] values = new float[4];
    for (int i = 0; i < 4; i++) {
      values[i] = gain * (10 * k + i + 1);
    }
    return values;
  }

  /**
   * Feeds block(k) as the only input channel and returns the output, which reuses the caller's
   * pointer.
   */
  private static float[] play(AsyncQueueCallback queue, int k, FloatPointer output) {
    queue.audioDeviceIOCallback(channels(new FloatPointer(block(k, 1))), 1, channels(output), 1, 4);
    return get(output);
  }

  private static PointerPointer<FloatPointer> channels(FloatPointer channel) {
    return new PointerPointer<>(new FloatPointer[] {channel});
  }

  private static float[] get(FloatPointer pointer) {
    float[] values = new float[4];
    pointer.get(values);
    return values;
  }
}
