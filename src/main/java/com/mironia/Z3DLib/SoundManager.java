/*
 * Plays short sound effects through a SoundPool and one looping background track through a
 * MediaPlayer, with a single live instance made by install. A low-priority thread ticks about
 * every 10 ms, calling updateFades, which moves each music channel's volume toward its target at
 * fadeSpeed units per second. When both channels reach zero while beginMusicFade has queued a
 * track, the tick swaps to that track and fades it in. Effects are de-duplicated per update(): a
 * sound id already started since the last update() call is skipped. Music methods and the fade
 * tick are synchronized on the instance.
 */
package com.mironia.Z3DLib;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;

public final class SoundManager implements Runnable {
   /**
    * Single live manager; install replaces it.
    */
   private static SoundManager instance;
   private SoundPool soundPool;
   private IntHashMap soundCache;
   private int maxStreams = 20;
   private Context context;
   private int nextStreamIndex = 0;
   /**
    * Ring of the last 20 play ids, used by stopAllSounds, pauseAll and resumeAll.
    */
   private int[] streamIds;
   private boolean soundsPaused;
   /**
    * Sound ids started since the last update(); playingCount is the index of the last one, −1
    * meaning none, so at most 32 distinct sounds fit between update() calls.
    */
   private int[] playingSounds = new int[32];
   private int playingCount = -1;
   private Thread thread;
   private boolean released = false;
   private MediaPlayer musicPlayer;
   /**
    * Resource id queued by beginMusicFade; 0 means none.
    */
   private int pendingMusic;
   private float leftVolume;
   private float rightVolume;
   /**
    * Targets toward which the fade thread moves leftVolume and rightVolume.
    */
   private float targetLeft;
   private float targetRight;
   private float fadeSpeed;
   /**
    * Level the queued track fades in to after the swap.
    */
   private float fadeLeftLevel;
   private float fadeRightLevel;
   private boolean musicPaused;

   private SoundManager(Context context) {
      this.context = context;
      // At most 8 simultaneous streams on stream type 3 (AudioManager.STREAM_MUSIC), sample-rate
      // quality 0.
      this.soundPool = new SoundPool(8, 3, 0);
      this.soundCache = new IntHashMap(6);
      this.maxStreams = 20;
      this.streamIds = new int[this.maxStreams];
      this.thread = new Thread(this);
      // Lowest thread priority; the loop only ticks fades.
      this.thread.setPriority(1);
      this.thread.setName("SoundManager");
      this.thread.start();
   }

   public static SoundManager install(Context context) {
      if(instance != null) {
         SoundManager last = instance;
         if(instance != last) {
            throw new RuntimeException("Attempt to destroy unknown SoundManager");
         }

         // Destroying the old manager ends its fade thread and releases its SoundPool and
         // MediaPlayer before a new one is built.
         last.destroy();
         instance = null;
      }

      return instance = new SoundManager(context);
   }

   protected static void pauseAllSounds() {
      if(instance != null) {
         instance.pauseAll();
      }

   }

   /**
    * Moves each channel toward its target by fadeSpeed × elapsed seconds without overshooting;
    * fadeSpeed 1.0 and dt 10 ms step 0.01, so 0.8 reaches 0 in about 80 ticks, 0.8 s.
    */
   private synchronized void updateFades(int dt) {
      float dtf = (float)dt / 1000.0F;
      if(this.targetLeft > this.leftVolume) {
         this.leftVolume += this.fadeSpeed * dtf;
         if(this.leftVolume > this.targetLeft) {
            this.leftVolume = this.targetLeft;
         }
      } else if(this.targetLeft < this.leftVolume) {
         this.leftVolume -= this.fadeSpeed * dtf;
         if(this.leftVolume < this.targetLeft) {
            this.leftVolume = this.targetLeft;
         }
      }

      if(this.targetRight > this.rightVolume) {
         this.rightVolume += this.fadeSpeed * dtf;
         if(this.rightVolume > this.targetRight) {
            this.rightVolume = this.targetRight;
         }
      } else if(this.targetRight < this.rightVolume) {
         this.rightVolume -= this.fadeSpeed * dtf;
         if(this.rightVolume < this.targetRight) {
            this.rightVolume = this.targetRight;
         }
      }

      if(this.musicPlayer != null) {
         this.musicPlayer.setVolume(this.leftVolume, this.rightVolume);
         // Once faded out, switch to the queued track and fade it in
         if(this.leftVolume == 0.0F && this.rightVolume == 0.0F && this.pendingMusic > 0) {
            this.releaseMusicPlayer();
            this.playMusic(this.pendingMusic);
            this.startMusicPlayer();
            // The new track starts silent in startMusicPlayer, then fades in to 0.8 at the same
            // fadeSpeed as the fade-out.
            this.setMusicTargets(this.fadeLeftLevel, this.fadeRightLevel, this.fadeSpeed);
            this.pendingMusic = 0;
         }
      }

   }

   private synchronized void releaseMusicPlayer() {
      this.stopAndPrepareMusic();
      if(this.musicPlayer != null) {
         this.musicPlayer.release();
         this.musicPlayer = null;
      }

   }

   /**
    * stop() leaves a MediaPlayer unusable until prepare(), so preparing at once lets a later
    * start() replay the track from its beginning; a failing prepare is ignored.
    */
   private synchronized void stopAndPrepareMusic() {
      if(this.musicPlayer != null) {
         if(this.musicPlayer.isPlaying()) {
            this.musicPlayer.stop();
         }

         try {
            this.musicPlayer.prepare();
         } catch (Exception ignored) {
            ;
         }
      }

   }

