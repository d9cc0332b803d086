/*
 * Plays short sounds through a background thread that starts whichever player callers last
 * requested. The constructor loads one player per sound name and starts the thread; playSound
 * records a request under the object lock and run polls for it every 10 ms, passing it to
 * startPlayer. playerUpdate listens for a player's end and re-requests it while repeats remain, so
 * repeats go through the same polling path. Static flags gate sound and vibration for every
 * instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class SoundPlayer implements Runnable, PlayerListener {
   private Thread playerThread;
   /**
    * Set together with requestedPlayer by playSound and playerUpdate, and cleared by run once the
    * start is handled or by stopPlayback.
    */
   private boolean startPending = false;
   public Player[] players;
   private Player activePlayer;
   private Player requestedPlayer;
   /**
    * Total number of plays for the current sound; -1 means endless, and stopPlayback resets it to
    * 1.
    */
   private int repeatCount = 1;
   private boolean running;
   private static MIDlet midlet;
   /**
    * Index last passed to playSound, -1 until any sound has been requested.
    */
   public int currentIndex = -1;
   /**
    * Static, so the 1000 ms throttle in startPlayer is shared by all instances.
    */
   public static long lastStartTime = 0L;
   public static boolean soundOn = false;
   public static boolean vibrateOn = false;

   public SoundPlayer(MIDlet owner, Canvas canvas, String[] soundNames) {
      midlet = owner;
      this.players = new Player[soundNames.length];

      for(int i = 0; i < soundNames.length; ++i) {
         // A null entry means no format loaded; playSound then ignores that index.
         this.players[i] = this.loadPlayer(soundNames[i]);
      }

      this.running = true;
      this.playerThread = new Thread(this);
      // The lowest priority, for the 10 ms polling loop.
      this.playerThread.setPriority(Thread.MIN_PRIORITY);
      this.playerThread.start();
   }

   public final void run() {
      while(this.running) {
         Player player;
         // If startPlayer fails, stopPlayback has already cleared startPending, so the failed
         // request is dropped rather than retried.
         if (this.startPending && this.startPlayer(player = this.requestedPlayer)) {
            // A request made while startPlayer ran is kept for the next pass.
            synchronized(this) {
               if (this.requestedPlayer == player) {
                  this.startPending = false;
                  this.requestedPlayer = null;
               }
            }
         }

         Thread.yield();

         try {
            Thread.sleep(10L);
         } catch (InterruptedException ignored) {
            ;
         }
      }

   }

   public final synchronized void playerUpdate(Player player, String event, Object eventData) {
      // A repeat is requested while the decremented count stays positive. For example,
      // playSound(i, 3) sets 3; the first end leaves 2 and restarts, the second leaves 1 and
      // stops, giving three plays in all.
      if ((event.equals("endOfMedia") || event.equals("stopped")) && (this.repeatCount == -1 || --this.repeatCount > 0)) {
         try {
            // A repeat at the end of media is not throttled, so a sound shorter than 1000 ms repeats too.
            if (event.equals("endOfMedia")) {
               lastStartTime = 0L;
            }
            this.requestedPlayer = player;
            this.startPending = true;
         } catch (Exception ignored) {
            ;
         }
      }

   }

   private Player loadPlayer(String fileName) {
       Player player = null;
       String[] mimeTypes = {"audio/midi", "audio/amr", "audio/x-wav"}; // МИМЕ типы
       String[] extensions = {".mid", ".amr", ".wav"}; // Возможные расширения

       // Tries MIDI, then AMR, then WAV; the first stream that creates and realizes a player wins,
       // and a failure resets player so the next format is tried.
       for (int i = 0; player == null && i < mimeTypes.length; i++) {
           try {
               player = Manager.createPlayer(this.getClass().getResourceAsStream(fileName + extensions[i]), mimeTypes[i]);
               player.realize();
           } catch (Exception e) {
               player = null;
           }
       }
       return player;
   }

   public final synchronized void playSound(int index, int repeats) {
      // Out-of-range indexes are not checked and throw.
      if (!soundOn || this.players[index] == null) {
         return;
      }
      // A request for index 6 is ignored while index 1 is the last one requested.
      if (this.currentIndex == 1 && index == 6) {
         return;
      }

      // Only the latest request counts: a second call before run polls replaces the first.
      this.repeatCount = repeats;
      this.requestedPlayer = this.players[index];
      this.currentIndex = index;
      this.startPending = true;
   }

   private final boolean startPlayer(Player player) {
      // Restarts of the active player are throttled to one per 1000 ms. A throttled call still
      // returns true, so run drops the request instead of retrying it. Switching to a different
      // player is not throttled, nor is a repeat, as playerUpdate zeroes lastStartTime.
      if (player != this.activePlayer || System.currentTimeMillis() - lastStartTime > 1000) {
         // For example, if the active player started at 5000 ms, a repeat request at 5600 ms is
         // skipped (600 is not over 1000), while one at 6200 ms restarts it.
         lastStartTime = System.currentTimeMillis();
         if (player != this.activePlayer) {
            // stopPlayback resets repeatCount; the repeats asked for the new player survive the switch.
            int repeats = this.repeatCount;
            this.stopPlayback();
            this.repeatCount = repeats;

            try {
               player.prefetch();
            } catch (Exception e) {
               this.activePlayer = player;
               this.stopPlayback();
               return false;
            }
         } else if (player.getState() == Player.STARTED) {
            try {
               player.stop();
               player.setMediaTime(0L);
            } catch (Exception e) {
               this.activePlayer = player;
               this.stopPlayback();
               return false;
            }
         }
         try {
            try {
                // The listener is only needed for more than one play, so single plays never reach
                // playerUpdate.
                if (this.repeatCount == -1 || this.repeatCount > 1) {
                    player.addPlayerListener(this);
                }
            } catch (Exception e) {
            }
            player.start();
            this.activePlayer = player;
         } catch (Exception e) {
            // Recording the player first lets stopPlayback release it even though start failed.
            this.activePlayer = player;
            this.stopPlayback();
            return false;
         }
      }

      return true;
   }

   public final void stopPlayback() {
      this.startPending = false;
      // Clearing lastStartTime means the next start is never throttled.
      lastStartTime = 0L;
      if (this.activePlayer != null) {
          this.repeatCount = 1; // Сброс счетчика повторов
          this.activePlayer.removePlayerListener(this); // Удаляем слушатель
          // deallocate releases the prefetched resources.
          if (this.activePlayer.getState() == Player.STARTED) {
              try { this.activePlayer.stop(); } catch (Exception e) { }
          }
          if (this.activePlayer.getState() == Player.PREFETCHED) {
              this.activePlayer.deallocate();
          }
          this.activePlayer = null; // Обнуляем активный плеер
          System.gc(); // Предлагаем сборщику мусора (не гарантирует немедленного выполнения)
      }
   }

   /**
    * Any other name leaves the thread's priority unchanged.
    */
   public final void setThreadPriority(String priorityName) {
      int priority = Thread.NORM_PRIORITY;
      if (priorityName.equals("NORM_PRIORITY")) {
         priority = Thread.NORM_PRIORITY;
      } else if (priorityName.equals("MIN_PRIORITY")) {
         priority = Thread.MIN_PRIORITY;
      } else if (priorityName.equals("MAX_PRIORITY")) {
         priority = Thread.MAX_PRIORITY;
      } else {
         return;
      }

      this.playerThread.setPriority(priority);
   }

   public static void vibrate2(int duration) {
      // Display comes from the static MIDlet stored by the most recent constructor call.
      if (!vibrateOn) {
         return;
      }

      try {
         Display.getDisplay(midlet).vibrate(duration);
      } catch (Exception ignored) {
         ;
      }

   }
}
