package com.evmetor.util.base64;

public class StringXOREncoderDecoder {

    public static byte[] xor(byte[] input, byte[] secret) {
        byte[] output = new byte[input.length];
        for (int i = 0; i < input.length; ++i) {
            // The key bytes repeat: with a 3-byte secret, input index 4 uses secret[1]. An empty
            // input returns an empty array without touching the secret.
            output[i] = (byte) (input[i] ^ secret[i%secret.length]);
        }
        return output;
    }

    public static byte[] base64Decode(String input) throws Base64DecoderException {
        return Base64.decode(input);
    }

    public static String base64Encode(byte[] bytes) {
        return Base64.encode(bytes).replaceAll("\\s", "");
    }

    public static String decode(String input, String secret) throws Base64DecoderException {
        return new String(xor(base64Decode(input), secret.getBytes()));
    }

    public static String encode(String input, String secret) {
        byte[] inputBytes = input.getBytes();
        byte[] secretBytes = secret.getBytes();
        byte[] xorBytes = xor(inputBytes, secretBytes);
        return base64Encode(xorBytes);
    }

}
