/*
 * Draws a timed banner line that slides in from the left, holds, then slides out, advancing one
 * frame per drawToast call. The caller is expected to call drawToast each frame and can drop the
 * toast once phase reaches 3, after which nothing is drawn. A textColor of -1 draws the text
 * plainly; any other value draws a fixed prefix in black and the text in that colour.
 */
import javax.microedition.lcdui.Graphics;

public final class RewardToast {
    public int textColor = -1;
    public String text = "Nh\u1eadn ti\u1ec1n 1000";
    public short frame;
    public byte phase;

    public RewardToast(String text, int textColor) {
        this.text = text;
        this.textColor = textColor;
    }

    public final void drawToast(Graphics g, int y) {
        int xOffset = 0;

        // slide in, hold, slide out; phase 3 means finished
        switch (phase) {
        case 0:
            // Six frames of 16 pixels move the left edge from -100 toward 0; the hold phase then
            // lasts until frame passes 50.
            xOffset = -100 + frame * 16;

            if (frame >= 6) {
                frame = 0;
                phase = 1;
            }

            break;
        case 1:
            xOffset = 0;

            if (frame > 50) {
                frame = 0;
                phase = 2;
            }

            break;
        case 2:
            xOffset = -frame * 16;

            if (frame >= 6) {
                frame = 0;
                phase = 3;
            }

            break;
        }

        frame++;

        if (phase != 3) {
            g.setColor(-1778384897);
            // The coloured variant widens the backing box by two character widths for the prefix
            // drawn before the text.
            int width = GameScene.stringWidth(text) + ((this.textColor == -1) ? 0 : DialogRenderer.charWidth * 2);
            g.fillRect(xOffset, y - 20 + 3, width, 20);
            g.setColor(0);

            if (this.textColor == -1) {
                GameScene.drawText(g, text, xOffset, y, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                GameScene.drawText(g, "Nh\u1eadn", xOffset, y, Graphics.BOTTOM | Graphics.LEFT);
                g.setColor(this.textColor);
                GameScene.drawText(g, text, xOffset + DialogRenderer.charWidth * 2, y, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }
}
