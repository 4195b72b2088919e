/*
 * Builds and plays a grid scratch card: init fills a rowNum by colNum matrix with random icons,
 * puts multiplier cells at distinct random spots and picks a lucky icon, then reduces the
 * multipliers by one unit per lucky icon. Players reveal cells through the flip methods, each of
 * which stamps revealed cells with a rising flip index and appends a choice code to chooseList.
 * generateMatrixDisplay renders the grid as backtick-wrapped ASCII, while buildAlreadyWinMoney and
 * getTotalWinMoney pay bet times multiplier per revealed multiplier and bet times one per revealed
 * lucky icon. init never sets bet, which both money methods multiply by.
 */
package com.brabevia.game_bot.games.entity.ggl;

import com.brabevia.game_bot.games.entity.Base64Fy;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.utils.GGLMultiplierGenerator;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.IconUtils;
import com.brabevia.game_bot.utils.IntegerSplitter;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RandomJudger;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

@Data
public class GglGameExtraInfo extends Base64Fy {

    /**
     * Drives multiplier placement and the shuffle that picks which multiplier to reduce.
     */
    private static Random random = new SecureRandom();

    /**
     * Choice codes appended to chooseList by flipOneBlock, flipOneRow, flipOneCol and flipAll.
     */
    private static String ONE_BLOCK = "1";
    private static String ONE_ROW = "2";
    private static String ONE_COL = "3";
    private static String ALL = "4";

    /**
     * Width in characters of each drawn cell, used for both the border dashes and the centred
     * content.
     */
    private static int padLen = 11;

    private List<List<CellItemInfo>> matrix;

    private String luckIcon;

    /**
     * Every flip call appends its code here, even when nothing was left to flip; toChoose turns
     * the list into JSON.
     */
    private List<String> chooseList = new ArrayList<>();

    private String bet;

    /**
     * Next flip index to hand out; it only grows, so later flips sort after earlier ones.
     */
    private int currentFlipCount = 0;

    public static GglGameExtraInfo init(int rowNum, int colNum) {
        List<List<CellItemInfo>> matrix = new ArrayList<>();
        // 初始化全都是图标
        for (int i = 0; i < rowNum; i++) {
            List<CellItemInfo> cols = new ArrayList<>();
            for (int j = 0; j < colNum; j++) {
                cols.add(CellItemInfo.init(IconUtils.getRandomIcon()));
            }
            matrix.add(cols);
        }

        // 填充倍数
        List<Integer> gglRandomSplitMulti = GGLMultiplierGenerator.getGglRandomSplitMuli();
        List<Pair<Integer, Integer>> multiPositions = new ArrayList<>();
        int totalMulti = 0;
        if (CollectionUtils.isNotEmpty(gglRandomSplitMulti)) {
            //坐标转换
            int totalLen = rowNum * colNum;
            Set<Integer> indexSet = new HashSet<>();
            int index = 0;
            // Draws cell numbers until each multiplier has its own slot, mapping i to row i /
            // colNum and column i % colNum; e.g. with 3 columns, 7 is row 2, column 1. The loop
            // can end only if the list holds no more values than there are cells.
            while (indexSet.size() < gglRandomSplitMulti.size()) {
                int i = random.nextInt(totalLen);
                if (indexSet.add(i)) {
                    int rowIndex = i / colNum;
                    int colIndex = i % colNum;
                    matrix.get(rowIndex).set(colIndex, CellItemInfo.init("", String.valueOf(gglRandomSplitMulti.get(index))));
                    multiPositions.add(Pair.of(rowIndex, colIndex));
                    index = index + 1;
                }
            }

            // totalMulti is the full multiplier budget and caps how many lucky icons the grid may
            // hold.
            totalMulti = gglRandomSplitMulti.stream().mapToInt(Integer::intValue).sum();
        }

        String luckIcon;
        int iconMulti;
        // Retries random icons until the lucky icon's cell count is at most totalMulti; every cell
        // is still hidden here, so isIcon is true everywhere and only the value match counts. With
        // totalMulti 0 the loop ends only on an icon absent from the grid.
        while (true) {
            luckIcon = IconUtils.getRandomIcon();
            iconMulti = calculateIconMulti(matrix, luckIcon);
            if (iconMulti > totalMulti){
                continue;
            }
            break;
        }

        // 执行降级
        for (int i = 0; i < iconMulti; i++) {
            Collections.shuffle(multiPositions, random);
            Pair<Integer, Integer> position = multiPositions.get(0);
            int rowIndex = position.getLeft();
            int colIndex = position.getRight();
            CellItemInfo cellItemInfo = matrix.get(rowIndex).get(colIndex);
            cellItemInfo.decreaseOneMulti();
            // A used-up multiplier becomes an icon other than the lucky one, replacing the random
            // icon decreaseOneMulti gave it, so the lucky count found above does not grow; its
            // position also leaves the pool to reduce.
            if (cellItemInfo.getMulti().equals("0")){
                cellItemInfo.setValue(IconUtils.getRandomIconExcept(luckIcon));
                multiPositions.remove(0);
            }
        }

        // 自动分布
        if (totalMulti >= rowNum * colNum) {
            if (RandomJudger.randomTrue(0.5)) {
                gglRandomSplitMulti = IntegerSplitter.fixSplit(totalMulti, rowNum*colNum);

                //坐标转换
                int totalLen = rowNum * colNum;
                Set<Integer> indexSet = new HashSet<>();
                int index = 0;
                while (indexSet.size() < gglRandomSplitMulti.size()) {
                    int i = random.nextInt(totalLen);
                    if (indexSet.add(i)) {
                        int rowIndex = i / colNum;
                        int colIndex = i % colNum;
                        matrix.get(rowIndex).set(colIndex, CellItemInfo.init("", String.valueOf(gglRandomSplitMulti.get(index))));
                        multiPositions.add(Pair.of(rowIndex, colIndex));
                        index = index + 1;
                    }
                }
            }
        }


        GglGameExtraInfo extraInfo = new GglGameExtraInfo();
        extraInfo.setMatrix(matrix);
        extraInfo.setLuckIcon(luckIcon);

        return extraInfo;
    }

