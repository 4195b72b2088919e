/*
 * Renders an empty Chinese chess board into a 500×620 ARGB image and returns the image together
 * with its still-open Graphics2D, so pieces can be drawn on top. A static initializer loads two
 * TrueType fonts from the classpath before any drawing is done, and the larger font is used for
 * the river characters. initiateImage paints the following in order: the background, the 10 by 9
 * line grid with its river gap, the two palace diagonals, the corner marks that buildSpecialPoints
 * and drawAroundPoints supply, the edge labels and a separator. Antialiasing is turned off for
 * axis-aligned lines and on for diagonals and text.
 */
package com.brabevia.game_bot.chessflip.utils;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.chessflip.enums.ColorEnum;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.core.io.ClassPathResource;

@Slf4j
public class ChessFlipInitiate {
    // 背景与线条颜色
    private static final Color BG_COLOR = new Color(237, 197, 146);
    /**
     * Default grid color, used whenever no ColorEnum is passed.
     */
    private static final Color LINE_COLOR = new Color(0x96, 100, 60);
    /**
     * 30-point font from SIMLI.TTF, assigned once in the static block and drawn only for the river
     * characters.
     */
    private static final Font chineseFont;
    /**
     * 15-point font from SIMYOU.TTF, registered with the local graphics environment so its family
     * name can be looked up there.
     */
    private static final Font normalFont;

    static {
        // Both fonts must load. Any failure is logged and rethrown as a RuntimeException, which
        // fails class initialization, so every later use of this class fails too.
        try {
            // 注意：路径必须与 resources 目录下的结构一致
            InputStream fontStream = new ClassPathResource("fonts/SIMYOU.TTF").getInputStream();
            // createFont yields a 1-point font, and deriveFont returns a sized copy; without it,
            // text would be unreadably small.
            normalFont = Font.createFont(Font.TRUETYPE_FONT, fontStream).deriveFont(15f); // 小号默认字体

            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            ge.registerFont(normalFont);

            InputStream fontStream2 = new ClassPathResource("fonts/SIMLI.TTF").getInputStream();
            chineseFont = Font.createFont(Font.TRUETYPE_FONT, fontStream2).deriveFont(30f); // 放大中文字体

            GraphicsEnvironment ge2 = GraphicsEnvironment.getLocalGraphicsEnvironment();
            ge2.registerFont(chineseFont);
        } catch (Exception e) {
            log.error("error occurs: ", e);
            throw new RuntimeException("wuzi image cant find");
        }
    }

    /**
     * 9 vertical lines by 10 horizontal lines, which is 8 by 9 cells.
     */
    private static final int boardWidthSize = 9;
    private static final int boardHeightSize = 10;
    /**
     * With cellSize and margin both 50, grid line k lies at pixel 50 + 50k. Lines therefore span x
     * 50..450 and y 50..500.
     */
    private static final int cellSize = 50; // 格子大小
    private static final int margin = 50; // 边界
    /**
     * Width is 50+400+50. The height beyond y=500 holds the bottom labels and the separator at
     * y=550.
     */
    private static final int imageWidth = 500; // 图像宽度
    private static final int imageHeight = 620; // 图像高度

    /**
     * Uses the default background and line colors.
     */
    public static Pair<BufferedImage, Graphics2D> initiateImage() {
        return initiateImage(null);
    }

