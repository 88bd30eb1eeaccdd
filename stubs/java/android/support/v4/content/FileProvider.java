/*
 * Stand-in for the Android support library's FileProvider (not served here). A file under a root
 * named in the provider's android.support.FILE_PROVIDER_PATHS meta-data (external-path only) gets
 * the Uri content://<authority>/<root name>/<path under the root>; the provider opens the file
 * behind such a Uri for reading.
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        for (Map.Entry<String, File> root : getRoots(context, authority).entrySet()) {
            String rootPath = root.getValue().getPath();
            // The first matching root in HashMap order wins. The library picks the most specific
            // root when several contain the file.
            if (path.startsWith(rootPath + File.separator)) {
                return new Uri.Builder().scheme("content").authority(authority)
                        .appendPath(root.getKey())
                        .appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/"))
                        .build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    private static Map<String, File> getRoots(Context context, String authority) {
        Map<String, File> roots = new HashMap<>();
        PackageManager packageManager = context.getPackageManager();
        ProviderInfo info = packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        XmlResourceParser in = info.loadXmlMetaData(packageManager, META_DATA_FILE_PROVIDER_PATHS);
        try {
            int type;
            while ((type = in.next()) != XmlResourceParser.END_DOCUMENT) {
                if (type == XmlResourceParser.START_TAG && "external-path".equals(in.getName())) {
                    String path = in.getAttributeValue(null, "path");
                    roots.put(in.getAttributeValue(null, "name"),
                            new File(Environment.getExternalStorageDirectory(), path == null ? "" : path).getCanonicalFile());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS, e);
        } finally {
            in.close();
        }
        return roots;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getPathSegments().get(0);
        File root = getRoots(getContext(), uri.getAuthority()).get(name);
        if (root == null)
            throw new FileNotFoundException("Unknown root " + name);
        File file = new File(root, uri.getPath().substring(name.length() + 2));
        // The mode argument is ignored and the file is always opened read-only, unlike the
        // library, which opens it in the mode asked for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every Uri gets this one type. The library derives the type from the file's extension and
        // uses this only as its fallback.
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
