/*
 * Persists push accounts encrypted with an AES-256-GCM key held in the Android keystore, and
 * per-email lists of notified message ids as plain comma-joined text, both in one private
 * preferences file. The account list is stored as Base64 of a 12-byte IV followed by ciphertext
 * and tag. put and remove decrypt the whole list, change it and re-encrypt it while holding the
 * instance lock. Every public method synchronizes on the instance, but two Vault objects share the
 * file without sharing that lock.
 */
package com.garvefen.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class Vault {
    private static final String ACCOUNTS = "accounts";
    private static final String ALIAS = "bahari-push";
    private static final String NOTIFIED = "notified:";
    public static final Companion Companion = new Companion(null);
    private final SharedPreferences prefs;

    public Vault(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(
                "bahari_push", Context.MODE_PRIVATE);
    }

    /**
     * Reuses the key stored under the alias when present and otherwise creates it inside the
     * keystore, so the raw key material never enters app memory.
     */
    private final SecretKey key() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key key = keyStore.getKey(ALIAS, null);
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /**
     * Any decrypt or parse failure, such as a lost key, altered bytes or malformed JSON, deletes
     * the stored blob and returns an empty list, so corrupt data loses every account instead of
     * throwing to callers.
     */
    public final synchronized List<PushAccount> accounts() {
        String encoded = prefs.getString("accounts", null);
        if (encoded == null) {
            return CollectionsKt.emptyList();
        }
        try {
            byte[] combined = Base64.decode(encoded, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(128, combined, 0, 12));
            byte[] plain = cipher.doFinal(combined, 12, combined.length - 12);
            JSONArray array = new JSONArray(new String(plain, Charsets.UTF_8));
            List<PushAccount> accounts = new ArrayList<>();
            for (int i : RangesKt.until(0, array.length())) {
                accounts.add(PushAccount.Companion.from(array.getJSONObject(i)));
            }
            return accounts;
        } catch (Exception ignored) {
            prefs.edit().remove("accounts").apply();
            return CollectionsKt.emptyList();
        }
    }

    public final synchronized void put(PushAccount account) {
        // Replaces by email: every entry with the same email is dropped and the new account is
        // appended last.
        List<PushAccount> kept = new ArrayList<>();
        for (PushAccount existing : accounts()) {
            if (!Intrinsics.areEqual(existing.getEmail(), account.getEmail())) {
                kept.add(existing);
            }
        }
        kept.add(account);
        write(kept);
    }

    /**
     * Drops every entry matching the email but returns only the first one found, or null when none
     * matched. The list is rewritten even when nothing changed, and the notified ids for that
     * email are cleared as well.
     */
    public final synchronized PushAccount remove(String email) {
        List<PushAccount> current = accounts();
        PushAccount found = null;
        List<PushAccount> kept = new ArrayList<>();
        for (PushAccount account : current) {
            if (Intrinsics.areEqual(account.getEmail(), email)) {
                if (found == null) {
                    found = account;
                }
            } else {
                kept.add(account);
            }
        }
        write(kept);
        prefs.edit().remove(NOTIFIED + email).apply();
        return found;
    }

    public final synchronized Set<String> notified(String email) {
        String raw = prefs.getString(NOTIFIED + email, "");
        // Empty pieces are discarded and the LinkedHashSet removes repeats while keeping order:
        // "a,,b,a" gives [a, b], and a missing key gives an empty set.
        List<String> parts = StringsKt.split(raw != null ? raw : "", new char[]{','}, false, 0);
        List<String> kept = new ArrayList<>();
        for (String part : parts) {
            if (part.length() > 0) {
                kept.add(part);
            }
        }
        return new LinkedHashSet<>(kept);
    }

    public final synchronized void setNotified(String email, Collection<String> ids) {
        // Keeps only the newest 300 ids in iteration order, so 305 ids store the last 300. The
        // limit of -1 means the join never truncates.
        List<String> kept = CollectionsKt.takeLast(CollectionsKt.toList(ids), 300);
        String joined = CollectionsKt.joinToString(kept, ",", "", "", -1, "...", null);
        prefs.edit().putString(NOTIFIED + email, joined).apply();
    }

    /**
     * The cipher supplies a fresh IV on each call, which is written ahead of the body so accounts
     * can split it back off. Any failure is rethrown to the caller unchanged.
     */
    private final synchronized void write(List<PushAccount> accounts) {
        try {
            JSONArray array = new JSONArray();
            for (PushAccount account : accounts) {
                array.put(account.toJson());
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = cipher.getIV();
            byte[] body = cipher.doFinal(array.toString().getBytes(Charsets.UTF_8));
            byte[] combined = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, combined, iv.length, body.length);
            prefs.edit().putString("accounts", Base64.encodeToString(combined, Base64.NO_WRAP)).apply();
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {}

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
