/*
 * Stand-in for AndroidX Core's FileProvider, which no registry here serves: it gives content URIs
 * for files under the roots named in its paths XML (meta-data android.support.FILE_PROVIDER_PATHS)
 * and opens them for reading.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileProvider extends ContentProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            // Takes the first configured root that contains the file, in XML order, whereas
            // AndroidX picks the matching root with the longest path.
            for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
                String rootPath = root.getValue().getCanonicalPath();
                if (path.startsWith(rootPath + "/")) {
                    String relative = path.substring(rootPath.length() + 1);
                    return new Uri.Builder().scheme("content").authority(authority)
                            .encodedPath(Uri.encode(root.getKey()) + "/" + Uri.encode(relative, "/")).build();
                }
            }
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
    }

    private static Map<String, File> roots(Context context, String authority) throws IOException {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        LinkedHashMap<String, File> roots = new LinkedHashMap<>();
        try (XmlResourceParser parser = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
            for (int type = parser.next(); type != XmlResourceParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlResourceParser.START_TAG) continue;
                File base;
                // Only three tags are read; AndroidX also maps root-path, external-path,
                // external-cache-path and external-media-path, which this stub skips.
                switch (parser.getName()) {
                    case "cache-path": base = context.getCacheDir(); break;
                    case "files-path": base = context.getFilesDir(); break;
                    case "external-files-path": base = context.getExternalFilesDir(null); break;
                    default: base = null;
                }
                String path = parser.getAttributeValue(null, "path");
                if (base != null) roots.put(parser.getAttributeValue(null, "name"), path != null ? new File(base, path) : base);
            }
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new IOException(e);
        }
        return roots;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        try {
            File root = roots(getContext(), uri.getAuthority()).get(segments.get(0));
            if (root == null) throw new FileNotFoundException(uri.toString());
            // The mode is ignored and the file is always opened read-only, with no check that it
            // stays under the root; AndroidX honours the mode and throws SecurityException for
            // such a path.
            File file = new File(root, String.join("/", segments.subList(1, segments.size())));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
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
