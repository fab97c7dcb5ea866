import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Lớp chính của game Pikachu, kế thừa GameCanvas và implement Runnable cho vòng lặp game
public final class PikachuCanvas extends GameCanvas implements Runnable {
  // Lấy dữ liệu sprite Pikachu
  private PikachuSprites sprites = new PikachuSprites();

  // Bảng board, lớn hơn 2 hàng và 2 cột cho viền ngoài
  private int[][] board = new int[10][12];

  // Hướng dùng cho thuật toán nối tile
  private int[] rowDelta = { 0, 0, -1, 1 };
  /**
   * Index pairs (rowDelta, colDelta): 0 is left, 1 is right, 2 is up, 3 is down.
   */
  private int[] colDelta = { -1, 1, 0, 0 };

  // cursorRow, cursorCol: Vị trí hiện tại của con trỏ người chơi
  private int cursorRow = 4;
  private int cursorCol = 5;

  // selectedRow, selectedCol: Vị trí của tile đã chọn (khi nhấn OK lần 1)
  private int selectedRow = -1;
  private int selectedCol = -1;

  // scanRow, scanCol, pairRow, pairCol: Vị trí dùng để scan gợi ý
  private int scanRow;
  /**
   * These four fields are also hasValidMove's loop variables. After a successful scan they keep
   * the found pair, which redraw highlights as the hint.
   */
  private int scanCol;
  private int pairRow;
  private int pairCol;

  // Hàng/cột của hai tile vừa ăn, dùng khi dồn bảng theo level
  private int rowA;
  /**
   * (rowA, colA) is the lower tile in levels 2 and 3 and the right tile in levels 4 and 5; (rowB,
   * colB) is the other.
   */
  private int rowB;
  private int colA;
  private int colB;

  // hintCount: Số lượng gợi ý còn lại
  private int hintCount;
  // level: Level hiện tại
  private int level;
  // tilesLeft: Số tile còn trên bảng
  private int tilesLeft;

  // Sprite cho tile hiện tại
  private Sprite currentSprite;
  /**
   * Round time in ticks. Above 3000 the round ends, and the HUD shows (3000 - elapsedTicks)/10
   * seconds, so 0 shows as 5:00.
   */
  public int elapsedTicks;
  // score: điểm
  private int score;
  private Player winPlayer;

  // Trạng thái hiển thị gợi ý
  private boolean showHints = false;

  // Trạng thái có tile được chọn không
  private boolean hasSelection = false;
  // Có 2 tile khớp với nhau không
  private boolean pairMatched = false;

  // Có nước đi hợp lệ không
  private boolean solvable;
  // Âm thanh có được bật không
  private boolean soundEnabled;

  // Đang chạy hiệu ứng mở màn
  private boolean showingIntro;
  // Dừng vòng lặp game
  private boolean stopped = false;
  // Tạm dừng game
  private boolean paused;

  private PikachuMidlet midlet;
  // Đối tượng Random dùng khi xáo bảng hoặc generate board
  private Random random = new Random();

  // Timer chạy task đếm thời gian
  private Timer timer;

  // tileHeight, tileWidth, offsetX: các thông số vẽ bảng tuỳ kích thước màn
  private int tileHeight;
  private int tileWidth;
  private int boardOffsetX;
  /**
   * The GameCanvas off-screen buffer. Drawing to it appears only after flushGraphics.
   */
  private Graphics graphics;
  // Task chạy theo timer
  private TimeTickTask task = null;
  private static int roundCounter = 0;

  // Constructor của lớp
  public PikachuCanvas(PikachuMidlet midlet, boolean soundEnabled) {
    // true suppresses keyPressed for game-action keys, so directions and FIRE arrive only through
    // getKeyStates polling in run().
    super(true);
      try {
        this.setFullScreenMode(true); // Đặt fullscreen
        // Full-screen mode gives the canvas a new off-screen buffer, so its Graphics is taken after.
        this.graphics = this.getGraphics();
        this.midlet = midlet;  // Lưu tham chiếu tới MIDlet
      } catch (Exception e) {
        e.printStackTrace();
      }
      this.soundEnabled = soundEnabled;
      // Tạo PlayerThread gắn với canvas này
      new PlayerThread(this);
      // Tuỳ kích thước màn mà đặt tileWidth, tileHeight
      if (getWidth() >= 240) {
          // Tile sizes equal the frame sizes of the three sprite sheets in PikachuSprites, chosen
          // by the same width thresholds.
          this.tileWidth = 24;
          this.tileHeight = 30;
      } else if (getWidth() >= 160) {
          this.tileWidth = 16;
          this.tileHeight = 20;
      } else {
          this.tileWidth = 12;
          this.tileHeight = 15;
      }
      // Centres the 10 columns, e.g. width 176 with 16-pixel tiles gives (176 - 160)/2 = 8.
      this.boardOffsetX = (this.getWidth() - 10 * this.tileWidth) / 2;
  }

