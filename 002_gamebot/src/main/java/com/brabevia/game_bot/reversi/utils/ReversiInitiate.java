/*
 * Builds the empty board image that ReversiImageUtils draws on and gives both classes the image
 * size for a board of a given cell count. It fills the background, draws size + 1 grid lines each
 * way, a separator above the lower panel, and number and letter labels, then returns the image
 * together with its still-open Graphics2D. Colours come from the ColorEnum when one is given, else
 * from the defaults here.
 */
package com.brabevia.game_bot.reversi.utils;

import com.brabevia.game_bot.gomoku.enums.ColorEnum;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import org.apache.commons.lang3.tuple.Pair;

public class ReversiInitiate {
    /**
     * Default background and line colours, used when no ColorEnum is supplied.
     */
    private static Color BG_COLOR = new Color(44, 154, 44);
    private static Color LINE_COLOR = new Color(0, 0, 0);

    public static final int CELL_SIZE = 50;
    public static final int MARGIN_SIZE = 50;
    public static final int DEFAULT_SIZE = 8;



    /**
     * Top margin, then the board, then 140 pixels for the lower panel; size 8 gives 50 + 400 + 140
     * = 590.
     */
    public static int getImageHeight(int size) {
        return MARGIN_SIZE + CELL_SIZE * size + 140;
    }
    /**
     * Margin on both sides plus the board; size 8 gives 100 + 400 = 500.
     */
    public static int getImageWidth(int size) {
        return MARGIN_SIZE * 2 + CELL_SIZE * size;
    }

    public static Pair<BufferedImage, Graphics2D> initiateImage(ColorEnum colorEnum){
        return initiateImage(colorEnum, DEFAULT_SIZE);
    }

    public static Pair<BufferedImage, Graphics2D> initiateImage(ColorEnum colorEnum, int size){
        Color bgColor = BG_COLOR;
        Color lineColor = LINE_COLOR;
        if (colorEnum != null) {
            bgColor = new Color(colorEnum.getR_bg(), colorEnum.getG_bg(), colorEnum.getB_bg());
            lineColor = new Color(colorEnum.getR_ln(), colorEnum.getG_ln(), colorEnum.getB_ln());
        }
        // Number of grid lines per direction: a board of size cells needs size + 1 lines.
        int boardSize = size + 1;
        int imageWidth = getImageWidth(size);
        int imageHeight = getImageHeight(size);

        BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(bgColor);
        g2d.fillRect(0, 0, imageWidth, imageHeight);

        g2d.setColor(lineColor);
        Stroke oldStroke = g2d.getStroke();
        g2d.setStroke(new BasicStroke(2.0f));

        // The grid and separator lines are drawn with antialiasing off, and it is turned back on
        // for the labels that follow.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        for (int i = 0; i < boardSize; i++) {
            g2d.drawLine(MARGIN_SIZE, MARGIN_SIZE + i * CELL_SIZE,
                    MARGIN_SIZE + (boardSize - 1) * CELL_SIZE, MARGIN_SIZE + i * CELL_SIZE);
            g2d.drawLine(MARGIN_SIZE + i * CELL_SIZE, MARGIN_SIZE,
                    MARGIN_SIZE + i * CELL_SIZE, MARGIN_SIZE + (boardSize - 1) * CELL_SIZE);
        }
        g2d.setStroke(oldStroke);

        g2d.setColor(Color.BLACK);
        // Separator between the board area and the lower panel, 70 pixels above the bottom edge.
        g2d.drawLine(0, imageHeight - 70, imageWidth, imageHeight - 70);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2d.setColor(lineColor);
        Font font = new Font("Arial", Font.BOLD, 16);
        g2d.setFont(font);

        // Columns are labelled with numbers along the top and bottom, and rows with letters from
        // 'A' on the left and right.
        for (int i = 0; i < boardSize - 1; i++) {
            String number = String.valueOf(i + 1);
            g2d.drawString(number, MARGIN_SIZE + i * CELL_SIZE + 20, MARGIN_SIZE - 20);
            g2d.drawString(number, MARGIN_SIZE + i *CELL_SIZE + 20, MARGIN_SIZE + (boardSize - 1) * CELL_SIZE + 30);

            String letter = String.valueOf((char)('A' + i));
            g2d.drawString(letter, MARGIN_SIZE - 30, MARGIN_SIZE + i * CELL_SIZE + 30);
            g2d.drawString(letter, MARGIN_SIZE + (boardSize - 1) * CELL_SIZE + 20, MARGIN_SIZE + i * CELL_SIZE + 30);
        }

        // The Graphics2D is returned undisposed; the caller draws with it and must dispose it.
        return Pair.of(image, g2d);
    }


}
