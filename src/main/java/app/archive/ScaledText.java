/*
 * Draws text wrapped to a percentage of the widget's width, centred horizontally on the widget and
 * vertically within its height, over a white fill. One lock guards the text, the layout and the
 * anchor point, so paintContent can take a consistent snapshot while setText or a resize rebuilds
 * them. A text or size change recomputes the layout; a move recomputes only the anchor.
 */
package app.archive;

import javax.microedition.lcdui.Graphics;

/**
 * 按组件宽度的百分比排版文本，并以组件水平中心为基准绘制的文本组件。
 */
public final class ScaledText extends Widget {
    private TextLayout layout;
    private String text;
    private int percent;
    private int textX;
    private int textY;
    private Object lock = new Object();

    /**
     * 创建文本组件。
     */
    public ScaledText(Screen parent,
            String text, int percent) {
        super(parent);
        this.text = text;
        // Values outside 1..99 become 100, so 0 or 150 wraps text to the full width.
        if (percent <= 0 || percent >= 100)
            percent = 100;
        this.percent = percent;
        // The layout must be built before centring, because centerText reads its height.
        rebuildLayout();
        centerText();
    }

    /**
     * 替换显示文本。
     */
    public final void setText(String text) {
        synchronized (lock) {
            this.text = text;
        }
        rebuildLayout();
        centerText();
    }

    @Override
    public final void onStateChanged(
            boolean sizeChanged, boolean moved) {
        super.onStateChanged(sizeChanged, moved);
        if (sizeChanged) {
            rebuildLayout();
            centerText();
        } else if (moved) {
            centerText();
        }
    }

    @Override
    protected final void paintContent() {
        int tx;
        int ty;
        TextLayout tl;
        // Copies the fields under the lock, then paints without holding it.
        synchronized (lock) {
            tx = this.textX;
            ty = this.textY;
            tl = layout;
        }
        Graphics g = beginPaint();
        prepareGraphics(g);
        g.setColor(0xffffff);
        g.fillRect(getX(), getY(), getWidth(), getHeight());
        tl.draw(g, tx, ty, 0, Graphics.HCENTER, getTextColor());
        endPaint();
    }

    private final void rebuildLayout() {
        String str;
        synchronized (lock) {
            str = this.text;
        }
        // For example, a width of 240 at 50 percent wraps lines at 120 pixels.
        int max = getWidth() * percent / 100;
        // The layout is built outside the lock, and only the reference swap is locked, so building
        // it does not block painting.
        TextLayout tl = TextLayout.create(str, max);
        synchronized (lock) {
            this.layout = tl;
        }
    }

    private final void centerText() {
        synchronized (lock) {
            // X is the horizontal centre, matching the HCENTER anchor used when drawing; Y is the
            // top that centres the block vertically, so y 10, height 60 and layout height 20 give
            // 30.
            this.textX = getX() + (getWidth() >> 1);
            this.textY = getY()
                    + ((getHeight() - layout.getHeight()) >> 1);
        }
    }
}
