package com.obletor.javacpp.media.juce;

import java.util.List;
import java.util.stream.Collectors;

import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.annotation.ByPtr;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.MemberGetter;
import org.bytedeco.javacpp.annotation.MemberSetter;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.Virtual;

@Properties(
        inherit = JuceAudio.class
)
@Namespace("juce")
public class JuceAudioDevices {
  static {
    Loader.load();
  }

  /**
   * Native manager created by allocate(). The owner must call close() when done, and no native
   * method may be called after that.
   */
  public static class AudioDeviceManager extends Pointer {
    private native void allocate();

    public AudioDeviceManager() {
      allocate();
    }

    /**
     * Frees the native manager right away instead of leaving it to the pointer's deallocator.
     */
    public void close() {
      deallocate();
    }

    static {
      Loader.load();
    }

    /**
     * Returns a copy. Edits to it take effect only when it is passed back to setAudioDeviceSetup.
     */
    public @ByVal
    native AudioDeviceManager.AudioDeviceSetup getAudioDeviceSetup();

    /**
     * These return an empty string on success and an error message otherwise. The OrThrow variants
     * below turn the message into an exception.
     */
    public @ByVal
    native JuceCore.JuceString setAudioDeviceSetup(@Const @ByRef AudioDeviceManager.AudioDeviceSetup newSetup, boolean treatAsChosenDevice);

    public @ByVal
    native JuceCore.JuceString initialiseWithDefaultDevices(int numInputChannelsNeeded, int numOutputChannelsNeeded);

    public @ByVal
    native JuceCore.JuceString initialise(int numInputChannelsNeeded, int numOutputChannelsNeeded, @Const @ByPtr JuceCore.XmlElement savedState, boolean selectDefaultDeviceOnFailure, @Const @ByRef JuceCore.JuceString preferredDefaultDeviceName, @Const @ByPtr AudioDeviceManager.AudioDeviceSetup preferredSetupOptions);

    /**
     * The reference points into this manager's own array, so it is only valid while the manager is
     * alive.
     */
    @Const
    public @ByRef
    native JuceAudio.AudioIODeviceTypeArray getAvailableDeviceTypes();

    public @Const
    @ByVal
    native JuceCore.JuceString getCurrentAudioDeviceType();

    public native void setCurrentAudioDeviceType(@Const @ByRef JuceCore.JuceString deviceTypeName, boolean treatAsChosenDevice);

    /**
     * JUCE returns nullptr when no device is open, so check isNull() on the result.
     */
    public @Const
    @ByPtr
    native AudioIODevice getCurrentAudioDevice();

    /**
     * Throws JuceNativeException carrying JUCE's message when initialisation fails.
     */
    public void initialiseWithDefaultDevicesOrThrow(int numInputChannelsNeeded, int numOutputChannelsNeeded) {
       withErrorCheck(initialiseWithDefaultDevices(numInputChannelsNeeded, numOutputChannelsNeeded));
    }

    public void initialiseOrThrow(int numInputChannelsNeeded, int numOutputChannelsNeeded, @Const @ByPtr JuceCore.XmlElement savedState, boolean selectDefaultDeviceOnFailure, @Const @ByRef JuceCore.JuceString preferredDefaultDeviceName, @Const @ByPtr AudioDeviceManager.AudioDeviceSetup preferredSetupOptions) {
      withErrorCheck(initialise(numInputChannelsNeeded, numOutputChannelsNeeded, savedState, selectDefaultDeviceOnFailure, preferredDefaultDeviceName, preferredSetupOptions));
    }

    public void setAudioDeviceSetupOrThrow(AudioDeviceManager.AudioDeviceSetup newSetup, boolean treatAsChosenDevice) {
      withErrorCheck(setAudioDeviceSetup(newSetup, treatAsChosenDevice));
    }

    /**
     * Only the raw pointer is registered. The Java callback object must stay reachable while it is
     * registered, or its native memory can be freed while the device still calls it.
     */
    public native void addAudioCallback(@ByPtr JuceAudioDevices.AudioIODeviceCallback callback);
    public native void removeAudioCallback(@ByPtr JuceAudioDevices.AudioIODeviceCallback callback);

    public native void closeAudioDevice();

    /**
     * Listeners are held as raw pointers too; keep each one reachable until it is removed.
     */
    public native void addChangeListener(@ByPtr JuceEvents.ChangeListener listener);
    public native void removeChangeListener(@ByPtr JuceEvents.ChangeListener listener);
    public native void removeAllChangeListeners();
    public native void dispatchPendingMessages();

    /**
     * The native result is converted only once; an empty string means success and nothing is
     * thrown.
     */
    private void withErrorCheck(JuceCore.JuceString juceError) {
      String result = juceError.toStdString();
      if (!result.isEmpty()) {
        // a non-empty JUCE result string is an error message
        throw new JuceNativeException(result);
      }
    }

