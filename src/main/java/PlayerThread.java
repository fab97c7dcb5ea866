// Runs a canvas's game loop, PikachuCanvas.run(), until its shutdown() ends the loop. It starts
// itself, since the canvas keeps no reference to it.
final class PlayerThread extends Thread {
    PlayerThread(PikachuCanvas canvas) {
        super(canvas);
        start();
    }
}
