package com.cw.bytefly.update_test;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of one download, kept in the _tp.xml file so that a stopped download can resume: the
 * file, its length, what has been received, and its pieces by id (the order they were added).
 */
public class FileInfo {
    private URL url;
    private String fileName;
    private String version;
    private long fileLength;
    private long receivedLength;
    /**
     * A piece's id is its index in this list, which is the order it was added. Nothing here
     * reorders or removes pieces.
     */
    private final List<Piece> pieces = new ArrayList<>();

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public long getReceivedLength() {
        return receivedLength;
    }

    public void setReceivedLength(long receivedLength) {
        this.receivedLength = receivedLength;
    }

    public void addPiece(long start, long end, long posNow) {
        pieces.add(new Piece(start, end, posNow));
    }

    public int getPieceNum() {
        return pieces.size();
    }

    /**
     * pieceId must be in 0..getPieceNum()-1. Any other value makes the list throw
     * IndexOutOfBoundsException.
     */
    public Piece getPieceById(int pieceId) {
        return pieces.get(pieceId);
    }

    public void modifyPieceState(int pieceId, long posNow) {
        pieces.get(pieceId).setPosNow(posNow);
    }

    /**
     * Bytes start to end of the file, with posNow the next byte to fetch.
     */
    public static class Piece {
        private final long start;
        private final long end;
        /**
         * volatile so that a position written by one thread is seen by another thread reading it.
         */
        private volatile long posNow;

        public Piece(long start, long end, long posNow) {
            this.start = start;
            this.end = end;
            this.posNow = posNow;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        public long getPosNow() {
            return posNow;
        }

        public void setPosNow(long posNow) {
            this.posNow = posNow;
        }
    }
}
