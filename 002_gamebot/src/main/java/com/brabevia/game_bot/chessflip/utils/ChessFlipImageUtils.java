/*
 * Draws a chess-flip board state as a PNG. generateBufferedImage takes a background and Graphics2D
 * from ChessFlipInitiate, then draws four things on it. These are the pieces on the grid, each
 * side's captured pieces in rows below the grid, the turn markers, the step mark text, and the two
 * display names. Pieces face down are plain discs, and pieces face up show their name from
 * ChessFlipExtraInfo.toChessName in the calligraphy font. Two TrueType fonts load from the
 * classpath once, when the class initialises. generateImage and generateInitImage then encode the
 * result into an in-memory PNG stream through convertBufferedImageToInputStream.
 */
package com.brabevia.game_bot.chessflip.utils;

import com.brabevia.game_bot.chessflip.models.ChessFlipExtraInfo;
import com.brabevia.game_bot.chessflip.models.ChessInfo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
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

public class ChessFlipImageUtils {

    private static final Logger log = LoggerFactory.getLogger(ChessFlipImageUtils.class);

    // 棋盘固定参数
    private static final int GRID_SIZE = 50; // 网格间距
    /**
     * The margin equals one grid step, so cell index 0 starts 50 pixels in from the edge.
     */
    private static final int OFFSET = GRID_SIZE; // 边距, 留出一些空白
    /**
     * A 40-pixel disc in a 50-pixel cell leaves 5 pixels free on each side.
     */
    private static final int PIECE_SIZE = 40; // 棋子直径
    /**
     * Diameter of the dot that marks whose turn it is on the turn markers.
     */
    private static final int DOT_SIZE = 12;

    private static final Color BLACK_POINT = new Color(52, 39, 22);
    private static final Color RED_POINT = new Color(255, 64, 72);
    private static final Color WHITE_POINT = new Color(250, 250, 250);
    /**
     * Fill colour for pieces that are still face down.
     */
    private static final Color UNFLIP_COLOR = new Color(241, 176, 96);

    private static final Color LINE_COLOR = new Color(150, 100, 60);
    /**
     * 35-point font used only for the name on a face-up piece.
     */
    private static final Font chineseFont;
    /**
     * 15-point font used for the players' display names.
     */
    private static final Font normalFont;

    static {
        // If either font fails to load, the RuntimeException thrown here surfaces as an
        // ExceptionInInitializerError, and the class cannot be used again in that JVM.
        try {
            InputStream fontStream = new ClassPathResource("fonts/SIMYOU.TTF").getInputStream(); // 字体路径
            normalFont = Font.createFont(Font.TRUETYPE_FONT, fontStream).deriveFont(15f); // 加载字体并设置大小
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            ge.registerFont(normalFont);

            InputStream fontStream2 = new ClassPathResource("fonts/SIMLI.TTF").getInputStream(); // 隶书字体路径
            chineseFont = Font.createFont(Font.TRUETYPE_FONT, fontStream2).deriveFont(35f); // 加载隶书字体并设置大小
            GraphicsEnvironment ge2 = GraphicsEnvironment.getLocalGraphicsEnvironment();
            ge2.registerFont(chineseFont);
        } catch (Exception e) {
            log.error("error occurs: ", e);
            throw new RuntimeException("wuzi image cant find");
        }
    }

    /**
     * 生成初始的空棋盘图片
     *
     * @return PNG图片的输入流
     */
    public static InputStream generateInitImage(String blackUserDisplayName, String whiteUserDisplayName) {
        // Draws the board from ChessFlipExtraInfo.empty(), so the result shows whatever that empty
        // state contains.
        return generateImage(ChessFlipExtraInfo.empty(), blackUserDisplayName, whiteUserDisplayName);
    }

