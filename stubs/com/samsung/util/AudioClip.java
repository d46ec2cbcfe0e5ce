// Stand-in for a phone vendor's audio API, which no package registry serves. It keeps only the
// members the game calls. It opens the named clip from the jar as the phone does, and throws
// IOException when the clip is not there, but it plays nothing.
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {
   public AudioClip(int type, String name) throws IOException {
      InputStream clip = this.getClass().getResourceAsStream(name);
      if (clip == null) {
         throw new IOException(name);
      }

      clip.close();
   }

   public void play(int loop, int volume) {
   }

   public void stop() {
   }
}