    /**
     * Native copy of the setup struct. The getters and setters map to C++ fields by name, so the
     * names must match those fields.
     */
    public static class AudioDeviceSetup extends Pointer {
      private native void allocate();

      public AudioDeviceSetup() {
        allocate();
      }

      static {
        Loader.load();
      }

      @MemberGetter
      public native @ByVal JuceCore.JuceString outputDeviceName();

      @MemberSetter
      public native void outputDeviceName(@ByVal JuceCore.JuceString outputDeviceName);

      @MemberGetter
      public native @ByVal JuceCore.JuceString inputDeviceName();

      @MemberSetter
      public native void inputDeviceName(@ByVal JuceCore.JuceString inputDeviceName);

      @MemberGetter
      public native double sampleRate();

      @MemberSetter
      public native void sampleRate(double sampleRate);

      @MemberGetter
      public native int bufferSize();

      @MemberSetter
      public native void bufferSize(int bufferSize);

      /**
       * Channel masks: bit n set enables channel n, so a value of 3 selects channels 0 and 1.
       */
      @MemberGetter
      public native @ByVal JuceCore.JuceBigInteger inputChannels();

      @MemberSetter
      public native void inputChannels(@ByVal JuceCore.JuceBigInteger inputChannels);

      @MemberGetter
      public native boolean useDefaultInputChannels();

      @MemberSetter
      public native void useDefaultInputChannels(boolean useDefaultInputChannels);

      @MemberGetter
      public native @ByVal JuceCore.JuceBigInteger outputChannels();

      @MemberSetter
      public native void outputChannels(@ByVal JuceCore.JuceBigInteger outputChannels);

      @MemberGetter
      public native boolean useDefaultOutputChannels();

      @MemberSetter
      public native void useDefaultOutputChannels(boolean useDefaultOutputChannels);
    }
  }

  /**Describes a type of audio driver.
   @see AudioIODevice
   */
  public static class AudioIODeviceType extends Pointer {
    static {
      Loader.load();
    }

    /** Returns the name of this type of driver. */
    @Const public native @ByRef JuceCore.JuceString getTypeName();

    /** Returns the names of all the available devices of this type. */
    @Const public native @ByVal JuceCore.StringArray getDeviceNames(boolean wantInputNames);

    /**
     * Returns the names of all the available devices of this type, sorted 1st by parent and 2nd by child name
     */
    public List<String> getSortedDeviceNames(boolean wantInputNames) {
      // Both names are parsed again on every comparison. Ties on parent fall back to the device
      // part. Names without a parent have an empty parent, so they sort before all others.
      return getDeviceNames(wantInputNames).toList().stream()
              .sorted((d1, d2) -> {
                DeviceName device1 = getDeviceName(d1);
                DeviceName device2 = getDeviceName(d2);
                if (device1.getParentDevice().equals(device2.getParentDevice())) {
                  return device1.getDevice().compareTo(device2.getDevice());
                }
                return device1.getParentDevice().compareTo(device2.getParentDevice());
              })
              .collect(Collectors.toList());

    }

    /**
     * Uses the last '(' and the last ')'. A ')' before the '(' leaves the whole name as the
     * device. The device part keeps the space before '(': "Speakers (USB)" gives device "Speakers
     * " and parent "USB". "Out ()" gives an empty parent.
     */
    private DeviceName getDeviceName(String name) {
      int parentStart = name.lastIndexOf('(');
      int parentEnd = name.lastIndexOf(')');
      if (parentStart >= 0 && parentEnd >= 0 && parentEnd - parentStart >= 1) {
        return new DeviceName(name.substring(0, parentStart), name.substring(parentStart + 1, parentEnd));
      } else {
        // no parent in parentheses, so the whole name is the device
        return new DeviceName(name, "");
      }
    }
  }

  /**
   Represents an audio device with input and output channels.

   @see AudioIODeviceType
   */
  public static class AudioIODevice extends Pointer {
    static {
      Loader.load();
    }

    /** Returns the device's name.
     This is the name of the device. For the name of the device type,
     see getTypeName().
     */
    public native @Const @ByRef JuceCore.JuceString getName();

    /** Returns the name of the device type driver. */
    public native @Const @ByRef JuceCore.JuceString getTypeName();

    /**
     * Returns the names of all the available output or input channels on this device.
     */
    public native @ByVal JuceCore.StringArray getOutputChannelNames();
    public native @ByVal JuceCore.StringArray getInputChannelNames();

    /**
     * Returns a list of sample-rates that the device supports.
     */
    public native @ByVal JuceAudio.DoubleArray getAvailableSampleRates();

    /**
     * Returns a list of different buffer-sizes available.
     */
    public native @ByVal JuceAudio.IntArray getAvailableBufferSizes();