    public static BufferedImage generateBufferedImage(ChessFlipExtraInfo gameExtraInfo, String blackUserDisplayName, String whiteUserDisplayName) {
        try {

            // The background and the graphics to draw on both come from ChessFlipInitiate, chosen
            // by the extra info's colour enum.
            Pair<BufferedImage, Graphics2D> pair = ChessFlipInitiate.initiateImage(gameExtraInfo.getColorEnum());
            Graphics2D g2d = pair.getRight();

            List<List<ChessInfo>> points = gameExtraInfo.getPoints();
            // Row index i sets the vertical position and column index j the horizontal one. Null
            // cells are empty squares and are skipped.
            for (int i = 0; i < points.size(); i++) {
                for (int j = 0; j < points.get(i).size(); j++) {
                    ChessInfo val = points.get(i).get(j);
                    if (val == null) {
                        continue;
                    }
                    int xPixel = buildRealPixel(j);
                    int yPixel = buildRealPixel(i);
                    drawChessPiece(g2d, xPixel, yPixel, val, PIECE_SIZE);
                }
            }

            for (int i = 0; i < gameExtraInfo.getBlackDies().size(); i++) {
                // Captured black pieces fill rows from grid row 5 downward, four per row, in
                // columns 0 to 3. For example, i = 5 gives row 6 and column 1, which is pixel
                // (125, 375).
                int yPixel = buildRealPixel(5 + i / 4);
                int xPixel = buildRealPixel(i % 4);

                ChessInfo val = gameExtraInfo.getBlackDies().get(i);
                drawChessPiece(g2d, xPixel, yPixel, val, PIECE_SIZE);

            }
            for (int i = 0; i < gameExtraInfo.getRedDies().size(); i++) {
                int yPixel = buildRealPixel(5 + i / 4);
                // Captured red pieces use columns 4 to 7 of the same rows. For example, i = 5
                // gives column 5 and row 6, which is pixel (325, 375).
                int xPixel = buildRealPixel(4 + i % 4);

                ChessInfo val = gameExtraInfo.getRedDies().get(i);
                drawChessPiece(g2d, xPixel, yPixel, val, PIECE_SIZE);
            }

            // 画轮到哪家的标注
            int currentPlayer = gameExtraInfo.getCurrentPlayer();
            // A positive currentPlayer puts the dot on the black marker, and a negative one puts
            // it on the red marker. A zero value leaves both markers undotted.
            drawChessPieceOld(g2d, 30, 570, BLACK_POINT, 20, currentPlayer > 0);
            drawChessPieceOld(g2d, 30, 595, RED_POINT, 20, currentPlayer < 0);

            // 记录走子过程的标识
            String stepMark = gameExtraInfo.getStepMark();
            // drawChessPiece restores the font it changes, so the step mark uses whatever font the
            // graphics held after ChessFlipInitiate.
            g2d.setColor(LINE_COLOR);
            g2d.drawString(stepMark, 210, 280);

            // 绘制用户昵称
            drawDisplayName(g2d, blackUserDisplayName, whiteUserDisplayName);

            // The graphics are released before the image is returned, so nothing may draw on this
            // Graphics2D afterwards.
            g2d.dispose();

            return pair.getLeft();
        } catch (Exception e) {
            // Any failure is logged and wrapped, so callers only ever see an unchecked exception.
            log.error("error occurs: ", e);
            throw new RuntimeException("error occurs: ", e);
        }
    }

    /**
     * 生成棋盘状态图片
     *
     * @return PNG图片的输入流
     */
    public static InputStream generateImage(ChessFlipExtraInfo gameExtraInfo, String blackUserDisplayName, String whiteUserDisplayName) {
        try {
            // Exceptions from generateBufferedImage arrive here already wrapped and are logged and
            // wrapped a second time.
            return convertBufferedImageToInputStream(generateBufferedImage(gameExtraInfo, blackUserDisplayName, whiteUserDisplayName));
        } catch (Exception e) {
            log.error("error occurs: ", e);
            throw new RuntimeException("error occurs: ", e);
        }
    }

