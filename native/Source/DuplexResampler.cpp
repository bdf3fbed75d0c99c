#include "DuplexResampler.h"

namespace obletor
{

DuplexResampler::DuplexResampler (double processorSampleRate, double deviceSampleRate,
                                  int inboundChannelCount, int outboundChannelCount, int capacity)
    : inbound (inboundChannelCount, deviceSampleRate, processorSampleRate, capacity),
      outbound (outboundChannelCount, processorSampleRate, deviceSampleRate, capacity)
{
}

}
