/*
 * Exposes the encrypted file store to JavaScript as the Capacitor plugin SecureFile. load builds
 * one SecureFileCrypto from the plugin context, and every plugin method then delegates to it. Each
 * method resolves a JSObject on success and rejects with the caught exception's message on
 * failure.
 */
package com.solnonix.securefile;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

@CapacitorPlugin(name = "SecureFile")
public class SecureFilePlugin extends Plugin {
    /**
     * Set in load; the plugin methods assume load has run before any call arrives.
     */
    private SecureFileCrypto crypto;

    @Override
    public void load() { crypto = new SecureFileCrypto(getContext()); }

    /**
     * Requires name and base64, and category defaults to "default". Resolves with ok, the stored
     * file's path and the SHA-256 of the decoded plaintext rather than of the encrypted file.
     */
    @PluginMethod
    public void saveEncrypted(PluginCall call) {
        String name = call.getString("name");
        String base64 = call.getString("base64");
        String category = call.getString("category", "default");
        if (name == null || base64 == null) { call.reject("name and base64 are required"); return; }
        try {
            String path = crypto.save(name, base64, category);
            // Runs after save, so a base64 string that cannot be decoded has already been rejected
            // by save.
            String sha = crypto.sha256(base64);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("path", path);
            ret.put("sha256", sha);
            call.resolve(ret);
        } catch (Exception e) { call.reject(e.getMessage()); }
    }

    @PluginMethod
    public void deleteCategory(PluginCall call) {
        String category = call.getString("category", "default");
        // deleted counts directories too, so a category holding two files reports 3.
        try { int n = crypto.deleteCategory(category);
            JSObject ret = new JSObject(); ret.put("ok", true); ret.put("deleted", n);
            call.resolve(ret);
        } catch (Exception e) { call.reject(e.getMessage()); }
    }

    @PluginMethod
    public void deleteAll(PluginCall call) {
        // The count also includes the secure_cache directory and each category directory.
        try { int n = crypto.deleteAll();
            JSObject ret = new JSObject(); ret.put("ok", true); ret.put("deleted", n);
            call.resolve(ret);
        } catch (Exception e) { call.reject(e.getMessage()); }
    }

    /**
     * Resolves categories as an array of {category, count} objects in HashMap iteration order,
     * which is unspecified.
     */
    @PluginMethod
    public void list(PluginCall call) {
        try {
            Map<String,Integer> m = crypto.list();
            JSObject ret = new JSObject();
            JSArray arr = new JSArray();
            for (Map.Entry<String,Integer> e : m.entrySet()) {
                JSObject o = new JSObject();
                o.put("category", e.getKey());
                o.put("count", e.getValue());
                arr.put(o);
            }
            ret.put("categories", arr);
            call.resolve(ret);
        } catch (Exception e) { call.reject(e.getMessage()); }
    }
}
