/*
 * Gives web content StorageBridgeAPI2 2.0.0, where every call names a database ("default",
 * "activeProfile" or "global") and a namespace inside it. getDatabase keeps one open helper plus
 * the name it was opened for. A different name reopens the database, and "activeProfile" reopens
 * on every call so that a changed active profile is followed, with the replaced helper closed.
 * "default" uses the active profile and falls back to global storage when none is set, whereas
 * "activeProfile" throws NoActiveProfileException in that case.
 */
package com.cylara.maj.view.storage;

import android.webkit.JavascriptInterface;

import com.facebook.crypto.exception.KeyChainException;
import com.cylara.maj.view.bridge.core.BridgeAction;
import com.cylara.maj.view.bridge.core.BridgeBase;
import com.cylara.maj.view.bridge.core.BridgeContext;
import com.cylara.mobiaudit.AppComponents;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.security.CipherKeyProvider;
import com.cylara.mobiaudit.model.ProfileManager;

public class StorageBridgeV2 extends BridgeBase {
    /**
     * Starts empty so that the first call with any of the three names opens a database.
     */
    private String storageName = "";
    private StorageDatabaseHelper database = null;

    public StorageBridgeV2(BridgeContext bridgeContext) {
        super(bridgeContext);
    }

    private synchronized StorageDatabaseHelper getDatabase(String name) {
        // Example: "global" then "global" reuses the helper, while "global" then "default" builds
        // and swaps in a new one.
        if (!storageName.equals(name) || name.equals("activeProfile")) {
            Profile profile = ProfileManager.getInstance().getActiveProfile();

            storageName = name;
            StorageDatabaseHelper previous = database;

            switch (name) {
              case "default":
                database = (profile != null) ? createProfileDatabase() : createGlobalDatabase();
                break;

              case "activeProfile":
                if (profile == null) {
                  // Thrown before database is reassigned, so the previous helper stays open and in
                  // use.
                  throw new NoActiveProfileException();
                }
                database = createProfileDatabase();
                break;

              case "global":
                database = createGlobalDatabase();
                break;
            }
            // The helper that another one replaced is closed.
            if (previous != null && previous != database) {
                previous.close();
            }
        }
        return database;
    }

  /**
   * Called only after the active profile was found non-null. It reads the profile again to get its
   * id and password.
   */
  private StorageDatabaseHelper createProfileDatabase() {
    Profile profile = ProfileManager.getInstance().getActiveProfile();

    String dbHandle = profile.getId();
    String dbPassword = profile.getStorageDBPassword();

    return new StorageDatabaseHelper(
            AppComponents.getContext(), dbHandle, dbPassword);
  }

  private StorageDatabaseHelper createGlobalDatabase() {
    String dbPassword;

    // The global storage password is derived from the cipher key.
    try {
      dbPassword = new String(
              new CipherKeyProvider(AppComponents.getContext())
                      .getCipherKey());
    } catch (KeyChainException e) {
      throw new RuntimeException(e);
    }

    // Uses the same file name and password rule as the fallback in StorageBridge, so both bridges
    // share globalStorageApi.
    return new StorageDatabaseHelper(
            AppComponents.getContext(), "global", dbPassword);
  }

  /** Bridge info. */
    @Override
    public String getBridgeName() {
        return "StorageBridgeAPI2";
    }

    @Override
    public String getBridgeVersion() {
        return "2.0.0";
    }

    @Override
    public int getBridgeVersionCode() {
        // 2.0.0 gives 2*10000 = 20000.
        return 20_000;
    }

    /** Bridge API. */
    @JavascriptInterface
    public void getItem(int callbackId, String key, String namespace, String name) {
      respond(callbackId, new BridgeAction() {
        @Override
        public String execute() {
          String value = getDatabase(name).getValue(key, namespace);
          return new com.google.gson.Gson().toJson(value);
        }
      });
    }

    @JavascriptInterface
    public void setItem(int callbackId, String key, String value, String namespace, String name) {
      respond(callbackId, new BridgeAction() {
        @Override
        public String execute() {
          getDatabase(name).putValue(key, value, namespace);
          return null;
        }
      });
    }

    @JavascriptInterface
    public void removeItem(int callbackId, String key, String namespace, String name) {
      respond(callbackId, new BridgeAction() {
        @Override
        public String execute() {
          // Deletes only the row in this namespace, and the same key in other namespaces survives.
          getDatabase(name).removeValue(key, namespace);
          return null;
        }
      });
    }

    @JavascriptInterface
    public void clear(int callbackId, String storageName, String name) {
      respond(callbackId, new BridgeAction() {
        @Override
        public String execute() {
          // This storageName parameter hides the field and names the namespace to empty, while
          // name picks the database.
          getDatabase(name).clearStorage(storageName);
          return null;
        }
      });
    }
}
