#include "AsyncQueueCallback.h"

namespace obletor
{

/** Copies numSamples of each channel into the ring at position, wrapping at its end. */
static void writeRing (juce::AudioBuffer<float>& ring, int position, const float* const* data, int numChannels, int numSamples)
{
    auto first = juce::jmin (numSamples, ring.getNumSamples() - position);

    for (int c = 0; c < juce::jmin (numChannels, ring.getNumChannels()); ++c)
    {
        juce::FloatVectorOperations::copy (ring.getWritePointer (c, position), data[c], first);
        juce::FloatVectorOperations::copy (ring.getWritePointer (c), data[c] + first, numSamples - first);
    }
}

/** Copies numSamples of each channel out of the ring at position; channels the ring lacks get silence. */
static void readRing (const juce::AudioBuffer<float>& ring, int position, float* const* data, int numChannels, int numSamples)
{
    auto first = juce::jmin (numSamples, ring.getNumSamples() - position);

    for (int c = 0; c < numChannels; ++c)
    {
        if (c >= ring.getNumChannels())
        {
            juce::FloatVectorOperations::clear (data[c], numSamples);
            continue;
        }

        juce::FloatVectorOperations::copy (data[c], ring.getReadPointer (c, position), first);
        juce::FloatVectorOperations::copy (data[c] + first, ring.getReadPointer (c), numSamples - first);
    }
}

/** The channel pointers of each queue buffer of bufferLength samples. */
static void pointBuffers (juce::HeapBlock<float*>& pointers, juce::AudioBuffer<float>& ring, int bufferCount, int bufferLength)
{
    auto numChannels = ring.getNumChannels();
    pointers.calloc (bufferCount * numChannels);

    for (int i = 0; i < bufferCount; ++i)
        for (int c = 0; c < numChannels; ++c)
            pointers[i * numChannels + c] = ring.getWritePointer (c, i * bufferLength);
}

AsyncQueueCallback::AsyncQueueCallback (AudioIODeviceCallback* processor, int bufferCount, int length,
                                        int inboundChannels, int outboundChannels)
    : processorCallback (processor),
      bufferLength (length),
      queueLength (bufferCount * length + 1),
      inboundQueue (inboundChannels, queueLength),
      outboundQueue (outboundChannels, queueLength),
      inboundBuffer (inboundChannels, length),
      outboundBuffer (outboundChannels, length)
{
    inboundQueue.clear();
    outboundQueue.clear();
    pointBuffers (inboundPointers, inboundQueue, bufferCount, length);
    pointBuffers (outboundPointers, outboundQueue, bufferCount, length);
}

void AsyncQueueCallback::audioDeviceIOCallback (const float** inputChannelData, int numInputChannels,
                                                float** outputChannelData, int numOutputChannels, int numSamples)
{
    ++callCount;

    if (! writeInboundReadOutbound (inputChannelData, numInputChannels, outputChannelData, numOutputChannels, numSamples))
    {
        ++underflowCount;

        for (int c = 0; c < numOutputChannels; ++c)
            juce::FloatVectorOperations::clear (outputChannelData[c], numSamples);
    }
}

void AsyncQueueCallback::audioDeviceAboutToStart (juce::AudioIODevice* device)  { processorCallback->audioDeviceAboutToStart (device); }
void AsyncQueueCallback::audioDeviceStopped()                                   { processorCallback->audioDeviceStopped(); }
void AsyncQueueCallback::audioDeviceError (const juce::String& errorMessage)    { processorCallback->audioDeviceError (errorMessage); }

int AsyncQueueCallback::getUnderflowCount()  { return underflowCount; }
int AsyncQueueCallback::getCallCount()       { return callCount; }
int AsyncQueueCallback::getReadPos()         { return readPos.load (std::memory_order_acquire); }
int AsyncQueueCallback::getWritePos()        { return writePos.load (std::memory_order_acquire); }

float** AsyncQueueCallback::getInboundBufferQueue (int index)   { return inboundPointers + index * inboundQueue.getNumChannels(); }
float** AsyncQueueCallback::getOutboundBufferQueue (int index)  { return outboundPointers + index * outboundQueue.getNumChannels(); }

int AsyncQueueCallback::getAvailable (int head, int tail) const
{
    return tail >= head ? tail - head : queueLength - head + tail;
}

int AsyncQueueCallback::wrappedAdd (int position, int length) const
{
    position += length;
    return position >= queueLength ? position - queueLength : position;
}

bool AsyncQueueCallback::writeInboundReadOutbound (const float** inboundChannelData, int numInboundChannels,
                                                   float** outboundChannelData, int numOutboundChannels, int numSamples)
{
    auto tail = writePos.load (std::memory_order_relaxed);
    auto head = readPos.load (std::memory_order_acquire);

    // one sample always stays free, so that a full queue is not taken for an empty one
    if (queueLength - 1 - getAvailable (head, tail) < numSamples)
        return false;

    writeRing (inboundQueue, tail, inboundChannelData, numInboundChannels, numSamples);
    // the queue is bufferCount buffers and one sample long, so the buffer processed bufferCount calls ago starts one on
    readRing (outboundQueue, wrappedAdd (tail, 1), outboundChannelData, numOutboundChannels, numSamples);
    writePos.store (wrappedAdd (tail, numSamples), std::memory_order_release);
    return true;
}

bool AsyncQueueCallback::writeOutboundReadInbound (float** outboundChannelData, int numOutboundChannels,
                                                   const float** inboundChannelData, int numInboundChannels, int numSamples)
{
    auto head = readPos.load (std::memory_order_relaxed);

    if (getAvailable (head, writePos.load (std::memory_order_acquire)) < numSamples)
        return false;

    writeRing (outboundQueue, head, outboundChannelData, numOutboundChannels, numSamples);
    readRing (inboundQueue, head, const_cast<float**> (inboundChannelData), numInboundChannels, numSamples);
    readPos.store (wrappedAdd (head, numSamples), std::memory_order_release);
    return true;
}

bool AsyncQueueCallback::processAudio()
{
    auto head = readPos.load (std::memory_order_relaxed);

    if (getAvailable (head, writePos.load (std::memory_order_acquire)) < bufferLength)
        return false;

    readRing (inboundQueue, head, inboundBuffer.getArrayOfWritePointers(), inboundBuffer.getNumChannels(), bufferLength);
    processorCallback->audioDeviceIOCallback (const_cast<const float**> (inboundBuffer.getArrayOfReadPointers()), inboundBuffer.getNumChannels(),
                                              const_cast<float**> (outboundBuffer.getArrayOfWritePointers()), outboundBuffer.getNumChannels(), bufferLength);
    writeRing (outboundQueue, head, outboundBuffer.getArrayOfReadPointers(), outboundBuffer.getNumChannels(), bufferLength);
    readPos.store (wrappedAdd (head, bufferLength), std::memory_order_release);
    return true;
}

}
