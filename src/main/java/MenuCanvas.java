/*
 * Draws a five-entry menu on black and turns key presses into moves of the selected index or into
 * actions on the shared PikachuMidlet. Those actions start a fresh PikachuCanvas, open the
 * GameBoard guide, flip the sound or language setting, or end the MIDlet. A Timer started in the
 * constructor runs AnimationTask from the start, and paint reads glowStep and markerStep on each
 * repaint. The labels are rebuilt on every paint, so a changed setting shows on the next repaint.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The menu: UP/DOWN move the selection, FIRE runs the selected entry.
final class MenuCanvas extends Canvas {
    private final PikachuMidlet midlet;
    final Timer timer = new Timer();

    // Cycled from 0 to 10 by AnimationTask; they animate the selected entry.
    int glowStep;
    int markerStep;
    private int selected;

    MenuCanvas(PikachuMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // No delay and a 100 ms period; this timer is cancelled by PikachuMidlet.destroyApp, not
        // by the menu itself.
        timer.schedule(new AnimationTask(this), 0L, 100L);
    }

    // Labels follow the language setting as GameBoard's do: 0 English, else Vietnamese.
    private String[] labels() {
        if (midlet.lang == 0) {
            return new String[] { "New game", "Guide", midlet.soundEnabled ? "Sound: on" : "Sound: off",
                    "Language: English", "Exit" };
        }
        return new String[] { "Chơi mới", "Hướng dẫn", midlet.soundEnabled ? "Âm thanh: bật" : "Âm thanh: tắt",
                "Ngôn ngữ: Tiếng Việt", "Thoát" };
    }

    protected void paint(Graphics g) {
        String[] labels = labels();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int lineHeight = font.getHeight() + 6;
        // Centres the block of rows vertically: with five labels and a 16-pixel font, lineHeight
        // is 22 and top is (height - 110) / 2.
        int top = (getHeight() - labels.length * lineHeight) / 2;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);
        for (int i = 0; i < labels.length; i++) {
            int y = top + i * lineHeight;
            if (i == selected) {
                // The selected bar brightens with glowStep and its marker slides with markerStep.
                g.setColor(100 + glowStep * 15, 180, 0);
                g.fillRect(10, y, getWidth() - 20, lineHeight - 2);
                g.setColor(0xffff00);
                g.drawString(">", 12 + markerStep, y + 3, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(0xffffff);
            g.drawString(labels[i], getWidth() / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
        case UP:
            // Adding 4 modulo 5 steps back one without going negative: from 0 it gives 4, wrapping
            // to Exit; the 5 must match the number of labels.
            selected = (selected + 4) % 5;
            break;
        case DOWN:
            selected = (selected + 1) % 5;
            break;
        case FIRE:
            runSelected();
            break;
        }
        // Repaints after every key, including keys with no game action, so a label toggled by
        // runSelected shows at once.
        repaint();
    }

    private void runSelected() {
        switch (selected) {
        case 0:
            // The previous game is shut down before its reference is overwritten, since nothing
            // here could reach it afterwards.
            if (midlet.game != null) {
                midlet.game.shutdown();
            }
            midlet.game = new PikachuCanvas(midlet, midlet.soundEnabled);
            midlet.game.restart();
            midlet.display.setCurrent(midlet.game);
            break;
        case 1:
            // A new guide is built on each visit and takes the language current at that moment.
            midlet.display.setCurrent(new GameBoard(midlet, midlet.lang));
            break;
        case 2:
            midlet.soundEnabled = !midlet.soundEnabled;
            break;
        case 3:
            // Flips between 0 and 1; any other nonzero value also becomes 0.
            midlet.lang = midlet.lang == 0 ? 1 : 0;
            break;
        case 4:
            // destroyApp is called directly to shut down the game and cancel both timers, because
            // the platform does not call it after notifyDestroyed.
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
            break;
        }
    }
}
