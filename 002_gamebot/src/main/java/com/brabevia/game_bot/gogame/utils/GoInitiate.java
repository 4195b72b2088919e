/*
 * Draws an empty Go board onto a new ARGB image and returns both the image and its still-open
 * Graphics2D; the caller draws on it and must dispose it. Every public overload ends in the
 * ColorEnum-first one. That method sizes the image from the line count, fills the background, and
 * draws the grid and an outer frame. It also labels columns with letters and rows with numbers on
 * all four sides and places the star points from generateStarPoints. Colours come from the
 * ColorEnum when one is given, otherwise from the defaults.
 */
package com.brabevia.game_bot.gogame.utils;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.gogame.enums.ColorEnum;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import org.apache.commons.lang3.tuple.Pair;

public class GoInitiate {

    private static Color BG_COLOR = new Color(224, 187, 108);
    private static Color LINE_COLOR = new Color(0, 0, 0);
    private static BasicStroke thinStroke = new BasicStroke(1);
    private static BasicStroke thickStroke = new BasicStroke(2);

    public static Pair<BufferedImage, Graphics2D> initiateImage() {
        return initiateImage(null, 19);
    }

    /**
     * 创建无装饰的棋盘
     * @param boardSize 棋盘尺寸: 4 ~ 19
     * @return 图像和图形对象
     */
    public static Pair<BufferedImage, Graphics2D> initiateImage(int boardSize) {
        // Rejects sizes outside 4 to 19 with IllegalArgumentException before drawing; the
        // ColorEnum-first overload does not repeat this check.
        Preconditions.checkArgument(boardSize >= 4 && boardSize <= 19);
        return initiateImage(null, boardSize);
    }

    /**
     * 创建带装饰的棋盘
     * @param boardSize 棋盘尺寸
     * @return 图像和图形对象
     */
    public static Pair<BufferedImage, Graphics2D> initiateImage(int boardSize, ColorEnum colorEnum) {
        Preconditions.checkArgument(boardSize >= 4 && boardSize <= 19);
        return initiateImage(colorEnum, boardSize);
    }

