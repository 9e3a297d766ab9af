/*
 * Opens the system folder-tree picker, hands the chosen tree's authority and document id to
 * SyncNative.folderPicked, then finishes. Each path reports to the native side: a launch failure
 * or a cancel passes null, null, and a tree whose document id cannot be read passes two empty
 * strings.
 */
package hu.belvator.rustproba;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;

/**
 * A szinkronmappa kiválasztása a rendszer mappaválasztójával; az eredményt a natív oldal kapja meg.
 */
public class SyncFolderActivity extends Activity {
    private static final int REQ = 77;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation with saved state the picker was already launched, so it is not opened a
        // second time.
        if (savedInstanceState != null) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            startActivityForResult(intent, REQ);
        } catch (Exception e) {
            // A natív oldal üres választást kap, hogy ne várjon tovább.
            Log.w("belvator-rs", "szinkron: a mappaválasztó nem indítható: "
                    + e.getClass().getSimpleName());
            SyncNative.folderPicked(null, null);
            finish();
        }
    }

    @Override
    public void onActivityResult(int req, int code, Intent intent) {
        super.onActivityResult(req, code, intent);
        // A cancel, or a result with no data, yields a null tree.
        Uri tree = (code == RESULT_OK && intent != null) ? intent.getData() : null;
        if (tree == null) {
            SyncNative.folderPicked(null, null);
        } else {
            String docId = null;
            try {
                // getTreeDocumentId throws for a URI that is not a tree; docId then stays null,
                // and empty strings are reported.
                docId = DocumentsContract.getTreeDocumentId(tree);
            } catch (Exception ignored) {
            }
            SyncNative.folderPicked(
                    docId == null ? "" : tree.getAuthority(),
                    docId == null ? "" : docId);
        }
        finish();
    }
}
