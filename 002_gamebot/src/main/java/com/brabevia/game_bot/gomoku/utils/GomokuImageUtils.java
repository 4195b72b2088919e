/*
 * Renders gomoku board pictures as PNG streams. Each public generate method asks GomokuInitiate
 * for a fresh background and an open Graphics2D, then draws stones, markers, legend stones and
 * player names on it. It then disposes the context and encodes the image. The drawing order
 * matters because later shapes paint over earlier ones; sequence numbers, for example, must come
 * after the stones they sit on. Board indices become pixels through buildRealPixel, whose offset
 * and spacing must match the grid GomokuInitiate draws. The remaining helpers read classpath
 * resources into byte arrays.
 */
package com.brabevia.game_bot.gomoku.utils;

import com.brabevia.game_bot.font.FontFactory;
import com.brabevia.game_bot.gomoku.enums.ColorEnum;
import com.brabevia.game_bot.gomoku.enums.ModeEnum;
import com.brabevia.game_bot.gomoku.models.GameExtraInfo;
import com.brabevia.game_bot.gomoku.models.PositionModel;
import com.brabevia.game_bot.gomoku.models.PositionV2Model;
import com.brabevia.game_bot.i18n.LanCode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GomokuImageUtils {

    private static final Logger log = LoggerFactory.getLogger(GomokuImageUtils.class);

    ///// 横着为x，竖着为y
    private static final int GRID_SIZE = 25;
    /**
     * OFFSET and GRID_SIZE repeat GomokuInitiate.MARGIN_SIZE and CELL_SIZE; if either pair drifts
     * apart, stones no longer land on grid intersections.
     */
    private static final int OFFSET = 50;
    /**
     * These sizes are diameters in pixels, and shapes are centred by subtracting size / 2, so 22
     * gives a stone reaching 11 pixels to each side of its point.
     */
    private static final int PIECE_SIZE = 22;
    private static final int NUM_SIZE = 10;
    private static final int DOT_SIZE = 12;
    private static final int EMPHASIZE_SIZE = 8;

    /**
     * Names start at x 55, to the right of the legend stones centred at x 30.
     */
    private static final int LEFT_DOWN_NAME_X = 55;
    private static final int LEFT_DOWN_BLACK_WHITE_X = 30;


    private static final Color BLACK_POINT = new Color(40, 40, 40);
    private static final Color WHITE_POINT = new Color(250, 250, 250);
    private static final Color RED_POINT = new Color(250, 0, 0);

    /**
     * Convenience overload using GomokuInitiate.DEFAULT_SIZE; that field is not final, so its
     * value is read at call time.
     */
    public static InputStream generateInitImage(String blackUserDisplayName, String whiteUserDisplayName,
                                                ColorEnum colorEnum, Locale locale) {
        return generateInitImage(blackUserDisplayName, whiteUserDisplayName, colorEnum, GomokuInitiate.DEFAULT_SIZE, locale);
    }

    /**
     * Draws an empty board with legend stones and names; here the black legend stone always
     * carries the red dot and the white one never does. Any exception is logged and rethrown
     * wrapped in a RuntimeException, so callers only see unchecked failures.
     */
    public static InputStream generateInitImage(String blackUserDisplayName, String whiteUserDisplayName,
                                                ColorEnum colorEnum,
                                                int size,
                                                Locale locale) {
        try {
            // The returned Graphics2D is still open and is owned here; it must be disposed before
            // the image is encoded.
            Pair<BufferedImage, Graphics2D> pair = GomokuInitiate.initiateImage(colorEnum, size);
            Graphics2D g2d = pair.getRight();

            // 最下角黑白两个子
            drawChessPiece(g2d, LEFT_DOWN_BLACK_WHITE_X, GomokuInitiate.calculateSepLineY(size) + 20, BLACK_POINT,
                    true, PIECE_SIZE);
            // Legend stones sit 20 and 50 pixels below the separator line; for size 15 the
            // separator is at y 460, giving stones at 480 and 510 beside names at 483 and 514.
            drawChessPiece(g2d, LEFT_DOWN_BLACK_WHITE_X, GomokuInitiate.calculateSepLineY(size) + 50, WHITE_POINT,
                    false, PIECE_SIZE);

            drawDisplayName(g2d, blackUserDisplayName, whiteUserDisplayName, size, locale);

            // 释放资源
            g2d.dispose();

            return convertBufferedImageToInputStream(pair.getLeft());
        } catch (Exception e) {
            GomokuImageUtils.log.error("error occurs: ", e);
            throw new RuntimeException("error occurs: ", e);
        }
    }

    /**
     * Convenience overload using GomokuInitiate.DEFAULT_SIZE.
     */
    public static InputStream generateImage(GameExtraInfo gameExtraInfo, String blackUserDisplayName, String whiteUserDisplayName,
                                            ModeEnum mode,
                                            Locale locale) {
        return generateImage(gameExtraInfo, blackUserDisplayName, whiteUserDisplayName, mode, GomokuInitiate.DEFAULT_SIZE, locale);
    }

    /**
     * Draws the stones, the legend stones, the optional forbidden crosses, the optional sequence
     * numbers and finally the names, in that order, on a board coloured from gameExtraInfo.
     */
    public static InputStream generateImage(GameExtraInfo gameExtraInfo, String blackUserDisplayName, String whiteUserDisplayName,
                                            ModeEnum mode,
                                            int size,
                                            Locale locale) {
        try {
            Pair<BufferedImage, Graphics2D> pair = GomokuInitiate.initiateImage(gameExtraInfo.getColorEnum(), size);
            Graphics2D g2d = pair.getRight();

            // blackNow chooses which side gets the red dot: when true, the final black stone and
            // the black legend stone are marked; when false, the white ones are.
            boolean blackNow = gameExtraInfo.isBlackNow();

            // 绘制黑棋
            List<PositionModel> positionModels = gameExtraInfo.toPositions(true);
            for (int i = 0; i < positionModels.size(); i++) {
                PositionModel positionModel = positionModels.get(i);
                // Indices are 1-based: index 1 maps to pixel 50, and index 8 maps to 50 + 7 * 25 =
                // 225.
                int xPixel = buildRealPixel(positionModel.getX());
                int yPixel = buildRealPixel(positionModel.getY());
                // Only the final element of the list can carry the dot; an empty list draws
                // nothing.
                if (i == positionModels.size() - 1) {
                    drawChessPiece(g2d, xPixel, yPixel, BLACK_POINT,
                            blackNow, PIECE_SIZE);
                } else {
                    drawChessPiece(g2d, xPixel, yPixel, BLACK_POINT,
                            false, PIECE_SIZE);
                }
            }

            // 绘制白棋
            positionModels = gameExtraInfo.toPositions(false);
            for (int i = 0; i < positionModels.size(); i++) {
                PositionModel positionModel = positionModels.get(i);
                int xPixel = buildRealPixel(positionModel.getX());
                int yPixel = buildRealPixel(positionModel.getY());
                // Mirrors the black loop, with the dot condition inverted.
                if (i == positionModels.size() - 1) {
                    drawChessPiece(g2d, xPixel, yPixel, WHITE_POINT,
                            !blackNow, PIECE_SIZE);
                } else {
                    drawChessPiece(g2d, xPixel, yPixel, WHITE_POINT,
                            false, PIECE_SIZE);
                }
            }

            // 最下角黑白两个子
            drawChessPiece(g2d, LEFT_DOWN_BLACK_WHITE_X, GomokuInitiate.calculateSepLineY(size) + 20, BLACK_POINT,
                    blackNow, PIECE_SIZE);
            drawChessPiece(g2d, LEFT_DOWN_BLACK_WHITE_X, GomokuInitiate.calculateSepLineY(size) + 50, WHITE_POINT,
                    !blackNow, PIECE_SIZE);

            // 若是白棋走下一步则绘制禁手
            if (!blackNow && mode == ModeEnum.FORBID) {
                List<PositionModel> allForbiddenPoints = gameExtraInfo.getAllForbiddenPoints();
                for (PositionModel forbiddenPoint : allForbiddenPoints) {
                    int realPixelX = buildRealPixel(forbiddenPoint.getX());
                    int realPixelY = buildRealPixel(forbiddenPoint.getY());
                    drawForbiddenPoint(g2d, realPixelX, realPixelY, RED_POINT);

                    // The legend is painted at a fixed spot, so it appears only when the list is
                    // non-empty, and repeated calls paint the same pixels.
                    drawFrobiddenMark(g2d, size, locale);
                }
            }

            // 在所有落子下面绘制seq
            if (gameExtraInfo.isShowNum()) {
                // Numbers are written over stones that are already drawn, so this block must stay
                // after both stone loops.
                List<PositionV2Model> positions = gameExtraInfo.toOrderPositions();
                if (positions.size() > 1) {
                    // The loop stops before the last entry, so the final stone in the order gets
                    // no number, and a list of zero or one entries produces no numbers at all.
                    for (int i = 0; i < (positions.size() - 1); i++) {
                        PositionV2Model positionV2Model = positions.get(i);
                        int xPixel = buildRealPixel(positionV2Model.getX());
                        int yPixel = buildRealPixel(positionV2Model.getY());
                        // i is 0-based, so labels start at 1; the third entry is labelled "3".
                        int chessNum = i + 1;
                        // Uses the opposite colour for contrast: white digits on black stones,
                        // black digits on white stones.
                        Color color = positionV2Model.isBlack() ? WHITE_POINT : BLACK_POINT;

                        drawChessPieceNum(g2d, xPixel, yPixel, chessNum, color);
                    }
                }
            }

            // Names are drawn last; drawChessPieceNum leaves a small Arial font on the context,
            // which drawDisplayName replaces with the locale font.
            drawDisplayName(g2d, blackUserDisplayName, whiteUserDisplayName, size, locale);

            // 释放资源
            g2d.dispose();

            return convertBufferedImageToInputStream(pair.getLeft());
        } catch (Exception e) {
            log.error("error occurs: ", e);
            throw new RuntimeException("error occurs: ", e);
        }
    }

    /**
     * Convenience overload using GomokuInitiate.DEFAULT_SIZE.
     */
    public static InputStream generateImageForStart(GameExtraInfo gameExtraInfo, String blackUserDisplayName,
                                                    String whiteUserDisplayName,
                                                    Locale locale) {
        return generateImageForStart(gameExtraInfo, blackUserDisplayName, whiteUserDisplayName, GomokuInitiate.DEFAULT_SIZE, locale);
    }

    /**
     * Same stone, legend, number and name drawing as generateImage, but with no forbidden crosses.
     * Instead, it marks candidate points when the board holds only one black stone, or one black
     * and one white stone.
     */
    public static InputStream generateImageForStart(GameExtraInfo gameExtraInfo, String blackUserDisplayName,
                                                    String whiteUserDisplayName,
                                                    int size,
                                                    Locale locale) {
        try {
            Pair<BufferedImage, Graphics2D> pair = GomokuInitiate.initiateImage(gameExtraInfo.getColorEnum(), size);
            Graphics2D g2d = pair.getRight();

            boolean blackNow = gameExtraInfo.isBlackNow();

            // 绘制黑棋
            List<PositionModel> positionModels = gameExtraInfo.toPositions(true);
            for (int i = 0; i < positionModels.size(); i++) {
                PositionModel positionModel = positionModels.get(i);
                int xPixel = buildRealPixel(positionModel.getX());
                int yPixel = buildRealPixel(positionModel.getY());
                if (i == positionModels.size() - 1) {
                    drawChessPiece(g2d, xPixel, yPixel, BLACK_POINT,
                            blackNow, PIECE_SIZE);
                } else {
                    drawChessPiece(g2d, xPixel, yPixel, BLACK_POINT,
                            false, PIECE_SIZE);
                }
            }

            // 绘制白棋
            positionModels = gameExtraInfo.toPositions(false);
            for (int i = 0; i < positionModels.size(); i++) {
                PositionModel positionModel = positionModels.get(i);
                int xPixel = buildRealPixel(positionModel.getX());
                int yPixel = buildRealPixel(positionModel.getY());
                if (i == positionModels.size() - 1) {
                    drawChessPiece(g2d, xPixel, yPixel, WHITE_POINT,
                            !blackNow, PIECE_SIZE);
                } else {
                    drawChessPiece(g2d, xPixel, yPixel, WHITE_POINT,
                            false, PIECE_SIZE);
                }
            }

            // 开局阶段标注可落子点
            if (gameExtraInfo.hasOneBlack()) {
                // With one black stone, each toAroundH8Positions point gets an 8-pixel white dot;
                // with one of each colour, the toAroundH8_2Positions points get black dots. If
                // neither check holds, no dots and no legend mark are drawn. The dot colour passed
                // to drawMark matches the board dots.
                gameExtraInfo.toAroundH8Positions()
                        .forEach(position -> {
                            drawDot(g2d, buildRealPixel(position.getX()), buildRealPixel(position.getY()), WHITE_POINT, EMPHASIZE_SIZE);
                        });

                // Adds the localized label and a sample dot just above the separator line.
                drawMark(g2d, WHITE_POINT, size, locale);
            } else if (gameExtraInfo.hasOneBlackAndOneWhite()) {
                gameExtraInfo.toAroundH8_2Positions()
                        .forEach(position -> {
                            drawDot(g2d, buildRealPixel(position.getX()), buildRealPixel(position.getY()), BLACK_POINT, EMPHASIZE_SIZE);
                        });

                drawMark(g2d, BLACK_POINT, size, locale);
            }

            // 最下角黑白两个子
            drawChessPiece(g2d, LEFT_DOWN_BLACK_WHITE_X, GomokuInitiate.calculateSepLineY(size) + 20, BLACK_POINT,
                    blackNow, PIECE_SIZE);
            // The legend stones are drawn after the candidate dots and follow the same blackNow
            // rule as generateImage.
            drawChessPiece(g2d, LEFT_DOWN_BLACK_WHITE_X, GomokuInitiate.calculateSepLineY(size) + 50, WHITE_POINT,
                    !blackNow, PIECE_SIZE);

            // 在所有落子下面绘制seq
            if (gameExtraInfo.isShowNum()) {
                List<PositionV2Model> positions = gameExtraInfo.toOrderPositions();
                if (positions.size() > 1) {
                    // Same numbering rule as generateImage: the last entry is left unnumbered.
                    for (int i = 0; i < (positions.size() - 1); i++) {
                        PositionV2Model positionV2Model = positions.get(i);
                        int xPixel = buildRealPixel(positionV2Model.getX());
                        int yPixel = buildRealPixel(positionV2Model.getY());
                        int chessNum = i + 1;
                        Color color = positionV2Model.isBlack() ? WHITE_POINT : BLACK_POINT;

                        drawChessPieceNum(g2d, xPixel, yPixel, chessNum, color);
                    }
                }
            }

            drawDisplayName(g2d, blackUserDisplayName, whiteUserDisplayName, size, locale);

            // 释放资源
            g2d.dispose();

            return convertBufferedImageToInputStream(pair.getLeft());
        } catch (Exception e) {
            log.error("error occurs: ", e);
            throw new RuntimeException("error occurs: ", e);
        }
    }

    /**
     * Manual check: loads a board image from local disk, draws one stone of each colour plus the
     * legend stones, and writes a JPEG copy. An IOException is printed rather than thrown.
     */
    public static void main(String[] args) {
        try {
            // 加载棋盘图片
            BufferedImage boardImage = ImageIO.read(new File("D:\\IDEA_workspace\\telegram_game_bot\\src\\test\\resources\\gomoku\\wuzi.jpg"));

            Graphics2D g2d = boardImage.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // 绘制黑棋
            drawChessPiece(g2d, buildRealPixel(3), buildRealPixel(3), BLACK_POINT,
                    true, PIECE_SIZE);

            // 绘制白棋
            drawChessPiece(g2d, buildRealPixel(7), buildRealPixel(7), WHITE_POINT,
                    false, PIECE_SIZE);

            // 最下角黑白两个子
            drawChessPiece(g2d, LEFT_DOWN_BLACK_WHITE_X, GomokuInitiate.calculateSepLineY(GomokuInitiate.DEFAULT_SIZE) + 20, BLACK_POINT,
                    false, PIECE_SIZE);
            drawChessPiece(g2d, LEFT_DOWN_BLACK_WHITE_X, GomokuInitiate.calculateSepLineY(GomokuInitiate.DEFAULT_SIZE) + 50, WHITE_POINT,
                    true, PIECE_SIZE);

            // 释放资源
            g2d.dispose();

            // 保存绘制后的图片
            ImageIO.write(boardImage, "jpg", new File("D:\\IDEA_workspace\\telegram_game_bot\\src\\test\\resources\\gomoku\\wuzi_new.jpg"));
            System.out.println("图片已保存！");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a 1-based board index to a pixel centre: index 15 gives 50 + 14 * 25 = 400, the
     * last grid line for the default size.
     */
    private static int buildRealPixel(int index) {
        return OFFSET + (index - 1) * GRID_SIZE;
    }

    /**
     * Sets the locale font on the context so the names render with it; baselines at separator + 23
     * and + 54 put the text level with the legend stones centred at + 20 and + 50.
     */
    private static void drawDisplayName(Graphics2D g2d, String blackUserDisplayName, String whiteUserDisplayName, int size, Locale locale) {
        g2d.setFont(FontFactory.getFont(locale));
        g2d.setColor(Color.BLACK);
        // 黑方用户名
        g2d.drawString(blackUserDisplayName, LEFT_DOWN_NAME_X, GomokuInitiate.calculateSepLineY(size) + 23);
        // 白方用户名
        g2d.drawString(whiteUserDisplayName, LEFT_DOWN_NAME_X, GomokuInitiate.calculateSepLineY(size) + 54);
    }

    /**
     * Draws the localized forbidden-point label with its baseline at separator - 6, and a sample
     * red cross centred at (30, separator - 12); for size 15 that is y 454 and 448.
     */
    private static void drawFrobiddenMark(Graphics2D g2d, int size, Locale locale) {
        g2d.setFont(FontFactory.getFont(locale));
        g2d.setColor(Color.BLACK);
        // 标注黑方禁手点
        g2d.drawString(LanCode.BLACK_FORBIDDEN_POINT.stringify(locale), LEFT_DOWN_NAME_X, GomokuInitiate.calculateSepLineY(size) - 6);
        drawForbiddenPoint(g2d, 30, GomokuInitiate.calculateSepLineY(size) - 12, RED_POINT);
    }

    /**
     * Same layout as drawFrobiddenMark, but the sample marker is a dot in the given colour.
     */
    private static void drawMark(Graphics2D g2d, Color color, int size, Locale locale) {
        g2d.setFont(FontFactory.getFont(locale));
        g2d.setColor(Color.BLACK);
        // 标注可落子点
        g2d.drawString(LanCode.VALID_MOVE_POINT.stringify(locale), LEFT_DOWN_NAME_X, GomokuInitiate.calculateSepLineY(size) - 6);
        drawDot(g2d, 30, GomokuInitiate.calculateSepLineY(size) - 12, color, EMPHASIZE_SIZE);
    }

    /**
     * @param xPixel 绝对像素值
     * @param yPixel 绝对像素值
     */
    private static void drawChessPiece(Graphics2D g2d, int xPixel, int yPixel, Color color, boolean withDot, int size) {
        g2d.setColor(color);
        Ellipse2D.Double circle = new Ellipse2D.Double(xPixel - size / 2, yPixel - size / 2, size, size);
        g2d.fill(circle);

        // 如果是最后一手，绘制红点
        if (withDot) {
            drawDot(g2d, xPixel, yPixel, RED_POINT, DOT_SIZE);
        }
    }

    /**
     * Shifts the text left by 3 pixels per digit so it stays centred: 7 starts at x - 3, 12 at x -
     * 6 and 123 at x - 9, all with baseline y + 3. Numbers of 1000 or more are not drawn.
     */
    private static void drawChessPieceNum(Graphics2D g2d, int xPixel, int yPixel, int chessNum, Color color) {
        g2d.setColor(color);

        // Replaces the context's current font, so any later text must set its own font.
        Font font = new Font("Arial", Font.PLAIN, NUM_SIZE);
        g2d.setFont(font);

        if (chessNum < 10) {
            g2d.drawString(String.valueOf(chessNum), xPixel - 3, yPixel + 3);
        } else if (chessNum < 100) {
            g2d.drawString(String.valueOf(chessNum), xPixel - 6, yPixel + 3);
        } else if (chessNum < 1000) {
            g2d.drawString(String.valueOf(chessNum), xPixel - 9, yPixel + 3);
        }
    }

    /**
     * Fills a circle of the given diameter centred on the pixel; with size 8 it spans 4 pixels
     * each way.
     */
    private static void drawDot(Graphics2D g2d, int xPixel, int yPixel, Color color, int size) {
        g2d.setColor(color);
        Ellipse2D.Double circle = new Ellipse2D.Double(xPixel - size / 2, yPixel - size / 2, size, size);
        g2d.fill(circle);
    }

    /**
     * Draws a 10-pixel X from two diagonals through the point, using a 2-pixel stroke that stays
     * set on the context afterwards.
     */
    private static void drawForbiddenPoint(Graphics2D g2d, int xPixel, int yPixel, Color color) {
        g2d.setColor(color);
        g2d.setStroke(new BasicStroke(2));
        int size = 10;
        g2d.drawLine(xPixel - size / 2, yPixel - size / 2,
                xPixel + size / 2, yPixel + size / 2);
        g2d.drawLine(xPixel + size / 2, yPixel - size / 2,
                xPixel - size / 2, yPixel + size / 2);
    }

    /**
     * Encodes the whole image as PNG into memory, which keeps the alpha channel of the ARGB image,
     * and returns a stream over those bytes.
     */
    public static InputStream convertBufferedImageToInputStream(BufferedImage image) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(image, "png", os);
        return new ByteArrayInputStream(os.toByteArray());
    }

    /**
     * Looks the path up through the class loader; a missing resource becomes an IOException naming
     * the path, and try-with-resources closes the stream.
     */
    public static byte[] getFileAsByteArray(String resourcePath) throws IOException {
        ClassLoader classLoader = GomokuImageUtils.class.getClassLoader();
        try (InputStream inputStream = classLoader.getResourceAsStream(resourcePath)) {
            if (inputStream == null) {
                throw new IOException("Resource not found: " + resourcePath);
            }
            return toByteArray(inputStream);
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only bytesRead bytes so that short
     * reads are kept exact.
     */
    private static byte[] toByteArray(InputStream inputStream) throws IOException {
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] data = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, bytesRead);
            }
            return buffer.toByteArray();
        }
    }


}
