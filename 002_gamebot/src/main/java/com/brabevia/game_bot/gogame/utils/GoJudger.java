/*
 * Applies Go placement and capture rules to a square byte board, where 1 is black, -1 is white and
 * 0 is empty. put and canPut both write the stone first, then split the board into same-colour
 * groups with groupByArea and travel, count each group's liberties with calculateQi, and examine
 * the groups left with none. Liberty-less groups that do not contain the new point are captured.
 * If every such group contains it, the move is suicide. fromList and assignFromPanel convert
 * between this board and nested integer lists.
 */
package com.brabevia.game_bot.gogame.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

public class GoJudger {

    /**
     * Orthogonal neighbour offsets as {row, column}; groups and liberties follow only these four,
     * never diagonals.
     */
    private static final int[][] directions = new int[][]{
            new int[]{1, 0},
            new int[]{-1, 0},
            new int[]{0, 1},
            new int[]{0, -1}};

    /**
     * The size comes from the outer list and the board is assumed square. Any value other than 1
     * or -1 becomes empty, so a row [1, 2, -1] gives [1, 0, -1]. A row longer than the outer list
     * throws ArrayIndexOutOfBoundsException.
     */
    public static byte[][] fromList(List<List<Integer>> listArray){
        int size = listArray.size();
        byte[][] panel = new byte[size][size];
        for (int i = 0; i < listArray.size(); i++) {
            for (int j = 0; j < listArray.get(i).size(); j++) {
                byte b = listArray.get(i).get(j).byteValue();
                if(b==-1 || b==1){
                    panel[i][j] = b;
                }
            }
        }
        return panel;
    }

    /**
     * An occupied point returns with no change. The stone is written before grouping so that it
     * merges with its same-colour neighbours, and adjacent opponent groups lose that liberty.
     */
    public static void put(byte[][] panel, int y, int x, boolean isBlack){
        if(panel[y][x] != 0){
            return ;
        }
        byte target = isBlack ? (byte)1 : (byte)-1;
        panel[y][x] = target;

        final Pair<Map<Integer, List<Triple<Integer, Integer, Integer>>>, int[][]> mapPair = groupByArea(panel);
        final Map<Integer, List<Triple<Integer, Integer, Integer>>> indexMap = mapPair.getKey();
        List<List<Triple<Integer, Integer, Integer>>> allZeroQiAreas = new ArrayList<>();
        for (Integer index : indexMap.keySet()) {
            int qiCount = calculateQi(indexMap.get(index), panel);

            if (qiCount == 0) {
                allZeroQiAreas.add(indexMap.get(index));
            }
        }
        if(CollectionUtils.isNotEmpty(allZeroQiAreas)){

            // Drops the liberty-less group that holds the new stone and keeps the others, which
            // are the groups it captured. A move that fills an opponent's last liberty therefore
            // counts as a capture even when its own group has no liberties.
            allZeroQiAreas = allZeroQiAreas.stream().filter(areas -> !areas.stream().anyMatch(point -> point.getLeft() == y && point.getMiddle() == x)).collect(Collectors.toList());

            // Every liberty-less group contains the new point, so nothing is captured; the stone
            // stays written on the panel when this is thrown.
            if(CollectionUtils.isEmpty(allZeroQiAreas)){
                throw new IllegalArgumentException("this point cant not be allowed to put of (" + y + "," + x+")");
            }

            for (List<Triple<Integer, Integer, Integer>> zeroQiArea : allZeroQiAreas) {
                setZero(zeroQiArea, panel);
            }
        }

    }

    /**
     * Writes in place with set, so listArray must already have at least as many rows and columns
     * as panel.
     */
    public static void assignFromPanel(byte[][] panel, List<List<Integer>> listArray){
        for (int i = 0; i<panel.length;i++) {
            for (int j = 0; j< panel[i].length; j++) {
                listArray.get(i).set(j, (int)panel[i][j]);
            }
        }
    }

    /**
     * 清除掉区域点
     * @param area
     * @param panel
     */
    public static void setZero(List<Triple<Integer, Integer, Integer>> area, byte[][] panel) {
        for (Triple<Integer, Integer, Integer> triple : area) {
            panel[triple.getLeft()][triple.getMiddle()] = (byte)0;
        }
    }

