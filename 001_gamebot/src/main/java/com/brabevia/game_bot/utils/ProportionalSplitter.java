/*
 * Divides a host's cash among players in proportion to their winnings using exact BigInteger
 * arithmetic. The units lost to integer division are then handed out one each to the players with
 * the largest division remainders. The string overload only parses and formats around the
 * BigInteger version. For non-negative inputs with a positive total, the shares add up to
 * hostCash.
 */
package com.brabevia.game_bot.utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 按比例拆分现金，余数按大小依次补齐
 */
public class ProportionalSplitter {

    /**
     * 使用字符串形式的金额拆分现金
     */
    public static List<String> splitCash(String hostCashStr, List<String> winningStrs) {
        // Throws NumberFormatException if any string is not an integer.
        BigInteger hostCash = new BigInteger(hostCashStr);
        List<BigInteger> winnings = winningStrs.stream().map(BigInteger::new).collect(Collectors.toList());
        List<BigInteger> splitWinnings = splitCash(hostCash, winnings);
        return splitWinnings.stream().map(BigInteger::toString).collect(Collectors.toList());
    }

    /**
     * Results are in the same order as winnings. An empty list or all-zero winnings makes totalWin
     * zero, and the divide below then throws ArithmeticException.
     */
    public static List<BigInteger> splitCash(BigInteger hostCash, List<BigInteger> winnings) {
        // 初始化结果列表和余数列表
        List<BigInteger> rawShares = new ArrayList<>();
        List<BigInteger> remainders = new ArrayList<>();

        // 计算赢钱总和
        BigInteger totalWin = BigInteger.ZERO;
        for (BigInteger win : winnings) {
            totalWin = totalWin.add(win);
        }

        // 初始化总分配金额
        BigInteger totalAssigned = BigInteger.ZERO;

        // 计算每个玩家的分配比例和余数
        for (int i = 0; i < winnings.size(); i++) {
            BigInteger win = winnings.get(i);
            // For non-negative values share is floor(hostCash × win / totalWin); this line and the
            // next each recompute the same product.
            BigInteger share = hostCash.multiply(win).divide(totalWin); // 按比例计算分配
            BigInteger remainder = hostCash.multiply(win).mod(totalWin); // 计算余数
            rawShares.add(share);
            remainders.add(remainder);
            totalAssigned = totalAssigned.add(share);
        }

        // 计算剩余未分配的现金
        BigInteger remaining = hostCash.subtract(totalAssigned);

        // 将索引按余数降序排序
        List<Integer> sortedIndices = new ArrayList<>();
        for (int i = 0; i < winnings.size(); i++) {
            sortedIndices.add(i);
        }
        // List.sort is stable, so equal remainders keep index order. In the example above player 0
        // gets the extra unit and the result is 4, 3, 3.
        sortedIndices.sort((i, j) -> remainders.get(j).compareTo(remainders.get(i)));

        // 将剩余现金按余数顺序分配给玩家
        int idx = 0;
        while (remaining.compareTo(BigInteger.ZERO) > 0 && idx < sortedIndices.size()) {
            int i = sortedIndices.get(idx);
            rawShares.set(i, rawShares.get(i).add(BigInteger.ONE));
            remaining = remaining.subtract(BigInteger.ONE);
            idx++;
        }

        // 返回最终分配结果
        return rawShares;
    }

    public static void main(String[] args) {
        // 示例：主人现金和闲家赢的现金
        BigInteger hostCash = new BigInteger("2237123312312123123");
        List<BigInteger> winnings = Arrays.asList(
                new BigInteger("2137123312312123123"),
                new BigInteger("31231233441313123123123"),
                new BigInteger("123123343413123123123123")
        );

        // 调用方法进行分配
        List<BigInteger> split = splitCash(hostCash, winnings);
        for (int i = 0; i < split.size(); i++) {
            System.out.println("Player " + i + " gets: " + split.get(i));
        }

        // 验证总分配金额是否正确
        BigInteger total = split.stream().reduce(BigInteger.ZERO, BigInteger::add);
        System.out.println("Total distributed: " + total);
    }
}
