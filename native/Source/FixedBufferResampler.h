/*
    A stream of audio resampled to or from blocks of a fixed size: written in blocks of any size at
    the input rate into a ring buffer, and read at the output rate in blocks of the size the reader
    needs once enough is buffered. JUCE's Lagrange interpolator does the resampling.
*/

#pragma once

#include <vector>
#include "RingBuffer.h"

namespace obletor
{

class FixedBufferResampler
{
public:
    FixedBufferResampler (int numChannels, double inputSampleRate, double outputSampleRate, int capacity);

    /** The free space of the ring buffer, in samples at the input rate. */
    int getFreeSpace() const;

    void write (const float* const* data, int numChannels, int numSamples);

    /** Fills numSamples at the output rate and returns true, or returns false while too little is buffered. */
    bool read (float* const* data, int numChannels, int numSamples);

    /** The delay of the interpolation, in samples at the input rate. */
    static constexpr int interpolationLatency = 2;

private:
    const double ratio;
    double subSamplePosition = 1.0;
    RingBuffer ring;
    juce::AudioBuffer<float> input;
    std::vector<juce::LagrangeInterpolator> interpolators;
};

}
