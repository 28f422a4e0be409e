/*
 * Receives EBML parse events: it classifies element IDs through getElementType and isMaster, then
 * is told of master starts, typed values, unread binary contents and unknown-size elements.
 */
package media.ebml;

import player.ExoException;

import extractor.MediaInput;

import java.io.EOFException;

/**
 * Listener for EBML events.
 */
public interface EbmlListener {
    int getElementType(int id);

    boolean isMaster(int id);

    void onMasterStart(int id) throws ExoException;

    void onString(int id, String value) throws ExoException;

    void onInteger(int id, long value) throws ExoException;

    void onFloat(int id, double value);

    void onBinary(int id, int contentsSize, MediaInput input) throws ExoException, EOFException;

    void onUnknownSize(int id, long unknownSizePosition, long headerSize) throws ExoException;
}
