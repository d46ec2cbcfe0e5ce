// Stand-in for a phone vendor's audio API, which no package registry serves. It keeps only the
// members the game calls, and it plays nothing.
package com.samsung.util;

public class AudioClip {
   public AudioClip(int type, String name) {
   }

   public void play(int loop, int volume) {
   }

   public void stop() {
   }
}