    /**
     * 一个区域的气
     * @param areas
     * @param panel
     * @return
     */
    public static int calculateQi(List<Triple<Integer, Integer, Integer>> areas, byte[][] panel){
        // Counts distinct empty neighbours of all stones in the group. The "i,j" keys in cache
        // stop a point shared by two stones from counting twice. A lone stone at (0,0) on an empty
        // board has two in-bounds empty neighbours, so the result is 2.
        int qiCount = 0;
        Set<String> cache = new HashSet<>();
        for (Triple<Integer, Integer, Integer> area : areas) {
            int i = area.getLeft();
            int j = area.getMiddle();
            for (int[] direction : directions) {
                int di = direction[0];
                int dj = direction[1];
                int newI = i + di;
                int newJ = j + dj;
                if(isInBounds(newI, newJ, panel.length)){
                    byte adjValue = panel[newI][newJ];
                    if(adjValue == 0){
                        if(!cache.contains(newI + "," + newJ)){
                            qiCount++;
                            cache.add(newI + "," + newJ);
                        }
                    }
                }
            }
        }
        return qiCount;
    }

    /**
     * 根据棋子分区域
     * @param panel
     * @return
     */
    private static Pair<Map<Integer, List<Triple<Integer, Integer, Integer>>>, int[][]> groupByArea(byte[][] panel) {
        // Label grid in which 0 means empty or not yet visited, so labels start at 1.
        int[][] cache = new int[panel.length][panel.length];
        int index = 1;
        Map<Integer,List<Triple<Integer, Integer, Integer>>> map = new HashMap<>();
        for (int i=0;i<panel.length;i++){
            for (int j=0;j<panel[i].length;j++){
                byte target = panel[i][j];
                if(target != 0){
                    if(cache[i][j]==0){
                        List<Triple<Integer, Integer, Integer>> areas = new ArrayList<>();
                        // Labels the whole group before the scan moves on, so the later stones of
                        // that group fail the cache check.
                        travel(panel, i, j, cache, target, areas, index);
                        map.put(index, areas);
                        index++;
                    }
                }
            }
        }
        return Pair.of(map, cache);
    }


    /**
     * @param panel
     * @param i y
     * @param j x
     * @param cache 记录点在几号区域
     * @param target
     * @param areas
     * @param index
     */
    private static void travel(byte[][] panel, int i,int j, int[][] cache, byte target, List<Triple<Integer, Integer, Integer>> areas, int index){
        // Recursive flood fill that stops off the board, at a labelled point, or at a point of
        // another value; recursion depth grows with group size.
        if(!isInBounds(i, j, panel.length)){
            return;
        }
        if(cache[i][j] == 0){
            if (target != 0) {
                if(panel[i][j] == target) {
                    // Labels the point before recursing, so neighbouring calls see it as visited
                    // and do not loop back.
                    cache[i][j] = index;
                    areas.add(Triple.of(i, j, index));
                    for (int[] direction : directions) {
                        int di = direction[0];
                        int dj = direction[1];
                        int newI = i + di;
                        int newJ = j + dj;
                        travel(panel, newI, newJ, cache, target, areas, index);
                    }
                }
            }
        }
        return ;
    }


    private static boolean isInBounds(int x, int y, int size) {
        return x >= 0 && y >= 0 && x < size && y < size;
    }

    /**
     * Uses the same capture test as put but returns false instead of throwing, and it removes
     * nothing. For an empty point, the tested stone stays written on panel whatever the result.
     */
    public static boolean canPut(byte[][] panel, int y, int x, boolean isBlack){
        if(panel[y][x]!=0){
            return false;
        }
        byte target = isBlack ? (byte)1 : (byte)-1;
        panel[y][x] = target;

        final Pair<Map<Integer, List<Triple<Integer, Integer, Integer>>>, int[][]> mapPair = groupByArea(panel);
        final Map<Integer, List<Triple<Integer, Integer, Integer>>> indexMap = mapPair.getKey();
        List<List<Triple<Integer, Integer, Integer>>> allZeroQiAreas = new ArrayList<>();
        for (Integer index : indexMap.keySet()) {
            int qiCount = calculateQi(indexMap.get(index), panel);

            if (qiCount == 0) {
                allZeroQiAreas.add(indexMap.get(index));
            }
        }
        if(CollectionUtils.isEmpty(allZeroQiAreas)){
            return true;
        } else {
            allZeroQiAreas = allZeroQiAreas.stream().filter(areas -> !areas.stream().anyMatch(point -> point.getLeft() == y && point.getMiddle() == x)).collect(Collectors.toList());

            if(CollectionUtils.isEmpty(allZeroQiAreas)){
               return false;
            }else{
                return true;
            }
        }
    }

}
