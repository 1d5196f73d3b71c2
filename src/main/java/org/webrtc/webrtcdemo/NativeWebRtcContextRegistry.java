package org.webrtc.webrtcdemo;

import android.content.Context;

// Wrapper for the of WebRtc system resources needed by WebRtc to access
// android functionality.
public class NativeWebRtcContextRegistry {
  static {
    // Loads libVoice once when the class initializes; register and unRegister need it.
    System.loadLibrary("Voice");
  }

  // Initializes the Java resources and stores a Java reference.
  public native void register(Context context);
  
  // Clears the resources and removes the stored Java reference.
  public native void unRegister();
}
