import javax.microedition.lcdui.Graphics;

/**
 * The popup that GameScene.buildDialog builds and GameScene.paint draws while a dialog is open: a
 * framed box holding one Dialog's text. Properties by key: 2 x, 3 y, 10 width, 4 height, 12 font,
 * 0 anchor.
 */
public class Hud {
    private final int[] values = new int[13];

    private Dialog dialog;

    public void setValue(int key, int value) {
        values[key] = value;
    }

    public void addDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Draws the box and the dialog's text, wrapped at spaces to the box's width, in the dialog's
     * font and placed by its anchor.
     */
    public void paint() {
        Graphics g = GameCanvas.getGraphics();
        int x = values[2];
        int y = values[3];
        int width = values[10];
        int height = values[4];
        g.setColor(0);
        g.fillRect(x, y, width, height);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, width - 1, height - 1);
        String text = dialog.text;
        int font = dialog.values[9];
        int anchor = dialog.values[0];
        GameCanvas.selectFont(font, 3);
        int[] starts = new int[text.length() + 1];
        int lines = 0;
        for (int start = 0; start < text.length(); lines++) {
            starts[lines] = start;
            int end = start;
            for (int next = end; next <= text.length(); next++) {
                if (next == text.length() || text.charAt(next) == ' ') {
                    if (end > start && GameCanvas.substringWidth(font, text, start, next - start) > width - 6) {
                        break;
                    }
                    end = next;
                }
            }
            if (end == start) {
                end = text.indexOf(' ', start + 1) < 0 ? text.length() : text.indexOf(' ', start + 1);
            }
            start = end + 1;
        }
        starts[lines] = text.length() + 1;
        int lineHeight = GameCanvas.fontHeight(font);
        int top = (anchor & Graphics.VCENTER) != 0 ? y + (height - lines * lineHeight) / 2 : y + 3;
        int left = (anchor & Graphics.HCENTER) != 0 ? x + width / 2 : x + 3;
        for (int line = 0; line < lines; line++) {
            GameCanvas.drawSubstring(text, starts[line], starts[line + 1] - 1 - starts[line], left, top + line * lineHeight,
                    Graphics.TOP | ((anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : Graphics.LEFT));
        }
    }
}
