/*
 * Builds a canvas that draws a one-line key legend and routes key presses to a SoundPlayer made
 * from the resources "/beep" and "/theme": 1 plays sound 0 with count 1, 2 plays sound 1 with
 * count 3, 3 plays sound 1 with count -1, 0 stops, and * calls vibrate2 with 200. Both pauseApp
 * and destroyApp stop playback.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The game's start: a canvas whose keys play, repeat, stop the sounds and vibrate.
public class SoundMIDlet extends MIDlet {
   private SoundPlayer soundPlayer;

   protected void startApp() {
      SoundPlayer.soundOn = true;
      SoundPlayer.vibrateOn = true;
      Canvas canvas = new Canvas() {
         protected void paint(Graphics g) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0);
            g.drawString("1 beep 2 x3 3 loop 0 stop * vib", 0, 0, Graphics.TOP | Graphics.LEFT);
         }

         protected void keyPressed(int keyCode) {
            // soundPlayer is assigned only after this canvas is created, so it is read here when
            // each key arrives rather than captured earlier.
            SoundPlayer player = SoundMIDlet.this.soundPlayer;
            if (keyCode == KEY_NUM1) {
               player.playSound(0, 1);
            } else if (keyCode == KEY_NUM2) {
               player.playSound(1, 3);
            } else if (keyCode == KEY_NUM3) {
               player.playSound(1, -1);
            } else if (keyCode == KEY_NUM0) {
               player.stopPlayback();
            } else if (keyCode == KEY_STAR) {
               SoundPlayer.vibrate2(200);
            }
         }
      };
      this.soundPlayer = new SoundPlayer(this, canvas, new String[] {"/beep", "/theme"});
      Display.getDisplay(this).setCurrent(canvas);
   }

   protected void pauseApp() {
      this.soundPlayer.stopPlayback();
   }

   protected void destroyApp(boolean unconditional) {
      this.soundPlayer.stopPlayback();
   }
}
