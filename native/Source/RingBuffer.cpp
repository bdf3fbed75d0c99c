#include "RingBuffer.h"

namespace obletor
{

RingBuffer::RingBuffer (int numChannels, int capacity)
    : fifo (capacity), buffer (numChannels, capacity)
{
}

int RingBuffer::getNumReady() const   { return fifo.getNumReady(); }
int RingBuffer::getFreeSpace() const  { return fifo.getFreeSpace(); }

void RingBuffer::write (const float* const* data, int numChannels, int numSamples)
{
    int start1, size1, start2, size2;
    fifo.prepareToWrite (numSamples, start1, size1, start2, size2);

    for (int c = 0; c < buffer.getNumChannels(); ++c)
    {
        if (c < numChannels)
        {
            buffer.copyFrom (c, start1, data[c], size1);
            buffer.copyFrom (c, start2, data[c] + size1, size2);
        }
        else
        {
            buffer.clear (c, start1, size1);
            buffer.clear (c, start2, size2);
        }
    }

    fifo.finishedWrite (size1 + size2);
}

void RingBuffer::peek (float* const* data, int numChannels, int numSamples) const
{
    int start1, size1, start2, size2;
    fifo.prepareToRead (numSamples, start1, size1, start2, size2);

    for (int c = 0; c < juce::jmin (numChannels, buffer.getNumChannels()); ++c)
    {
        juce::FloatVectorOperations::copy (data[c], buffer.getReadPointer (c, start1), size1);
        juce::FloatVectorOperations::copy (data[c] + size1, buffer.getReadPointer (c, start2), size2);
    }
}

void RingBuffer::remove (int numSamples)
{
    fifo.finishedRead (numSamples);
}

}