    /**
     * 创建围棋图像
     * @param boardSize 棋盘尺寸
     * @return 图像和图形对象
     */
    public static Pair<BufferedImage, Graphics2D> initiateImage(ColorEnum colorEnum, int boardSize) {
        Color bgColor = BG_COLOR;
        Color lineColor = LINE_COLOR;
        if (colorEnum != null) {
            bgColor = new Color(colorEnum.getR_bg(), colorEnum.getG_bg(), colorEnum.getB_bg());
            lineColor = new Color(colorEnum.getR_ln(), colorEnum.getG_ln(), colorEnum.getB_ln());
        }

        int cellSize = 25; // 每个格子的像素大小
        int margin = 50;   // 边缘边距
        int bottomMarin = 70;
        // For 19 lines the grid spans 18 * 25 = 450 pixels, so the image is 550 by 620 once the
        // 50-pixel margins and the 70-pixel bottom band are added.
        int imageWidth = (boardSize - 1) * cellSize + margin * 2;
        int imageHeight = imageWidth + bottomMarin; // 底部留白用于显示玩家信息

        // 创建图像
        BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();

        // 设置抗锯齿
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // 绘制背景
        g2d.setColor(bgColor);
        g2d.fillRect(0, 0, imageWidth, imageHeight);

        // 绘制棋盘线
        g2d.setColor(lineColor);
        Stroke oldStroke = g2d.getStroke();

        // 关闭抗锯齿以避免线条位置不精确
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        // 绘制网格线
        for (int i = 0; i < boardSize; i++) {
            // 边界线加粗
            if (i == 0 || i == boardSize - 1) {
                // Only the first and last line in each direction use the 2-pixel stroke, forming
                // the board edge.
                g2d.setStroke(thickStroke);
            } else {
                g2d.setStroke(thinStroke);
            }

            // 横线
            g2d.drawLine(margin, margin + i * cellSize,
                    margin + (boardSize - 1) * cellSize, margin + i * cellSize);

            // 竖线
            g2d.drawLine(margin + i * cellSize, margin,
                    margin + i * cellSize, margin + (boardSize - 1) * cellSize);
        }

        // The frame sits 8 pixels outside the grid and uses the stroke the loop left set, which is
        // the thick one because the loop ends on the last index.
        int offset = 8;
        // 底边
        g2d.drawLine(margin - offset, margin + (boardSize - 1) * cellSize + offset,
                margin + (boardSize - 1) * cellSize + offset, margin + (boardSize - 1) * cellSize + offset);
        // 顶边
        g2d.drawLine(margin - offset, margin - offset,
                margin + (boardSize - 1) * cellSize + offset, margin - offset);
        // 左边
        g2d.drawLine(margin - offset, margin - offset,
                margin - offset, margin + (boardSize - 1) * cellSize + offset);
        // 右边
        g2d.drawLine(margin + (boardSize - 1) * cellSize + offset, margin - offset,
                margin + (boardSize - 1) * cellSize + offset, margin + (boardSize - 1) * cellSize + offset);

        g2d.setStroke(oldStroke);

        // 绘制底部信息区域分隔线
        g2d.setColor(Color.BLACK);
        // The separator sits at imageHeight minus 70, which equals the image width; it marks off
        // the band GoImageUtils uses for turn markers and names.
        g2d.drawLine(0, imageHeight - bottomMarin, imageWidth, imageHeight - bottomMarin);


        // 开启抗锯齿
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(lineColor);

        // 绘制列号 (A-Z) 和行号 (1-19)
        Font font = new Font("Arial", Font.BOLD, 16);
        g2d.setFont(font);

        for (int i = 0; i < boardSize; i++) {
            // Column letters run consecutively from A, so a 19-line board is labelled A to S.
            String letter = String.valueOf((char) ('A' + i));

            // 顶部
            g2d.drawString(letter, margin + i * cellSize - 5, margin - 20);

            // 底部
            g2d.drawString(letter, margin + i * cellSize - 5, margin + (boardSize - 1) * cellSize + 30);

            // 左侧对齐
            String number = String.valueOf(i + 1);
            // Two-digit row numbers are drawn 5 pixels further left on both sides than single
            // digits.
            if (i+1 < 10) {
                g2d.drawString(number, margin - 30, margin + i * cellSize + 5);
                // 右侧对齐
                g2d.drawString(number, margin + (boardSize - 1) * cellSize + 20, margin + i * cellSize + 5);
            }else {
                g2d.drawString(number, margin - 35, margin + i * cellSize + 5);
                // 右侧对齐
                g2d.drawString(number, margin + (boardSize - 1) * cellSize + 15, margin + i * cellSize + 5);
            }
        }

        // 绘制星位点
        g2d.setColor(lineColor);
        int pointLength = 8;
        for (int[] pos : generateStarPoints(boardSize)) {
            int x = margin + pos[0] * cellSize;
            int y = margin + pos[1] * cellSize;
            // Each star point is an 8-pixel filled circle centred on its intersection, with pos[0]
            // as the column and pos[1] as the row.
            g2d.fillOval(x - pointLength / 2, y - pointLength / 2, pointLength, pointLength);
        }

        return Pair.of(image, g2d);
    }

    /**
     * 生成星位点坐标
     */
    private static int[][] generateStarPoints(int borderSize) {
        // Branches are tried in order, so the first matching divisor of size minus 1 wins. 19
        // gives init 3 and points at 3, 9 and 15; 13 also divides by 4 but takes this branch, with
        // points at 2, 6 and 10.
        if ((borderSize - 1) % 6 == 0) {
            int init = (borderSize - 1) / 6;
            return new int[][]{
                    {init, init}, {init, 3 * init}, {init, 5 * init},
                    {3 * init, init}, {3 * init, 3 * init}, {3 * init, 5 * init},
                    {5 * init, init}, {5 * init, 3 * init}, {5 * init, 5 * init}
            };
        } else if ((borderSize - 1) % 5 == 0) {
            // For example, 11 lines give init 2 and four points at 2 and 8.
            int init = (borderSize - 1) / 5;
            return new int[][]{
                    {init, init}, {init, 4 * init},
                    {4 * init, init}, {4 * init, 4 * init}
            };
        } else if ((borderSize - 1) % 4 == 0) {
            // For example, 9 lines give init 2: corners at 2 and 6 plus the centre at 4.
            int init = (borderSize - 1) / 4;
            return new int[][]{
                    {init, init}, {init, 3 * init},
                    {2 * init, 2 * init},
                    {3 * init, init}, {3 * init, 3 * init}
            };
        } else if ((borderSize - 1) % 3 == 0) {
            // For example, 10 lines give init 3 and four points at 3 and 6.
            int init = (borderSize - 1) / 3;
            return new int[][]{
                    {init, init}, {init, 2 * init},
                    {2 * init, init}, {2 * init, 2 * init}
            };
        } else {
            // Sizes where size minus 1 has none of these divisors, such as 8, get no star points.
            return new int[][]{};
        }
    }
}
