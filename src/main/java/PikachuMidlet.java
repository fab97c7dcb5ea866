import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: it holds the display, the main screen, the menu and the settings.
public final class PikachuMidlet extends MIDlet {
    Display display;
    // The main screen, shown at start and when a round's time is up.
    EffectCanvas fmMain;
    private MenuCanvas menu;
    // The running game, shut down before a new one starts and when the MIDlet ends.
    PikachuCanvas game;
    boolean soundEnabled = true;
    // 0 English, else Vietnamese.
    int lang = 1;

    protected void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
            fmMain = new EffectCanvas(this);
            menu = new MenuCanvas(this);
        }
        display.setCurrent(fmMain);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.shutdown();
        }
        if (fmMain != null) {
            fmMain.timer.cancel();
            menu.timer.cancel();
        }
    }

    MenuCanvas getMenu() {
        return menu;
    }

    // Called when a round's time is up, just before the main screen is shown.
    void gameOver(int score) {
        fmMain.gameOver(score);
    }
}
