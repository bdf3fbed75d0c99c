/*
 * Binds JUCE core value types under the juce namespace with the inherited JuceAudio build
 * settings. JuceString converts native text to Java strings through toStdString, which
 * StringArray.toList uses to copy names out. JuceBigInteger serves as the channel bit mask in
 * device setups, and XmlElement is an opaque handle passed to initialise.
 */
package com.obletor.javacpp.media.juce;

import java.util.ArrayList;
import java.util.List;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * Core types.
 */
@Properties(
        inherit = JuceAudio.class
)
@Namespace("juce")
public class JuceCore {
  static {
    Loader.load();
  }

  /**
   * Named String inside the juce namespace, so it maps to juce::String without clashing with
   * java.lang.String.
   */
  @Name ("String")
  public static class JuceString extends Pointer {
    static {
      Loader.load();
    }

    private native void allocate();

    public JuceString() {
      allocate();
    }

    private native void allocate(@Const String s);

    public JuceString(@Const String s) {
      allocate(s);
    }

    public native @Const String toRawUTF8();

    public native @Const @StdString String toStdString();

    // Delegates to toStdString so that logging and string concatenation show the native text.
    @Override
    public String toString() {
      return this.toStdString();
    }
  }

  public static class StringArray extends Pointer {
    static {Loader.load();}
    public native @Const int size();
    public native @ByRef JuceString getReference(int index);

    /**
     * Reads size once, then converts each referenced element into a Java String right away, so the
     * list does not depend on native memory. An empty array gives an empty list.
     */
    public List<String> toList() {
      int size = this.size();
      List<String> names = new ArrayList<String>(size);
      for (int i = 0; i < size; i++) {
        names.add(this.getReference(i).toStdString());
      }
      return names;
    }
  }

  @Name ("BigInteger")
  public static class JuceBigInteger extends Pointer {
    static {
      Loader.load();
    }

    private native void allocate(int value);

    // For example, a value of 3 sets bits 0 and 1, which in a channel mask selects channels 0 and
    // 1. countNumberOfSetBits then returns 2.
    public JuceBigInteger(int value) {
      allocate(value);
    }

    @Const
    public native int toInteger();

    @Const
    public native @ByVal JuceString toString(int base, int minimumNumCharacters);

    @Const
    public native int countNumberOfSetBits();
  }

  /**
   * Has no constructor, so it is only obtained as a pointer and passed through as an opaque
   * handle.
   */
  public static class XmlElement extends Pointer {
    static {
      Loader.load();
    }
  }
}
