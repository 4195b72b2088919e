/*
 * Builds the blank board image that GomokuImageUtils draws on. initiateImage sizes the image from
 * the board size, fills the background, and draws the grid, a separator above a strip for names,
 * coordinate labels and star points. It returns the image together with a still-open Graphics2D
 * that the caller must dispose. calculateSepLineY gives the separator's y so callers can place
 * legend items relative to it.
 */
package com.brabevia.game_bot.gomoku.utils;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.gomoku.enums.ColorEnum;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import org.apache.commons.lang3.tuple.Pair;

public class GomokuInitiate {

    /**
     * Default colours, used when no ColorEnum is given.
     */
    private static Color BG_COLOR = new Color(241, 176, 96);
    // 格线颜色
    private static Color LINE_COLOR = new Color(138, 81, 28);

    /**
     * These fields are public and not final, so any reassignment changes every later image.
     */
    public static int DISPLAYNAME_HEIGHT = 70;
    public static int DEFAULT_SIZE = 15;
    public static int CELL_SIZE = 25;
    public static int MARGIN_SIZE = 50;

    public static Pair<BufferedImage, Graphics2D> initiateImage(ColorEnum colorEnum) {
        return initiateImage(colorEnum, DEFAULT_SIZE);
    }

    /**
     * For 15 this gives 100 + 10 + 350 = 460, which equals imageHeight - DISPLAYNAME_HEIGHT in
     * initiateImage, so legend offsets line up with the drawn separator.
     */
    public static int calculateSepLineY(int boardSize) {
        return MARGIN_SIZE * 2 + 10 + CELL_SIZE * (boardSize - 1);
    }

    public static Pair<BufferedImage, Graphics2D> initiateImage(ColorEnum colorEnum, int boardSize) {
        // Even sizes throw IllegalArgumentException; with an odd size, (boardSize - 1) / 2 falls
        // exactly on the middle line.
        Preconditions.checkArgument(!(boardSize % 2 == 0), "size must be odd value");

        Color bgColor = BG_COLOR;
        Color lineColor = LINE_COLOR;

        if (colorEnum != null) {
            bgColor = new Color(colorEnum.getR_bg(), colorEnum.getG_bg(), colorEnum.getB_bg());
            lineColor = new Color(colorEnum.getR_ln(), colorEnum.getG_ln(), colorEnum.getB_ln());
        }

        // 计算图片尺寸
        int imageWidth = MARGIN_SIZE * 2 + CELL_SIZE * (boardSize - 1);
        // For 15, the width is 100 + 350 = 450 and the height is 460 + 70 = 530.
        int imageHeight = MARGIN_SIZE * 2 + 10 + CELL_SIZE * (boardSize - 1) + DISPLAYNAME_HEIGHT;

        // 创建图片
        BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // 创建棋盘背景
        g2d.setColor(bgColor);
        g2d.fillRect(0, 0, imageWidth, imageHeight);

        // 绘制格线
        g2d.setColor(lineColor);
        Stroke oldStroke = g2d.getStroke();
        g2d.setStroke(new BasicStroke(2));
        // Antialiasing is off while the 2-pixel grid lines are drawn so they stay crisp; it is
        // switched back on before the text.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        // 绘制横线和竖线
        for (int i = 0; i < boardSize; i++) {
            // Each index draws one horizontal and one vertical line, spanning from 50 to 50 +
            // (boardSize - 1) * 25, which is 400 for size 15.
            g2d.drawLine(MARGIN_SIZE, MARGIN_SIZE + i * CELL_SIZE,
                    MARGIN_SIZE + (boardSize - 1) * CELL_SIZE, MARGIN_SIZE + i * CELL_SIZE);
            g2d.drawLine(MARGIN_SIZE + i * CELL_SIZE, MARGIN_SIZE,
                    MARGIN_SIZE + i * CELL_SIZE, MARGIN_SIZE + (boardSize - 1) * CELL_SIZE);
        }

        // Restores the earlier stroke so the separator line keeps the default width.
        g2d.setStroke(oldStroke);
        // 绘制图片分割线
        g2d.setColor(Color.BLACK);
        g2d.drawLine(0, imageHeight - DISPLAYNAME_HEIGHT, imageWidth, imageHeight - DISPLAYNAME_HEIGHT);

        // 绘制坐标
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(lineColor);
        Font font = new Font("Arial", Font.BOLD, 16);
        g2d.setFont(font);

        for (int i = 0; i < boardSize; i++) {
            // Columns are lettered from 'A', giving A to O for size 15, with labels drawn 20
            // pixels above the top line and 30 below the bottom line.
            String letter = String.valueOf((char) ('A' + i));
            g2d.drawString(letter, MARGIN_SIZE + i * CELL_SIZE - 5, MARGIN_SIZE - 20);
            g2d.drawString(letter, MARGIN_SIZE + i * CELL_SIZE - 5, MARGIN_SIZE + (boardSize - 1) * CELL_SIZE + 30);

            String number = String.valueOf(i + 1);
            // Two-digit row numbers are moved 5 pixels further out on both sides so they do not
            // crowd the grid.
            if (i + 1 < 10) {
                g2d.drawString(number, MARGIN_SIZE - 30, MARGIN_SIZE + i * CELL_SIZE + 5);
                g2d.drawString(number, MARGIN_SIZE + (boardSize - 1) * CELL_SIZE + 20, MARGIN_SIZE + i * CELL_SIZE + 5);
            } else {
                g2d.drawString(number, MARGIN_SIZE - 35, MARGIN_SIZE + i * CELL_SIZE + 5);
                g2d.drawString(number, MARGIN_SIZE + (boardSize - 1) * CELL_SIZE + 15, MARGIN_SIZE + i * CELL_SIZE + 5);
            }
        }

        g2d.setColor(lineColor);
        // Each star point is a 10-pixel disc centred on its intersection.
        for (int[] pos: calculateStarPositions(boardSize)) {
            int x = MARGIN_SIZE + pos[0] * CELL_SIZE;
            int y = MARGIN_SIZE + pos[1] * CELL_SIZE;
            g2d.fillOval(x - 5, y - 5, 10, 10);
        }

        // The context is still open with antialiasing on, the line colour and a bold Arial font
        // set; the caller draws on it and must dispose it.
        return Pair.of(image, g2d);
    }

    /**
     * For size 15 the centre is 7, and an offset of 4 gives star points (3,3), (11,3), (7,7),
     * (3,11) and (11,11), stored as {x, y}.
     */
    private static int[][] calculateStarPositions(int size) {
        int centerX = (size - 1) / 2;
        int centerY = (size - 1) / 2;
        int offsetValue = 4;
        int[][] starPositions = new int[5][2];

        int[][] offsets = {
                {-1, -1}, {-1, 1},
                {0, 0},
                {1, -1}, {1, 1}
        };

        for (int i = 0; i < offsets.length; i++) {
            int[] offset = offsets[i];
            // Offsets are written as {dy, dx} and swapped into {x, y} when stored.
            int dy = offset[0];
            int dx = offset[1];
            int x = centerX + offsetValue * dx;
            int y = centerY + offsetValue * dy;

            if (x >= 0 && x < size && y >= 0 && y < size) {
                starPositions[i] = new int[]{x, y};
            }
        }

        return starPositions;
    }

}
