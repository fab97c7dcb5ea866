import java.util.TimerTask;

// Khai báo lớp AnimationTicker kế thừa TimerTask
final class AnimationTicker extends TimerTask {
  /**
   * Reads the canvas's running, bandStep and wavePos flags on every tick, and writes the shade
   * colours and step counters back.
   */
  private final EffectCanvas canvas;

  // Constructor nhận tham chiếu EffectCanvas
  AnimationTicker(EffectCanvas canvas) { this.canvas = canvas; }

  // Phương thức run được gọi mỗi frame animation
  public final void run() {
    // Nếu đang chạy animation
    if (canvas.running) {
      // Chế độ band
      if (canvas.bandStep > 0) {
        // Nếu bước band nằm trong khoảng mở rộng
        if(canvas.bandStep <= 11 && canvas.growDir > 0){
          // Thiết lập màu shadeA & shadeB theo giá trị bandStep
          canvas.shadeA = new int[] { 30 + canvas.bandStep * 20, canvas.bandStep * 15, 0 };
          // At the top step, 11, the channels reach 30 + 11*20 = 250 and shadeA's green reaches
          // 11*15 = 165, so every value stays within 0..255.
          canvas.shadeB = new int[] { 30 + canvas.bandStep * 20, 30 + canvas.bandStep * 20, 30 + canvas.bandStep * 20 };
          // Tăng bandStep đến 11
          if (canvas.bandStep < 11) canvas.bandStep++;
          // Khi đạt max, đếm thêm một số tick rồi đổi chiều
          if (canvas.bandStep == 11) {
            // Once at step 11 the colours hold for 10 more ticks before shrinking starts; this
            // task never resets growCount.
            if (canvas.growCount < 10) canvas.growCount++;
            else canvas.growDir = -1;
          }
        }
        // Nếu đang thu nhỏ
        else if (canvas.bandStep > 0 && canvas.growDir < 0) {
            // Decrementing before recomputing means the last shrink tick paints step 0, after
            // which bandStep > 0 fails and the band stops.
            canvas.bandStep--;
            // Điều chỉnh shadeA & shadeB khi thu nhỏ
            canvas.shadeA = new int[] { 30 + canvas.bandStep * 20, canvas.bandStep * 15, 0 };
            canvas.shadeB = new int[] { 30 + canvas.bandStep * 20, 30 + canvas.bandStep * 20, 30 + canvas.bandStep * 20 };
        }
      } 
      // Nếu dùng chế độ wave
      else if (canvas.wavePos > 0) {
        // Nếu wavePos đang tăng
        if (canvas.wavePos < 10 && canvas.waveDir > 0) {
          // wavePos is used before the increment, so the highest value painted is 9: 30 + 9*25 =
          // 255.
          canvas.shadeA = new int[] { 30 + canvas.wavePos * 25, canvas.wavePos * 25, 0 };
          canvas.shadeB = new int[] { 30 + canvas.wavePos * 25, 30 + canvas.wavePos * 25, 30 + canvas.wavePos * 25 };
          canvas.wavePos++;
          if (canvas.wavePos == 10) canvas.waveDir = -1;
        }
        // Nếu wavePos đang giảm
        else if (canvas.wavePos > 0 && canvas.waveDir < 0) {
          // Decrementing first means the falling phase paints 9 down to 0, then wavePos > 0 fails
          // and the wave stops.
          canvas.wavePos--;
          canvas.shadeA = new int[] { 30 + canvas.wavePos * 25, canvas.wavePos * 25, 0 };
          canvas.shadeB = new int[] { 30 + canvas.wavePos * 25, 30 + canvas.wavePos * 25, 30 + canvas.wavePos * 25 };
        }
      }
      // Vẽ lại toàn bộ canvas
      canvas.repaint(0, 0, canvas.getWidth(), canvas.getHeight());
    }
  }
}
