/*
 * Exercises the ring of blocks in PureJavaQueue from both ends. The producer calls
 * writeInboundReadOutbound to hand in a block and take back a processed one. The consumer calls
 * writeOutboundReadInbound to take a block and hand back its output, and each side gets false when
 * it is refused. The tests follow blocks in order across the wrap-around and check that a producer
 * is refused when the ring is full.
 */
package com.obletor.javacpp.media.juce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PureJavaQueueTest {

  @Test
  void producerAndConsumerExchangeBlocksInOrderAcrossTheWrapAround() {
    // Two blocks of three samples, with two inbound channels and one outbound channel.
    PureJavaQueue queue = new PureJavaQueue(2, 3, 2, 1);
    float[][] inbound = new float[2][3];
    float[][] outbound = new float[1][3];
    // Nothing has been written yet, so the consumer is refused.
    assertFalse(queue.writeOutboundReadInbound(inbound, 2, outbound, 1, 3));

    // the producer fills the two buffers and is refused the third
    assertTrue(queue.writeInboundReadOutbound(stereo(0), 2, outbound, 1, 3));
    assertTrue(queue.writeInboundReadOutbound(stereo(1), 2, outbound, 1, 3));
    assertFalse(queue.writeInboundReadOutbound(stereo(2), 2, outbound, 1, 3));

    // the consumer takes both in order, returning its output for each, and is refused a third
    for (int k = 0; k < 2; k++) {
      assertTrue(queue.writeOutboundReadInbound(inbound, 2, new float[][] {block(100 + k)}, 1, 3));
      assertArrayEquals(stereo(k), inbound);
    }
    assertFalse(queue.writeOutboundReadInbound(inbound, 2, outbound, 1, 3));

    // in step, the producer gets the consumer's output for the block it sent two blocks before
    for (int k = 2; k < 10; k++) {
      assertTrue(queue.writeInboundReadOutbound(stereo(k), 2, outbound, 1, 3));
      assertArrayEquals(block(100 + k - 2), outbound[0]);
      assertTrue(queue.writeOutboundReadInbound(inbound, 2, new float[][] {block(100 + k)}, 1, 3));
      assertArrayEquals(stereo(k), inbound);
    }
  }

  @Test
  void theProducerIsRefusedWhenTheRingIsFullAfterWrapping() {
    // A ring of two one-sample blocks: two writes fill it, one read frees a place that the next
    // write takes after wrapping, and the write after that finds it full again.
    PureJavaQueue queue = new PureJavaQueue(2, 1, 1, 1);
    float[][] audio = new float[1][1];
    assertTrue(queue.writeInboundReadOutbound(audio, 1, audio, 1, 1));
    assertTrue(queue.writeInboundReadOutbound(audio, 1, audio, 1, 1));
    assertTrue(queue.writeOutboundReadInbound(audio, 1, audio, 1, 1));
    assertTrue(queue.writeInboundReadOutbound(audio, 1, audio, 1, 1));
    assertFalse(queue.writeInboundReadOutbound(audio, 1, audio, 1, 1));
  }

  private static float[] block(int k) {
    return new float[] {10 * k + 1, 10 * k + 2, 10 * k + 3};
  }

  /**
   * Channel 1 holds the negated block index, so swapped channels would show: block(5) is 51, 52,
   * 53 and block(-5) is -49, -48, -47.
   */
  private static float[][] stereo(int k) {
    return new float[][] {block(k), block(-k)};
  }
}
