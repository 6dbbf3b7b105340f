/*
 * Gives web content a key-value store as StorageBridgeAPI 1.0.0. Each JavaScript call runs as a
 * BridgeAction under its callback id and works on one encrypted StorageDatabaseHelper, which is
 * opened on first use. That database belongs to the active profile if one is set, and otherwise
 * has the handle "global". Items are written without a namespace, so setItem rows get the empty
 * storageName, while getItem and removeItem match a key in any namespace.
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

public class StorageBridge extends BridgeBase {
    /**
     * Null until the first call needs it. Once set it is kept, so a later change of active profile
     * does not switch databases.
     */
    private StorageDatabaseHelper database = null;

    public StorageBridge(BridgeContext bridgeContext) {
        super(bridgeContext);
    }

    /**
     * synchronized makes concurrent first calls build only one helper.
     */
    private synchronized StorageDatabaseHelper getDatabase() {
        if (database == null) {
            Profile profile = ProfileManager.getInstance().getActiveProfile();

            String dbHandle, dbPassword;

            if (profile != null) {
                dbHandle = profile.getId();
                dbPassword = profile.getStorageDBPassword();
            } else {
              // A handle becomes the file name with "StorageApi" appended, so this opens
              // globalStorageApi.
              dbHandle = "global";

              // In case profile was not set, create password based on cipher key.

                try {
                    dbPassword = new String(
                      new CipherKeyProvider(AppComponents.getContext())
                        .getCipherKey());
                } catch (KeyChainException e) {
                    // A key chain failure surfaces as an unchecked exception out of the action's
                    // execute.
                    throw new RuntimeException(e);
                }
            }

            database = new StorageDatabaseHelper(AppComponents.getContext(), dbHandle, dbPassword);
        }
        return database;
    }

    @Override
    public String getBridgeName() {
        return "StorageBridgeAPI";
    }

    @Override
    public String getBridgeVersion() {
        return "1.0.0";
    }

    @Override
    public int getBridgeVersionCode() {
        // 1.0.0 gives 10000, the same version code as AppWrapperBridge.
        return 10_000;
    }

    @JavascriptInterface
    public void getItem(int callbackId, String key) {
      respond(callbackId, new BridgeAction() {
        @Override
        public String execute() {
          String value = getDatabase().getValueByKey(key);
          // A missing or empty value becomes null, which Gson writes as the JSON literal null,
          // while abc is written as "abc" in quotes.
          return new com.google.gson.Gson().toJson(value);
        }
      });
    }

    @JavascriptInterface
    public void setItem(int callbackId, String key, String value) {
      respond(callbackId, new BridgeAction() {
        @Override
        public String execute() {
          getDatabase().putKeyValue(key, value);
          return null;
        }
      });
    }

  @JavascriptInterface
  public void removeItem(int callbackId, String key) {
    respond(callbackId, new BridgeAction() {
      @Override
      public String execute() {
        getDatabase().removeKey(key);
        return null;
      }
    });
  }

    @JavascriptInterface
    public void clear(int callbackId) {
      respond(callbackId, new BridgeAction() {
        @Override
        public String execute() {
          getDatabase().clearAll();
          return null;
        }
      });
    }
}
