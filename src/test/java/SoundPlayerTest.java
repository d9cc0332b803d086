/*
 * JUnit tests that drive SoundPlayer on MicroEmulator, resetting its static flags and start time
 * before each test and stopping playback after each. Tests call playSound, then poll player states
 * with await, or use assertStays to check that the polling thread left a player alone; end
 * imitates a short sound finishing so that repeats can be driven by hand.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

public class SoundPlayerTest {
   private SoundPlayer sound;

   @Before
   public void resetFlags() {
      SoundPlayer.soundOn = true;
      SoundPlayer.vibrateOn = false;
      // lastStartTime is static, so a start left from an earlier test could otherwise fall inside
      // the one-second window and drop this test's first start.
      SoundPlayer.lastStartTime = 0L;
   }

   @After
   public void stopSound() {
      this.sound.stopPlayback();
   }

   private SoundPlayer load(String[] names) {
      // The new SoundMIDlet serves only as the MIDlet argument, and the canvas is null; the player
      // is kept so the @After hook can stop it.
      this.sound = new SoundPlayer(new SoundMIDlet(), null, names);
      return this.sound;
   }

   // Polls until the player reaches the state, with a deadline.
   private static void await(Player player, int state) throws InterruptedException {
      // The five-second deadline makes a player that never reaches the state fail the assertion
      // instead of hanging the test.
      long deadline = System.currentTimeMillis() + 5000L;
      while(player.getState() != state && System.currentTimeMillis() < deadline) {
         Thread.sleep(10L);
      }
      assertEquals(state, player.getState());
   }

   // Gives the polling thread time to act, then checks that the player has not moved.
   private static void assertStays(Player player, int state) throws InterruptedException {
      // The 200 ms sleep gives the polling thread a chance to act on a pending request before the
      // state is read.
      Thread.sleep(200L);
      assertEquals(state, player.getState());
   }

   // What a phone's player does at the end of a sound shorter than a second: back to PREFETCHED at
   // the start, then "endOfMedia".
   private void end(Player player) throws Exception {
      player.stop();
      player.setMediaTime(0L);
      this.sound.playerUpdate(player, "endOfMedia", null);
   }

   @Test
   public void loadsMidiBeforeAmrAndWav() {
      SoundPlayer sound = this.load(new String[] {"/beep", "/click"});
      // Names carry no extension; /beep is expected to load as MIDI and /click as WAV, and the
      // first player is left REALIZED rather than prefetched.
      assertEquals("audio/midi", sound.players[0].getContentType());
      assertEquals(Player.REALIZED, sound.players[0].getState());
      assertEquals("audio/x-wav", sound.players[1].getContentType());
   }

   @Test
   public void playsOnlyWhileSoundOnAndIgnoresSixWhileOneIsCurrent() throws Exception {
      SoundPlayer sound = this.load(new String[] {"/beep", "/theme", "/click", "/click", "/click", "/click", "/beep"});
      Player[] players = sound.players;
      SoundPlayer.soundOn = false;
      sound.playSound(0, 1);
      assertStays(players[0], Player.REALIZED);
      assertEquals(-1, sound.currentIndex);

      SoundPlayer.soundOn = true;
      sound.playSound(0, 1);
      await(players[0], Player.STARTED);
      assertEquals(0, sound.currentIndex);
      sound.playSound(1, 1);
      await(players[1], Player.STARTED);
      assertEquals(Player.REALIZED, players[0].getState());

      // Index 6 is /beep again; while sound 1 is current, this request must leave player 6
      // untouched and currentIndex at 1.
      sound.playSound(6, 1);
      assertStays(players[6], Player.REALIZED);
      assertEquals(1, sound.currentIndex);
   }

   @Test
   public void repeatsOnEndOfMedia() throws Exception {
      SoundPlayer sound = this.load(new String[] {"/theme", "/beep"});
      Player theme = sound.players[0];
      sound.playSound(0, 2);
      await(theme, Player.STARTED);
      this.end(theme);
      await(theme, Player.STARTED);
      this.end(theme);
      // With count 2, the second endOfMedia is the last one, so the theme stays at PREFETCHED.
      assertStays(theme, Player.PREFETCHED);

      // Another sound played within a second of the last repeat, then a switch back that keeps
      // the repeats.
      sound.playSound(1, 1);
      await(sound.players[1], Player.STARTED);
      // Count 3 gives three plays after the switch back: two ends restart it, and the third leaves
      // it stopped.
      sound.playSound(0, 3);
      await(theme, Player.STARTED);
      for(int i = 0; i < 2; ++i) {
         this.end(theme);
         await(theme, Player.STARTED);
      }
      this.end(theme);
      assertStays(theme, Player.PREFETCHED);

      Player beep = sound.players[1];
      sound.playSound(1, -1);
      await(beep, Player.STARTED);
      for(int i = 0; i < 3; ++i) {
         this.end(beep);
         await(beep, Player.STARTED);
      }
   }

   @Test
   public void dropsAStartWithinOneSecondOfTheLast() throws Exception {
      SoundPlayer sound = this.load(new String[] {"/theme"});
      Player theme = sound.players[0];
      sound.playSound(0, 1);
      await(theme, Player.STARTED);
      theme.stop();
      sound.playSound(0, 1);
      await(theme, Player.STARTED);
      theme.stop();
      sound.playSound(0, 1);
      // The 1.2 s sleep passes the one-second window, so the player still sitting at PREFETCHED,
      // where stop left it, shows the third request was dropped and not just deferred.
      Thread.sleep(1200L);
      assertEquals(Player.PREFETCHED, theme.getState());
   }

   @Test
   public void stopPlaybackStopsThePlayerAndTheThrottle() throws Exception {
      SoundPlayer sound = this.load(new String[] {"/theme"});
      sound.playSound(0, 1);
      await(sound.players[0], Player.STARTED);
      SoundPlayer.lastStartTime = System.currentTimeMillis();
      sound.stopPlayback();
      assertEquals(Player.REALIZED, sound.players[0].getState());
      assertEquals(0L, SoundPlayer.lastStartTime);
   }

   @Test
   public void setsThePollingThreadPriorityByName() throws Exception {
      SoundPlayer sound = this.load(new String[0]);
      Field field = SoundPlayer.class.getDeclaredField("playerThread");
      field.setAccessible(true);
      Thread thread = (Thread)field.get(sound);
      // The polling thread starts at MIN_PRIORITY; a Thread constant name changes it, while an
      // unknown name such as HIGH leaves the previous value.
      assertEquals(Thread.MIN_PRIORITY, thread.getPriority());
      sound.setThreadPriority("MAX_PRIORITY");
      assertEquals(Thread.MAX_PRIORITY, thread.getPriority());
      sound.setThreadPriority("HIGH");
      assertEquals(Thread.MAX_PRIORITY, thread.getPriority());
   }

   @Test
   public void vibratesOnlyWhileVibrateOn() {
      final int[] vibrated = {0};
      // The fake device records the duration it receives, showing whether vibrate2 reached the
      // device; vibrateOn starts false from the @Before.
      DeviceFactory.setDevice(new J2SEDevice() {
         public boolean vibrate(int duration) {
            vibrated[0] = duration;
            return true;
         }
      });
      this.load(new String[0]);
      SoundPlayer.vibrate2(150);
      assertEquals(0, vibrated[0]);
      SoundPlayer.vibrateOn = true;
      SoundPlayer.vibrate2(150);
      assertEquals(150, vibrated[0]);
   }
}
