/*
    The one-way buffer of multichannel audio between a writing thread and a reading thread,
    safe for one writer and one reader.
*/

#pragma once

#include "JuceHeader.h"

namespace obletor
{

class RingBuffer
{
public:
    RingBuffer (int numChannels, int capacity);

    int getNumReady() const;
    int getFreeSpace() const;

    /** Writes numSamples of each channel, silence for those that data lacks; the caller checks the free space first. */
    void write (const float* const* data, int numChannels, int numSamples);

    /** Copies the oldest numSamples of each channel without taking them; the caller checks what is ready first. */
    void peek (float* const* data, int numChannels, int numSamples) const;

    void remove (int numSamples);

private:
    juce::AbstractFifo fifo;
    juce::AudioBuffer<float> buffer;
};

}