    /**
     * A non-null colorEnum replaces the background and grid colors, and null keeps BG_COLOR and
     * LINE_COLOR. The returned context is not disposed. It is left with antialiasing on, color
     * LINE_COLOR, the original stroke and the 16-point bold Arial font.
     */
    public static Pair<BufferedImage, Graphics2D> initiateImage(ColorEnum colorEnum) {
        Color bgColor = BG_COLOR;
        Color lineColor = LINE_COLOR;
        if (colorEnum != null) {
            bgColor = new Color(colorEnum.getR_bg(), colorEnum.getG_bg(), colorEnum.getB_bg());
            lineColor = new Color(colorEnum.getR_ln(), colorEnum.getG_ln(), colorEnum.getB_ln());
        }

        BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();

        // 1. 开启抗锯齿并绘制背景
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(bgColor);
        g2d.fillRect(0, 0, imageWidth, imageHeight);

        // 2. 准备线条画笔
        g2d.setColor(lineColor);
        // Saved so that the separator line drawn after the board uses the original stroke rather
        // than the 2-pixel one.
        Stroke oldStroke = g2d.getStroke();
        g2d.setStroke(new BasicStroke(2.0f));

        // 3. 【关键】关闭抗锯齿，确保纵线对齐像素格，没有斜线的地方就不会产生模糊感
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        // 绘制全域横线 (10条)
        for (int i = 0; i < boardHeightSize; i++) {
            // Row i lies at y = 50 + 50i: i=0 gives 50 and i=9 gives 500. Each row runs from x=50
            // to x=450.
            int y = margin + i * cellSize;
            g2d.drawLine(margin, y, imageWidth - margin, y);
        }

        // 绘制纵线（边缘通贯，内部在楚河汉界处断开）
        for (int i = 0; i < boardWidthSize; i++) {
            int x = margin + i * cellSize;
            // Only the outer columns, x=50 and x=450, cross the river. Index 8 is the last of
            // boardWidthSize's 9 columns.
            if (i == 0 || i == 8) { // 左右边缘通贯
                g2d.drawLine(x, margin, x, margin + 9 * cellSize);
            } else { // 中间竖线被“河”切开
                // Interior columns stop at row 4 (y=250) and resume at row 5 (y=300), which leaves
                // the 50-pixel river band empty.
                g2d.drawLine(x, margin, x, margin + 4 * cellSize);
                g2d.drawLine(x, margin + 5 * cellSize, x, margin + 9 * cellSize);
            }
        }

        // 4. 【关键】开启抗锯齿，专门为了画斜线（九宫）
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Palace diagonals join columns 3 and 5 (x=200 and 300) across rows 0–2 (y=50..150) at the
        // top and rows 7–9 (y=400..500) at the bottom.
        g2d.drawLine(200, 50, 300, 150);
        g2d.drawLine(300, 50, 200, 150);
        g2d.drawLine(200, 400, 300, 500);
        g2d.drawLine(300, 400, 200, 500);

        // 5. 回到关闭抗锯齿的状态画四角标记
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        // The corner marks reuse the 2-pixel stroke and grid color, so this call must stay before
        // the stroke is restored.
        drawAroundPoints(g2d);

        // 恢复设置
        g2d.setStroke(oldStroke);
        // The separator uses the saved original stroke in black and spans the full 500-pixel
        // width, 50 pixels below the last grid row.
        g2d.setColor(Color.BLACK);
        g2d.drawLine(0, 550, 500, 550);

        // Antialiasing back on for the text. It stays on in the returned context.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // 设置字体
        g2d.setColor(lineColor); // 棋盘边框颜色
        Font font = new Font("Arial", Font.BOLD, 16);
        g2d.setFont(font);

        // 绘制顶部与底部的数字（1 ~ 8）
        for (int i = 0; i < 8; i++) {
            String number = String.valueOf(i + 1);
            g2d.drawString(number, margin + i * cellSize + 20, margin - 20);
            g2d.drawString(number, margin + i * cellSize + 20, margin + 480);
        }

        // 绘制左右两侧的字母（A ~ D）
        for (int i = 0; i < 4; i++) {
            // Only rows A–D, the four cells above the river, are labeled. For i=0 the baseline is
            // y=80, inside the cell spanning 50..100, with the letters at x=20 and x=470.
            String letter = String.valueOf((char) ('A' + i));
            g2d.drawString(letter, margin - 30, margin + i * cellSize + 30);
            g2d.drawString(letter, margin + 420, margin + i * cellSize + 30);
        }

        // 切换到你的中文字体
        Font oldFont = g2d.getFont();
        g2d.setFont(chineseFont);
        // LINE_COLOR rather than lineColor, so the river characters keep the default color
        // whatever colorEnum is passed. They sit on baseline y=285 inside the 250..300 river band,
        // two on each side of the center column x=250.
        g2d.setColor(LINE_COLOR); // 画笔改为默认线条颜色

        // 绘制“楚河”
        g2d.drawString("楚", 100, 285);
        g2d.drawString("河", 160, 285);
        // 绘制“漢界”
        g2d.drawString("漢", 300, 285);
        g2d.drawString("界", 360, 285);

        // 恢复默认字体
        g2d.setFont(oldFont);

        // Returned without dispose() so drawing on the same image can continue.
        return Pair.of(image, g2d);
    }

    /**
     * Converts fixed (column, row) grid positions to pixel intersections. For example, (1,2)
     * becomes (50+50, 50+100) = (100,150). Rows 7 and 6 mirror rows 2 and 3 across the river.
     */
    private static List<Pair<Integer, Integer>> buildSpecialPoints() {
        List<Pair<Integer, Integer>> origins = Lists.newArrayList(Pair.of(1, 2), Pair.of(7, 2),
                Pair.of(0, 3), Pair.of(2, 3), Pair.of(4, 3), Pair.of(6, 3), Pair.of(8, 3),
                Pair.of(1, 7), Pair.of(7, 7),
                Pair.of(0, 6), Pair.of(2, 6), Pair.of(4, 6), Pair.of(6, 6), Pair.of(8, 6));
        return origins.stream()
                .map(p -> Pair.of(margin + p.getKey() * cellSize, margin + p.getValue() * cellSize))
                .collect(Collectors.toList());
    }

    /**
     * For each point, draws up to four L-shaped marks set 4 pixels diagonally off the
     * intersection, with 6-pixel arms. A side is skipped when its offset crosses the border. For
     * (0,3) at x=50, 46 < 50, so only the right marks appear, and x=450 gets only the left marks.
     */
    private static void drawAroundPoints(Graphics2D g2d) {
        int len = 6;
        int offset = 4;
        List<Pair<Integer, Integer>> specialPoints = buildSpecialPoints();
        for (Pair<Integer, Integer> specialPoint : specialPoints) {
            int x = specialPoint.getKey(), y = specialPoint.getValue();
            if (x - offset >= margin) {
                g2d.drawLine(x - len - offset, y - offset, x - offset, y - offset);
                g2d.drawLine(x - len - offset, y + offset, x - offset, y + offset);
                g2d.drawLine(x - offset, y - offset - len, x - offset, y - offset);
                g2d.drawLine(x - offset, y + offset, x - offset, y + offset + len);
            }
            if (x + offset <= imageWidth - margin) {
                g2d.drawLine(x + offset, y - offset, x + offset + len, y - offset);
                g2d.drawLine(x + offset, y + offset, x + offset + len, y + offset);
                g2d.drawLine(x + offset, y - offset - len, x + offset, y - offset);
                g2d.drawLine(x + offset, y + offset, x + offset, y + offset + len);
            }
        }
    }
}