    private static int buildRealPixel(int index) {
        // Returns the centre pixel of a cell. For example, index 0 gives 50 + 0 + 25 = 75, and
        // index 3 gives 50 + 150 + 25 = 225.
        return OFFSET + index * GRID_SIZE + GRID_SIZE / 2;
    }

    /**
     * The names sit at x = 55 with baselines 575 and 599, just right of the turn markers drawn at
     * x = 30. This leaves normalFont set on the graphics.
     */
    private static void drawDisplayName(Graphics2D g2d, String blackUserDisplayName, String whiteUserDisplayName) {
        g2d.setFont(normalFont);
        // 设置颜色
        g2d.setColor(Color.BLACK);

        // 绘制字符串
        g2d.drawString(blackUserDisplayName, 55, 575);
        g2d.drawString(whiteUserDisplayName, 55, 599);
    }

    /**
     * The stroke width stays at 3 after this call, and antialiasing, once turned on by a face-down
     * piece, stays on for everything drawn later.
     */
    private static void drawChessPiece(Graphics2D g2d, int actualX, int actualY, ChessInfo val, int size) {
        if (!val.isFlip()) {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setColor(UNFLIP_COLOR);
            // size / 2 is integer division, so a 40-pixel piece spans from 20 pixels left of the
            // centre to 20 pixels right of it.
            Ellipse2D.Double circle = new Ellipse2D.Double(actualX - size / 2, actualY - size / 2, size, size);
            g2d.fill(circle);

            // 绘制外边框颜色
            g2d.setColor(LINE_COLOR);
            g2d.setStroke(new BasicStroke(3));
            g2d.drawOval(actualX - size / 2, actualY - size / 2, size, size);
        } else {
            g2d.setColor(WHITE_POINT);
            Ellipse2D.Double circle = new Ellipse2D.Double(actualX - size / 2, actualY - size / 2, size, size);
            g2d.fill(circle);

            int value = val.getValue();
            // Only a positive value draws in black, so zero and negative values both draw in red.
            Color strColor = value > 0 ? BLACK_POINT : RED_POINT;
            g2d.setColor(strColor);
            g2d.setStroke(new BasicStroke(3));
            g2d.drawOval(actualX - size / 2, actualY - size / 2, size, size);

            String chessName = ChessFlipExtraInfo.toChessName(value);
            Font oldFont = g2d.getFont();
            g2d.setFont(chineseFont);
            // The offsets -17 and +12 shift the 35-point glyph's baseline so that the name sits
            // roughly centred in the disc.
            g2d.drawString(chessName, actualX - 17, actualY + 12);
            g2d.setFont(oldFont);
        }
    }

    /**
     * Draws the plain turn-marker discs. The optional dot is always LINE_COLOR and DOT_SIZE,
     * whatever the disc colour.
     */
    private static void drawChessPieceOld(Graphics2D g2d, int actualX, int actualY, Color color, int size, boolean withDot) {
        g2d.setColor(color);
        Ellipse2D.Double circle = new Ellipse2D.Double(actualX - size / 2, actualY - size / 2, size, size);
        g2d.fill(circle);
        if (withDot) {
            drawDot(g2d, actualX, actualY, LINE_COLOR, DOT_SIZE);
        }
    }

    private static void drawDot(Graphics2D g2d, int actualX, int actualY, Color color, int size) {
        g2d.setColor(color);
        Ellipse2D.Double circle = new Ellipse2D.Double(actualX - size / 2, actualY - size / 2, size, size);
        g2d.fill(circle);
    }

    // 将BufferedImage转为InputStream
    public static InputStream convertBufferedImageToInputStream(BufferedImage image) throws Exception {
        // 创建一个ByteArrayOutputStream来捕获输出流
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The whole PNG is encoded into memory first, so the returned stream holds a complete copy
        // of the image and needs no closing.
        ImageIO.write(image, "png", os);

        // 将ByteArrayOutputStream转换为InputStream
        return new ByteArrayInputStream(os.toByteArray());
    }
}
