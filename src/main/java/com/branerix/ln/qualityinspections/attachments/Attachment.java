package com.branerix.ln.qualityinspections.attachments;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One attachment of an inspection order. A local one (isLocal) was added on this device and
 * points at its file through uri and imagePath; a server one carries the url and pID its content
 * is fetched by. attachmentType is "image", "video" or "unknown".
 */
public class Attachment {
    public boolean isLocal;
    /**
     * False for attachments saved offline until they are uploaded.
     */
    public boolean isSynced;
    public String fileName;
    public String imageUrl;
    public String imagePreview;
    /**
     * The MIME type, sent as the upload's mimetype.
     */
    public String fileType;
    public String attachmentType;
    public String inspectionOrderId;
    /**
     * The server's address of the file; the local cache names are derived from it.
     */
    public String url;
    /**
     * Absolute path of the local copy in the app files directory.
     */
    public String imagePath;
    public String pID;
    /**
     * The file's content, filled only just before an upload.
     */
    public String base64;
    public Uri uri;
    /**
     * In whole megabytes, as Utils.getFileSize gives it.
     */
    public int fileSize;
    /**
     * A frame of a video attachment, shown as its preview; not stored.
     */
    public Bitmap videoThumbnail;
}