    /**
     * Returns the buffer-size that the device currently recommends as being a
     * good default.
     */
    public native int getDefaultBufferSize();

    /**
     * Tries to open the device ready to play.
     */
    public native @ByVal JuceCore.JuceString open(@Const @ByRef JuceCore.JuceBigInteger inputChannels, @Const @ByRef JuceCore.JuceBigInteger outputChannels, double sampleRateToUse, int bufferSizeSamplesToUse);

    /**
     * Close the device.
     */
    public native void close();

    /**
     * Returns true if the device is still open.
     */
    public native boolean isOpen();

    /**
     * Starts actually playing (if the device hasn't already been started).
     */
    public native void start(@ByPtr AudioIODeviceCallback callback);

    /**
     * If the device is running, this will stop it playing.
     */
    public native void stop();

    /**
     * Returns true if the device is still calling back.
     */
    public native boolean isPlaying();

    /**
     * If there was a problem starting the device, this will return an error
     * message describing the problem.
     */
    public native @ByVal JuceCore.JuceString getLastError();

    /**
     * Returns the buffer-size that the device is currently using.
     */
    public native int getCurrentBufferSizeSamples();

    /**
     * Returns the sample rate that the device is currently using.
     */
    public native double getCurrentSampleRate();

    /**
     * Returns the device's current bit depth.
     */
    public native int getCurrentBitDepth();

    /**
     * Returns a bit mask indicating the set of channels that are currently
     * enabled for output. Bit 0 = channel 0, bit 1 = channel 1, etc.
     */
    public native @ByVal JuceCore.JuceBigInteger getActiveOutputChannels();

    /**
     * Returns a bit mask indicating the set of channels that are currently
     * enabled for input. Bit 0 = channel 0, bit 1 = channel 1, etc.
     */
    public native @ByVal JuceCore.JuceBigInteger getActiveInputChannels();

    /**
     * Returns the average number of samples delay that the output buffer has.
     */
    public native int getOutputLatencyInSamples();

    /**
     * Returns the average number of samples delay that the input buffer has.
     */
    public native int getInputLatencyInSamples();

    /**
     * Returns true if there's some kind of control panel you can open
     * for this device.
     */
    public native @Const boolean hasControlPanel();

    /**
     * If the device has a custom control panel, this will open it.
     */
    public native boolean showControlPanel();

    /**
     * This will turn this device's signal processing on or off - not all
     * devices do this.
     */
    public native boolean setAudioPreprocessingEnabled(boolean enable);

    /**
     * A value for the number of over- or under-runs that the device has.
     */
    public native @Const int getXRunCount();

    /**
     * Follows the manager's convention: an empty result means the device opened, and any text is
     * thrown as the error.
     */
    public void openOrThrow(JuceCore.JuceBigInteger inputChannels, JuceCore.JuceBigInteger outputChannels, double sampleRateToUse, int bufferSizeSamplesToUse) {
      String result = open(inputChannels, outputChannels, sampleRateToUse, bufferSizeSamplesToUse).toStdString();
      if (!result.isEmpty()) {
        throw new JuceNativeException(result);
      }
    }
  }

  /** A class for receiving callbacks from an audio device.

   You register one of these objects with an AudioIODevice object using the
   AudioIODevice::start() method, and it will then receive regular callbacks
   to process the incoming and outgoing sample data.

   @see AudioIODevice
   */
  @Name("::obletor::AudioIODeviceCallback")
  public static class AudioIODeviceCallback extends Pointer
  {
    static { Loader.load(); }
    /** Creates a callback. */
    private native void allocate();
    public AudioIODeviceCallback ()
    {
      allocate();
    }

    /** Called to process the incoming and outgoing sample data. */
    @Virtual(true)
    public native void audioDeviceIOCallback (@Cast("const float**") PointerPointer<FloatPointer> inputChannelData,
                                              int numInputChannels,
                                              @Cast("float**") PointerPointer<FloatPointer> outputChannelData,
                                              int numOutputChannels,
                                              int numSamples);

    /** Called to indicate that the device is about to start calling back. */
    @Virtual(true)
    public native void audioDeviceAboutToStart (@ByPtr AudioIODevice device);

    /**
     * Called to indicate that the device has stopped.
     */
    @Virtual(true)
    public native void audioDeviceStopped ();

    /**
     * Called to indicate that something has gone wrong and the device has
     * stopped.
     */
    @Virtual
    public native void audioDeviceError (@Const @ByRef JuceCore.JuceString errorMessage);
  }
  /**
   * Each call returns a new native manager, which the caller must close().
   */
  public static class AudioDeviceManagerFactory {
    public AudioDeviceManagerFactory() { }

    public AudioDeviceManager createAudioDeviceManager() {
      return new AudioDeviceManager();
    }
  }
}
