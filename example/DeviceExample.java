/*
 * Opens the default output device and plays a tone on it. Each available device type is printed
 * with its sorted output device names. The manager then opens default devices with no inputs and
 * two outputs. An anonymous callback writes the same 440 Hz sine, at amplitude 0.2, to every
 * output channel of each block. The callback runs while main sleeps for a second and is then
 * removed; only after that is the block count it kept printed and the manager closed.
 */
import java.util.concurrent.atomic.AtomicInteger;

import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.PointerPointer;

import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioDeviceManager;
import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioDeviceManagerFactory;
import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioIODevice;
import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioIODeviceCallback;
import com.obletor.javacpp.media.juce.JuceAudioDevices.AudioIODeviceType;

/**
 * Lists the audio devices, opens the default ones and plays a tone for about a second.
 */
public class DeviceExample {

  public static void main(String[] args) throws InterruptedException {
    AudioDeviceManager manager = new AudioDeviceManagerFactory().createAudioDeviceManager();
    for (int i = 0; i < manager.getAvailableDeviceTypes().size(); i++) {
      AudioIODeviceType type = manager.getAvailableDeviceTypes().getUnchecked(i);
      System.out.println(type.getTypeName() + " outputs: " + type.getSortedDeviceNames(false));
    }

    manager.initialiseWithDefaultDevicesOrThrow(0, 2);
    AudioIODevice device = manager.getCurrentAudioDevice();
    System.out.println("device: " + device.getName() + ", " + device.getCurrentSampleRate() + " Hz, "
            + device.getCurrentBufferSizeSamples() + " samples");

    // Radians the sine advances per sample, taken from the rate of the opened device, so it must
    // come after the initialisation; at 48000 Hz it is 2π·440/48000 ≈ 0.0576.
    double step = 2 * Math.PI * 440 / device.getCurrentSampleRate();
    AtomicInteger blocks = new AtomicInteger();
    AudioIODeviceCallback tone = new AudioIODeviceCallback() {
      // Kept across calls so each block starts where the last one ended, with no jump at the block
      // edge.
      private double phase;

      @Override
      public void audioDeviceIOCallback(PointerPointer<FloatPointer> inputChannelData, int numInputChannels,
                                        PointerPointer<FloatPointer> outputChannelData, int numOutputChannels, int numSamples) {
        // The phase advances once per sample, not once per channel, so every channel gets the same
        // value at index i.
        for (int i = 0; i < numSamples; i++, phase += step) {
          for (int c = 0; c < numOutputChannels; c++) {
            outputChannelData.get(FloatPointer.class, c).put(i, (float) (0.2 * Math.sin(phase)));
          }
        }
        blocks.incrementAndGet();
      }

      @Override
      public void audioDeviceAboutToStart(AudioIODevice device) { }

      @Override
      public void audioDeviceStopped() { }
    };
    manager.addAudioCallback(tone);
    Thread.sleep(1000);
    manager.removeAudioCallback(tone);
    System.out.println("blocks played: " + blocks.get());
    manager.close();
  }
}
