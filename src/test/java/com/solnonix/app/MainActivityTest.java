/*
 * A Robolectric test that starts MainActivity from its launch intent and drives the SecureFile
 * plugin through the same JavaScript bridge a web page uses. call() posts a JSON message to the
 * "androidBridge" interface, runs any queued looper work, and then parses the reply from the last
 * JavaScript evaluated in the web view. save() and categories() build on call() to check stored
 * paths, the ciphertext layout, category counts and delete counts.
 */
package com.solnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import com.solnonix.securefile.SecureFilePlugin;
import com.solnonix.stubs.AndroidKeyStoreProvider;
import com.solnonix.stubs.WebViewHost;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.Map;
import java.util.TreeMap;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewHost.class)
public class MainActivityTest {
    private MainActivity activity;
    private File cache;

    @Before
    public void launch() {
        // Both installs come before the activity is built, because setup() creates the bridge and
        // its web view.
        WebViewHost.installWebViewPackage();
        Security.addProvider(new AndroidKeyStoreProvider());
        Context context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class,
            context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        // This is the directory the plugin writes into, and the expected paths are built from it.
        cache = new File(context.getFilesDir(), "secure_cache");
    }

    private JSONObject call(String method, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"1\",\"pluginId\":\"SecureFile\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Non-main loopers are drained first so that work handed to other threads finishes, then
        // the main looper runs anything they posted back, before the reply is read.
        for (Looper looper : ShadowLooper.getAllLoopers()) if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The prefix and the final ")" are stripped so only the JSON is left, e.g.
        // "window.Capacitor.fromNative({...})" becomes "{...}".
        JSONObject answer = new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
        // On failure the error object is returned, so a caller reads its "message".
        return answer.getBoolean("success") ? answer.getJSONObject("data") : answer.getJSONObject("error");
    }

    private JSONObject save(String name, String base64, String category) throws Exception {
        // putOpt skips null values, so a null argument leaves that key out of the options.
        return call("saveEncrypted", new JSONObject().put("name", name).put("base64", base64).putOpt("category", category).toString());
    }

    private String categories() throws Exception {
        JSONArray list = call("list", "{}").getJSONArray("categories");
        Map<String, Integer> counts = new TreeMap<>();
        // A TreeMap sorts the categories, so the string does not depend on list order, e.g.
        // "{docs=2, pics=1}".
        for (int i = 0; i < list.length(); i++) counts.put(list.getJSONObject(i).getString("category"), list.getJSONObject(i).getInt("count"));
        return counts.toString();
    }

    @Test
    public void start() {
        // The plugin id matches the pluginId that call() sends.
        assertTrue(activity.getBridge().getPlugin("SecureFile").getInstance() instanceof SecureFilePlugin);
    }

    @Test
    public void saveEncrypted() throws Exception {
        JSONObject docs = save("a", "aGVsbG8=", "docs");
        assertTrue(docs.getBoolean("ok"));
        assertEquals(new File(cache, "docs/a.enc").getPath(), docs.getString("path"));
        assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", docs.getString("sha256"));
        // The "/" in the name becomes "_", and a missing category gives the "default" folder.
        File other = new File(save("x/y", "c2VjcmV0IHRleHQ=", null).getString("path"));
        assertEquals(new File(cache, "default/x_y.enc"), other);
        byte[] stored = Files.readAllBytes(other.toPath());
        // The file holds a 12-byte IV, the 11 bytes of "secret text" and a 16-byte GCM tag, 39
        // bytes in all.
        assertEquals(12 + 11 + 16, stored.length);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key is read back by the alias the plugin uses, and the IV is taken from the first 12
        // bytes of the file.
        cipher.init(Cipher.DECRYPT_MODE, ((KeyStore.SecretKeyEntry) keyStore.getEntry("jrbl_secure_key", null)).getSecretKey(),
            new GCMParameterSpec(128, stored, 0, 12));
        assertEquals("secret text", new String(cipher.doFinal(stored, 12, stored.length - 12), "UTF-8"));

        // A missing name and a missing base64 give the same message.
        assertEquals("name and base64 are required", save(null, "aGVsbG8=", "docs").getString("message"));
        assertEquals("name and base64 are required", save("a", null, "docs").getString("message"));
    }

    @Test
    public void list() throws Exception {
        assertEquals("{}", categories());
        save("a", "MQ==", "docs");
        save("b", "Mg==", "docs");
        save("c", "Mw==", "pics");
        // A file without ".enc" is not counted, so docs stays at 2.
        Files.write(new File(cache, "docs/note.txt").toPath(), new byte[1]);
        assertEquals("{docs=2, pics=1}", categories());
    }

    @Test
    public void deleteCategory() throws Exception {
        save("a", "MQ==", "docs");
        save("b", "Mg==", "docs");
        save("c", "Mw==", "pics");
        // "deleted" reports 3 here, although docs holds two saved files.
        assertEquals("{\"ok\":true,\"deleted\":3}", call("deleteCategory", "{\"category\":\"docs\"}").toString());
        // The result of this call isn't checked; the next line shows that pics is still listed.
        call("deleteCategory", "{\"category\":\"..\"}");
        assertEquals("{pics=1}", categories());
    }

    @Test
    public void deleteAll() throws Exception {
        save("a", "MQ==", "docs");
        save("c", "Mw==", "pics");
        // "deleted" reports 5 after two saves in two categories.
        assertEquals("{\"ok\":true,\"deleted\":5}", call("deleteAll", "{}").toString());
        assertEquals("{}", categories());
    }
}
