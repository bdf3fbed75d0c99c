/*
 * Binds JUCE event-system setup and shutdown plus change notifications. A ChangeListener is a
 * native object whose virtual callback Java subclasses override to hear from a ChangeBroadcaster
 * such as AudioDeviceManager.
 */
package com.obletor.javacpp.media.juce;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByPtr;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.Virtual;

/**
 * Core events.
 */
@Properties(
        inherit = JuceAudio.class
)
@Namespace("juce")
public class JuceEvents {
  static {
    Loader.load();
  }

  public static native void initialiseJuce_GUI();
  public static native void shutdownJuce_GUI();

  public static class ChangeBroadcaster extends Pointer {
    static { Loader.load(); }
  }

  public static class ChangeListener extends Pointer {
    static { Loader.load(); }
    private native void allocate();
    public ChangeListener() { allocate(); }

    /**
     * Virtual(true) makes this pure virtual, so a Java subclass must override it to receive native
     * callbacks.
     */
    public @Virtual(true) native void changeListenerCallback(@ByPtr ChangeBroadcaster source);
  }
}
