/**
 * The text of a Hud popup, with its own properties by key: 9 font, 0 anchor.
 */
public class Dialog {
    String text;

    final int[] values = new int[10];

    /**
     * The two numbers are -1 in every call and carry nothing; the owner adds the dialog itself.
     */
    public Dialog(String text, int first, Hud owner, int last) {
        this.text = text;
    }

    public void setOffset(int key, int value) {
        values[key] = value;
    }

    public void setText(String text, int length) {
        this.text = text;
    }
}
