/*
 * Encrypts recorded audio files in place with AES and decrypts them into temporary copies. Both
 * directions derive the same key with PBKDF2 from a fixed passphrase and a random salt. getSalt
 * creates that salt once and keeps it in the "main_prefs" preferences, so a file can be read back
 * only while the salt survives. encodeFile reads the whole file into memory, encrypts it and
 * overwrites the file. decodeFile streams the encrypted file through a CipherInputStream into a
 * new file in the cache directory. The remaining helpers generate standalone keys, read raw bytes
 * or play MP3 data.
 */
package ru.zenvotia.callrecorder.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import ru.zenvotia.callrecorder.utils.Logger;

public class EncryptAudioFile {

    private static String algorithm = "AES";
    // The key stays plain "AES"; the cipher needs a mode that takes the IV passed to init.
    private static String transformation = "AES/CBC/PKCS5Padding";

    /**
     * Returns the path of a new cache-dir file named temp…mp3 that holds the plaintext. It returns
     * null if that file could not be created; in that case the input is still read and decrypted,
     * but the output is discarded. The caller owns the temp file, and nothing here deletes it. A
     * missing input file throws FileNotFoundException.
     */
    public static String decodeFile(final Context context, String fileName) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] saltBytes = getSalt(context);
        SecretKey key = deriveKey("secretpasswordprase__14", saltBytes);

        File tempDirectory = null;
        File tempFile = null;
        try {
            tempDirectory = context.getCacheDir();
            tempFile = File.createTempFile("temp", ".mp3", tempDirectory);
        } catch (IOException e) {
            Logger.e(e.getMessage());
        }
        FileInputStream inputStream = new FileInputStream(fileName);
        FileOutputStream outputStream = null;
        if (tempFile != null){
            outputStream = new FileOutputStream(tempFile);
        }
        Cipher cipher = Cipher.getInstance(transformation);
        // The transformation, key derivation and block-size IV here match encodeFile exactly.
        // Changing any of them on one side only leaves existing recordings unreadable.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[cipher.getBlockSize()]));

        CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);

        // Reads in chunks of one 16-byte AES block. CipherInputStream may return fewer bytes per
        // call and removes the padding at the end, so a 1,040-byte file made from a 1,024-byte
        // recording comes out as 1,024 bytes.
        int blockSize = cipher.getBlockSize();

        byte[] data = new byte[blockSize];
        int length;
        while ((length = cipherInputStream.read(data, 0, blockSize)) != -1) {
            if (outputStream != null){
                outputStream.write(data, 0, length);
            }
        }

        inputStream.close();
        if (outputStream != null){
            outputStream.close();
        }
        cipherInputStream.close();

        if (tempFile != null){
            return tempFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * PBKDF2 with HMAC-SHA1, 1,000 rounds and 256 output bits gives a 32-byte key, used as an
     * AES-256 key. Any failure, such as a missing algorithm, is rethrown as an unchecked
     * exception.
     */
    private static SecretKey deriveKey(String password, byte[] salt) {
        try {
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(), salt, 1000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] keyBytes = factory.generateSecret(pbeKeySpec).getEncoded();
            return new SecretKeySpec(keyBytes, algorithm);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the file at the given path fully into memory, then hands the bytes to saveFile, which
     * overwrites the same path with ciphertext. If reading fails, nothing is written. Calling it
     * twice encrypts the already encrypted bytes again, so decodeFile would then yield the
     * once-encrypted data.
     */
    public static void encodeFile(final Context context, final String audioFileUri) {
        byte[] mp3SoundByteArray = getAudioFile(context, audioFileUri);

        if (mp3SoundByteArray == null){
            Logger.d("AAA audiofile null");
            return;
        }

        // For audio file encryption/decryption
        saveFile(context, audioFileUri, mp3SoundByteArray);
    }


    /**
     * PKCS5 padding always adds 1 to 16 bytes: 1,000 input bytes give 1,008, 1,024 give 1,040, and
     * an empty array gives 16.
     */
    private static byte[] encodeFile(Context context, byte[] fileData) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] saltBytes = getSalt(context);
        SecretKey key = deriveKey("secretpasswordprase__14", saltBytes);

        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[cipher.getBlockSize()]));

        return cipher.doFinal(fileData);
    }

    private static byte[] fromBase64(String base64) {
        return Base64.decode(base64, Base64.NO_WRAP);
    }

    /**
     * Produces a fresh random AES-256 key on each call. The key is not stored and has no link to
     * the key the file methods use.
     */
    public static SecretKey generateKey() throws NoSuchAlgorithmException{
        SecureRandom random = new SecureRandom();
        KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
        keyGenerator.init(256, random);
        return keyGenerator.generateKey();
    }

    /**
     * On the first call, derives a key from the password with a new random 32-byte salt, stores
     * only the key as Base64 under "secret_key_audio_file" and returns it. Later calls return the
     * stored key and ignore the password. That salt is not kept, and it is separate from the one
     * getSalt manages.
     */
    public static byte[] generateKey(Context context, String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Number of PBKDF2 hardening rounds to use. Larger values increase
        // computation time. You should select a value that causes computation
        // to take >100ms.
        final int iterations = 1000;

        // Generate a 256-bit key
        final int outputKeyLength = 256;

        SharedPreferences sPref = context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();

        String s = sPref.getString("secret_key_audio_file", null);
        if (s != null) {
            return Base64.decode(s, Base64.DEFAULT);
        }

        SecureRandom secureRandom = new SecureRandom();
        // Do *not* use a static salt like "A fixed string should never be used again"
        byte[] salt = new byte[32];
        secureRandom.nextBytes(salt);

        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, iterations, outputKeyLength);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] key = keyFactory.generateSecret(keySpec).getEncoded();
        String secretKey = Base64.encodeToString(key, Base64.DEFAULT);

        ed.putString("secret_key_audio_file", secretKey);
        ed.apply();

        return key;
    }

    /**
     * Creates a new 32-byte salt and saves it right away, so getSalt returns the same bytes on
     * every later call.
     */
    private static byte[] generateSalt(Context context) {
        SecureRandom secureRandom = new SecureRandom();
        byte[] salt = new byte[32];
        secureRandom.nextBytes(salt);

        saveSalt(context, salt);

        return salt;
    }

    /**
     * Reads the path through a file Uri and the content resolver in 8 KB chunks. Returns null on
     * any IOException, including a missing file, and an empty array if the resolver gives no
     * stream.
     */
    public static byte[] getAudioFile(Context context, String audioFileUri) {
        try {
            final Uri pathUri = Uri.fromFile(new File(audioFileUri));
            final int chunkSize = 8192;
            final InputStream in = context.getContentResolver()
                    .openInputStream(pathUri);

            final byte[] buffer = new byte[chunkSize];
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (in != null) {
                while (true) {
                    int count = in.read(buffer);
                    if (count == -1) {
                        break;
                    }

                    baos.write(buffer, 0, count);

                }
            }

            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
        return null;
    }

    /**
     * Uses the salt stored under "random_salt_audio_file" if there is one; otherwise creates and
     * saves a new one. Clearing "main_prefs" therefore changes the key and makes earlier
     * recordings undecryptable.
     */
    private static byte[] getSalt(Context context) {
        SharedPreferences sPref = context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);

        String salt = sPref.getString("random_salt_audio_file", null);
        if (salt != null) {
            return fromBase64(salt);
        }

        return generateSalt(context);
    }

    /**
     * Writes the bytes to a cache temp file marked for deletion on exit, then plays it with a
     * MediaPlayer that reads through that file's descriptor.
     */
    private void playMp3(Context context, byte[] mp3SoundByteArray) {
        try {
            // create a temp file
            File tempMp3 = File.createTempFile("tempt", "mp3", context.getCacheDir());
            tempMp3.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempMp3);
            fos.write(mp3SoundByteArray);
            fos.close();

            MediaPlayer mediaPlayer = new MediaPlayer();
            FileInputStream fis = new FileInputStream(tempMp3);
            mediaPlayer.setDataSource(fis.getFD());

            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sizes the array from File.length, which is 0 for a missing file, so a missing path gives an
     * empty array after the error is logged.
     */
    public static byte[] readFile(String fileUri)
    {
        Logger.d("AAA readFile");
        File file = new File(fileUri);
        byte[] data = new byte[(int) file.length()];

        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);

            fin.read(data);
            fin.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
        return data;
    }

    /**
     * Replaces the file's contents with the encrypted bytes. Every failure, crypto or I/O, is
     * caught and only logged, so callers get no signal of it.
     */
    private static void saveFile(Context context, String audioFileUri, byte[] fileData) {
        Logger.d("AAA_ saveFile");
        try {
            File file = new File(audioFileUri);
            // Encrypted before the file is opened for writing, so a failure leaves the original.
            byte[] encoded = encodeFile(context, fileData);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));

            bos.write(encoded);
            bos.flush();
            bos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.e("AAA_ +"+e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e("AAA_ +"+e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("AAA_ +"+e.getMessage());
        }

    }

    /**
     * Stored with NO_WRAP, so fromBase64 in getSalt decodes it back to the same 32 bytes.
     */
    private static void saveSalt(Context context, byte[] salt) {
        SharedPreferences sPref = context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();

        ed.putString("random_salt_audio_file", toBase64(salt));
        ed.apply();
    }

    private static String toBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }


}
