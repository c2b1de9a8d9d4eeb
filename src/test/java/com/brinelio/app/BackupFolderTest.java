package com.brinelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupFolderTest {
    private static final String BACKUPS =
        DocumentsContract.buildTreeDocumentUri(StorageDocumentsProvider.AUTHORITY, "primary:Backups").toString();
    private final Host host = new Host();

    private JSObject choose(String treeId) throws Exception {
        host.call("BackupFolder", "choose", "{}");
        return host.pick(treeId).get(0);
    }

    private JSObject call(String method, JSObject options) throws Exception {
        return host.call("BackupFolder", method, options.toString()).get(0);
    }

    private JSObject write(String uri, String filename, String data) throws Exception {
        return call("write", new JSObject().put("uri", uri).put("filename", filename).put("data", data));
    }

    private boolean usable(String uri) throws Exception {
        return call("isUsable", new JSObject().put("uri", uri)).getJSObject("data").getBoolean("usable");
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void chooseKeepsTheGrantAndNamesTheFolder() throws Exception {
        JSObject chosen = choose("primary:Backups").getJSObject("data");
        assertEquals(BACKUPS, chosen.getString("uri"));
        assertEquals("Backups", chosen.getString("name"));
        List<UriPermission> grants = host.activity.getContentResolver().getPersistedUriPermissions();
        assertEquals(Uri.parse(BACKUPS), grants.get(0).getUri());
        assertTrue(grants.get(0).isWritePermission());
    }

    @Test
    public void aCancelledPickResolvesEmptyAndAnIdEndingInAColonIsKeptWhole() throws Exception {
        assertEquals("{}", choose(null).getJSObject("data").toString());
        assertEquals("primary:", choose("primary:").getJSObject("data").getString("name"));
    }

    @Test
    public void isUsableNeedsAWriteGrantAndATreeRootThatAnswers() throws Exception {
        choose("primary:Backups");
        assertTrue(usable(BACKUPS));
        assertFalse(usable(DocumentsContract.buildTreeDocumentUri(StorageDocumentsProvider.AUTHORITY, "primary:Other").toString()));
        assertFalse(call("isUsable", new JSObject()).getJSObject("data").getBoolean("usable"));
        assertTrue(host.documents.file("primary:Backups").delete());
        assertFalse(usable(BACKUPS));
    }

    @Test
    public void writeCreatesTheFileInTheTreeRootThenReplacesIt() throws Exception {
        choose("primary:Backups");
        assertTrue(write(BACKUPS, "backup.json", "{\"walks\":[1,2,3]}").getBoolean("success"));
        File folder = host.documents.file("primary:Backups");
        assertEquals("{\"walks\":[1,2,3]}", read(new File(folder, "backup.json")));
        assertTrue(write(BACKUPS, "backup.json", "{}").getBoolean("success"));
        assertEquals(1, folder.list().length);
        assertEquals("{}", read(new File(folder, "backup.json")));
    }

    @Test
    public void writeRejectsAMissingArgument() throws Exception {
        choose("primary:Backups");
        assertFalse(write(null, "backup.json", "{}").getBoolean("success"));
        assertFalse(write(BACKUPS, null, "{}").getBoolean("success"));
        assertFalse(write(BACKUPS, "backup.json", null).getBoolean("success"));
        assertEquals(0, host.documents.file("primary:Backups").list().length);
    }
}
