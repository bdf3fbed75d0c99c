/*
 * Supplies the JavaCPP build settings that the other JUCE binding classes inherit: the C++
 * standard, defines, headers and per-platform include and link settings. As an InfoMapper, it also
 * maps three JUCE array template instantiations to Java peer classes. Those nested peers expose
 * the arrays through native size and getUnchecked calls. Java helpers on top of them copy values
 * into lists or search for a device type by name.
 */
package com.obletor.javacpp.media.juce;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByPtr;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.Info;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

/**
 * Shared build properties and type mappings. Inherited by JuceCore, JuceAudioQueue, JuceEvents, JuceAudioDevices and JuceSampleRateAdapter.
 */
@Properties({
        // A Platform entry with no value applies on every platform. The windows and linux entries
        // also preload the native library, so it is loaded before the JNI glue that depends on it.
        @Platform(
                compiler = "cpp17",
                define = {
                        "NDEBUG",
                        "_NDEBUG",
                        "JUCE_GLOBAL_MODULE_SETTINGS_INCLUDED 1"
                },
                include = {"JuceHeader.h", "AudioIODeviceCallback.h"}
        ),
        @Platform(value = "windows",
                define = "JUCE_DLL",
                includepath = {
                        "C:/Users/devuser/Documents/Development/clion/obletor-juce-dll/",
                        "C:/Users/devuser/Documents/Development/clion/obletor-juce-dll/R8B",
                        "C:/Users/devuser/Documents/Development/clion/obletor-juce-dll/JuceLibraryCode",
                        "C:/opt/juce/juce-6.0.5/JUCE/modules",
                        "C:/Users/devuser/Documents/Development/clion/obletor-juce-dll/Source",
                },
                link = "zirrifjuce",
                linkpath = {
                        "C:/Users/devuser/Documents/Development/clion/obletor-juce-dll/cmake-build-release"
                },
                preload = {
                        "zirrifjuce"
                }),
        @Platform(value = "macos",
                define = "JUCE_DLL",
                includepath = {
                        "/Users/devuser/git/obletor-juce-dll/",
                        "/Users/devuser/git/obletor-juce-dll/R8B",
                        "/Users/devuser/git/obletor-juce-dll/JuceLibraryCode",
                        "/Users/devuser/git/obletor-juce-dll/JUCE_6_0_7/modules",
                        "/Users/devuser/git/obletor-juce-dll/Source",
                },
                link = "zirrifjuce",
                linkpath = {
                        "/Users/devuser/git/obletor-juce-dll/cmake-build-release"
                }),
        @Platform(value = "linux",
                link = "zirrifjuce",
                preload = "zirrifjuce")
})
public class JuceAudio implements InfoMapper {
  @Override
  public void map(final InfoMap infoMap) {
    // Binds each C++ template instantiation to a Java pointer type, so the generator uses these
    // nested classes wherever the headers use those templates.
    infoMap.put(new Info("juce::OwnedArray<juce::AudioIODeviceType>").pointerTypes("AudioIODeviceTypeArray"));
    infoMap.put(new Info("juce::Array<double>").pointerTypes("DoubleArray"));
    infoMap.put(new Info("juce::Array<int>").pointerTypes("IntArray"));
  }

  @Name("juce::OwnedArray<juce::AudioIODeviceType>")
  public static class AudioIODeviceTypeArray extends Pointer {
    static {
      // Loads the native library and generated glue before any native method of this class can
      // run.
      Loader.load();
    }

    /**
     * Marks the C++ member as const, so it can be called through the const reference that
     * getAvailableDeviceTypes returns.
     */
    @Const
    public native int size();
    @Const
    public @ByPtr
    native JuceAudioDevices.AudioIODeviceType getUnchecked(int index);

    /**
     * Scans in index order and returns the first type whose name, converted through toStdString,
     * exactly equals typeName, case-sensitively. It returns empty if nothing matches or the array
     * is empty.
     */
    public Optional<JuceAudioDevices.AudioIODeviceType> findDeviceType(String typeName) {
      for (int i = 0; i < size(); i++) {
        JuceAudioDevices.AudioIODeviceType deviceType = getUnchecked(i);
        if (deviceType.getTypeName().toStdString().equals(typeName)) {
          return Optional.of(deviceType);
        }
      }
      return Optional.empty();
    }
  }

  @Name("juce::Array<double>")
  public static class DoubleArray extends Pointer {
    static {
      Loader.load();
    }

    @Const
    public native int size();
    @Const
    public native double getUnchecked(int index);

    /**
     * Copies a snapshot of the native values into boxed Doubles, so later native changes are not
     * seen. For example, a native array of 44100.0 and 48000.0 becomes the list [44100.0,
     * 48000.0].
     */
    public List<Double>toList() {
      List<Double> values = new ArrayList<>(this.size());
      for (int index = 0; index < this.size(); index++) {
        values.add(this.getUnchecked(index));
      }
      return values;
    }
  }

  @Name("juce::Array<int>")
  public static class IntArray extends Pointer {
    static {
      Loader.load();
    }

    @Const
    public native int size();
    @Const
    public native int getUnchecked(int index);

    /**
     * Same snapshot copy as DoubleArray.toList, boxing each int. An empty native array gives an
     * empty list.
     */
    public List<Integer>toList() {
      List<Integer> values = new ArrayList<>(this.size());
      for (int index = 0; index < this.size(); index++) {
        values.add(this.getUnchecked(index));
      }
      return values;
    }
  }
}
