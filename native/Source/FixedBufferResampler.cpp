#include "FixedBufferResampler.h"

namespace obletor
{

FixedBufferResampler::FixedBufferResampler (int numChannels, double inputSampleRate, double outputSampleRate, int capacity)
    : ratio (inputSampleRate / outputSampleRate),
      ring (numChannels, capacity),
      input (numChannels, capacity),
      interpolators ((size_t) numChannels)
{
}

int FixedBufferResampler::getFreeSpace() const
{
    return ring.getFreeSpace();
}

void FixedBufferResampler::write (const float* const* data, int numChannels, int numSamples)
{
    ring.write (data, numChannels, numSamples);
}

bool FixedBufferResampler::read (float* const* data, int numChannels, int numSamples)
{
    // counts the input samples that the interpolators will take, as they do
    auto position = subSamplePosition;
    int needed = 0;

    for (int i = 0; i < numSamples; ++i, position += ratio)
        for (; position >= 1.0; position -= 1.0)
            ++needed;

    if (ring.getNumReady() < needed)
        return false;

    ring.peek (input.getArrayOfWritePointers(), input.getNumChannels(), needed);

    for (int c = 0; c < numChannels; ++c)
    {
        if (c < input.getNumChannels())
            interpolators[(size_t) c].process (ratio, input.getReadPointer (c), data[c], numSamples);
        else
            juce::FloatVectorOperations::clear (data[c], numSamples);
    }

    ring.remove (needed);
    subSamplePosition = position;
    return true;
}

}