    /**
     * Counts cells that pass isIcon and whose value equals luckIcon; hidden multiplier cells pass
     * isIcon but match only if luckIcon equals their empty value.
     */
    private static int calculateIconMulti(List<List<CellItemInfo>> matrix, String luckIcon) {
        int multi = 0;
        for (int i = 0; i < matrix.size(); i++) {
            for (int j = 0; j < matrix.get(i).size(); j++) {
                CellItemInfo cellItemInfo = matrix.get(i).get(j);
                if (cellItemInfo.isIcon() && StringUtils.equals(cellItemInfo.getValue(), luckIcon)) {
                    multi++;
                }
            }
        }

        return multi;
    }

    public String toChoose() {
        return GsonUtils.toJsonString(chooseList);
    }

    /**
     * Needs at least one row, as the column count comes from row 0; each row adds a border line
     * and a cell line, plus one closing border, so 2 rows give 5 lines.
     */
    public String generateMatrixDisplay() {
        int rows = matrix.size();
        int cols = matrix.get(0).size();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows; i++) {
            sb.append(drawUpperLine(cols, drawPadLen(padLen, "-")));
            sb.append("\n");
            List<CellItemInfo> cellItemInfos = matrix.get(i);
            sb.append(drawCellsWithValue(cellItemInfos));
            sb.append("\n");

        }
        sb.append(drawUpperLine(cols, drawPadLen(padLen, "-")));

