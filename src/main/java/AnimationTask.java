/*
 * Timer callback that, while the menu canvas is shown, steps its glow and marker counters and
 * repaints the whole canvas.
 */
import java.util.TimerTask;

final class AnimationTask extends TimerTask {
    private final MenuCanvas canvas;

    AnimationTask(MenuCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        if (canvas.isShown()) {
            // Each counter counts 0 to 10, then wraps to 0.
            if (canvas.glowStep < 10) canvas.glowStep++;
            else canvas.glowStep = 0;

            if (canvas.markerStep < 10) canvas.markerStep++;
            else canvas.markerStep = 0;

            canvas.repaint(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }
}