  // Phương thức restart game, reset trạng thái và generate lại board
  public final void restart() {
      // Clears the whole screen to black before the new board and its intro are drawn.
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      this.hasSelection = this.showHints = false;
      this.hintCount = 10;
      this.paused = false;
      this.level = 1;
      this.score = 0;
      this.generateBoard();  // Tạo bảng mới
      this.drawHud();  // Vẽ HUD
  }

  // Phương thức tạo ngẫu nhiên bảng
  private void generateBoard() {
      // Counts per tile type. 20 types x 4 = 80 = the 8x10 interior cells, so every type is placed
      // exactly 4 times and the retry loop always finds a type with room.
      byte[] trackCounts = new byte[25];
      
      // Set biên ngoài là ô trống (21)
      int i;
      // Border cells hold 21, the empty marker, so canConnect can route paths around the outside
      // of the tiles.
      for(i = 0; i < 10; ++i) {
          this.board[i][0] = 21;
          this.board[i][11] = 21;
      }
      
      for(i = 0; i < 12; ++i) {
          this.board[0][i] = 21;
          this.board[9][i] = 21;
      }
      
      // Điền tile random vào vùng trong, đảm bảo max 4 tile mỗi loại
      for(i = 1; i < 9; ++i) {
          for(int j = 1; j < 11; ++j) {
              do {
                  this.board[i][j] = this.random.nextInt(20);
              } while(trackCounts[this.board[i][j]] >= 4);
              
              // Tăng số lượng của loại tile vừa đặt
              trackCounts[this.board[i][j]]++;
          }
      }
      // run() replays the intro painting for the new board while this is set.
      this.showingIntro = true;
      // shuffleBoard only permutes tiles, so the set of tiles stays the same; reshuffle until at
      // least one pair connects.
      this.solvable = this.hasValidMove();  // Kiểm tra bảng có giải được không

      // Nếu bảng không giải được, xáo đến khi hợp lệ
      while(!this.solvable) {
          this.shuffleBoard();
          this.solvable = this.hasValidMove();
      }

      // Đặt số tile còn lại
      this.tilesLeft = 80;
      this.elapsedTicks = 0;
      this.task = new TimeTickTask(this);  // Khởi tạo task đếm thời gian
      this.timer = new Timer();
      // With one tick per 100 ms, the 3000-tick limit is 300 s.
      this.timer.scheduleAtFixedRate(this.task, 0L, 100L);  // Chạy task mỗi 100ms
  }

