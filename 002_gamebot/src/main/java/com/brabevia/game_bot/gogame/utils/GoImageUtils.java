/*
 * Renders a game state as a PNG board picture. generateImageBuffer takes a blank board, sized and
 * coloured from the GoExtraInfo, from GoInitiate. It paints each stone from the points grid and
 * marks the current position with a red dot. It then draws the turn markers and both display names
 * in the bottom band and disposes the Graphics2D. generateImage encodes that image into an
 * in-memory PNG stream.
 */
package com.brabevia.game_bot.gogame.utils;

import com.brabevia.game_bot.gogame.enums.ColorEnum;
import com.brabevia.game_bot.gogame.model.GoExtraInfo;
import com.brabevia.game_bot.gogame.model.PositionModel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public class GoImageUtils {
    private static final Logger log = LoggerFactory.getLogger(GoImageUtils.class);
    private static final int GRID_SIZE = 25;
    private static final int OFFSET = 50;
    private static final int PIECE_SIZE = 22;
    private static final int DOT_SIZE = 12;
    private static final int EMPHASIZE_SIZE = 8;
    private static final Color BLACK_POINT = new Color(40, 40, 40);
    private static final Color WHITE_POINT = new Color(250, 250, 250);
    private static final Color RED_POINT = new Color(250, 0, 0);
    private static Font font;

    static {
        try {
            InputStream fontStream = new ClassPathResource("fonts/SIMYOU.TTF").getInputStream();
            font = Font.createFont(Font.TRUETYPE_FONT, fontStream).deriveFont(15f);

            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            ge.registerFont(font);
        }catch (Exception e){
            log.error("error occurs: ", e);
            throw new RuntimeException("wuzi image cant find");
        }
    }


    public static InputStream generateImage(GoExtraInfo goExtraInfo,
            String blackUserDisplayName, String whiteUserDisplayName) throws Exception {
        return convertBufferedImageToInputStream(
                generateImageBuffer(goExtraInfo, blackUserDisplayName, whiteUserDisplayName));
    }

    public static BufferedImage generateImageBuffer(GoExtraInfo goExtraInfo,
            String blackUserDisplayName, String whiteUserDisplayName) {
        try {
            int borderSize = goExtraInfo.getSize();
            ColorEnum colorEnum = goExtraInfo.getColorEnum();
            Pair<BufferedImage, Graphics2D> pair = GoInitiate.initiateImage(colorEnum, borderSize);
            Graphics2D g2d = pair.getRight();

            // 绘制黑白棋子
            boolean blackNow = goExtraInfo.isBlackNow();
            PositionModel currentPosition = goExtraInfo.getCurrentPosition();
            List<List<Integer>> points = goExtraInfo.getPoints();
            // Rows of points are y and columns are x; each index maps to 50 + index * 25, so row
            // 2, column 3 lands at pixel (125, 100).
            for (int i=0; i < points.size(); i++) {
                for (int j=0; j < points.get(i).size(); j++) {
                    int xPixel = buildRealPixel(j);
                    int yPixel = buildRealPixel(i);
                    Integer val = points.get(i).get(j);
                    // Cell values: 0 is empty and skipped, 1 is black, and any other value is
                    // drawn white.
                    if (val == 0) {
                        continue;
                    }

                    drawChessPiece(g2d, xPixel, yPixel, val == 1 ? BLACK_POINT : WHITE_POINT,
                            currentPosition.isThisPosition(j, i), PIECE_SIZE);
                }
            }

            // 底部当前执子方指示
            drawChessPiece(g2d, 30, (borderSize - 1) * GRID_SIZE + 100 + 20, BLACK_POINT, blackNow, PIECE_SIZE);
            // Both turn markers sit at x 30 in the bottom band. For a 19-line board the black one
            // is at y 570 and this white one at y 600, below the separator at 550. The red dot
            // goes on the side whose turn it is.
            drawChessPiece(g2d, 30, (borderSize - 1) * GRID_SIZE + 100 + 50, WHITE_POINT, !blackNow, PIECE_SIZE);

            // 绘制名字
            drawDisplayName(g2d, blackUserDisplayName, whiteUserDisplayName, borderSize);
            // The Graphics2D obtained from GoInitiate is released here; the image itself stays
            // usable and is returned.
            g2d.dispose();
            return pair.getLeft();
        }catch (Exception e){
            log.error("error occurs: ", e);
            // Any drawing failure, such as a null argument, is logged and rethrown unchecked.
            throw new RuntimeException("error occurs: ", e);
        }
    }

    public static InputStream convertBufferedImageToInputStream(BufferedImage image) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The whole PNG is encoded into a byte array before the stream over it is returned.
        ImageIO.write(image, "png", os);
        return new ByteArrayInputStream(os.toByteArray());
    }

    private static void drawDisplayName(Graphics2D g2d, String blackUserDisplayName,
            String whiteUserDisplayName, int borderSize) {
        // Names are drawn at x 55, right of the turn markers, with baselines 3 and 4 pixels below
        // the marker centres so each name sits beside its stone.
        g2d.setFont(font);
        g2d.setColor(Color.BLACK);

        // 黑方
        g2d.drawString(blackUserDisplayName, 55, (borderSize - 1) * GRID_SIZE + 100 + 23);
        // 白方
        g2d.drawString(whiteUserDisplayName, 55, (borderSize - 1) * GRID_SIZE + 100 + 54);
    }

    /**
     * 绘制棋子
     */
    private static void drawChessPiece(Graphics2D g2d, int actualX, int actualY, Color color, boolean withDot, int size) {
        g2d.setColor(color);
        // Halving the size centres the circle on the point: a 22-pixel stone at (100, 100) spans
        // 89 to 111.
        Ellipse2D.Double circle = new Ellipse2D.Double(actualX - size / 2, actualY - size / 2, size, size);
        g2d.fill(circle);
        // 绘制红点
        if (withDot) {
            // The dot is painted after the stone, so the red 12-pixel mark shows on top of it.
            drawDot(g2d, actualX, actualY, RED_POINT, DOT_SIZE);
        }
    }

    private static void drawDot(Graphics2D g2d, int actualX, int actualY, Color color, int size) {
        g2d.setColor(color);
        Ellipse2D.Double circle2 = new Ellipse2D.Double(actualX - size / 2, actualY - size / 2, size, size);
        g2d.fill(circle2);
    }

    /**
     * 构建实际的像素
     */
    private static int buildRealPixel(int index) {
        return OFFSET + index * GRID_SIZE;
    }
}
