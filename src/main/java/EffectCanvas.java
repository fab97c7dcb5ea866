import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The main screen: the game's title and, once a game has ended, its final score, painted in the
// colours AnimationTicker changes on each tick. Any key opens the menu.
final class EffectCanvas extends Canvas {
    private final PikachuMidlet midlet;
    final Timer timer = new Timer();

    // Read and written by AnimationTicker; running is true while this screen is shown.
    boolean running;
    // The band effect plays at start, the wave effect after a game.
    int bandStep = 1;
    int growDir = 1;
    int growCount;
    int wavePos;
    int waveDir;
    int[] shadeA = { 30, 0, 0 };
    int[] shadeB = { 30, 30, 30 };

    // The last game's score, -1 before any game has ended.
    private int score = -1;

    EffectCanvas(PikachuMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        timer.schedule(new AnimationTicker(this), 0L, 100L);
    }

    void gameOver(int score) {
        this.score = score;
        wavePos = 1;
        waveDir = 1;
    }

    protected void showNotify() {
        running = true;
    }

    protected void hideNotify() {
        running = false;
    }

    protected void paint(Graphics g) {
        // The game's sky blue, on which both the brightest and the darkest shades stay readable.
        g.setColor(0x87e1ff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.setColor(shadeA[0], shadeA[1], shadeA[2]);
        g.drawString("PIKACHU", getWidth() / 2, getHeight() / 3, Graphics.TOP | Graphics.HCENTER);
        if (score >= 0) {
            g.setColor(shadeB[0], shadeB[1], shadeB[2]);
            g.drawString((midlet.lang == 0 ? "Score: " : "Điểm: ") + score, getWidth() / 2,
                    getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected void keyPressed(int keyCode) {
        midlet.display.setCurrent(midlet.getMenu());
    }
}
