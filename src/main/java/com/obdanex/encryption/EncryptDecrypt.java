/*
 * Static helpers that return Base64 text: new random keys for HMAC-MD5, HMAC-SHA1 and HMAC-SHA256
 * from the JCE KeyGenerator, and one-shot digests of a UTF-8 string, as Base64 for MD5 and SHA-1
 * and as lowercase hex for SHA-256. Each method stands alone and keeps no state, so calls need no
 * order. A missing algorithm is rethrown as an unchecked RuntimeException.
 */
package com.obdanex.encryption;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class EncryptDecrypt {

    /**
     * Convenience method to generate a Base64 SecretKey for hmac generation
     *
     * @return
     */
    public static String generateHMAC_MD5Key() {
        String strSecretKey = "";

        try {
            // With no init call, the provider picks the key size, and each call makes a new random
            // key.
            KeyGenerator keyGen = KeyGenerator.getInstance("HmacMD5");
            SecretKey key = keyGen.generateKey();
            // Base64 output is plain ASCII, so building the String with the default charset keeps
            // every character.
            byte[] encoded = Base64.encodeBase64(key.getEncoded());
            strSecretKey = new String(encoded);
        } catch (NoSuchAlgorithmException exception) {
            // The method either returns an encoded key or throws, so callers never get the empty
            // initial value.
            throw new RuntimeException("Could not find HmacMD5 algorithm", exception);
        }

        return strSecretKey;
    }

    /**
     * Convenience method to generate a Base64 SecretKey for hmac generation
     *
     * @return
     */
    public static String generateHMAC_SHA1Key() {
        String strSecretKey = "";

        try {
            // Same steps as the MD5 variant; only the algorithm name differs.
            KeyGenerator keyGen = KeyGenerator.getInstance("HmacSHA1");
            SecretKey key = keyGen.generateKey();
            byte[] encoded = Base64.encodeBase64(key.getEncoded());
            strSecretKey = new String(encoded);
        } catch (NoSuchAlgorithmException exception) {
            throw new RuntimeException("Could not find HMAC-SHA1 algorithm", exception);
        }

        return strSecretKey;
    }

    /**
     * Convenience method to generate a Base64 SecretKey for hmac generation
     *
     * @return
     */
    public static String generateHMAC_SHA256Key() {
        String strSecretKey = "";

        try {
            // Same steps again, for a SHA-256 keyed HMAC.
            KeyGenerator keyGen = KeyGenerator.getInstance("HmacSHA256");
            SecretKey key = keyGen.generateKey();
            byte[] encoded = Base64.encodeBase64(key.getEncoded());
            strSecretKey = new String(encoded);
        } catch (NoSuchAlgorithmException exception) {
            throw new RuntimeException("Could not find HMAC-SHA256 algorithm", exception);
        }

        return strSecretKey;
    }

    public static String calculateMD5(String strPassword) {
        InputStream istream = null;
        String strMD5Output = "";

        try {
            MessageDigest hash = MessageDigest.getInstance("MD5");
            byte[] md5hash = new byte[32];
            // Fixing UTF-8 makes the digest independent of the platform charset, so the same
            // password hashes the same everywhere.
            hash.update(strPassword.getBytes("UTF-8"));
            md5hash = hash.digest();
            // A 16-byte MD5 digest becomes 24 Base64 characters, the last two being '=' padding
            // because 16 leaves a remainder of 1 when split into 3-byte groups.
            byte[] encoded = Base64.encodeBase64(md5hash);
            strMD5Output = new String(encoded);
        } catch (NoSuchAlgorithmException exception) {
            throw new RuntimeException("Could not find MD5 algorithm", exception);
        } catch (IOException exception) {
            throw new RuntimeException("Unable to process file for MD5", exception);
        } finally {
            try {
                if (istream != null) {
                    istream.close();
                }
            } catch (IOException exception) {
                throw new RuntimeException("Unable to close input stream for MD5 calculation", exception);
            }
        }

        return strMD5Output;
    }

    public static String calculateSHA1(String strPassword) {
        InputStream istream = null;
        String strSHA1Output = "";

        try {
            MessageDigest hash = MessageDigest.getInstance("SHA-1");
            hash.reset();
            byte[] sha1hash = new byte[40];
            hash.update(strPassword.getBytes("UTF-8"));
            sha1hash = hash.digest();
            // SHA-1 gives 20 bytes, which encode to 28 Base64 characters with a single '=' pad.
            byte[] encoded = Base64.encodeBase64(sha1hash);
            strSHA1Output = new String(encoded);
        } catch (NoSuchAlgorithmException exception) {
            throw new RuntimeException("Could not find SHA-1 algorithm", exception);
        } catch (IOException exception) {
            throw new RuntimeException("Unable to process file for SHA-1", exception);
        } finally {
            try {
                if (istream != null) {
                    istream.close();
                }
            } catch (IOException exception) {
                throw new RuntimeException("Unable to close input stream for SHA-1 calculation", exception);
            }
        }

        return strSHA1Output;
    }

    /**
     * This method creates a hex-encoded SHA256 Hash of the given data
     *
     * @param strData O String de dados para o hash
     * @return The SHA256 Hash
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    public static String calculateSHA256(String strData) throws NoSuchAlgorithmException, IOException {
        InputStream istream = null;
        String strOutput = "";

        try {
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            hash.reset();
            byte[] sha256hash = new byte[40];
            hash.update(strData.getBytes("UTF-8"));
            sha256hash = hash.digest();
            // SHA-256 gives 32 bytes, written as 64 lowercase hex characters, not Base64 as in the
            // two digests above.
            strOutput = new String(Hex.encodeHex(sha256hash));
        } catch (NoSuchAlgorithmException exception) {
            // Both declared checked exceptions are caught and rethrown unchecked, so callers
            // receive RuntimeException instead.
            throw new RuntimeException("Could not find SHA-256 algorithm", exception);
        } catch (IOException exception) {
            throw new RuntimeException("Unable to process file for SHA-256", exception);
        } finally {
            try {
                if (istream != null) {
                    istream.close();
                }
            } catch (IOException exception) {
                throw new RuntimeException("Unable to close input stream for SHA-256 calculation", exception);
            }
        }

        return strOutput;
    }

}