        return sb.toString();
    }

    /**
     * Each column adds "+" and the pad, then a closing "+", inside backticks; 3 columns of 11
     * dashes give 37 characters between the backticks.
     */
    private String drawUpperLine(int cols, String pad) {
        StringBuilder sb = new StringBuilder();
        sb.append("`");
        for (int i = 0; i < cols; i++) {
            sb.append("+").append(pad);
        }
        sb.append("+");
        sb.append("`");
        return sb.toString();
    }

    private String drawPadLen(int padLen, String val) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < padLen; i++) {
            ret.append(val);
        }
        return ret.toString();
    }

    private String drawCellsWithValue(List<CellItemInfo> cellItemInfos) {
        StringBuilder sb = new StringBuilder();
        sb.append("`");
        for (int i = 0; i < cellItemInfos.size(); i++) {
            CellItemInfo cellItemInfo = cellItemInfos.get(i);
            sb.append("|").append(drawPadLenWithValue(cellItemInfo));
        }
        sb.append("|");
        sb.append("`");
        return sb.toString();
    }

    /**
     * Centres the cell text in padLen columns, with icons giving up one more space. E.g. an icon
     * leaves 11 - 2 - 1 = 8, four spaces each side; "x5" leaves 11 - 2 = 9, four left and five
     * right; text at least padLen long is returned unpadded.
     */
    private String drawPadLenWithValue(CellItemInfo cellItemInfo) {
        String realValue;
        if (cellItemInfo.toDisplayLength() >= padLen) {
            realValue = cellItemInfo.toDisplay();
        } else {
            int leftLen;
            if (cellItemInfo.isIcon()) {
                leftLen = padLen - cellItemInfo.toDisplayLength() - 1;
            } else {
                leftLen = padLen - cellItemInfo.toDisplayLength();
            }
            StringBuilder sb = new StringBuilder();
            if (leftLen % 2 == 0) {
                sb.append(drawPadLen(leftLen / 2, " "));
                sb.append(cellItemInfo.toDisplay());
                sb.append(drawPadLen(leftLen / 2, " "));
            } else {
                sb.append(drawPadLen(leftLen / 2, " "));
                sb.append(cellItemInfo.toDisplay());
                sb.append(drawPadLen((leftLen + 1) / 2, " "));
            }
            realValue = sb.toString();
        }

        return realValue;
    }

    /**
     * Lists wins in flip order by sorting all cells on index; unflipped cells keep index 0 but
     * fail the isFlip checks. A revealed multiplier pays bet times its multiplier, a revealed
     * lucky icon bet times one, and the thank-you line appears only when isEnd is set and nothing
     * won.
     */
    public String buildAlreadyWinMoney(boolean isEnd, Locale locale) {
        StringBuilder sb = new StringBuilder();
        boolean winFlag = false;
        List<CellItemInfo> sortedItems = new ArrayList<>();
        matrix.forEach(sortedItems::addAll);
        sortedItems.sort(Comparator.comparing(CellItemInfo::getIndex));
        for (int i = 0; i < sortedItems.size(); i++) {
            CellItemInfo cellItemInfo = sortedItems.get(i);
            if (cellItemInfo.isFlip() && !cellItemInfo.isIcon()) {
                sb.append(I18nUtils.getMessage(LanCode.SCRATCHED_AND_WON, locale)).append(cellItemInfo.toDisplay()).append("\t").append("🎉").append("\n");
                sb.append(I18nUtils.getMessage(LanCode.OBTAIN_REWARD, locale)).append("+$").append(MoneyUtils.formatMoney(MoneyUtils.multiplyDecimal(bet, cellItemInfo.getMulti()))).append("\n");
                sb.append("-------").append("\n");

                winFlag = true;
            }

            if (cellItemInfo.isFlip() && cellItemInfo.isIcon() && StringUtils.equals(luckIcon, cellItemInfo.getValue())) {
                sb.append(I18nUtils.getMessage(LanCode.SCRATCHED_LUCKY_SYMBOL, locale)).append(cellItemInfo.toDisplay()).append("\n");
                sb.append(I18nUtils.getMessage(LanCode.OBTAIN_REWARD, locale)).append("+$").append(MoneyUtils.formatMoney(MoneyUtils.multiplyDecimal(bet, "1"))).append("\n");
                sb.append("-------").append("\n");

                winFlag = true;
            }
        }

        if (!winFlag && isEnd) {
            sb.append(I18nUtils.getMessage(LanCode.THANK_YOU_FOR_PARTICIPATING, locale)).append("🌹").append("\n");
        }

        return sb.toString();
    }

    /**
     * The break only leaves the inner loop, yet the result is false once any cell is hidden, and
     * true for an empty matrix.
     */
    public boolean isAllFlipped() {
        boolean flag = true;
        for (int i = 0; i < matrix.size(); i++) {
            List<CellItemInfo> cellItemInfos = matrix.get(i);
            for (CellItemInfo cellItemInfo : cellItemInfos) {
                if (!cellItemInfo.isFlip()) {
                    flag = false;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * Stamps hidden cells in row-major order; already revealed cells keep their index.
     */
    public void flipAll() {
        for (int i = 0; i < matrix.size(); i++) {
            List<CellItemInfo> cellItemInfos = matrix.get(i);
            for (CellItemInfo cellItemInfo : cellItemInfos) {
                if (!cellItemInfo.isFlip()) {
                    cellItemInfo.setFlip(true);
                    cellItemInfo.setIndex(currentFlipCount++);
                }
            }
        }

        chooseList.add(ALL);
    }

    /**
     * Reveals the first hidden cell in row-major order, with the flag carrying the inner break out
     * to the row loop. With nothing hidden it flips nothing but still records the code.
     */
    public void flipOneBlock() {
        for (int i = 0; i < matrix.size(); i++) {
            List<CellItemInfo> cellItemInfos = matrix.get(i);
            boolean flag = false;
            for (CellItemInfo cellItemInfo : cellItemInfos) {
                if (!cellItemInfo.isFlip()) {
                    cellItemInfo.setFlip(true);
                    cellItemInfo.setIndex(currentFlipCount++);
                    flag = true;
                    break;
                }
            }
            if (flag) {
                break;
            }
        }

        chooseList.add(ONE_BLOCK);
    }

    /**
     * Picks the first row holding a hidden cell and re-stamps every cell in it, including revealed
     * ones, which therefore move to the end of the flip order.
     */
    public void flipOneRow() {
        for (int i = 0; i < matrix.size(); i++) {
            List<CellItemInfo> cellItemInfos = matrix.get(i);
            if (cellItemInfos.stream().anyMatch(x -> !x.isFlip())) {
                cellItemInfos.forEach(x -> {
                    x.setFlip(true);
                    x.setIndex(currentFlipCount++);
                });
                break;
            }
        }

        chooseList.add(ONE_ROW);
    }

    /**
     * Same as flipOneRow but scanning columns left to right, with the column count taken from row
     * 0.
     */
    public void flipOneCol() {
        for (int colIndex = 0; colIndex < matrix.get(0).size(); colIndex++) {
            List<CellItemInfo> verdict = new ArrayList<>();
            for (int rowIndex = 0; rowIndex < matrix.size(); rowIndex++) {
                verdict.add(matrix.get(rowIndex).get(colIndex));
            }

            if (verdict.stream().anyMatch(x -> !x.isFlip())) {
                verdict.forEach(x -> {
                    x.setFlip(true);
                    x.setIndex(currentFlipCount++);
                });
                break;
            }
        }

        chooseList.add(ONE_COL);
    }

    /**
     * Sums the same wins that buildAlreadyWinMoney lists, e.g. bet "2" with a revealed x3 and one
     * revealed lucky icon gives 6 + 2 = 8.
     */
    public String getTotalWinMoney() {
        String winMoney = "0";
        for (int i = 0; i < matrix.size(); i++) {
            List<CellItemInfo> cellItemInfos = matrix.get(i);
            for (int j = 0; j < cellItemInfos.size(); j++) {
                CellItemInfo cellItemInfo = cellItemInfos.get(j);
                if (cellItemInfo.isFlip() && !cellItemInfo.isIcon()) {
                    winMoney = MoneyUtils.add(winMoney, MoneyUtils.multiplyDecimal(bet, cellItemInfo.getMulti()));
                }

                if (cellItemInfo.isFlip() && cellItemInfo.isIcon() && StringUtils.equals(luckIcon, cellItemInfo.getValue())) {
                    winMoney = MoneyUtils.add(winMoney, MoneyUtils.multiplyDecimal(bet, "1"));
                }
            }
        }
        return winMoney;
    }

}
