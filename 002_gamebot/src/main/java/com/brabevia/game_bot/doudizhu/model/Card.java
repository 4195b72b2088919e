package com.brabevia.game_bot.doudizhu.model;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import lombok.Data;

/**
 * 一张牌: value is one of the rank names of {@link Cards}, type its suit (or SMALL/BIG for the jokers).
 * Kept as JSON in the hands and the bottom cards; its images are read from doudizhu/poker/.
 */
@Data
public class Card implements Comparable<Card> {
    private String value;
    private String type;

    public static Card of(String value, String type) {
        Card card = new Card();
        card.setValue(value);
        card.setType(type);
        return card;
    }

    public Card copy() {
        return of(value, type);
    }

    /**
     * By rank first (3 lowest, then 2 above A, the jokers on top), then by suit.
     */
    @Override
    public int compareTo(Card other) {
        // Rank decides first, and suit only breaks ties between equal ranks.
        int byValue = Integer.compare(Cards.getValueIndex(value), Cards.getValueIndex(other.value));
        return byValue != 0 ? byValue : Integer.compare(Cards.getTypeIndex(type), Cards.getTypeIndex(other.type));
    }

    public String toDisplay() {
        // A joker whose type is anything but BIG is shown as 小王.
        if (Cards.JOKER.equals(value)) {
            return Cards.BIG.equals(type) ? "大王" : "小王";
        }
        // Every other card shows its suit icon followed by the rank name as stored.
        return Cards.typeToIcon(type) + value;
    }

    /**
     * 牌面图片.
     */
    public BufferedImage getPokerImage() {
        return getPokerImage(true);
    }

    /**
     * The face of this card, or the common card back when showFront is false.
     */
    public BufferedImage getPokerImage(boolean showFront) {
        // The file name is value, an underscore, then type: value V and type T read
        // /doudizhu/poker/V_T.png.
        String path = showFront ? "/doudizhu/poker/" + value + "_" + type + ".png" : "/doudizhu/poker/back.png";
        try (InputStream is = getClass().getResourceAsStream(path)) {
            // getResourceAsStream gives null for a missing file, and ImageIO.read rejects a null
            // stream with IllegalArgumentException rather than IllegalStateException.
            return ImageIO.read(is);
        } catch (IOException e) {
            throw new IllegalStateException("can not read " + path, e);
        }
    }

    /**
     * The card image turned a quarter: counter-clockwise when left, clockwise otherwise.
     */
    public BufferedImage rotateImage90(boolean left, boolean showFront) {
        BufferedImage image = getPokerImage(showFront);
        int width = image.getWidth();
        int height = image.getHeight();
        // Width and height swap after a quarter turn. ARGB keeps the transparent corners.
        BufferedImage rotated = new BufferedImage(height, width, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = rotated.createGraphics();
        // The translate comes first so the turned image lands inside the canvas. For a 100x150
        // card, a left turn maps (x,y) to (y,100-x) and a right turn maps it to (150-y,x).
        g2d.translate(left ? 0 : height, left ? width : 0);
        g2d.rotate(Math.toRadians(left ? -90 : 90));
        g2d.drawImage(image, 0, 0, null);
        g2d.dispose();
        return rotated;
    }
}
