/*
 * Renders a reversi board state as an image: ReversiInitiate supplies the blank board and its
 * dimensions, and this class draws pieces, optional move hints, a turn arrow, player names and
 * piece counts onto it. Board cells are read from ReversiExtraInfo as rows of integers, with 1
 * drawn black and any other nonzero value drawn white. The InputStream variants encode the
 * finished image as PNG in memory. A font loaded from the classpath at class initialisation is
 * used for the arrow, so a missing font file makes the class unusable.
 */
package com.brabevia.game_bot.reversi.utils;

import com.brabevia.game_bot.font.FontFactory;
import com.brabevia.game_bot.reversi.models.ReversiExtraInfo;
import com.brabevia.game_bot.utils.LocaleUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public class ReversiImageUtils {
    private static final Logger log = LoggerFactory.getLogger(ReversiImageUtils.class);

    /**
     * These pixel values equal ReversiInitiate's CELL_SIZE and MARGIN_SIZE, which keeps pieces
     * centred in the grid drawn there.
     */
    private static final int GRID_SIZE = 50;
    private static final int OFFSET = 50;
    private static final int PIECE_SIZE = 44;

    private static final Color BLACK_POINT = new Color(40, 40, 40);
    private static final Color WHITE_POINT = new Color(250, 250, 250);
    private static final Color RED_POINT = new Color(250, 0, 0);


    /**
     * X positions in the lower panel: names start at 55, and the small legend pieces are centred
     * at 30.
     */
    private static final int LEFT_DOWN_NAME_X = 55;
    private static final int LEFT_DOWN_BLACK_WHITE_X = 30;



    public static BufferedImage generateBufferedImage(ReversiExtraInfo gameExtraInfo, String blackUserDisplayName, String whiteUserDisplayName) {
        return generateBufferedImage(gameExtraInfo, blackUserDisplayName, whiteUserDisplayName, LocaleUtil.getDefault());
    }

    /**
     * Draws onto the Graphics2D from ReversiInitiate and returns the image from the same pair once
     * drawing is done.
     */
    public static BufferedImage generateBufferedImage(ReversiExtraInfo gameExtraInfo, String blackUserDisplayName, String whiteUserDisplayName, Locale locale) {
        try {
            int size = gameExtraInfo.getSize();
            Pair<BufferedImage, Graphics2D> pair = ReversiInitiate.initiateImage(gameExtraInfo.getColorEnum(), size);
            Graphics2D g2d = pair.getRight();
            List<List<Integer>> points = gameExtraInfo.getPoints();
            int blackCount = 0, whiteCount = 0;
            // Row index i sets the y pixel and column index j sets the x pixel; the piece totals
            // are counted in the same pass that draws the pieces.
            for (int i = 0; i < points.size(); i++) {
                for (int j = 0; j < points.get(i).size(); j++) {
                    int xPixel = buildRealPixel(j);
                    int yPixel = buildRealPixel(i);
                    Integer val = points.get(i).get(j);
                    if (val != 0) {
                        drawChessPiece(g2d, xPixel, yPixel, val == 1 ? BLACK_POINT : WHITE_POINT, PIECE_SIZE);
                        if (val == 1) {
                            blackCount++;
                        } else {
                            whiteCount++;
                        }
                    }
                }
            }
            int currentPlayer = gameExtraInfo.getCurrentPlayer();
            if (gameExtraInfo.isHintOn()) {
                // Each hint is an 8-pixel dot in the current player's colour; the pair's key is
                // the row and its value the column, matching the loop above.
                List<Pair<Integer, Integer>> availablePoints = gameExtraInfo.generateAllAvailablePoints();
                for (Pair<Integer, Integer> availablePoint : availablePoints) {
                    int xPixel = buildRealPixel(availablePoint.getValue());
                    int yPixel = buildRealPixel(availablePoint.getKey());
                    drawChessPiece(g2d, xPixel, yPixel, currentPlayer == 1 ? BLACK_POINT : WHITE_POINT, 8);
                }
            }
            // The arrow sits on the left, beside the black count, when the current player is 1,
            // and otherwise on the right, beside the white count.
            drawArrow(g2d, Color.RED, currentPlayer == 1, size);
            // Legend pieces are centred 50 and 20 pixels above the bottom edge, next to the names
            // drawn by drawDisplayName.
            drawChessPiece(g2d, LEFT_DOWN_BLACK_WHITE_X, ReversiInitiate.getImageHeight(size) - 50, BLACK_POINT, 22);
            drawChessPiece(g2d, LEFT_DOWN_BLACK_WHITE_X, ReversiInitiate.getImageHeight(size) - 20, WHITE_POINT, 22);
            drawDisplayName(g2d, blackUserDisplayName, whiteUserDisplayName, size, locale);
            drawCounts(g2d, blackCount, whiteCount, size);
            // Releases the graphics context; the image itself stays usable and is returned.
            g2d.dispose();
            return pair.getLeft();
        } catch (Exception e) {
            log.error("error occurs: ", e);
            throw new RuntimeException("error occurs: ", e);
        }
    }

    public static InputStream generateImage(ReversiExtraInfo gameExtraInfo, String blackUserDisplayName, String whiteUserDisplayName) {
        return generateImage(gameExtraInfo, blackUserDisplayName, whiteUserDisplayName, LocaleUtil.getDefault());
    }

    public static InputStream generateImage(ReversiExtraInfo gameExtraInfo, String blackUserDisplayName, String whiteUserDisplayName, Locale locale) {
        try {
            return convertBufferedImageToInputStream(generateBufferedImage(gameExtraInfo, blackUserDisplayName, whiteUserDisplayName, locale));
        } catch (Exception e) {
            log.error("error occurs: ", e);
            throw new RuntimeException("error occurs: ", e);
        }
    }

    /**
     * Gives the centre of a cell: index 0 maps to 50 + 0 + 25 = 75, and index 7 maps to 50 + 350 +
     * 25 = 425.
     */
    private static int buildRealPixel(int index) {
        return OFFSET + index * GRID_SIZE + GRID_SIZE / 2;
    }

    /**
     * For size 8 the image height is 590, so the names are drawn at y 543 and 573, just below the
     * legend pieces centred at 540 and 570.
     */
    private static void drawDisplayName(Graphics2D g2d, String blackUserDisplayName, String whiteUserDisplayName, int size, Locale locale) {
        g2d.setFont(FontFactory.getFont(locale));
        g2d.setColor(Color.BLACK);
        g2d.drawString(blackUserDisplayName, LEFT_DOWN_NAME_X, ReversiInitiate.getImageHeight(size) - 47);
        g2d.drawString(whiteUserDisplayName, LEFT_DOWN_NAME_X, ReversiInitiate.getImageHeight(size) - 17);
    }

    /**
     * Counts are drawn 90 pixels above the bottom edge; for size 8 that is y 500, with the white
     * marker at x 400 because the width is 500.
     */
    private static void drawCounts(Graphics2D g2d, int blackCount, int whiteCount, int size) {
        drawChessPiece(g2d, LEFT_DOWN_NAME_X, ReversiInitiate.getImageHeight(size) - 90, BLACK_POINT, 22);
        drawChessPiece(g2d, ReversiInitiate.getImageWidth(size) - 100, ReversiInitiate.getImageHeight(size) - 90, WHITE_POINT, 22);
        Stroke stroke = g2d.getStroke();
        Font font = new Font("Arial", Font.BOLD, 25);
        g2d.setFont(font);
        g2d.setColor(Color.BLACK);
        g2d.drawString("[ " +blackCount +" ]", LEFT_DOWN_NAME_X + 20, ReversiInitiate.getImageHeight(size) - 90 + 8);
        g2d.drawString("[ " +whiteCount +" ]", ReversiInitiate.getImageWidth(size) - 100 + 20, ReversiInitiate.getImageHeight(size) - 90 + 8);
        g2d.setStroke(stroke);
    }

    private static Font font;
    private static Font font2;

    static {
        // Loads a TrueType font from the classpath at 15 points and registers it; a failure is
        // thrown from the static initialiser, so the class fails to initialise.
        try {
            InputStream fontStream = new ClassPathResource("fonts/SIMYOU.TTF").getInputStream();
            font = Font.createFont(Font.TRUETYPE_FONT, fontStream).deriveFont(15f);
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            ge.registerFont(font);
        } catch (Exception e) {
            log.error("error occurs: ", e);
            throw new RuntimeException("wuzi image cant find");
        }
    }

    /**
     * The line runs from x 10 to 35 on the black side; for size 8 the white side offset is 500 -
     * 155 = 345, so it runs from 355 to 380, and two 5-pixel strokes form the head at the right
     * end.
     */
    private static void drawArrow(Graphics2D g2d, Color color, boolean isBlack, int size) {
        Stroke stroke = g2d.getStroke();
        g2d.setFont(font);
        g2d.setColor(color);
        int height = ReversiInitiate.getImageHeight(size) - 90;

        int xOffSet;
        if (isBlack) {
            xOffSet = 0;
        } else {
            xOffSet = ReversiInitiate.getImageWidth(size) - 155;
        }
        g2d.setStroke(new BasicStroke(3));

        int startX = xOffSet + 10;
        int startY = height;
        int endX = xOffSet + 35;
        int endY = height;
        g2d.drawLine(startX, startY, endX, endY);

        int arrowSize = 5;
        int arrowX1 = endX - arrowSize;
        int arrowY1 = startY - arrowSize;
        int arrowX2 = endX - arrowSize;
        int arrowY2 = startY + arrowSize;
        g2d.drawLine(endX, startY, arrowX1, arrowY1);
        g2d.drawLine(endX, startY, arrowX2, arrowY2);
        g2d.setStroke(stroke);
    }

    /**
     * Fills a circle centred on the given point; the half size uses integer division, so for size
     * 22 the top-left corner is offset by 11.
     */
    private static void drawChessPiece(Graphics2D g2d, int actualX, int actualY, Color color, int size) {
        g2d.setColor(color);
        Ellipse2D.Double circle = new Ellipse2D.Double(
                actualX - size / 2, actualY - size / 2,
                size, size
        );
        g2d.fill(circle);
    }


    /**
     * Encodes the image as PNG into a byte array and wraps it, so the stream needs no file or
     * network resource.
     */
    public static InputStream convertBufferedImageToInputStream(BufferedImage image) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(image, "png", os);
        return new ByteArrayInputStream(os.toByteArray());
    }
}
