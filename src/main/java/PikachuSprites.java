import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Lớp quản lý các Sprite của hình ảnh Pikachu
public final class PikachuSprites {
  private Image pikachuImage;  // Image cho Pikachu chính
  private Sprite pikachuSprite;  // Sprite Pikachu chính

  // Sequence ảnh Pikachu chính
  private int[] pikachuFrames = new int[] { 0, 0, 0, 0, 0};

  // Image cho biến thể Pikachu 2
  private Image pikachu2Image;
  private Sprite pikachu2Sprite;
  private int[] pikachu2Frames = new int[] { 0, 0, 0, 0, 0};

  // Image cho biến thể Pikachu 3
  private Image pikachu3Image;
  private Sprite pikachu3Sprite;
  private int[] pikachu3Frames = new int[] { 0, 0, 0, 0, 0};

  // Lấy Pikachu chính sprite (lazy init)
  public final Sprite getPikachuSprite() throws IOException {
      // Image and Sprite are built once and then reused; if createImage throws, the field stays
      // null and the next call retries the load.
      if (pikachuSprite == null) {
          if (pikachuImage == null) {
              pikachuImage = Image.createImage("/pikachu.png");  // Load image
          }
          // The 24x30 frame matches the tile size PikachuCanvas picks for screens at least 240
          // pixels wide.
          pikachuSprite = new Sprite(pikachuImage, 24, 30);  // Tạo sprite kích thước 24x30
          // PikachuCanvas replaces this sequence with the tile's own frame before each paint.
          pikachuSprite.setFrameSequence(pikachuFrames);  // Áp dụng sequence
      }
      return pikachuSprite;
  }

  // Lấy Pikachu2 sprite (lazy init)
  public final Sprite getPikachu2Sprite() throws IOException {
      if (pikachu2Sprite == null) {
          if (pikachu2Image == null) {
              pikachu2Image = Image.createImage("/pikachu2.png");
          }
          // The 16x20 frames match the tile size for screens 160 to 239 pixels wide.
          pikachu2Sprite = new Sprite(pikachu2Image, 16, 20);
          pikachu2Sprite.setFrameSequence(pikachu2Frames);
      }
      return pikachu2Sprite;
  }

  // Lấy Pikachu3 sprite (lazy init)
  public final Sprite getPikachu3Sprite() throws IOException {
      if (pikachu3Sprite == null) {
          if (pikachu3Image == null) {
              pikachu3Image = Image.createImage("/pikachu3.png");
          }
          // The 12x15 frames match the tile size for screens narrower than 160 pixels.
          pikachu3Sprite = new Sprite(pikachu3Image, 12, 15);
          pikachu3Sprite.setFrameSequence(pikachu3Frames);
      }
      return pikachu3Sprite;
  }
}
