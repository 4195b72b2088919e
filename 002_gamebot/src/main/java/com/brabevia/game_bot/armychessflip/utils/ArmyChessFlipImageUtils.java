/*
 * Draws a game state over the board background from ArmyChessFlipInitiate.initiateImage and can
 * encode the result as a PNG stream. generateImage and generateInitImage go through
 * generateBufferedImage. It places each non-null piece at a pixel position derived from its row
 * and column, marks whose turn it is, and draws a per-rank tally for both sides, the step mark and
 * the two display names. It then disposes the graphics. All helpers draw on one shared Graphics2D,
 * so they set the colour they need before drawing, and any stroke one sets stays in force for the
 * ones that follow. The two fonts are loaded once, when the class is initialised.
 */
package com.brabevia.game_bot.armychessflip.utils;

import com.brabevia.game_bot.armychessflip.models.ArmyChessFlipExtraInfo;
import com.brabevia.game_bot.armychessflip.models.ArmyChessInfo;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public class ArmyChessFlipImageUtils {
    private static final Logger log = LoggerFactory.getLogger(ArmyChessFlipImageUtils.class);
    /**
     * GRID_SIZE and OFFSET equal the base image's cell size and margin, so piece positions line up
     * with its grid lines.
     */
    private static final int GRID_SIZE = 50;
    private static final int OFFSET = 100;
    /**
     * drawChessPiece scales this by 0.8, which gives pieces 64 by 32 pixels.
     */
    private static final int PIECE_SIZE = 40;
    private static final int DOT_SIZE = 12;
    private static final Color BLACK_POINT = new Color(52, 39, 22);
    private static final Color RED_POINT = new Color(255, 64, 72);
    private static final Color WHITE_POINT = new Color(250, 250, 250);
    private static final Color UNFLIP_COLOR = new Color(241, 176, 96);
    private static final Color LINE_COLOR = new Color(150, 100, 60);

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

    /**
     * Single-character label for each rank value from 1 to 12, used for the tally columns; lookups
     * use the positive rank, so red pieces share the same labels.
     */
    private static Map<Integer, String> toChessNameMap = new HashMap<Integer, String>() {{
        put(1, "雷");
        put(2, "炸");
        put(3, "兵");
        put(4, "排");
        put(5, "连");
        put(6, "营");
        put(7, "团");
        put(8, "旅");
        put(9, "师");
        put(10, "军");
        put(11, "司");
        put(12, "旗");
    }};

    /**
     * How many pieces of each rank one side owns, 25 in all; it caps the outlined squares drawn in
     * the tally.
     */
    private static Map<Integer, Integer> toChessCountMap = new HashMap<Integer, Integer>() {{
        put(1, 3);
        put(2, 2);
        put(3, 3);
        put(4, 3);
        put(5, 3);
        put(6, 2);
        put(7, 2);
        put(8, 2);
        put(9, 2);
        put(10, 1);
        put(11, 1);
        put(12, 1);
    }};

    /**
     * Renders the state returned by ArmyChessFlipExtraInfo.empty() with the given names.
     */
    public static InputStream generateInitImage(String blackUserDisplayName, String whiteUserDisplayName) {
        return generateImage(ArmyChessFlipExtraInfo.empty(), blackUserDisplayName, whiteUserDisplayName);
    }

    /**
     * Any exception while drawing is logged and rethrown as a RuntimeException.
     */
    public static BufferedImage generateBufferedImage(ArmyChessFlipExtraInfo gameExtraInfo, String blackUserDisplayName, String whiteUserDisplayName) {
        try {
            // 1. 初始化基础画布
            Pair<BufferedImage, Graphics2D> pair = ArmyChessFlipInitiate.initiateImage();
            Graphics2D g2d = pair.getRight();
            // 2. 绘制棋子(如果存在)
            List<List<ArmyChessInfo>> points = gameExtraInfo.getPoints();
            // The outer index is the board row and the inner index the column; null entries are
            // empty points and are skipped.
            for (int i = 0; i < points.size(); i++) {
                for (int j = 0; j < points.get(i).size(); j++) {
                    ArmyChessInfo val = points.get(i).get(j);
                    if (val != null) {
                        int xPixel = buildRealPixelOfX(j);
                        int yPixel = buildRealPixelOfY(i);
                        drawChessPiece(g2d, xPixel, yPixel, val, PIECE_SIZE);
                    }
                }
            }
            // 3. 当前行棋方标识
            int currentPlayer = gameExtraInfo.getCurrentPlayer();
            // 3.1 在黑方位置绘制圆点
            drawChessPieceOld(g2d, 30, 875, BLACK_POINT, 20, currentPlayer > 0);
            // 3.2 在红方位置绘制圆点
            drawChessPieceOld(g2d, 30, 1000, RED_POINT, 20, currentPlayer < 0);

            // 3.3 绘制打印当前棋子状态
            drawCurrentChessStatus(g2d, gameExtraInfo);

            // 4. 绘制步数标记
            String stepMark = gameExtraInfo.getStepMark();
            g2d.setColor(LINE_COLOR);
            // Drawn with the font left by drawCurrentChessStatus, which is normalFont.
            g2d.drawString(stepMark, 530, 30);

            // 5.绘制姓名
            drawDisplayName(g2d, blackUserDisplayName, whiteUserDisplayName);
            // 6.释放资源
            g2d.dispose();
            return pair.getLeft();
        } catch (Exception e) {
            log.error("error occurs: ", e);
            throw new RuntimeException("error occurs: ", e);
        }
    }

    /**
     * Same as generateBufferedImage, but returns the PNG bytes as a stream; failures are wrapped
     * again in a RuntimeException.
     */
    public static InputStream generateImage(ArmyChessFlipExtraInfo gameExtraInfo, String blackUserDisplayName, String whiteUserDisplayName) {
        try {
            return convertBufferedImageToInputStream(generateBufferedImage(gameExtraInfo, blackUserDisplayName, whiteUserDisplayName));
        } catch (Exception e) {
            log.error("error occurs: ", e);
            throw new RuntimeException("error occurs: ", e);
        }
    }

    /**
     * Columns are 100 pixels apart, and subtracting 32, half the drawn piece width, centres the
     * piece on the line: column 0 gives 68, so a 64-wide piece spans 68 to 132 around x 100.
     */
    private static int buildRealPixelOfX(int index) {
        return OFFSET + index * GRID_SIZE * 2 - 32;
    }

    private static int buildRealPixelOfY(int index) {
        // The board has 13 drawn rows with an empty middle row at index 6, while pieces use 12
        // rows, so rows 6 and up move down one grid row past the gap.
        if (index >= 6) {
            index = index + 1;
        }
        // Row 0 gives 100 - 20 + 4 = 84, which centres the 32-high piece on y 100; row 6 becomes 7
        // and gives 434, centred on y 450.
        return OFFSET + index * GRID_SIZE - PIECE_SIZE / 2 + 4;
    }

    private static void drawDisplayName(Graphics2D g2d, String blackUserDisplayName, String whiteUserDisplayName) {
        // 设置字体
        g2d.setFont(normalFont);
        g2d.setColor(Color.BLACK);
        // 绘制字符串
        g2d.drawString(blackUserDisplayName, 55, 878);
        g2d.drawString(whiteUserDisplayName, 55, 1002);
    }


    /**
     * Groups the pieces by signed value, then for ranks 12 down to 1 draws a column 40 pixels
     * wide, with rank 12 at x 80 and rank 1 at x 520. Black ranks go in the upper band and red
     * ones, the negative values, in the lower band. Each column shows the rank label, one outlined
     * square per piece of that rank on the board (capped by toChessCountMap) and one filled square
     * per flipped piece, stacked upward 15 pixels apart.
     */
    private static void drawCurrentChessStatus(Graphics2D g2d, ArmyChessFlipExtraInfo gameExtraInfo) {
        List<List<ArmyChessInfo>> points = gameExtraInfo.getPoints();
        Map<Integer, List<ArmyChessInfo>> chessInfoMap = new HashMap<>();
        for (List<ArmyChessInfo> point : points) {
            for (ArmyChessInfo armyChessInfo : point) {
                if (armyChessInfo == null) {
                    // 忽略空值
                    continue;
                }
                // Positive and negative values land under different keys, which is how the two
                // sides are told apart below.
                if (!chessInfoMap.containsKey(armyChessInfo.getValue())) {
                    chessInfoMap.put(armyChessInfo.getValue(), new ArrayList<>());
                }
                chessInfoMap.get(armyChessInfo.getValue()).add(armyChessInfo);
            }
        }
        g2d.setFont(normalFont);
        g2d.setColor(Color.BLACK);
        for (int i = 12; i >= 1; i--) {
            Integer blackChessCount = toChessCountMap.get(i);
            List<ArmyChessInfo> blackArmyChessInfos = chessInfoMap.get(i);
            if (CollectionUtils.isEmpty(blackArmyChessInfos)) {
                blackChessCount = 0;
            } else {
                // Example: three black rank-3 pieces on the board give outlined squares at y 820,
                // 805 and 790; if one of them is flipped, the square at 820 is filled.
                blackChessCount = Math.min(blackChessCount, blackArmyChessInfos.size());
            }
            String shortName = toChessNameMap.get(i);
            g2d.setColor(BLACK_POINT);
            g2d.drawString(shortName, 55 + 25 + 40 * (12 - i), 850);
            for (int j = 1; j <= blackChessCount; j++) {
                g2d.drawRect(58 + 25 + 40 * (12 - i), 835 - j * 15, 8, 8);
            }
            if (CollectionUtils.isNotEmpty(blackArmyChessInfos)) {
                for (int l = 1; l <= blackArmyChessInfos.stream().filter(ArmyChessInfo::isFlip).count(); l++) {
                    g2d.fillRect(58 + 25 + 40 * (12 - i), 835 - l * 15, 8, 8);
                }
            }

            Integer redChessCount = toChessCountMap.get(i);
            List<ArmyChessInfo> redArmyChessInfos = chessInfoMap.get(-i);
            if (CollectionUtils.isEmpty(redArmyChessInfos)) {
                redChessCount = 0;
            } else {
                redChessCount = Math.min(redChessCount, redArmyChessInfos.size());
            }
            // The red label is drawn before the colour switches, so it still uses BLACK_POINT;
            // only the red squares use RED_POINT.
            g2d.drawString(shortName, 55 + 25 + 40 * (12 - i), 980);
            g2d.setColor(RED_POINT);
            for (int j = 1; j <= redChessCount; j++) {
                g2d.drawRect(58+25 + 40 * (12 - i), 965 - j * 15, 8, 8);
            }
            if (CollectionUtils.isNotEmpty(redArmyChessInfos)) {
                for (int l = 1; l <= redArmyChessInfos.stream().filter(ArmyChessInfo::isFlip).count(); l++) {
                    g2d.fillRect(58 + 25 + 40 * (12 - i), 965 - l * 15, 8, 8);
                }
            }

        }
    }

    /**
     * 绘制指定位置的军棋棋子
     * @param val 棋子信息
     * @param size 基准尺寸(实际绘制为其0.8倍高、1.6倍宽的长方形)
     */
    private static void drawChessPiece(Graphics2D g2d, int actualX, int actualY, ArmyChessInfo val, int size) {

        // 40 becomes 32, so pieces are drawn 64 wide and 32 high, with their top-left corner at
        // (actualX, actualY).
        size = (int) (size*0.8);
        // 判断是否翻转
        if (!val.isFlip()) {
            // 未翻转
            // 启用抗锯齿
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // 绘制底色
            g2d.setColor(UNFLIP_COLOR);
            g2d.fillRect(actualX, actualY, size*2, size);
            g2d.setColor(LINE_COLOR);
            // The 3-pixel stroke set in either branch stays on the shared graphics, so later
            // outlines such as the tally squares are drawn with it too.
            g2d.setStroke(new BasicStroke(3));
            g2d.drawRect(actualX, actualY, size*2, size);
        } else {
            // 已翻转

            g2d.setColor(WHITE_POINT);
            g2d.fillRect(actualX, actualY, size*2, size);

            int value = val.getValue();
            // 判断颜色
            Color strColor = value > 0 ? BLACK_POINT : RED_POINT;
            g2d.setColor(strColor);
            g2d.setStroke(new BasicStroke(3));
            g2d.drawRect(actualX, actualY, size*2, size);

            String chessName = ArmyChessFlipExtraInfo.toChessName(value);
            Font oldFont = g2d.getFont();
            // 设置字体
            g2d.setFont(chineseFont);
            // 绘制字符串
            g2d.drawString(chessName, actualX + 3, actualY + PIECE_SIZE / 2 + 6);

            // Restores the caller's font so the larger piece font does not carry over to later
            // text.
            g2d.setFont(oldFont);

        }

    }


    /**
     * Fills a circle of diameter size centred on (actualX, actualY), then optionally a smaller
     * LINE_COLOR dot at the same centre to mark the side to move.
     */
    private static void drawChessPieceOld(Graphics2D g2d, int actualX, int actualY, Color color, int size, boolean withDot) {
        g2d.setColor(color);
        Ellipse2D.Double circle = new Ellipse2D.Double(
                actualX - size/2,
                actualY - size/2,
                size,
                size
        );
        g2d.fill(circle);
        if (withDot) {
            drawDot(g2d, actualX, actualY, LINE_COLOR, DOT_SIZE);
        }
    }

    private static void drawDot(Graphics2D g2d, int actualX, int actualY, Color color, int size) {
        g2d.setColor(color);
        Ellipse2D.Double circle2 = new Ellipse2D.Double(
                actualX - size/2,
                actualY - size/2,
                size,
                size
        );
        g2d.fill(circle2);
    }

    /**
     * Encodes the whole image as PNG in memory and returns a stream over those bytes; ImageIO
     * errors propagate to the caller.
     */
    public static InputStream convertBufferedImageToInputStream(BufferedImage image) throws Exception {

        // 1. 创建ByteArrayOutputStream作为目标
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // 2. 将BufferedImage写入OutputStream（指定图片格式，如PNG）
        ImageIO.write(image, "png", os);

        // 3. 将OutputStream转换为InputStream
        return new ByteArrayInputStream(os.toByteArray());
    }

}
