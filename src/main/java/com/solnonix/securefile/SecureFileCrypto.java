/*
 * Encrypts caller-supplied base64 data with AES-256-GCM under one Android Keystore key and stores
 * each result as secure_cache/<category>/<name>.enc under the app's files directory. save decodes
 * the input, encrypts it with a fresh random IV and writes the IV followed by the ciphertext;
 * getKey creates the key on first use and reuses it afterwards. deleteCategory, deleteAll and list
 * work on the same directory tree, while sha256 hashes decoded input without touching storage.
 * Category and file names pass through sanitize so each becomes a single path component.
 */
package com.solnonix.securefile;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class SecureFileCrypto {
    private final Context ctx;
    /**
     * Alias of the single keystore key; a different alias would generate a new key that no longer
     * matches files already written.
     */
    private static final String KEY_ALIAS = "jrbl_secure_key";
    /**
     * GCM tag length in bits; 128 bits adds 16 bytes to every ciphertext.
     */
    private static final int GCM_TAG = 128;
    /**
     * IV length in bytes, the usual GCM nonce size; the file layout relies on it because the IV is
     * stored unprefixed at offset 0.
     */
    private static final int IV_LEN = 12;
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";

    public SecureFileCrypto(Context ctx){ this.ctx = ctx; }

    /**
     * Loads the AndroidKeyStore, which must be loaded before it can be queried, and generates a
     * 256-bit unpadded AES-GCM key when the alias is absent; only a key handle is returned.
     */
    private SecretKey getKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);
        if (!ks.containsAlias(KEY_ALIAS)) {
            KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
            kg.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setUserAuthenticationRequired(false)
                    .build());
            kg.generateKey();
        }
        KeyStore.SecretKeyEntry e = (KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null);
        return e.getSecretKey();
    }

    /**
     * Returns the written file's absolute path, and decode, keystore and I/O failures propagate.
     * Saving the same sanitized name and category twice overwrites the earlier file: "a/b" and
     * "a?b" both become a_b.enc.
     */
    public String save(String name, String base64, String category) throws Exception {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        SecretKey key = getKey();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] iv = new byte[IV_LEN];
        // The IV must be new for each encryption, because reusing an IV with the same GCM key
        // breaks both confidentiality and authentication.
        new SecureRandom().nextBytes(iv);
        c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG, iv));
        // enc holds the ciphertext followed by the 16-byte tag, so 100 input bytes give a 12 + 100
        // + 16 = 128-byte file.
        byte[] enc = c.doFinal(data);

        File dir = new File(ctx.getFilesDir(), "secure_cache/" + sanitize(category));
        // The mkdirs result is ignored; if the directory is missing, the FileOutputStream below
        // throws instead.
        dir.mkdirs();
        File out = new File(dir, sanitize(name) + ".enc");
        // File layout: IV followed by ciphertext with GCM tag
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(iv);
            fos.write(enc);
        }
        return out.getAbsolutePath();
    }

    /**
     * The count covers every removed file and directory, including the category directory itself.
     */
    public int deleteCategory(String category) {
        File dir = new File(ctx.getFilesDir(), "secure_cache/" + sanitize(category));
        return deleteRec(dir);
    }

    public int deleteAll() {
        File dir = new File(ctx.getFilesDir(), "secure_cache");
        return deleteRec(dir);
    }

    /**
     * Returns an empty map when secure_cache is absent, and skips plain files lying directly
     * inside it.
     */
    public Map<String,Integer> list() {
        Map<String,Integer> result = new HashMap<>();
        File base = new File(ctx.getFilesDir(), "secure_cache");
        File[] cats = base.listFiles();
        if (cats == null) return result;
        for (File cat : cats) if (cat.isDirectory()) {
            File[] files = cat.listFiles((d,n)-> n.endsWith(".enc"));
            result.put(cat.getName(), files==null?0:files.length);
        }
        return result;
    }

    /**
     * Produces 64 lowercase hex characters; %02x formats each byte as two unsigned digits.
     */
    public String sha256(String base64) throws Exception {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] dig = md.digest(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : dig) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // Deletes recursively and returns the number of deleted entries
    private int deleteRec(File f) {
        // Children go first because File.delete fails on a non-empty directory, and a missing path
        // yields 0.
        if (f==null) return 0; int n=0;
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) for (File c: children) n+=deleteRec(c);
        }
        if (f.delete()) n++;
        return n;
    }
    /**
     * Replaces each character outside letters, digits, dot, underscore and hyphen with "_", turns
     * exactly "." or ".." into "_", and maps null to "default"; "../x" becomes ".._x".
     */
    private String sanitize(String s){ if(s==null) return "default"; return s.replaceAll("[^a-zA-Z0-9._-]","_").replaceAll("^\\.{1,2}$","_"); }
}
