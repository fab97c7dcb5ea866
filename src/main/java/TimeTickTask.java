/*
 * Timer callback that adds one to the owner's elapsed ticks while neither paused nor showing the
 * intro, stopping at 3001.
 */
import java.util.TimerTask;

public final class TimeTickTask extends TimerTask {
    private final PikachuCanvas owner;

    public TimeTickTask(PikachuCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        if (owner.elapsedTicks <= 3000 && !PikachuCanvas.isPaused(owner) && !PikachuCanvas.isShowingIntro(owner)) {
            owner.elapsedTicks++;
        }
    }
}
