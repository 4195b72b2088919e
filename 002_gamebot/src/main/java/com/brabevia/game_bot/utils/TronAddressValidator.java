package com.brabevia.game_bot.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Validates Tron base58check addresses: "T" followed by 33 base58 characters, decoding to 25
 * bytes, the version byte 0x41, 20 address bytes and a 4-byte checksum equal to the first four
 * bytes of SHA-256(SHA-256(version + address)).
 */
public class TronAddressValidator {

    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    private static final BigInteger BASE = BigInteger.valueOf(58);

    /**
     * The length is checked before decoding, so an overlong input never becomes a large number.
     */
    private static final int ADDRESS_LENGTH = 34;

    private static final int DECODED_LENGTH = 25;

    private static final byte VERSION = 0x41;

    public static boolean isValidTronAddress(String address) {
        if (address == null || address.length() != ADDRESS_LENGTH || address.charAt(0) != 'T') {
            return false;
        }
        byte[] decoded = decodeBase58(address);
        if (decoded == null || decoded.length != DECODED_LENGTH || decoded[0] != VERSION) {
            return false;
        }
        // The first 21 bytes, the version and the address, are hashed; the last 4 are the
        // checksum.
        byte[] payload = Arrays.copyOfRange(decoded, 0, DECODED_LENGTH - 4);
        byte[] checksum = Arrays.copyOfRange(decoded, DECODED_LENGTH - 4, DECODED_LENGTH);
        byte[] hash = sha256(sha256(payload));
        return MessageDigest.isEqual(checksum, Arrays.copyOfRange(hash, 0, 4));
    }

    /**
     * Base58 decoding with the Bitcoin alphabet, each leading '1' standing for a zero byte; null
     * for a character outside the alphabet.
     */
    private static byte[] decodeBase58(String input) {
        BigInteger number = BigInteger.ZERO;
        for (int i = 0; i < input.length(); i++) {
            int digit = ALPHABET.indexOf(input.charAt(i));
            if (digit < 0) {
                return null;
            }
            number = number.multiply(BASE).add(BigInteger.valueOf(digit));
        }
        byte[] bytes = number.toByteArray();
        // toByteArray may add a sign byte of 0 in front.
        if (bytes.length > 1 && bytes[0] == 0) {
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        // Leading zero bytes vanish from the number, so each leading '1' puts one back.
        int leadingZeros = 0;
        while (leadingZeros < input.length() && input.charAt(leadingZeros) == ALPHABET.charAt(0)) {
            leadingZeros++;
        }
        // For an all-'1' input the number is zero, and toByteArray would give one extra zero byte,
        // because the sign strip above only applies to arrays longer than one byte.
        if (number.signum() == 0) {
            return new byte[leadingZeros];
        }
        byte[] result = new byte[leadingZeros + bytes.length];
        System.arraycopy(bytes, 0, result, leadingZeros, bytes.length);
        return result;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