   private synchronized void pauseMusicPlayer() {
      if(this.musicPlayer != null && this.musicPlayer.isPlaying()) {
         this.musicPlayer.pause();
      }

   }

   private synchronized void destroy() {
      // Setting released first ends the run loop after its current sleep.
      this.released = true;
      this.suspend();
      this.disableMusic();
      if(this.soundPool != null) {
         this.soundPool.release();
         this.soundPool = null;
      }

      if(this.musicPlayer != null) {
         this.musicPlayer.release();
         this.musicPlayer = null;
      }

   }

   public final synchronized void setMusicTargets(float left, float right, float speed) {
      this.targetLeft = left;
      this.targetRight = right;
      this.fadeSpeed = Math.abs(speed);
   }

   /**
    * Caches the SoundPool id under the resource id, so playSound loads each resource once.
    */
   public final void load(int res) {
      int soundId = this.soundPool.load(this.context, res, 1);
      this.soundCache.put(res, soundId);
   }

   public final void update() {
      // Marks playingSounds empty, so each sound may play once more before the next update().
      this.playingCount = -1;
   }

   public final void playSound(int res) {
      if(!this.soundsPaused) {
         if(!this.soundCache.containsKey(res)) {
            this.load(res);
         }

         int soundId = this.soundCache.get(res);

         // Sounds already in playingSounds are skipped, so each sound plays at most once until
         // resetPlayingCount.
         for(int i = 0; i <= this.playingCount; ++i) {
            if(this.playingSounds[i] == soundId) {
               return;
            }
         }

         // Fixed 0.99 volume per channel, priority 0, no looping, normal rate.
         this.playingSounds[++this.playingCount] = soundId;
         float volL = 0.99F;
         float volR = 0.99F;
         int playId = this.soundPool.play(soundId, volL, volR, 0, 0, 1.0F);
         // Overwrites the oldest stored id once 20 plays have been made.
         this.streamIds[this.nextStreamIndex++] = playId;
         if(this.nextStreamIndex >= this.maxStreams) {
            this.nextStreamIndex = 0;
         }
      }

   }

   public final void stopAllSounds() {
      for(int c = 0; c < this.maxStreams; ++c) {
         this.soundPool.stop(this.streamIds[c]);
      }

   }

   public final synchronized void playMusic(int res) {
      this.releaseMusicPlayer();
      // The previous player is released before a new one is created for res.
      this.musicPlayer = MediaPlayer.create(this.context, res);
   }

   public final synchronized void startMusicPlayer() {
      if(!this.musicPaused && this.musicPlayer != null) {
         if(this.musicPlayer.isPlaying()) {
            this.stopAndPrepareMusic();
         }

         // Starts silent and looping with zeroed targets, so nothing is heard until
         // setMusicTargets raises them.
         this.musicPlayer.setVolume(0.0F, 0.0F);
         this.musicPlayer.setLooping(true);
         this.musicPlayer.start();
         this.targetLeft = this.targetRight = 0.0F;
         this.leftVolume = this.rightVolume = 0.0F;
      }

   }

   public final synchronized void beginMusicFade(int newTrackRes) {
      this.pendingMusic = newTrackRes;
      this.fadeLeftLevel = this.fadeRightLevel = 0.8F;
      // Fades both channels to 0 at 1.0 per second; updateFades performs the swap once both reach
      // 0.
      this.setMusicTargets(0.0F, 0.0F, 1.0F);
   }

   /**
    * The results track plays through once instead of looping.
    */
   public final synchronized void onResultsShown() {
      if(this.musicPlayer != null) {
         this.musicPlayer.setLooping(false);
      }
   }

   public final synchronized void resumeMusicPlayer() {
      if(!this.musicPaused && this.musicPlayer != null) {
         this.musicPlayer.start();
      }

   }

   public final void pauseAll() {
      int c;
      for(c = 0; c < this.maxStreams; ++c) {
         this.soundPool.pause(this.streamIds[c]);
      }

      this.pauseMusicPlayer();
   }

   public final void resumeAll() {
      int c;
      for(c = 0; c < this.maxStreams; ++c) {
         this.soundPool.resume(this.streamIds[c]);
      }

      this.resumeMusicPlayer();
   }

   public final void suspend() {
      this.stopAllSounds();
      // While suspended, playSound ignores requests until unsuspend.
      this.soundsPaused = true;
   }

   public final void unsuspend() {
      this.soundsPaused = false;
   }

   public final synchronized void disableMusic() {
      this.stopAndPrepareMusic();
      // Music stays stopped, and startMusicPlayer and resumeMusicPlayer do nothing, until
      // enableMusic.
      this.musicPaused = true;
   }

   public final synchronized void enableMusic() {
      this.musicPaused = false;
   }

   @Override
   public final void run() {
      // Each tick passes the real elapsed milliseconds, so fade speed does not depend on how long
      // the sleep actually lasts.
      long lastRan = System.currentTimeMillis();

      while(!this.released) {
         long now = System.currentTimeMillis();
         this.updateFades((int)(now - lastRan));
         lastRan = now;

         try {
            Thread.sleep(10L);
         } catch (InterruptedException ignored) {
            ;
         }
      }

   }
}
