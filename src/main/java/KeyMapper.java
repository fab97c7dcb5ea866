import javax.microedition.lcdui.Canvas;

// Turns a device key code into the codes the screens switch on.
final class KeyMapper {
    private static final KeyMapper instance = new KeyMapper();

    static KeyMapper getInstance() {
        return instance;
    }

    // Left soft key to -201, right soft key to -202, '#' to 211 (pause); any other code unchanged.
    final int mapKey(int keyCode) {
        switch (keyCode) {
        case -6:
            return -201;
        case -7:
            return -202;
        case Canvas.KEY_POUND:
            return 211;
        default:
            return keyCode;
        }
    }
}
