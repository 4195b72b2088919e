/*
 * Renders a game's table as a PNG. In CALL status it draws the three seats' hands, with showFront
 * false, on the left, bottom and right, plus the three extra cards across the top. In RUNNING
 * status it draws only the hands, shifted 60 pixels further toward the edges. It draws on the
 * image returned by getBackgroundImage, and any other status returns null.
 */
package com.brabevia.game_bot.doudizhu.utils;

import com.brabevia.game_bot.doudizhu.enums.DdzGameStatus;
import com.brabevia.game_bot.doudizhu.model.Card;
import com.brabevia.game_bot.doudizhu.model.DdzGameModel;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;

public class DdzImageUtil {

    private static final int pokerWith = 102;
    private static final int pokerHeight = 144;
    /**
     * Used as both the canvas width and height: the bottom row, the right column and the centered
     * cards are all placed from it.
     */
    private static final int targetPixel = 760;
    /**
     * Gap between a hand and the canvas edge in CALL status; the negative value used for RUNNING
     * pushes hands 50 pixels past the edge.
     */
    private static final int pokerAwayFromBottom = 10;
    private static final int pokerAwayFromBottom2 = -50;

    public static InputStream generate(DdzGameModel gameModel) throws Exception{
        DdzGameStatus status = gameModel.getStatus();
        BufferedImage backgroundImage = gameModel.getBackgroundImage();
        Graphics2D g2d = backgroundImage.createGraphics();
        if(status == DdzGameStatus.CALL){
            // 左边
            List<Card> cardsLeft = gameModel.getItems().get(0).getCards();
            drawPokerAtLeft(cardsLeft, g2d, false,  pokerAwayFromBottom);
            // 下边
            List<Card> cardsBottom = gameModel.getItems().get(1).getCards();
            drawPokerAtBottom(cardsBottom, g2d, false, targetPixel,  pokerAwayFromBottom);
            // 右边
            List<Card> cardsRight = gameModel.getItems().get(2).getCards();
            drawPokerAtRight(cardsRight, g2d, false, targetPixel, pokerAwayFromBottom);

            Card one = gameModel.getExtraModel().getOne();
            Card two = gameModel.getExtraModel().getTwo();
            Card three = gameModel.getExtraModel().getThree();
            drawThreeCards(one, two, three, g2d, targetPixel);
            g2d.dispose();
            return convertBufferedImageToInputStream(backgroundImage);
        }else if(status == DdzGameStatus.RUNNING){
            // 左边
            List<Card> cardsLeft = gameModel.getItems().get(0).getCards();
            drawPokerAtLeft(cardsLeft, g2d, false,  pokerAwayFromBottom2);
            // 下边
            List<Card> cardsBottom = gameModel.getItems().get(1).getCards();
            drawPokerAtBottom(cardsBottom, g2d, false, targetPixel,  pokerAwayFromBottom2);
            // 右边
            List<Card> cardsRight = gameModel.getItems().get(2).getCards();
            drawPokerAtRight(cardsRight, g2d, false, targetPixel, pokerAwayFromBottom2);
            g2d.dispose();
            return convertBufferedImageToInputStream(backgroundImage);
        }
        return null;
    }

    private static void drawThreeCards(Card one, Card two, Card three, Graphics2D g2d, int targetPixel) {
        // All three cards sit 20 pixels from the top, with the middle one centered and the other
        // two one card width plus 10 pixels to either side: with 760 and 102, x is 217, 329 and
        // 441.
        g2d.drawImage(one.getPokerImage(),targetPixel/2-pokerWith/2-10-pokerWith,20,pokerWith,pokerHeight,null);
        g2d.drawImage(two.getPokerImage(),targetPixel/2-pokerWith/2,20,pokerWith,pokerHeight,null);
        g2d.drawImage(three.getPokerImage(),targetPixel/2-pokerWith/2+10+pokerWith,20,pokerWith,pokerHeight,null);
    }

    private static void drawPokerAtRight(List<Card> pokerHands, Graphics2D g2d, boolean showFront, int targetPixel,int awayFromBottom) throws Exception{
        int parts = 4;
        // Each card after the first shows a quarter of its width, 102/4 = 25 pixels after integer
        // division, so the cards overlap.
        int showLeftPartWidth = pokerWith / parts;
        // With the CALL gap, x = 760 - 10 - 144 = 606, so the rotated cards end 10 pixels from the
        // right edge.
        int xOffset = targetPixel - awayFromBottom - pokerHeight;
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        for (int i = 0; i < pokerHands.size(); i++) {
            BufferedImage overlayImage = pokerHands.get(i).rotateImage90(false, showFront);
            // The first card goes lowest, at 50 + 25 × (n-1), and the last at y = 50, so each
            // later card covers part of the one below.
            int realYOffset = 50+showLeftPartWidth * (pokerHands.size()-i-1);
            g2d.drawImage(overlayImage, xOffset, realYOffset, pokerHeight, pokerWith, null);
        }
    }

    private static void drawPokerAtBottom(List<Card> pokerHands, Graphics2D g2d, boolean showFront, int targetPixel,int awayFromBottom) throws Exception {
        int parts = 4;
        int showLeftPartWidth = pokerWith / parts;
        // The row is 25 pixels per card plus three more quarters, so the last card shows in full:
        // 17 cards give 25×17 + 75 = 500.
        int length = showLeftPartWidth * pokerHands.size() + showLeftPartWidth * (parts - 1);
        // Centers the row: for 500 pixels, x starts at 380 - 250 = 130.
        int xOffset = targetPixel / 2 - length / 2;
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        for (int i = 0; i < pokerHands.size(); i++) {
            BufferedImage overlayImage = pokerHands.get(i).getPokerImage(showFront);
            int realXOffset = xOffset + showLeftPartWidth * i;
            // y = 760 - 10 - 144 = 606 in CALL status, and 760 + 50 - 144 = 666 in RUNNING.
            g2d.drawImage(overlayImage, realXOffset, targetPixel-awayFromBottom-pokerHeight, pokerWith, pokerHeight, null);
        }
    }

    private static void drawPokerAtLeft(List<Card> pokerHands, Graphics2D g2d, boolean showFront,  int awayFromBottom) throws Exception {
        int parts = 4;
        int showLeftPartWidth = pokerWith / parts;
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        for (int i = 0; i < pokerHands.size(); i++) {
            BufferedImage overlayImage = pokerHands.get(i).rotateImage90(true, showFront);
            int realYOffset = 50 + showLeftPartWidth * i;
            g2d.drawImage(overlayImage, awayFromBottom, realYOffset, pokerHeight, pokerWith, null);
        }
    }

    public static InputStream convertBufferedImageToInputStream(BufferedImage image) throws Exception{
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Encodes the whole image as PNG in memory and wraps the bytes for reading.
        ImageIO.write(image, "png", os);
        return new ByteArrayInputStream(os.toByteArray());
    }

}
