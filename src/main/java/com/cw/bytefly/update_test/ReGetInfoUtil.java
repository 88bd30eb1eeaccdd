/*
 * Turns a FileInfo into a small XML document and reads it back. One file element carries the url,
 * name, version, length and received count as attributes. One piece element per piece, in id
 * order, carries start, end and pos. Parsing visits every start tag: it fills the FileInfo from
 * the file element and appends pieces in document order, so piece ids after a round trip match the
 * ones written.
 */
package com.cw.bytefly.update_test;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Saves and reads back a download's FileInfo as XML, so that a stopped download can resume.
 */
public class ReGetInfoUtil {
    private static final String TAG_FILE = "file";
    private static final String TAG_PIECE = "piece";

    /**
     * Overwrites any existing file. The stream is closed in finally even if serialization throws,
     * in which case the file keeps whatever part was already written.
     */
    public static void writeFileInfoXml(File file, FileInfo info) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, TAG_FILE);
            serializer.attribute(null, "url", info.getUrl().toString());
            serializer.attribute(null, "name", info.getFileName());
            serializer.attribute(null, "version", info.getVersion());
            // Numbers are written as decimal strings so that parseFileInfoXml can read them back
            // with Long.parseLong.
            serializer.attribute(null, "length", String.valueOf(info.getFileLength()));
            serializer.attribute(null, "received", String.valueOf(info.getReceivedLength()));
            // Pieces are written in id order, so a piece's position in the XML becomes its id when
            // the file is read back.
            for (int i = 0; i < info.getPieceNum(); i++) {
                FileInfo.Piece piece = info.getPieceById(i);
                serializer.startTag(null, TAG_PIECE);
                serializer.attribute(null, "start", String.valueOf(piece.getStart()));
                serializer.attribute(null, "end", String.valueOf(piece.getEnd()));
                serializer.attribute(null, "pos", String.valueOf(piece.getPosNow()));
                serializer.endTag(null, TAG_PIECE);
            }
            serializer.endTag(null, TAG_FILE);
            serializer.endDocument();
        } finally {
            out.close();
        }
    }

    public static FileInfo parseFileInfoXml(File file) throws IOException, XmlPullParserException {
        FileInfo info = new FileInfo();
        InputStream in = new FileInputStream(file);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Steps through every parser event up to the end of the document. Text, end tags and
            // the prolog are skipped by the START_TAG check below.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG)
                    continue;
                if (TAG_FILE.equals(parser.getName())) {
                    // new URL on a missing attribute throws MalformedURLException, which is an
                    // IOException and reaches the caller.
                    info.setUrl(new URL(parser.getAttributeValue(null, "url")));
                    info.setFileName(parser.getAttributeValue(null, "name"));
                    info.setVersion(parser.getAttributeValue(null, "version"));
                    // A missing or non-numeric attribute makes Long.parseLong throw
                    // NumberFormatException. It is not caught here.
                    info.setFileLength(Long.parseLong(parser.getAttributeValue(null, "length")));
                    info.setReceivedLength(Long.parseLong(parser.getAttributeValue(null, "received")));
                } else if (TAG_PIECE.equals(parser.getName())) {
                    // Each piece tag appends to the list, so the n-th piece element becomes piece
                    // id n. A second file element would overwrite the header fields set earlier.
                    info.addPiece(Long.parseLong(parser.getAttributeValue(null, "start")),
                            Long.parseLong(parser.getAttributeValue(null, "end")),
                            Long.parseLong(parser.getAttributeValue(null, "pos")));
                }
            }
        } finally {
            in.close();
        }
        return info;
    }

    /**
     * Lets others read and write the file, so that the installer can read the package.
     */
    public static void changeFileAccessRight(File file) {
        // Passing false for ownerOnly grants the permission to every user, not just the file's
        // owner.
        file.setReadable(true, false);
        file.setWritable(true, false);
    }
}