  // Vòng lặp game, implement Runnable
  public final void run() {
    try {
      // Vòng lặp game chính
      while(!this.stopped) {
          // Intro: paints the board cell by cell, each upper-half cell together with its
          // point-mirrored partner.
          if(this.showingIntro) {
              // Vẽ nền gradient
              this.graphics.setColor(0x33cccc);
              // Gradient height is 11 tiles, e.g. 30 * 22 / 2 = 330 pixels.
              drawGradient(this.graphics, rgb(0, 135, 225, 255), rgb(0, 255, 255, 155), 0, 0, this.getWidth(), this.tileHeight * 22 / 2, 0);
              
              // Vẽ lần lượt nửa trên và nửa dưới (đối xứng)
              for(int row = 1; row < 5; ++row) {
                  for(int col = 1; col < 11; ++col) {
                      try {
                          // Chọn sprite phù hợp theo kích thước
                          if(this.getWidth() >= 240) {
                              this.currentSprite = this.sprites.getPikachuSprite();
                          } else if(this.getWidth() >= 160) {
                              this.currentSprite = this.sprites.getPikachu2Sprite();
                          } else {
                              this.currentSprite = this.sprites.getPikachu3Sprite();
                          }
                          
                          // Hiển thị tile ở nửa trên
                          int[] frames = new int[]{this.board[row][col], this.board[row][col]};
                          this.currentSprite.setFrameSequence(frames);
                          this.currentSprite.setVisible(true);
                          this.currentSprite.setPosition((col - 1) * this.tileWidth + this.boardOffsetX, (row - 1) * this.tileHeight);
                          this.currentSprite.paint(this.graphics);
                          
                          // Hiển thị tile ở nửa dưới (đối xứng tâm)
                          frames = new int[]{this.board[9 - row][11 - col], this.board[9 - row][11 - col]};
                          this.currentSprite.setFrameSequence(frames);
                          this.currentSprite.setVisible(true);
                          // Partner (9 - row, 11 - col) is placed at x = (10 - col)*w and y = (8 -
                          // row)*h, so row 1 col 1 pairs with row 8 col 10.
                          this.currentSprite.setPosition((10 - col) * this.tileWidth + this.boardOffsetX, (8 - row) * this.tileHeight);
                          this.currentSprite.paint(this.graphics);
                          
                          // Cập nhật màn hình vẽ
                          this.flushGraphics(0, 0, this.getWidth(), this.getHeight());
                          this.drawHud();  // Vẽ lại HUD
                          // 40 cells x 50 ms gives about 2 s of intro.
                          Thread.sleep(50L);  // Dừng để làm animation mượt
                      } catch (Exception e) {
                          // A failed sprite load skips only this cell's step.
                      }
                  }
              }
              
              // Vẽ con trỏ và kết thúc animation mở
              this.drawCursor(this.graphics);
              this.showingIntro = false;
          }
          
          // Kiểm tra phím
          int keys = this.getKeyStates();
          // Nếu game đang tạm dừng thì bỏ qua logic
          if(!this.paused && !this.showingIntro) {
              // Đưa con trỏ sang trái
              if((keys & LEFT_PRESSED) != 0) {
                  // The else-if chain handles one direction per poll, and wrapping keeps the cursor
                  // on columns 1..10 and rows 1..8, never on the border.
                  --this.cursorCol;
                  if(this.cursorCol == 0) {
                      this.cursorCol = 10;
                  }

              } 
                // Đưa con trỏ sang phải
              else if((keys & RIGHT_PRESSED) != 0) {
                  ++this.cursorCol;
                  if(this.cursorCol > 10) {
                      this.cursorCol = 1;  // Quay lại đầu khi vượt ranh giới
                  }

              } 
                // Đưa con trỏ lên
              else if((keys & UP_PRESSED) != 0) {
                  --this.cursorRow;
                  if(this.cursorRow == 0) {
                      this.cursorRow = 8;  // Quay lại cuối khi vượt
                  }

              } 
              // Đưa con trỏ xuống
              else if((keys & DOWN_PRESSED) != 0) {
                  ++this.cursorRow;
                  if(this.cursorRow > 8) {
                      this.cursorRow = 1;  // Quay lại đầu khi vượt
                  }

              }
              // Xử lý chọn tile bằng phím FIRE
              else if((keys & FIRE_PRESSED) != 0) {
                  // Kiểm tra ô có hợp lệ không
                  if(this.board[this.cursorRow][this.cursorCol] < 21) {
                      // FIRE_PRESSED on a cell holding a tile; values below 21 are tiles.
                      if(!this.hasSelection) {
                          // Lần chọn đầu tiên: lưu vị trí chọn
                          this.selectedRow = this.cursorRow;
                          this.selectedCol = this.cursorCol;
                          this.hasSelection = true;
                      } else if(this.board[this.cursorRow][this.cursorCol] == this.board[this.selectedRow][this.selectedCol] && (this.cursorRow != this.selectedRow || this.cursorCol != this.selectedCol)) {
                          // Kiểm tra xem tile hiện tại và tile đã chọn có thể ăn nhau
                          this.pairMatched = this.canConnect(this.cursorRow, this.cursorCol, this.selectedRow, this.selectedCol);
                          // canConnect is tried only for equal values on two different cells.
                          if(this.pairMatched) {
                              // Phát âm thanh nếu bật soundEnabled
                              if(this.soundEnabled) {
                                  try {
                                      // A failure to play the sound is only logged, so the match
                                      // still completes.
                                      // The previous match's player is released first.
                                      if(this.winPlayer != null) {
                                          this.winPlayer.close();
                                      }
                                      this.winPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("win.wav"), "audio/x-wav");
                                      this.winPlayer.realize();
                                      this.winPlayer.prefetch();
                                      this.winPlayer.start();
                                  } catch (Exception e) {
                                      e.printStackTrace();
                                  }
                              }

                              // Xoá 2 tile khớp bằng 21
                              this.board[this.cursorRow][this.cursorCol] = 21;
                              this.board[this.selectedRow][this.selectedCol] = 21;
                              
                              // Cập nhật điểm, số lượng tile còn lại
                              this.hasSelection = false;
                              // The hint is dropped because the hinted pair may just have been
                              // removed.
                              this.showHints = false;
                              this.tilesLeft -= 2;
                              // Each pair is worth 20 points.
                              this.score = this.score + 20;
                              
                              int row;
                              int col;
                              int value;
                              // Nếu còn tile
                              if(this.tilesLeft != 0) {
                                  // Xử lý hiệu ứng theo từng level
                                  switch(this.level) {
                                      case 2:
                                          // Level 2 pulls the tiles above each gap down one row;
                                          // border row 0 feeds 21 into row 1.
                                          if(this.cursorRow > this.selectedRow) {
                                              this.rowA = this.cursorRow;
                                              this.rowB = this.selectedRow;
                                              this.colA = this.cursorCol;
                                              this.colB = this.selectedCol;
                                          } else {
                                              this.rowA = this.selectedRow;
                                              this.rowB = this.cursorRow;
                                              this.colA = this.selectedCol;
                                              this.colB = this.cursorCol;
                                          }

                                          // The upper gap is closed first. In a shared column,
                                          // closing the lower gap first would move the upper gap
                                          // down a row and this pass would miss it.
                                          for(row = this.rowB; row > 0; --row) {
                                              this.board[row][this.colB] = this.board[row - 1][this.colB];
                                          }

                                          for(row = this.rowA; row > 0; --row) {
                                              this.board[row][this.colA] = this.board[row - 1][this.colA];
                                          }
                                          break;
                                      case 3:
                                          // Level 3 pulls the tiles below each gap up one row;
                                          // border row 9 feeds 21 into row 8.
                                          if(this.cursorRow > this.selectedRow) {
                                              this.rowA = this.cursorRow;
                                              this.rowB = this.selectedRow;
                                              this.colA = this.cursorCol;
                                              this.colB = this.selectedCol;
                                          } else {
                                              this.rowA = this.selectedRow;
                                              this.rowB = this.cursorRow;
                                              this.colA = this.selectedCol;
                                              this.colB = this.cursorCol;
                                          }

                                          // The lower gap is closed first, the mirror of level 2's
                                          // ordering, so both gaps in a shared column are filled.
                                          for( row = this.rowA; row < 9; ++row) {
                                              this.board[row][this.colA] = this.board[row + 1][this.colA];
                                          }

                                          for(row = this.rowB; row < 9; ++row) {
                                              this.board[row][this.colB] = this.board[row + 1][this.colB];
                                          }

                                          break;
                                      case 4:
                                          // Level 4 pulls tiles right into each gap; colB, the
                                          // left gap, is closed first for the same reason as level
                                          // 2.
                                          if(this.cursorCol > this.selectedCol) {
                                              this.colA = this.cursorCol;
                                              this.colB = this.selectedCol;
                                              this.rowA = this.cursorRow;
                                              this.rowB = this.selectedRow;
                                          } else {
                                              this.colA = this.selectedCol;
                                              this.colB = this.cursorCol;
                                              this.rowA = this.selectedRow;
                                              this.rowB = this.cursorRow;
                                          }

                                          for(col = this.colB; col > 0; --col) {
                                              this.board[this.rowB][col] = this.board[this.rowB][col - 1];
                                          }

                                          for(col = this.colA; col > 0; --col) {
                                              this.board[this.rowA][col] = this.board[this.rowA][col - 1];
                                          }
                                          break;
                                      case 5:
                                          // Level 5 pulls tiles left into each gap; colA, the
                                          // right gap, is closed first.
                                          if(this.cursorCol > this.selectedCol) {
                                              this.colA = this.cursorCol;
                                              this.colB = this.selectedCol;
                                              this.rowA = this.cursorRow;
                                              this.rowB = this.selectedRow;
                                          } else {
                                              this.colA = this.selectedCol;
                                              this.colB = this.cursorCol;
                                              this.rowA = this.selectedRow;
                                              this.rowB = this.cursorRow;
                                          }

                                          for(col = this.colA; col < 11; ++col) {
                                              this.board[this.rowA][col] = this.board[this.rowA][col + 1];
                                          }

                                          for(col = this.colB; col < 11; ++col) {
                                              this.board[this.rowB][col] = this.board[this.rowB][col + 1];
                                          }
                                          break;
                                      case 6:
                                          // Level 6 swaps rows 1..4 with rows 8..5 in every column
                                          // after each match.
                                          for( row = 1; row < 5; ++row) {
                                              for( col = 1; col < 11; ++col) {
                                                  int tmp = this.board[row][col];
                                                  this.board[row][col] = this.board[9 - row][col];
                                                  this.board[9 - row][col] = tmp;
                                              }
                                          }
                                          break;
                                      case 7:
                                          // Level 7 mirrors columns 1..5 with columns 10..6 in
                                          // every row.
                                          for( row = 1; row < 9; ++row) {
                                              for( col = 1; col < 6; ++col) {
                                                  value = this.board[row][col];
                                                  this.board[row][col] = this.board[row][11 - col];
                                                  this.board[row][11 - col] = value;
                                              }
                                          }
                                          break;
                                      case 8:
                                          this.shuffleBoard();
                                          break;
                                      case 9:
                                          // Level 9: once 60 or fewer tiles are left, each match
                                          // places one random tile type on two empty interior cells.
                                          if(this.tilesLeft <= 60) {
                                              value = this.random.nextInt(20);
                                              do {
                                                  row = this.random.nextInt(8) + 1;
                                                  col = this.random.nextInt(10) + 1;
                                              } while(this.board[row][col] < 21);

                                              this.board[row][col] = value;
                                              do {
                                                  row = this.random.nextInt(8) + 1;
                                                  col = this.random.nextInt(10) + 1;
                                              } while(this.board[row][col] < 21);

                                              this.board[row][col] = value;
                                              this.tilesLeft += 2;
                                          }
                                          break;
                                      default:
                                          // Levels 1 and 10 and above leave the board unchanged.
                                          this.redraw();
                                  }

                                  // Every level change can leave no connectable pair, so shuffle
                                  // until hasValidMove succeeds. This also refreshes the hint
                                  // pair.
                                  do {
                                      this.solvable = this.hasValidMove();
                                      if(this.solvable) {
                                          break;
                                      }

                                      this.shuffleBoard();
                                  } while(!this.solvable);
                              } else {
                                  // Nếu hết tile thì tăng level, qua màn mới
                                  this.score = this.score + (3000 - this.elapsedTicks);
                                  // Clearing the board adds the remaining ticks as bonus, e.g.
                                  // finishing at tick 1200 adds 1800. The old tick task and its
                                  // timer are cancelled before generateBoard starts new ones.
                                  this.task.cancel();
                                  this.timer.cancel();
                                  ++this.level;
                                  ++this.hintCount;
                                  this.generateBoard();
                                  try {
                                      // Holds about 5 s before the loop runs the next board's
                                      // intro; input is not polled meanwhile.
                                      Thread.sleep(5000L);
                                  } catch (InterruptedException e) {
                                      e.printStackTrace();
                                  }
                              }
                          } else {
                              // The tiles do not connect: the second tile becomes the new
                              // selection.
                              this.selectedRow = this.cursorRow;
                              this.selectedCol = this.cursorCol;
                          }
                      } else {
                          // A different value or the same cell simply moves the selection to the
                          // cursor.
                          this.selectedRow = this.cursorRow;
                          this.selectedCol = this.cursorCol;
                      }
                  }
              }
              
              this.flushGraphics(0, 0, this.getWidth(), this.getHeight());
              
              try {
                  // Each pass sleeps about 100 ms, which sets the cursor speed while a key is
                  // held.
                  Thread.sleep(100L);
              } catch (InterruptedException e) {
                  e.printStackTrace();
              }
              
              // Vẽ lại toàn bộ game
              this.redraw();
              
              // Nếu hết thời gian => thua
              if(this.elapsedTicks > 3000) {
                  // Time is up: report the score, stop the timer and leave for the main screen.
                  this.midlet.gameOver(this.score);
                  this.elapsedTicks = 0;
                  if(this.task != null) {
                      this.task.cancel();
                  }

                  if(this.timer != null) {
                      this.timer.cancel();
                  }

                  this.task = null;
                  this.timer = null;
                  Runtime.getRuntime().gc();
                  this.midlet.display.setCurrent(this.midlet.fmMain);
              }
          }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Vẽ con trỏ hiện tại
  private void drawCursor(Graphics g) {
    g.setColor(200, 0, 0);
    // Width and height minus 1 keep the outline inside the cell.
    g.drawRect((this.cursorCol - 1) * this.tileWidth + this.boardOffsetX, (this.cursorRow - 1) * this.tileHeight, this.tileWidth - 1, this.tileHeight - 1);
  }

  // Thuật toán kiểm tra 2 tile có nối được không
  private boolean canConnect(int startRow, int startCol, int endRow, int endCol) {
    // Search over straight segments. Round i extends only cells reached in round i - 1, so at most
    // 3 segments (two turns) are allowed, and paths may use the empty border.
    boolean[][] visited = new boolean[10][12];
    int[][] dist = new int[10][12];

    int row;
    int col;
    int i;

    visited[startRow][startCol] = true;

    for(i = 1; i < 4; ++i) {
        for(row = 0; row < 10; ++row) {
            for(col = 0; col < 12; ++col) {
                // Only empty cells or the start can carry a path further.
                if(visited[row][col] && (this.board[row][col] == 21 || row == startRow && col == startCol) && dist[row][col] == i - 1) {
                    for(int dir = 0; dir < 4; ++dir) {
                        // A ray runs until the array edge or the first tile. The tile is still
                        // marked so the end tile can be reached, but it never extends a path.
                        for(int k = 1; row + this.rowDelta[dir] * k >= 0 && row + this.rowDelta[dir] * k < 10 && col + this.colDelta[dir] * k >= 0 && col + this.colDelta[dir] * k < 12; ++k) {
                            int nr = row + this.rowDelta[dir] * k;
                            int nc = col + this.colDelta[dir] * k;
                            if(!visited[nr][nc]) {
                                visited[nr][nc] = true;
                                dist[nr][nc] = i;
                            }

                            if(nr == endRow && nc == endCol) {
                                return true;
                            }

                            if(this.board[nr][nc] < 21) {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    return visited[endRow][endCol];
  }

  // Xử lý phím bấm
  protected final void keyPressed(int keyCode) {
      // Gets only keys not suppressed by super(true), after KeyMapper translation.
      switch(KeyMapper.getInstance().mapKey(keyCode)) {
          case -202:  // Nút thoát về menu
              if(this.task != null) {
                  this.task.cancel();
              }

              if(this.timer != null) {
                  this.timer.cancel();
              }

              this.task = null;
              this.timer = null;
              Runtime.getRuntime().gc();
              this.midlet.display.setCurrent(this.midlet.getMenu());  // Quay lại menu
              break;
          case -201:  // Nút gợi ý
              // Uses the pair stored by the last hasValidMove; it stays valid because every match
              // reruns that check.
              if(this.hintCount > 0 && !this.showingIntro) {
                  --this.hintCount;
                  this.showHints = true;
                  this.redraw();
              }
              break;
          case 211:  // Tạm dừng game
              if(!this.showingIntro) {
                  // While paused, redraw hides the tiles and run() skips input and the time-limit
                  // check.
                  this.paused = !this.paused;
                  this.redraw();
                  this.flushGraphics(0, 0, this.getWidth(), this.getHeight());
              }
      }

  }

  // Kiểm tra nướng đi hợp lệ 
  private boolean hasValidMove() {
      // Scans every ordered pair of interior cells and stops at the first connectable pair,
      // leaving it in the scan fields.
      for(this.scanRow = 1; this.scanRow < 9; ++this.scanRow) {
          for(this.scanCol = 1; this.scanCol < 11; ++this.scanCol) {
              for(this.pairRow = 1; this.pairRow < 9; ++this.pairRow) {
                  for(this.pairCol = 1; this.pairCol < 11; ++this.pairCol) {
                      // The cheap value checks come first, so canConnect runs only for equal tiles
                      // on distinct cells.
                      if(this.board[this.scanRow][this.scanCol] == this.board[this.pairRow][this.pairCol] && (this.scanRow != this.pairRow || this.scanCol != this.pairCol) && this.board[this.scanRow][this.scanCol] < 21 && this.canConnect(this.scanRow, this.scanCol, this.pairRow, this.pairCol)) {
                          return true;
                      }
                  }
              }
          }
      }

      return false;
  }

  // Vẽ HUD (score, thời gian, level, nút Menu và Hint)
  private void drawHud() {
      // HUD bar across the bottom 35 pixels, with a tab on the left third.
      this.graphics.setColor(100, 225, 0);
      this.graphics.fillRect(0, this.getHeight() - 35, this.getWidth() / 3, 10);
      this.graphics.fillRect(0, this.getHeight() - 30, this.getWidth(), 60);
      this.graphics.setColor(100, 180, 0);
      this.graphics.fillRect(2, this.getHeight() - 20, this.getWidth() - 4, 15);
      
      try {
          Sprite menuSprite = new Sprite(Image.createImage("/menu2.png"), 40, 20);
          menuSprite.setPosition(this.getWidth() - 45, this.getHeight() - 25);
          menuSprite.paint(this.graphics);
          
          Sprite hintSprite = new Sprite(Image.createImage("/hint.png"), 40, 20);
          hintSprite.setPosition(5, this.getHeight() - 25);
          hintSprite.paint(this.graphics);
      } catch (IOException e) {
          e.printStackTrace();
      }
      
      this.graphics.setColor(0xff0000);
      // Text sits just below the 8-row board at tileHeight*8, e.g. 240.
      this.graphics.drawString("S:" + this.score, 20, this.tileHeight << 3, Graphics.TOP | Graphics.LEFT);
      // Remaining seconds modulo 60, zero-padded, e.g. elapsedTicks 2950 leaves 50 ticks, 5 s,
      // shown as "05".
      String seconds = "" + (3000 - this.elapsedTicks) / 10 % 60;
      if(seconds.length() < 2) {
          seconds = "0" + seconds;
      }

      // Minutes are the remaining ticks / 10 / 60, so tick 0 shows "5:00".
      this.graphics.drawString("" + (3000 - this.elapsedTicks) / 10 / 60 + ":" + seconds, this.getWidth() / 2, this.tileHeight << 3, Graphics.TOP | Graphics.HCENTER);
      this.graphics.drawString("L:" + this.level, this.getWidth() - 20, this.tileHeight << 3, Graphics.TOP | Graphics.RIGHT);
      
      Runtime.getRuntime().gc();
  }

  // Xáo trộn các tile còn lại trên bảng
  private void shuffleBoard() {
      // Each tile swaps with a random non-empty interior cell. Empty cells never move, so the
      // layout of gaps is kept. The search always ends because the cell itself is non-empty.
      for(int row = 1; row < 9; ++row) {
          for(int col = 1; col < 11; ++col) {
              if(this.board[row][col] < 21) {
                  while(true) {
                      int r = this.random.nextInt(8) + 1;
                      int c = this.random.nextInt(10) + 1;
                      if(this.board[r][c] != 21) {
                          if(this.board[r][c] == 21 || this.board[row][col] == 21) {
                              System.out.println("dkm");
                          }

                          int temp = this.board[row][col];
                          this.board[row][col] = this.board[r][c];
                          this.board[r][c] = temp;
                          break;
                      }
                  }
              }
          }
      }

  }

  // Vẽ gradient nền theo chiều dọc, từ màu c1 ở trên xuống màu c2 ở dưới
  private static void drawGradient(Graphics g, int c1, int c2, int x, int y, int w, int h, int orientation) {
      // Needs h > 1: the weight divides by h - 1. Only w and h affect the result.
      for(int i = 0; i < h; ++i) {
          // Trọng số của màu c1 giảm dần theo từng dòng
          int weight = h * (h - 1 - i) / (h - 1);
          // The weight falls from h on row 0 to 0 on the last row, so row 0 is pure c1 and the
          // last row pure c2.
          int r = (((c1 >> 16) & 255) * weight + ((c2 >> 16) & 255) * (h - weight)) / h;
          int gr = (((c1 >> 8) & 255) * weight + ((c2 >> 8) & 255) * (h - weight)) / h;
          int b = ((c1 & 255) * weight + (c2 & 255) * (h - weight)) / h;
          g.setColor(r << 16 | gr << 8 | b);
          g.drawLine(0, i, w - 1, i);
      }
  }

  // Ghép R, G, B thành 1 int (bỏ qua alpha)
  private static int rgb(int a, int r, int g, int b) {
    // Gives 0xRRGGBB, e.g. (0, 135, 225, 255) gives 0x87E1FF.
    return r << 16 | g << 8 | b;
  }

  // Vẽ lại màn hình game
  private void redraw() {
      this.graphics.setColor(0x33cccc);
      drawGradient(this.graphics, rgb(0, 135, 225, 255), rgb(0, 255, 255, 155), 0, 0, this.getWidth(), this.tileHeight * 22 / 2, 0);
      
      // When paused, only the background, HUD and cursor are drawn, hiding the board.
      if(!this.paused) {
          for(int row = 1; row < 9; ++row) {
              for(int col = 1; col < 11; ++col) {
                  if(this.board[row][col] < 21) {
                      try {
                          if(this.getWidth() >= 240) {
                              this.currentSprite = this.sprites.getPikachuSprite();
                          } else if(this.getWidth() >= 160) {
                              this.currentSprite = this.sprites.getPikachu2Sprite();
                          } else {
                              this.currentSprite = this.sprites.getPikachu3Sprite();
                          }
                          
                          int[] frames = new int[]{this.board[row][col], this.board[row][col]};
                          this.currentSprite.setFrameSequence(frames);
                          this.currentSprite.setVisible(true);
                          this.currentSprite.setPosition((col - 1) * this.tileWidth + this.boardOffsetX, (row - 1) * this.tileHeight);
                          // Drawing order is cell background, then hint or selection fill, then
                          // the sprite last, so the tile stays visible on top of its highlight.
                          this.drawTile(row, col);
                          if(this.showHints) {
                              this.graphics.setColor(0x33ff);
                              if(row == this.scanRow && col == this.scanCol) {
                                  this.graphics.fillRect((this.scanCol - 1) * this.tileWidth + this.boardOffsetX, (this.scanRow - 1) * this.tileHeight, this.tileWidth, this.tileHeight);
                              } else if(row == this.pairRow && col == this.pairCol) {
                                  this.graphics.fillRect((this.pairCol - 1) * this.tileWidth + this.boardOffsetX, (this.pairRow - 1) * this.tileHeight, this.tileWidth, this.tileHeight);
                              }
                          }
                          
                          if(this.hasSelection && row == this.selectedRow && col == this.selectedCol) {
                              this.graphics.setColor(0xff99ff);
                              this.graphics.fillRect((this.selectedCol - 1) * this.tileWidth + this.boardOffsetX, (this.selectedRow - 1) * this.tileHeight, this.tileWidth, this.tileHeight);
                          }
                          
                          this.currentSprite.paint(this.graphics);
                      } catch (Exception e) {
                      }
                  } else {
                      this.drawTile(row, col);
                  }
              }
          }
      }
      
      this.drawHud();
      this.drawCursor(this.graphics);
      Runtime.getRuntime().gc();
  }

  // Shutdown, dừng game và timer
  public final void shutdown() {
    if(this.task != null) {
        this.task.cancel();
    }

    if(this.timer != null) {
        this.timer.cancel();
    }

    this.task = null;
    this.timer = null;
    this.stopped = true;
    Runtime.getRuntime().gc();
  }

  // Vẽ nền ô cờ cho 1 ô
  private void drawTile(int row, int col) {
    // Rows 1..4 are blue and rows 5..8 green.
    if(row <= 4) {
        this.graphics.setColor(150, 220, 255);  // Màu xanh
    } else {
        this.graphics.setColor(200, 255, 200);  // Màu xanh lá nhạt
    }
    
    // Only cells with even row + col get a fill, giving a checkerboard; minus 1 leaves a 1-pixel
    // gap.
    if((row + col) % 2 == 0) {
        this.graphics.fillRect((col - 1) * this.tileWidth + this.boardOffsetX, (row - 1) * this.tileHeight, this.tileWidth - 1, this.tileHeight - 1);
    }

  }

  // Trạng thái paused
  static boolean isPaused(PikachuCanvas canvas) {
    // Static accessors give other classes in the package read access to private state.
    return canvas.paused;
  }

  // Trạng thái intro
  static boolean isShowingIntro(PikachuCanvas canvas) {
    return canvas.showingIntro;
  }

  // Trạng thái bật âm thanh
  static boolean isSoundEnabled(PikachuCanvas canvas) {
    return canvas.soundEnabled;
  }

  // Get WIN player âm thanh
  static Player getWinPlayer(PikachuCanvas canvas) {
    return canvas.winPlayer;
  }
}
