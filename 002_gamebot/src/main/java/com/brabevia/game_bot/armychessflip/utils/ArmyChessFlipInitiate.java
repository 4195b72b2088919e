/*
 * Builds the board background: a 600 by 1020 image filled with the background colour, with grid
 * lines, double railway lines with alternating segments, diagonals through the camp areas, a
 * marker at every playable point, coordinate letters, and two lines bounding the lower status
 * band. The grid has five columns 100 pixels apart, from x 100 to 500, and thirteen rows 50 pixels
 * apart, from y 100 to 700; the middle row at y 400 is left empty. initiateImage returns the image
 * together with its still-open Graphics2D, so the caller keeps drawing on it and must dispose it.
 * An optional ColorEnum replaces the default background and line colours.
 */
package com.brabevia.game_bot.armychessflip.utils;

import com.brabevia.game_bot.chessflip.enums.ColorEnum;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public class ArmyChessFlipInitiate {
    private static final Logger log = LoggerFactory.getLogger(ArmyChessFlipInitiate.class);

    private static final Font chineseFont;

    private static final Font normalFont;
    static {
        try {
            InputStream fontStream = new ClassPathResource("fonts/SIMYOU.TTF").getInputStream();
            normalFont = Font.createFont(Font.TRUETYPE_FONT, fontStream).deriveFont(15f);
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            ge.registerFont(normalFont);
            InputStream fontStream2 = new ClassPathResource("fonts/SIMLI.TTF").getInputStream();
            chineseFont = Font.createFont(Font.TRUETYPE_FONT, fontStream2).deriveFont(30f);
            GraphicsEnvironment ge2 = GraphicsEnvironment.getLocalGraphicsEnvironment();
            ge2.registerFont(chineseFont);
        } catch (Exception e) {
            log.error("error occurs: ", e);
            throw new RuntimeException("wuzi image cant find");
        }
    }

    private static final Color BG_COLOR = new Color(237, 197, 146);     // 背景底色
    private static final Color LINE_COLOR = new Color(150, 100, 60);     // 线条颜色
    private static final Color BLACK_COLOR = Color.BLACK;   // 黑色
    private static final Color WHITE_COLOR = Color.WHITE;   // 白色

    private static final int boardWidthSize = 9;
    private static final int boardHeightSize = 13;
    /**
     * cellSize and margin put grid point (column c, row r) at x = 100 + 100c and y = 100 + 50r.
     */
    private static final int cellSize = 50; // 格子大小（像素）
    private static final int margin = 100;   // 边距
    /**
     * The image extends below the board to leave room for the status band drawn by
     * ArmyChessFlipImageUtils.
     */
    private static final int imageWidth = 600;
    private static final int imageHeight = 1020;

    private static final int fixWidth = 50;
    private static final int fixHeight = 25;


    /**
     * A null colorEnum keeps the default colours.
     */
    public static Pair<BufferedImage, Graphics2D> initiateImage() {
        return initiateImage(null);
    }

    /**
     * 生成军棋翻棋的棋盘底图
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

        // 启用抗锯齿
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The full fill leaves no transparent pixels in the ARGB image.
        g2d.setColor(bgColor);
        g2d.fillRect(0, 0, imageWidth, imageHeight); // 填充


        // 1. 绘制棋盘
        g2d.setColor(lineColor);

        // 绘制竖线(第1、3列在中间断开)
        for (int i = 0; i < 5; i++) {
            // Columns 0, 2 and 4 run from y 100 to 700, while columns 1 and 3 stop at y 350 and
            // resume at y 450.
            if (i == 0 || i == 4 || i == 2) {
                g2d.drawLine(margin + i*cellSize*2, margin, margin + i*cellSize*2, margin + 12*cellSize);
            } else {
                g2d.drawLine(margin + i*cellSize*2, margin, margin + i*cellSize*2, margin + 5*cellSize);
                g2d.drawLine(margin + i*cellSize*2, margin + 7*cellSize, margin + i*cellSize*2, margin + 12*cellSize);
            }
        }

        // 绘制横线（跳过中间一行）
        for (int i = 0; i < boardHeightSize; i++) {
            // boardHeightSize/2 is 6, the empty row at y 400.
            if (i != boardHeightSize/2) {
                g2d.drawLine(margin, margin + i*cellSize, margin + 8*cellSize, margin + i*cellSize);
            }
        }

        // 铁路线坐标（x1, y1, x2, y2）
        int[][] points = {
                {100, 150, 500, 150},
                {100, 150, 100, 650},
                {500, 150, 500, 650},
                {100, 650, 500, 650},

                {100, 350, 500, 350},
                {100, 450, 500, 450},

                {300, 350, 300, 450}

        };

        // 绘制铁路线（双线，中间黑色与底色相间）
        for (int i = 0; i < points.length; i++) {
            int x1 = points[i][0];
            int y1 = points[i][1];
            int x2 = points[i][2];
            int y2 = points[i][3];
            int diff = 10;  // 相间色块长度

            if (x1 == x2) {
                g2d.setColor(lineColor);
                g2d.drawLine(x1 - 3, y1, x1 - 3, y2);
                g2d.drawLine(x1 + 3, y1, x1 + 3, y2);

                int index = 0;
                for (int currentY = y1; currentY <= y2; currentY += diff) {
                    g2d.setColor((index++ % 2 == 0) ? BLACK_COLOR : BG_COLOR);
                    g2d.fillRect(x1 - 2, currentY, 5, diff);
                }

            } else {
                // Horizontal segments follow the same pattern along x, with blocks 5 pixels high;
                // 100 to 500 gives 41 blocks.
                g2d.setColor(lineColor);
                g2d.drawLine(x1, y1 + 3, x2, y2 + 3);
                g2d.drawLine(x1 + 3, y1 - 3, x2, y2 - 3);

                int index = 0;
                for (int currentX = x1; currentX <= x2; currentX += diff) {
                    g2d.setColor((index++ % 2 == 0) ? BLACK_COLOR : BG_COLOR);
                    g2d.fillRect(currentX, y1 - 2, diff, 5);
                }
            }
        }

        // 2. 绘制行营斜线
        g2d.setColor(lineColor);
        // 上半区斜线
        g2d.drawLine(100, 150, 500, 350);
        g2d.drawLine(500, 150, 100, 350);

        g2d.drawLine(100, 250, 300, 150);
        g2d.drawLine(100, 250, 300, 350);
        g2d.drawLine(500, 250, 300, 150);
        g2d.drawLine(500, 250, 300, 350);
        // 下半区斜线
        g2d.drawLine(100, 450, 500, 650);
        g2d.drawLine(500, 450, 100, 650);

        g2d.drawLine(100, 550, 300, 450);
        g2d.drawLine(100, 550, 300, 650);
        g2d.drawLine(500, 550, 300, 450);
        g2d.drawLine(500, 550, 300, 650);


        // 3. 绘制每个格子
        for (int j = 0; j < 5; j++) {
            for (int i = 0; i < boardHeightSize; i++) {
                // Skipping the empty middle row leaves 60 points: 10 camps and 50 posts.
                if (i == boardHeightSize/2) {
                    continue;
                }
                // Offsets of 40 and 20 centre the 80 by 40 oval on the grid point.
                int x = margin + j * cellSize * 2 - 40;
                int y = margin + i * cellSize - 20;
                // Camps are rows 2, 4, 8 and 10 in columns 1 and 3, plus rows 3 and 9 in column 2.
                if (((i == 2 || i == 4 || i == 8 || i == 10) && (j == 1 || j == 3))
                        || ((i == 3 || i == 9) && j == 2)) {
                    // 行营：椭圆形状
                    g2d.setColor(lineColor);
                    g2d.drawOval(x,y, 80,40);
                    g2d.setColor(bgColor);
                    // Filling one pixel inside the outline covers the grid and diagonal lines
                    // under the marker, so those lines show only between markers.
                    g2d.fillOval(x+1,y+1, 79,39);
                    // 设置字体
                    g2d.setFont(normalFont);
                    g2d.setColor(Color.BLACK);
                    // 绘制字符串
                    g2d.drawString("行 营", x+22, y+24);
                } else {
                    // Ordinary points get a 50 by 25 rectangle centred on the grid point, offset
                    // by 25 and 12.
                    x = margin + j * cellSize * 2 - 25;
                    y = margin + i * cellSize - 12;
                    // 长方形(其他普通格子)
                    g2d.setColor(lineColor);
                    g2d.drawRect(x, y,50,25);
                    // 底色
                    g2d.setColor(bgColor);
                    g2d.fillRect(x+1 , y+1, 49, 24);
                    // 设置字体
                    g2d.setFont(normalFont);
                    g2d.setColor(Color.BLACK);
                    // 绘制字符串
                    g2d.drawString("兵 站", x+7, y+17);

                }


            }
        }

        // 4. 添加坐标标签
        Font font = new Font("Arial", Font.BOLD, 16);
        g2d.setFont(font);

        // 4.1 横坐标（A-E）
        for (int i = 0; i < 5; i++) {
            // Column letters A to E sit above the board at y 70 and below it at y 740.
            String letter = String.valueOf((char) ('A' + i));
            g2d.drawString(letter, margin + i * cellSize * 2 - 7, margin - 30);
            // 底部坐标
            g2d.drawString(letter, margin + i * cellSize * 2 - 7, margin + boardHeightSize * cellSize - 10);
        }

        // 4.2 纵坐标（A-L，跳过中间一行）
        for (int i = 0; i < boardHeightSize; i++) {
            String letter;
            // Rows 0 to 5 are lettered A to F and rows 7 to 12 G to L, so the empty row takes no
            // letter; the letter computed for row 6 is discarded by the next check.
            if (i >= boardHeightSize/2) {
                letter = String.valueOf((char) ('A' + i - 1));
            } else {
                letter = String.valueOf((char) ('A' + i));
            }
            if (i == boardHeightSize/2) {
                continue;
            }
            // 左侧坐标
            g2d.drawString(letter, margin - 55, margin + i * cellSize + 5);
            // 右侧坐标
            g2d.drawString(letter, margin + cellSize * boardWidthSize - 5, margin + i * cellSize + 5);
        }


        // These two lines bound the band from y 770 to 890 where ArmyChessFlipImageUtils draws the
        // black tally, name and turn marker; the red ones are drawn below 890.
        g2d.drawLine(0,770, 600, 770);
        g2d.drawLine(0,890, 600, 890);

        // The Graphics2D is returned still open, and the caller must dispose it.
        return Pair.of(image, g2d);
    }

}
