/*
 * Drives the one GameScreen through the MIDlet life cycle. The first startApp creates and shows
 * it. Later startApp and pauseApp calls resume and pause it. exit, reached when the main script
 * ends the loop, stops the music and ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it makes the one GameScreen, shows it, and pauses, resumes and ends it.
 */
public class BJGame extends MIDlet {
    /**
     * Stays null until the first startApp, so pauseApp and destroyApp do nothing before then.
     */
    private GameScreen screen;

    /**
     * The first call creates the GameScreen, whose constructor starts the game thread, and shows
     * it; every later call, such as the one from GameScreen.showNotify, resumes it.
     */
    public void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
        } else {
            screen.resume();
        }
    }

    /**
     * Pauses the screen, which freezes the game thread and stops the music.
     */
    public void pauseApp() {
        if (screen != null) {
            screen.pause();
        }
    }

    /**
     * Stops the music.
     */
    public void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stopMusic();
        }
    }

    /**
     * Called when the main script has ended the game loop, which happens when the player picks
     * exit on the title: the MIDlet ends.
     */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Joins two bytes, low byte first, into a value of 0 to 65535; the inverse of
     * GameScreen.writeShort.
     */
    public static int readShort(byte low, byte high) {
        // The & 255 undoes Java's signed bytes: a low byte of -1 and a high byte of 1 give 255 +
        // 256 = 511.
        return (low & 255) | (high & 255) << 8;
    }
}
